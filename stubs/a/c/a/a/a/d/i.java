// Stand-in for the measurement library's event owner (obfuscated a.c.a.a.a.d.i).
package a.c.a.a.a.d;

public enum i { NATIVE, JAVASCRIPT, NONE }
