/*
 * Stand-in for the .NET for Android runtime's TypeManager (the host program, not available here).
 * The real one creates the managed peer of a Java object; without a .NET host no peer exists.
 */
package mono.android;

public final class TypeManager {
    private TypeManager() {
    }

    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
    }
}
