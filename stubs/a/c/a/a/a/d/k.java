// Stand-in for the measurement library's verification script resource (obfuscated a.c.a.a.a.d.k): a
// vendor's verification script and its parameters, for native sessions.
package a.c.a.a.a.d;

import java.net.URL;

public final class k {
    public final String vendorKey;
    public final URL resourceUrl;
    public final String verificationParameters;

    public k(String vendorKey, URL resourceUrl, String verificationParameters) {
        if (resourceUrl == null) throw new IllegalArgumentException("Resource URL is null");
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }
}
