/*
 * Bridges IFPhiWidgetEventListener callbacks from Java into a .NET peer. The static block
 * registers the native method table with the Mono runtime, the constructor activates the matching
 * managed object, and onEvent passes its arguments unchanged to the native n_onEvent. A reference
 * list keeps Java objects reachable while the managed side holds them.
 */
package mono.com.zaldedor.fphiwidgetcore;

public class IFPhiWidgetEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zaldedor.fphiwidgetcore.IFPhiWidgetEventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onEvent:(JLjava/lang/String;Ljava/lang/String;)V:GetOnEvent_JLjava_lang_String_Ljava_lang_String_Handler:Com.Zaldedor.Fphiwidgetcore.IFPhiWidgetEventListenerInvoker, FPhi.WidgetCore.Plugin\n" +
			"";
		mono.android.Runtime.register ("Com.Zaldedor.Fphiwidgetcore.IFPhiWidgetEventListenerImplementor, FPhi.WidgetCore.Plugin", IFPhiWidgetEventListenerImplementor.class, __md_methods);
	}
	
	public IFPhiWidgetEventListenerImplementor ()
	{
		super ();
		// Activation runs only when the object is exactly this class, so a subclass is left to
		// activate its own managed type.
		if (getClass () == IFPhiWidgetEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zaldedor.Fphiwidgetcore.IFPhiWidgetEventListenerImplementor, FPhi.WidgetCore.Plugin", "", this, new java.lang.Object[] {  });
	}
	

	public void onEvent (long p0, java.lang.String p1, java.lang.String p2)
	{
		n_onEvent (p0, p1, p2);
	}
	
	private native void n_onEvent (long p0, java.lang.String p1, java.lang.String p2);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
