/*
 * Stand-in for the .NET for Android runtime's IGCUserPeer (the host program, not available here):
 * the interface that the generated Java callable wrappers implement so the managed side can keep
 * Java objects reachable.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
