/*
 * Appends timestamped messages to one log file that all callers share through static fields.
 * logInit builds the path from the directory, the separator, the name, the current yyyyMMdd date
 * and ".log", so the date is taken once and the file does not change on later days. write opens
 * the file in append mode for each message and writes only when the message's level is at most
 * logLevel.
 */
package zaldenor.yessign;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ZaldenorLog {
  public final static int LOG_DEFAULT = -1;
  public final static int LOG_FATAL   = 0;
  public final static int LOG_WARNING = 1;
  public final static int LOG_INFO    = 2;
  public final static int LOG_TRACE   = 3;
   
  
  private static String logPath   = "./yss_client";
  /**
   * Below every LOG_ constant, so nothing is written until logSetlevel raises it; setting
   * LOG_INFO, for example, keeps FATAL, WARNING and INFO but drops TRACE.
   */
  private static int    logLevel  = -3;
  private static String divDirectory = null;
   
  public static void logInit(String log_path, String exec_name) {
    divDirectory  = System.getProperty("file.separator");
    Date cur      = new Date();
    SimpleDateFormat sdf   = new SimpleDateFormat("yyyyMMdd");
    String           date  = sdf.format(cur);
    logPath = new StringBuffer().append(log_path).append(divDirectory).append(exec_name).append(date).append(".log").toString();
  }
  public static void logSetlevel(int level) {
    logLevel = level;
  }
  /**
   * A failure to open the file is printed to standard error rather than thrown.
   */
  public static void write(int curLevel, String message) {
    if(curLevel > logLevel)
      return;
    
    String sLogPath = logPath;
   
    try {
      PrintWriter out = new PrintWriter(new FileOutputStream(sLogPath, true));
      Date cur        = new Date();
   
      out.write(new StringBuffer().append(String.valueOf(cur)).append(":").append(message).append("\n").toString());
   
      out.close();
    }
    catch(IOException e) {
      e.printStackTrace();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  public static void write(String message) {
    write(LOG_TRACE, message);
  }
}
