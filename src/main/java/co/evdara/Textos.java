/*
 * Static text helpers for ASCII character tests, accent folding for file names, URL encoding and
 * clamped EditText selection.
 */
package co.evdara;

import android.text.Editable;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;

// Text strings
public class Textos {

    // Check ASCII letter or digit
    public static boolean an(char c) {
        return (c >= 'a' && c <= 'z') ||
               (c >= 'A' && c <= 'Z') ||
               (c >= '0' && c <= '9');
    }

    // Remove accents and other non-ASCII characters after decomposing
    public static String nt(String s) {
        // NFD splits accented letters into a base letter plus a combining mark, and the mark is
        // then dropped as non-ASCII. Example: café becomes cafe.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]","");
    }

    // Ensure basic characters for use in file names or paths
    public static String na(String fileName) {
        // Dots and slashes are removed as well, so a.txt becomes atxt.
        return nt(fileName).replaceAll("[^a-zA-Z0-9 _-]", "");
    }

    // Coded text for URL string
    public static String tu(String text) {
        String enc = "";
        try {
            // Uses form encoding, so spaces become +; every Java platform supports UTF-8, so the
            // empty fallback is not reached in practice.
            enc = URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        return enc;
    }

    // Keep selection within bounds
    public static void ste(EditText field, int start, int end) {
        Editable s = field.getText();
        // Each bound is clamped to 0..length on its own; start and end are not reordered, so start
        // may still exceed end.
        if (start < 0) {
            start = 0;
        }
        if (start > s.length()) {
            start = s.length();
        }
        if (end < 0) {
            end = 0;
        }
        if (end > s.length()) {
            end = s.length();
        }
        // Replace first character with itself to refresh the text
        if (s.length() > 0) {
            s.replace(0, 1, s.subSequence(0, 1), 0, 1);
        }
        field.setSelection(start, end);
    }
}
