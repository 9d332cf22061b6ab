/*
 * Java peer for a managed QR validator running in the Mono runtime. Loading the class registers
 * its native methods, and construction activates the matching managed object. Both QR check
 * methods pass the string to native code and return its boolean result.
 */
package FPhi.Widget.Plugin.Android;

public class QRValidatorNative
	implements
		mono.android.IGCUserPeer,
		com.zaldedor.fphiwidgetcore.IFPhiWidgetQR
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_IsValidQR:(Ljava/lang/String;)Z:__export__\n" +
			"n_isValidQR:(Ljava/lang/String;)Z:GetIsValidQR_Ljava_lang_String_Handler:Com.Zaldedor.Fphiwidgetcore.IFPhiWidgetQRInvoker, FPhi.WidgetCore.Plugin\n" +
			"";
		mono.android.Runtime.register ("FPhi.Widget.Plugin.Android.QRValidatorNative, FPhi.WidgetCore.Plugin", QRValidatorNative.class, __md_methods);
	}


	public QRValidatorNative ()
	{
		super ();
		// The class check means activation here happens only when this exact class is
		// instantiated, not a subclass.
		if (getClass () == QRValidatorNative.class)
			mono.android.TypeManager.Activate ("FPhi.Widget.Plugin.Android.QRValidatorNative, FPhi.WidgetCore.Plugin", "", this, new java.lang.Object[] {  });
	}

	public boolean IsValidQR (java.lang.String p0)
	{
		return n_IsValidQR (p0);
	}

	private native boolean n_IsValidQR (java.lang.String p0);


	public boolean isValidQR (java.lang.String p0)
	{
		return n_isValidQR (p0);
	}

	private native boolean n_isValidQR (java.lang.String p0);

	private java.util.ArrayList refList;
	/**
	 * Creates the list lazily on first use; held objects stay reachable until
	 * monodroidClearReferences empties it.
	 */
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
