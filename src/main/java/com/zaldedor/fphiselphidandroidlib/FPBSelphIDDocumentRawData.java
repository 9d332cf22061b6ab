package com.zaldedor.fphiselphidandroidlib;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FPBSelphIDDocumentRawData {

    static {
        try {
            System.loadLibrary("FPhiSelphIDAndroidLib");

        } catch (UnsatisfiedLinkError e) {
            // The error is rethrown, so the class fails to load and no native method can be called
            // without the library.
            e.printStackTrace();
            System.err.println(1);
            throw e;
        }
    }

    /**
     * Set once in the constructor and passed to every native call.
     */
    private long nativeHandle = 0;

    public FPBSelphIDDocumentRawData() {
        nativeHandle = nCreate();
    }

    public int getLicenseStatus() {
        return nGetLicenseStatus(nativeHandle);
    }

    public HashMap<String, String> getDocumentData() {
        String[] data = nGetDocumentData(nativeHandle);
        HashMap<String, String> dataHash = new HashMap<>();
        if (data == null)
            return dataHash;

        // The native side returns keys and values interleaved as key, value, key, value. An odd
        // length is treated as malformed and gives an empty map rather than a partial one.
        if (data.length % 2 != 0)
            return dataHash;

        for (int i = 0; i < data.length; i += 2) {
            dataHash.put(data[i], data[i + 1]);
        }

        return dataHash;
    }

    public void addImageData(HashMap<String, byte[]> data) {
        if (data == null)
            throw new NullPointerException();

        // Entries are sent one by one, so a null key or value throws only after the earlier
        // entries have already reached the native side.
        for (Map.Entry<String, byte[]> entry : data.entrySet()) {
            String key = entry.getKey();
            byte[] value = entry.getValue();
            if (key == null || value == null)
                throw new NullPointerException();
            nAddImageData(nativeHandle, key, value);
        }
    }

    public int setLicense(String license, Context context) {
        if (license == null) {
            throw new NullPointerException();
        }
        if (context == null) {
            throw new NullPointerException();
        }
        return nSetLicense(nativeHandle, license, context);
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees the native object tied to this handle. Its memory is held until the garbage
        // collector finalizes this wrapper.
        nDestroy(nativeHandle);
        super.finalize();
    }

    public String getLicenseDocument() {
        return nGetLicenseDocument(nativeHandle);
    }

    public void addDocumentData(HashMap<String, String> data) {
        if (data == null)
            throw new NullPointerException();

        // The map is flattened into the same interleaved key, value layout that getDocumentData
        // reads back. Null keys or values are passed on unchecked.
        List<String> stringData = new ArrayList<String>(data.size() * 2);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            stringData.add(key);
            stringData.add(value);
        }
        String[] inputArray = stringData.toArray(new String[stringData.size()]);

        nAddDocumentData(nativeHandle, inputArray);
    }

    public String getFormattedRawBase64() {
        return nGetFormattedRawBase64(nativeHandle);
    }

    public int removeDocumentDataWithKeyStartedByKey(String key) {
        if (key == null) {
            throw new NullPointerException();
        }

        return nRemoveDocumentDataWithKeyStartedByKey(nativeHandle, key);
    }

    public void addExtraData(HashMap<String, String> data) {
        if (data == null)
            throw new NullPointerException();

        List<String> stringData = new ArrayList<String>(data.size() * 2);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            stringData.add(key);
            stringData.add(value);
        }
        String[] inputArray = stringData.toArray(new String[stringData.size()]);

        nAddExtraData(nativeHandle, inputArray);
    }

    public boolean formatRawData() {
        return nFormatRawData(nativeHandle);
    }

    public int deFormatRawData(String file) {
        if (file == null) {
            throw new NullPointerException("data");
        }

        return nDeFormatRawDataBase64(nativeHandle, file);
    }

    private native long nCreate();

    private native void nDestroy(long nativeHandle);

    private native String[] nGetDocumentData(long nativeHandle);

    private native void nAddImageData(long nativeHandle, String key, byte[] data);

    private native int nSetLicense(long nativeHandle, String license, Context context);

    private native int nGetLicenseStatus(long nativeHandle);

    private native String nGetLicenseDocument(long nativeHandle);

    private native void nAddDocumentData(long nativeHandle, String data[]);

    private native String nGetFormattedRawBase64(long nativeHandle);

    private native int nDeFormatRawDataBase64(long nativeHandle, String file);

    private native boolean nFormatRawData(long nativeHandle);

    private native int nRemoveDocumentDataWithKeyStartedByKey(long nativeHandle, String key);

    private native void nAddExtraData(long nativeHandle, String data[]);
}
