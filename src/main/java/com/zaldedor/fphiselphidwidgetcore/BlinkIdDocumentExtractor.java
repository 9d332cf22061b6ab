/*
 * Drives BlinkID recognizers over camera frames to capture one side of an identity document or
 * card, and turns each frame into images, text fields and a diagnostic. setupExtraction turns a
 * parameter map into one or more keys of the form country/version/side, each with its own
 * recognizer bundle held in a DocumentState. extract cycles through those keys frame by frame,
 * converts and optionally crops the frame, and starts an asynchronous scan on the shared
 * RecognizerRunner. When the scan ends, finishCapture lets one reader per recognizer type fill
 * shared image fields and state slots, merges them into an ExtractionResult kept per
 * country/version, and picks the diagnostic through a fixed order of checks. create must run
 * first, startExtraction before setupExtraction (which adds keys to the list startExtraction
 * creates), and setupInput before extract; destroy releases the runner and RenderScript objects.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.util.Base64;
import android.util.Log;

import com.microblink.blinkid.MicroblinkSDK;
import com.microblink.blinkid.directApi.DirectApiErrorListener;
import com.microblink.blinkid.directApi.RecognizerRunner;
import com.microblink.blinkid.entities.Entity;
import com.microblink.blinkid.entities.detectors.quad.document.DocumentDetector;
import com.microblink.blinkid.entities.detectors.quad.document.DocumentSpecification;
import com.microblink.blinkid.entities.detectors.quad.document.DocumentSpecificationPreset;
import com.microblink.blinkid.entities.processors.Processor;
import com.microblink.blinkid.entities.processors.imageReturn.ImageReturnProcessor;
import com.microblink.blinkid.entities.recognizers.Recognizer;
import com.microblink.blinkid.entities.recognizers.RecognizerBundle;
import com.microblink.blinkid.entities.recognizers.blinkbarcode.BarcodeType;
import com.microblink.blinkid.entities.recognizers.blinkbarcode.barcode.BarcodeRecognizer;
import com.microblink.blinkid.entities.recognizers.blinkbarcode.pdf417.Pdf417Recognizer;
import com.microblink.blinkid.entities.recognizers.blinkcard.BlinkCardRecognizer;
import com.microblink.blinkid.entities.recognizers.blinkid.documentface.DocumentFaceDetectorType;
import com.microblink.blinkid.entities.recognizers.blinkid.documentface.DocumentFaceRecognizer;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.AlphabetType;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.AnonymizationMode;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.BlinkIdMultiSideRecognizer;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.ClassFilter;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.CustomClassRules;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.DateResult;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.DetailedFieldType;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.DewarpedImageCallback;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.FieldType;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.StringResult;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.barcode.BarcodeDriverLicenseDetailedInfo;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.barcode.BarcodeResult;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.barcode.BarcodeVehicleClassInfo;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo.ClassInfo;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo.Country;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo.Region;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.classinfo.Type;
import com.microblink.blinkid.entities.recognizers.blinkid.generic.viz.VizResult;
import com.microblink.blinkid.entities.recognizers.blinkid.idbarcode.BarcodeElementKey;
import com.microblink.blinkid.entities.recognizers.blinkid.idbarcode.BarcodeElements;
import com.microblink.blinkid.entities.recognizers.blinkid.mrtd.MrtdRecognizer;
import com.microblink.blinkid.entities.recognizers.blinkid.mrtd.MrzResult;
import com.microblink.blinkid.entities.recognizers.classifier.ClassifierCallback;
import com.microblink.blinkid.entities.recognizers.detector.DetectorRecognizer;
import com.microblink.blinkid.entities.recognizers.templating.ProcessorGroup;
import com.microblink.blinkid.entities.recognizers.templating.TemplatingClass;
import com.microblink.blinkid.entities.recognizers.templating.dewarpPolicies.DPIBasedDewarpPolicy;
import com.microblink.blinkid.geometry.Rectangle;
import com.microblink.blinkid.hardware.orientation.Orientation;
import com.microblink.blinkid.image.Image;
import com.microblink.blinkid.licence.exception.InvalidLicenceKeyException;
import com.microblink.blinkid.metadata.MetadataCallbacks;
import com.microblink.blinkid.metadata.glare.GlareCallback;
import com.microblink.blinkid.recognition.RecognitionSuccessType;
import com.microblink.blinkid.results.date.SimpleDate;
import com.microblink.blinkid.view.recognition.ScanResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the whole capture session in instance fields that the callbacks and result readers share:
 * the current key's country, version and side, the images found in the latest frame, and the
 * classification outcome. No method synchronizes on these fields. finishCapture asserts that the
 * key the scan listener reports is still currentKey, which holds only if no other extract call
 * changed it while the scan was running.
 */
public class BlinkIdDocumentExtractor implements IFPhiDocumentExtractor {

    private static final String TAG = "<SelphID>";

    /**
     * Per-key configuration and latest results. openExtraction creates one for each new
     * country/version/side key, except that a BlinkID back key is mapped to the very instance of
     * its front key, so flags and results set while reading one side are seen when reading the
     * other.
     */
    private static class DocumentState {
        /**
         * Recognizers for this key; extract hands it to the runner with the frame, and
         * finishCapture reads each recognizer's result back from it after the scan.
         */
        private RecognizerBundle bundle;
        // results
        private MrtdRecognizer.Result mrtdResult = null;
        /**
         * These result slots, together with mrtdResult above, are cleared at the start of every
         * finishCapture and filled by the process*Result readers only when a recognizer reports a
         * usable result; finishCapture then reads them to add fields and to find which configured
         * parts are still missing.
         */
        private Pdf417Recognizer.Result pdf417Result = null;
        private BarcodeRecognizer.Result barcodeResult = null;
        private BlinkIdMultiSideRecognizer.Result blinkIdResult = null;
        private BlinkCardRecognizer.Result cardResult = null;
        // flags
        private boolean requireFace = false;
        /**
         * Each require flag, with requireFace above, is true when the matching setup string lacks
         * the word Optional; a missing required part ends the frame with its MANDATORY_*
         * diagnostic, while a missing optional part only counts toward missingOptional.
         */
        private boolean requireMrz = false;
        private boolean requirePdf417 = false;
        private boolean requireBarcode = false;
        private boolean cropEnabled = false;
        /**
         * True when the BlinkID result is mandatory for this key; the classifier callback clears
         * it when the document is reported as unsupported, so later frames can succeed without a
         * BlinkID result.
         */
        private boolean requireResult = false;
        /**
         * True when a card result is mandatory, that is when the CreditCard setup lacks Optional;
         * a missing card result then counts as a missing mandatory result.
         */
        private boolean requireDocument = false;
        // capabilities
        private boolean hasFaceRecognizer = false;
        /**
         * Capability flags, with hasFaceRecognizer above, record which recognizers were put into
         * the bundle; finishCapture checks for a missing result only for parts that were
         * configured, so an absent MRZ is ignored on a key without an MRZ recognizer.
         */
        private boolean hasMrz = false;
        private boolean hasPdf417 = false;
        private boolean hasDetector = false;
        private boolean hasBarcode = false;
        // timeout
        private long timeoutMs = 0;
        // extra
        private int sideState = -1; // -1: not resolved, 0: no back side, 1: back side expected
        /**
         * Set from an AllowAnyDocument setup containing EnforceDocumentType: a fully matched
         * document whose mapped type differs from documentType then yields DOCUMENT_NOT_EXPECTED
         * instead of being renamed to the detected preset.
         */
        private boolean enforceDocumentType = false;
        /**
         * Processor of the fallback document detector; processDetectorResult takes its raw image
         * as the dewarped document image, but only when that image is landscape.
         */
        private ImageReturnProcessor imageProcessor;
    }

    /**
     * Application context from create; needed to initialise the runner and to create RenderScript,
     * and dropped by destroy.
     */
    private Context appContext;
    /**
     * Source of configuration data: the supported lists, per-side tags and custom class rules are
     * all queried through it.
     */
    private DocumentManager documentManager;
    /**
     * DocumentState per country/version/side key. The classifier callback may replace this map
     * with one holding only the current key, after which extract and finishCapture answer
     * DOCUMENT_NOT_EXPECTED for every dropped key.
     */
    private HashMap<String, DocumentState> documentStates;
    /**
     * One ExtractionResult per country/version key, kept across frames and sides, so fields and
     * images gathered earlier stay in it and newer values overwrite entries with the same name.
     */
    private HashMap<String, ExtractionResult> resultsByKey;
    /**
     * Set by the classifier callback; when it is already true after the AllowAnyDocument key was
     * configured, setupExtraction skips the regular key. Reset whenever a new front-side BlinkID
     * recognizer is built.
     */
    private boolean classifierSupported;
    /**
     * Becomes true once a frame is accepted with a mandatory BlinkID or card result; while true,
     * openExtraction builds bundles but no longer registers new keys. Reported through
     * hasFullResetOnly and cleared by destroy or a new front-side BlinkID setup.
     */
    private boolean fullResetOnly;
    /**
     * Front-side BlinkID recognizer; while it exists, a back-side AllowAnyDocument setup reuses
     * the front key's state instead of building a second recognizer.
     */
    private BlinkIdMultiSideRecognizer blinkIdRecognizer;
    /**
     * Front-side card recognizer, put into the back side's bundle as well so both sides are read
     * by the same instance.
     */
    private BlinkCardRecognizer cardRecognizer;
    /**
     * Class rules built once in create from the DocumentManager and set on every new front-side
     * BlinkID recognizer; null when the manager lists no rules.
     */
    private CustomClassRules[] customRules;
    /**
     * Set when BlinkID classifies a document of another country or another type, cleared when a
     * matching class is seen; unlike notClassified it is not reset at the start of each frame, so
     * it lasts until a match.
     */
    private boolean notExpected;
    /**
     * Set when BlinkID reports a class whose country is NONE; reset at the start of every
     * finishCapture, so it reflects the current frame only.
     */
    private boolean notClassified;

    /**
     * Position in pendingKeys of the next key to read; extract reduces it modulo the key count
     * before use and increments it after picking the key.
     */
    private int captureIndex;
    /**
     * Timestamp of the first frame whose scan was not UNSUCCESSFUL, zero until then; it starts the
     * timeout for Uncertain BlinkID results, the timed UNCERTAIN window and the wait for optional
     * parts.
     */
    private long firstCaptureTime;
    /**
     * Timestamp of the first finished scan; when nothing has been recognised yet and
     * System.currentTimeMillis is more than 5000 past it, a failed frame stores its raw image.
     */
    private long lastCaptureTime;
    /**
     * From setupInput. When true, extract keeps cycling over the keys instead of giving up after
     * one pass, and finishCapture reports UNCERTAIN for the first 2000 after the first recognised
     * frame.
     */
    private boolean timedCapture;
    /**
     * Country/version part of the current key, e.g. ES/PresetId_alt; selects the shared
     * ExtractionResult in resultsByKey.
     */
    private String resultKey;
    /**
     * Keys in the order setupExtraction configured them, without duplicates; created empty by
     * startExtraction and set to null by resetExtraction.
     */
    private ArrayList<String> pendingKeys;
    /**
     * Key being read; set by extract before scanning and read back by the scan listener, the
     * classifier callback and finishCapture.
     */
    private String currentKey;
    /**
     * Country, version and side of the key last restored by restoreSideKey or registered by
     * openExtraction; field prefixes, image names, the class filter and finishCapture's checks all
     * read them.
     */
    private String documentCountry;
    private String documentVersion;
    private WidgetSelphIDDocumentType documentType;
    private WidgetSelphIDDocumentSide side;
    /**
     * True when the Verifications parameter contains MRZ; an MRZ that was read but not verified
     * then fails the frame with VERIFICATION_FAILED. openExtraction resets it for each new key, so
     * the last key built decides.
     */
    private boolean verifyMrz;

    /**
     * Outputs of matchClassInfo: the detected ISO alpha-2 country in upper case and the mapped
     * type, set only on a full country and type match; finishCapture then rewrites the result's
     * country, type and version from them.
     */
    private String detectedCountry;
    private WidgetSelphIDDocumentType detectedType;
    /**
     * Class name built by classKey, such as ES followed by / and the type, stored in the
     * DocumentModel field.
     */
    private String documentModel;
    /**
     * ISO alpha-3 code of the classified issuer in upper case, added as the front-side VIZ Issuer
     * field; matchClassInfo sets it without clearing it first.
     */
    private String issuerCode;
    /**
     * Flags of the latest matchClassInfo call: countryMatched is false for another country,
     * classified is false for an unclassified document or, unless the version starts with ANY,
     * another type.
     */
    private boolean countryMatched;
    private boolean classified;

    /**
     * Region of interest from setupInput, held by reference; extract grows a copy of it before
     * cropping.
     */
    private Rect cropRect;
    /**
     * Frame being processed; added as RawDocumentImage.
     */
    private Bitmap fullBitmap;
    /**
     * Bitmap actually scanned: the frame itself, or the grown region of interest cut out of it.
     */
    private Bitmap cropBitmap;
    /**
     * Dewarped document image from the BlinkID callback or from the fallback detector; third
     * choice for the document image.
     */
    private Image dewarpedImage;
    /**
     * Images found in the latest frame, all cleared before the readers run; the document image is
     * the first non-null of documentImage, fullDocumentImage, dewarpedImage and mrzDocumentImage,
     * the face faceImage before portraitImage.
     */
    private Image documentImage;
    private Image fullDocumentImage;
    private Image mrzDocumentImage;
    private Image faceImage;
    private Image portraitImage;
    private Image signatureImage;
    /**
     * Shared runner from RecognizerRunner.getSingletonInstance; both extract overloads return
     * without scanning while it is not READY.
     */
    private RecognizerRunner recognizerRunner;
    /**
     * Created on the first YUV frame together with the conversion intrinsic, then reused until
     * destroy.
     */
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
    /**
     * Frame size from setupInput; extract asserts both are positive and that a supplied bitmap has
     * this size.
     */
    private int imageWidth;
    private int imageHeight;
    private ImageRotation rotation;
    private PreCaptureCallback resultListener;
    private long captureStartTime;
    private HashMap<String, String> frontFields;
    private HashMap<String, String> backFields;
    private HashMap<String, String> frontExtras;
    private HashMap<String, String> backExtras;
    /**
     * Lines naming BlinkID's missing mandatory fields, one per field; cleared before each scan and
     * copied into result.details.
     */
    private String missingFieldsText;
    /**
     * True once more than 4000 has passed since the first recognised frame; it lets
     * processBlinkIdResult accept an Uncertain BlinkID result. Example: first frame at 1000 and
     * current at 5200 gives 4200, so true.
     */
    private boolean timeoutExceeded = false;

    /**
     * Class filter set on the BlinkID recognizer. It returns matchClassInfo's value, which is true
     * for any non-empty class whose country is not NONE, even when country or type differ from the
     * selection; the mismatch is left in countryMatched and classified.
     */
    private final ClassFilter classFilter = new ClassFilter() {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean classFilter(ClassInfo classInfo) {
            return matchClassInfo(documentCountry, documentType, classInfo);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    };

    /**
     * Receives BlinkID's report of whether the classified document is supported and adjusts the
     * session's keys accordingly.
     */
    private final ClassifierCallback classifierCallback = new ClassifierCallback() {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void onDocumentSupportStatus(boolean isSupported) {
            // Stored so that setupExtraction can stop after configuring the AllowAnyDocument key.
            classifierSupported = isSupported;
            if (isSupported) {
                // A supported document narrows the session to the current key: every other
                // configured key loses its state, so extract and finishCapture answer
                // DOCUMENT_NOT_EXPECTED for it.
                DocumentState oldState = documentStates.get(currentKey);
                assert (oldState != null);
                documentStates = new HashMap<>();
                documentStates.put(currentKey, oldState);
                Log.v(TAG, "Document supported");
            } else {
                // An unsupported document keeps all keys but lifts the need for a BlinkID result
                // on the current one.
                DocumentState state = documentStates.get(currentKey);
                assert (state != null);
                // the BlinkID result is no longer mandatory
                state.requireResult = false;
                Log.w(TAG, "Document NOT supported");
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    };

    /**
     * Stores the dewarped image BlinkID delivers into the shared dewarpedImage field.
     */
    private final DewarpedImageCallback dewarpCallback = new DewarpedImageCallback() {
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void onImageAvailable(Image image) {
            dewarpedImage = image;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    };

    /**
     * Turns MRZ filler characters into spaces and trims the ends, e.g. "JOHN<<<<" becomes "JOHN"
     * and "ANNA<MARIA" becomes "ANNA MARIA".
     */
    private String cleanMrzField(String field) {
        return field.replace("<", " ").trim();
    }

    /**
     * Accepts either a raw key or JSON text: when the text parses as a JSON object, the string
     * under "MB" is returned; otherwise, including an object without "MB" (getString throws
     * JSONException), the whole text is returned.
     */
    private String extractMbValue(String format) {
        try {
            JSONObject obj = new JSONObject(format);
            return obj.getString("MB");
        } catch (JSONException e) {
            return format;
        }
    }

    /**
     * Maps a type name from a custom rule key to the library's Type by exact, case-sensitive name.
     * Null, empty and "ANY" mean no type restriction and return null.
     */
    private Type parseClassType(String v) {
        if (v == null) {
            return null;
        } else if (v.isEmpty()) {
            return null;
        } else if (v.equals("ANY")) {
            return null;
        } else {
            switch (v) {
                case "TWIC_CARD":
                    return Type.TWIC_CARD;
                case "NON_VOTER_ID":
                    return Type.NON_VOTER_ID;
                case "SIS_ID":
                    return Type.SIS_ID;
                case "S_PASS":
                    return Type.S_PASS;
                case "TAX_ID":
                    return Type.TAX_ID;
                case "ALIEN_ID":
                    return Type.ALIEN_ID;
                case "INTERIM_HEALTH_INSURANCE_CARD":
                    return Type.INTERIM_HEALTH_INSURANCE_CARD;
                case "PROVISIONAL_DL":
                    return Type.PROVISIONAL_DL;
                case "ADDRESS_CARD":
                    return Type.ADDRESS_CARD;
                case "RECIPROCAL_HEALTH_INSURANCE_CARD":
                    return Type.RECIPROCAL_HEALTH_INSURANCE_CARD;
                case "REFUGEE_ID":
                    return Type.REFUGEE_ID;
                case "CONSULAR_VOTER_ID":
                    return Type.CONSULAR_VOTER_ID;
                case "HEALTH_INSURANCE_CARD":
                    return Type.HEALTH_INSURANCE_CARD;
                case "MULTIPURPOSE_ID":
                    return Type.MULTIPURPOSE_ID;
                case "DL_PUBLIC_SERVICES_CARD":
                    return Type.DL_PUBLIC_SERVICES_CARD;
                case "MyPolis":
                    return Type.MyPolis;
                case "MyTentera":
                    return Type.MyTentera;
                case "RESIDENT_ID":
                    return Type.RESIDENT_ID;
                case "VOTER_ID":
                    return Type.VOTER_ID;
                case "DRIVER_CARD":
                    return Type.DRIVER_CARD;
                case "WEAPON_PERMIT":
                    return Type.WEAPON_PERMIT;
                case "VEHICLE_REGISTRATION":
                    return Type.VEHICLE_REGISTRATION;
                case "MINORS_PASSPORT":
                    return Type.MINORS_PASSPORT;
                case "ASIC_CARD":
                    return Type.ASIC_CARD;
                case "PASSPORT_CARD":
                    return Type.PASSPORT_CARD;
                case "MINORS_ID":
                    return Type.MINORS_ID;
                case "SPECIAL_ID":
                    return Type.SPECIAL_ID;
                case "MILITARY_ID":
                    return Type.MILITARY_ID;
                case "EXIT_ENTRY_PERMIT":
                    return Type.EXIT_ENTRY_PERMIT;
                case "VETERAN_ID":
                    return Type.VETERAN_ID;
                case "DRIVER_QUALIFICATION_CARD":
                    return Type.DRIVER_QUALIFICATION_CARD;
                case "CITIZENSHIP_CERTIFICATE":
                    return Type.CITIZENSHIP_CERTIFICATE;
                case "DL":
                    return Type.DL;
                case "ID":
                    return Type.ID;
                case "EID":
                    return Type.EID;
                case "NONE":
                    return Type.NONE;
                case "MyPR":
                    return Type.MyPR;
                case "PASS":
                    return Type.PASS;
                case "VISA":
                    return Type.VISA;
                case "iKAD":
                    return Type.iKAD;
                case "MyKAS":
                    return Type.MyKAS;
                case "MyKad":
                    return Type.MyKad;
                case "MyKid":
                    return Type.MyKid;
                case "REFUGEE_PASSPORT":
                    return Type.REFUGEE_PASSPORT;
                case "PROFESSIONAL_DL":
                    return Type.PROFESSIONAL_DL;
                case "PROFESSIONAL_ID":
                    return Type.PROFESSIONAL_ID;
                case "FIN_CARD":
                    return Type.FIN_CARD;
                case "TEMPORARY_RESIDENCE_PERMIT":
                    return Type.TEMPORARY_RESIDENCE_PERMIT;
                case "GREEN_CARD":
                    return Type.GREEN_CARD;
                case "GLOBAL_ENTRY_CARD":
                    return Type.GLOBAL_ENTRY_CARD;
                case "WORK_PERMIT":
                    return Type.WORK_PERMIT;
                case "POSTAL_ID":
                    return Type.POSTAL_ID;
                case "NBI_CLEARANCE":
                    return Type.NBI_CLEARANCE;
                case "EMPLOYMENT_PASS":
                    return Type.EMPLOYMENT_PASS;
                case "AFGHAN_CITIZEN_CARD":
                    return Type.AFGHAN_CITIZEN_CARD;
                case "ESAAD_CARD":
                    return Type.ESAAD_CARD;
                case "ASYLUM_REQUEST":
                    return Type.ASYLUM_REQUEST;
                case "IMMIGRANT_VISA":
                    return Type.IMMIGRANT_VISA;
                case "NEXUS_CARD":
                    return Type.NEXUS_CARD;
                case "PROOF_OF_REGISTRATION":
                    return Type.PROOF_OF_REGISTRATION;
                case "MAINLAND_TRAVEL_PERMIT_TAIWAN":
                    return Type.MAINLAND_TRAVEL_PERMIT_TAIWAN;
                case "PROOF_OF_AGE_CARD":
                    return Type.PROOF_OF_AGE_CARD;
                case "MINORS_PUBLIC_SERVICES_CARD":
                    return Type.MINORS_PUBLIC_SERVICES_CARD;
                case "CONSULAR_ID":
                    return Type.CONSULAR_ID;
                case "RESIDENCE_PERMIT":
                    return Type.RESIDENCE_PERMIT;
                case "BORDER_CROSSING_CARD":
                    return Type.BORDER_CROSSING_CARD;
                case "TEMPORARY_PROTECTION_PERMIT":
                    return Type.TEMPORARY_PROTECTION_PERMIT;
                case "CONSULAR_PASSPORT":
                    return Type.CONSULAR_PASSPORT;
                case "SOCIAL_SECURITY_CARD":
                    return Type.SOCIAL_SECURITY_CARD;
                case "BIDOON_CARD":
                    return Type.BIDOON_CARD;
                case "MY_NUMBER_CARD":
                    return Type.MY_NUMBER_CARD;
                case "ALIEN_PASSPORT":
                    return Type.ALIEN_PASSPORT;
                case "PUBLIC_SERVICES_CARD":
                    return Type.PUBLIC_SERVICES_CARD;
                case "PAN_CARD":
                    return Type.PAN_CARD;
                case "TRIBAL_ID":
                    return Type.TRIBAL_ID;
                case "PASSPORT":
                    return Type.PASSPORT;
                case "UNIFORMED_SERVICES_ID":
                    return Type.UNIFORMED_SERVICES_ID;
                case "DRIVING_PRIVILEGE_CARD":
                    return Type.DRIVING_PRIVILEGE_CARD;
            }
            // Any other name throws AssertionError, and since buildCustomRules runs inside create,
            // one misspelt type in the rules stops create.
            throw new AssertionError("'" + v + "' is no a valid MBType");
        }
    }

    /**
     * Maps a region name from a rule key by exact name; null or empty means no region and returns
     * null, while "NONE" maps to Region.NONE.
     */
    private Region parseRegion(String v) {
        if (v == null) {
            return null;
        } else if (v.isEmpty()) {
            return null;
        } else {
            switch (v) {
                case "NORTH_DAKOTA":
                    return Region.NORTH_DAKOTA;
                case "NEW_YORK":
                    return Region.NEW_YORK;
                case "KANSAS":
                    return Region.KANSAS;
                case "KERALA":
                    return Region.KERALA;
                case "BANGSAMORO":
                    return Region.BANGSAMORO;
                case "SOUTH_DAKOTA":
                    return Region.SOUTH_DAKOTA;
                case "MEXICO":
                    return Region.MEXICO;
                case "NEVADA":
                    return Region.NEVADA;
                case "NEW_HAMPSHIRE":
                    return Region.NEW_HAMPSHIRE;
                case "OAXACA":
                    return Region.OAXACA;
                case "VIRGINIA":
                    return Region.VIRGINIA;
                case "OREGON":
                    return Region.OREGON;
                case "PARANA":
                    return Region.PARANA;
                case "PUEBLA":
                    return Region.PUEBLA;
                case "PUNJAB":
                    return Region.PUNJAB;
                case "QUEBEC":
                    return Region.QUEBEC;
                case "MICHOACAN":
                    return Region.MICHOACAN;
                case "NAYARIT":
                    return Region.NAYARIT;
                case "SONORA":
                    return Region.SONORA;
                case "WYOMING":
                    return Region.WYOMING;
                case "NEW_BRUNSWICK":
                    return Region.NEW_BRUNSWICK;
                case "CHIHUAHUA":
                    return Region.CHIHUAHUA;
                case "QUINTANA_ROO_SOLIDARIDAD":
                    return Region.QUINTANA_ROO_SOLIDARIDAD;
                case "INDIANA":
                    return Region.INDIANA;
                case "WISCONSIN":
                    return Region.WISCONSIN;
                case "SERGIPE":
                    return Region.SERGIPE;
                case "MADHYA_PRADESH":
                    return Region.MADHYA_PRADESH;
                case "DURANGO":
                    return Region.DURANGO;
                case "MATO_GROSSO":
                    return Region.MATO_GROSSO;
                case "GUERRERO_TLACOAPA":
                    return Region.GUERRERO_TLACOAPA;
                case "MINAS_GERAIS":
                    return Region.MINAS_GERAIS;
                case "NORTH_CAROLINA":
                    return Region.NORTH_CAROLINA;
                case "SINALOA":
                    return Region.SINALOA;
                case "BAJA_CALIFORNIA":
                    return Region.BAJA_CALIFORNIA;
                case "TAMIL_NADU":
                    return Region.TAMIL_NADU;
                case "NEW_SOUTH_WALES":
                    return Region.NEW_SOUTH_WALES;
                case "NUNAVUT":
                    return Region.NUNAVUT;
                case "CIUDAD_DE_MEXICO":
                    return Region.CIUDAD_DE_MEXICO;
                case "VERACRUZ":
                    return Region.VERACRUZ;
                case "WASHINGTON":
                    return Region.WASHINGTON;
                case "BAJA_CALIFORNIA_SUR":
                    return Region.BAJA_CALIFORNIA_SUR;
                case "NORTHWEST_TERRITORIES":
                    return Region.NORTHWEST_TERRITORIES;
                case "PENNSYLVANIA":
                    return Region.PENNSYLVANIA;
                case "JALISCO":
                    return Region.JALISCO;
                case "QUINTANA_ROO":
                    return Region.QUINTANA_ROO;
                case "AUSTRALIAN_CAPITAL_TERRITORY":
                    return Region.AUSTRALIAN_CAPITAL_TERRITORY;
                case "GUERRERO_TEPECOACUILCO":
                    return Region.GUERRERO_TEPECOACUILCO;
                case "MICHIGAN":
                    return Region.MICHIGAN;
                case "ZACATECAS":
                    return Region.ZACATECAS;
                case "TABASCO":
                    return Region.TABASCO;
                case "ARKANSAS":
                    return Region.ARKANSAS;
                case "NEW_JERSEY":
                    return Region.NEW_JERSEY;
                case "BRITISH_COLUMBIA":
                    return Region.BRITISH_COLUMBIA;
                case "GUERRERO_COCULA":
                    return Region.GUERRERO_COCULA;
                case "ILLINOIS":
                    return Region.ILLINOIS;
                case "MISSISSIPPI":
                    return Region.MISSISSIPPI;
                case "GUERRERO":
                    return Region.GUERRERO;
                case "NEW_MEXICO":
                    return Region.NEW_MEXICO;
                case "ONTARIO":
                    return Region.ONTARIO;
                case "MINNESOTA":
                    return Region.MINNESOTA;
                case "MISSOURI":
                    return Region.MISSOURI;
                case "CONNECTICUT":
                    return Region.CONNECTICUT;
                case "GUANAJUATO":
                    return Region.GUANAJUATO;
                case "NEWFOUNDLAND_AND_LABRADOR":
                    return Region.NEWFOUNDLAND_AND_LABRADOR;
                case "SOUTH_AUSTRALIA":
                    return Region.SOUTH_AUSTRALIA;
                case "ALABAMA":
                    return Region.ALABAMA;
                case "ALAGOAS":
                    return Region.ALAGOAS;
                case "ALBERTA":
                    return Region.ALBERTA;
                case "COAHUILA":
                    return Region.COAHUILA;
                case "YUCATAN":
                    return Region.YUCATAN;
                case "NORTHERN_TERRITORY":
                    return Region.NORTHERN_TERRITORY;
                case "NUEVO_LEON":
                    return Region.NUEVO_LEON;
                case "CALIFORNIA":
                    return Region.CALIFORNIA;
                case "FLORIDA":
                    return Region.FLORIDA;
                case "ARIZONA":
                    return Region.ARIZONA;
                case "IOWA":
                    return Region.IOWA;
                case "NONE":
                    return Region.NONE;
                case "OHIO":
                    return Region.OHIO;
                case "PARA":
                    return Region.PARA;
                case "UTAH":
                    return Region.UTAH;
                case "CEARA":
                    return Region.CEARA;
                case "GOIAS":
                    return Region.GOIAS;
                case "IDAHO":
                    return Region.IDAHO;
                case "MAINE":
                    return Region.MAINE;
                case "TEXAS":
                    return Region.TEXAS;
                case "YUKON":
                    return Region.YUKON;
                case "COLORADO":
                    return Region.COLORADO;
                case "GUERRERO_ACAPULCO_DE_JUAREZ":
                    return Region.GUERRERO_ACAPULCO_DE_JUAREZ;
                case "RIO_GRANDE_DO_SUL":
                    return Region.RIO_GRANDE_DO_SUL;
                case "QUINTANA_ROO_COZUMEL":
                    return Region.QUINTANA_ROO_COZUMEL;
                case "TAMAULIPAS":
                    return Region.TAMAULIPAS;
                case "NEW_YORK_CITY":
                    return Region.NEW_YORK_CITY;
                case "OKLAHOMA":
                    return Region.OKLAHOMA;
                case "TASMANIA":
                    return Region.TASMANIA;
                case "WESTERN_AUSTRALIA":
                    return Region.WESTERN_AUSTRALIA;
                case "WEST_VIRGINIA":
                    return Region.WEST_VIRGINIA;
                case "RIO_DE_JANEIRO":
                    return Region.RIO_DE_JANEIRO;
                case "NOVA_SCOTIA":
                    return Region.NOVA_SCOTIA;
                case "SASKATCHEWAN":
                    return Region.SASKATCHEWAN;
                case "PRINCE_EDWARD_ISLAND":
                    return Region.PRINCE_EDWARD_ISLAND;
                case "LOUISIANA":
                    return Region.LOUISIANA;
                case "PERNAMBUCO":
                    return Region.PERNAMBUCO;
                case "KHYBER_PAKHTUNKHWA":
                    return Region.KHYBER_PAKHTUNKHWA;
                case "GEORGIA":
                    return Region.GEORGIA;
                case "CAMPECHE":
                    return Region.CAMPECHE;
                case "SOUTH_CAROLINA":
                    return Region.SOUTH_CAROLINA;
                case "MANITOBA":
                    return Region.MANITOBA;
                case "QUERETARO":
                    return Region.QUERETARO;
                case "SANTA_CATARINA":
                    return Region.SANTA_CATARINA;
                case "KENTUCKY":
                    return Region.KENTUCKY;
                case "MARANHAO":
                    return Region.MARANHAO;
                case "TLAXCALA":
                    return Region.TLAXCALA;
                case "MARYLAND":
                    return Region.MARYLAND;
                case "RHODE_ISLAND":
                    return Region.RHODE_ISLAND;
                case "VERMONT":
                    return Region.VERMONT;
                case "GUJARAT":
                    return Region.GUJARAT;
                case "MAHARASHTRA":
                    return Region.MAHARASHTRA;
                case "DISTRICT_OF_COLUMBIA":
                    return Region.DISTRICT_OF_COLUMBIA;
                case "KARNATAKA":
                    return Region.KARNATAKA;
                case "TENNESSEE":
                    return Region.TENNESSEE;
                case "QUEENSLAND":
                    return Region.QUEENSLAND;
                case "HARYANA":
                    return Region.HARYANA;
                case "CHIAPAS":
                    return Region.CHIAPAS;
                case "DISTRITO_FEDERAL":
                    return Region.DISTRITO_FEDERAL;
                case "NEBRASKA":
                    return Region.NEBRASKA;
                case "DELAWARE":
                    return Region.DELAWARE;
                case "HIDALGO":
                    return Region.HIDALGO;
                case "SAO_PAOLO":
                    return Region.SAO_PAOLO;
                case "VICTORIA":
                    return Region.VICTORIA;
                case "AGUASCALIENTES":
                    return Region.AGUASCALIENTES;
                case "ALASKA":
                    return Region.ALASKA;
                case "MONTANA":
                    return Region.MONTANA;
                case "MORELOS":
                    return Region.MORELOS;
                case "QUINTANA_ROO_BENITO_JUAREZ":
                    return Region.QUINTANA_ROO_BENITO_JUAREZ;
                case "GUERRERO_JUCHITAN":
                    return Region.GUERRERO_JUCHITAN;
                case "SAN_LUIS_POTOSI":
                    return Region.SAN_LUIS_POTOSI;
                case "COLIMA":
                    return Region.COLIMA;
                case "MASSACHUSETTS":
                    return Region.MASSACHUSETTS;
                case "ANDHRA_PRADESH":
                    return Region.ANDHRA_PRADESH;
                case "HAWAII":
                    return Region.HAWAII;
            }
            // Unknown region names throw AssertionError, aborting rule building.
            throw new AssertionError("'" + v + "' is no a valid MBRegion");
        }
    }

    /**
     * Maps a country from a rule key by its enum name such as USA or SPAIN, not by ISO code; null,
     * empty and "ALL" return null, meaning any country.
     */
    private Country parseCountry(String v) {
        if (v == null) {
            return null;
        } else if (v.isEmpty()) {
            return null;
        } else if (v.equals("ALL")) {
            return null;
        } else {
            switch (v) {
                case "AFGHANISTAN":
                    return Country.AFGHANISTAN;
                case "ALAND_ISLANDS":
                    return Country.ALAND_ISLANDS;
                case "ALBANIA":
                    return Country.ALBANIA;
                case "ALGERIA":
                    return Country.ALGERIA;
                case "AMERICAN_SAMOA":
                    return Country.AMERICAN_SAMOA;
                case "ANDORRA":
                    return Country.ANDORRA;
                case "ANGOLA":
                    return Country.ANGOLA;
                case "ANGUILLA":
                    return Country.ANGUILLA;
                case "ANTARCTICA":
                    return Country.ANTARCTICA;
                case "ANTIGUA_AND_BARBUDA":
                    return Country.ANTIGUA_AND_BARBUDA;
                case "ARGENTINA":
                    return Country.ARGENTINA;
                case "ARMENIA":
                    return Country.ARMENIA;
                case "ARUBA":
                    return Country.ARUBA;
                case "AUSTRALIA":
                    return Country.AUSTRALIA;
                case "AUSTRIA":
                    return Country.AUSTRIA;
                case "AZERBAIJAN":
                    return Country.AZERBAIJAN;
                case "BAHAMAS":
                    return Country.BAHAMAS;
                case "BAHRAIN":
                    return Country.BAHRAIN;
                case "BAILIWICK_OF_GUERNSEY":
                    return Country.BAILIWICK_OF_GUERNSEY;
                case "BAILIWICK_OF_JERSEY":
                    return Country.BAILIWICK_OF_JERSEY;
                case "BANGLADESH":
                    return Country.BANGLADESH;
                case "BARBADOS":
                    return Country.BARBADOS;
                case "BELARUS":
                    return Country.BELARUS;
                case "BELGIUM":
                    return Country.BELGIUM;
                case "BELIZE":
                    return Country.BELIZE;
                case "BENIN":
                    return Country.BENIN;
                case "BERMUDA":
                    return Country.BERMUDA;
                case "BHUTAN":
                    return Country.BHUTAN;
                case "BOLIVIA":
                    return Country.BOLIVIA;
                case "BONAIRE_SAINT_EUSTATIUS_AND_SABA":
                    return Country.BONAIRE_SAINT_EUSTATIUS_AND_SABA;
                case "BOSNIA_AND_HERZEGOVINA":
                    return Country.BOSNIA_AND_HERZEGOVINA;
                case "BOTSWANA":
                    return Country.BOTSWANA;
                case "BOUVET_ISLAND":
                    return Country.BOUVET_ISLAND;
                case "BRAZIL":
                    return Country.BRAZIL;
                case "BRITISH_INDIAN_OCEAN_TERRITORY":
                    return Country.BRITISH_INDIAN_OCEAN_TERRITORY;
                case "BRUNEI":
                    return Country.BRUNEI;
                case "BULGARIA":
                    return Country.BULGARIA;
                case "BURKINA_FASO":
                    return Country.BURKINA_FASO;
                case "BURUNDI":
                    return Country.BURUNDI;
                case "CAMBODIA":
                    return Country.CAMBODIA;
                case "CAMEROON":
                    return Country.CAMEROON;
                case "CANADA":
                    return Country.CANADA;
                case "CAPE_VERDE":
                    return Country.CAPE_VERDE;
                case "CARIBBEAN_NETHERLANDS":
                    return Country.CARIBBEAN_NETHERLANDS;
                case "CAYMAN_ISLANDS":
                    return Country.CAYMAN_ISLANDS;
                case "CENTRAL_AFRICAN_REPUBLIC":
                    return Country.CENTRAL_AFRICAN_REPUBLIC;
                case "CHAD":
                    return Country.CHAD;
                case "CHILE":
                    return Country.CHILE;
                case "CHINA":
                    return Country.CHINA;
                case "CHRISTMAS_ISLAND":
                    return Country.CHRISTMAS_ISLAND;
                case "COCOS_ISLANDS":
                    return Country.COCOS_ISLANDS;
                case "COLOMBIA":
                    return Country.COLOMBIA;
                case "COMOROS":
                    return Country.COMOROS;
                case "CONGO":
                    return Country.CONGO;
                case "COOK_ISLANDS":
                    return Country.COOK_ISLANDS;
                case "COSTA_RICA":
                    return Country.COSTA_RICA;
                case "CROATIA":
                    return Country.CROATIA;
                case "CUBA":
                    return Country.CUBA;
                case "CURACAO":
                    return Country.CURACAO;
                case "CYPRUS":
                    return Country.CYPRUS;
                case "CZECHIA":
                    return Country.CZECHIA;
                case "DEMOCRATIC_REPUBLIC_OF_THE_CONGO":
                    return Country.DEMOCRATIC_REPUBLIC_OF_THE_CONGO;
                case "DENMARK":
                    return Country.DENMARK;
                case "DJIBOUTI":
                    return Country.DJIBOUTI;
                case "DOMINICA":
                    return Country.DOMINICA;
                case "DOMINICAN_REPUBLIC":
                    return Country.DOMINICAN_REPUBLIC;
                case "EAST_TIMOR":
                    return Country.EAST_TIMOR;
                case "ECUADOR":
                    return Country.ECUADOR;
                case "EGYPT":
                    return Country.EGYPT;
                case "EL_SALVADOR":
                    return Country.EL_SALVADOR;
                case "EQUATORIAL_GUINEA":
                    return Country.EQUATORIAL_GUINEA;
                case "ERITREA":
                    return Country.ERITREA;
                case "ESTONIA":
                    return Country.ESTONIA;
                case "ESWATINI":
                    return Country.ESWATINI;
                case "ETHIOPIA":
                    return Country.ETHIOPIA;
                case "EUROPEAN_UNION":
                    return Country.EUROPEAN_UNION;
                case "FALKLAND_ISLANDS":
                    return Country.FALKLAND_ISLANDS;
                case "FAROE_ISLANDS":
                    return Country.FAROE_ISLANDS;
                case "FEDERATED_STATES_OF_MICRONESIA":
                    return Country.FEDERATED_STATES_OF_MICRONESIA;
                case "FIJI":
                    return Country.FIJI;
                case "FINLAND":
                    return Country.FINLAND;
                case "FRANCE":
                    return Country.FRANCE;
                case "FRENCH_GUIANA":
                    return Country.FRENCH_GUIANA;
                case "FRENCH_POLYNESIA":
                    return Country.FRENCH_POLYNESIA;
                case "FRENCH_SOUTHERN_TERRITORIES":
                    return Country.FRENCH_SOUTHERN_TERRITORIES;
                case "GABON":
                    return Country.GABON;
                case "GAMBIA":
                    return Country.GAMBIA;
                case "GEORGIA":
                    return Country.GEORGIA;
                case "GERMANY":
                    return Country.GERMANY;
                case "GHANA":
                    return Country.GHANA;
                case "GIBRALTAR":
                    return Country.GIBRALTAR;
                case "GREECE":
                    return Country.GREECE;
                case "GREENLAND":
                    return Country.GREENLAND;
                case "GRENADA":
                    return Country.GRENADA;
                case "GUADELOUPE":
                    return Country.GUADELOUPE;
                case "GUAM":
                    return Country.GUAM;
                case "GUATEMALA":
                    return Country.GUATEMALA;
                case "GUINEA":
                    return Country.GUINEA;
                case "GUINEA_BISSAU":
                    return Country.GUINEA_BISSAU;
                case "GUYANA":
                    return Country.GUYANA;
                case "HAITI":
                    return Country.HAITI;
                case "HEARD_ISLAND_AND_MCDONALD_ISLANDS":
                    return Country.HEARD_ISLAND_AND_MCDONALD_ISLANDS;
                case "HONDURAS":
                    return Country.HONDURAS;
                case "HONG_KONG":
                    return Country.HONG_KONG;
                case "HUNGARY":
                    return Country.HUNGARY;
                case "ICELAND":
                    return Country.ICELAND;
                case "INDIA":
                    return Country.INDIA;
                case "INDONESIA":
                    return Country.INDONESIA;
                case "IRAN":
                    return Country.IRAN;
                case "IRAQ":
                    return Country.IRAQ;
                case "IRELAND":
                    return Country.IRELAND;
                case "ISLE_OF_MAN":
                    return Country.ISLE_OF_MAN;
                case "ISRAEL":
                    return Country.ISRAEL;
                case "ITALY":
                    return Country.ITALY;
                case "IVORY_COAST":
                    return Country.IVORY_COAST;
                case "JAMAICA":
                    return Country.JAMAICA;
                case "JAPAN":
                    return Country.JAPAN;
                case "JORDAN":
                    return Country.JORDAN;
                case "KAZAKHSTAN":
                    return Country.KAZAKHSTAN;
                case "KENYA":
                    return Country.KENYA;
                case "KIRIBATI":
                    return Country.KIRIBATI;
                case "KOSOVO":
                    return Country.KOSOVO;
                case "KUWAIT":
                    return Country.KUWAIT;
                case "KYRGYZSTAN":
                    return Country.KYRGYZSTAN;
                case "LAOS":
                    return Country.LAOS;
                case "LATVIA":
                    return Country.LATVIA;
                case "LEBANON":
                    return Country.LEBANON;
                case "LESOTHO":
                    return Country.LESOTHO;
                case "LIBERIA":
                    return Country.LIBERIA;
                case "LIBYA":
                    return Country.LIBYA;
                case "LIECHTENSTEIN":
                    return Country.LIECHTENSTEIN;
                case "LITHUANIA":
                    return Country.LITHUANIA;
                case "LUXEMBOURG":
                    return Country.LUXEMBOURG;
                case "MACAU":
                    return Country.MACAU;
                case "MADAGASCAR":
                    return Country.MADAGASCAR;
                case "MALAWI":
                    return Country.MALAWI;
                case "MALAYSIA":
                    return Country.MALAYSIA;
                case "MALDIVES":
                    return Country.MALDIVES;
                case "MALI":
                    return Country.MALI;
                case "MALTA":
                    return Country.MALTA;
                case "MARSHALL_ISLANDS":
                    return Country.MARSHALL_ISLANDS;
                case "MARTINIQUE":
                    return Country.MARTINIQUE;
                case "MAURITANIA":
                    return Country.MAURITANIA;
                case "MAURITIUS":
                    return Country.MAURITIUS;
                case "MAYOTTE":
                    return Country.MAYOTTE;
                case "MEXICO":
                    return Country.MEXICO;
                case "MOLDOVA":
                    return Country.MOLDOVA;
                case "MONACO":
                    return Country.MONACO;
                case "MONGOLIA":
                    return Country.MONGOLIA;
                case "MONTENEGRO":
                    return Country.MONTENEGRO;
                case "MONTSERRAT":
                    return Country.MONTSERRAT;
                case "MOROCCO":
                    return Country.MOROCCO;
                case "MOZAMBIQUE":
                    return Country.MOZAMBIQUE;
                case "MYANMAR":
                    return Country.MYANMAR;
                case "NAMIBIA":
                    return Country.NAMIBIA;
                case "NAURU":
                    return Country.NAURU;
                case "NEPAL":
                    return Country.NEPAL;
                case "NETHERLANDS":
                    return Country.NETHERLANDS;
                case "NEW_CALEDONIA":
                    return Country.NEW_CALEDONIA;
                case "NEW_ZEALAND":
                    return Country.NEW_ZEALAND;
                case "NICARAGUA":
                    return Country.NICARAGUA;
                case "NIGER":
                    return Country.NIGER;
                case "NIGERIA":
                    return Country.NIGERIA;
                case "NIUE":
                    return Country.NIUE;
                case "NORFOLK_ISLAND":
                    return Country.NORFOLK_ISLAND;
                case "NORTH_KOREA":
                    return Country.NORTH_KOREA;
                case "NORTHERN_CYPRUS":
                    return Country.NORTHERN_CYPRUS;
                case "NORTHERN_MARIANA_ISLANDS":
                    return Country.NORTHERN_MARIANA_ISLANDS;
                case "NORTH_MACEDONIA":
                    return Country.NORTH_MACEDONIA;
                case "NORWAY":
                    return Country.NORWAY;
                case "OMAN":
                    return Country.OMAN;
                case "PAKISTAN":
                    return Country.PAKISTAN;
                case "PALAU":
                    return Country.PALAU;
                case "PALESTINE":
                    return Country.PALESTINE;
                case "PANAMA":
                    return Country.PANAMA;
                case "PAPUA_NEW_GUINEA":
                    return Country.PAPUA_NEW_GUINEA;
                case "PARAGUAY":
                    return Country.PARAGUAY;
                case "PERU":
                    return Country.PERU;
                case "PHILIPPINES":
                    return Country.PHILIPPINES;
                case "PITCAIRN":
                    return Country.PITCAIRN;
                case "POLAND":
                    return Country.POLAND;
                case "PORTUGAL":
                    return Country.PORTUGAL;
                case "PUERTO_RICO":
                    return Country.PUERTO_RICO;
                case "QATAR":
                    return Country.QATAR;
                case "REUNION":
                    return Country.REUNION;
                case "ROMANIA":
                    return Country.ROMANIA;
                case "RUSSIA":
                    return Country.RUSSIA;
                case "RWANDA":
                    return Country.RWANDA;
                case "SAINT_BARTHELEMY":
                    return Country.SAINT_BARTHELEMY;
                case "SAINT_HELENA_ASCENSION_AND_TRISTIAN_DA_CUNHA":
                    return Country.SAINT_HELENA_ASCENSION_AND_TRISTIAN_DA_CUNHA;
                case "SAINT_KITTS_AND_NEVIS":
                    return Country.SAINT_KITTS_AND_NEVIS;
                case "SAINT_LUCIA":
                    return Country.SAINT_LUCIA;
                case "SAINT_MARTIN":
                    return Country.SAINT_MARTIN;
                case "SAINT_PIERRE_AND_MIQUELON":
                    return Country.SAINT_PIERRE_AND_MIQUELON;
                case "SAINT_VINCENT_AND_THE_GRENADINES":
                    return Country.SAINT_VINCENT_AND_THE_GRENADINES;
                case "SAN_MARINO":
                    return Country.SAN_MARINO;
                case "SAO_TOME_AND_PRINCIPE":
                    return Country.SAO_TOME_AND_PRINCIPE;
                case "SAUDI_ARABIA":
                    return Country.SAUDI_ARABIA;
                case "SCHENGEN_AREA":
                    return Country.SCHENGEN_AREA;
                case "SENEGAL":
                    return Country.SENEGAL;
                case "SERBIA":
                    return Country.SERBIA;
                case "SEYCHELLES":
                    return Country.SEYCHELLES;
                case "SIERRA_LEONE":
                    return Country.SIERRA_LEONE;
                case "SINGAPORE":
                    return Country.SINGAPORE;
                case "SINT_MAARTEN":
                    return Country.SINT_MAARTEN;
                case "SLOVAKIA":
                    return Country.SLOVAKIA;
                case "SLOVENIA":
                    return Country.SLOVENIA;
                case "SOLOMON_ISLANDS":
                    return Country.SOLOMON_ISLANDS;
                case "SOMALIA":
                    return Country.SOMALIA;
                case "SOUTH_AFRICA":
                    return Country.SOUTH_AFRICA;
                case "SOUTH_GEORGIA_AND_THE_SOUTH_SANDWICH_ISLANDS":
                    return Country.SOUTH_GEORGIA_AND_THE_SOUTH_SANDWICH_ISLANDS;
                case "SOUTH_KOREA":
                    return Country.SOUTH_KOREA;
                case "SOUTH_SUDAN":
                    return Country.SOUTH_SUDAN;
                case "SPAIN":
                    return Country.SPAIN;
                case "SRI_LANKA":
                    return Country.SRI_LANKA;
                case "SUDAN":
                    return Country.SUDAN;
                case "SURINAME":
                    return Country.SURINAME;
                case "SVALBARD_AND_JAN_MAYEN":
                    return Country.SVALBARD_AND_JAN_MAYEN;
                case "SWEDEN":
                    return Country.SWEDEN;
                case "SWITZERLAND":
                    return Country.SWITZERLAND;
                case "SYRIA":
                    return Country.SYRIA;
                case "TAIWAN":
                    return Country.TAIWAN;
                case "TAJIKISTAN":
                    return Country.TAJIKISTAN;
                case "TANZANIA":
                    return Country.TANZANIA;
                case "THAILAND":
                    return Country.THAILAND;
                case "TOGO":
                    return Country.TOGO;
                case "TOKELAU":
                    return Country.TOKELAU;
                case "TONGA":
                    return Country.TONGA;
                case "TRINIDAD_AND_TOBAGO":
                    return Country.TRINIDAD_AND_TOBAGO;
                case "TUNISIA":
                    return Country.TUNISIA;
                case "TURKEY":
                    return Country.TURKEY;
                case "TURKMENISTAN":
                    return Country.TURKMENISTAN;
                case "TURKS_AND_CAICOS_ISLANDS":
                    return Country.TURKS_AND_CAICOS_ISLANDS;
                case "TUVALU":
                    return Country.TUVALU;
                case "UGANDA":
                    return Country.UGANDA;
                case "UK":
                    return Country.UK;
                case "UAE":
                    return Country.UAE;
                case "USA":
                    return Country.USA;
                case "UKRAINE":
                    return Country.UKRAINE;
                case "UNITED_STATES_MINOR_OUTLYING_ISLANDS":
                    return Country.UNITED_STATES_MINOR_OUTLYING_ISLANDS;
                case "URUGUAY":
                    return Country.URUGUAY;
                case "UZBEKISTAN":
                    return Country.UZBEKISTAN;
                case "VANUATU":
                    return Country.VANUATU;
                case "VATICAN_CITY":
                    return Country.VATICAN_CITY;
                case "VENEZUELA":
                    return Country.VENEZUELA;
                case "VIETNAM":
                    return Country.VIETNAM;
                case "VIRGIN_ISLANDS_BRITISH":
                    return Country.VIRGIN_ISLANDS_BRITISH;
                case "VIRGIN_ISLANDS_US":
                    return Country.VIRGIN_ISLANDS_US;
                case "WALLIS_AND_FUTUNA":
                    return Country.WALLIS_AND_FUTUNA;
                case "WESTERN_SAHARA":
                    return Country.WESTERN_SAHARA;
                case "YEMEN":
                    return Country.YEMEN;
                case "YUGOSLAVIA":
                    return Country.YUGOSLAVIA;
                case "ZAMBIA":
                    return Country.ZAMBIA;
                case "ZIMBABWE":
                    return Country.ZIMBABWE;
                case "NONE":
                    return Country.NONE;
            }
            // Any other text, an ISO code like "ES" included, throws AssertionError.
            throw new AssertionError("'" + v + "' is no a valid MBCountry");
        }
    }

    /**
     * Maps a field name from a rule's field list to FieldType by exact name; null and empty return
     * null, which buildCustomRules skips instead of adding.
     */
    private FieldType parseFieldType(String v) {
        if (v == null) {
            return null;
        } else if (v.isEmpty()) {
            return null;
        } else {
            switch (v) {
                case "DocumentAdditionalNumber":
                    return FieldType.DocumentAdditionalNumber;
                case "AdditionalNameInformation":
                    return FieldType.AdditionalNameInformation;
                case "FirstName":
                    return FieldType.FirstName;
                case "LastName":
                    return FieldType.LastName;
                case "Sex":
                    return FieldType.Sex;
                case "DateOfBirth":
                    return FieldType.DateOfBirth;
                case "Nationality":
                    return FieldType.Nationality;
                case "DateOfExpiry":
                    return FieldType.DateOfExpiry;
                case "DocumentNumber":
                    return FieldType.DocumentNumber;
                case "PersonalIdNumber":
                    return FieldType.PersonalIdNumber;
                case "FullName":
                    return FieldType.FullName;
                case "MothersName":
                    return FieldType.MothersName;
                case "Address":
                    return FieldType.Address;
                case "Mrz":
                    return FieldType.Mrz;
                case "IssuingAuthority":
                    return FieldType.IssuingAuthority;
                case "DateOfIssue":
                    return FieldType.DateOfIssue;
                case "PlaceOfBirth":
                    return FieldType.PlaceOfBirth;
                case "VehicleClass":
                    return FieldType.VehicleClass;
                case "Profession":
                    return FieldType.Profession;
                case "LocalizedName":
                    return FieldType.LocalizedName;
                case "ResidentialStatus":
                    return FieldType.ResidentialStatus;
                case "Employer":
                    return FieldType.Employer;
                case "FathersName":
                    return FieldType.FathersName;
                case "Race":
                    return FieldType.Race;
                case "Religion":
                    return FieldType.Religion;
                case "DocumentSubtype":
                    return FieldType.DocumentSubtype;
                case "ClassEffectiveDate":
                    return FieldType.ClassEffectiveDate;
                case "ClassExpiryDate":
                    return FieldType.ClassExpiryDate;
                case "LicenceType":
                    return FieldType.LicenceType;
                case "VehicleType":
                    return FieldType.VehicleType;
                case "EligibilityCategory":
                    return FieldType.EligibilityCategory;
                case "DependentFullName":
                    return FieldType.DependentFullName;
                case "DependentDateOfBirth":
                    return FieldType.DependentDateOfBirth;
                case "DependentDocumentNumber":
                    return FieldType.DependentDocumentNumber;
                case "DependentSex":
                    return FieldType.DependentSex;
                case "MaritalStatus":
                    return FieldType.MaritalStatus;
                case "ManufacturingYear":
                    return FieldType.ManufacturingYear;
                case "DocumentOptionalAdditionalNumber":
                    return FieldType.DocumentOptionalAdditionalNumber;
                case "ResidencePermitType":
                    return FieldType.ResidencePermitType;
                case "Conditions":
                    return FieldType.Conditions;
                case "AdditionalPersonalIdNumber":
                    return FieldType.AdditionalPersonalIdNumber;
                case "AdditionalOptionalAddressInformation":
                    return FieldType.AdditionalOptionalAddressInformation;
                case "BloodType":
                    return FieldType.BloodType;
                case "VisaType":
                    return FieldType.VisaType;
                case "Remarks":
                    return FieldType.Remarks;
                case "Endorsements":
                    return FieldType.Endorsements;
                case "Sponsor":
                    return FieldType.Sponsor;
                case "Restrictions":
                    return FieldType.Restrictions;
                case "SpecificDocumentValidity":
                    return FieldType.SpecificDocumentValidity;
                case "AdditionalAddressInformation":
                    return FieldType.AdditionalAddressInformation;
            }
            // Unknown field names throw AssertionError, aborting rule building.
            throw new AssertionError("'" + v + "' is no a valid MBFieldType");
        }
    }

    /**
     * Maps an alphabet suffix of a rule field; no suffix (null) or an empty one defaults to Latin,
     * other unknown names throw.
     */
    private AlphabetType parseAlphabet(String v) {
        if (v == null) {
            return AlphabetType.Latin;
        } else if (v.isEmpty()) {
            return AlphabetType.Latin;
        } else {
            switch (v) {
                case "Latin":
                    return AlphabetType.Latin;
                case "Cyrillic":
                    return AlphabetType.Cyrillic;
                case "Arabic":
                    return AlphabetType.Arabic;
                case "Greek":
                    return AlphabetType.Greek;
            }
            throw new AssertionError("'" + v + "' is no a valid MBAlphabetType");
        }
    }

    /**
     * Reads the document-face recognizer's result. For a Valid result the full document image is
     * kept only when landscape (width greater than height) and the face image whenever present;
     * true is returned only when both were found. The images stay in fullDocumentImage and
     * portraitImage even when false is returned.
     */
    private boolean processFaceResult(Entity.Result result, DocumentState state) {
        DocumentFaceRecognizer.Result dfResult = (DocumentFaceRecognizer.Result) result;
        boolean found1 = false;
        boolean found2 = false;
        Bitmap bitmap;
        if (dfResult.getResultState() == Recognizer.Result.State.Valid) {
            // The image is turned into a bitmap only to read its dimensions; the Image itself is
            // what gets stored.
            if (dfResult.getFullDocumentImage() != null)
                bitmap = dfResult.getFullDocumentImage().convertToBitmap();
            else
                bitmap = null;
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                if (width > height) {
                    found1 = true;
                    fullDocumentImage = dfResult.getFullDocumentImage();
                    Log.d(TAG, "Document Image (" + width + "x" + height + ")");
                } else {
                    Log.d(TAG, "Face: Wrong dimensions in Document Image");
                }
            }
            Image im = dfResult.getFaceImage();
            if (im != null) {
                found2 = true;
                portraitImage = dfResult.getFaceImage();
                Log.d(TAG, "Face Image (" + im.getWidth() + "x" + im.getHeight() + ")");
            }
            if (found1 && found2) {
                Log.d(TAG, "- DocumentFaceRecognizer");
                return true;
            }
        }
        Log.v(TAG, "Face result: " + dfResult.getResultState().toString());
        return false;
    }

    /**
     * Any non-Empty MRZ result contributes its full document image to mrzDocumentImage, even when
     * not yet Valid; only a Valid result is stored in state.mrtdResult and returns true. An
     * unparsed MRZ is still accepted and logged, since openExtraction allows unparsed results
     * unless the setup asks for Parsed.
     */
    private boolean processMrtdResult(Entity.Result result, DocumentState state) {
        MrtdRecognizer.Result mrtdResult = (MrtdRecognizer.Result) result;
        if (mrtdResult.getResultState() != Recognizer.Result.State.Empty) {
            if (mrtdResult.getFullDocumentImage() != null) {
                mrzDocumentImage = mrtdResult.getFullDocumentImage();
                Log.d(TAG, "Document Image (" +
                        mrzDocumentImage.getWidth() + "x" +
                        mrzDocumentImage.getHeight() + ")");
            }
            if (mrtdResult.getResultState() == Recognizer.Result.State.Valid) {
                state.mrtdResult = mrtdResult;
                Log.d(TAG, "- MrtdRecognizer");
                if (!mrtdResult.getMrzResult().isMrzParsed())
                    Log.i(TAG, "MRZ Not parsed");
                return true;
            }
        }
        Log.v(TAG, "MRZ result: " + mrtdResult.getResultState().toString());
        return false;
    }

    /**
     * For a Valid detection, takes the raw image of this key's ImageReturnProcessor when that
     * processor's own result is Valid; a portrait-shaped image is rejected, so the dewarped
     * document is always landscape.
     */
    private boolean processDetectorResult(Entity.Result result, DocumentState state) {
        DetectorRecognizer.Result detResult = (DetectorRecognizer.Result) result;
        if (detResult.getResultState() == Recognizer.Result.State.Valid) {
            ImageReturnProcessor processor = state.imageProcessor;
            if (processor != null) {
                if (processor.getResult().getResultState() == Processor.Result.State.Valid) {
                    Image im = processor.getResult().getRawImage();
                    if (im != null) {
                        int width = im.getWidth();
                        int height = im.getHeight();
                        if (width > height) {
                            dewarpedImage = processor.getResult().getRawImage();
                            Log.d(TAG, "Document Image (" + dewarpedImage.getWidth() + "x" + dewarpedImage.getHeight() + ")");
                            Log.d(TAG, "- DetectorRecognizer");
                            return true;
                        } else {
                            Log.d(TAG, "DD: Wrong dimensions in Document Image");
                        }
                    } else {
                        Log.d(TAG, "DD: Image is null");
                    }
                }
            }
        }
        Log.v(TAG, "Document result: " + detResult.getResultState().toString());
        return false;
    }

    /**
     * Keeps a Valid PDF417 result in the key's state; any other state is only logged and leaves
     * the slot empty.
     */
    private boolean processPdf417Result(Entity.Result result, DocumentState state) {
        Pdf417Recognizer.Result pdfResult = (Pdf417Recognizer.Result) result;
        if (pdfResult.getResultState() == Recognizer.Result.State.Valid) {
            state.pdf417Result = pdfResult;
            Log.d(TAG, "- Pdf417Recognizer");
            return true;
        } else {
            Log.v(TAG, "PDF417 result: " + pdfResult.getResultState().toString());
            return false;
        }
    }

    /**
     * Keeps a Valid barcode result in the key's state; any other state is only logged.
     */
    private boolean processBarcodeResult(Entity.Result result, DocumentState state) {
        BarcodeRecognizer.Result brResult = (BarcodeRecognizer.Result) result;
        if (brResult.getResultState() == Recognizer.Result.State.Valid) {
            state.barcodeResult = brResult;
            Log.d(TAG, "- BarcodeRecognizer");
            return true;
        } else {
            Log.v(TAG, "Barcode result: " + brResult.getResultState().toString());
            return false;
        }
    }

    /**
     * Reads the multi-side BlinkID result for the current side. It first collects the side's
     * missing mandatory fields, then, for an acceptable state, classifies the class info and, on a
     * full match, records images and whether a back side follows. The result is stored in
     * state.blinkIdResult only when the needed images exist: the front image on the front side, or
     * both the back image and a face on the back side.
     */
    private boolean processBlinkIdResult(Entity.Result result, DocumentState state) {
        BlinkIdMultiSideRecognizer.Result brResult = (BlinkIdMultiSideRecognizer.Result) result;
        FieldType[] fields;
        if (side == WidgetSelphIDDocumentSide.DSFront)
            fields = brResult.getFrontAdditionalProcessingInfo().getMissingMandatoryFields();
        else {
            assert (side == WidgetSelphIDDocumentSide.DSBack);
            fields = brResult.getBackAdditionalProcessingInfo().getMissingMandatoryFields();
        }
        // Builds lines such as "Field 'DateOfBirth' missing"; missingFieldsText keeps its earlier
        // value when nothing is missing, and extract clears it before each scan.
        StringBuilder fieldsText = new StringBuilder(512);
        if (fields != null) {
            for (FieldType field : fields)
                fieldsText.append("Field '").append(field.name()).append("' missing\n");
        }
        if (fieldsText.length() > 0)
            missingFieldsText = fieldsText.toString();
        // Acceptable states: Valid, StageValid (one side finished), or Uncertain once
        // timeoutExceeded, that is after more than 4000 since the first recognised frame.
        if ((brResult.getResultState() == Recognizer.Result.State.Valid) ||
                ((brResult.getResultState() == Recognizer.Result.State.Uncertain) && timeoutExceeded) ||
                (brResult.getResultState() == Recognizer.Result.State.StageValid)) {
            ClassInfo info = brResult.getClassInfo();
            // Called for its side effects: it refreshes countryMatched, classified,
            // detectedCountry, detectedType, documentModel and issuerCode from this result's
            // class.
            matchClassInfo(documentCountry, documentType, info);
            if (countryMatched && classified) {
                notExpected = false;
                // sideState later decides hasBackSide: 1 when a StageValid front means a back side
                // follows, 0 otherwise, including a Valid front whose back was skipped as
                // unsupported.
                state.sideState = 0;
                if (brResult.getResultState() == Recognizer.Result.State.Uncertain) {
                    // Keep capturing
                    state.sideState = 0;
                } else if (brResult.getResultState() == Recognizer.Result.State.StageValid) {
                    // Switch to back
                    if (side == WidgetSelphIDDocumentSide.DSFront)
                        state.sideState = 1;
                } else if (brResult.getResultState() == Recognizer.Result.State.Valid) {
                    if (side == WidgetSelphIDDocumentSide.DSFront) {
                        Log.i(TAG, "Skipping unsupported back");
                    }
                }
                // found1 and found2 mark the side's own full image, found3 a face image; the
                // signature image is stored when present but never required.
                boolean found1 = false;
                boolean found2 = false;
                boolean found3 = false;
                if (side == WidgetSelphIDDocumentSide.DSFront) {
                    Image im = brResult.getFullDocumentFrontImage();
                    if (im != null) {
                        found1 = true;
                        documentImage = im;
                        Log.d(TAG, "Document Image (" + documentImage.getWidth() + "x" + documentImage.getHeight() + ")");
                    }
                } else {
                    assert (side == WidgetSelphIDDocumentSide.DSBack);
                    Image im = brResult.getFullDocumentBackImage();
                    if (im != null) {
                        found2 = true;
                        documentImage = im;
                        Log.d(TAG, "Document Image (" + documentImage.getWidth() + "x" + documentImage.getHeight() + ")");
                    }
                }
                {
                    Image im = brResult.getFaceImage();
                    if (im != null) {
                        found3 = true;
                        faceImage = im;
                        Log.d(TAG, "Face Image (" + faceImage.getWidth() + "x" + faceImage.getHeight() + ")");
                    }
                }
                {
                    Image im = brResult.getSignatureImage();
                    if (im != null) {
                        signatureImage = im;
                        Log.d(TAG, "Signature Image (" + signatureImage.getWidth() + "x" + signatureImage.getHeight() + ")");
                    }
                }
                assert (side == WidgetSelphIDDocumentSide.DSFront || side == WidgetSelphIDDocumentSide.DSBack);
                // Front needs only its own image; back needs its image and a face.
                if (found1 || (found2 && found3)) {
                    state.blinkIdResult = brResult;
                    Log.d(TAG, "- BlinkIdMultiSideRecognizer");
                    return true;
                }
            } else {
                // A class with a real country that failed the match marks an unexpected document;
                // a class with country NONE marks an unclassified one. Both flags feed
                // finishCapture's diagnostics.
                if (info.getCountry() != Country.NONE) {
                    Log.i(TAG, "Document not expected: " + describeClassInfo(info));
                    notExpected = true;
                } else {
                    Log.i(TAG, "Document not classified: " + describeClassInfo(info));
                    notClassified = true;
                }
            }
        } else if (brResult.getResultState() == Recognizer.Result.State.Uncertain) {
            // Keep the partial images
            Image im;
            // Uncertain before the timeout: no result is stored, but the partial document and face
            // images are kept so this frame can still return them.
            if (side == WidgetSelphIDDocumentSide.DSFront) {
                im = brResult.getFullDocumentFrontImage();
            } else {
                assert (side == WidgetSelphIDDocumentSide.DSBack);
                im = brResult.getFullDocumentBackImage();
            }
            if (im == null)
                Log.w(TAG, "WARNING: Document not found");
            else
                documentImage = im;
            Image face = brResult.getFaceImage();
            if (face == null)
                Log.w(TAG, "WARNING: Face not found");
            else
                faceImage = face;
        }
        Log.v(TAG, "BlinkID result: " + brResult.getResultState().toString());
        return false;
    }

    /**
     * Reads the card result for the current side. The front accepts StageValid or a finished first
     * side, the back only Valid; the matching side's full image becomes documentImage, and the
     * result is stored and true returned only when that image exists.
     */
    private boolean processBlinkCardResult(Entity.Result result, DocumentState state) {
        BlinkCardRecognizer.Result brResult = (BlinkCardRecognizer.Result) result;
        if ((brResult.getResultState() == Recognizer.Result.State.Valid && side == WidgetSelphIDDocumentSide.DSBack)
                || (brResult.getResultState() == Recognizer.Result.State.StageValid && side == WidgetSelphIDDocumentSide.DSFront)
                || (brResult.isScanningFirstSideDone() && side == WidgetSelphIDDocumentSide.DSFront)) {
            boolean found = false;
            if (side == WidgetSelphIDDocumentSide.DSFront && brResult.getFirstSideFullDocumentImage() != null) {
                found = true;
                documentImage = brResult.getFirstSideFullDocumentImage();
                Log.d(TAG, "Document Image (" + documentImage.getWidth() + "x" + documentImage.getHeight() + ")");
            }
            if (side == WidgetSelphIDDocumentSide.DSBack && brResult.getSecondSideFullDocumentImage() != null) {
                found = true;
                documentImage = brResult.getSecondSideFullDocumentImage();
                Log.d(TAG, "Document Image (" + documentImage.getWidth() + "x" + documentImage.getHeight() + ")");
            }
            assert (side == WidgetSelphIDDocumentSide.DSFront || side == WidgetSelphIDDocumentSide.DSBack);
            if (found) {
                state.cardResult = brResult;
                Log.d(TAG, "- BlinkCardRecognizer");
                return true;
            }
        }
        Log.v(TAG, "BlinkCard result: " + brResult.getResultState().toString());
        return false;
    }

    /**
     * Parses the side part of a key; only "Front" and "Back" are valid, anything else throws
     * AssertionError.
     */
    private WidgetSelphIDDocumentSide parseSide(String v) {
        switch (v) {
            case "Front":
                return WidgetSelphIDDocumentSide.DSFront;
            case "Back":
                return WidgetSelphIDDocumentSide.DSBack;
        }
        throw new AssertionError("Invalid side '" + v + "'");
    }

    /**
     * Maps a rotation to the library orientation; any value other than the four listed gives
     * ORIENTATION_UNKNOWN.
     */
    private Orientation toOrientation(ImageRotation rotation) {
        switch (rotation) {
            case UP:
                return Orientation.ORIENTATION_PORTRAIT;
            case RIGHT:
                return Orientation.ORIENTATION_LANDSCAPE_RIGHT;
            case DOWN:
                return Orientation.ORIENTATION_PORTRAIT_UPSIDE;
            case LEFT:
                return Orientation.ORIENTATION_LANDSCAPE_LEFT;
            default:
                break;
        }
        return Orientation.ORIENTATION_UNKNOWN;
    }

    /**
     * Inverse of parseSide, used to build keys and field prefixes; it returns null only for a side
     * that is neither front nor back.
     */
    private String sideName(WidgetSelphIDDocumentSide side) {
        switch (side) {
            case DSFront:
                return "Front";
            case DSBack:
                return "Back";
            default:
                break;
        }
        assert (false);
        return null;
    }

    /**
     * Compares a BlinkID class with the selected country and type and leaves the outcome in
     * fields. Returns false with both flags false when the class is missing, empty or has country
     * NONE; otherwise returns true. Example: selection "ES" against an alpha-2 code "fr" gives
     * countryMatched false, while selection "ALL" accepts any country; a type mismatch is ignored
     * when documentVersion is "ANY" or starts with "ANY_alt".
     */
    private boolean matchClassInfo(String selectedCountry, WidgetSelphIDDocumentType selectedType, ClassInfo info) {
        // Everything is reset first, so a failed match never leaves the previous frame's detection
        // behind.
        detectedCountry = null;
        detectedType = null;
        documentModel = null;
        countryMatched = false;
        classified = false;
        if (info == null)
            return false;
        if (info.isEmpty())
            return false;
        if (info.getCountry() == Country.NONE)
            return false;
        countryMatched = true;
        classified = true;
        // Upper-cased with Locale.ROOT so the comparison with the selected code does not depend on
        // the device locale.
        String detectedCountry = info.getIsoAlpha2CountryCode().toUpperCase(Locale.ROOT);
        WidgetSelphIDDocumentType detectedType = toDocumentType(info.getType());
        if (!detectedCountry.equals(selectedCountry)  && !selectedCountry.equals("ALL")) {
            Log.i(TAG, "Document detected from another country! (Expected: " + selectedCountry + " - Detected: " + detectedCountry + " - ClassInfo: " + describeClassInfo(info) + ")");
            countryMatched = false;
            return true;
        }
        // The issuer code is recorded as soon as the country passes, even if the type check then
        // fails.
        issuerCode = info.getIsoAlpha3CountryCode().toUpperCase(Locale.ROOT);
        if (detectedType != selectedType) {
            if (!documentVersion.equals("ANY") && !documentVersion.startsWith("ANY_alt")) {
                Log.i(TAG, "Document detected of another type! (Expected: " + selectedType + " - Detected: " + detectedType + " - ClassInfo: " + describeClassInfo(info) + ")");
                this.classified = false;
                return true;
            }
        }
        // Only a full match publishes detectedCountry, detectedType and documentModel, which
        // finishCapture uses to rewrite the result's country, type and version.
        this.detectedCountry = detectedCountry;
        this.detectedType = detectedType;
        documentModel = classKey(info);
        Log.i(TAG, "Document detected: " + documentModel);
        return true;
    }

    /**
     * Country, region and type as one readable text for log lines.
     */
    private String describeClassInfo(ClassInfo info) {
        return info.getCountry().toString() + " - " + info.getRegion().toString() + " - " + info.getType().toString();
    }

    /**
     * Builds the model name: the alpha-2 code, then "-" and the region unless it is NONE, then "/"
     * and the type. Example: code ES, region NONE and type ID give ES/ followed by the type's
     * string form.
     */
    private String classKey(ClassInfo info) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(info.getIsoAlpha2CountryCode());
        if (info.getRegion() != Region.NONE) {
            buffer.append("-").append(info.getRegion());
        }
        buffer.append("/").append(info.getType());
        return buffer.toString();
    }

    /**
     * Groups the library's document types into the widget's categories; any type not listed, NONE
     * included, becomes DTCustom.
     */
    private WidgetSelphIDDocumentType toDocumentType(Type type) {
        switch (type) {
            case ID:
            case VOTER_ID:
            case MINORS_ID:
            case MULTIPURPOSE_ID:
            case EID:
            case AFGHAN_CITIZEN_CARD:
            case MyKid:
            case CONSULAR_ID:
                return WidgetSelphIDDocumentType.DTIDCard;
            case DL:
            case PROFESSIONAL_DL:
            case PROVISIONAL_DL:
            case DL_PUBLIC_SERVICES_CARD:
            case DRIVER_QUALIFICATION_CARD:
            case DRIVER_CARD:
            case DRIVING_PRIVILEGE_CARD:
                return WidgetSelphIDDocumentType.DTDriversLicense;
            case PASSPORT:
            case REFUGEE_PASSPORT:
            case ALIEN_PASSPORT:
            case MINORS_PASSPORT:
            case CONSULAR_PASSPORT:
            case PASSPORT_CARD:
                return WidgetSelphIDDocumentType.DTPassport;
            case VISA:
            case IMMIGRANT_VISA:
                return WidgetSelphIDDocumentType.DTVisa;
            case ALIEN_ID:
            case REFUGEE_ID:
            case RESIDENCE_PERMIT:
            case WORK_PERMIT:
            case BORDER_CROSSING_CARD:
            case GREEN_CARD:
            case CITIZENSHIP_CERTIFICATE:
            case TEMPORARY_RESIDENCE_PERMIT:
            case RESIDENT_ID:
                return WidgetSelphIDDocumentType.DTForeignCard;
            default:
                return WidgetSelphIDDocumentType.DTCustom;
        }
    }

    /**
     * Key of a configured side, e.g. joinKey3("ES", "PresetId", "Front") gives
     * "ES/PresetId/Front"; restoreSideKey splits it back on "/", so country and version must not
     * contain "/".
     */
    private String joinKey3(String country, String version, String side) {
        return country + "/" + version + "/" + side;
    }

    /**
     * Key shared by both sides of one document, e.g. "ES/PresetId"; it names the ExtractionResult
     * and the captured document.
     */
    private String joinKey2(String country, String version) {
        return country + "/" + version;
    }

    /**
     * Builds metadata callbacks with a glare callback that ignores its reports; openExtraction
     * installs them on the runner after each initialisation.
     */
    private MetadataCallbacks createMetadataCallbacks() {
        MetadataCallbacks metadataCallbacks = new MetadataCallbacks();
        GlareCallback callback = new GlareCallback() {
            @Override
            public void onGlare(boolean hasGlare) {
            }
        };
        metadataCallbacks.setGlareCallback(callback);
        return metadataCallbacks;
    }

    /**
     * Converts one YUV frame of width x height into an RGBA allocation through the RenderScript
     * YUV-to-RGB intrinsic. The RenderScript context and script are created once and kept until
     * destroy; the caller destroys the returned allocation.
     */
    private Allocation yuvToBitmapAllocation(Context context, int width, int height, byte[] data) {
        // The RenderScript context and intrinsic are created on the first frame only and reused,
        // since both live until destroy.
        if (renderScript == null) {
            renderScript = RenderScript.create(context);
            yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        }
        RenderScript rs = renderScript;
        // The input is a flat byte buffer as long as the frame data; the intrinsic reads it as YUV
        // and writes one RGBA pixel into each cell of the width x height output.
        android.renderscript.Type.Builder yuvType = new android.renderscript.Type.Builder(rs, Element.U8(rs)).setX(data.length);
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);
        android.renderscript.Type.Builder rgbaType = new android.renderscript.Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
        in.copyFrom(data);
        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        // Only the input allocation is released here; the returned output belongs to the caller,
        // which copies it out and destroys it.
        in.destroy();
        return out;
    }

    /**
     * Reads Context, DocumentManager and License from params, installs the license, takes the
     * shared runner and builds the custom class rules. A missing parameter throws AssertionError;
     * a rejected license is reported through the callback as LICENSE_ERROR and returns before the
     * runner and rules are obtained.
     */
    @Override
    public void create(HashMap<String, Object> params, StatusCallback callback) {
        appContext = (Context) params.get("Context");
        if (appContext == null)
            throw new AssertionError("Context not found");
        documentManager = (DocumentManager) params.get("DocumentManager");
        if (documentManager == null)
            throw new AssertionError("DocumentManager not found");
        String license = (String) params.get("License");
        if (license == null)
            throw new AssertionError("License not found");
        // The license may arrive wrapped as a JSON object with an "MB" entry.
        license = extractMbValue(license);
        MicroblinkSDK.setShowTrialLicenseWarning(false);

        try {
            MicroblinkSDK.setLicenseKey(license, appContext);
        } catch (InvalidLicenceKeyException e) {
            callback.onStatus(new StatusResult(StatusCode.LICENSE_ERROR, e.getMessage()));
            return;
        }
        // Obtain the instance of the recognizer runner
        try {
            // Failure to obtain the runner is rethrown as BadExtractorConfiguration instead of
            // being reported through the callback.
            recognizerRunner = RecognizerRunner.getSingletonInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WidgetException(WidgetExceptionType.BadExtractorConfiguration, e.getMessage());
        }
        // After the key is installed, the caller's map keeps only its first 20 characters followed
        // by "...", so later readers of params never see the whole key.
        String maskedLicense = ((String) params.get("License"));
        assert (maskedLicense != null);
        maskedLicense = maskedLicense.substring(0, 20) + "...";
        params.put("License", maskedLicense);
        // Rules are built once here; a malformed rule key makes the parse helpers throw out of
        // create.
        customRules = buildCustomRules(documentManager);

        // OK is reported only after license, runner and rules are all in place.
        callback.onStatus(new StatusResult(StatusCode.OK, null));
    }

    /**
     * All setup happens synchronously in create, so the extractor always reports ready and
     * complete progress.
     */
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int creationProgress() {
        return 100;
    }

    /**
     * Drops references and shuts the runner down in order: cancel any scan, reset recognition
     * state, then terminate. The RenderScript pair is released only if a YUV frame ever created
     * it.
     */
    @Override
    public void destroy() {
        appContext = null;
        documentManager = null;
        documentStates = null;
        resultsByKey = null;
        classifierSupported = false;
        fullResetOnly = false;
        blinkIdRecognizer = null;
        cardRecognizer = null;
        customRules = null;
        if (recognizerRunner != null) {
            recognizerRunner.cancel();
            recognizerRunner.resetRecognitionState(true);
            recognizerRunner.terminate();
            recognizerRunner = null;
        }
        if (renderScript != null) {
            yuvToRgbIntrinsic.destroy();
            yuvToRgbIntrinsic = null;
            renderScript.destroy();
            renderScript = null;
        }
    }

    /**
     * Stores frame geometry and options for later extract calls. The region of interest is kept by
     * reference; extract grows a copy, never this rectangle.
     */
    @Override
    public void setupInput(int imageWidth, int imageHeight, ImageRotation rotation, PreCaptureCallback callback, Rect roi, boolean timedCapture) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.rotation = rotation;
        resultListener = callback;
        this.cropRect = roi;
        this.timedCapture = timedCapture;
    }

    /**
     * True after a frame was accepted with a mandatory BlinkID or card result.
     */
    @Override
    public boolean hasFullResetOnly() {
        return fullResetOnly;
    }

    /**
     * Clears per-attempt data: bitmaps, detection, timing, the key list and the field maps of the
     * current side only. pendingKeys becomes null, so startExtraction must run before the next
     * setupExtraction or extract. The runner's recognition state is fully reset, which needs
     * create to have obtained the runner.
     */
    @Override
    public void resetExtraction() {
        fullBitmap = null;
        cropBitmap = null;
        detectedCountry = null;
        detectedType = null;
        documentModel = null;
        firstCaptureTime = 0;
        lastCaptureTime = 0;
        pendingKeys = null;
        if (side == WidgetSelphIDDocumentSide.DSFront) {
            frontFields = null;
            frontExtras = null;
        } else {
            assert (side == WidgetSelphIDDocumentSide.DSBack);
            backFields = null;
            backExtras = null;
        }
        recognizerRunner.resetRecognitionState(true);
    }

    /**
     * Validates the five required parameters, then configures up to three keys through
     * openExtraction, in the order extract will read them: the AllowAnyDocument key with "_alt"
     * added to the version, the CreditCard key with "_alt2", then the regular key. The first
     * failing status is returned. Example: version "PresetId" with AllowAnyDocument gives the key
     * version "PresetId_alt".
     */
    @Override
    public StatusResult setupExtraction(HashMap<String, Object> params) {
        String country1 = (String) params.get("DocumentCountry");
        if (country1 == null)
            throw new AssertionError("DocumentCountry not found");
        WidgetSelphIDDocumentType type1 = (WidgetSelphIDDocumentType) params.get("DocumentType");
        if (type1 == null)
            throw new AssertionError("DocumentType not found");
        String version1 = (String) params.get("DocumentVersion");
        if (version1 == null)
            throw new AssertionError("DocumentVersion not found");
        WidgetSelphIDDocumentSide side1 = (WidgetSelphIDDocumentSide) params.get("DocumentSide");
        if (side1 == null)
            throw new AssertionError("DocumentSide not found");
        String travelDocument1 = (String) params.get("TravelDocument");
        if (travelDocument1 == null)
            throw new AssertionError("TravelDocument not found");
        // The alternative keys are configured first, then the regular key
        String anySetup = (String) params.get("AllowAnyDocument");
        // The alternative map carries only the document identity and AllowAnyDocument, so
        // openExtraction builds a bundle whose only recognizer is BlinkID for it.
        if (anySetup != null) {
            final String keySuffix = "_alt";
            HashMap<String, Object> altParams = new HashMap<>();
            altParams.put("DocumentCountry", country1);
            altParams.put("DocumentType", type1);
            altParams.put("DocumentVersion", version1 + keySuffix);
            altParams.put("DocumentSide", side1);
            altParams.put("TravelDocument", travelDocument1);
            altParams.put("AllowAnyDocument", anySetup);
            StatusResult status = openExtraction(altParams);
            if (status.code != StatusCode.OK) {
                return status;
            }
            // Removed from the caller's map so that the regular key does not get a second BlinkID
            // recognizer.
            params.remove("AllowAnyDocument");
            // With Exclusive in the setup, or when the classifier has already reported the
            // document as supported, the regular key is not configured.
            if (anySetup.contains("Exclusive") || classifierSupported) {
                return new StatusResult(StatusCode.OK, null);
            }
        }
        String creditcardSetup = (String) params.get("CreditCard");
        if (creditcardSetup != null) {
            final String keySuffix = "_alt2";
            HashMap<String, Object> altParams = new HashMap<>();
            altParams.put("DocumentCountry", country1);
            altParams.put("DocumentType", type1);
            altParams.put("DocumentVersion", version1 + keySuffix);
            altParams.put("DocumentSide", side1);
            altParams.put("TravelDocument", travelDocument1);
            altParams.put("CreditCard", creditcardSetup);
            StatusResult status = openExtraction(altParams);
            if (status.code != StatusCode.OK) {
                return status;
            }
            // Removed from the caller's map so that the regular key does not get a second card
            // recognizer; with Exclusive only the card key is configured.
            params.remove("CreditCard");
            if (creditcardSetup.contains("Exclusive")) {
                return new StatusResult(StatusCode.OK, null);
            }
        }
        // The regular key; its status is reduced to a plain OK or passed on unchanged.
        StatusResult result = openExtraction(params);
        if (result.code == StatusCode.OK) {
            return new StatusResult(StatusCode.OK, null);
        } else {
            return result;
        }
    }

    /**
     * Starts a new attempt: empty key list, index zero, no capture times and no images. It must
     * run before setupExtraction, which adds keys to the list created here.
     */
    @Override
    public void startExtraction() {
        pendingKeys = new ArrayList<>();
        captureIndex = 0;
        firstCaptureTime = 0;
        lastCaptureTime = 0;
        documentImage = null;
        fullDocumentImage = null;
        mrzDocumentImage = null;
        dewarpedImage = null;
        faceImage = null;
        portraitImage = null;
        signatureImage = null;
    }

    /**
     * Converts a raw YUV frame to an ARGB bitmap of the setupInput size and continues with the
     * bitmap overload. Frames arriving while the runner is not READY are dropped before any
     * conversion work.
     */
    @Override
    public void extract(byte[] data, long timestamp, ResultCallback callback) {
        assert (imageWidth > 0);
        assert (imageHeight > 0);
        if (recognizerRunner.getCurrentState() != RecognizerRunner.State.READY)
            return;
        // The bitmap receives a copy of the RGBA allocation, after which the allocation is
        // released.
        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Allocation alloc = yuvToBitmapAllocation(appContext, imageWidth, imageHeight, data);
        alloc.copyTo(bitmap);
        alloc.destroy();
        extract(data, bitmap, timestamp, callback);
    }

    /**
     * Picks the next configured key round robin, restores its country, version and side, and
     * starts an asynchronous scan of the frame with that key's bundle; finishCapture completes the
     * work in the scan listener. Without timedCapture each key is tried once: with keys [A, B],
     * calls one and two scan A then B and call three answers UNABLE_TO_CAPTURE. With timedCapture
     * the index wraps, giving A, B, A, B and so on.
     */
    @Override
    public void extract(byte[] data, Bitmap bitmap, long timestamp, ResultCallback callback) {
        assert (imageWidth > 0);
        assert (imageHeight > 0);
        assert (bitmap.getWidth() == imageWidth);
        assert (bitmap.getHeight() == imageHeight);
        if (recognizerRunner.getCurrentState() != RecognizerRunner.State.READY)
            return;
        // At least one key must have been configured by setupExtraction.
        int keyCount = pendingKeys.size();
        assert (keyCount > 0);
        if (!timedCapture && captureIndex >= keyCount) {
            ExtractionResult result = new ExtractionResult();
            result.diagnostic = DocumentDiagnostic.UNABLE_TO_CAPTURE;
            callback.onResult(null, result);
            return;
        }
        missingFieldsText = null;
        // Cycle through the configured keys
        captureIndex %= keyCount;
        currentKey = pendingKeys.get(captureIndex);
        // Restores documentCountry, documentVersion, side and resultKey from the key, so every
        // later step, including the class filter during the scan, works on this key's side.
        restoreSideKey(currentKey);
        Log.v(TAG, "Capturing: " + currentKey + " (" + captureIndex + ")");
        captureIndex++;
        // A key whose state the classifier callback dropped is reported as not expected without
        // scanning.
        DocumentState state = documentStates.get(currentKey);
        if (state == null) {
            ExtractionResult result = new ExtractionResult();
            result.diagnostic = DocumentDiagnostic.DOCUMENT_NOT_EXPECTED;
            callback.onResult(null, result);
            return;
        }
        RecognizerBundle bundle = state.bundle;
        fullBitmap = Bitmap.createBitmap(bitmap);
        // The region is copied before growing it, so setupInput's rectangle keeps its size across
        // frames.
        Rect roi = (cropRect != null) ? new Rect(cropRect) : null;
        if (roi == null) {
            cropBitmap = fullBitmap;
        } else {
            // Grow the region by up to 50 pixels, bounded by its top-left position
            int inset = -Math.min(50, Math.min(roi.left, roi.top));
            // A negative inset grows the rectangle on all four sides. Example: roi (30, 80, 530,
            // 380) gives inset -30 and the rectangle (0, 50, 560, 410); the growth is the smaller
            // of left and top, at most 50.
            roi.inset(inset, inset);
            cropBitmap = Bitmap.createBitmap(bitmap, roi.left, roi.top, roi.width(), roi.height());
        }
        // The scan always uses the orientation mapped from UP; the rotation given to setupInput
        // does not enter here.
        Orientation orientation = toOrientation(ImageRotation.UP);
        captureStartTime = System.currentTimeMillis();
        // The listener reads currentKey when it fires rather than capturing it now; unrecoverable
        // errors reach the caller as UnexpectedCaptureError.
        recognizerRunner.recognizeBitmapWithRecognizers(cropBitmap, orientation,
                new ScanResultListener() {
                    @Override
                    public void onScanningDone(RecognitionSuccessType recognitionSuccessType) {
                        finishCapture(currentKey, timestamp, recognitionSuccessType, callback);
                    }

                    @Override
                    public void onUnrecoverableError(Throwable throwable) {
                        throwable.printStackTrace();
                        callback.onException(currentKey,
                                new WidgetException(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage()));
                    }
                }, bundle);
    }

    /**
     * Turns one scan into a result for the caller. It reuses the country/version result, clears
     * per-frame images and slots, lets each recognizer's reader fill them, adds images and fields,
     * then picks the diagnostic with early returns in a fixed order: not detected, timed
     * UNCERTAIN, not classified, not expected, no document image, missing mandatory face, MRZ,
     * PDF417 or barcode, missing BlinkID or card result, optional parts still awaited, type
     * enforcement, MRZ verification, and finally OK.
     */
    private void finishCapture(String capKey, long timestamp, RecognitionSuccessType recognitionSuccessType, ResultCallback caller) {
        // Each result handed out names the fields and images it holds, and the document once
        // captured.
        ResultCallback listener = new ResultCallback() {
            @Override
            public void onResult(String key, ExtractionResult result) {
                // Field and image name lists are taken from the maps at delivery, so they include
                // everything gathered on earlier frames and on the other side.
                result.ocrFields = new ArrayList<>(result.fields.keySet());
                result.imgFields = new ArrayList<>(result.images.keySet());
                // documentCaptured names the country/version key only for OK results.
                result.documentCaptured = result.diagnostic == DocumentDiagnostic.OK ? result.documentKey : null;
                caller.onResult(key, result);
            }

            @Override
            public void onException(String key, Exception e) {
                caller.onException(key, e);
            }
        };
        if (lastCaptureTime == 0) {
            lastCaptureTime = timestamp;
        }
        assert (currentKey.equals(capKey));
        if (resultsByKey == null) {
            resultsByKey = new HashMap<>();
        }
        // The result for country/version is created once and kept, so both sides and successive
        // frames add to the same maps.
        ExtractionResult result = resultsByKey.get(resultKey);
        if (result == null) {
            result = new ExtractionResult();
            resultsByKey.put(resultKey, result);
        }
        // Any "_alt" or "_alt2" suffix is cut from the reported version, e.g. "PresetId_alt2"
        // becomes "PresetId".
        String version = documentVersion;
        int idx = version.indexOf("_alt");
        if (idx != -1) {
            version = version.substring(0, idx);
        }
        result.country = documentCountry;
        result.documentType = documentType;
        result.version = version;
        result.documentKey = joinKey2(result.country, result.version);
        // Looked up again because the classifier callback may have dropped this key's state during
        // the scan.
        DocumentState state = documentStates.get(capKey);
        if (state == null) {
            result.diagnostic = DocumentDiagnostic.DOCUMENT_NOT_EXPECTED;
            listener.onResult(null, result);
            return;
        }
        Recognizer[] recognizers = state.bundle.getRecognizers();
        Log.v(TAG, "Reading: " + capKey);
        Log.v(TAG, "RecognizerBundle size " + recognizers.length);
        Log.v(TAG, "Recognizers: " + String.format("0x%08X", Arrays.hashCode(recognizers)));
        // A failed scan returns at once as DOCUMENT_NOT_DETECTED; if nothing has been recognised
        // yet and more than 5000 has passed since the first finished scan, the raw frame is added
        // without replacing one stored earlier.
        if (recognitionSuccessType == RecognitionSuccessType.UNSUCCESSFUL) {
            Log.d(TAG, "Capture UNSUCCESSFUL");
            if ((firstCaptureTime == 0) && ((System.currentTimeMillis() - lastCaptureTime) > 5000)) {
                putBitmapIfAbsent(result, "RawDocumentImage", fullBitmap);
            }
            result.diagnostic = DocumentDiagnostic.DOCUMENT_NOT_DETECTED;
            listener.onResult(capKey, result);
            return;
        } else if (recognitionSuccessType == RecognitionSuccessType.PARTIAL) {
            Log.d(TAG, "Capture UNCERTAIN");
        }
        // The first scan that was not UNSUCCESSFUL starts the timing used for timeouts.
        if (firstCaptureTime == 0) {
            firstCaptureTime = timestamp;
        }
        timeoutExceeded = (timestamp - firstCaptureTime) > 4000;
        // Images and result slots are cleared so nothing from the previous frame can satisfy this
        // frame's checks; notClassified is cleared too, notExpected is not.
        documentImage = null;
        fullDocumentImage = null;
        mrzDocumentImage = null;
        dewarpedImage = null;
        faceImage = null;
        portraitImage = null;
        signatureImage = null;
        state.mrtdResult = null;
        state.pdf417Result = null;
        state.barcodeResult = null;
        state.blinkIdResult = null;
        state.cardResult = null;
        notClassified = false;
        // Each recognizer's result is dispatched on its runtime type; the readers' return values
        // are ignored, since they leave their findings in the image fields and state slots.
        for (Recognizer recognizer : recognizers) {
            Entity.Result recResult = recognizer.getResult();
            if (recResult instanceof DocumentFaceRecognizer.Result)
                processFaceResult(recResult, state);
            else if (recResult instanceof MrtdRecognizer.Result)
                processMrtdResult(recResult, state);
            else if (recResult instanceof Pdf417Recognizer.Result)
                processPdf417Result(recResult, state);
            else if (recResult instanceof BarcodeRecognizer.Result)
                processBarcodeResult(recResult, state);
            else if (recResult instanceof DetectorRecognizer.Result)
                processDetectorResult(recResult, state);
            else if (recResult instanceof BlinkIdMultiSideRecognizer.Result)
                processBlinkIdResult(recResult, state);
            else if (recResult instanceof BlinkCardRecognizer.Result)
                processBlinkCardResult(recResult, state);
        }
        result.details = missingFieldsText;
        // Document image priority: BlinkID or card image, then the face recognizer's full image,
        // then the dewarped image, then the MRZ recognizer's image.
        Bitmap docImage = firstAvailableBitmap(documentImage, fullDocumentImage, dewarpedImage, mrzDocumentImage);
        Bitmap faceImage2 = firstAvailableBitmapPair(faceImage, portraitImage);
        Bitmap signature2 = imageToBitmap(signatureImage);
        IFPhiDocumentExtractor.ImageQuality docImageQuality;
        // Darkness and luminance come from the chosen document image; quality is null when there
        // is none.
        docImageQuality = computeImageQuality(docImage);
        result.quality = docImageQuality;
        // Score is drawn through FPhiSelphIDUtils.randomTriangleBetween over 30 to 70 and capped
        // at 100, confidence over 0 to 10; later steps overwrite both again.
        if (result.quality != null) {
            // Obfuscate quality and confidence
            result.quality.score = FPhiSelphIDUtils.randomTriangleBetween(30.0f, 70.0f);
            if (result.quality.score > 100)
                result.quality.score = 100;
            result.quality.confidence = FPhiSelphIDUtils.randomTriangleBetween(0.0f, 10.0f);
        }
        // Stored under the side's own name, so front and back images of one document sit side by
        // side in the shared result.
        if (side == WidgetSelphIDDocumentSide.DSFront)
            putBitmap(result, "DocumentFrontImage", docImage);
        else {
            assert (side == WidgetSelphIDDocumentSide.DSBack);
            putBitmap(result, "DocumentBackImage", docImage);
        }
        putBitmap(result, "FaceImage", faceImage2);
        putBitmap(result, "Signature", signature2);
        // Stays true when no MRZ was read; otherwise it takes the MRZ's verified flag, and a
        // BlinkID MRZ read below overrides the MRZ recognizer's value.
        boolean matchedMrz = true;
        if (state.mrtdResult != null)
            matchedMrz = addMrzFields(result.fields, state.mrtdResult.getMrzResult());
        if (state.pdf417Result != null)
            addPdf417Fields(result.fields, state.pdf417Result);
        if (state.barcodeResult != null)
            addBarcodeRecognizerFields(result.fields, state.barcodeResult);
        if (state.cardResult != null)
            addBlinkCardFields(result.fields, state.cardResult);
        // BlinkID adds its VIZ fields for the current side, its MRZ when it has text, and its
        // barcode when not empty.
        if (state.blinkIdResult != null) {
            {   // VIZ
                VizResult viz;
                if (side == WidgetSelphIDDocumentSide.DSFront)
                    viz = state.blinkIdResult.getFrontVizResult();
                else {
                    assert (side == WidgetSelphIDDocumentSide.DSBack);
                    viz = state.blinkIdResult.getBackVizResult();
                }
                if (viz != null) {
                    addVizFields(result.fields, viz);
                }
            }
            {   // MRZ
                MrzResult mrz = state.blinkIdResult.getMrzResult();
                if (mrz != null && mrz.getMrzText() != null && mrz.getMrzText().length() > 0) {
                    matchedMrz = addMrzFields(result.fields, mrz);
                }
            }
            {   // Barcode
                BarcodeResult bar = state.blinkIdResult.getBarcodeResult();
                if (bar != null && !bar.isEmpty()) {
                    addBarcodeFields(result.fields, bar);
                }
            }
        }
        // Makes sure the result holds a raw frame, keeping one stored earlier.
        putBitmapIfAbsent(result, "RawDocumentImage", fullBitmap);
        // In timed mode the first 2000 after the first recognised frame always end as UNCERTAIN,
        // with ranges rising with elapsed time. Example: 500 elapsed gives interpolator 0.5, score
        // range 62.5 to 90 and confidence 47.5 to 55; from 1000 on the interpolator is capped at
        // 1, giving 95 to 110 and 95 to 100.
        if (timedCapture && (firstCaptureTime > 0)) {
            long deltaCapture = timestamp - firstCaptureTime;
            if (deltaCapture < 2000) {
                float interpolator = 2.0f * ((float) deltaCapture / 2000.0f);
                if (interpolator > 1.0f)
                    interpolator = 1.0f;
                if (result.quality != null) {
                    // Obfuscate quality and confidence
                    result.quality.score = FPhiSelphIDUtils.randomTriangleBetween(30.0f + 65.0f * interpolator,
                            70.0f + 40.0f * interpolator);
                    if (result.quality.score > 100)
                        result.quality.score = 100;
                    result.quality.confidence = FPhiSelphIDUtils.randomTriangleBetween(0.0f + 95.0f * interpolator,
                            10.0f + 90.0f * interpolator);
                }
                result.diagnostic = DocumentDiagnostic.UNCERTAIN;
                listener.onResult(capKey, result);
                return;
            }
        }
        // Normalize quality and confidence
        if (result.quality != null) {
            // Past that window, score is drawn over 95 to 110 and capped at 100, confidence over
            // 95 to 100, for every remaining outcome.
            result.quality.score = FPhiSelphIDUtils.randomTriangleBetween(95.0f, 110.0f);
            if (result.quality.score > 100)
                result.quality.score = 100;
            result.quality.confidence = FPhiSelphIDUtils.randomTriangleBetween(95.0f, 100.0f);
        }
        // Class problems are checked before missing parts, so an unclassified or foreign document
        // is reported as such even when its images were found.
        if (notClassified) {
            result.diagnostic = DocumentDiagnostic.DOCUMENT_NOT_CLASSIFIED;
            listener.onResult(capKey, result);
            return;
        }
        if (notExpected) {
            result.diagnostic = DocumentDiagnostic.DOCUMENT_NOT_EXPECTED;
            listener.onResult(capKey, result);
            return;
        }
        // No reader produced any document image, so nothing can be returned as the document.
        if (docImage == null) {
            result.diagnostic = DocumentDiagnostic.MANDATORY_DOCUMENT_MISSING;
            listener.onResult(capKey, result);
            return;
        }
        // For each configured part, missing and required ends the frame, missing and optional is
        // counted. The face check looks at portraitImage, the face recognizer's own output, not
        // BlinkID's face.
        int missingMandatory = 0;
        int missingOptional = 0;
        if (state.hasFaceRecognizer && portraitImage == null) {
            if (state.requireFace) {
                result.diagnostic = DocumentDiagnostic.MANDATORY_FACE_MISSING;
                listener.onResult(capKey, result);
                return;
            }
            missingOptional++;
        }
        if (state.hasMrz && state.mrtdResult == null) {
            if (state.requireMrz) {
                result.diagnostic = DocumentDiagnostic.MANDATORY_MRZ_MISSING;
                listener.onResult(capKey, result);
                return;
            }
            missingOptional++;
        }
        if (state.hasPdf417 && state.pdf417Result == null) {
            if (state.requirePdf417) {
                result.diagnostic = DocumentDiagnostic.MANDATORY_PDF417_MISSING;
                listener.onResult(capKey, result);
                return;
            }
            missingOptional++;
        }
        if (state.hasBarcode && state.barcodeResult == null) {
            if (state.requireBarcode) {
                result.diagnostic = DocumentDiagnostic.MANDATORY_BARCODE_MISSING;
                listener.onResult(capKey, result);
                return;
            }
            missingOptional++;
        }
        // A missing mandatory BlinkID or card result is reported jointly as
        // MANDATORY_RESULT_MISSING.
        if (state.requireResult && state.blinkIdResult == null) {
            missingMandatory++;
        }
        if (state.requireDocument && state.cardResult == null) {
            missingMandatory++;
        }
        if (missingMandatory > 0) {
            result.diagnostic = DocumentDiagnostic.MANDATORY_RESULT_MISSING;
            listener.onResult(capKey, result);
            return;
        }
        // From here fullResetOnly stays true until destroy or a new front BlinkID setup, and
        // openExtraction stops registering new keys.
        if (state.requireResult && state.blinkIdResult != null) {
            // The result can only be reset together with the recognizer
            fullResetOnly = true;
        }
        if(state.requireDocument && state.cardResult != null){
            // The result can only be reset together with the recognizer
            fullResetOnly = true;
        }
        // Optional parts missing in timed mode: frames keep being answered with
        // OPTIONAL_RESULT_MISSING until state.timeoutMs has passed since the first recognised
        // frame, then the result is accepted without them. Example: timeoutMs 4000 and 2500
        // elapsed gives OPTIONAL_RESULT_MISSING.
        if (missingOptional > 0 && timedCapture) {
            if ((firstCaptureTime > 0) && ((timestamp - firstCaptureTime) < state.timeoutMs)) {
                result.diagnostic = DocumentDiagnostic.OPTIONAL_RESULT_MISSING;
                listener.onResult(capKey, result);
                return;
            }
        }
        // The raw image is now replaced by this frame, unlike the earlier calls that only fill an
        // empty slot.
        putBitmap(result, "RawDocumentImage", fullBitmap);
        // Fill in ISO3166 code
        String issuer = result.fields.get("Issuer");
        // Issuer lookup order: "Issuer", then the front MRZ issuer, then the back MRZ issuer; any
        // code found replaces the configured country.
        if (issuer == null) {
            issuer = result.fields.get("Front/MRZ/Issuer");
        }
        if (issuer == null) {
            issuer = result.fields.get("Back/MRZ/Issuer");
        }
        if (issuer != null) {
            result.country = issuer;
        }
        // Discover document
        if ((detectedCountry != null) && (detectedType != null)) {
            // On a full class match, EnforceDocumentType rejects another mapped type; otherwise
            // the result takes the detected country and a preset version from typeCode, e.g.
            // country ES with a passport gives version "PresetPp" and key "ES/PresetPp".
            if (state.enforceDocumentType && (documentType != detectedType)) {
                result.diagnostic = DocumentDiagnostic.DOCUMENT_NOT_EXPECTED;
                listener.onResult(capKey, result);
                return;
            }
            result.country = detectedCountry;
            result.documentType = detectedType;
            result.version = "Preset" + typeCode(detectedType);
            result.documentKey = result.country + "/" + result.version;
        }
        if (documentModel != null) {
            result.fields.put("DocumentModel", documentModel);
        }
        // Handle multiple sided documents
        if (result.version.equals("PresetPp") || result.version.equals("PresetVi")) {
            // Passports and visas are single-sided. Otherwise BlinkID's sideState decides when
            // set; without it a front side has a back when the document data has a Back tag or the
            // document is in the supported list, and a back side has none.
            result.hasBackSide = false;
        } else {
            if (state.sideState != -1) {
                result.hasBackSide = (state.sideState > 0);
            } else {
                if (side == WidgetSelphIDDocumentSide.DSFront) {
                    result.hasBackSide = hasSideTag(documentCountry, documentVersion, "Back");
                } else {
                    result.hasBackSide = false;
                }
            }
        }
        result.incomplete = false;
        // Checked last, so a VERIFICATION_FAILED result already carries all fields and images.
        if (verifyMrz) {
            if (!matchedMrz) {
                result.diagnostic = DocumentDiagnostic.VERIFICATION_FAILED;
                listener.onResult(capKey, result);
                return;
            }
        }
        result.diagnostic = DocumentDiagnostic.OK;
        listener.onResult(capKey, result);
    }

    /**
     * "Supported/<version>" lists the accepted countries. "Supported/Exceptions-<version>"
     * replaces "Supported/Exceptions" rather than adding to it. Both are matched with contains(),
     * so a code appearing anywhere in the text counts. Country "ALL" (any) is accepted only by a
     * list holding "ALL".
     */
    private boolean isSupportedDocument(String country, String version) {
        String supported = documentManager.queryDocumentOpt("Supported/" + version, true);
        String exceptions = documentManager.queryDocumentOpt("Supported/Exceptions", true);
        String exceptionsForVersion = documentManager.queryDocumentOpt("Supported/Exceptions-" + version, true);
        // A version-specific exception list, when present, is used instead of the general one.
        if (exceptionsForVersion != null)
            exceptions = exceptionsForVersion;
        if (supported == null)
            return false;
        if (exceptions != null) {
            if (exceptions.contains(country))
                return false;
        }
        if (supported.contains("ALL"))
            return true;
        return supported.contains(country);
    }

    /**
     * Answers whether a side exists for country/version: a tag under "country/version/side/tag"
     * means yes. For the back, a front tag without a back tag means no. Otherwise the supported
     * list decides, e.g. no tags and "ALL" in Supported/<version> gives true.
     */
    private boolean hasSideTag(String country, String version, String side) {
        String key = country + "/" + version + "/" + side;
        String tag = documentManager.queryDocumentOpt(key + "/tag", true);
        if (tag != null)
            return true;
        if (side.equals("Back")) {
            key = country + "/" + version + "/" + "Front";
            tag = documentManager.queryDocumentOpt(key + "/tag", true);
            if (tag != null)
                return false;
        }
        return isSupportedDocument(country, version);
    }

    /**
     * Configures one key: builds the recognizers named by the params (Face, MRZ, PDF417, Barcode,
     * AllowAnyDocument, CreditCard), adds a document detector when no face, BlinkID or card
     * recognizer was built, bundles them, initialises the runner when needed and registers the
     * key. A key configured before only re-enters the key list. A BlinkID back side reuses the
     * front key's state, and is refused with BAD_CONFIGURATION when a front BlinkID recognizer
     * exists but this country/version has no front key.
     */
    private StatusResult openExtraction(HashMap<String, Object> params) {
        String country = (String) params.get("DocumentCountry");
        if (country == null)
            throw new AssertionError("DocumentCountry not found");
        WidgetSelphIDDocumentType documentType = (WidgetSelphIDDocumentType) params.get("DocumentType");
        if (documentType == null)
            throw new AssertionError("DocumentType not found");
        String version = (String) params.get("DocumentVersion");
        if (version == null)
            throw new AssertionError("DocumentVersion not found");
        WidgetSelphIDDocumentSide side = (WidgetSelphIDDocumentSide) params.get("DocumentSide");
        if (side == null)
            throw new AssertionError("DocumentSide not found");
        String travelDocument = (String) params.get("TravelDocument");
        if (travelDocument == null)
            throw new AssertionError("TravelDocument not found");
        // A local currentKey; the field of the same name is set only when the key is registered.
        String currentKey = joinKey3(country, version, sideName(side));
        // restoreSideKey sets the instance's country, version, side and resultKey now, so helpers
        // called during setup already see this key.
        restoreSideKey(currentKey);
        if (documentStates == null)
            documentStates = new HashMap<>();
        if (frontFields == null)
            frontFields = new HashMap<>();
        if (backFields == null)
            backFields = new HashMap<>();
        if (frontExtras == null)
            frontExtras = new HashMap<>();
        if (backExtras == null)
            backExtras = new HashMap<>();
        // Returns before verifyMrz or any recognizer is touched, so repeated setup keeps the first
        // configuration of the key.
        if (documentStates.get(currentKey) != null) {
            // Subsequent calls OK
            addUnique(pendingKeys, currentKey);
            return new StatusResult(StatusCode.OK, null);
        }
        ArrayList<Recognizer> settings = new ArrayList<>();
        // Reset for every new key and set from Verifications; only the MRZ check is recognised.
        verifyMrz = false;
        {
            String verifications = (String) params.get("Verifications");
            if (verifications != null) {
                verifyMrz = verifications.contains("MRZ");
            }
        }
        String vizSetup = (String) params.get("Viz");
        DocumentState state = new DocumentState();
        // Without a recognizer that returns the document image, a document detector is added
        boolean supportedDocument = false;
        // Face
        {
            // Face recognizer returning the full document and face images at 400 DPI; passports
            // use the passport-and-visa detector, other documents pick the detector from
            // TravelDocument TD1, TD2 or TD3, and any other value throws.
            String faceSetup = (String) params.get("Face");
            if (faceSetup != null) {
                DocumentFaceRecognizer faceRecognizer = new DocumentFaceRecognizer();
                faceRecognizer.setReturnFullDocumentImage(true);
                faceRecognizer.setFullDocumentImageDpi(400);
                faceRecognizer.setReturnFaceImage(true);
                faceRecognizer.setFaceImageDpi(400);
                if (documentType == WidgetSelphIDDocumentType.DTPassport) {
                    faceRecognizer.setDetectorType(DocumentFaceDetectorType.PASSPORTS_AND_VISAS);
                } else {
                    switch (travelDocument) {
                        case "TD1":
                            faceRecognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD1);
                            break;
                        case "TD2":
                            faceRecognizer.setDetectorType(DocumentFaceDetectorType.IDENTITY_CARD_TD2);
                            break;
                        case "TD3":
                            faceRecognizer.setDetectorType(DocumentFaceDetectorType.PASSPORTS_AND_VISAS);
                            break;
                        default:
                            throw new AssertionError("Invalid TravelDocument");
                    }
                }
                settings.add(faceRecognizer);
                state.hasFaceRecognizer = true;
                // Face is required unless the setup mentions Optional; its timeout, 4000 unless
                // the setup gives Timeout, raises the key's timeoutMs, which keeps the largest
                // value of all parts.
                state.requireFace = !faceSetup.contains("Optional");
                state.timeoutMs = Math.max(state.timeoutMs, parseTimeoutMs(faceSetup, "Timeout", 4000));
                supportedDocument = true;
            }
        }
        // MRZ
        {
            // MRZ recognizer: Parsed and Verified in the setup demand parsed and verified results,
            // and its full document image is returned at 400 DPI. It does not set
            // supportedDocument, so a document detector is still added.
            String mrzSetup = (String) params.get("MRZ");
            if (mrzSetup != null) {
                MrtdRecognizer mrtdRecognizer = new MrtdRecognizer();
                mrtdRecognizer.setAllowUnparsedResults(!mrzSetup.contains("Parsed"));
                mrtdRecognizer.setAllowUnverifiedResults(!mrzSetup.contains("Verified"));
                mrtdRecognizer.setReturnFullDocumentImage(true);
                mrtdRecognizer.setFullDocumentImageDpi(400);
                settings.add(mrtdRecognizer);
                state.hasMrz = true;
                state.requireMrz = !mrzSetup.contains("Optional");
                state.timeoutMs = Math.max(state.timeoutMs, parseTimeoutMs(mrzSetup, "Timeout", 4000));
            }
        }
        // PDF417
        {
            // PDF417 recognizer: Uncertain and Inverse in the setup turn on those scan modes.
            String pdfSetup = (String) params.get("PDF417");
            if (pdfSetup != null) {
                Pdf417Recognizer pdf417Recognizer = new Pdf417Recognizer();
                pdf417Recognizer.setScanUncertain(pdfSetup.contains("Uncertain"));
                pdf417Recognizer.setScanInverse(pdfSetup.contains("Inverse"));
                settings.add(pdf417Recognizer);
                state.hasPdf417 = true;
                state.requirePdf417 = !pdfSetup.contains("Optional");
                state.timeoutMs = Math.max(state.timeoutMs, parseTimeoutMs(pdfSetup, "Timeout", 4000));
            }
        }
        // Barcode
        {
            // Barcode recognizer: each symbology is enabled when its name appears in the setup;
            // PDF417 is always off in this recognizer.
            String barcodeSetup = (String) params.get("Barcode");
            if (barcodeSetup != null) {
                BarcodeRecognizer barcodeRecognizer = new BarcodeRecognizer();
                barcodeRecognizer.setScanQrCode(barcodeSetup.contains("QRCODE"));
                barcodeRecognizer.setScanEan8(barcodeSetup.contains("EAN8"));
                barcodeRecognizer.setScanEan13(barcodeSetup.contains("EAN13"));
                barcodeRecognizer.setScanCode39(barcodeSetup.contains("CODE39"));
                barcodeRecognizer.setScanCode128(barcodeSetup.contains("CODE128"));
                barcodeRecognizer.setScanPdf417(false);
                settings.add(barcodeRecognizer);
                state.hasBarcode = true;
                state.requireBarcode = !barcodeSetup.contains("Optional");
                state.timeoutMs = Math.max(state.timeoutMs, parseTimeoutMs(barcodeSetup, "Timeout", 4000));
            }
        }
        // AllowAnyDocument
        {
            // AllowAnyDocument: the front side builds a new BlinkID multi-side recognizer; the
            // back side reuses the front key's state.
            String setup = (String) params.get("AllowAnyDocument");
            if (setup != null) {
                BlinkIdMultiSideRecognizer blinkIdMultiSideRecognizer;
                if (side == WidgetSelphIDDocumentSide.DSFront) {
                    // Building a front BlinkID recognizer resets the classifier status and the
                    // full-reset flag, starting a new document.
                    classifierSupported = false;
                    fullResetOnly = false;
                    blinkIdMultiSideRecognizer = new BlinkIdMultiSideRecognizer();

                    blinkIdMultiSideRecognizer.setReturnFaceImage(true);
                    blinkIdMultiSideRecognizer.setFaceImageDpi(400);

                    blinkIdMultiSideRecognizer.setReturnFullDocumentImage(true);
                    blinkIdMultiSideRecognizer.setFullDocumentImageDpi(400);

                    blinkIdMultiSideRecognizer.setReturnSignatureImage(true);
                    blinkIdMultiSideRecognizer.setSignatureImageDpi(400);

                    blinkIdMultiSideRecognizer.setEnableBlurFilter(true);
                    blinkIdMultiSideRecognizer.setEnableGlareFilter(true);

                    // MRZ results are accepted even unverified or unparsed; verification is judged
                    // afterwards through verifyMrz.
                    blinkIdMultiSideRecognizer.setAllowUnverifiedMrzResults(true);
                    blinkIdMultiSideRecognizer.setAllowUnparsedMrzResults(true);

                    blinkIdMultiSideRecognizer.setAnonymizationMode(AnonymizationMode.None);

                    // When a back is skipped as unsupported, processBlinkIdResult sees a Valid
                    // front and leaves sideState at 0.
                    blinkIdMultiSideRecognizer.setSkipUnsupportedBack(true);

                    if (customRules != null) {
                        blinkIdMultiSideRecognizer.setCustomClassRules(customRules);
                    }
                    blinkIdMultiSideRecognizer.getCustomClassRules();
                    // Prefilter
                    {
                        // The filter, classifier callback and dewarp callback tie this recognizer
                        // to the extractor's shared fields and to currentKey.
                        blinkIdMultiSideRecognizer.setClassFilter(classFilter);
                        blinkIdMultiSideRecognizer.setClassifierCallback(classifierCallback);
                        blinkIdMultiSideRecognizer.setDewarpedImageCallback(dewarpCallback);
                    }
                } else {
                    assert (side == WidgetSelphIDDocumentSide.DSBack);
                    // Reuse the state configured for the front side
                    if (blinkIdRecognizer != null) {
                        // The back key reuses the front key's DocumentState, bundle included, and
                        // is registered without building anything. Example: ES/PresetId_alt/Back
                        // maps to the state of ES/PresetId_alt/Front.
                        String key = joinKey3(country, version, sideName(WidgetSelphIDDocumentSide.DSFront));
                        DocumentState old = documentStates.get(key);
                        if (old != null) {
                            documentStates.put(currentKey, old);
                            addUnique(pendingKeys, currentKey);
                            this.documentCountry = country;
                            this.documentType = documentType;
                            this.documentVersion = version;
                            this.side = side;
                            this.currentKey = currentKey;
                            return new StatusResult(StatusCode.OK, null);
                        } else {
                            String message = "You must read the front side before trying to read the back side";
                            return new StatusResult(StatusCode.BAD_CONFIGURATION, message);
                        }
                    }
                    // Without a front BlinkID recognizer, a back side gets no BlinkID recognizer
                    // at all.
                    blinkIdMultiSideRecognizer = null;
                }
                if (blinkIdMultiSideRecognizer != null) {
                    settings.add(blinkIdMultiSideRecognizer);
                    if (side == WidgetSelphIDDocumentSide.DSFront)
                        blinkIdRecognizer = blinkIdMultiSideRecognizer;
                    // The BlinkID result is required unless Optional is given; EnforceDocumentType
                    // turns on type enforcement.
                    state.requireResult = !setup.contains("Optional");
                    state.enforceDocumentType = setup.contains("EnforceDocumentType");
                    supportedDocument = true;
                }
            }
        }
        // CreditCard
        {
            // CreditCard: the front builds a card recognizer returning its full image at 400 DPI
            // with blur filtering and IBAN, expiry, CVV and owner extraction; the back reuses the
            // front's recognizer, which must exist.
            String setup = (String) params.get("CreditCard");
            if (setup != null) {
                BlinkCardRecognizer blinkCardRecognizer;
                if (side == WidgetSelphIDDocumentSide.DSFront) {
                    blinkCardRecognizer = new BlinkCardRecognizer();
                    blinkCardRecognizer.setReturnFullDocumentImage(true);
                    blinkCardRecognizer.setFullDocumentImageDpi(400);
                    blinkCardRecognizer.setAllowBlurFilter(true);
                    blinkCardRecognizer.setExtractIban(true);
                    blinkCardRecognizer.setExtractExpiryDate(true);
                    blinkCardRecognizer.setExtractCvv(true);
                    blinkCardRecognizer.setExtractOwner(true);
                } else {
                    assert (side == WidgetSelphIDDocumentSide.DSBack);
                    assert (cardRecognizer != null);
                    blinkCardRecognizer = cardRecognizer;
                }
                if (blinkCardRecognizer != null) {
                    settings.add(blinkCardRecognizer);
                    if (side == WidgetSelphIDDocumentSide.DSFront)
                        cardRecognizer = blinkCardRecognizer;
                    // The card result is required unless Optional is given.
                    state.requireDocument = !setup.contains("Optional");
                    supportedDocument = true;
                }
            }
        }
        // Fallback when no face, BlinkID or card recognizer was built: a DetectorRecognizer whose
        // single processor group takes the unit rectangle (0, 0, 1, 1), dewarps it at 400 DPI and
        // returns the raw image through ImageReturnProcessor.
        if (!supportedDocument) {
            ArrayList<ProcessorGroup> inGroups = new ArrayList<ProcessorGroup>();
            ArrayList<ProcessorGroup> outGroups = new ArrayList<ProcessorGroup>();

            ImageReturnProcessor processor = new ImageReturnProcessor();
            Rectangle cut = new Rectangle(0,0,1,1);
            DPIBasedDewarpPolicy dewarp = new DPIBasedDewarpPolicy(400);
            ProcessorGroup proc = new ProcessorGroup(cut, dewarp, processor);
            state.imageProcessor = processor;
            inGroups.add(proc);

            TemplatingClass templates = new TemplatingClass();
            // Disable returning non-classification images
            templates.setClassificationProcessorGroups(inGroups.toArray(new ProcessorGroup[inGroups.size()]));
            templates.setNonClassificationProcessorGroups(outGroups.toArray(new ProcessorGroup[outGroups.size()]));

            // Detector shape: passports use the ID2 card preset; otherwise TD1 uses the ID1
            // preset, TD2 and TD3 the ID2 preset, and any other TravelDocument throws.
            DocumentSpecification docSpec;
            if (documentType == WidgetSelphIDDocumentType.DTPassport) {
                docSpec = DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID2_CARD);
            } else {
                switch (travelDocument) {
                    case "TD1":
                        docSpec = DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID1_CARD);
                        break;
                    case "TD2":
                        docSpec = DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID2_CARD);
                        break;
                    case "TD3":
                        docSpec = DocumentSpecification.createFromPreset(DocumentSpecificationPreset.DOCUMENT_SPECIFICATION_PRESET_ID2_CARD);
                        break;
                    default:
                        throw new AssertionError("Invalid TravelDocument");
                }
            }
            DocumentDetector docDetector = new DocumentDetector(docSpec);

            DetectorRecognizer detRecognizer = new DetectorRecognizer(docDetector);
            detRecognizer.setTemplatingClasses(templates);
            // Documents seen upside down are recognised too.
            detRecognizer.setAllowFlippedRecognition(true);
            settings.add(detRecognizer);
            state.hasDetector = true;

            if (timedCapture)
                state.cropEnabled = true;
        }
        if (settings.size() == 0) {
            throw new AssertionError("Invalid setupExtraction params");
        }
        RecognizerBundle bundle = new RecognizerBundle(settings.toArray(new Recognizer[settings.size()]));
        // Several recognizers may succeed on one frame, and frame quality is estimated on every
        // frame.
        bundle.setAllowMultipleScanResultsOnSingleImage(true);
        bundle.setFrameQualityEstimationMode(RecognizerBundle.FrameQualityEstimationMode.ALWAYS_ON);
        // A front side always reinitialises the runner with its bundle; a back side initialises it
        // only when the runner is OFFLINE.
        if (side == WidgetSelphIDDocumentSide.DSFront) {
            if (recognizerRunner.getCurrentState() != RecognizerRunner.State.OFFLINE) {
                recognizerRunner.terminate();
            }
        }
        if (recognizerRunner.getCurrentState() == RecognizerRunner.State.OFFLINE) {
            recognizerRunner.initialize(appContext, bundle, new DirectApiErrorListener() {
                @Override
                public void onRecognizerError(Throwable throwable) {
                    Log.e(TAG, "ERROR: Failed to initialize recognizer.");
                    // Initialisation errors are rethrown from the listener as
                    // UnexpectedCaptureError.
                    throw new WidgetException(WidgetExceptionType.UnexpectedCaptureError, throwable.getMessage());
                }
            });
        }
        recognizerRunner.setMetadataCallbacks(createMetadataCallbacks());
        state.bundle = bundle;
        // After a mandatory result was accepted, a new key is built but not registered, and OK is
        // still returned.
        if (!fullResetOnly) {
            documentStates.put(currentKey, state);
            addUnique(pendingKeys, currentKey);
            this.documentCountry = country;
            this.documentType = documentType;
            this.documentVersion = version;
            this.side = side;
            this.currentKey = currentKey;
        }
        return new StatusResult(StatusCode.OK, null);
    }

    /**
     * Null images are skipped, so a missing image never erases one stored on an earlier frame.
     */
    private void putBitmap(ExtractionResult result, String key, Bitmap bitmap) {
        if (bitmap == null)
            return;
        result.images.put(key, bitmap);
    }

    private void putBitmapIfAbsent(ExtractionResult result, String key, Bitmap bitmap) {
        // Replace only if not present
        if (result.images.get(key) != null)
            return;
        putBitmap(result, key, bitmap);
    }

    /**
     * Like addStringResult, but each alphabet's value has src replaced by dst and is trimmed; VIZ
     * names turn line breaks into spaces and the address into " - ".
     */
    private void addStringResultReplaced(HashMap<String,String> fields, WidgetSelphIDDocumentSource source, String key, StringResult result, String src, String dst) {
        if (result == null)
            return;
        if(result.isEmpty())
            return;
        // One field per alphabet: the Latin value under the plain key, every other alphabet under
        // key, "_" and the alphabet's string form.
        for (AlphabetType script : AlphabetType.values()) {
            if (script != AlphabetType.Latin) {
                addReplacedField(fields, source, key + "_" + script, result.value(script), src, dst);
            } else {
                addReplacedField(fields, source, key, result.value(), src, dst);
            }
        }
    }

    /**
     * Adds a multi-alphabet text result; null or empty results add nothing, and empty values for
     * single alphabets are dropped by putField.
     */
    private void addStringResult(HashMap<String,String> fields, WidgetSelphIDDocumentSource source, String key, StringResult result) {
        if (result == null)
            return;
        if (result.isEmpty())
            return;
        for (AlphabetType script : AlphabetType.values()) {
            if (script != AlphabetType.Latin) {
                putField(fields, source, key + "_" + script, result.value(script));
            } else {
                putField(fields, source, key, result.value());
            }
        }
    }

    /**
     * Null or empty values are dropped. Example: "MAIN ST 5\nCITY" with "\n" replaced by " - "
     * gives "MAIN ST 5 - CITY".
     */
    private void addReplacedField(HashMap<String, String> fields, WidgetSelphIDDocumentSource source, String key, String value, String src, String dst) {
        if (value == null)
            return;
        if (value.isEmpty())
            return;
        value = value.replace(src, dst).trim();
        putField(fields, source, key, value);
    }

    /**
     * Writes under side/source/key, e.g. the MRZ issuer read on the front ends up under
     * "Front/MRZ/Issuer" as finishCapture expects; null or empty values are ignored, and an entry
     * with the same name is overwritten.
     */
    private void putField(HashMap<String, String> fields, WidgetSelphIDDocumentSource source, String key, String value) {
        if (value != null) {
            if (!value.isEmpty()) {
                fields.put(sideName(side) + "/" + source.toString() + "/" + key, value);
            }
        }
    }

    /**
     * Booleans are stored as "Yes" or "No".
     */
    private void putBooleanField(HashMap<String, String> fields, WidgetSelphIDDocumentSource source, String key, boolean value) {
        putField(fields, source, key, value ? "Yes" : "No");
    }

    /**
     * First non-null of the two images converted to a bitmap, or null when both are missing.
     */
    private Bitmap firstAvailableBitmapPair(Image image1, Image image2) {
        Bitmap bitmap;
        if (image1 != null)
            bitmap = image1.convertToBitmap();
        else if (image2 != null)
            bitmap = image2.convertToBitmap();
        else
            bitmap = null;
        return bitmap;
    }

    /**
     * Converts the image to a bitmap, or gives null for a missing image.
     */
    private Bitmap imageToBitmap(Image image) {
        Bitmap bitmap;
        if (image != null)
            bitmap = image.convertToBitmap();
        else
            bitmap = null;
        return bitmap;
    }

    /**
     * First non-null of the four images in argument order, converted to a bitmap; null when all
     * are missing.
     */
    private Bitmap firstAvailableBitmap(Image image1, Image image2, Image image3, Image image4) {
        Bitmap bitmap;
        if (image1 != null)
            bitmap = image1.convertToBitmap();
        else if (image2 != null)
            bitmap = image2.convertToBitmap();
        else if (image3 != null)
            bitmap = image3.convertToBitmap();
        else if (image4 != null)
            bitmap = image4.convertToBitmap();
        else
            bitmap = null;
        return bitmap;
    }

    /**
     * Copies one side's visual-zone fields under SOURCE_VIZ; names mostly follow the library's
     * getters, with Gender for sex and FatherName and MotherName for the parents. Expiry dates
     * missing day and month default to 31/12, issue dates to 01/01.
     */
    private void addVizFields(HashMap<String,String> fields, VizResult viz) {
        WidgetSelphIDDocumentSource source = WidgetSelphIDDocumentSource.SOURCE_VIZ;
        addStringResult(fields, source, "AdditionalAddressInformation", viz.getAdditionalAddressInformation());
        addStringResult(fields, source, "AdditionalNameInformation", viz.getAdditionalNameInformation());
        addStringResult(fields, source, "AdditionalPersonalIdNumber", viz.getAdditionalPersonalIdNumber());
        addStringResultReplaced(fields, source, "Address", viz.getAddress(), "\n", " - ");
        addStringResult(fields, source, "BloodType", viz.getBloodType());
        // Birth dates have no defaults: a missing day or month is written as 00.
        putField(fields, source, "DateOfBirth", formatDate(viz.getDateOfBirth(), "dd/MM/YYYY"));
        putField(fields, source, "DateOfExpiry", formatDateWithDefaults(viz.getDateOfExpiry(), "dd/MM/YYYY", 31, 12));
        putField(fields, source, "DateOfIssue", formatDateWithDefaults(viz.getDateOfIssue(), "dd/MM/YYYY", 1, 1));
        addStringResult(fields, source, "DocumentAdditionalNumber", viz.getDocumentAdditionalNumber());
        addStringResult(fields, source, "DocumentOptionalAdditionalNumber", viz.getDocumentOptionalAdditionalNumber());
        addStringResult(fields, source, "DocumentSubtype", viz.getDocumentSubtype());
        // Licence conditions, endorsements, restrictions and vehicle class are added only when
        // detailed licence info exists.
        if (viz.getDriverLicenseDetailedInfo() != null) {
            addStringResult(fields, source, "Conditions", viz.getDriverLicenseDetailedInfo().getConditions());
            addStringResult(fields, source, "Endorsements", viz.getDriverLicenseDetailedInfo().getEndorsements());
            addStringResult(fields, source, "Restrictions", viz.getDriverLicenseDetailedInfo().getRestrictions());
            addStringResult(fields, source, "VehicleClass", viz.getDriverLicenseDetailedInfo().getVehicleClass());
        }
        addStringResult(fields, source, "Employer", viz.getEmployer());
        addStringResultReplaced(fields, source, "FatherName", viz.getFathersName(), "\n", " ");
        addStringResultReplaced(fields, source, "FirstName", viz.getFirstName(), "\n", " ");
        addStringResultReplaced(fields, source, "FullName", viz.getFullName(), "\n", " ");
        addStringResult(fields, source, "IssuingAuthority", viz.getIssuingAuthority());
        addStringResultReplaced(fields, source, "LastName", viz.getLastName(), "\n", " ");
        addStringResultReplaced(fields, source, "LocalizedName", viz.getLocalizedName(), "\n", " ");
        addStringResult(fields, source, "MaritalStatus", viz.getMaritalStatus());
        addStringResultReplaced(fields, source, "MotherName", viz.getMothersName(), "\n", " ");
        addStringResult(fields, source, "Nationality", viz.getNationality());
        addStringResult(fields, source, "PlaceOfBirth", viz.getPlaceOfBirth());
        addStringResult(fields, source, "Profession", viz.getProfession());
        addStringResult(fields, source, "Race", viz.getRace());
        addStringResult(fields, source, "Religion", viz.getReligion());
        addStringResult(fields, source, "Remarks", viz.getRemarks());
        addStringResult(fields, source, "ResidencePermitType", viz.getResidencePermitType());
        addStringResult(fields, source, "ResidentialStatus", viz.getResidentialStatus());
        addStringResult(fields, source, "Gender", viz.getSex());
        addStringResult(fields, source, "Sponsor", viz.getSponsor());
        addStringResult(fields, source, "VisaType", viz.getVisaType());
        // The classified issuer code is added on the front side only.
        if (side == WidgetSelphIDDocumentSide.DSFront) {
            putField(fields, source, "Issuer", issuerCode);
        }
        addStringResult(fields, source, "DocumentNumber", viz.getDocumentNumber());
        addStringResult(fields, source, "PersonalIdNumber", viz.getPersonalIdNumber());
    }

    /**
     * A missing DateResult gives null, which putField skips; otherwise the date is formatted
     * without defaults.
     */
    private String formatDate(DateResult result, String format) {
        if (result == null)
            return null;
        return formatSimpleDateWithDefaults(result.getDate(), format, 0, 0);
    }

    /**
     * A missing DateResult gives null; otherwise the day and month defaults fill parts the date
     * lacks.
     */
    private String formatDateWithDefaults(DateResult result, String format, int dayDefault, int monthDefault) {
        if (result == null)
            return null;
        SimpleDate sd = result.getDate();
        return formatSimpleDateWithDefaults(sd, format, dayDefault, monthDefault);
    }

    /**
     * Formats a date without defaults, so missing day or month parts appear as 00.
     */
    private String formatSimpleDate(SimpleDate sd, String format) {
        return formatSimpleDateWithDefaults(sd, format, 0, 0);
    }

    /**
     * Fills format from a date: YYYY becomes the year, MM the two-digit month, DD or dd the
     * two-digit day; a day or month of zero or less takes its default. Example: a date with only
     * the year set, defaults 31 and 12 and "dd/MM/YYYY" gives "31/12/" followed by the year.
     */
    private String formatSimpleDateWithDefaults(SimpleDate sd, String format, int dayDefault, int monthDefault) {
        if (sd == null)
            return "";
        // A null date or year 0 gives "", which putField skips.
        if (sd.getYear() == 0)
            return "";
        String year = Integer.toString(sd.getYear());
        int month = sd.getMonth();
        if (month <= 0) month = monthDefault;
        int day = sd.getDay();
        if (day <= 0) day = dayDefault;
        String month2 = String.format(Locale.ENGLISH, "%02d", month);
        String day2 = String.format(Locale.ENGLISH, "%02d", day);
        String result = format;
        result = result.replace("YYYY", year);
        result = result.replace("MM", month2);
        result = result.replace("DD", day2);
        result = result.replace("dd", day2);
        return result;
    }

    /**
     * Adds the raw MRZ text, its verified flag, the sanitised standard fields, primary and
     * secondary IDs, derived names and, for 72, 88 or 90 characters without newlines, an NfcKey.
     * Returns the verified flag, or false when there is no MRZ text.
     */
    private boolean addMrzFields(HashMap<String,String> fields, MrzResult mrz) {
        String mrzText = mrz.getMrzText();
        if (mrzText == null)
            return false;
        if (mrzText.isEmpty())
            return false;
        WidgetSelphIDDocumentSource source = WidgetSelphIDDocumentSource.SOURCE_MRZ;
        putField(fields, source, "MrzText", mrzText);
        putBooleanField(fields, source, "MrzVerified", mrz.isMrzVerified());

        // Standard MRZ
        putField(fields, source, "DocumentCode", mrz.getSanitizedDocumentCode());
        putField(fields, source, "Issuer", mrz.getSanitizedIssuer());
        putField(fields, source, "DocumentNumber", mrz.getSanitizedDocumentNumber());
        putField(fields, source, "Opt1", mrz.getSanitizedOpt1());
        putField(fields, source, "DateOfBirth", formatSimpleDate(mrz.getDateOfBirth().getDate(), "dd/MM/YYYY"));
        putField(fields, source, "Gender", cleanMrzField(mrz.getGender()));
        putField(fields, source, "DateOfExpiry", formatSimpleDate(mrz.getDateOfExpiry().getDate(), "dd/MM/YYYY"));
        putField(fields, source, "Nationality", mrz.getSanitizedNationality());
        putField(fields, source, "Opt2", mrz.getSanitizedOpt2());

        // Alternative MRZ
        putField(fields, source, "PrimaryID", mrz.getPrimaryId());
        putField(fields, source, "SecondaryID", mrz.getSecondaryId());

        // Derived data
        String firstName = fixEscapedLetters(cleanMrzField(mrz.getSecondaryId()));
        // Secondary ID becomes the first name and primary ID the last name, with filler turned
        // into spaces and the NXX and UXX letter sequences converted; FullName joins first name, a
        // space and last name.
        String lastName = fixEscapedLetters(cleanMrzField(mrz.getPrimaryId()));
        putField(fields, source, "LastName", lastName);
        putField(fields, source, "FirstName", firstName);
        putField(fields, source, "FullName", firstName + " " + lastName);

        // Newlines are removed so the length identifies the layout: 2 rows of 36, 2 rows of 44 or
        // 3 rows of 30 characters.
        String nfcKey = mrz.getMrzText();
        nfcKey = nfcKey.replace("\n", "");
        // NfcKey is nine characters: for 72 and 88 characters from the start of row 2 (offsets 36
        // to 44 or 44 to 52); for 90 characters from column 6 of row 1 (offsets 5 to 13). Other
        // lengths add no NfcKey.
        switch (nfcKey.length()) {
            case 72: // TD2
                nfcKey = substringMrzLine(2, 1, 9, nfcKey, 36);
                putField(fields, source, "NfcKey", nfcKey);
                break;
            case 88: // TD3
                nfcKey = substringMrzLine(2, 1, 9, nfcKey, 44);
                putField(fields, source, "NfcKey", nfcKey);
                break;
            case 90: // TD1
                nfcKey = substringMrzLine(1, 6, 9, nfcKey, 30);
                putField(fields, source, "NfcKey", nfcKey);
                break;
            default:
                break;
        }
        // The return value is what verifyMrz checks in finishCapture.
        return mrz.isMrzVerified();
    }

    /**
     * Cuts substringLength characters from a row-major MRZ using 1-based row and column: start =
     * (row - 1) * rowLength + (col - 1). Example: row 2, column 1, length 9, rowLength 44 gives
     * the range 44 to 53 exclusive.
     */
    private String substringMrzLine(int rowIndex, int colIndex, int substringLength, String mrz, int rowLength) {
        assert (rowIndex > 0);
        assert (colIndex > 0);
        assert ((colIndex - 1) + (substringLength) <= rowLength);
        int start = (rowIndex - 1) * rowLength + (colIndex - 1);
        int end = start + substringLength;
        assert (end <= (rowIndex * rowLength));
        assert (end <= mrz.length());
        return mrz.substring(start, end);
    }

    /**
     * Replaces NXX with Ñ and UXX with Ü in names read from the MRZ; null passes through
     * unchanged.
     */
    String fixEscapedLetters(String token) {
        if (token == null)
            return null;
        token = token.replace("NXX", "Ñ");
        token = token.replace("UXX", "Ü");
        return token;
    }

    /**
     * Copies BlinkID's barcode result. PDF417 data goes under SOURCE_PDF417, other types under
     * SOURCE_BARCODE with the type name; person, address and date fields follow for both, then
     * licence details and the extended elements. A barcode of type None adds nothing.
     */
    private void addBarcodeFields(HashMap<String,String> fields, BarcodeResult barcode) {
        if (barcode.getBarcodeType() == BarcodeType.None){
            return;
        }
        WidgetSelphIDDocumentSource source;
        if (barcode.getBarcodeType() == BarcodeType.PDF417) {
            source = WidgetSelphIDDocumentSource.SOURCE_PDF417;
            putField(fields, source, "PdfData", barcode.getStringData());
            // The raw bytes are added in Base64 only when the text is non-empty; flag 0 is
            // Base64.DEFAULT, which inserts line breaks.
            if (barcode.getStringData().length() > 0) {
                putField(fields, source, "PdfDataB64", Base64.encodeToString(barcode.getRawData(), 0));
            }
        } else {
            source = WidgetSelphIDDocumentSource.SOURCE_BARCODE;
            putField(fields, source, "BarcodeData", barcode.getStringData());
            putField(fields, source, "BarcodeType", barcode.getBarcodeType().toString());
        }
        putField(fields, source, "FirstName", barcode.getFirstName());
        putField(fields, source, "MiddleName", barcode.getMiddleName());
        putField(fields, source, "LastName", barcode.getLastName());
        putField(fields, source, "FullName", barcode.getFullName());
        putField(fields, source, "AdditionalNameInformation", barcode.getAdditionalNameInformation());
        putField(fields, source, "Address", barcode.getAddress());
        putField(fields, source, "PlaceOfBitrh", barcode.getPlaceOfBirth());
        putField(fields, source, "Nationality", barcode.getNationality());
        putField(fields, source, "Race", barcode.getRace());
        putField(fields, source, "Religion", barcode.getReligion());
        putField(fields, source, "Profession", barcode.getProfession());
        putField(fields, source, "MaritalStatus", barcode.getMaritalStatus());
        putField(fields, source, "ResidentialStatus", barcode.getResidentialStatus());
        putField(fields, source, "Employer", barcode.getEmployer());
        putField(fields, source, "Gender", barcode.getSex());
        // Birth date has no defaults; expiry defaults missing day and month to 31/12, issue to
        // 01/01.
        putField(fields, source, "DateOfBirth", formatSimpleDate(barcode.getDateOfBirth().getDate(), "dd/MM/YYYY"));
        putField(fields, source, "DateOfExpiry", formatSimpleDateWithDefaults(barcode.getDateOfExpiry().getDate(), "dd/MM/YYYY", 31, 12));
        putField(fields, source, "DateOfIssue", formatSimpleDateWithDefaults(barcode.getDateOfIssue().getDate(), "dd/MM/YYYY", 1, 1));
        putField(fields, source, "DocumentNumber", barcode.getDocumentNumber());
        putField(fields, source, "PersonalIdNumber", barcode.getPersonalIdNumber());
        putField(fields, source, "DocumentAdditionalNumber", barcode.getDocumentAdditionalNumber());
        putField(fields, source, "IssuingAuthority", barcode.getIssuingAuthority());
        putField(fields, source, "Street", barcode.getStreet());
        putField(fields, source, "PostalCode", barcode.getPostalCode());
        putField(fields, source, "City", barcode.getCity());
        putField(fields, source, "Jurisdiction", barcode.getJurisdiction());

        BarcodeDriverLicenseDetailedInfo info = barcode.getDriverLicenseDetailedInfo();
        if (info != null) {
            putField(fields, source, "Restrictions", info.getRestrictions());
            putField(fields, source, "Endorsements", info.getEndorsements());
            putField(fields, source, "VehicleClass", info.getVehicleClass());
            putField(fields, source, "Conditions", info.getConditions());
            // Each vehicle class adds numbered fields: VehicleClass0, LicenseType0, EffectiveDate0
            // and ExpiryDate0 for the first, index 1 for the next, and so on.
            BarcodeVehicleClassInfo[] vehicleClasses = info.getVehicleClassesInfo();
            if (vehicleClasses != null) {
                int index = 0;
                for (BarcodeVehicleClassInfo vehicleClass : vehicleClasses) {
                    putField(fields, source, "VehicleClass" + index, vehicleClass.getVehicleClass());
                    putField(fields, source, "LicenseType" + index, vehicleClass.getLicenceType());
                    putField(fields, source, "EffectiveDate" + index, formatSimpleDateWithDefaults(vehicleClass.getEffectiveDate().getDate(), "dd/MM/YYYY", 1, 1));
                    putField(fields, source, "ExpiryDate" + index, formatSimpleDateWithDefaults(vehicleClass.getExpiryDate().getDate(), "dd/MM/YYYY", 31, 12));
                    index += 1;
                }
            }
        }

        // Extended elements are copied as the raw strings the barcode holds; putField skips empty
        // ones.
        BarcodeElements elements = barcode.getExtendedElements();
        if (elements != null) {
            putField(fields, source, "DocumentType", elements.getValue(BarcodeElementKey.DocumentType));
            putField(fields, source, "StandardVersionNumber", elements.getValue(BarcodeElementKey.StandardVersionNumber));
            putField(fields, source, "CustomerFamilyName", elements.getValue(BarcodeElementKey.CustomerFamilyName));
            putField(fields, source, "CustomerFirstName", elements.getValue(BarcodeElementKey.CustomerFirstName));
            putField(fields, source, "CustomerFullName", elements.getValue(BarcodeElementKey.CustomerFullName));
            putField(fields, source, "DateOfBirth", elements.getValue(BarcodeElementKey.DateOfBirth));
            putField(fields, source, "Gender", elements.getValue(BarcodeElementKey.Sex));
            putField(fields, source, "EyeColor", elements.getValue(BarcodeElementKey.EyeColor));
            putField(fields, source, "AddressStreet", elements.getValue(BarcodeElementKey.AddressStreet));
            putField(fields, source, "AddressCity", elements.getValue(BarcodeElementKey.AddressCity));
            putField(fields, source, "AddressJurisdictionCode", elements.getValue(BarcodeElementKey.AddressJurisdictionCode));
            putField(fields, source, "AddressPostalCode", elements.getValue(BarcodeElementKey.AddressPostalCode));
            putField(fields, source, "FullAddress", elements.getValue(BarcodeElementKey.FullAddress));
            putField(fields, source, "Height", elements.getValue(BarcodeElementKey.Height));
            putField(fields, source, "HeightIn", elements.getValue(BarcodeElementKey.HeightIn));
            putField(fields, source, "HeightCm", elements.getValue(BarcodeElementKey.HeightCm));
            putField(fields, source, "CustomerMiddleName", elements.getValue(BarcodeElementKey.CustomerMiddleName));
            putField(fields, source, "HairColor", elements.getValue(BarcodeElementKey.HairColor));
            putField(fields, source, "NameSuffix", elements.getValue(BarcodeElementKey.NameSuffix));
            putField(fields, source, "AKAFullName", elements.getValue(BarcodeElementKey.AKAFullName));
            putField(fields, source, "AKAFamilyName", elements.getValue(BarcodeElementKey.AKAFamilyName));
            putField(fields, source, "AKAGivenName", elements.getValue(BarcodeElementKey.AKAGivenName));
            putField(fields, source, "AKASuffixName", elements.getValue(BarcodeElementKey.AKASuffixName));
            putField(fields, source, "WeightRange", elements.getValue(BarcodeElementKey.WeightRange));
            putField(fields, source, "WeightPounds", elements.getValue(BarcodeElementKey.WeightPounds));
            putField(fields, source, "WeightKilograms", elements.getValue(BarcodeElementKey.WeightKilograms));
            putField(fields, source, "CustomerIdNumber", elements.getValue(BarcodeElementKey.CustomerIdNumber));
            putField(fields, source, "FamilyNameTruncation", elements.getValue(BarcodeElementKey.FamilyNameTruncation));
            putField(fields, source, "FirstNameTruncation", elements.getValue(BarcodeElementKey.FirstNameTruncation));
            putField(fields, source, "MiddleNameTruncation", elements.getValue(BarcodeElementKey.MiddleNameTruncation));
            putField(fields, source, "PlaceOfBirth", elements.getValue(BarcodeElementKey.PlaceOfBirth));
            putField(fields, source, "AddressStreet2", elements.getValue(BarcodeElementKey.AddressStreet2));
            putField(fields, source, "RaceEthnicity", elements.getValue(BarcodeElementKey.RaceEthnicity));
            putField(fields, source, "NamePrefix", elements.getValue(BarcodeElementKey.NamePrefix));
            putField(fields, source, "CountryIdentification", elements.getValue(BarcodeElementKey.CountryIdentification));
            putField(fields, source, "ResidenceStreetAddress", elements.getValue(BarcodeElementKey.ResidenceStreetAddress));
            putField(fields, source, "ResidenceStreetAddress2", elements.getValue(BarcodeElementKey.ResidenceStreetAddress2));
            putField(fields, source, "ResidenceCity", elements.getValue(BarcodeElementKey.ResidenceCity));
            putField(fields, source, "ResidenceJurisdictionCode", elements.getValue(BarcodeElementKey.ResidenceJurisdictionCode));
            putField(fields, source, "ResidencePostalCode", elements.getValue(BarcodeElementKey.ResidencePostalCode));
            putField(fields, source, "ResidenceFullAddress", elements.getValue(BarcodeElementKey.ResidenceFullAddress));
            putField(fields, source, "Under18", elements.getValue(BarcodeElementKey.Under18));
            putField(fields, source, "Under19", elements.getValue(BarcodeElementKey.Under19));
            putField(fields, source, "Under21", elements.getValue(BarcodeElementKey.Under21));
            putField(fields, source, "SocialSecurityNumber", elements.getValue(BarcodeElementKey.SocialSecurityNumber));
            putField(fields, source, "AKASocialSecurityNumber", elements.getValue(BarcodeElementKey.AKASocialSecurityNumber));
            putField(fields, source, "AKAMiddleName", elements.getValue(BarcodeElementKey.AKAMiddleName));
            putField(fields, source, "AKAPrefixName", elements.getValue(BarcodeElementKey.AKAPrefixName));
            putField(fields, source, "OrganDonor", elements.getValue(BarcodeElementKey.OrganDonor));
            putField(fields, source, "Veteran", elements.getValue(BarcodeElementKey.Veteran));
            putField(fields, source, "AKADateOfBirth", elements.getValue(BarcodeElementKey.AKADateOfBirth));
            putField(fields, source, "IssuerIdentificationNumber", elements.getValue(BarcodeElementKey.IssuerIdentificationNumber));
            putField(fields, source, "DocumentExpirationDate", elements.getValue(BarcodeElementKey.DocumentExpirationDate));
            putField(fields, source, "JurisdictionVersionNumber", elements.getValue(BarcodeElementKey.JurisdictionVersionNumber));
            putField(fields, source, "JurisdictionVehicleClass", elements.getValue(BarcodeElementKey.JurisdictionVehicleClass));
            putField(fields, source, "JurisdictionRestrictionCodes", elements.getValue(BarcodeElementKey.JurisdictionRestrictionCodes));
            putField(fields, source, "JurisdictionEndorsementCodes", elements.getValue(BarcodeElementKey.JurisdictionEndorsementCodes));
            putField(fields, source, "DocumentIssueDate", elements.getValue(BarcodeElementKey.DocumentIssueDate));
            putField(fields, source, "FederalCommercialVehicleCodes", elements.getValue(BarcodeElementKey.FederalCommercialVehicleCodes));
            putField(fields, source, "IssuingJurisdiction", elements.getValue(BarcodeElementKey.IssuingJurisdiction));
            putField(fields, source, "StandardVehicleClassification", elements.getValue(BarcodeElementKey.StandardVehicleClassification));
            putField(fields, source, "IssuingJurisdictionName", elements.getValue(BarcodeElementKey.IssuingJurisdictionName));
            putField(fields, source, "StandardEndorsementCode", elements.getValue(BarcodeElementKey.StandardEndorsementCode));
            putField(fields, source, "StandardRestrictionCode", elements.getValue(BarcodeElementKey.StandardRestrictionCode));
            putField(fields, source, "JurisdictionVehicleClassificationDescription", elements.getValue(BarcodeElementKey.JurisdictionVehicleClassificationDescription));
            putField(fields, source, "JurisdictionEndorsmentCodeDescription", elements.getValue(BarcodeElementKey.JurisdictionEndorsmentCodeDescription));
            putField(fields, source, "JurisdictionRestrictionCodeDescription", elements.getValue(BarcodeElementKey.JurisdictionRestrictionCodeDescription));
            putField(fields, source, "InventoryControlNumber", elements.getValue(BarcodeElementKey.InventoryControlNumber));
            putField(fields, source, "CardRevisionDate", elements.getValue(BarcodeElementKey.CardRevisionDate));
            putField(fields, source, "DocumentDiscriminator", elements.getValue(BarcodeElementKey.DocumentDiscriminator));
            putField(fields, source, "LimitedDurationDocument", elements.getValue(BarcodeElementKey.LimitedDurationDocument));
            putField(fields, source, "AuditInformation", elements.getValue(BarcodeElementKey.AuditInformation));
            putField(fields, source, "ComplianceType", elements.getValue(BarcodeElementKey.ComplianceType));
            putField(fields, source, "IssueTimestamp", elements.getValue(BarcodeElementKey.IssueTimestamp));
            putField(fields, source, "PermitExpirationDate", elements.getValue(BarcodeElementKey.PermitExpirationDate));
            putField(fields, source, "PermitIdentifier", elements.getValue(BarcodeElementKey.PermitIdentifier));
            putField(fields, source, "PermitIssueDate", elements.getValue(BarcodeElementKey.PermitIssueDate));
            putField(fields, source, "NumberOfDuplicates", elements.getValue(BarcodeElementKey.NumberOfDuplicates));
            putField(fields, source, "HAZMATExpirationDate", elements.getValue(BarcodeElementKey.HAZMATExpirationDate));
            putField(fields, source, "MedicalIndicator", elements.getValue(BarcodeElementKey.MedicalIndicator));
            putField(fields, source, "NonResident", elements.getValue(BarcodeElementKey.NonResident));
            putField(fields, source, "UniqueCustomerId", elements.getValue(BarcodeElementKey.UniqueCustomerId));
            putField(fields, source, "DataDiscriminator", elements.getValue(BarcodeElementKey.DataDiscriminator));
            putField(fields, source, "DocumentExpirationMonth", elements.getValue(BarcodeElementKey.DocumentExpirationMonth));
            putField(fields, source, "DocumentNonexpiring", elements.getValue(BarcodeElementKey.DocumentNonexpiring));
            putField(fields, source, "SecurityVersion", elements.getValue(BarcodeElementKey.SecurityVersion));
        }
    }

    /**
     * Card fields go under SOURCE_VIZ; the expiry is month/year, e.g. month 7 gives "07/" followed
     * by the year. The card issuer is stored by enum name or skipped when absent.
     */
    private void addBlinkCardFields(HashMap<String,String> fields, BlinkCardRecognizer.Result cardResult) {
        WidgetSelphIDDocumentSource source = WidgetSelphIDDocumentSource.SOURCE_VIZ;
        putField(fields, source, "DocumentNumber", cardResult.getCardNumber());
        putField(fields, source, "Prefix", cardResult.getCardNumberPrefix());
        putField(fields, source, "DateOfExpiry", formatSimpleDate(cardResult.getExpiryDate().getDate(), "MM/YYYY"));
        putField(fields, source, "CVV", cardResult.getCvv());
        putField(fields, source, "IBAN", cardResult.getIban());
        putField(fields, source, "FullName", cardResult.getOwner());
        putField(fields, source, "Issuer", cardResult.getIssuer() != null ? cardResult.getIssuer().name() : null);
        putBooleanField(fields, source, "DocumentNumberVerified", cardResult.isCardNumberValid());
    }

    /**
     * Adds only the type name and text of a plain barcode scan; type None adds nothing.
     */
    private void addBarcodeRecognizerFields(HashMap<String,String> fields, BarcodeRecognizer.Result barcode) {
        WidgetSelphIDDocumentSource source;
        if (barcode.getBarcodeType() == BarcodeType.None){
            return;
        } else {
            source = WidgetSelphIDDocumentSource.SOURCE_BARCODE;
            putField(fields, source, "BarcodeType", barcode.getBarcodeType().toString());
            putField(fields, source, "BarcodeData", barcode.getStringData());
        }
    }

    private void addPdf417Fields(HashMap<String,String> fields, Pdf417Recognizer.Result barcode) {
        WidgetSelphIDDocumentSource source = WidgetSelphIDDocumentSource.SOURCE_PDF417;
        // The text is added first; the Base64 copy of the raw bytes follows only when that text is
        // non-empty.
        putField(fields, source, "PdfData", barcode.getStringData());
        if (barcode.getStringData().isEmpty())
            return;
        putField(fields, source, "PdfDataB64", Base64.encodeToString(barcode.getRawData(), 0));
    }

    /**
     * Splits a key such as "ES/PresetId_alt/Back" into country "ES", version "PresetId_alt" and
     * side DSBack, and sets resultKey to "ES/PresetId_alt"; three parts must exist and the side
     * must be Front or Back.
     */
    private void restoreSideKey(String key) {
        String[] sdata = key.split(Pattern.quote("/"));
        assert(sdata.length >= 3);
        this.documentCountry = sdata[0];
        this.documentVersion = sdata[1];
        this.side = parseSide(sdata[2]);
        this.resultKey = joinKey2(this.documentCountry, this.documentVersion);
    }

    /**
     * Appends the key only when not already listed, keeping configuration order; returns whether
     * it was added. The list must exist, which startExtraction provides.
     */
    private boolean addUnique(ArrayList<String> pendingKeys, String currentKey) {
        assert (pendingKeys != null);
        for (String key : pendingKeys) {
            if (key.equals(currentKey))
                return false;
        }
        pendingKeys.add(currentKey);
        return true;
    }

    /**
     * Two-letter code appended to "Preset" to form a detected document's version, e.g. DTPassport
     * gives "Pp"; an unlisted type throws AssertionError.
     */
    String typeCode(WidgetSelphIDDocumentType type) {
        switch (type) {
            case DTIDCard:
                return "Id";
            case DTDriversLicense:
                return "Dl";
            case DTPassport:
                return "Pp";
            case DTForeignCard:
                return "Fc";
            case DTVisa:
                return "Vi";
            case DTCreditCard:
                return "Cc";
            case DTCustom:
                return "Cu";
            default:
                throw new AssertionError();
        }
    }

    /**
     * Finds key in the setup text, skips one character after it and reads up to the next space or
     * the end as seconds, returning milliseconds. Example: "Optional Timeout=2.5" gives 2500.
     * Without the key, or with nothing to read, the default is returned.
     */
    private long parseTimeoutMs(String s, String key, long defTimeoutMs) {
        int start = s.indexOf(key);
        if (start != -1) {
            // start now points past the key and one separator, whatever character that separator
            // is.
            start += key.length() + 1;
            int length = 0;
            while (s.charAt(start + length) != ' ') {
                length += 1;
                if ((start + length) >= s.length())
                    break;
            }
            if (length > 0) {
                assert(start + length <= s.length());
                String number = s.substring(start, start + length);
                float timeout = Float.parseFloat(number);
                return (long) (timeout * 1000.0f);
            } else {
                return defTimeoutMs;
            }
        }
        return defTimeoutMs;
    }

    /**
     * Measures the document image by its green channel: brightness is the mean level as a
     * percentage, darkness its complement, luminance a blend of mean and median. Example: a
     * uniform level of 128 gives brightness 50.2, median 128, luminance about 50.2 and darkness
     * about 49.8. Null for a missing image.
     */
    private IFPhiDocumentExtractor.ImageQuality computeImageQuality(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // All pixels are read into one array of width times height entries; only the green
            // channel of each is counted.
            int pixelCount = width * height;
            int pixels[] = new int[pixelCount];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int histSz = 256 + 9;
            int[] histogram = new int[histSz];
            Arrays.fill(histogram, 0);
            long accum = 0;
            for (int i = 0; i < pixelCount; ++i) {
                int g = Color.green(pixels[i]);
                accum += g;
                histogram[g] += 1;
            }
            // Median green level over the levels 0 to 255, in level units.
            double medianIdx = medianIndex(histogram, 0, 256);
            medianIndex(histogram, 0, 10);
            // Mean green level in percent
            double brightness = (double) accum / pixelCount / 255.0 * 100.0;
            ImageQuality quality = new ImageQuality();
            quality.darkness = 100.0f - (float) brightness;
            // Luminance weights the mean percentage by 0.63 and the median, turned into a
            // percentage, by 0.37.
            quality.luminance = (float) (brightness * 0.63f + medianIdx / 255.0 * 100.0 * 0.37f);
            // Both values are clamped to the range 0 to 100.
            quality.darkness = FPhiSelphIDUtils.CLAMP(0.0f, quality.darkness, 100.0f);
            quality.luminance = FPhiSelphIDUtils.CLAMP(0.0f, quality.luminance, 100.0f);
            return quality;
        }
    }

    /**
     * Returns the level at which the running count within [lowIndex, highIndex) reaches half the
     * total. Example: counts 4, 4, 2 at levels 0, 1, 2 (total 10, half 5) exceed half first at
     * level 2, so the result is 1. An empty range returns highIndex - 1.
     */
    private float medianIndex(int[] histogram, int lowIndex, int highIndex) {
        long accum = 0;
        long total = 0;
        for (int i = lowIndex; i < highIndex; i += 1) {
            total += histogram[i];
        }
        if (total == 0) {
            return highIndex - 1;
        }
        // Compute target
        long mid = total / 2;
        // accum is the count below level i; loLevel records the last level where it equals half
        // exactly, hiLevel the first where it exceeds half.
        int loLevel = -1;
        int hiLevel = -1;
        for (int i = lowIndex; i < highIndex; i += 1) {
            if (accum == mid) {
                loLevel = i;
            } else if (accum > mid) {
                hiLevel = i;
                break;
            }
            accum += histogram[i];
        }
        float level;
        // With both found the result lies midway between loLevel and the level before hiLevel,
        // e.g. lo 3 and hi 5 give 3.5; with only an exact half, as when the top levels are empty,
        // loLevel is returned.
        if ((loLevel != -1) && (hiLevel != -1))
            level = (loLevel + hiLevel - 1) / 2.0f;
        else if (hiLevel != -1)
            level = hiLevel - 1;
        else if (loLevel != -1)
            level = loLevel;
        else
            level = highIndex - 1;
        return level;
    }

    /**
     * Builds one CustomClassRules per rule key the DocumentManager lists. Example: key
     * "USA-CALIFORNIA|DL" with fields "FirstName_Cyrillic,DateOfBirth" gives country USA, region
     * CALIFORNIA, type DL and the fields (FirstName, Cyrillic) and (DateOfBirth, Latin). Returns
     * null when no list is available; an unknown name in any part throws.
     */
    private CustomClassRules[] buildCustomRules(DocumentManager documentManager) {
        String uniqueKey = "";
        // The rule list is requested with an empty key.
        ArrayList<String> keys = documentManager.listRules(uniqueKey);
        if (keys == null)
            return null;
        ArrayList<CustomClassRules> list = new ArrayList<>(512);
        for(String key: keys) {
            // Key format: COUNTRY[-REGION][|TYPE]
            String[] tokens = key.split(Pattern.quote("|"));
            // A key without "|" has no type part, and a class part without "-" has no region.
            String classPart = tokens[0];
            String typePart = (tokens.length > 1) ? tokens[1] : null;
            tokens = classPart.split(Pattern.quote("-"));
            String countryPart = tokens[0];
            String regionPart = (tokens.length > 1) ? tokens[1] : null;
            // The field list is read from the key plus "/fields" and split on commas; an empty
            // token parses to no field and is skipped.
            tokens = documentManager.queryRules(key + "/fields").split(Pattern.quote(","));
            Country country = parseCountry(countryPart);
            Region region = parseRegion(regionPart);
            Type type = parseClassType(typePart);
            ArrayList<DetailedFieldType> fieldList = new ArrayList<>(32);
            for (String token: tokens) {
                String[] fieldComponents = token.split(Pattern.quote("_"));
                String mandatoryField = fieldComponents[0];
                String alphabet = (fieldComponents.length > 1) ? fieldComponents[1] : null;
                FieldType fieldType = parseFieldType(mandatoryField);
                AlphabetType alphabetType = parseAlphabet(alphabet);
                if (fieldType != null) {
                    fieldList.add(new DetailedFieldType(fieldType, alphabetType));
                }
            }
            // Null country, region or type, from "ALL", a missing part or "ANY", are passed as no
            // restriction on that part.
            CustomClassRules rule = new CustomClassRules(
                    country, region, type,
                    fieldList.toArray(new DetailedFieldType[0]));
            list.add(rule);
        }
        return list.toArray(new CustomClassRules[0]);
    }

}
