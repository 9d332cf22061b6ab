/*
 * Relays WidgetPreviewListener callbacks into a .NET peer. The static block registers the native
 * methods before any instance can exist, the constructor activates the managed object, and
 * onFinish and requestCamera each pass straight through to a native method.
 */
package mono.com.zaldedor.fphiwidgetcore;

public class WidgetPreviewListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.zaldedor.fphiwidgetcore.WidgetPreviewListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry pairs a native method and its JNI signature with a handler name and the
		// managed invoker type, one entry per newline-ended line.
		__md_methods = 
			"n_onFinish:()V:GetOnFinishHandler:Com.Zaldedor.Fphiwidgetcore.IWidgetPreviewListenerInvoker, FPhi.WidgetCore.Plugin\n" +
			"n_requestCamera:(Z)V:GetRequestCamera_ZHandler:Com.Zaldedor.Fphiwidgetcore.IWidgetPreviewListenerInvoker, FPhi.WidgetCore.Plugin\n" +
			"";
		mono.android.Runtime.register ("Com.Zaldedor.Fphiwidgetcore.IWidgetPreviewListenerImplementor, FPhi.WidgetCore.Plugin", WidgetPreviewListenerImplementor.class, __md_methods);
	}
	
	public WidgetPreviewListenerImplementor ()
	{
		super ();
		if (getClass () == WidgetPreviewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Zaldedor.Fphiwidgetcore.IWidgetPreviewListenerImplementor, FPhi.WidgetCore.Plugin", "", this, new java.lang.Object[] {  });
	}
	

	public void onFinish ()
	{
		n_onFinish ();
	}
	
	private native void n_onFinish ();


	public void requestCamera (boolean p0)
	{
		n_requestCamera (p0);
	}
	
	private native void n_requestCamera (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first add, so clearing before any add does nothing.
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
