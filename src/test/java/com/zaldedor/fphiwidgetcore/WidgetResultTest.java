/*
 * Sends WidgetResult through a Parcel and back, once with every field set and once built from a
 * bare WidgetException. This checks each field after the trip and the values an empty result reads
 * back as. roundTrip writes, rewinds, rebuilds through CREATOR and recycles the parcel.
 */
package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.TemplateInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetResultTest {

    @Test
    public void aResultCrossesAParcelWhole() {
        TemplateInfo info = new TemplateInfo();
        info.setTemplateScore(0.8f);
        info.setEyeGlassesScore(0.1f);
        // The arguments are, in order: final diagnostic, template, raw template, template info,
        // liveness diagnostic, QR data, facial score diagnostic and statistics; the exception is
        // set afterwards.
        WidgetResult result = new WidgetResult(FinalDiagnostic.Ok, new byte[]{1, 2, 3}, new byte[]{4, 5},
                info, LivenessDiagnostic.LivenessDetected, "QR-42", 1, "{ }");
        result.setException(new WidgetException(WidgetExceptionType.Unknown, "camera lost"));

        WidgetResult back = roundTrip(result);

        assertArrayEquals(new byte[]{1, 2, 3}, back.getTemplate());
        assertArrayEquals(new byte[]{4, 5}, back.getTemplateRaw());
        assertEquals(0.8f, back.getTemplateInfo().getTemplateScore(), 0);
        assertEquals(0.1f, back.getTemplateInfo().getEyeGlassesScore(), 0);
        assertEquals(FinalDiagnostic.Ok, back.getFinalDiagnostic());
        assertEquals(LivenessDiagnostic.LivenessDetected, back.getLivenessDiagnostic());
        assertEquals("QR-42", back.getQRData());
        assertEquals(1, back.getFacialScoreDiagnostic());
        assertEquals("{ }", back.getStatistics());
        assertEquals(WidgetExceptionType.Unknown, back.getException().getExceptionType());
        assertEquals("camera lost", back.getException().getMessage());
    }

    @Test
    public void anExceptionWithNoTypeOrMessageComesBackAsUnknown() {
        // A WidgetException with no type or message comes back typed Unknown, with the placeholder
        // message below.
        WidgetResult back = roundTrip(new WidgetResult(new WidgetException()));

        assertEquals(WidgetExceptionType.Unknown, back.getException().getExceptionType());
        assertEquals("<Exception message was null>", back.getException().getMessage());
        assertNull(back.getTemplate());
        assertNull(back.getTemplateInfo());
        assertNull(back.getFinalDiagnostic());
        // Unlike the null template, template info and final diagnostic, the liveness diagnostic of
        // an exception-only result reads NotRated.
        assertEquals(LivenessDiagnostic.NotRated, back.getLivenessDiagnostic());
    }

    private static WidgetResult roundTrip(WidgetResult result) {
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WidgetResult back = WidgetResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return back;
    }
}
