/*
 * Static logger that writes a message when its level is at or below the configured level, lower
 * numbers being more severe. A configured LOG_INFO (2) keeps LOG_WARNING (1) and drops LOG_TRACE
 * (4). A null config, or a configured level of 10, sends every message to standard output whatever
 * its level. For file output the path is opened in append mode for each message, one timestamped
 * line is written and the file is closed.
 */
package zaldenor.servlet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * The ZaldenorLog class provides methods that write logs about several infomations.
 *
 */
public class ZaldenorLog {

    public static final int LOG_DEFAULT = -1;
    public static final int LOG_FATAL = 0;
    public static final int LOG_WARNING = 1;
    public static final int LOG_INFO = 2;
    public static final int LOG_JNI_TRACE = 3;
    public static final int LOG_TRACE = 4;

    /*! Writes trace log.
     */
    public static void write(ZaldenorConfig config, String message){
        write(config, LOG_TRACE, message);
    }

    /*! Writes a log. */
    public static void write(ZaldenorConfig config, int trace_level, String message){
        if (config == null) {
            System.out.println(message);
        } else if (config.getLogLevel() == 10) {
            System.out.println(message);
        } else if (trace_level <= config.getLogLevel()) {
            String log_path = config.getLogPath();
            try {
                Date now = new Date();
                // A path not ending in ".log" gets the yyyyMMdd date and ".log" appended, giving
                // one file per day; a path ending in ".log" is used as it is.
                if (!log_path.endsWith(".log")) {
                    SimpleDateFormat sdformat =
                            new SimpleDateFormat("yyyyMMdd");
                    String date_string = sdformat.format(now);
                    log_path = new StringBuffer().append(log_path).
                            append(date_string).append(".log").toString();
                }
                PrintWriter outFile = new PrintWriter(new FileOutputStream(
                        log_path, true));
                SimpleDateFormat sdformat =
                        new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String date_string = sdformat.format(now);

                outFile.write(new StringBuffer().append(date_string).append(
                        " : ").append(message).append("\n").toString());
                outFile.close();
            } catch (IOException e) {
                // Failures are printed as stack traces and never reach the caller.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*! Writes log for debug only. */

    public static void dbgwrite(ZaldenorConfig config, int trace_level, String message) {
        write(config, trace_level, message);
    }

} // End of ZaldenorLog class.
