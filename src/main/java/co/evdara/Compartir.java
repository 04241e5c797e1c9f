/*
 * Starts a share chooser for an email ACTION_SEND intent from the Activity held in Aplicacion, so
 * Aplicacion.i must have run first. Null arguments add no extra.
 */
package co.evdara;

import android.content.Intent;
import android.net.Uri;

public class Compartir {
    public static void em(String recipients, String subject, String text, Uri file) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        if (recipients != null) {
            // The list is split on commas without trimming, so a space after a comma stays in the
            // next entry.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients.split(","));
        }
        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (file != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, file);
        }
        Aplicacion.a.startActivity(Intent.createChooser(emailIntent, null));
    }
}
