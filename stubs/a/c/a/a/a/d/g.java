// Stand-in for the measurement library's friendly obstruction purpose (obfuscated a.c.a.a.a.d.g).
package a.c.a.a.a.d;

public enum g { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
