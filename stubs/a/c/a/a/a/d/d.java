// Stand-in for the measurement library's session context (obfuscated a.c.a.a.a.d.d): partner, ad
// WebView or service script with verification resources, and custom reference data.
package a.c.a.a.a.d;

import android.webkit.WebView;
import java.util.List;

public final class d {
    public final j partner;
    public final WebView webView;
    public final String omidJsScriptContent;
    public final List<k> verificationScriptResources;
    public final String contentUrl;
    public final String customReferenceData;
    public final e contextType;

    /**
     * Unlike the library's context factories, this accepts a null HTML WebView and custom
     * reference data of any length.
     */
    public d(j partner, WebView webView, String omidJsScriptContent, List<k> verificationScriptResources,
             String contentUrl, String customReferenceData, e contextType) {
        if (partner == null) throw new IllegalArgumentException("Partner is null");
        if (contextType == null) throw new IllegalArgumentException("Context type is null");
        this.partner = partner;
        this.webView = webView;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = verificationScriptResources;
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
        this.contextType = contextType;
    }
}
