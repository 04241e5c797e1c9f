/*
 * Reads and writes whole UTF-8 text files and the contents of URLs, and never throws: a failed
 * write is only printed, and a failed read gives an empty string. All readers go through l, which
 * pulls a stream into memory and closes it. cr runs l on a new thread and hands the text to the
 * callback on the UI thread through Aplicacion.a, so that field must be non-null by the time the
 * thread finishes.
 */
package co.evdara;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Text files
public class Archivos {

    // Write text to file, replacing its content
    public static void g(String path, String text) {
        try {
            // FileOutputStream truncates an existing file; a path that names a directory fails
            // here and is only printed, leaving the directory untouched.
            OutputStream os = new FileOutputStream(path);
            try {
                os.write(text.getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the file even when the write throws.
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Read whole text of file, empty if it can't be read
    public static String c(String path) {
        try {
            return l(new FileInputStream(path));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // Check file exists
    public static boolean e(String path) {
        // False both for a missing path and for a directory.
        return new File(path).isFile();
    }

    // Function to call with the text read
    public interface AR {
        void a(String text);
    }

    // Read whole text at URL in background and pass it on the UI thread, empty on error
    public static void cr(final String url, final AR callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = "";
                try {
                    text = l(new URL(url).openStream());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The anonymous Runnable below can only capture a final copy of the result.
                final String t = text;
                Aplicacion.a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On any failure the callback gets "", never null, so a caller can use
                        // null to mean "not called yet".
                        callback.a(t);
                    }
                });
            }
        }).start();
    }

    // Read stream as UTF-8 text and close it
    static String l(InputStream is) throws Exception {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = is.read(b)) > 0) {
                bos.write(b, 0, n);
            }
            // Decoding once at the end keeps a multi-byte character that is split across two
            // 8192-byte reads intact.
            return bos.toString("UTF-8");
        } finally {
            is.close();
        }
    }
}
