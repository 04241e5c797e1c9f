/*
 * Hands a URL to whatever installed app handles ACTION_VIEW for it.
 */
package co.evdara;

import android.content.Intent;
import android.net.Uri;

// Browser
public class Navegacion {

    // Open URL in the device's browser
    public static void ar(String url) {
        Aplicacion.a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
