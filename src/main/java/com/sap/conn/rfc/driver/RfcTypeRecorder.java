/*
 * Records RFC data blocks in memory and replays them in the same order, standing in for a network
 * connection. A small state machine guards the calls: open enables recording, and each write
 * appends a copy of the buffer to the current function payload. accept rewinds to the first block
 * so that successive reads return one stored block each, until the deallocated code signals the
 * end. setCurrentFunctionData swaps in the payload that later writes fill or reads replay.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.engine.BgRfcUnit;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcIoRc;

final public class RfcTypeRecorder extends RfcDriver
{
  private static final int INITIAL =  0; 
  private static final int OPENED  =  1; 
  private static final int ACCEPTED =  2; 
  private static final int WRITING  =  3; 
  private static final int READING  =  4; 
  
  /**
   * Index of the next block that read returns.
   */
  private int         currBlock;
  private int         state = INITIAL;
  private BgRfcUnit.FunctionPayload functionData;
  
  public RfcTypeRecorder(RfcIoOpenCntl handle)
  {
    super(handle);
    // An empty payload, so that reads and writes work before setCurrentFunctionData is called.
    functionData = new BgRfcUnit.FunctionPayload();
  }
  
  public void setCurrentFunctionData(BgRfcUnit.FunctionPayload fData)
  {
    functionData = fData;
  }

  public RfcIoRc read(byte[] buffer, int buffersize, int[] bytes_read)
  {
    byte[] dataLine;
    
    if (currBlock < functionData.size())
    {
      // Blocks are handed out only after accept; in other states the call returns OK with nothing
      // copied and bytes_read unchanged.
      if (state == ACCEPTED || state == READING)
      {
        dataLine = functionData.get(currBlock);
        
        System.arraycopy(dataLine, 0, buffer, 0, dataLine.length);
        currBlock++;
        bytes_read[0] = dataLine.length;
        state = READING;
      }  
      return RfcIoRc.RFCIO_O_K;    
    }
    
    if (act_cntl.trace)
      Trc.ab_rfctrc("read(RfcTypeRecorder) :: Finished after " + Integer.toString(currBlock) + " blocks" + JCoRuntime.CRLF);
    
    return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
  }

  public RfcIoRc write(byte[] buffer, int buffersize, boolean last)
  {
    // Writes before open or after accept are ignored.
    if (state == OPENED || state == WRITING)
    { 
      // The caller may reuse buffer, so a separate copy of its first buffersize bytes is stored.
      byte[] copy = new byte[buffersize];
      System.arraycopy(buffer, 0, copy, 0, buffersize);
      functionData.add(copy);
      state = WRITING;
    }
    return RfcIoRc.RFCIO_O_K;
  }

  public void abort()
  {
  }
  
  public RfcIoRc accept(RfcAcceptInfo acceptInfo)
  {
    // Rewinding here lets the same recorded payload be read again after each accept.
    currBlock = 0;
    state   = ACCEPTED;
    return RfcIoRc.RFCIO_O_K;
  }

  public void close()
  { 
  }
  
  public int getPacketSize()
  {
    return BUFFER_SIZE;
  }
  
  public RfcDriverState getRfcDriverState()
  {
    return null;
  }
  
  public void info(byte[] info)
  { 
  }
  
  public RfcIoRc listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout)
  {
    return RfcIoRc.RFCIO_O_K;
  }
  
  public RfcIoRc open(RfcOptions options)
  {
    state   = OPENED;
    return RfcIoRc.RFCIO_O_K;
  }

  public boolean isPartnerReachable()
  {
    return true;
  }
  
  public int adjustProtocolVersion(int set_get_command, int protocolVersionMask)
  {
    return 0;
  }
  
  public void restoreState(RfcDriverState driverState)
  {
  }
  
  public RfcIoRc rflush()
  {
    return RfcIoRc.RFCIO_O_K;
  }
  
  public RfcIoRc wflush()
  {
    return RfcIoRc.RFCIO_O_K;
  }

  public byte[] getSncPartnerAclKey()
  {
    return act_cntl.htRFC.getSncPartnerAclKey();
  }

  public String getSncPartnerName()
  {
    return act_cntl.htRFC.getSncPartnerName();
  }

  public boolean isSncMode()
  {
    return act_cntl.htRFC.isSncMode();
  }
  
  /**
   * 255*7*16 = 28560 bytes, sixteen times the packet size of the playback driver.
   */
  private static final int BUFFER_SIZE =  255*7*16;
}
