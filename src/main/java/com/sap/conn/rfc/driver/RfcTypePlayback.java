/*
 * Stores and replays RFC data blocks through the rows of an ARFCSDATA table instead of a network
 * connection. open switches the driver into recording mode, where each write appends one row
 * holding the key's TID fields, destination, LUW counter and block counter, followed by the data
 * split into 255-byte columns. accept switches to playback of the table given in the
 * RfcPlaybackInfo, where each read returns the data columns of the next row. The pr_mode flag and
 * the row counter linno carry the state between these calls, and the methods that touch them are
 * synchronized.
 */
package com.sap.conn.rfc.driver;

import com.sap.conn.jco.rt.DefaultTable;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.rfc.api.RfcAcceptInfo;
import com.sap.conn.rfc.api.RfcOptions;
import com.sap.conn.rfc.data.ARFCSDATA;
import com.sap.conn.rfc.data.ARfcSDataHeader;
import com.sap.conn.rfc.engine.RfcIoOpenCntl;
import com.sap.conn.rfc.engine.RfcPlaybackInfo;
import com.sap.conn.rfc.engine.Trc;
import com.sap.conn.rfc.exceptions.RfcIoRc;

public final class RfcTypePlayback extends RfcDriver
{

  public RfcTypePlayback(RfcIoOpenCntl iocntl)
  {
    super(iocntl);
  }
  
  public synchronized RfcIoRc open(RfcOptions options)
  {
    // Recording mode: write stores rows and read does nothing.
    pr_mode = true;
    return RfcIoRc.RFCIO_O_K;
  }

  public boolean isPartnerReachable()
  {
    return true;
  }
  
  public synchronized RfcIoRc accept(RfcAcceptInfo acceptInfo)
  {
    // The accept info must be an RfcPlaybackInfo, or the cast throws. Resetting linno starts
    // playback at the first row.
    RfcPlaybackInfo info = (RfcPlaybackInfo)acceptInfo;
    pr_mode = false;
    itab_h = info.itab_h;
    linno  = 0;
    return RfcIoRc.RFCIO_O_K;
  }

  public synchronized RfcIoRc write(byte[] buffer, int buffersize, boolean last)
  {
    // Outside recording mode, writes are reported as successful but discarded.
    if (!pr_mode) return RfcIoRc.RFCIO_O_K;

    DefaultTable  data     = itab_h.getTable();
    data.appendRow();
    String[]      tidFields = key.getTIDFields();
    data.encodeCHAR(tidFields[0],0);    data.setEdited(0);
    data.encodeCHAR(tidFields[1],1);    data.setEdited(1);
    data.encodeCHAR(tidFields[2],2);    data.setEdited(2);
    data.encodeCHAR(tidFields[3],3);    data.setEdited(3);
    data.encodeCHAR(key.getDestination(),4);   data.setEdited(4);
    data.encodeNUM(key.getLuwCounter(),5);     data.setEdited(5);
    data.encodeBYTE(key.getBlockCounter(),6);  data.setEdited(6);
    // i is the offset into buffer and j the column, since columns 0 to 6 hold the key. For
    // buffersize 600, columns 7 and 8 get 255 bytes each, i reaches 510, and the remaining 90
    // bytes go to column 9.
    int i=0; 
    int j=7; 
    byte[] tmpBuff = new byte[255];
    while (i+255 <= buffersize)
    {
      System.arraycopy(buffer, i, tmpBuff, 0, 255);
      data.encodeBYTE(tmpBuff, j);     data.setEdited(j);
      i+=255; 
      j++;
    }
    
    if (buffersize % 255 != 0)
    {
      System.arraycopy(buffer, i, tmpBuff, 0, buffersize-i);
      data.encodeBYTE(tmpBuff, j);      data.setEdited(j);
    }
    // Advancing the counter gives the next written row the following block number in column 6.
    key.incrementBlockCounter();

    return RfcIoRc.RFCIO_O_K;

  }

  public synchronized RfcIoRc read (byte[] buffer, int buffersize, int[] bytes_read)
  {
    if (pr_mode) return RfcIoRc.RFCIO_O_K;
    
    DefaultTable  table    = itab_h.getTable();
    // Once every row has been returned, the deallocated code tells the caller that the recorded
    // data is exhausted.
    if (table.getNumRows() <= linno)
    {
      if (act_cntl.trace)
        Trc.ab_rfctrc("read(RfcTypePlayback) :: Finished after " + Integer.toString(linno) + " rows" + JCoRuntime.CRLF);
      return RfcIoRc.RFCIO_ERROR_DEALLOCATED;
    }
    table.setRow(linno);
    linno++;
    byte[] readBuff = null;  
    int i=0; 
    // Columns 7 to 13 are copied back to back, so bytes_read is the sum of their decoded lengths,
    // for example 1785 if each holds 255 bytes.
    int j=7; 
    while (j<14)
    {
      readBuff = table.decodeBYTE(j);
      System.arraycopy(readBuff, 0, buffer, i, readBuff.length);
      i+=readBuff.length ; 
      j++;
    }
    bytes_read[0]=i;
    return RfcIoRc.RFCIO_O_K;
  }

  public RfcIoRc rflush()
  {
    return RfcIoRc.RFCIO_O_K;
  }

  public RfcIoRc wflush()
  {
    return RfcIoRc.RFCIO_O_K;
  }

  public void close()
  { 
  }

  public void abort()
  {
  }

  public int getPacketSize()
  {
    return blocksize;
  }

  public RfcIoRc listen(byte[] buffer, int buffersize, int[] bytes_read, int timeout)
  {
    return RfcIoRc.RFCIO_O_K;
  }
  
  public void info(byte[] info)
  { 
  }

  public int adjustProtocolVersion(int set_get_command, int protocolVersionMask)
  {
    return 0;
  }

  
  public RfcDriverState getRfcDriverState()
  {
    return null;
  }

  public void restoreState(RfcDriverState driverState)
  {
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

  // seven data columns of 255 bytes each
  private static final int blocksize = 255*7;

  /**
   * write uses whatever table itab_h holds, so it has to be assigned before recording; accept
   * replaces it with the table to play back.
   */
  public ARFCSDATA        itab_h;
  /**
   * Supplies the header columns of each recorded row; its block counter advances on every write.
   */
  public ARfcSDataHeader  key = new ARfcSDataHeader();

  private boolean         pr_mode;
  private int             linno;
}
