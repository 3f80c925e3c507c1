// Stand-in for the WebView's script engine, which Robolectric's WebView lacks: a shadow that runs page
// script with Rhino. Registered in src/test/resources/robolectric.properties.
//
// Each WebView has one page scope at a time, and one "JavaBridge" thread on which all its script runs
// and its @JavascriptInterface methods are called; results, console messages and page callbacks reach
// the clients on the main looper. A page load (loadDataWithBaseURL, loadUrl, postUrl) starts a new
// scope holding the interfaces added so far and the window's events, runs the page's <script>
// elements, then reports onPageFinished. Robolectric's own WebView behaviour (history, settings,
// getters) stays.
package shadows;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowScriptWebView extends ShadowWebView {
    private static final String ASSETS = "file:///android_asset/";
    private static final AtomicInteger pending = new AtomicInteger();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor bridge = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "JavaBridge");
                t.setDaemon(true);
                return t;
            });
    private final Map<String, Object> interfaces = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Integer, Runnable> timers = new java.util.concurrent.ConcurrentHashMap<>();
    private final AtomicInteger timerIds = new AtomicInteger();
    private volatile boolean destroyed;
    /** The current page's global scope; touched only on the bridge thread. */
    private ScriptableObject page;

    { bridge.allowCoreThreadTimeOut(true); }

    private interface Task { void run(Context cx) throws Exception; }

    /**
     * For tests: runs the main looper until no script is pending on any WebView and the looper is
     * idle (delayed tasks such as setTimeout wait for the clock, as on a device).
     */
    public static void awaitIdle() {
        long end = System.currentTimeMillis() + 10_000;
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        while (true) {
            boolean quiet = pending.get() == 0;
            looper.idle();
            if (quiet && pending.get() == 0 && looper.isIdle()) return;
            if (System.currentTimeMillis() > end) throw new IllegalStateException("page script still running");
            try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        checkThread();
        super.evaluateJavascript(script, callback);
        submit(cx -> {
            Object result = run(cx, script, "", 1);
            if (callback != null) {
                String json = json(cx, result);
                main.post(() -> callback.onReceiveValue(json));
            }
        });
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        checkThread();
        if (url.startsWith("javascript:")) {
            submit(cx -> run(cx, url.substring("javascript:".length()), url, 1));
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
        load(url, url, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        checkThread();
        super.loadUrl(url, null);
        load(url, url, postData);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        checkThread();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // Both mimeType and encoding are ignored: the data is always decoded as UTF-8 and scanned
        // for script elements, whereas a WebView honours both, so a text/plain page or other
        // charset would be treated differently there.
        load(baseUrl == null ? "about:blank" : baseUrl, null, data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        checkThread();
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        // No main-thread check is made here or in destroy, unlike WebView, whose
        // removeJavascriptInterface and destroy both throw when called off the main thread.
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        destroyed = true;
        for (Runnable timer : timers.values()) main.removeCallbacks(timer);
        timers.clear();
        bridge.shutdown();
    }

    private WebView view() {
        return (WebView) realView;
    }

    private void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("A WebView method was called on thread '" + Thread.currentThread().getName()
                    + "'. All WebView methods must be called on the main thread.");
        }
    }

    /** Runs a task on this WebView's bridge thread inside a Rhino context. */
    private void submit(Task task) {
        if (destroyed) return;
        pending.incrementAndGet();
        try {
            bridge.execute(() -> {
                Context cx = Context.enter();
                try {
                    cx.setInterpretedMode(true);
                    cx.setLanguageVersion(Context.VERSION_ES6);
                    if (!destroyed) task.run(cx);
                } catch (Throwable t) {
                    Log.e("ShadowScriptWebView", "page task failed", t);
                } finally {
                    Context.exit();
                    pending.decrementAndGet();
                }
            });
        } catch (RejectedExecutionException e) {
            pending.decrementAndGet();
        }
    }

    /**
     * Loads a page: {@code data} is the page itself when {@code fetchUrl} is null, else the POST body
     * (null for GET) sent to {@code fetchUrl}.
     */
    private void load(String url, String fetchUrl, byte[] data) {
        for (Runnable timer : timers.values()) main.removeCallbacks(timer);
        timers.clear();
        submit(cx -> {
            String html = "";
            if (fetchUrl == null) {
                html = new String(data, StandardCharsets.UTF_8);
            } else if (!fetchUrl.equals("about:blank")) {
                try {
                    html = fetch(fetchUrl, data);
                } catch (IOException e) {
                    String message = e.toString();
                    main.post(() -> {
                        WebViewClient client = getWebViewClient();
                        // Every IOException is reported as ERROR_CONNECT through the older
                        // four-argument onReceivedError, while a WebView picks a specific error
                        // code and calls the WebResourceRequest overload; a client that overrides
                        // only that overload gets this callback solely through the default
                        // WebViewClient forwarding.
                        if (client != null) client.onReceivedError(view(), WebViewClient.ERROR_CONNECT, message, url);
                    });
                }
            }
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client != null) client.onPageStarted(view(), url, null);
            });
            page = newPage(cx);
            runScripts(cx, html, url);
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client != null) client.onPageFinished(view(), url);
            });
        });
    }

    /** Runs the page's script elements in order, inline or from src. */
    private void runScripts(Context cx, String html, String baseUrl) {
        String lower = html.toLowerCase(Locale.ROOT);
        int at = 0;
        while ((at = lower.indexOf("<script", at)) >= 0) {
            int open = lower.indexOf('>', at);
            if (open < 0) return;
            int close = lower.indexOf("</script", open);
            if (close < 0) close = html.length();
            String attributes = html.substring(at + "<script".length(), open);
            String type = attribute(attributes, "type");
            // The async and defer attributes are ignored and a module script runs as a classic
            // script, each in document order, with src files fetched synchronously on the bridge
            // thread before the next element, unlike a browser, which defers modules and may run
            // async scripts out of order.
            if (type == null || type.toLowerCase(Locale.ROOT).matches(".*javascript.*|module|")) {
                String src = attribute(attributes, "src");
                if (src == null) {
                    int line = 1;
                    for (int i = 0; i <= open; i++) if (html.charAt(i) == '\n') line++;
                    run(cx, html.substring(open + 1, close), baseUrl, line);
                } else {
                    String source = resolve(baseUrl, src);
                    try {
                        run(cx, fetch(source, null), source, 1);
                    } catch (IOException e) {
                        console("Failed to load resource: " + source + " (" + e + ")", baseUrl, 0,
                                ConsoleMessage.MessageLevel.ERROR);
                    }
                }
            }
            at = close;
        }
    }

    private static String attribute(String attributes, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?i)\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(attributes);
        if (!m.find()) return null;
        return (m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4)).trim();
    }

    private static String resolve(String base, String src) {
        try {
            return new URL(new URL(base), src).toString();
        } catch (IOException e) {
            return src;
        }
    }

    /** Reads an asset or a URL; an HTTP error status is reported to the client and its body returned. */
    private String fetch(String url, byte[] post) throws IOException {
        if (url.startsWith(ASSETS)) {
            try (InputStream in = view().getContext().getAssets().open(url.substring(ASSETS.length()))) {
                return text(in);
            }
        }
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            try (InputStream in = connection.getInputStream()) {
                return text(in);
            }
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        try {
            if (post != null) {
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(post);
                }
            }
            int status = http.getResponseCode();
            if (status < 400) {
                try (InputStream in = http.getInputStream()) {
                    return text(in);
                }
            }
            InputStream error = http.getErrorStream();
            String body = error == null ? "" : text(error);
            String reason = http.getResponseMessage() == null ? "Error" : http.getResponseMessage();
            String method = post == null ? "GET" : "POST";
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onReceivedHttpError(view(), request(url, method), new WebResourceResponse("text/html", "UTF-8",
                            status, reason, Collections.emptyMap(), new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))));
                }
            });
            return body;
        } finally {
            http.disconnect();
        }
    }

    private static WebResourceRequest request(String url, String method) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A fresh global scope: standard objects, window, console, timers and the added interfaces. */
    private ScriptableObject newPage(Context cx) {
        ScriptableObject scope = cx.initSafeStandardObjects();
        ScriptableObject.putProperty(scope, "window", scope);
        ScriptableObject.putProperty(scope, "self", scope);
        Scriptable console = cx.newObject(scope);
        for (ConsoleMessage.MessageLevel level : ConsoleMessage.MessageLevel.values()) {
            if (level == ConsoleMessage.MessageLevel.TIP) continue;
            String name = level == ConsoleMessage.MessageLevel.WARNING ? "warn" : level.name().toLowerCase(Locale.ROOT);
            function(scope, console, name, (c, s, self, args) -> {
                StringBuilder text = new StringBuilder();
                for (Object arg : args) text.append(text.length() > 0 ? " " : "").append(Context.toString(arg));
                ScriptStackElement[] stack = new EvaluatorException("").getScriptStack();
                ScriptStackElement top = stack.length > 0 ? stack[0] : null;
                console(text.toString(), top == null ? "" : top.fileName, top == null ? 0 : top.lineNumber, level);
                return Undefined.instance;
            });
        }
        ScriptableObject.putProperty(console, "info", ScriptableObject.getProperty(console, "log"));
        ScriptableObject.putProperty(scope, "console", console);
        function(scope, scope, "setTimeout", (c, s, self, args) -> setTimeout(scope, args));
        function(scope, scope, "clearTimeout", (c, s, self, args) -> {
            Runnable timer = args.length > 0 ? timers.remove((int) Context.toNumber(args[0])) : null;
            if (timer != null) main.removeCallbacks(timer);
            return Undefined.instance;
        });
        PageXhr.install(cx, scope);
        // The window gets only addEventListener, dispatchEvent and this CustomEvent: dispatchEvent
        // returns true whatever the listeners do, and a listener that throws stops the remaining
        // ones, whereas a browser reports the error and still calls the rest.
        cx.evaluateString(scope, EVENTS, "events", 1, null);
        synchronized (interfaces) {
            for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
                ScriptableObject.putProperty(scope, entry.getKey(), javaObject(cx, scope, entry.getValue()));
            }
        }
        return scope;
    }

    /** The window's events: listeners by type, called in the order added; a CustomEvent carries its type and detail. */
    private static final String EVENTS = "(function (w) { var listeners = {};"
            + " w.addEventListener = function (type, listener) { (listeners[type] = listeners[type] || []).push(listener); };"
            + " w.dispatchEvent = function (event) { (listeners[event.type] || []).slice().forEach(function (l) { l.call(w, event); }); return true; };"
            + " w.CustomEvent = function (type, init) { this.type = type; this.detail = init && init.detail !== undefined ? init.detail : null; };"
            + " })(window);";

    private static void function(Scriptable scope, Scriptable owner, String name, Callable body) {
        ScriptableObject.putProperty(owner, name, new LambdaFunction(scope, name, 0, body));
    }

    private Object setTimeout(ScriptableObject scope, Object[] args) {
        int id = timerIds.incrementAndGet();
        Object handler = args.length > 0 ? args[0] : Undefined.instance;
        long delay = args.length > 1 ? (long) Context.toNumber(args[1]) : 0;
        Object[] extra = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new Object[0];
        Runnable timer = () -> {
            if (timers.remove(id) == null) return;
            submit(cx -> {
                if (page != scope) return;
                try {
                    if (handler instanceof Function) ((Function) handler).call(cx, scope, scope, extra);
                    else cx.evaluateString(scope, Context.toString(handler), "", 1, null);
                } catch (RhinoException e) {
                    uncaught(e);
                }
            });
        };
        timers.put(id, timer);
        // Timers wait on the main looper here, so under a paused Robolectric looper a setTimeout
        // callback runs only once the test advances the clock, whereas a WebView runs them in its
        // renderer regardless of the app's looper.
        main.postDelayed(timer, Math.max(0, delay));
        return id;
    }

    /** An added interface as a script object: its @JavascriptInterface methods, by name. */
    private Scriptable javaObject(Context cx, Scriptable scope, Object target) {
        Scriptable object = cx.newObject(scope);
        Map<String, List<Method>> methods = new LinkedHashMap<>();
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)) {
                methods.computeIfAbsent(method.getName(), k -> new ArrayList<>()).add(method);
            }
        }
        methods.forEach((name, overloads) -> function(scope, object, name, (c, s, self, args) -> {
            for (Method method : overloads) {
                if (method.getParameterCount() != args.length) continue;
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) values[i] = toJava(args[i], types[i]);
                Object result;
                try {
                    method.setAccessible(true);
                    result = method.invoke(target, values);
                } catch (ReflectiveOperationException e) {
                    Log.e("ShadowScriptWebView", "exception in " + name, e.getCause() == null ? e : e.getCause());
                    throw ScriptRuntime.constructError("Error", "Java exception was raised during method invocation");
                }
                return method.getReturnType() == void.class ? Undefined.instance : Context.javaToJS(result, scope);
            }
            throw ScriptRuntime.constructError("Error", "Method not found");
        }));
        return object;
    }

    private static Object toJava(Object value, Class<?> type) {
        boolean absent = value == null || value instanceof Undefined;
        if (type == String.class) return absent ? null : Context.toString(value);
        if (type == boolean.class || type == Boolean.class) return value instanceof Boolean && (Boolean) value;
        if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            double number = absent ? 0 : Context.toNumber(value);
            if (type == double.class || type == Double.class) return number;
            if (type == float.class || type == Float.class) return (float) number;
            if (type == long.class || type == Long.class) return (long) number;
            if (type == short.class || type == Short.class) return (short) number;
            if (type == byte.class || type == Byte.class) return (byte) number;
            if (type == char.class) return (char) number;
            return (int) number;
        }
        return absent ? null : Context.jsToJava(value, type);
    }

    /** Evaluates in the current page, reporting an uncaught error to the console; undefined on error. */
    private Object run(Context cx, String script, String source, int line) {
        if (page == null) page = newPage(cx);
        try {
            return cx.evaluateString(page, script, source, line, null);
        } catch (RhinoException e) {
            uncaught(e);
            return Undefined.instance;
        }
    }

    private void uncaught(RhinoException e) {
        String text;
        if (e instanceof EcmaError) {
            text = ((EcmaError) e).getName() + ": " + ((EcmaError) e).getErrorMessage();
        } else if (e instanceof WrappedException) {
            text = "Error: " + ((WrappedException) e).getWrappedException();
        } else if (e instanceof EvaluatorException) {
            text = "SyntaxError: " + e.details();
        } else {
            text = e.details();
        }
        console("Uncaught " + text, e.sourceName() == null ? "" : e.sourceName(), e.lineNumber(),
                ConsoleMessage.MessageLevel.ERROR);
    }

    private void console(String message, String source, int line, ConsoleMessage.MessageLevel level) {
        ConsoleMessage consoleMessage = new ConsoleMessage(message, source, line, level);
        main.post(() -> {
            WebChromeClient client = getWebChromeClient();
            if (client != null) client.onConsoleMessage(consoleMessage);
        });
    }

    private String json(Context cx, Object value) {
        if (value == null || value instanceof Undefined) return "null";
        try {
            Object json = NativeJSON.stringify(cx, page, value, null, null);
            return json instanceof CharSequence ? json.toString() : "null";
        } catch (RhinoException e) {
            return "null";
        }
    }
}
