/*
 * Appends diagnostic text to files in two separate channels. Critical text goes to one error log
 * per writer instance, guarded by the instance lock. That log is rolled over to a timestamped
 * backup once it grows past a size limit, and the oldest backups are optionally pruned. Debug and
 * info text goes through a ThreadLocal factory, so each thread writes its own series of numbered
 * trace files without locking. Both channels pick their directory from the same property lookup
 * order.
 */
package com.sap.conn.rfc.engine;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.rt.JCoRuntime;
import com.sap.conn.jco.rt.Trace;
import com.sap.conn.rfc.api.RfcApi;
import com.sap.conn.rfc.driver.CpicDriver;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

final class DefaultRfcTraceWriter implements RfcTraceWriter {
	
  /**
   * Backups are named from the prefix and suffix separately, so the backup filter matches only
   * rolled-over error logs.
   */
  private final static String errorFilePrefix = "dev_jco_rfc";
  private final static String errorFileSuffix = ".log";
  private final static String errorFileName  = errorFilePrefix + errorFileSuffix;
  
  private File errorFile = null;
  private FileWriter errorFileWriter = null;
  private long logFileMaxSize;
  /**
   * A negative value turns off backup pruning, because the pruning step runs only when this is
   * zero or more.
   */
  private short logFileMaxBackups = -1;
  
  DefaultRfcTraceWriter() {
    // The default rollover threshold is 8 MiB, which is 8388608 bytes.
    logFileMaxSize = 8 * 1024 * 1024L;
  }
  
  public synchronized void setLogFileMaxSize(int logFileMaxSizeInMB) {
	// Multiplying by long literals keeps the product from overflowing int, so 4096 gives
	// 4294967296 bytes.
	logFileMaxSize = logFileMaxSizeInMB * 1024L * 1024L;
  }
	
  public synchronized void setLogFileMaxBackups(short logFileMaxBackups) {
	this.logFileMaxBackups = logFileMaxBackups;
  }
  
  /**
   * The writer is opened lazily, and a failed open leaves it null, so the text is dropped and the
   * next call tries again.
   */
  public void criticalTrace(String text) {
    openErrorTrace();
    if (errorFileWriter != null) {
      writeInErrorTrace(text);
    }
  }

  private void openErrorTrace() {
    synchronized(this) {
      if (errorFileWriter == null) {
        try {
          Date date = new Date();
          String path = null;
          try {
            // A NullPointerException from the JCo lookup is treated as if the property were unset.
            // The lookup order is then the jrfc system property, the jco JCo property and finally
            // the jco system property.
            path = JCo.getProperty("jrfc.trace_path");
          }
          catch (NullPointerException npe) {
            ;
          }
          if (path == null) {
            path = System.getProperty("jrfc.trace_path");
            if (path == null) {
              try {
                path = JCo.getProperty("jco.trace_path");
              }
              catch (NullPointerException npe) {
                ;
              }
              if (path == null) {
                path = System.getProperty("jco.trace_path");
              }
            }
          }          
          StringBuilder fileName = new StringBuilder(128);
          // A path is used only if it names an existing directory; otherwise the log name is
          // relative to the working directory.
          if (path != null && path.length() > 0 && (new File(path)).isDirectory()) {
            fileName.append(path);
            char c = path.charAt(path.length() - 1);
            // A separator is added only if the path lacks a trailing slash or backslash, so "/tmp"
            // and "/tmp/" both give "/tmp/dev_jco_rfc.log".
            if (c != '\\' && c != '/') {
              fileName.append(System.getProperty("file.separator"));
            }
          }
          fileName.append(errorFileName);            
          errorFile = new File(fileName.toString());
          try {
        	  errorFileWriter = new FileWriter(errorFile, true);
          } catch (IOException ioe) {
        	  // If the configured location cannot be opened, the bare file name is tried in the
        	  // working directory. A failure there falls to the outer catch.
        	  System.err.println("Log file is written to " + new File(errorFileName).getAbsolutePath() + ", because given file access failed");
        	  errorFile = new File(errorFileName);
        	  errorFileWriter = new FileWriter(errorFile, true);
          }
          errorFileWriter.write(new StringBuilder(100).append(JCoRuntime.CRLF).append("**** Log file opened at ").append(RfcTraceWriter.openFileDateFormat.get().format(date)).append(versionInfo).toString());
          errorFileWriter.flush();
        }
        catch (Exception ex) {
          // Any failure leaves both fields null, so writeInErrorTrace returns early and a later
          // call retries the whole open.
          errorFile = null;
          if (errorFileWriter != null) {
            try {
              errorFileWriter.close();
            }
            catch (IOException ioex1) {
              ;
            }
            finally {
              errorFileWriter = null;
            }
          }
        }
      }
    }
  }

  private void writeInErrorTrace(String text) {    
    if (text == null) {
      return;
    }
    
    synchronized(this) {
      if (errorFile == null) {
        return;
      }
      // Rollover is checked before each write, so the file can exceed the limit by at most one
      // entry.
      long length = errorFile.length();
      if (length > logFileMaxSize) {
        Date now = new Date();
        boolean isClosed = false;
        if (errorFileWriter != null) {
          try {
            errorFileWriter.flush();
            errorFileWriter.close();
            errorFileWriter = null;
            isClosed = true;
          }
          catch (IOException ioe) {
        	  isClosed = false;
          }
        }
        // If closing failed, there is no rename or reopen, and the text still goes to the old
        // writer.
        if (isClosed) {
          String fullName = errorFile.getAbsolutePath(); 
          // The text after the last dot is cut and replaced with "." + yyyyMMdd_HHmmss + ".log",
          // giving a 15-character stamp between the two dots.
          String baseName = fullName.substring(0, fullName.lastIndexOf("."));
          SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
          sdf.setTimeZone(JCoRuntime.getPreservedTimeZone());
          fullName = new StringBuilder(baseName.length() + 20).append(baseName).append('.').append(sdf.format(now)).append(errorFileSuffix).toString();
          if(errorFile.renameTo(new File(fullName))) {
            try {
              errorFile.delete();
            }
            catch (Exception ioe) {
              ;
            }
            // Clearing errorFile after a successful rename makes openErrorTrace create a fresh
            // log. After a failed rename, it reopens the same file in append mode.
            errorFile = null;
          }
          openErrorTrace();          
        }
        // Pruning runs on every oversized write, including when the rename failed. Any exception
        // stops pruning without affecting the write below.
        if (logFileMaxBackups >= 0) {
          try {
        	  File directory = errorFile.getCanonicalFile().getParentFile();
              ErrorTraceBackupFilter backupFilter = new ErrorTraceBackupFilter(); 
              File[] errorTraceBackups = directory.listFiles(backupFilter);
              if (errorTraceBackups != null) {
                  // For example, 7 backups with a limit of 5 give 2 deletions, each removing the
                  // backup with the smallest lastModified.
                  int toDelete = errorTraceBackups.length - logFileMaxBackups;
                  
                  while(toDelete > 0) {
                	  File oldest = errorTraceBackups[0];
                	  int pos = 0;
                	  for (int i = 1; i < errorTraceBackups.length; i++) {
                	    if (errorTraceBackups[i].lastModified() < oldest.lastModified()) {
                	      oldest = errorTraceBackups[i];
                	      pos = i;
                	    }
                	  }
                	  boolean deleteSuccessful = oldest.delete();
                	  if (Trace.isOn(2) && !deleteSuccessful) {
                		  Trace.fireTrace(2, "[JCoRFC] Old RFC error log file \"" + oldest.getAbsolutePath() + "\" could not be deleted");
                	  }
                	  toDelete --;
                	  // The deleted entry is cut out of the array only if another pass follows, so
                	  // the next scan cannot pick the same file again.
                	  if (toDelete > 0) {
                        File[] newList = new File[errorTraceBackups.length - 1];
                        System.arraycopy(errorTraceBackups, 0, newList, 0, pos);
                        System.arraycopy(errorTraceBackups, pos+1, newList, pos, newList.length-pos);
                	    errorTraceBackups = newList;
                	  }
                  }
              }
          }
          catch (Exception e) {
          }
        }    
      }      
      try {
        if (errorFileWriter != null) {
          errorFileWriter.write(text);
          errorFileWriter.flush();
        }
      }
      catch (IOException ioe) {
      }
    }
  }
  
  /**
   * This closes only the calling thread's trace writer. The factory keeps its current file, so the
   * next write reopens it in append mode with a new marker.
   */
  public void closeTrace() {
     locTraceFileFactory.get().closeTrace();
  }

  /**
   * Only the writer is dropped and errorFile is kept, so the next criticalTrace reopens the log in
   * append mode.
   */
  public void closeLatestOpenTrace() {
    synchronized(this) {
      if (errorFileWriter != null) {
        try {
          errorFileWriter.close();
        }
        catch (IOException ioe) {
          ;
        }
        finally {
          errorFileWriter = null;
        }
      }
    }
  }
  
  /**
   * Debug, info and log text all end up in the same per-thread trace file.
   */
  public void debugTrace(String text) {
    locTraceFileFactory.get().write(text);
  }

  public void infoTrace(String text) {
    locTraceFileFactory.get().write(text);
  }

  public void infoLog(String text) {
    locTraceFileFactory.get().write(text);
  }
  
  /**
   * Per-thread trace files roll over to the next number once they pass 1 GiB.
   */
  private static final long MAX_TRACE_FILE_LENGTH = 1024 * 1024 * 1024L;
  private static class TraceWriterFactory {
    private File currentFile;
    private FileWriter currentFileWriter;
    private String baseName;
    private int fileCounter;

    /**
     * The property lookup repeats openErrorTrace's order but has no NullPointerException guard.
     * The driver's trace name loses its first character and its last four; for a name of length n,
     * the characters at indexes 1 through n-5 follow "jco_".
     */
    private TraceWriterFactory() {
      currentFile = null;
      currentFileWriter = null;
      baseName = null;
      fileCounter = 0;
      String path = JCo.getProperty("jrfc.trace_path");
      if (path == null) {
        path = System.getProperty("jrfc.trace_path");
        if (path == null) {
          path = JCo.getProperty("jco.trace_path");
          if (path == null) {
            path = System.getProperty("jco.trace_path");
          }
        }
      }
      StringBuilder fileName = new StringBuilder(128);
      if (path != null && path.length() > 0 && (new File(path)).isDirectory()) {
        fileName.append(path);
        char c = path.charAt(path.length() - 1);
        if (c != '\\' && c != '/') {
          fileName.append(System.getProperty("file.separator"));
        }
      } 
      String jrfcTraceFileName = CpicDriver.getTraceFileName();
      fileName.append("jco_");
      fileName.append(jrfcTraceFileName.substring(1, jrfcTraceFileName.length() - 4));
      baseName = fileName.toString();
    }
    
    private String getNextFileName() {
      fileCounter++;
      StringBuilder fName = new StringBuilder(baseName.length() + 10);
      fName.append(baseName).append('.');
      // The counter is zero-padded to three digits: 7 becomes ".007.trc" and 42 becomes
      // ".042.trc", while 1000 and above simply grow longer.
      if (fileCounter < 100) {
        fName.append('0'); 
      }
      if (fileCounter < 10) { 
        fName.append('0');
      }
      fName.append(fileCounter);
      fName.append(".trc");
      return fName.toString();
    }
    
    private String createMarker() {
      Thread currentThread = Thread.currentThread();
      return new StringBuilder(150).append(JCoRuntime.CRLF).append("**** Trace file opened at ").append(RfcTraceWriter.openFileDateFormat.get().format(new Date())).append(DefaultRfcTraceWriter.versionInfo).append("Thread: ").append(currentThread.getName()).append(" <").append(currentThread.getId()).append('>').append(JCoRuntime.CRLF).toString();
    }
    
    private FileWriter getWriter() {      
      // A new file is started when none exists yet or the current one has passed
      // MAX_TRACE_FILE_LENGTH.
      boolean createNextFile = (currentFile == null || currentFile.length() > MAX_TRACE_FILE_LENGTH);

      try {
        if (createNextFile) {
          closeTrace();
          currentFile = new File(getNextFileName());
          // A leftover file with the same number is deleted, and FileWriter without append would
          // truncate it anyway.
          if (currentFile.exists()) {
        	  boolean deleteSuccessful = currentFile.delete();
        	  if (Trace.isOn(2) && !deleteSuccessful) {
        		  Trace.fireTrace(2, "[JCoRFC] Previous RFC trace file \"" + currentFile.getAbsolutePath() + "\" could not be deleted");
        	  }
          }
          currentFileWriter = new FileWriter(currentFile);
          currentFileWriter.write(createMarker());
          currentFileWriter.flush();
        } else {
          // This branch follows closeTrace; the marker is not flushed here, but write flushes it
          // together with the text.
          if (currentFileWriter == null) {
            currentFileWriter = new FileWriter(currentFile, true);
            currentFileWriter.write(createMarker());
          }
        }
        return currentFileWriter;
      } catch (Exception ex) {
        StringBuilder msg = new StringBuilder(256);
        msg.append("JRFC Error> Could not create regular RFC trace file");
        msg.append(JCoRuntime.CRLF);
        msg.append("\texception occurred: ");
        msg.append(ex.toString());
        // Open failures go to the critical error log, and returning null makes write drop the
        // text.
        Trc.criticalTrace(0L, msg.toString());
      }
      return null;
    }
    
    private void closeTrace() {
      try {
        if (currentFileWriter != null) {
          currentFileWriter.close();
        }
      }
      catch (Exception e) {
        ;
      }
      finally {
        currentFileWriter = null;
      }
    }
    
    private void write(String text) {
      FileWriter writer = getWriter();
      if (writer == null) {
        return;
      }
      try { 
        writer.write(text);
        writer.flush();
      }
      catch (IOException ioe) {
        ;
      } 
    }
  }
  
  /**
   * Every thread lazily gets its own factory, so the factory's fields need no synchronization.
   */
  private static ThreadLocal<TraceWriterFactory> locTraceFileFactory = new ThreadLocal<TraceWriterFactory>() {
    protected TraceWriterFactory initialValue() {
      return new TraceWriterFactory();
    }
  };
  
  /**
   * The banner is built once at class initialization and appended to every error log and trace
   * file header.
   */
  private final static String versionInfo = 
      new StringBuilder(50).append(" Rel. ").append(JCoRuntime.getRuntimeVersion())
      .append(" [").append(RfcApi.RfcGetVersion()).append(']').append(JCoRuntime.CRLF)
      .toString();
  

  private static class ErrorTraceBackupFilter implements FilenameFilter {
	  private final static String traceFileFormatPatternStr = "\\d{8}_\\d{6}";
	  /**
	   * The dots in this regex are unescaped, so they match any single character, not only a
	   * literal dot.
	   */
	  private final static String backupFilenamePattern = errorFilePrefix + "." + traceFileFormatPatternStr + errorFileSuffix;
	  public boolean accept(File dir, String name) {
		return Pattern.matches(backupFilenamePattern, name);
	  }	  
  }
}
