/*
 * Wraps a native liveness timer behind a long handle, exposing configuration through setValues,
 * per-frame input through add, reset, and queries for fullness, fps, time lapse and an evaluated
 * diagnostic. All the logic runs in native methods; the Java side only forwards nativePtr and the
 * arguments and returns the native results unchanged.
 */
package com.zaldedor.sdk.extractor;

/** LivenessTimer
 */
public class LivenessTimer {

	static {System.loadLibrary("FPhi.Extractor"); }

	private native long nCreate();
	private native long nCreate2(long other_ptr);
	private native void nDestroy(long this_ptr);
	private native boolean nSetValues(long this_ptr, int maxTime, int imageCount);
	private native boolean nSetValuesOffset(long this_ptr, int maxTime, int imageCount, int numInitialFrames);

	private native void nReset(long this_ptr);
	private native boolean nAdd(long this_ptr, int time);

	private native boolean nIsFull(long this_ptr);
	private native int nGetFps(long this_ptr);
	private native int nGetTimeLapse(long this_ptr);
	private native com.zaldedor.sdk.extractor.LivenessTimerDiagnostic nEvaluate(long this_ptr);

	private long nativePtr = 0;

	public LivenessTimer(){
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
	 * This two-argument form calls nSetValues, while the overload below adds numInitialFrames and
	 * calls nSetValuesOffset; both return the native boolean as is.
	 */
	public boolean setValues(int maxTime, int imageCount) {
		return nSetValues(nativePtr, maxTime, imageCount);
	}

	public boolean setValues(int maxTime, int imageCount, int numInitialFrames) {
		return nSetValuesOffset(nativePtr, maxTime, imageCount, numInitialFrames);
	}

	public void reset() {
		nReset(nativePtr);
	}

	/**
	 * Forwards one time value and returns the native boolean unchanged.
	 */
	public boolean add(int time) {
		return nAdd(nativePtr, time);
	}

	public boolean isFull() {
		return nIsFull(nativePtr);
	}

	public int getFps() {
		return nGetFps(nativePtr);
	}

	public int getTimeLapse() {
		return nGetTimeLapse(nativePtr);
	}

	/**
	 * Returns the LivenessTimerDiagnostic object produced by the native method, not a handle.
	 */
	public com.zaldedor.sdk.extractor.LivenessTimerDiagnostic evaluate() {
		return nEvaluate(nativePtr);
	}



	/**
	 * Adopts an existing handle; finalize will destroy it.
	 */
	public LivenessTimer (long ptr){
		nativePtr = ptr;
	}

	public LivenessTimer (final LivenessTimer other){
		if(!(other != null)) throw new java.lang.NullPointerException ();
		nativePtr = nCreate2(other.nativePtr);
	}

};
