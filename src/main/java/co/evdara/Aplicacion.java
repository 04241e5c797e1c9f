/*
 * Keeps one Activity and a few resource strings in static fields and builds directory paths, link
 * templates, clipboard access and dp/px conversions on them. i must run first, since every other
 * method reads a through the Activity it stores. The flag g picks which two resources fill n and
 * i; d and p are read either way. The four link methods each read a template resource and pass it
 * through rt(String), which fills in the placeholders.
 */
package co.evdara;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import co.evdara.web.macros.R;

import java.io.File;

public class Aplicacion {
    /**
     * g is read only inside i, so changing it later leaves n and i as they are until i runs again.
     */
    public static boolean g = true;
    public static String n;
    public static String d;
    public static String i;
    public static String p;
    public static Activity a;

    public static void i(Activity act) {
        a = act;
        if (g) {
            n = a.getString(R.string.nombreGratis);
            i = a.getString(R.string.identidadGratis);
        } else {
            n = a.getString(R.string.nombrePaga);
            i = a.getString(R.string.identidadPaga);
        }
        d = a.getString(R.string.desarrollador);
        p = a.getString(R.string.publicador);
    }

    public static String r(boolean persistent) {
        // The directory is the external files dir when persistent, else the external cache dir,
        // with one subfolder named from Textos.na(n).
        String path = (persistent ? a.getExternalFilesDir(null) : a.getExternalCacheDir()) + "/" + Textos.na(n);
        File dir = new File(path);
        // Any missing parents are created too, before the path is returned with no trailing
        // separator.
        if (!dir.exists()) dir.mkdirs();
        return path;
    }

    public static String ra() {
        return rt(a.getString(R.string.paginaAplicacionAndroid));
    }

    public static String rc() {
        return rt(a.getString(R.string.paginaCompartirAndroid));
    }

    public static String rt() {
        return rt(a.getString(R.string.paginaTiendaAndroid));
    }

    public static String rp() {
        return rt(a.getString(R.string.paginaPublicadorAndroid));
    }

    public static void ppp(String text) {
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, text);
        clipboard.setPrimaryClip(clip);
    }

    public static String tpp() {
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // An empty clipboard, or a first item with no text, gives "".
        if (clip == null || clip.getItemAt(0).getText() == null) return "";
        ClipData.Item item = clip.getItemAt(0);
        return item.getText().toString();
    }

    /**
     * densityDpi / 160 is the pixel scale: at 480 dpi it is 3, so 10 dp gives 30 px.
     */
    public static float cdp(float dpValue) {
        Resources resources = a.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dpValue * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of cdp: at 480 dpi, 30 px gives 10 dp.
     */
    public static float cpd(float pxValue) {
        Resources resources = a.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = pxValue / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * $IDENTIDAD$ takes i, so it follows g, while the GRATIS and PAGA placeholders always take
     * their own fixed resources.
     */
    static String rt(String url) {
        return url.replace("$IDENTIDAD$", i).
                replace("$IDENTIDAD_GRATIS$", a.getString(R.string.identidadGratis)).
                replace("$IDENTIDAD_PAGA$", a.getString(R.string.identidadPaga)).
                replace("$PUBLICADOR$", p);
    }
}
