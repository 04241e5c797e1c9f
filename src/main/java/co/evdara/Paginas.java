/*
 * Drives a set of WebViews from a line-based script that mixes plain JavaScript with # commands,
 * and exposes host functions to page scripts under the name _host_. A script enters through cg or
 * pg, which fill lines, and runScript walks them: consecutive non-command lines go to the current
 * page as one JavaScript block, while commands run on the host. Commands that wait for something
 * (a page load, a timer, an imported file, a form submit) advance lineIndex and return. The script
 * resumes when onPageFinished, waitSeconds, importScript or the form button calls runScript again.
 * Page output reaches the rc listener by way of console.log and onConsoleMessage, and ap is called
 * whenever pages are added or removed.
 */
package co.evdara;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// Web page browser
public class Paginas {

    // Pages and form container
    public ArrayList<WebView> lp = new ArrayList<WebView>();
    /**
     * Index in lp of the current page, which every page-level method acts on; ap and qp keep it
     * within 0..lp.size()-1.
     */
    public int ip;
    /**
     * Form container, hidden except while a form shown by mf waits for input.
     */
    public LinearLayout f;

    // Command controls
    ArrayList<String> lines = new ArrayList<String>();
    /**
     * Script variables shared by #set, %name% arguments, form fields and the store/recall bridge;
     * always reached through the synchronized pv and tv.
     */
    HashMap<String, String> variables = new HashMap<String, String>();
    /**
     * Parallel lists: on submit, the field at position i in fieldViews is stored under the name at
     * position i in fieldNames.
     */
    ArrayList<String> fieldNames = new ArrayList<String>();
    ArrayList<View> fieldViews = new ArrayList<View>();
    /**
     * lineIndex is the next line to run and survives across pauses; lastLineIndex is where the
     * line or JavaScript block now running began, used to map console line numbers back to the
     * script; loopStart and repeatCount hold the single active #loop.
     */
    int lineIndex, lastLineIndex, loopStart, repeatCount;

    // Events
    public AR rc;
    /**
     * Called after every page insertion or removal, so a UI can refresh its page list.
     */
    public AA ap;
    public interface AA {
        void a();
    }
    /**
     * Receives every formatted console message from any page.
     */
    public interface AR {
        void a(String text);
    }

    // Help text
    static final String helpText =
            "Program in JavaScript, control with commands:\n" +
            "#help           Show help in console\n" +
            "#set <var=text> Assigns text to variable\n" +
            "#say <text>     Write to console\n" +
            "#show <text>    Show text in screen\n" +
            "#import <url>   Import JS file with commands\n" +
            "#open <url>     Open page from URL\n" +
            "#reopen <steps> Reopen page in history (…-1/1…)\n" +
            "#reload         Reload current page\n" +
            "#new [page]     Insert or add a new page (1…/)\n" +
            "#switch <page>  Switch to page (1…)\n" +
            "#close [page]   Close page, all or current (1…/all/)\n" +
            "#agent [str]    Emulate browser or default (user-agent string/default), short strings: internet explorer/firefox/chrome/opera/safari/iphone/ipad/android/windows phone\n" +
            "#forget         Wipe history and cache\n" +
            "#scroll [dir]   Scroll page (down/up/bottom/top/)\n" +
            "#loop           Begin a loop\n" +
            "#repeat [steps] Repeat loop (1…/)\n" +
            "#wait [secs]    Wait for seconds or load (0.0…/)\n" +
            "#stop           Stop execution\n" +
            "#form           Begin a form window\n" +
            "#field <var>    Add field to form for variable\n" +
            "#ask            Show form window\n" +
            "#browse <url>   Open page in browser\n" +
            "#send <msg>     Send message (emails|subject|body)\n" +
            "Pass stored variable as arguments: #command %variable%\n" +
            "Commands run at higher level and split JS code execution, page loading resets context.\n" +
            "Call host functions in JS:\n" +
            "_host_.help()\n" +
            "_host_.say(text)\n" +
            "_host_.show(text)\n" +
            "_host_.store(variable, text)\n" +
            "_host_.recall(variable)\n" +
            "_host_.scroll(direction)\n" +
            "_host_.browse(url)\n" +
            "_host_.send(message)\n" +
            "_host_.exists(fileName)\n" +
            "_host_.save(fileName, text)\n" +
            "_host_.load(fileName)\n" +
            "_host_.capture()";

    // Initialize
    public Paginas(LinearLayout cont) {

        // Data entry
        f = cont;
        // With no container supplied, a white, vertical, padded layout is built; either way it
        // starts hidden, and the constructor then creates the first page so ip is valid from the
        // start.
        if (f == null) {
            f = new LinearLayout(Aplicacion.a);
            f.setBackgroundColor(0xFFFFFFFF);
            f.setOrientation(LinearLayout.VERTICAL);
            f.setPadding(10, 10, 10, 10);
            f.setGravity(Gravity.CENTER);
        }
        f.setVisibility(View.GONE);

        // First page
        ap(-1);
    }

    // Create page
    public void ap(int index) {

        // Page view
        final WebView webView = new WebView(Aplicacion.a);
        // A negative index appends; otherwise the page is inserted at that position, shifting
        // later pages up. The new page becomes current either way, e.g. with three pages ap(1)
        // inserts at position 1 and sets ip to 1.
        if (index < 0) {
            lp.add(webView);
        } else {
            lp.add(index, webView);
        }
        ip = index < 0 ? lp.size() - 1 : index;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Each page gets its own bridge, but every bridge points at this instance and so shares
        // its variables and current page.
        webView.addJavascriptInterface(new HostBridge(this), "_host_");

        // Logging
        webView.setWebChromeClient(new WebChromeClient() {

            // JS console
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // The page number is looked up when the message arrives and shown 1-based, so it
                // follows pages that moved after inserts or closes.
                int p = lp.indexOf(webView) + 1;
                int lineInFile = lastLineIndex + cm.lineNumber();
                notifyOutput(cm.messageLevel().toString()
                        + "/pg" + p
                        + "/" + cm.sourceId()
                        + "/ln" + lineInFile
                        + ": " + cm.message()
                        + (cm.messageLevel() != ConsoleMessage.MessageLevel.ERROR ? "" :
                           (lineInFile <= lines.size() ? "\n" + lines.get(lineInFile - 1) : "")));
                return super.onConsoleMessage(cm);
            }

            // JS alert
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are echoed into the console so they reach rc along with other output.
                ec("ALERT: " + message);
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Commands to be run after loading
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each finished load logs the URL and resumes the script, which is how #open,
                // #reopen, #reload and a bare #wait continue; a load finishing in any page resumes
                // it.
                super.onPageFinished(view, url);
                ec("URL: " + url);
                runScript();
            }
        });

        // Notify of change
        if (ap != null) {
            ap.a();
        }
    }

    // Remove page
    public void qp(int index) {
        // Any index below -10 closes every page; #close all passes -11 to get here.
        if (index < -10) {
            for (int i = 0; i < lp.size(); i++) {
                lp.get(i).destroy();
            }
            lp.clear();
        } else if (index < 0) {
            // A negative index from -10 to -1 closes the current page.
            lp.remove(ip).destroy();
        } else {
            lp.remove(index).destroy();
            // Closing a page before the current one shifts the current page down a slot, so ip
            // follows it. Example: with ip 2, closing index 0 keeps the same page current at ip 1.
            if (index < ip) {
                ip--;
            }
        }
        // There is always at least one page: when none remain, a blank one is appended and made
        // current.
        if (lp.size() <= 0) {
            ap(-1);
        }
        // Closing the last page in the list leaves ip one past the end, so it moves to the new
        // last page. Example: three pages, ip 2, closing the current page leaves ip 1.
        if (ip >= lp.size()) {
            ip--;
        }
        if (ap != null) {
            ap.a();
        }
    }

    // Set user agent for current page or default
    public void pa(String userAgent) {
        // Names are matched case-insensitively; any other text is used as the user-agent string
        // itself, keeping its original case.
        String ua = userAgent.toLowerCase();
        if (ua.equals("default")) {
            // An empty string makes the WebView fall back to its default user agent.
            userAgent = "";
        } else if (ua.equals("internet explorer")) {
            userAgent = "Mozilla/5.0 (MSIE 10.0; Windows NT 6.1; Trident/5.0)";
        } else if (ua.equals("firefox")) {
            userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20120101 Firefox/33.0";
        } else if (ua.equals("chrome")) {
            userAgent = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.73 Safari/537.36";
        } else if (ua.equals("opera")) {
            userAgent = "Opera/9.80 (Windows NT 6.0) Presto/2.12.388 Version/12.14";
        } else if (ua.equals("safari")) {
            userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.75.14 (KHTML, like Gecko) Version/7.0.3 Safari/7046A194A";
        } else if (ua.equals("android")) {
            userAgent = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
        } else if (ua.equals("iphone")) {
            userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
        } else if (ua.equals("ipad")) {
            userAgent = "Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5376e Safari/8536.25";
        } else if (ua.equals("windows phone")) {
            userAgent = "Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)";
        }
        // Only the current page is changed; other pages keep their own setting.
        WebView webView = lp.get(ip);
        WebSettings settings = webView.getSettings();
        settings.setUserAgentString(userAgent);
    }

    // Erase current page history and cache
    public void o() {
        // Cache and history are cleared for the current page only, but the cookie store is
        // process-wide, so cookies are removed for every page.
        WebView webView = lp.get(ip);
        webView.clearCache(true);
        webView.clearHistory();
        // From API 22 the asynchronous removal is followed by flush to persist it; older releases
        // wrap the removal calls in CookieSyncManager start, stop and sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

    // Open URL
    public void c(String url) {
        WebView webView = lp.get(ip);
        webView.loadUrl(url);
    }

    // History navigation
    public void ch(int n) {
        WebView webView = lp.get(ip);
        webView.goBackOrForward(n);
    }

    // Refresh current page
    public void cn() {
        // The reload runs from inside the page, so it ends in onPageFinished like any other load
        // and resumes the script.
        ejs("window.location.reload(true)");
    }

    // Execute JS code string
    public void ejs(String js) {
        WebView webView = lp.get(ip);
        // evaluateJavascript is used from KitKat on, and older releases run the code as a
        // javascript: URL. Either way the call returns before the code runs, so later commands do
        // not wait for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    // Load script and run from first line
    public void cg(String fileName) {
        // The file text arrives in a callback; only then is the script replaced and run.
        Archivos.cr(fileName, new Archivos.AR() {
            @Override public void a(String fileText) {
                pg(fileText);
            }
        });
    }

    // Load script text and run
    public void pg(String scriptText) {
        lines.clear();
        // All script state is reset, so loading a new script discards any paused one along with
        // its loop.
        lastLineIndex = lineIndex = loopStart = 0;
        repeatCount = 1;
        // split drops trailing empty lines; a carriage return left over from CRLF text is removed
        // later by trim.
        String[] ls = scriptText.split("\n");
        for (int i = 0; i < ls.length; i++) {
            lines.add(ls[i]);
        }
        runScript();
    }

    // Import file and continue
    void importScript(String fileName) {
        Archivos.cr(fileName, new Archivos.AR() {
            @Override public void a(String fileText) {
                String[] l = fileText.split("\n");
                for (int i = 0; i < l.length; i++) {
                    // lineIndex already points past the #import line, so the imported lines are
                    // inserted there and run next, before the rest of the importing script.
                    lines.add(lineIndex + i, l[i]);
                }
                runScript();
            }
        });
    }

    // Run script lines until a command pauses it
    void runScript() {

        // Perform JS or commands
        if (lines == null) {
            return;
        }
        // Each pass handles one line or one JavaScript block, and the shared lineIndex++ at the
        // bottom moves past it; commands that pause advance lineIndex themselves and return.
        while (lineIndex < lines.size()) {

            // Line for console messages
            lastLineIndex = lineIndex;
            String ln = lines.get(lineIndex).trim();
            // Blank lines do nothing but advance.
            if (ln.isEmpty()) {

           // JavaScript block up to the next command
            } else if (!ln.startsWith("#")) {
                // Gathers lines up to the next command or the end, blank ones included, so the
                // block keeps its line count for console line mapping.
                StringBuilder scSb = new StringBuilder();
                for (;;) {
                    ln = lines.get(lineIndex).trim();
                    if (ln.startsWith("#")) {
                        // Steps back so the shared increment below lands on the command rather
                        // than skipping it.
                        lineIndex--;
                        break;
                    }
                    scSb.append(ln);
                    scSb.append('\n');
                    lineIndex++;
                    if (lineIndex >= lines.size()) {
                        break;
                    }
                }
                // The block is only handed to the page, so a command right after it can run before
                // the JavaScript does.
                ejs(scSb.toString());

            // Commands running on host
            } else {
                // Commands are matched by prefix in this order, so text joined to the name still
                // matches, and unknown commands are skipped.
                ln = ln.substring(1, ln.length()).trim();
                if (ln.startsWith("help")) {
                    eac();
                } else if (ln.startsWith("set")) {
                    String d = getArgument(ln, "set");
                    // Only the first = splits name from value, so #set a=b=c stores b=c under a; a
                    // line with no = is ignored.
                    int equ = d.indexOf('=');
                    if (equ >= 0) {
                        String k = d.substring(0, equ).trim();
                        String v = d.substring(equ + 1).trim();
                        pv(k, v);
                    }
                } else if (ln.startsWith("say")) {
                    ec(getArgument(ln, "say"));
                } else if (ln.startsWith("show")) {
                    mm(getArgument(ln, "show"));
                } else if (ln.startsWith("import")) {
                    // Execution waits for the file callback, which inserts its lines and calls
                    // runScript.
                    importScript(getArgument(ln, "import"));
                    lineIndex++;
                    return;
                } else if (ln.startsWith("open")) {
                    c(getArgument(ln, "open"));
                    lineIndex++;
                    return;
                } else if (ln.startsWith("reopen")) {
                    // A non-numeric argument throws NumberFormatException out of runScript, as it
                    // does for #new, #switch, #close and #repeat.
                    int h = Integer.parseInt(getArgument(ln, "reopen"));
                    ch(h);
                    lineIndex++;
                    return;
                } else if (ln.startsWith("reload")) {
                    cn();
                    lineIndex++;
                    return;
                } else if (ln.startsWith("new")) {
                    String d = getArgument(ln, "new");
                    int idx = -1;
                    if (d.length() > 0) {
                        // Page numbers in commands are 1-based, so #new 2 inserts at position 1;
                        // no argument appends.
                        idx = Integer.parseInt(d) - 1;
                    }
                    ap(idx);
                } else if (ln.startsWith("switch")) {
                    int idx = Integer.parseInt(getArgument(ln, "switch")) - 1;
                    // An out-of-range page number leaves the current page unchanged.
                    if (idx >= 0 && idx < lp.size()) {
                        ip = idx;
                    }
                } else if (ln.startsWith("close")) {
                    String d = getArgument(ln, "close");
                    int idx = -1;
                    if (d.length() > 0) {
                        if (d.equals("all")) {
                            // Any value below -10 tells qp to close every page.
                            idx = -11;
                        } else {
                            idx = Integer.parseInt(d) - 1;
                        }
                    }
                    qp(idx);
                } else if (ln.startsWith("agent")) {
                    pa(getArgument(ln, "agent"));
                } else if (ln.startsWith("forget")) {
                    o();
                } else if (ln.startsWith("scroll")) {
                    dp(getArgument(ln, "scroll"));
                } else if (ln.startsWith("loop")) {
                    // loopStart is the #loop line itself; jumping back to it lets the shared
                    // increment resume at the first body line without resetting the count.
                    loopStart = lineIndex;
                    repeatCount = 1;
                } else if (ln.startsWith("repeat")) {
                    String d = getArgument(ln, "repeat");
                    int n = 1;
                    if (d.length() > 0) {
                        n = Integer.parseInt(d);
                    }
                    // repeatCount starts at 1 and each jump adds one, so #repeat n runs the body
                    // n+1 times. Example: #repeat 2 jumps at counts 1 and 2 and falls through at
                    // 3, giving three runs.
                    if (repeatCount <= n) {
                        lineIndex = loopStart;
                        repeatCount++;
                    }
                } else if (ln.startsWith("wait")) {
                    String d = getArgument(ln, "wait");
                    float ws = 0f;
                    if (d.length() > 0) {
                        ws = Float.parseFloat(d);
                    }
                    // Zero or no argument sets no timer, so the script stays paused until the next
                    // page load calls runScript.
                    if (ws > 0f) {
                        waitSeconds(ws);
                    }
                    lineIndex++;
                    return;
                } else if (ln.startsWith("stop")) {
                    // Stop only pauses: the next finished page load or form submit resumes at the
                    // following line.
                    lineIndex++;
                    return;
                } else if (ln.startsWith("form")) {
                    cf();
                } else if (ln.startsWith("field")) {
                    acf(getArgument(ln, "field"));
                } else if (ln.startsWith("ask")) {
                    // Resumes when the form's button is pressed.
                    mf();
                    lineIndex++;
                    return;
                } else if (ln.startsWith("browse")) {
                    an(getArgument(ln, "browse"));
                } else if (ln.startsWith("send")) {
                    em(getArgument(ln, "send"));
                }
            }

            // Run next line
            lineIndex++;
        }
    }

    // Get command argument, replacing %variable% with its value
    String getArgument(String ln, String cmd) {
        String a = "";
        // The argument is everything after the command name and one separator character. A whole
        // argument of the form %name%, at least three characters long, is replaced by the
        // variable's value, while partial %name% text is left as typed. Example: say %who% with
        // who=Ann gives Ann.
        if (ln.length() > cmd.length() + 1) {
            a = ln.substring(cmd.length() + 1, ln.length());
            a = a.trim();
            if (a.length() >= 3 && a.startsWith("%") && a.endsWith("%")) {
                String key = a.substring(1, a.length() - 1);
                String val = tv(key);
                a = (val != null ? val : "");
            }
        }
        return a;
    }

    // Pass console messages to the listener
    void notifyOutput(String msg) {
        if (rc != null) {
            rc.a(msg);
        }
    }

    // Resume script after some seconds
    void waitSeconds(final float seconds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fractional seconds become milliseconds, e.g. 1.5 gives 1500; runScript is
                    // posted back to the UI thread because it touches the pages.
                    Thread.sleep((long)(seconds * 1000f));
                    Aplicacion.a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runScript();
                        }
                    });
                } catch (InterruptedException ie) {
                    // An interrupted sleep does not resume the script.
                    ie.printStackTrace();
                }
            }
        }).start();
    }

    // Keep and retrieve values in memory
    public synchronized void pv(String key, String value) {
        // Synchronized with tv because bridge calls store and read variables on the JavaScript
        // thread while the UI thread does the same.
        variables.put(key, value);
    }
    public synchronized String tv(String key) {
        String val = variables.get(key);
        // Unknown names read as empty text, never null.
        if (val == null) {
            val = "";
        }
        return val;
    }

    // Show help text commands list
    public void eac() {
        ec(helpText);
    }

    // Show in console log as string literal
    public void ec(String text) {
        // Backslashes are doubled first so the escapes added for quotes and line breaks are not
        // doubled again, and the text becomes a single-quoted JavaScript literal whose log comes
        // back through onConsoleMessage to rc. Example: it's becomes 'it\'s'.
        ejs("console.log('" + text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r") + "')");
    }

    // Show message on screen
    public void mm(String text) {
        Mensajes.m(text);
    }

    // Scroll up or down
    public void dp(String dir) {
        WebView webView = lp.get(ip);
        if (dir.length() > 0) {
            // Matching is by prefix: down and up move one page, bottom and top jump to the end,
            // and unrecognised text does nothing.
            if (dir.startsWith("down")) {
                webView.pageDown(false);
            } else if (dir.startsWith("up")) {
                webView.pageUp(false);
            } else if (dir.startsWith("bottom")) {
                webView.pageDown(true);
            } else if (dir.startsWith("top")) {
                webView.pageUp(true);
            }
        } else {
            // No direction scrolls down one page.
            webView.pageDown(false);
        }
    }

    // Create input form
    public void cf() {
        // Starts a new form and also removes any previous submit button.
        fieldNames.clear();
        fieldViews.clear();
        f.removeAllViews();
    }
    public void acf(String prompt) {
        LinearLayout line = new LinearLayout(Aplicacion.a);

        // Prompt
        TextView label = new TextView(Aplicacion.a);
        label.setText(prompt + ": ");
        line.addView(label);

        // Input box
        EditText field = new EditText(Aplicacion.a);
        // Fields open with the variable's current value, empty if it is unset.
        String prev = tv(prompt);
        if (prev != null) {
            field.setText(prev);
        }
        line.addView(field);
        f.addView(line);

        // Add to list
        fieldNames.add(prompt);
        fieldViews.add(field);
    }
    public void mf() {
        Button button = new Button(Aplicacion.a);
        button.setText("\u27A4");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On submit the form hides, each field's text is stored under its variable name,
                // overwriting earlier values, and the paused script resumes.
                f.setVisibility(View.GONE);
                for (int i = 0; i < fieldNames.size(); i++) {
                    String key = fieldNames.get(i);
                    String val = ((EditText)fieldViews.get(i)).getText().toString();
                    pv(key, val);
                }
                runScript();
            }
        });
        f.addView(button);
        f.setVisibility(View.VISIBLE);
    }

    // Open website in browser
    public void an(String url) {
        Navegacion.ar(url);
    }

    // Send a message with emails, subject and body separated by pipe symbol
    public void em(String details) {
        // The limit of 3 keeps any further pipes in the body, and copyOf pads missing parts with
        // null. Example: a@b|Hi gives a@b, Hi and null, while a|b|c|d gives the body c|d.
        String[] parts = Arrays.copyOf(details.split("\\|", 3), 3);
        Compartir.em(parts[0], parts[1], parts[2], null);
    }

    // Bridge for JavaScript interface calls
    // Calls come on the engine's thread, so pages and toasts are reached on the UI thread
    class HostBridge {
        Paginas owner;
        public HostBridge(Paginas o) {
            owner = o;
        }

        // Show help text commands list
        @JavascriptInterface
        public void help() {
            Aplicacion.a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    owner.eac();
                }
            });
        }

        // Show in console log
        @JavascriptInterface
        public void say(final String text) {
            Aplicacion.a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    owner.ec(text);
                }
            });
        }

        // Show message on screen
        @JavascriptInterface
        public void show(final String text) {
            Aplicacion.a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    owner.mm(text);
                }
            });
        }

        // Keep and retrieve values in memory
        @JavascriptInterface
        public void store(String key, String value) {
            // Variable access runs directly on the calling thread, relying on the synchronized pv
            // and tv.
            owner.pv(key, value);
        }
        @JavascriptInterface
        public String recall(String key) {
            return owner.tv(key);
        }

        // Scroll up or down
        @JavascriptInterface
        public void scroll(final String position) {
            Aplicacion.a.runOnUiThread(new Runnable() {
                @Override public void run() {
                    owner.dp(position);
                }
            });
        }

        // Open website in browser
        @JavascriptInterface
        public void browse(String url) {
            owner.an(url);
        }

        // Send a message with fields separated by pipe symbol
        @JavascriptInterface
        public void send(String fields) {
            owner.em(fields);
        }

        // Check if a local file exists
        @JavascriptInterface
        public boolean exists(String fileName) {
            // Textos.na strips the name to ASCII letters, digits, space, underscore and hyphen, so
            // it cannot add path separators. Example: ../notes.txt becomes notestxt.
            String path = Aplicacion.r(true) + "/" + Textos.na(fileName);
            return Archivos.e(path);
        }

        // Write a local file
        @JavascriptInterface
        public void save(String fileName, String text) {
            String path = Aplicacion.r(true) + "/" + Textos.na(fileName);
            Archivos.g(path, text);
        }

        // Read a local file
        @JavascriptInterface
        public String load(String fileName) {
            String path = Aplicacion.r(true) + "/" + Textos.na(fileName);
            return Archivos.c(path);
        }

        // Capture page image as data URI string
        @JavascriptInterface
        public String capture() {
            String pngUri = "";
            WebView webView = lp.get(ip);
            Bitmap bmp = Capturas.cwv(webView);
            if (bmp != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality of 0 has no effect, and NO_WRAP keeps the data
                // URI on one line; an empty string is returned when no bitmap comes back.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, stream);
                pngUri = "data:image/png;base64," +
                        Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
            }
            return pngUri;
        }
    }
}
