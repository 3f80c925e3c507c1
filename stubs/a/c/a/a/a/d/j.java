// Stand-in for the measurement library's partner (obfuscated a.c.a.a.a.d.j): the integrating SDK's
// name and version.
package a.c.a.a.a.d;

public final class j {
    public final String name;
    public final String version;

    public j(String name, String version) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Name is null or empty");
        if (version == null || version.isEmpty()) throw new IllegalArgumentException("Version is null or empty");
        this.name = name;
        this.version = version;
    }
}
