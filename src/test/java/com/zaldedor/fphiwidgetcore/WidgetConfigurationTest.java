/*
 * Checks how FPhiWidgetBase takes its WidgetConfiguration from a Bundle under the key
 * "configuration", including the nested ExtractionConfig and the defaults used when either is
 * missing. It also checks that WidgetConfiguration crosses a Parcel with all its fields. parcelled
 * runs a Bundle through a real Parcel, so the widget reads marshalled data rather than the same
 * object.
 */
package com.zaldedor.fphiwidgetcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.ImageQualityFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationTest {

    @Test
    public void theWidgetTakesItsConfigurationAndExtractionSettingsFromItsBundle() throws ExtractorException {
        // Only two extraction settings are set here; the image quality filter is left unset and
        // reads back as Low.
        ExtractionConfig nested = new ExtractionConfig();
        nested.setCropImageDebug(false);
        nested.setCropImagePercent(2.5f);
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.setParam("isPassive", "y");
        configuration.setExtractionConfig(nested);
        Bundle bundle = new Bundle();
        bundle.putParcelable("configuration", configuration);

        FPhiWidgetBase widget = new FPhiWidgetBase(RuntimeEnvironment.getApplication(), parcelled(bundle));

        assertEquals("y", widget.getConfiguration().getParam("isPassive"));
        assertFalse(widget.getExtractionConfig().getCropImageDebug());
        assertEquals(2.5f, widget.getExtractionConfig().getCropImagePercent(), 0);
        assertEquals(ImageQualityFilter.Low, widget.getExtractionConfig().getImageQualityFilter());
    }

    @Test
    public void withoutNestedSettingsOrBundleTheDefaultsApply() throws ExtractorException {
        // With a null bundle, no parameters are set, crop debug defaults to true and the crop
        // percent to 1.7.
        FPhiWidgetBase widget = new FPhiWidgetBase(RuntimeEnvironment.getApplication(), null);

        assertNull(widget.getConfiguration().getParam("isPassive"));
        assertTrue(widget.getExtractionConfig().getCropImageDebug());
        assertEquals(1.7f, widget.getExtractionConfig().getCropImagePercent(), 0);
    }

    @Test
    public void configurationCrossesAParcelWhole() throws ExtractorException {
        // Crop debug is not set on this config, so reading it back as true shows that defaults
        // cross the parcel as well as explicit values.
        ExtractionConfig nested = new ExtractionConfig();
        nested.setImageQualityFilter(ImageQualityFilter.High);
        nested.setCropImagePercent(1.2f);
        WidgetConfiguration configuration = new WidgetConfiguration();
        configuration.setParam("mode", "Authenticate");
        configuration.setParam("livenessMode", "LIVENESS_MOVE");
        configuration.setTemplateRawOptimized(true);
        configuration.setVideoFilename("session.mp4");
        configuration.setLogImages(true);
        configuration.setExtractionConfig(nested);

        Parcel parcel = Parcel.obtain();
        configuration.writeToParcel(parcel, 0);
        // The read position has to go back to the start after writing, or createFromParcel would
        // read from the end of the data.
        parcel.setDataPosition(0);
        WidgetConfiguration back = WidgetConfiguration.CREATOR.createFromParcel(parcel);

        assertEquals("Authenticate", back.getParam("mode"));
        assertEquals("LIVENESS_MOVE", back.getParam("livenessMode"));
        assertTrue(back.isTemplateRawOptimized());
        assertEquals("session.mp4", back.getVideoFilename());
        assertTrue(back.isLogImages());
        assertEquals(ImageQualityFilter.High, back.getExtractionConfig().getImageQualityFilter());
        assertEquals(1.2f, back.getExtractionConfig().getCropImagePercent(), 0);
        assertTrue(back.getExtractionConfig().getCropImageDebug());
    }

    private static Bundle parcelled(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The widget package's class loader is passed so the Bundle can rebuild the
        // WidgetConfiguration parcelable; the parcel is recycled only after it has been read.
        Bundle back = parcel.readBundle(WidgetConfiguration.class.getClassLoader());
        parcel.recycle();
        return back;
    }
}
