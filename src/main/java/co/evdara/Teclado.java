/*
 * Watches window layout to tell whether the soft keyboard is up, calling one of two callbacks on
 * each layout pass, and hides the keyboard on request.
 */
package co.evdara;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

// Keyboard
public class Teclado {

    // Detect presence
    public static int l;
    /**
     * Every global layout stores in l the pixels of the root view below the visible frame; the
     * listener is never removed, so a callback runs on every layout, not only on changes.
     */
    public static void v(final A onShown, final A onHidden) {
        final View decorView = Aplicacion.a.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);
                int screenHeight = decorView.getRootView().getHeight();
                l = screenHeight - r.bottom;
                // Example: a root height of 2000 and a visible bottom of 1400 give l = 600, above
                // 300, so onShown runs.
                if (l > screenHeight * 0.15) { // Keyboard covers more than 15%
                    if (onShown != null) {
                        onShown.a();
                    }
                } else {
                    if (onHidden != null) {
                        onHidden.a();
                    }
                }
            }
        });
    }

    // Function to call
    public interface A {
        void a();
    }

    // Close the keyboard
    public static void c() {
        // Focus is cleared first; hiding needs the focused view's window token, so nothing is
        // hidden when no view has focus.
        View view = Aplicacion.a.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
        InputMethodManager im = (InputMethodManager)Aplicacion.a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
