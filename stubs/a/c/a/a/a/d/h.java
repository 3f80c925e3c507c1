// Stand-in for the measurement library's impression type (obfuscated a.c.a.a.a.d.h).
package a.c.a.a.a.d;

public enum h { DEFINED_BY_JAVASCRIPT, BEGIN_TO_RENDER, VIEWABLE }
