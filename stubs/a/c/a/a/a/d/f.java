// Stand-in for the measurement library's creative type (obfuscated a.c.a.a.a.d.f).
package a.c.a.a.a.d;

public enum f { HTML_DISPLAY, NATIVE_DISPLAY, VIDEO }
