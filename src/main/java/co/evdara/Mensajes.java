/*
 * Shows short toasts through a single Toast, made the first time, whose text is replaced on each
 * call.
 */
package co.evdara;

import android.widget.Toast;

public class Mensajes {
    static Toast m;

    public static void m(String message) {
        if (m == null) {
            m = Toast.makeText(Aplicacion.a, "", Toast.LENGTH_SHORT);
        }
        m.setText(message);
        m.show();
    }
}
