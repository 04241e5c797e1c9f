/*
 * Builds a one-screen script editor with a text editor, tabbed WebViews from a Paginas object, an
 * output console, a side panel of named files and a shortcut-key bar shown above the soft
 * keyboard. onCreate wires the views and listeners in a fixed order. A background thread wakes
 * every refreshInterval ms and posts refreshTask to the UI thread. refreshTask watches the
 * selection and, once pendingSaveTime has passed, passes the editor text and colours to Codigos.m
 * and hands the text and an autosaveName path to Archivos.g. Edits push pendingSaveTime one
 * autoSaveDelay ahead, so that pass runs after typing pauses, and pages calls back into renderTabs
 * and the console through its ap and rc hooks.
 */
package co.evdara.web.macros;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import co.evdara.Aplicacion;
import co.evdara.Archivos;
import co.evdara.Capturas;
import co.evdara.Codigos;
import co.evdara.Compartir;
import co.evdara.Mensajes;
import co.evdara.Paginas;
import co.evdara.Teclado;
import co.evdara.Textos;

import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;

/**
 * Keeps its UI state in fields shared by the listeners made in onCreate; the fields are only
 * touched from the UI thread, because the refresh thread just posts refreshTask.
 */
public class MainActivity extends AppCompatActivity {

    Paginas pages;
    EditText console;
    TabHost browserTabs;
    RelativeLayout shortcutKeys;
    RelativeLayout sidePanel;

    /**
     * Milliseconds the refresh thread sleeps between posts, so a selection change or a due pass is
     * noticed within about this long.
     */
    long refreshInterval = 100;
    /**
     * Quiet period in ms after an edit or selection change before the Codigos and Archivos pass
     * runs.
     */
    long autoSaveDelay = 1000;
    /**
     * Absolute time in ms (System.currentTimeMillis base) when refreshTask should run its pass; -1
     * means nothing is pending. Example: an edit at 5000 sets 6000, the first refresh at or after
     * 6000 resets it to -1 and runs the pass.
     */
    long pendingSaveTime = -1;
    Runnable refreshTask;
    Thread refreshThread;

    EditText editor;
    EditText fileNameField;
    LinearLayout fileList;

    /**
     * Name of the autosave file; refreshFileList leaves it out of the list and onCreate reloads it
     * at start.
     */
    final static String autosaveName = "_autosave_";

    /**
     * Last selection text seen by refreshTask; when it differs the pass is scheduled again so
     * Codigos.me gets the new selection.
     */
    String selectedText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Aplicacion.i(this);

        Capturas.initialize();

        WebView webView = new WebView(this);
        String summary = "<html><body><iframe data-aa='AD_UNIT_ID' src='http://acceptable.a-ads.com/AD_UNIT_ID' scrolling='no' style='border:0px; padding:0;overflow:hidden' allowtransparency='true'></iframe></body></html>";
        webView.loadData(summary, "text/html; charset=utf-8", null);

        //StartApp initialization
        StartAppSDK.init(this, getString(R.string.startapp), false);

        //interfaz
        setContentView(R.layout.activity_main);

        // Paginas is built on the Forma view; its lp list holds the WebViews that renderTabs
        // places in tabs.
        pages = new Paginas(findViewById(R.id.Forma));

        // Whenever pages invokes ap, the tab bar is rebuilt from pages.lp.
        pages.ap = new Paginas.AA() {
            @Override
            public void a() {
                renderTabs();
            }
        };

        // console is assigned further down. Any page call that prints has to run after that
        // assignment, which is why eac comes after it.
        pages.rc = new Paginas.AR() {
            @Override
            public void a(String t) {

                // Each line printed through rc goes to logcat under this tag and to the console
                // view with a trailing newline.
                Log.d("Web Macros", t);

                console.append(t + "\n");

            }
        };

        // Editor

        editor = findViewById(R.id.Editor);
        // Posted so it runs on a later UI pass; the cast needs the editor to sit in a
        // RelativeLayout, and it sets 1 px top and bottom margins.
        editor.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) editor.getLayoutParams();
                lp.setMargins(0, 1, 0, 1);
                editor.setLayoutParams(lp);
            }
        });

        // Touching the editor closes the side panel; returning false lets the editor still handle
        // the touch as usual.
        editor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sidePanel.setVisibility(View.GONE);
                return false;
            }
        });

        refreshTask = new Runnable() {
            @Override
            public void run() {
                // One timestamp per run, so both time checks below use the same now.
                long tp = System.currentTimeMillis();
                String t = editor.getText().toString();

                try {
                    // substring throws when start is after end or either index is -1; the catch
                    // then skips the selection check for this tick and the timer keeps going.
                    String selection = t.substring(editor.getSelectionStart(), editor.getSelectionEnd());

                    if (!selectedText.equals(selection)) {
                        selectedText = selection;
                        // A new selection schedules the same delayed pass as an edit.
                        pendingSaveTime = autoSaveDelay + tp;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs only when a time is set and has arrived; -1 fails the first test.
                if (pendingSaveTime >= 0 && pendingSaveTime <= tp) {
                    // Cleared before the work so each scheduled time triggers a single pass.
                    pendingSaveTime = -1;


                    Codigos.m(editor.getText(), Codigos.ls_js,
                            Codigos.lp_js,
                            Codigos.lpv_js,
                            Color.BLACK, Color.BLUE,  Color.rgb(0, 127, 0), Color.RED, Color.MAGENTA, Color.GRAY);

                    // Codigos.me gets the selection only when one exists, not for a bare caret.
                    if(editor.hasSelection()) {
                        Codigos.me(selectedText, editor.getText(), Color.YELLOW);
                    }

                    // t is the text read at the start of this run, joined to the directory string
                    // from Aplicacion.r(true).
                    String r = Aplicacion.r(true) + "/" + autosaveName;
                    Archivos.g(r, t);
                }
            }

        };

        // This thread only sleeps and posts refreshTask. All view access stays on the UI thread.
        // onDestroy interrupts it to end it.
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Thread.interrupted clears the flag; an interrupt during sleep ends the thread
                // through the catch instead.
                while (!Thread.interrupted()) {

                    try {
                        Thread.sleep(refreshInterval);
                    } catch (InterruptedException e) {
                        return;
                    }

                    // Runs of refreshTask never overlap, since the UI thread executes posted tasks
                    // one at a time.
                    runOnUiThread(refreshTask);
                }

            }
        });
        refreshThread.start();

        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change pushes the time out again, so a burst of typing yields one pass
                // autoSaveDelay after the last change.
                pendingSaveTime = System.currentTimeMillis() + autoSaveDelay;
            }
        });


        // This setText also fires afterTextChanged, so a first pass is scheduled; the autosave
        // load at the end of onCreate replaces the text if one exists.
        editor.setText("console.log(\"Hello World!\");");

        // Navegador

        browserTabs = findViewById(R.id.Navegador);
        // A TabHost found by id needs setup() before tabs are added.
        browserTabs.setup();

        browserTabs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sidePanel.setVisibility(View.GONE);
                return false;
            }
        });


        renderTabs();

        // Salida

        console = findViewById(R.id.Consola);

        console.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sidePanel.setVisibility(View.GONE);
                return false;
            }
        });

        pages.eac();

        // Botones

        findViewById(R.id.Correr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Teclado.c();

                sidePanel.setVisibility(View.GONE);

                // The whole editor text goes to pages.pg, not just the selection.
                pages.pg(editor.getText().toString());
            }
        });

        findViewById(R.id.Ver).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Teclado.c();
                sidePanel.setVisibility(View.GONE);

                // Toggles editor and browser; the button label then shows the other view a press
                // will switch to.
                if(editor.getVisibility() == View.VISIBLE) {
                    editor.setVisibility(View.GONE);
                    browserTabs.setVisibility(View.VISIBLE);
                    ((Button)v).setText("✍");
                } else {
                    browserTabs.setVisibility(View.GONE);
                    editor.setVisibility(View.VISIBLE);
                    ((Button)v).setText("@");
                }
            }
        });

        findViewById(R.id.Limpiar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Teclado.c();
                sidePanel.setVisibility(View.GONE);
                console.setText("");
            }
        });

        // The list is rebuilt each time the panel opens, so it reflects the directory at that
        // moment.
        findViewById(R.id.AbrirLateral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Teclado.c();
                refreshFileList();
                sidePanel.setVisibility(View.VISIBLE);
            }
        });

        // Assigned after the touch listeners above that read it; they only run on touch, after
        // onCreate has returned.
        sidePanel = findViewById(R.id.Lateral);
        fileList = findViewById(R.id.Archivos);
        fileNameField = findViewById(R.id.NombreArchivo);

        findViewById(R.id.CerrarLateral).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Teclado.c();
                sidePanel.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.GuardarArchivo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The typed name passes through Textos.na before it is joined to the directory
                // from Aplicacion.r(true); the send and remove buttons build the path the same
                // way.
                String n = Textos.na(fileNameField.getText().toString());
                String r = Aplicacion.r(true) + "/" + n;

                String t = editor.getText().toString();
                Archivos.g(r, t);
                Mensajes.m("Saved " + n);

                // Refreshed so a new name appears in the list at once.
                refreshFileList();
            }
        });

        findViewById(R.id.EnviarArchivo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String n = Textos.na(fileNameField.getText().toString());
                String r = Aplicacion.r(true) + "/" + n;

                // Compartir.em gets null, the name twice and a file Uri built from the path.
                Compartir.em(null, n, n,  Uri.fromFile(new File(r)));
            }
        });

        findViewById(R.id.QuitarArchivo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String n = Textos.na(fileNameField.getText().toString());
                String r = Aplicacion.r(true) + "/" + n;

                File f = new File(r);
                f.delete();
                Mensajes.m("Deleted " + n);

                // Refreshing drops the row of the removed name.
                refreshFileList();
            }
        });

        // Teclas de acceso rápido

        shortcutKeys = findViewById(R.id.TeclasRapidas);

        findViewById(R.id.TeclaTabulador).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Inserts at the selection start; any selected text stays in place.
                editor.getText().insert(editor.getSelectionStart(), "\t");
            }
        });

        findViewById(R.id.TeclaPalabraAnterior).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Editable te = editor.getText();

                // Starts one left of the caret so a caret resting on a stop character still moves;
                // at caret 0, p clamps to 0 and the loop below does nothing.
                int p = editor.getSelectionStart()-1;
                if(p < 0) p = 0;

                while(p > 0 && (Codigos.ls_js.indexOf(te.charAt(p)) < 0)) p--;

                // The loop walks left until a character found in Codigos.ls_js or index 0, then a
                // collapsed caret is placed there. Example: in "ab cd" with caret 5, p starts at 4
                // and stops at 2 if ' ' is in ls_js.
                Textos.ste(editor, p, p);
            }
        });

        findViewById(R.id.TeclaPalabraSiguiente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Editable te = editor.getText();

                int p = editor.getSelectionStart()+1;
                // Clamped because charAt(length) would throw; the loop then moves right to the
                // next ls_js character or to the end.
                if(p > te.length()) p = te.length();

                while(p < te.length() && (Codigos.ls_js.indexOf(te.charAt(p)) < 0)) p++;

                Textos.ste(editor, p, p);
            }
        });

        findViewById(R.id.TeclaPuntuacion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every group button first hides all keys and then shows its own set, so keys
                // shared by groups, such as the parentheses, are simply shown again.
                hideAllShortcuts();

                findViewById(R.id.TeclaEntre).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaPunto).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaComa).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaDosPuntos).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaPuntoComa).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaComilla).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaDosComillas).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaParentesisAbre).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaParentesisCierra).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaCorcheteAbre).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaCorcheteCierra).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaLlaveAbre).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaLlaveCierra).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.TeclasMatematica).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideAllShortcuts();

                findViewById(R.id.TeclaMas).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaMenos).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaPor).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaEntre).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaPorciento).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaIgual).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaMenor).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaMayor).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaParentesisAbre).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaParentesisCierra).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.TeclaLogica).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideAllShortcuts();

                findViewById(R.id.TeclaIgual).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaMenor).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaMayor).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaExclamacion).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaY).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaO).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaOExclusivo).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaParentesisAbre).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaParentesisCierra).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.TeclaEdicion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideAllShortcuts();

                findViewById(R.id.TeclaCopia).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaCorta).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaPega).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaLinea).setVisibility(View.VISIBLE);
                findViewById(R.id.TeclaTodo).setVisibility(View.VISIBLE);
            }
        });

        // One listener serves all symbol keys, and the button's own label picks the action: copy,
        // cut, paste, line and all are special labels, any other label is inserted as text.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Button b = (Button) v;
                String t = b.getText().toString();
                Editable te = editor.getText();

                // A backward selection has its start after its end.
                int s0 = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
                int s1 = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());

                if(t.equals("copy")) {
                    // Aplicacion.ppp receives the selected text; with no selection s0 equals s1
                    // and it gets an empty string.
                    Aplicacion.ppp(te.subSequence(s0, s1).toString());
                } else if(t.equals("cut")) {
                    Aplicacion.ppp(te.subSequence(s0, s1).toString());
                    te.delete(s0, s1);
                } else if(t.equals("paste")) {
                    // Deleting first makes paste replace the selection; with no selection nothing
                    // is removed and Aplicacion.tpp's text goes in at the caret.
                    te.delete(s0, s1);
                    te.insert(s0, Aplicacion.tpp());
                } else if(t.equals("line")) {

                    // Line select starts p0 one before the caret and p1 one after, both clamped.
                    // Example: "ab\ncd" with caret 4 gives p0=3, which scans back to the newline
                    // at 2 and steps to 3; p1=4 scans to 5; the selection is "cd".
                    int p0 = s0-1;
                    if(p0 < 0) p0 = 0;
                    if(p0 > te.length()) p0 = te.length();

                    int p1 = p0+1;
                    if(p1 > te.length()) p1 = te.length();

                    // Index 0 is never tested, so the first line always starts at 0.
                    for(; p0 > 0; p0--) {

                        if(te.charAt(p0) == '\n') {
                            p0++;
                            break;
                        }
                    }

                    // p1 stops on the newline itself, so the line break is not selected.
                    for(; p1 < te.length(); p1++) {

                        if(te.charAt(p1) == '\n') {
                            break;
                        }
                    }

                    Textos.ste(editor, p0, p1);
                } else if(t.equals("all")) {
                    Textos.ste(editor, 0, editor.length());
                } else {
                    // Labels that are not special insert at the selection start, like the tab key.
                    te.insert(editor.getSelectionStart(), t);
                }
            }
        };

        findViewById(R.id.TeclaMas).setOnClickListener(ocl);
        findViewById(R.id.TeclaMenos).setOnClickListener(ocl);
        findViewById(R.id.TeclaPor).setOnClickListener(ocl);
        findViewById(R.id.TeclaEntre).setOnClickListener(ocl);
        findViewById(R.id.TeclaPorciento).setOnClickListener(ocl);
        findViewById(R.id.TeclaIgual).setOnClickListener(ocl);
        findViewById(R.id.TeclaMenor).setOnClickListener(ocl);
        findViewById(R.id.TeclaMayor).setOnClickListener(ocl);
        findViewById(R.id.TeclaComa).setOnClickListener(ocl);
        findViewById(R.id.TeclaPunto).setOnClickListener(ocl);
        findViewById(R.id.TeclaDosPuntos).setOnClickListener(ocl);
        findViewById(R.id.TeclaPuntoComa).setOnClickListener(ocl);
        findViewById(R.id.TeclaComilla).setOnClickListener(ocl);
        findViewById(R.id.TeclaDosComillas).setOnClickListener(ocl);
        findViewById(R.id.TeclaExclamacion).setOnClickListener(ocl);
        findViewById(R.id.TeclaY).setOnClickListener(ocl);
        findViewById(R.id.TeclaO).setOnClickListener(ocl);
        findViewById(R.id.TeclaOExclusivo).setOnClickListener(ocl);
        findViewById(R.id.TeclaNumero).setOnClickListener(ocl);
        findViewById(R.id.TeclaPeso).setOnClickListener(ocl);
        findViewById(R.id.TeclaParentesisAbre).setOnClickListener(ocl);
        findViewById(R.id.TeclaParentesisCierra).setOnClickListener(ocl);
        findViewById(R.id.TeclaCorcheteAbre).setOnClickListener(ocl);
        findViewById(R.id.TeclaCorcheteCierra).setOnClickListener(ocl);
        findViewById(R.id.TeclaLlaveAbre).setOnClickListener(ocl);
        findViewById(R.id.TeclaLlaveCierra).setOnClickListener(ocl);
        findViewById(R.id.TeclaCopia).setOnClickListener(ocl);
        findViewById(R.id.TeclaCorta).setOnClickListener(ocl);
        findViewById(R.id.TeclaPega).setOnClickListener(ocl);
        findViewById(R.id.TeclaLinea).setOnClickListener(ocl);
        findViewById(R.id.TeclaTodo).setOnClickListener(ocl);

        // Listener de teclado

        Teclado.v(new Teclado.A() {
            @Override
            public void a() {

                // The bar appears only while the editor has focus, so typing in the file name
                // field does not raise it.
                if(editor.hasFocus()) {

                    shortcutKeys.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) shortcutKeys.getLayoutParams();
                    // The bottom margin comes from Teclado.l, and requestLayout makes the new
                    // margin apply now.
                    lp.setMargins(0, 0, 0, Teclado.l);
                    shortcutKeys.setLayoutParams(lp);
                    shortcutKeys.requestLayout();
                }
            }
        }, new Teclado.A() {
            @Override
            public void a() {

                shortcutKeys.setVisibility(View.GONE);
            }
        });

        // Starting state: bar and panel hidden, editor shown instead of the browser.
        shortcutKeys.setVisibility(View.GONE);
        sidePanel.setVisibility(View.GONE);

        browserTabs.setVisibility(View.GONE);
        editor.setVisibility(View.VISIBLE);

        // Clicking the punctuation key makes its group the default shortcut set.
        findViewById(R.id.TeclaPuntuacion).callOnClick();

        String r = Aplicacion.r(true) + "/" + autosaveName;

        // Archivos.e gates the read, so without an autosave the sample text stays; a loaded text
        // also schedules a pass through afterTextChanged.
        if(Archivos.e(r)) {
            String t = Archivos.c(r);
            editor.setText(t);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the refresh thread either during its sleep or at its next loop test.
        refreshThread.interrupt();
        // An edit still waiting for its autosave is saved now.
        if (pendingSaveTime >= 0) {
            // Zero makes the time check in refreshTask pass at once; the task runs here directly
            // rather than being posted.
            pendingSaveTime = 0;
            refreshTask.run();
        }
    }

    /**
     * Rebuilds every tab from pages.lp, with 1-based labels ("Page 1" for index 0). The factory
     * hands back the existing WebView, so page state survives the rebuild. The current index is
     * clamped to the last tab when pages shrink.
     */
    void renderTabs() {

        // Read before clearAllTabs so the same tab can be reselected after the rebuild.
        int i = browserTabs.getCurrentTab();
        browserTabs.clearAllTabs();

        for(int ip = 0; ip < pages.lp.size(); ip++) {

            // Final so the factory below can capture this tab's WebView.
            final WebView wv = pages.lp.get(ip);
            String np = "Page " + (ip+1);

            TabHost.TabSpec ts = browserTabs.newTabSpec(np);
            ts.setIndicator(np, getResources().getDrawable(android.R.drawable.btn_plus));
            ts.setContent(new TabHost.TabContentFactory() {
                @Override
                public View createTabContent(String tag) {
                    return wv;
                }
            });
            browserTabs.addTab(ts);
        }

        if(i >= pages.lp.size()) {
            i = pages.lp.size() - 1;
        }

        browserTabs.setCurrentTab(i);
    }

    /**
     * Rebuilds the side panel list from the files in the Aplicacion.r(true) directory, one
     * inflated archivo row per file except the autosave. The name button of a row copies its name
     * into fileNameField. The open button also passes that file's path to Archivos.c and puts the
     * result in the editor.
     */
    void refreshFileList() {

        File f = new File(Aplicacion.r(true));
        File[] lf = f.listFiles();

        fileList.removeAllViews();

        LayoutInflater li = getLayoutInflater();

        for(int i = 0; i < lf.length; i++) {

            File file = lf[i];

            String n = file.getName();

            if(n.equals(autosaveName)) {
                continue;
            }

            // Inflated without a parent and then added below, so the row takes the layout params
            // addView gives it.
            RelativeLayout row = (RelativeLayout) li.inflate(R.layout.archivo, null);

            Button b = row.findViewById(R.id.BotonArchivo);
            b.setText(n);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Button b = (Button) v;
                    String n = b.getText().toString();
                    fileNameField.setText(n);
                }
            });

            b = row.findViewById(R.id.AbrirArchivo);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Finds the name through the row parent rather than a captured variable, so
                    // the click reads the label shown on its own row.
                    Button b = ((View) v.getParent()).findViewById(R.id.BotonArchivo);

                    String n = b.getText().toString();
                    fileNameField.setText(n);

                    String r = Aplicacion.r(true) + "/" + n;
                    String t = Archivos.c(r);
                    // Setting the loaded text fires the editor watcher, so the loaded file also
                    // reaches the autosave after autoSaveDelay.
                    editor.setText(t);

                    Mensajes.m("Loaded " + n);
                }
            });

            fileList.addView(row);
        }
    }

    /**
     * Hides each key that any group shows; a key missing here would stay visible after switching
     * to a group that lacks it.
     */
    void hideAllShortcuts() {

        findViewById(R.id.TeclaMas).setVisibility(View.GONE);
        findViewById(R.id.TeclaMenos).setVisibility(View.GONE);
        findViewById(R.id.TeclaPor).setVisibility(View.GONE);
        findViewById(R.id.TeclaEntre).setVisibility(View.GONE);
        findViewById(R.id.TeclaMenor).setVisibility(View.GONE);
        findViewById(R.id.TeclaMayor).setVisibility(View.GONE);
        findViewById(R.id.TeclaIgual).setVisibility(View.GONE);
        findViewById(R.id.TeclaPunto).setVisibility(View.GONE);
        findViewById(R.id.TeclaComa).setVisibility(View.GONE);
        findViewById(R.id.TeclaDosPuntos).setVisibility(View.GONE);
        findViewById(R.id.TeclaPuntoComa).setVisibility(View.GONE);
        findViewById(R.id.TeclaComilla).setVisibility(View.GONE);
        findViewById(R.id.TeclaDosComillas).setVisibility(View.GONE);
        findViewById(R.id.TeclaExclamacion).setVisibility(View.GONE);
        findViewById(R.id.TeclaY).setVisibility(View.GONE);
        findViewById(R.id.TeclaO).setVisibility(View.GONE);
        findViewById(R.id.TeclaOExclusivo).setVisibility(View.GONE);
        findViewById(R.id.TeclaPorciento).setVisibility(View.GONE);
        findViewById(R.id.TeclaNumero).setVisibility(View.GONE);
        findViewById(R.id.TeclaPeso).setVisibility(View.GONE);
        findViewById(R.id.TeclaParentesisAbre).setVisibility(View.GONE);
        findViewById(R.id.TeclaParentesisCierra).setVisibility(View.GONE);
        findViewById(R.id.TeclaCorcheteAbre).setVisibility(View.GONE);
        findViewById(R.id.TeclaCorcheteCierra).setVisibility(View.GONE);
        findViewById(R.id.TeclaLlaveAbre).setVisibility(View.GONE);
        findViewById(R.id.TeclaLlaveCierra).setVisibility(View.GONE);
        findViewById(R.id.TeclaCopia).setVisibility(View.GONE);
        findViewById(R.id.TeclaCorta).setVisibility(View.GONE);
        findViewById(R.id.TeclaPega).setVisibility(View.GONE);
        findViewById(R.id.TeclaLinea).setVisibility(View.GONE);
        findViewById(R.id.TeclaTodo).setVisibility(View.GONE);

    }
}
