/*
 * Robolectric tests of the shared library classes: the JavaScript bridge that each page exposes as
 * _host_, Aplicacion's helpers, Codigos' syntax colouring, Textos' selection clamping, and the
 * error paths of Archivos. Tests that need an activity start one through MainActivityTest.lanzar.
 * The @After method then stops each activity's refresh thread, so background work from one test
 * cannot reach into the next.
 */
package co.evdara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;

import co.evdara.web.macros.MainActivity;
import co.evdara.web.macros.MainActivityTest;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BibliotecaTest {

    @After
    public void parar() {
        // parar is an instance method, but the list of launched activities it clears is static, so
        // a throwaway instance stops them all.
        new MainActivityTest().parar();
    }

    @Test
    public void hostBridge() throws Exception {
        MainActivity m = MainActivityTest.lanzar();
        // ReflectionHelpers reads the field by name whatever its access.
        Paginas p = ReflectionHelpers.getField(m, "pages");
        WebView w = p.lp.get(0);
        Paginas.HostBridge h = (Paginas.HostBridge) shadowOf(w).getJavascriptInterface("_host_");
        h.say("it's");
        // The single quote is escaped with a backslash so it cannot close the generated JavaScript
        // string.
        assertEquals("console.log('it\\'s')", shadowOf(w).getLastEvaluatedJavascript());
        h.help();
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("_host_.capture()"));
        h.show("hola");
        assertEquals("hola", ShadowToast.getTextOfLatestToast());
        h.store("k", "v");
        assertEquals("v", h.recall("k"));
        // An unknown key gives "" rather than null.
        assertEquals("", h.recall("otra"));
        h.scroll("down");

        // The engine calls the bridge on its own thread: the page and toasts are reached on the UI thread
        Mensajes.m = null;
        Thread t = new Thread(() -> {
            h.say("fuera");
            h.show("fuera");
        });
        t.start();
        t.join();
        // Until the main looper is idled, the posted work has not run, which shows that the bridge
        // defers the call instead of touching the page from its own thread.
        assertFalse(shadowOf(w).getLastEvaluatedJavascript().contains("fuera"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("console.log('fuera')", shadowOf(w).getLastEvaluatedJavascript());
        assertEquals("fuera", ShadowToast.getTextOfLatestToast());

        assertFalse(h.exists("nota"));
        h.save("nota", "línea 1\nlínea 2");
        assertTrue(h.exists("nota"));
        assertEquals("línea 1\nlínea 2", h.load("nota"));
        assertTrue(new File(Aplicacion.r(true), "nota").isFile());

        h.browse("http://localhost/b");
        h.send("a@b.c|S|B");
        // Robolectric pops started activities newest first, so the send intent comes before the
        // browse one. The mail intent is wrapped inside it as EXTRA_INTENT.
        Intent correo = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("S", correo.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://localhost/b", shadowOf(m).getNextStartedActivity().getDataString());

        // The WebView still has zero size here, so no image is made and the bridge returns "".
        assertEquals("", h.capture());
        // Setting the right and bottom edges gives the view a 200×100 size without a layout pass.
        w.setRight(200);
        w.setBottom(100);
        String uri = h.capture();
        assertTrue(uri.startsWith("data:image/png;base64,"));
        // 22 is the length of the "data:image/png;base64," prefix.
        byte[] png = Base64.decode(uri.substring(22), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, b.getWidth());
        assertEquals(100, b.getHeight());
    }

    @Test
    public void libraryCalls() {
        MainActivity m = MainActivityTest.lanzar();
        assertEquals(m.getString(co.evdara.web.macros.R.string.nombreGratis), Aplicacion.n);
        assertEquals("market://details?id=co.evdara.web.macros", Aplicacion.ra());
        assertTrue(Aplicacion.rc().endsWith("?id=co.evdara.web.macros"));
        assertTrue(Aplicacion.rt().endsWith("?id=co.evdara.web.macros.pro"));
        assertEquals("market://search?q=pub:Evdara", Aplicacion.rp());
        // densityDpi / 160 gives pixels per dp. For example, 320 dpi gives 2, so cdp(10) is 20 and
        // cpd(20) is 10.
        float f = m.getResources().getDisplayMetrics().densityDpi / 160f;
        assertEquals(10 * f, Aplicacion.cdp(10), 0.001);
        assertEquals(10, Aplicacion.cpd(10 * f), 0.001);
        // Form encoding: a space becomes +, & becomes %26, = becomes %3D, and ñ becomes its two
        // UTF-8 bytes.
        assertEquals("a+b%26c%3D%C3%B1", Textos.tu("a b&c=ñ"));
    }

    // Colour of the foreground span that covers exactly start..end
    static int color(Spanned s, int start, int end) {
        for (ForegroundColorSpan c : s.getSpans(start, end, ForegroundColorSpan.class)) {
            if (s.getSpanStart(c) == start && s.getSpanEnd(c) == end) return c.getForegroundColor();
        }
        return 0;
    }

    @Test
    public void colouringRules() {
        //                                   0         1         2         3         4
        //                                   0123456789012345678901234567890123456789012345
        Spannable s = new SpannableStringBuilder("var s=\"a\\\"b\"; /* c */ // d\n#say x\nvariable true");
        // Each role gets its own small number, so the checks show which role a span received: 1 is
        // the base over the whole text, 2 is var, 3 covers strings and true, 4 covers = and ;, 6
        // covers both comment kinds, and 5 covers the #say line.
        Codigos.m(s, Codigos.ls_js, Codigos.lp_js, Codigos.lpv_js, 1, 2, 3, 4, 5, 6);
        assertEquals(2, color(s, 0, 3));
        assertEquals(4, color(s, 5, 6));
        // The escaped quote at 9 does not close the string, which runs from 6 to 12 including both
        // quotes.
        assertEquals(3, color(s, 6, 12));
        assertEquals(4, color(s, 12, 13));
        assertEquals(6, color(s, 14, 21));
        assertEquals(6, color(s, 22, 26));
        assertEquals(5, color(s, 27, 33));
        // The "var" inside "variable" gets no keyword span of its own.
        assertEquals(0, color(s, 34, 37));
        assertEquals(3, color(s, 43, 47));
        assertEquals(1, color(s, 0, s.length()));

        Spannable u = new SpannableStringBuilder("x = 'sin cierre");
        Codigos.m(u, Codigos.ls_js, Codigos.lp_js, Codigos.lpv_js, 1, 2, 3, 4, 5, 6);
        // An unclosed string is coloured to the end of the text, from 4 to 15.
        assertEquals(3, color(u, 4, 15));

        Spannable a = new SpannableStringBuilder("aaa");
        Codigos.me("aa", a, Color.YELLOW);
        Codigos.me("", a, Color.YELLOW);
        BackgroundColorSpan[] b = a.getSpans(0, 3, BackgroundColorSpan.class);
        // "aa" in "aaa" gives a single span from 0 to 2, not a second overlapping one, and the
        // empty pattern adds nothing.
        assertEquals(1, b.length);
        assertEquals(0, a.getSpanStart(b[0]));
        assertEquals(2, a.getSpanEnd(b[0]));
    }

    @Test
    public void selectionClamped() {
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        e.setText("abc");
        // Out-of-range ends are clamped to 0 and the text length.
        Textos.ste(e, -2, 10);
        assertEquals(0, e.getSelectionStart());
        assertEquals(3, e.getSelectionEnd());
    }

    @Test
    public void fileErrors() throws Exception {
        MainActivity m = MainActivityTest.lanzar();
        String dir = Aplicacion.r(true);
        // Writing to a directory path fails and is only printed; the directory is still there
        // afterwards.
        Archivos.g(dir, "x");
        assertTrue(new File(dir).isDirectory());
        assertEquals("", Archivos.c(dir + "/falta"));
        // An array lets the anonymous callback write the result; null means the callback has not
        // run yet.
        final String[] leido = {null};
        Archivos.cr(new File(dir, "falta").toURI().toString(), new Archivos.AR() {
            public void a(String text) {
                leido[0] = text;
            }
        });
        // cr posts its callback to the main looper, which esperar pumps while polling.
        MainActivityTest.esperar(new Callable<Boolean>() {
            public Boolean call() {
                return leido[0] != null;
            }
        });
        assertEquals("", leido[0]);
    }
}
