/*
 * Appends a line of text, ended with CRLF, to a debug.txt file.
 */
package org.telbenor.jabplite4;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Debug {

   /**
    * for debugging - appends text passed to method to a file.
    */
     static void debug(String text) {
      try {
         File f ;
         // From API 29 the file goes under the app's own files directory instead of the storage
         // root; any write failure is ignored.
         if (Build.VERSION.SDK_INT >= 29) {
            f = new File("sdcard/Android/data/org.telbenor.jabplite4/files/debug.txt");
         } else {
            f = new File("sdcard/debug.txt");
         }
         OutputStream os = new FileOutputStream(f,true);
         os.write(text.getBytes("UTF8"));
         os.write("\r\n".getBytes());
         os.close();
      } catch (IOException ioe) { }
   }
}
