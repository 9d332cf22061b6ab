/*
 * Wraps a native extraction-options object behind a long handle, so each getter and setter
 * forwards to a matching native method with nativePtr as its first argument. Enum-typed settings
 * cross the boundary as int codes: each enum setter rejects null and converts the value with
 * getValue, and each enum getter maps the returned code back with getEnum. Boolean, int, byte
 * array and Rectangle settings pass through unchanged. The handle is assigned by one of the
 * constructors and released in finalize, so this wrapper must stay reachable while native code
 * still uses the value returned by getPtr.
 */
package com.zaldedor.sdk.extractor;

/** ExtractionOptions
 */
public class ExtractionOptions {

	static {System.loadLibrary("FPhi.Extractor"); }

	/**
	 * Native entry points: nCreate returns a fresh handle, nCreate2 takes another object's handle,
	 * and every other method takes the handle of the object it acts on.
	 */
	private native long nCreate();
	private native long nCreate2(long other_ptr);
	private native void nDestroy(long this_ptr);
	private native int nGetExtractionMode(long this_ptr);
	private native int nGetImageQualityFilter(long this_ptr);
	private native int nGetPatternQualityFilter(long this_ptr);
	private native int nGetLivenessDetectionPrecision(long this_ptr);
	private native int nGetRawTemplates(long this_ptr);
	private native boolean nGetRawTemplatesCompressed(long this_ptr);
	private native boolean nGetFrontalFaceDetectorOnly(long this_ptr);
	private native boolean nGetSmartROI(long this_ptr);
	private native boolean nGetSmartMinIOD(long this_ptr);
	private native com.zaldedor.sdk.imaging.Rectangle nGetROI(long this_ptr);
	private native byte[] nGetUserTags(long this_ptr);
	private native int nGetLivenessTag(long this_ptr);
	private native void nSetExtractionMode(long this_ptr, int extractionMode);
	private native void nSetImageQualityFilter(long this_ptr, int filter);
	private native void nSetPatternQualityFilter(long this_ptr, int filter);
	private native void nSetLivenessDetectionPrecision(long this_ptr, int precision);
	private native void nSetRawTemplates(long this_ptr, int rawTemplates);
	private native void nSetRawTemplatesCompressed(long this_ptr, boolean bCompressRawTemplate);
	private native void nSetFrontalFaceDetectorOnly(long this_ptr, boolean bFrontalFaceDetectorOnly);
	private native void nSetSmartROI(long this_ptr, boolean bSmartROI);
	private native void nSetSmartMinIOD(long this_ptr, boolean bSmartMinIOD);
	private native void nSetROI(long this_ptr, com.zaldedor.sdk.imaging.Rectangle defineROI);
	private native void nSetUserTags(long this_ptr, byte[] userTag);
	private native void nSetLivenessTag(long this_ptr, int livenessTag);

	/**
	 * Native handle, 0 until a constructor assigns it and passed as-is to every native call.
	 */
	private long nativePtr = 0;

	public ExtractionOptions(){
		nativePtr = nCreate();
	}

	/**
	 * Passes the handle to nDestroy when the garbage collector finalizes this wrapper, then runs
	 * Object's finalizer; the timing is chosen by the collector, not by the caller.
	 */
	protected void finalize() throws Throwable {
		nDestroy(nativePtr);
		super.finalize();
	}

	/**
	 * Exposes the raw handle so other native code can reach this object; the handle is only
	 * meaningful until finalize has run.
	 */
	public long getPtr() {
		return nativePtr;
	}

	/**
	 * The native int code is mapped to an ExtractionMode by getEnum; the other enum getters below
	 * follow the same pattern with their own enum types.
	 */
	public com.zaldedor.sdk.extractor.ExtractionMode getExtractionMode() {
		return com.zaldedor.sdk.extractor.ExtractionMode.getEnum(nGetExtractionMode(nativePtr));
	}

	public com.zaldedor.sdk.extractor.ImageQualityFilter getImageQualityFilter() {
		return com.zaldedor.sdk.extractor.ImageQualityFilter.getEnum(nGetImageQualityFilter(nativePtr));
	}

	public com.zaldedor.sdk.extractor.PatternQualityFilter getPatternQualityFilter() {
		return com.zaldedor.sdk.extractor.PatternQualityFilter.getEnum(nGetPatternQualityFilter(nativePtr));
	}

	public com.zaldedor.sdk.extractor.LivenessDetectionPrecision getLivenessDetectionPrecision() throws com.zaldedor.sdk.extractor.ExtractorException {
		return com.zaldedor.sdk.extractor.LivenessDetectionPrecision.getEnum(nGetLivenessDetectionPrecision(nativePtr));
	}

	/**
	 * Returned as a plain int with no enum mapping, unlike the quality and precision settings.
	 */
	public int getRawTemplates() {
		return nGetRawTemplates(nativePtr);
	}

	public boolean getRawTemplatesCompressed() {
		return nGetRawTemplatesCompressed(nativePtr);
	}

	public boolean getFrontalFaceDetectorOnly() {
		return nGetFrontalFaceDetectorOnly(nativePtr);
	}

	public boolean getSmartROI() {
		return nGetSmartROI(nativePtr);
	}

	public boolean getSmartMinIOD() {
		return nGetSmartMinIOD(nativePtr);
	}

	/**
	 * The Rectangle comes straight from the native method; no conversion happens on the Java side.
	 */
	public com.zaldedor.sdk.imaging.Rectangle getROI() {
		return nGetROI(nativePtr);
	}

	public byte[] getUserTags() {
		return nGetUserTags(nativePtr);
	}

	public int getLivenessTag() {
		return nGetLivenessTag(nativePtr);
	}

	/**
	 * Null is rejected with NullPointerException before getValue runs, so the native setter is
	 * only reached with a code for a real enum value.
	 */
	public void setExtractionMode(com.zaldedor.sdk.extractor.ExtractionMode extractionMode) {
		if(!(extractionMode != null)) throw new java.lang.NullPointerException ();
		nSetExtractionMode(nativePtr, com.zaldedor.sdk.extractor.ExtractionMode.getValue(extractionMode));
	}

	public void setImageQualityFilter(com.zaldedor.sdk.extractor.ImageQualityFilter filter) throws com.zaldedor.sdk.extractor.ExtractorException {
		if(!(filter != null)) throw new java.lang.NullPointerException ();
		nSetImageQualityFilter(nativePtr, com.zaldedor.sdk.extractor.ImageQualityFilter.getValue(filter));
	}

	public void setPatternQualityFilter(com.zaldedor.sdk.extractor.PatternQualityFilter filter) throws com.zaldedor.sdk.extractor.ExtractorException {
		if(!(filter != null)) throw new java.lang.NullPointerException ();
		nSetPatternQualityFilter(nativePtr, com.zaldedor.sdk.extractor.PatternQualityFilter.getValue(filter));
	}

	public void setLivenessDetectionPrecision(com.zaldedor.sdk.extractor.LivenessDetectionPrecision precision) throws com.zaldedor.sdk.extractor.ExtractorException {
		if(!(precision != null)) throw new java.lang.NullPointerException ();
		nSetLivenessDetectionPrecision(nativePtr, com.zaldedor.sdk.extractor.LivenessDetectionPrecision.getValue(precision));
	}

	/**
	 * Passed to native code as a plain int with no range check on the Java side.
	 */
	public void setRawTemplates(int rawTemplates) {
		nSetRawTemplates(nativePtr, rawTemplates);
	}

	public void setRawTemplatesCompressed(boolean bCompressRawTemplate) {
		nSetRawTemplatesCompressed(nativePtr, bCompressRawTemplate);
	}

	public void setFrontalFaceDetectorOnly(boolean bFrontalFaceDetectorOnly) {
		nSetFrontalFaceDetectorOnly(nativePtr, bFrontalFaceDetectorOnly);
	}

	public void setSmartROI(boolean bSmartROI) {
		nSetSmartROI(nativePtr, bSmartROI);
	}

	public void setSmartMinIOD(boolean bSmartMinIOD) {
		nSetSmartMinIOD(nativePtr, bSmartMinIOD);
	}

	/**
	 * After the null check the Rectangle object itself, not a code or handle, is handed to native
	 * code.
	 */
	public void setROI(com.zaldedor.sdk.imaging.Rectangle defineROI) {
		if(!(defineROI != null)) throw new java.lang.NullPointerException ();
		nSetROI(nativePtr, defineROI);
	}

	/**
	 * No null check is made here, so the array, null or not, reaches the native method as given.
	 */
	public void setUserTags(byte[] userTag) {
		nSetUserTags(nativePtr, userTag);
	}

	public void setLivenessTag(int livenessTag) {
		nSetLivenessTag(nativePtr, livenessTag);
	}



	/**
	 * Adopts an existing native handle without creating one; finalize later passes it to nDestroy,
	 * so this wrapper takes over releasing it.
	 */
	public ExtractionOptions (long ptr){
		nativePtr = ptr;
	}

	/**
	 * Rejects null, then stores the handle that nCreate2 returns for other's handle; each
	 * wrapper's finalize destroys only the handle it stores.
	 */
	public ExtractionOptions (final ExtractionOptions other){
		if(!(other != null)) throw new java.lang.NullPointerException ();
		nativePtr = nCreate2(other.nativePtr);
	}

};
