// Stands in for androidx.fragment's FragmentFactory: builds a fragment from its class name with the
// class's no-argument constructor; subclasses build the ones that take arguments.
package androidx.fragment.app;

public class FragmentFactory {
    public Fragment instantiate(ClassLoader classLoader, String className) {
        try {
            // The real factory throws Fragment.InstantiationException instead.
            return (Fragment) Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate fragment " + className, e);
        }
    }
}
