/*
 * Process-wide store for one capture session. A lazily created single instance holds the event
 * listener, the document extractor, captured bitmaps with a token string for each, an OCR token,
 * statistics text and a list of model names. Callers obtain it through getInstance and read or
 * write fields through setters and getters. clearData and removeAllImages reset overlapping
 * subsets of these fields, and Reset runs both while leaving the listener, extractor, model list
 * and imagesEnabled flag untouched.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class WidgetPersistentData 
{
	
	/**
	 * Created on the first getInstance call and never set back to null afterwards.
	 */
	private static WidgetPersistentData instance = null;
	/**
	 * Static list created together with the instance; every added model name persists across
	 * Reset.
	 */
	private static ArrayList<String> models;
	
	private IFPhiWidgetSelphIDEventListener  listener   = null; 
	private IFPhiDocumentExtractor           documentExtractor;

	private Bitmap frontDocumentImage    = null;
	private String tokenFrontDocument    = null;
	
	private Bitmap backDocumentImage     = null;	
	private String tokenBackDocument     = null;
	
	private Bitmap faceImage             = null;
	private String tokenFaceImage        = null;
	
	private Bitmap rawFrontDocumentImage = null;
	private String tokenRawFrontDocument = null;

	private Bitmap rawBackDocumentImage  = null;
	private String tokenRawBackDocument	 = null;
	
	private Bitmap signatureImage         = null;	
	private String tokenSignatureImage    = null;	
	
	private Bitmap fingerprintImage          = null;
	private String tokenFingerprintImage     = null;	
		
	private String tokenOCR              = null;

	/**
	 * Cleared by removeAllImages but not by clearData.
	 */
	private Bitmap testingImage          = null;
	
	private boolean imagesEnabled        = false;
	/**
	 * Free-form text set through setStatistics and cleared by clearData.
	 */
	private String statistics;
	private WidgetPersistentData()
	{
		
	}
	
	/**
	 * The first call creates both the instance and the models list; later calls return the same
	 * object.
	 */
	public static WidgetPersistentData getInstance()
	{
		if(instance == null)
		{
			instance = new WidgetPersistentData();
			models = new ArrayList<String>();
		}
		return instance;
	}
	
	
	public void addModel(String model)
	{
		// Duplicate names are kept, in insertion order.
		models.add(model);
	}
	
	
	public void setIFPhiWidgetSelphIDEventListener(IFPhiWidgetSelphIDEventListener listener)
	{
		this.listener = listener; 
	}
	
	public IFPhiWidgetSelphIDEventListener getIFPhiWidgetSelphIDEventListener()
	{
		return this.listener; 
	}
	
	public void setDocumentExtractor(IFPhiDocumentExtractor documentExtractor)
	{
		this.documentExtractor = documentExtractor;
	}
	
	public IFPhiDocumentExtractor getDocumentExtractor()
	{
		return this.documentExtractor;
	}

	public void setTestingImage(Bitmap value)
	{
		testingImage = value;
	}
	
	public Bitmap getTestingImage()
	{
		return testingImage;
	}

	public void setFrontDocumentImage(Bitmap value)
	{
		frontDocumentImage = value;
	}
	
	public Bitmap getFrontDocumentImage()
	{
		return frontDocumentImage;
	}

	public void setBackDocumentImage(Bitmap value)
	{
		backDocumentImage = value;
	}
	
	public Bitmap getBackDocumentImage()
	{
		return backDocumentImage;
	}
	
	
	public void setFaceImage(Bitmap value)
	{
		faceImage = value;
	}
	
	public Bitmap getFaceImage()
	{
		return faceImage;
	}

	public Bitmap getSignatureImage() {
		return signatureImage;
	}

	public void setSignatureImage(Bitmap signatureImage) {
		this.signatureImage = signatureImage;
	}

	public Bitmap getFingerprintImage() {
		return fingerprintImage;
	}

	public void setFingerprintImage(Bitmap fingerprintImage) {
		this.fingerprintImage = fingerprintImage;
	}

	public void setRawFrontDocumentImage(Bitmap value)
	{
		rawFrontDocumentImage = value;
	}
	
	public Bitmap getRawFrontDocumentImage()
	{
		return rawFrontDocumentImage;
	}
	
	public void setRawBackDocumentImage(Bitmap value)
	{
		rawBackDocumentImage = value;
	}
	
	public Bitmap getRawBackDocumentImage()
	{
		return rawBackDocumentImage;
	}
	
	
	public ArrayList<String> getModels()
	{
		// Returns the live list, so changes the caller makes to it show up in the store.
		return models;
	}	
	
	public void setTokenFrontDocument(String token)
	{
		tokenFrontDocument = token;
	}
	
	public String getTokenFrontDocument()
	{
		return tokenFrontDocument;
	}
	
	
	public void setTokenBackDocument(String value)
	{
		tokenBackDocument = value;
	}
	
	public String getTokenBackDocument()
	{
		return tokenBackDocument;
	}
	
	
	public void setTokenFaceImage(String token)
	{
		tokenFaceImage = token;
	}
	
	public String getTokenFaceImage()
	{
		return tokenFaceImage;
	}

	public String getTokenSignatureImage() {
		return tokenSignatureImage;
	}

	public void setTokenSignatureImage(String tokenSignatureImage) {
		this.tokenSignatureImage = tokenSignatureImage;
	}

	public String getTokenFingerprintImage() {
		return tokenFingerprintImage;
	}

	public void setTokenFingerprintImage(String tokenFingerprintImage) {
		this.tokenFingerprintImage = tokenFingerprintImage;
	}

	public void setTokenRawFrontDocument(String token)
	{
		tokenRawFrontDocument = token;
	}
	
	public String getTokenRawFrontDocument()
	{
		return tokenRawFrontDocument;
	}
	
	public void setTokenRawBackDocument(String token)
	{
		tokenRawBackDocument = token;
	}
	
	public String getTokenRawBackDocument()
	{
		return tokenRawBackDocument;
	}
	
	public String getTokenOCR() {
		return tokenOCR;
	}

	public void setTokenOCR(String tokenOCR) {
		this.tokenOCR = tokenOCR;
	}	
	
	
	/**
	 * Clears every token, the statistics text and every image except testingImage; the listener,
	 * extractor, models and imagesEnabled are kept.
	 */
	public void clearData() 
	{
		frontDocumentImage = null;		
		tokenFrontDocument = null;
		
		rawFrontDocumentImage = null;
		tokenRawFrontDocument = null;

		backDocumentImage = null;
		tokenBackDocument = null;
		
		rawBackDocumentImage = null;
		tokenRawBackDocument = null;
		
		faceImage = null;
		tokenFaceImage = null;
		
		fingerprintImage = null;
		tokenFingerprintImage = null;

		signatureImage = null;
		tokenSignatureImage = null;
		
		tokenOCR = null;
		
		statistics = null;
	}

	/**
	 * Clears only the front, back, face, raw front, raw back and testing images; the signature and
	 * fingerprint images and all tokens keep their values.
	 */
	public void removeAllImages()
	{
		this.frontDocumentImage = null;
		this.backDocumentImage  = null;
		this.faceImage 			= null;
		this.rawBackDocumentImage = null;
		this.rawFrontDocumentImage = null;
		this.testingImage 		= null;
	}
	
	/**
	 * Only stores the flag; neither clearing method nor Reset changes it.
	 */
	public void enableImages(boolean enable)
	{
		imagesEnabled = enable;
	}
	
	public boolean isImagesEnabled()
	{
		return imagesEnabled;
	}

	public String getStatistics()
	{
		return statistics;
	}

	public void setStatistics(String s)
	{
		statistics = s;
	}
	/**
	 * Running both clearing methods nulls every bitmap, token and the statistics text; getInstance
	 * here also creates the store if it does not exist yet.
	 */
	public static void Reset()
	{
		WidgetPersistentData.getInstance().clearData();
		WidgetPersistentData.getInstance().removeAllImages();
	}
}
