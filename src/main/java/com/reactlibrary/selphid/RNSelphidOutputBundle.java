/*
 * Turns a widget capture result into status codes, encoded images, tokens and OCR data, then into
 * a React Native map for the JavaScript side. The constructor does all the work once. If the
 * result carries an exception, it maps the exception type to a finish status and a diagnostic
 * code. For every type except None it then returns early, so the image, token and OCR fields stay
 * null. ReturnOutputJSON always writes the status keys and the score, and adds every other key
 * only when its field is non-null.
 */
package com.reactlibrary.selphid;

import android.graphics.Bitmap;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.zaldedor.fphiselphidwidgetcore.WidgetSelphIDResult;

import org.json.JSONException;
import org.json.JSONObject;

public class RNSelphidOutputBundle {

    // Parametros de salida
    private int _finishStatus = 1;
    /**
     * The defaults 1 and 2 are the OK status and NONE diagnostic codes the constructor uses, so a
     * result with no exception reports success without either field being assigned.
     */
    private int _errorDiagnostic = 2;
    private String _errorMessage = null;
    private String _timeoutDiagnostic = null;
    private String _documentCaptured = null;
    private String _frontDocumentImage = null;
    private String _backDocumentImage = null;
    private String _faceImage = null;
    private String _signatureImage = null;
    private String _fingerprintImage;

    private String _rawFrontDocumentImage = null;
    private String _rawBackDocumentImage = null;


    private String _tokenRawFrontDocument = null;
    private String _tokenRawBackDocument = null;

    private String _lastActionBeforeCapture;


    private String _tokenOCR = null;
    private String _tokenFaceImage = null;

    private String _tokenFrontDocument = null;
    private String _tokenBackDocument = null;
    private String _documentData = null;
    private float _matchingSidesScore = 0;




    private int _timeoutStatus = -1;


    public RNSelphidOutputBundle(WidgetSelphIDResult result, String format, int quality) {
        Bitmap.CompressFormat bitmapFormat = Bitmap.CompressFormat.JPEG;
        // Read before the exception check, so the last action is kept even when an error path
        // returns early and all capture fields stay null.
        this._lastActionBeforeCapture = result.getLastActionBeforeClose();

        // The message is copied before the type is checked, so every error path carries the
        // exception's message, including the None case that goes on to process the capture.
        if (result.getException() != null) {
            //// Gestionar el tipo de error
            _errorMessage = result.getException().getMessage();
            if (result.getException().getExceptionType() != null) {
                // Every case except None returns here, leaving images, tokens and OCR data null.
                // For example, StoppedManually gives finishStatus 3 and errorType 2, and the map
                // then holds only the status keys, lastActionBeforeCapture if set, and
                // matchingSidesScore 0.
                switch (result.getException().getExceptionType()) {

                    case None:
                        // No error: continue processing the capture result
                        _finishStatus = 1; // OK
                        _errorDiagnostic = 2; // Diagnostico NONE
                        break;

                    case StoppedManually:
                        _finishStatus = 3; // CANCEL
                        _errorDiagnostic = 2; // Diagnostico NONE

                        return;

                    case Timeout:
                        // Only the Timeout case fills this, so the timeoutDiagnostic key appears
                        // in the output map only after a timeout.
                        _timeoutDiagnostic =  result.getTimeoutDiagnostic();
                        _finishStatus = 4; // TIMEOUT
                        _errorDiagnostic = 2; // Diagnostico NONE

                        return;

                    case CameraPermissionDenied:
                        _finishStatus = 2; // ERROR
                        _errorDiagnostic = 3; // Diagnostico CAM_DENIED
                        return;

                    case SettingsPermissionDenied:
                        _finishStatus = 2; // ERROR
                        _errorDiagnostic = 4; // Diagnostico SETINGS_DENIED
                        return;

                    case HardwareError:
                        _finishStatus = 2; // ERROR
                        _errorDiagnostic = 5; // Diagnostico HARDWARE
                        return;

                    case ExtractionLicenseError:
                        _finishStatus = 2; // ERROR
                        _errorDiagnostic = 6; // Diagnostico EXTRACT_LICENSE
                        return;

                    case UnexpectedCaptureError:
                        _finishStatus = 2; // ERROR
                        _errorDiagnostic = 7; // Diagnostico UNEXPECTED
                        return;

                    case ControlNotInitializedError:
                        _finishStatus = 2; // ERROR
                        _errorDiagnostic = 8; // Diagnostico CONTROL NOT INIT
                        return;

                    case BadExtractorConfiguration:
                        _finishStatus = 2; // ERROR
                        _errorDiagnostic = 9; // Diagnostico BAD CONFIGURATION
                        return;

                    // Exception types not listed above fall back to ERROR status 2 with the
                    // generic diagnostic 1, the same as a missing exception type.
                    default:
                        _finishStatus = 2; // ERROR
                        _errorDiagnostic = 1; // Diagnostico GENERIC
                        return;
                }
            } else {
                _finishStatus = 2; // ERROR
                _errorDiagnostic = 1; // Diagnostico GENERIC
                _errorMessage = result.getException().getMessage();
                return;
            }
        }

        // Matching ignores case and looks for a substring, so "png" or "image/png" selects PNG,
        // while any other value, such as "jpg", keeps JPEG. format must not be null or toUpperCase
        // throws. Android ignores quality for lossless PNG.
        if (format.toUpperCase().contains("PNG")) {
            bitmapFormat = Bitmap.CompressFormat.PNG;
        }
        // Each bitmap is encoded through RNSelphidUtils.processPicture with the same format and
        // quality, and the resulting string is stored for the map.
        this._frontDocumentImage = RNSelphidUtils.processPicture(result.getDocumentFrontImage(), bitmapFormat, quality);
        this._backDocumentImage = RNSelphidUtils.processPicture(result.getDocumentBackImage(), bitmapFormat, quality);
        this._faceImage = RNSelphidUtils.processPicture(result.getFaceImage(), bitmapFormat, quality);

        this._signatureImage = RNSelphidUtils.processPicture(result.getSignatureImage(), bitmapFormat, quality);
        this._fingerprintImage = RNSelphidUtils.processPicture(result.getFingerprintImage(), bitmapFormat, quality);

        // The raw front and back images go through the same encoding and end up under the
        // rawFrontDocument and rawBackDocument keys.
        this._rawFrontDocumentImage = RNSelphidUtils.processPicture(result.getRawDocumentFrontImage(), bitmapFormat, quality);
        this._rawBackDocumentImage = RNSelphidUtils.processPicture(result.getRawDocumentBackImage(), bitmapFormat, quality);

        // Tokens are copied as the result returns them, and a null token leaves its key out of the
        // output map.
        this._tokenOCR = result.getTokenOCR();
        this._tokenFaceImage = result.getTokenFaceImage();
        this._tokenFrontDocument = result.getTokenFrontDocument();
        this._tokenBackDocument = result.getTokenBackDocument();
        this._tokenRawBackDocument = result.getTokenRawBackDocument();
        this._tokenRawFrontDocument = result.getTokenRawFrontDocument();
        // ocrResults is read as a field and wrapped in a JSONObject, so documentData holds one
        // JSON string. When it is null, documentData stays null and the key is omitted.
        if(result.ocrResults != null){
            _documentData = new JSONObject(result.ocrResults).toString();
        }

        // Stored under the key lastDocumentCaptured in the output map.
        this._documentCaptured = result.getDocumentCaptured();
        this._matchingSidesScore = result.getMatchingSidesScore();
    }

    /**
     * Builds a new map on each call from the fields the constructor set. The caller's
     * timeoutStatus is written under both timeoutStatus and captureProgress, and errorMessage is
     * written even when null.
     */
    public WritableMap ReturnOutputJSON(int timeoutStatus) throws JSONException {
        WritableMap returnObject = new WritableNativeMap();
        returnObject.putInt("finishStatus", this._finishStatus);
        returnObject.putInt("errorType", this._errorDiagnostic);
        returnObject.putString("errorMessage", this._errorMessage);
        returnObject.putInt("timeoutStatus", timeoutStatus);
        returnObject.putInt("captureProgress", timeoutStatus);

        // From here on each key is added only when its field is non-null, so the JavaScript side
        // must treat these keys as optional.
        if (_timeoutDiagnostic != null) {
            returnObject.putString("timeoutDiagnostic", this._timeoutDiagnostic);
        }

        if (this._frontDocumentImage != null) {
            returnObject.putString("frontDocumentImage", this._frontDocumentImage);
        }
        if (this._backDocumentImage != null) {
            returnObject.putString("backDocumentImage", this._backDocumentImage);
        }
        if (this._rawFrontDocumentImage != null) {
            returnObject.putString("rawFrontDocument", this._rawFrontDocumentImage);
        }
        if (this._rawBackDocumentImage != null) {
            returnObject.putString("rawBackDocument", this._rawBackDocumentImage);
        }
        if (this._tokenRawFrontDocument != null) {
            returnObject.putString("tokenRawFrontDocument", this._tokenRawFrontDocument);
        }
        if (this._tokenRawBackDocument != null) {
            returnObject.putString("tokenRawBackDocument", this._tokenRawBackDocument);
        }
        if (this._faceImage != null) {
            returnObject.putString("faceImage", this._faceImage);
        }
        if (this._signatureImage != null) {
            returnObject.putString("signatureImage", this._signatureImage);
        }
        if (this._fingerprintImage != null) {
            returnObject.putString("fingerprintImage", this._fingerprintImage);
        }
        if (this._tokenOCR != null) {
            returnObject.putString("tokenOCR", this._tokenOCR);
        }
        if (this._tokenFaceImage != null) {
            returnObject.putString("tokenFaceImage", this._tokenFaceImage);
        }
        if (this._tokenFrontDocument != null) {
            returnObject.putString("tokenFrontDocument", this._tokenFrontDocument);
        }
        if (this._tokenBackDocument != null) {
            returnObject.putString("tokenBackDocument", this._tokenBackDocument);
        }
        if (this._documentData != null) {
            returnObject.putString("documentData", this._documentData);
        }
        if (this._documentCaptured != null) {
            returnObject.putString("lastDocumentCaptured", this._documentCaptured);
        }

        if (this._lastActionBeforeCapture != null) {
            returnObject.putString("lastActionBeforeCapture", this._lastActionBeforeCapture);
        }
        // The float score is widened to a double because WritableMap has no float setter. The key
        // is always present, and its value is 0 when the constructor returned early.
        returnObject.putDouble("matchingSidesScore", this._matchingSidesScore);
        return returnObject;
    }

}
