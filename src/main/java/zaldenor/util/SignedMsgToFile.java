/*
 * Writes a message to a new file as a side effect of construction; the instance itself holds
 * nothing. The file sits in a per-day folder, yyyyMMdd under the configured signed-message path,
 * and is named with a yyyyMMddHHmmss timestamp, six random digits and the caller's suffix. IO
 * errors are printed, not thrown, so callers cannot tell whether the write succeeded.
 */
package zaldenor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import zaldenor.servlet.ZaldenorConfig;
import zaldenor.servlet.ZaldenorLog;

public class SignedMsgToFile
{
   public SignedMsgToFile( ZaldenorConfig cfg, String msg, String suffix )
   {
      String s = new String();
      String tmp = new String();
      String dir_date = new String();
      String dir_name = new String();
      String file_date = new String();
      String file_name = new String();
      String file_num = new String();
      int int_num = 0;

      s = cfg.getSignedMsgFilePath();

      Random generator = new Random();
      // always nine digits so that substring(2,8) yields six of them
      int_num = generator.nextInt(900000000) + 100000000;
      tmp = Integer.toString(int_num);
      // Keeps digits three to eight, e.g. 123456789 gives "345678".
      file_num = tmp.substring(2,8);

      ZaldenorLog.write( cfg, ZaldenorLog.LOG_TRACE, "SignedMsgToFile : Random number " + file_num + " was created." );

      Calendar cal = Calendar.getInstance();
      DateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
      tmp = formatter.format (cal.getTime());
      dir_date = tmp.substring (0, 8);
      // The same instant is formatted again, so file_date's first eight characters always equal
      // dir_date.
      file_date = formatter.format (cal.getTime());

      // No separator is added after s, so the configured path must end with one for the day folder
      // to sit inside it.
      dir_name = s + dir_date;
      file_name = s + dir_date + "/" + file_date + file_num + suffix;

      ZaldenorLog.write( cfg, ZaldenorLog.LOG_TRACE, "SignedMsgToFile : dir_date = " + dir_date );
      ZaldenorLog.write( cfg, ZaldenorLog.LOG_TRACE, "SignedMsgToFile : file_date = " + file_date );

      File f = new File(dir_name);
      if (!f.exists ())
      {
         f.mkdirs ();
         ZaldenorLog.write( cfg, ZaldenorLog.LOG_INFO, "SignedMsgToFile : directory " + dir_name + " was created." );
      }

      try
      {
         // FileOutputStream truncates an existing file of the same name.
         PrintWriter out = new PrintWriter (new FileOutputStream (file_name));
         out.write (msg);
         out.close ();
         ZaldenorLog.write( cfg, ZaldenorLog.LOG_INFO, "SignedMsgToFile : Signed_Msg " + file_name + " was created." );
      }
      catch (IOException e)
      {
         e.printStackTrace ();
      }
      catch (Exception e)
      {
         e.printStackTrace ();
      }
   }
}
