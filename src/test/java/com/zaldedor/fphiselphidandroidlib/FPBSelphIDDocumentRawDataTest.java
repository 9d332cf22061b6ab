package com.zaldedor.fphiselphidandroidlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Runs in Robolectric like every test that loads the native library (one class loader per JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class FPBSelphIDDocumentRawDataTest {

    @Test
    public void licenceCheckRefusesEveryKey() {
        FPBSelphIDDocumentRawData rawData = new FPBSelphIDDocumentRawData();
        int status = rawData.setLicense("0123456789abcdefghijklmnopqrstuvwxyz", RuntimeEnvironment.getApplication());
        assertNotEquals(0, status);
        assertEquals(status, rawData.getLicenseStatus());
        assertNull(rawData.getLicenseDocument());
    }

    @Test
    public void addedDataComesBackFormattedAndReadsBackIn() {
        FPBSelphIDDocumentRawData rawData = new FPBSelphIDDocumentRawData();
        assertNull(rawData.getFormattedRawBase64());
        HashMap<String, String> document = new HashMap<>();
        document.put("Front/VIZ/FirstName", "MARÍA");
        document.put("Front/VIZ/LastName", "PÉREZ");
        document.put("Back/MRZ/Issuer", "ESP");
        rawData.addDocumentData(document);
        HashMap<String, String> extra = new HashMap<>();
        extra.put("version", "1");
        rawData.addExtraData(extra);
        HashMap<String, byte[]> images = new HashMap<>();
        images.put("DocumentFrontImage", new byte[]{(byte) 0x89, 'P', 'N', 'G', 0});
        rawData.addImageData(images);
        assertEquals(2, rawData.removeDocumentDataWithKeyStartedByKey("Front/"));
        rawData.addDocumentData(document);

        assertEquals(true, rawData.formatRawData());
        String token = rawData.getFormattedRawBase64();
        byte[] record = Base64.decode(token, Base64.DEFAULT);
        assertArrayEquals(new byte[]{'F', 'P', 'R', 'D', 1}, java.util.Arrays.copyOf(record, 5));

        FPBSelphIDDocumentRawData read = new FPBSelphIDDocumentRawData();
        assertEquals(0, read.deFormatRawData(token));
        assertEquals(document, read.getDocumentData());
        assertNotEquals(0, read.deFormatRawData("bm90IGEgcmVjb3Jk"));
        assertEquals(document, read.getDocumentData());
    }
}
