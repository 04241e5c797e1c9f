/*
 * End-to-end Robolectric tests of MainActivity. Each test launches an activity, types a script
 * into the editor, clicks Correr, and then checks the JavaScript handed to the current page, the
 * console text, toasts, started intents and view visibility. The WebView engine does not run
 * scripts here, so consola and cargada stand in for it by calling the page's chrome and view
 * clients directly. Asynchronous work such as autosave, #wait and #import is awaited with esperar.
 * Every launched activity is kept so the @After method can interrupt its refresh thread.
 */
package co.evdara.web.macros;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import co.evdara.Aplicacion;
import co.evdara.Archivos;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The list is static so activities launched from BibliotecaTest land in the same list and are
     * stopped by the same parar.
     */
    static List<MainActivity> lanzadas = new ArrayList<MainActivity>();

    // End the refresh thread of each activity, so old ones don't touch later tests
    @After
    public void parar() {
        for (MainActivity m : lanzadas) {
            m.refreshThread.interrupt();
        }
        // Clearing the list keeps each test from interrupting threads of activities that earlier
        // tests already stopped.
        lanzadas.clear();
    }

    public static MainActivity lanzar() {
        // setup() drives the activity through create, start and resume, so its views and refresh
        // thread already exist.
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        lanzadas.add(m);
        return m;
    }

    public static void esperar(Callable<Boolean> hecho) throws Exception {
        // Polls up to 200 times, 25 ms apart, for about 5 seconds in all. Idling after each sleep
        // runs callbacks that background threads posted to the main looper.
        for (int i = 0; i < 200 && !hecho.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final check makes a timeout fail the test instead of passing silently.
        assertTrue(hecho.call());
    }

    static void clic(MainActivity m, int id) {
        m.findViewById(id).performClick();
    }

    static void correr(MainActivity m, String script) {
        m.editor.setText(script);
        clic(m, R.id.Correr);
    }

    // The script's JavaScript that the current page was last given
    static String js(MainActivity m) {
        // ip is the index within lp of the current page.
        return shadowOf(m.pages.lp.get(m.pages.ip)).getLastEvaluatedJavascript();
    }

    // The engine prints a console message of page p
    static void consola(MainActivity m, int p, String msg, int line, ConsoleMessage.MessageLevel level) {
        WebView w = m.pages.lp.get(p);
        shadowOf(w).getWebChromeClient().onConsoleMessage(new ConsoleMessage(msg, "src", line, level));
    }

    static void cargada(MainActivity m, String url) {
        WebView w = m.pages.lp.get(m.pages.ip);
        // Signals that the current page has finished loading, which is what commands waiting for a
        // load resume on.
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
    }

    // Tags and pages of the tabs added by the last rebuild
    static List<String> pestanas(MainActivity m) {
        // The shadow's private tabSpecs keeps every spec ever added, so only the last lp.size()
        // entries come from the latest rebuild.
        List<TabHost.TabSpec> specs = ReflectionHelpers.getField(shadowOf(m.browserTabs), "tabSpecs");
        List<String> r = new ArrayList<String>();
        for (TabHost.TabSpec s : specs.subList(specs.size() - m.pages.lp.size(), specs.size())) {
            // r.size() is the index of the tab being checked. A "?" marks a tab whose content is
            // not the WebView at that index.
            r.add(s.getTag() + (shadowOf(s).getContentView() == m.pages.lp.get(r.size()) ? "" : "?"));
        }
        return r;
    }

    static int visible(MainActivity m, int id) {
        return m.findViewById(id).getVisibility();
    }

    @Test
    public void launch() {
        MainActivity m = lanzar();
        assertEquals("console.log(\"Hello World!\");", m.editor.getText().toString());
        assertEquals("[Page 1]", pestanas(m).toString());
        // Start-up hands the page a help message as its first JavaScript.
        assertTrue(js(m).startsWith("console.log('Program in JavaScript, control with commands:\\n#help "));
        consola(m, 0, "Program in JavaScript", 1, ConsoleMessage.MessageLevel.LOG);
        assertEquals("LOG/pg1/src/ln1: Program in JavaScript\n", m.console.getText().toString());
        assertEquals(View.VISIBLE, visible(m, R.id.TeclaPunto));
        assertEquals(View.GONE, visible(m, R.id.TeclaMas));
        assertEquals(View.GONE, visible(m, R.id.TeclasRapidas));
        assertEquals(View.GONE, visible(m, R.id.Lateral));
        assertEquals(View.GONE, visible(m, R.id.Forma));
        assertEquals(View.GONE, visible(m, R.id.Navegador));
        assertEquals(View.VISIBLE, visible(m, R.id.Editor));
    }

    @Test
    public void colouringAndAutosave() throws Exception {
        final MainActivity m = lanzar();
        m.editor.setText("var a = 1; // a");
        m.editor.setSelection(4, 5);
        final File f = new File(Aplicacion.r(true), MainActivity.autosaveName);
        // The refresh thread writes the autosave file in the background, so the test waits for it
        // to appear.
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return f.exists();
            }
        });
        Editable t = m.editor.getText();
        int azul = 0;
        for (ForegroundColorSpan s : t.getSpans(0, 3, ForegroundColorSpan.class)) {
            // Exactly one blue span ends at 3 over "var", so repeated refreshes do not stack
            // duplicates.
            if (s.getForegroundColor() == Color.BLUE && t.getSpanEnd(s) == 3) azul++;
        }
        assertEquals(1, azul);
        // The selection 4..5 is "a", and the other "a" at 14 in the comment gets a background
        // highlight.
        assertEquals(1, t.getSpans(14, 15, BackgroundColorSpan.class).length);
        assertEquals("var a = 1; // a", Archivos.c(f.getPath()));
        // A new activity starts with the autosaved text in its editor.
        assertEquals("var a = 1; // a", lanzar().editor.getText().toString());

        // Leaving the screen ends its refresh thread and still saves the last edit
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().editor.setText("b");
        // Destroying the activity must stop its refresh thread and still write "b", which the next
        // two checks confirm.
        c.destroy();
        c.get().refreshThread.join(1000);
        assertFalse(c.get().refreshThread.isAlive());
        assertEquals("b", Archivos.c(f.getPath()));
    }

    @Test
    public void run() {
        MainActivity m = lanzar();
        correr(m, "var x = 1;\nconsole.log(x);\nfoo();");
        // The script is handed to the page unchanged, with a newline added.
        assertEquals("var x = 1;\nconsole.log(x);\nfoo();\n", js(m));
        m.console.setText("");
        consola(m, 0, "1", 2, ConsoleMessage.MessageLevel.LOG);
        consola(m, 0, "ReferenceError: foo is not defined", 3, ConsoleMessage.MessageLevel.ERROR);
        assertEquals("LOG/pg1/src/ln2: 1\nERROR/pg1/src/ln3: ReferenceError: foo is not defined\nfoo();\n",
                m.console.getText().toString());
    }

    @Test
    public void hostCommands() throws Exception {
        final MainActivity m = lanzar();
        correr(m, "#set nombre = Ana\n#say %nombre%\n#show hola\n#help");
        assertEquals("Ana", m.pages.tv("nombre"));
        assertEquals("hola", ShadowToast.getTextOfLatestToast());
        assertTrue(js(m).contains("#set <var=text> Assigns text to variable\\n#say <text> "));
        correr(m, "#say uno\n#wait 0.2\n#say dos\n#wait\n#say tres\n#stop\n#say cuatro");
        // #wait 0.2 pauses the script, so only the first #say has run so far.
        assertEquals("console.log('uno')", js(m));
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return js(m).equals("console.log('dos')");
            }
        });
        // A bare #wait resumes once the page reports a finished load. #stop then ends the script,
        // so "cuatro" is never said.
        cargada(m, "http://localhost/");
        assertEquals("console.log('tres')", js(m));
    }

    @Test
    public void scriptRules() {
        MainActivity m = lanzar();
        // %variable% stands for the whole argument only
        correr(m, "#set n=2\n#say x %n%");
        // %n% is replaced only when it is the whole argument, so here the text stays literal.
        assertEquals("console.log('x %n%')", js(m));
        correr(m, "#say %nada%");
        // An unset variable stands for "".
        assertEquals("console.log('')", js(m));
        // #repeat N runs the loop's body N more times
        correr(m, "#loop\n#new\n#repeat %n%");
        // Starting from one page, #new runs once and then twice more for n=2, giving 4 pages.
        assertEquals(4, m.pages.lp.size());
        correr(m, "#close all\n#loop\n#new\n#repeat");
        assertEquals(3, m.pages.lp.size());
    }

    @Test
    public void pageCommands() {
        MainActivity m = lanzar();
        WebView primera = m.pages.lp.get(0);
        correr(m, "#new\n#switch 1\n#agent firefox\n#forget\n#scroll bottom\n#open http://localhost/a\n#reopen -1\n#reload\n#close 1");
        WebView segunda = m.pages.lp.get(1);
        assertEquals("[Page 1, Page 2]", pestanas(m).toString());
        // #switch 1 made the first page current, so page numbers start at 1 and #open loaded
        // there.
        assertEquals("http://localhost/a", shadowOf(primera).getLastLoadedUrl());
        assertTrue(primera.getSettings().getUserAgentString().contains("Firefox/33.0"));
        assertTrue(shadowOf(primera).wasClearCacheCalled() && shadowOf(primera).wasClearHistoryCalled());
        cargada(m, "http://localhost/a");
        // Two finished loads are needed before #reload runs: one for #open and one for #reopen.
        cargada(m, "http://localhost/a");
        assertEquals("window.location.reload(true)", js(m));
        // After the reload's load, #close 1 removes the first page, so the second page moves to
        // index 0.
        cargada(m, "http://localhost/a");
        assertEquals(1, m.pages.lp.size());
        assertSame(segunda, m.pages.lp.get(0));
        assertEquals("[Page 1]", pestanas(m).toString());
        correr(m, "#new 1\n#new\n#close 3\n#close");
        assertEquals(1, m.pages.lp.size());
        // The sequence leaves one page, and it is not the former second page, so that page was
        // closed along the way.
        assertNotSame(segunda, m.pages.lp.get(0));
    }

    @Test
    public void importScript() throws Exception {
        final MainActivity m = lanzar();
        File f = new File(Aplicacion.r(false), "lib.js");
        Archivos.g(f.getPath(), "#set a=1\n#set b=1");
        correr(m, "#import " + f.toURI() + "\n#set a=2");
        esperar(new Callable<Boolean>() {
            public Boolean call() {
                return m.pages.tv("b").equals("1");
            }
        });
        assertEquals("2", m.pages.tv("a"));

        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", e -> {
            // ñ is sent as UTF-8 bytes to check the text is decoded correctly on the way back.
            byte[] b = "#set c=ñ\n#say %c%".getBytes("UTF-8");
            e.sendResponseHeaders(200, b.length);
            e.getResponseBody().write(b);
            e.close();
        });
        s.start();
        try {
            // cg fetches the script at this URL and runs it, as the console output it produces
            // shows.
            m.pages.cg("http://127.0.0.1:" + s.getAddress().getPort() + "/m.js");
            esperar(new Callable<Boolean>() {
                public Boolean call() {
                    return "console.log('ñ')".equals(js(m));
                }
            });
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void forms() {
        MainActivity m = lanzar();
        correr(m, "#set nombre=Ana\n#form\n#field nombre\n#ask\n#say %nombre%");
        LinearLayout forma = m.findViewById(R.id.Forma);
        assertEquals(View.VISIBLE, forma.getVisibility());
        // Each form row holds its field as the second child, and the form's second child is its
        // button.
        EditText campo = (EditText) ((ViewGroup) forma.getChildAt(0)).getChildAt(1);
        // The field starts with the variable's current value.
        assertEquals("Ana", campo.getText().toString());
        campo.setText("Luis");
        forma.getChildAt(1).performClick();
        assertEquals(View.GONE, forma.getVisibility());
        // Pressing the button hides the form and resumes the script with the edited value.
        assertEquals("console.log('Luis')", js(m));
    }

    @Test
    public void browseAndSend() {
        MainActivity m = lanzar();
        // Commas separate recipients, and | separates the recipients, subject and body.
        correr(m, "#browse http://localhost/x\n#send a@b.c,d@e.f|Asunto|Cuerpo");
        Intent correo = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"a@b.c", "d@e.f"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Asunto", correo.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Cuerpo", correo.getStringExtra(Intent.EXTRA_TEXT));
        Intent ver = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("http://localhost/x", ver.getDataString());
        correr(m, "#send a@b.c|Asunto");
        correo = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Asunto", correo.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without a body part, the mail intent carries no EXTRA_TEXT.
        assertNull(correo.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void viewAndClear() {
        MainActivity m = lanzar();
        Button ver = m.findViewById(R.id.Ver);
        ver.performClick();
        assertEquals(View.GONE, visible(m, R.id.Editor));
        assertEquals(View.VISIBLE, visible(m, R.id.Navegador));
        // The button's label changes with each press as the editor and the browser swap places.
        assertEquals("✍", ver.getText().toString());
        ver.performClick();
        assertEquals(View.VISIBLE, visible(m, R.id.Editor));
        assertEquals("@", ver.getText().toString());
        m.console.setText("algo");
        clic(m, R.id.Limpiar);
        assertEquals("", m.console.getText().toString());
    }

    @Test
    public void filesPanel() {
        MainActivity m = lanzar();
        String dir = Aplicacion.r(true);
        Archivos.g(dir + "/" + MainActivity.autosaveName, "x");
        Archivos.g(dir + "/uno", "primero");
        clic(m, R.id.AbrirLateral);
        assertEquals(View.VISIBLE, visible(m, R.id.Lateral));
        LinearLayout lista = m.findViewById(R.id.Archivos);
        // The autosave file is left out of the list, so only "uno" shows.
        assertEquals(1, lista.getChildCount());
        lista.getChildAt(0).findViewById(R.id.BotonArchivo).performClick();
        assertEquals("uno", m.fileNameField.getText().toString());

        m.fileNameField.setText("dós/");
        m.editor.setText("segundo");
        clic(m, R.id.GuardarArchivo);
        // The name "dós/" is saved as "dos", without the accent or the slash.
        assertEquals("Saved dos", ShadowToast.getTextOfLatestToast());
        assertEquals("segundo", Archivos.c(dir + "/dos"));
        assertEquals(2, lista.getChildCount());

        // The list order is not fixed, so the test reads back whichever name the first entry
        // loaded.
        lista.getChildAt(0).findViewById(R.id.AbrirArchivo).performClick();
        String nombre = m.fileNameField.getText().toString();
        assertEquals(Archivos.c(dir + "/" + nombre), m.editor.getText().toString());
        assertEquals("Loaded " + nombre, ShadowToast.getTextOfLatestToast());

        clic(m, R.id.EnviarArchivo);
        Intent correo = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The current file is sent as an email attachment by its path.
        assertEquals(new File(dir, nombre).getPath(), ((android.net.Uri) correo.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        clic(m, R.id.QuitarArchivo);
        assertEquals("Deleted " + nombre, ShadowToast.getTextOfLatestToast());
        assertFalse(Archivos.e(dir + "/" + nombre));
        // Deleting rebuilds the list without the removed file.
        assertEquals(1, lista.getChildCount());
        clic(m, R.id.CerrarLateral);
        assertEquals(View.GONE, visible(m, R.id.Lateral));
    }

    @Test
    public void shortcutKeys() {
        MainActivity m = lanzar();
        clic(m, R.id.TeclasMatematica);
        assertEquals(View.VISIBLE, visible(m, R.id.TeclaMas));
        // Key groups are exclusive: showing one hides the keys of the previous one.
        assertEquals(View.GONE, visible(m, R.id.TeclaPunto));
        clic(m, R.id.TeclaLogica);
        assertEquals(View.VISIBLE, visible(m, R.id.TeclaY));
        assertEquals(View.GONE, visible(m, R.id.TeclaMas));
        clic(m, R.id.TeclaEdicion);
        assertEquals(View.VISIBLE, visible(m, R.id.TeclaCopia));
        assertEquals(View.GONE, visible(m, R.id.TeclaY));

        m.editor.setText("ab");
        m.editor.setSelection(1);
        // Pasting from an empty clipboard leaves the text unchanged.
        clic(m, R.id.TeclaPega); // empty clipboard
        clic(m, R.id.TeclaMas);
        clic(m, R.id.TeclaDosComillas);
        clic(m, R.id.TeclaTabulador);
        // Each key inserts its text at the cursor, which then moves past it.
        assertEquals("a+\"\tb", m.editor.getText().toString());

        m.editor.setText("a.bc");
        m.editor.setSelection(4);
        clic(m, R.id.TeclaPalabraAnterior);
        assertEquals(1, m.editor.getSelectionStart());
        m.editor.setSelection(0);
        clic(m, R.id.TeclaPalabraSiguiente);
        // "." counts as a word boundary. From 4 the previous-word key stops at 1, and from 0 the
        // next-word key also stops at 1.
        assertEquals(1, m.editor.getSelectionStart());

        m.editor.setText("ab\ncd");
        m.editor.setSelection(4);
        clic(m, R.id.TeclaLinea);
        // With the cursor in "cd", the line key selects from 3 to 5 without the newline before it.
        assertEquals(3, m.editor.getSelectionStart());
        assertEquals(5, m.editor.getSelectionEnd());
        clic(m, R.id.TeclaCorta);
        assertEquals("ab\n", m.editor.getText().toString());
        clic(m, R.id.TeclaTodo);
        clic(m, R.id.TeclaCopia);
        ClipboardManager cb = (ClipboardManager) m.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ab\n", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // Pasting over the full selection replaces it with the same text.
        clic(m, R.id.TeclaPega);
        assertEquals("ab\n", m.editor.getText().toString());
        m.editor.setSelection(2, 0);
        // A selection given backwards, from 2 to 0, is still cut as 0..2.
        clic(m, R.id.TeclaCorta);
        assertEquals("\n", m.editor.getText().toString());
        assertEquals("ab", cb.getPrimaryClip().getItemAt(0).getText().toString());
        cb.setPrimaryClip(ClipData.newRawUri(null, Uri.parse("http://localhost/")));
        // A clip with no text leaves the editor unchanged.
        clic(m, R.id.TeclaPega); // a clip with no text
        assertEquals("\n", m.editor.getText().toString());
    }

    @Test
    public void keyboardBar() {
        MainActivity m = lanzar();
        m.editor.requestFocus();
        View d = m.getWindow().getDecorView();
        Rect r = new Rect();
        d.getWindowVisibleDisplayFrame(r);
        // Making the decor twice the visible frame's height mimics an open keyboard covering
        // r.bottom pixels. The bar then shows with a bottom margin of 2·r.bottom − r.bottom =
        // r.bottom.
        d.layout(0, 0, r.right, r.bottom * 2);
        d.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, visible(m, R.id.TeclasRapidas));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m.shortcutKeys.getLayoutParams();
        assertEquals(r.bottom, lp.bottomMargin);
        d.layout(0, 0, r.right, r.bottom);
        d.getViewTreeObserver().dispatchOnGlobalLayout();
        // Once the heights match again, nothing is covered and the bar hides.
        assertEquals(View.GONE, visible(m, R.id.TeclasRapidas));
    }
}
