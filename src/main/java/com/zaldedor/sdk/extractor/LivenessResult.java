/*
 * Wraps a native liveness-result object through a long handle, exposing a penalty int and two enum
 * fields that cross the boundary as int codes via getValue and getEnum. Each accessor forwards to
 * a native method with nativePtr, and the handle is assigned by a constructor and released by
 * nDestroy in finalize.
 */
package com.zaldedor.sdk.extractor;

/** LivenessResult
 */
public class LivenessResult {

	static {System.loadLibrary("FPhi.Extractor"); }

	private native long nCreate();
	private native long nCreate2(long other_ptr);
	private native void nDestroy(long this_ptr);
	private native int nGetPenalty(long this_ptr);
	private native int nGetLivenessHeadMovement(long this_ptr);
	private native int nGetLivenessDiagnostic(long this_ptr);
	private native void nSetPenalty(long this_ptr, int penalty);
	private native void nSetLivenessHeadMovement(long this_ptr, int livenessHeadMovement);
	private native void nSetLivenessDiagnostic(long this_ptr, int livenessDiagnostic);

	/**
	 * Native handle, 0 until a constructor assigns it.
	 */
	private long nativePtr = 0;

	public LivenessResult(){
		nativePtr = nCreate();
	}

	protected void finalize() throws Throwable {
		nDestroy(nativePtr);
		super.finalize();
	}

	public long getPtr() {
		return nativePtr;
	}

	/**
	 * The penalty passes through as a plain int with no range check on the Java side.
	 */
	public int getPenalty() {
		return nGetPenalty(nativePtr);
	}

	public com.zaldedor.sdk.extractor.LivenessHeadMovement getLivenessHeadMovement() {
		return com.zaldedor.sdk.extractor.LivenessHeadMovement.getEnum(nGetLivenessHeadMovement(nativePtr));
	}

	public com.zaldedor.sdk.extractor.LivenessDiagnostic getLivenessDiagnostic() {
		return com.zaldedor.sdk.extractor.LivenessDiagnostic.getEnum(nGetLivenessDiagnostic(nativePtr));
	}

	public void setPenalty(int penalty) {
		nSetPenalty(nativePtr, penalty);
	}

	/**
	 * Null is rejected before getValue converts the enum to the int code the native setter takes.
	 */
	public void setLivenessHeadMovement(com.zaldedor.sdk.extractor.LivenessHeadMovement livenessHeadMovement) {
		if(!(livenessHeadMovement != null)) throw new java.lang.NullPointerException ();
		nSetLivenessHeadMovement(nativePtr, com.zaldedor.sdk.extractor.LivenessHeadMovement.getValue(livenessHeadMovement));
	}

	public void setLivenessDiagnostic(com.zaldedor.sdk.extractor.LivenessDiagnostic livenessDiagnostic) {
		if(!(livenessDiagnostic != null)) throw new java.lang.NullPointerException ();
		nSetLivenessDiagnostic(nativePtr, com.zaldedor.sdk.extractor.LivenessDiagnostic.getValue(livenessDiagnostic));
	}



	/**
	 * Takes over an existing handle without creating one; finalize will pass it to nDestroy,
	 * making this wrapper responsible for releasing it.
	 */
	public LivenessResult (long ptr){
		nativePtr = ptr;
	}

	/**
	 * Rejects null, then stores the handle nCreate2 returns for other's handle.
	 */
	public LivenessResult (final LivenessResult other){
		if(!(other != null)) throw new java.lang.NullPointerException ();
		nativePtr = nCreate2(other.nativePtr);
	}

};
