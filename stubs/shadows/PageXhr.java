// Stand-in for the XMLHttpRequest of a WebView page, put in each page by the script engine stand-in
// (ShadowScriptWebView). Requests run on the page's thread and complete within send(), synchronous
// or not; readyState, status and responseText are then set and onreadystatechange, then onload (or
// onerror when nothing answered), are called. Status 0 means no answer.
package shadows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

final class PageXhr {
    /**
     * Unlike a browser's XMLHttpRequest, open ignores its async flag and send returns only after
     * the answer arrives. onreadystatechange fires only once, at state 4. A repeated
     * setRequestHeader replaces the value instead of joining both with a comma.
     */
    private static final String SCRIPT = String.join("\n",
            "function XMLHttpRequest() { this.readyState = 0; this.status = 0; this.responseText = ''; this.headers = {}; }",
            "XMLHttpRequest.prototype.open = function (method, url) {",
            "  this.method = String(method).toUpperCase(); this.url = String(url); this.readyState = 1; };",
            "XMLHttpRequest.prototype.setRequestHeader = function (name, value) { this.headers[name] = String(value); };",
            "XMLHttpRequest.prototype.send = function (body) {",
            "  var answer = __xhrSend(this.method, this.url, body == null ? null : String(body), this.headers);",
            "  this.status = answer[0]; this.responseText = answer[1]; this.readyState = 4;",
            "  if (typeof this.onreadystatechange === 'function') this.onreadystatechange();",
            "  var done = this.status === 0 ? this.onerror : this.onload;",
            "  if (typeof done === 'function') done.call(this); };");

    private PageXhr() {}

    static void install(Context cx, ScriptableObject scope) {
        ScriptableObject.putProperty(scope, "__xhrSend",
                new LambdaFunction(scope, "__xhrSend", 4, (c, s, self, args) -> send(c, s, args)));
        cx.evaluateString(scope, SCRIPT, "XMLHttpRequest", 1, null);
    }

    /** [status, text] of one request; [0, ""] when the server could not be reached. */
    private static Object send(Context cx, Scriptable scope, Object[] args) {
        try {
            URLConnection connection = new URL(Context.toString(args[1])).openConnection();
            if (!(connection instanceof HttpURLConnection)) return cx.newArray(scope, new Object[] {0, ""});
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                http.setRequestMethod(Context.toString(args[0]));
                Scriptable headers = (Scriptable) args[3];
                for (Object name : headers.getIds()) {
                    http.setRequestProperty(name.toString(), Context.toString(ScriptableObject.getProperty(headers, name.toString())));
                }
                if (args[2] != null && !(args[2] instanceof Undefined)) {
                    http.setDoOutput(true);
                    try (OutputStream out = http.getOutputStream()) {
                        out.write(Context.toString(args[2]).getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = http.getResponseCode();
                InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
                String text = "";
                if (in != null) {
                    try (InputStream body = in) {
                        text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
                return cx.newArray(scope, new Object[] {status, text});
            } finally {
                http.disconnect();
            }
        } catch (IOException e) {
            return cx.newArray(scope, new Object[] {0, ""});
        }
    }
}
