/*
 * Wraps a native template-info object holding two float scores, eye glasses and template, each
 * read and written through nativePtr; the handle is assigned by a constructor and released by
 * nDestroy in finalize.
 */
package com.zaldedor.sdk.extractor;

/** TemplateInfo
 */
public class TemplateInfo {

	static {System.loadLibrary("FPhi.Extractor"); }

	private native long nCreate();
	private native long nCreate2(long other_ptr);
	private native void nDestroy(long this_ptr);
	private native void nSetEyeGlassesScore(long this_ptr, float eyeGlassesScore);
	private native void nSetTemplateScore(long this_ptr, float templateScore);
	private native float nGetEyeGlassesScore(long this_ptr);
	private native float nGetTemplateScore(long this_ptr);

	private long nativePtr = 0;

	public TemplateInfo(){
		nativePtr = nCreate();
	}

	protected void finalize() throws Throwable {
		nDestroy(nativePtr);
		super.finalize();
	}

	public long getPtr() {
		return nativePtr;
	}

	public void setEyeGlassesScore(float eyeGlassesScore) {
		nSetEyeGlassesScore(nativePtr, eyeGlassesScore);
	}

	public void setTemplateScore(float templateScore) {
		nSetTemplateScore(nativePtr, templateScore);
	}

	public float getEyeGlassesScore() {
		return nGetEyeGlassesScore(nativePtr);
	}

	public float getTemplateScore() {
		return nGetTemplateScore(nativePtr);
	}



	/**
	 * Adopts an existing handle, which finalize will later destroy.
	 */
	public TemplateInfo (long ptr){
		nativePtr = ptr;
	}

	/**
	 * Rejects null, then stores the handle nCreate2 returns for other's handle.
	 */
	public TemplateInfo (final TemplateInfo other){
		if(!(other != null)) throw new java.lang.NullPointerException ();
		nativePtr = nCreate2(other.nativePtr);
	}

};
