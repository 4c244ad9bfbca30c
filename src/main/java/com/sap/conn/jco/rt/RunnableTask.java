package com.sap.conn.jco.rt;

/**
 * RunnableTask is a Runnable which reports its state at runtime.
 */
interface RunnableTask extends Runnable {
  
  /**
   * @return true, if the task is in state 'RUNNING'; otherwise, false.
   */
  public boolean isRunning();
}
