// Stand-in for the measurement library (obfuscated a.c.a.a.a.*), which cannot be had: its SDK entry,
// whose activation sessions need.
package a.c.a.a.a;

import android.content.Context;

public final class a_2 {
    public static final a_2 a = new a_2();

    private volatile boolean active;

    /** Activates the SDK for the application. */
    public void a(Context context) {
        if (context == null) throw new IllegalArgumentException("Application Context cannot be null");
        active = true;
    }

    public boolean isActive() {
        return active;
    }
}
