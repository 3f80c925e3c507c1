// Stands in for androidx.fragment's Fragment (served only as an AAR that Debian's aapt cannot build):
// the framework Fragment, shown with the Activity's own fragment manager.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
