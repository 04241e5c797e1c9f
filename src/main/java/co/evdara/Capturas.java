/*
 * Captures a WebView page into a Bitmap, with a one-time switch that lets whole pages be drawn
 * rather than only the visible part.
 */
package co.evdara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.webkit.WebView;

// Page images
public class Capturas {

    // Draw whole pages, must run before any WebView is made
    public static void initialize() {
        // enableSlowWholeDocumentDraw exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    // Image of page as shown, null while it has no size
    public static Bitmap cwv(WebView webView) {
        // Bitmap.createBitmap throws on a zero width or height, so an unlaid-out view gives null.
        if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bmp));
        return bmp;
    }
}
