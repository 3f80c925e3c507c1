// Stand-in for the measurement library's media interaction type (obfuscated a.c.a.a.a.d.m.a_2).
package a.c.a.a.a.d.m;

public enum a_2 { CLICK, INVITATION_ACCEPTED }
