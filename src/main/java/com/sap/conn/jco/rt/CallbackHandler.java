package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * Interface for handling the execution of callbacks
 */
interface CallbackHandler
{
  /**
   * Executes a callback function
   *
   * @param record
   *           the parameter list (get in and return values from/via this list!)
   *
   * @exception JCoException
   *               in case of any problems during the execution
   */
  public void execute(JCoFunction record)
   throws JCoException;
}
