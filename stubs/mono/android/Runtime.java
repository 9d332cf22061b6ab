/*
 * Stand-in for the .NET for Android runtime's Runtime (the host program, not available here).
 * The real one binds a wrapper's native methods to their managed handlers; without a .NET host
 * there is nothing to bind them to.
 */
package mono.android;

public final class Runtime {
    private Runtime() {
    }

    public static void register(String managedType, Class<?> type, String methods) {
    }
}
