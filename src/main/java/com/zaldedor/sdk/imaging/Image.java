/*
 * Wraps a native image behind a long handle. Pixel data enters through initialize or the
 * four-argument constructor; both reject a null data array or format and pass the format to native
 * code as an int code from getValue. Width and height are then read back from native code, and
 * rotateClockwise returns the Image that the native method produces.
 */
package com.zaldedor.sdk.imaging;

/** Image
 */
public class Image {

	static {System.loadLibrary("FPhi.Extractor"); }

	private native long nCreate();
	private native long nCreate2(long other_ptr);
	private native void nDestroy(long this_ptr);
	private native void nInitialize(long this_ptr, byte[] data, int width, int height, int format);
	private native com.zaldedor.sdk.imaging.Image nRotateClockwise(long this_ptr, int num);
	private native int nGetWidth(long this_ptr);
	private native int nGetHeight(long this_ptr);

	private long nativePtr = 0;

	public Image(){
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
	 * Both null checks run before the native call, so a failed check leaves the current native
	 * image as it was.
	 */
	public void initialize(byte[] data, int width, int height, com.zaldedor.sdk.imaging.ImageFormat format) {
		if(!(data != null)) throw new java.lang.NullPointerException ();
		if(!(format != null)) throw new java.lang.NullPointerException ();
		nInitialize(nativePtr, data, width, height, com.zaldedor.sdk.imaging.ImageFormat.getValue(format));
	}

	/**
	 * num goes to the native method without a range check on the Java side.
	 */
	public com.zaldedor.sdk.imaging.Image rotateClockwise(int num) {
		return nRotateClockwise(nativePtr, num);
	}

	public int getWidth() {
		return nGetWidth(nativePtr);
	}

	public int getHeight() {
		return nGetHeight(nativePtr);
	}



	public Image (long ptr){
		nativePtr = ptr;
	}

	public Image (final Image other){
		if(!(other != null)) throw new java.lang.NullPointerException ();
		nativePtr = nCreate2(other.nativePtr);
	}

	/**
	 * Null data or format is rejected before nCreate runs, so a failed check creates no native
	 * object; otherwise the new handle is initialized at once, as a default construction followed
	 * by initialize would do.
	 */
	public Image (byte[] data, int width, int height, com.zaldedor.sdk.imaging.ImageFormat format){
		if(!(data != null)) throw new java.lang.NullPointerException ();
		if(!(format != null)) throw new java.lang.NullPointerException ();
		nativePtr = nCreate();
		nInitialize(nativePtr, data, width, height, com.zaldedor.sdk.imaging.ImageFormat.getValue(format));
	}

};
