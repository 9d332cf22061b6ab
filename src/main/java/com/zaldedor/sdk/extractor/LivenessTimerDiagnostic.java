/*
 * Wraps a native timer diagnostic holding a float relative fps error and an int performance
 * goodness, each read and written through nativePtr; the handle is assigned by a constructor and
 * released in finalize.
 */
package com.zaldedor.sdk.extractor;

/** LivenessTimerDiagnostic
 */
public class LivenessTimerDiagnostic {

	static {System.loadLibrary("FPhi.Extractor"); }

	private native long nCreate();
	private native long nCreate2(long other_ptr);
	private native void nDestroy(long this_ptr);
	private native void nSetRelativeFpsError(long this_ptr, float relativeFpsError);
	private native void nSetPerformanceGoodness(long this_ptr, int performanceGoodness);
	private native float nGetRelativeFpsError(long this_ptr);
	private native int nGetPerformanceGoodness(long this_ptr);

	private long nativePtr = 0;

	public LivenessTimerDiagnostic(){
		nativePtr = nCreate();
	}

	protected void finalize() throws Throwable {
		nDestroy(nativePtr);
		super.finalize();
	}

	public long getPtr() {
		return nativePtr;
	}

	public void setRelativeFpsError(float relativeFpsError) {
		nSetRelativeFpsError(nativePtr, relativeFpsError);
	}

	public void setPerformanceGoodness(int performanceGoodness) {
		nSetPerformanceGoodness(nativePtr, performanceGoodness);
	}

	public float getRelativeFpsError() {
		return nGetRelativeFpsError(nativePtr);
	}

	/**
	 * The setter takes an int, while this getter widens the native int result to float on return.
	 */
	public float getPerformanceGoodness() {
		return nGetPerformanceGoodness(nativePtr);
	}



	/**
	 * Adopts an existing handle, which finalize later passes to nDestroy.
	 */
	public LivenessTimerDiagnostic (long ptr){
		nativePtr = ptr;
	}

	/**
	 * Rejects null, then stores the handle nCreate2 returns for other's handle.
	 */
	public LivenessTimerDiagnostic (final LivenessTimerDiagnostic other){
		if(!(other != null)) throw new java.lang.NullPointerException ();
		nativePtr = nCreate2(other.nativePtr);
	}

};
