// Stand-in for the measurement library's session context type (obfuscated a.c.a.a.a.d.e).
package a.c.a.a.a.d;

public enum e { HTML, NATIVE, JAVASCRIPT }
