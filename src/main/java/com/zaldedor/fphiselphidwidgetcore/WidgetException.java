/*
 * Runtime exception that carries a WidgetExceptionType alongside its message and can be passed
 * between Android components as a Parcelable. writeToParcel stores only the message and the type's
 * integer value, and CREATOR reads them back in the same order to build a new exception, so a
 * cause given to the two-argument constructor does not survive parceling.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

public class WidgetException extends RuntimeException  implements Parcelable


{

	private static final long serialVersionUID = 1L;
	private String message;
	private WidgetExceptionType exceptionType;

	/**
	 * Leaves both message and exceptionType null.
	 */
	public WidgetException()
	{
		
	}
	
	public WidgetException(WidgetExceptionType exceptionType , String message )
	{
		super(message);
		this.exceptionType = exceptionType;
		this.message = message;
		
	}
	
	public WidgetException(WidgetExceptionType exceptionType )
	{
		super("");
		this.exceptionType = exceptionType;
		this.message = "";
	}
	
	public WidgetExceptionType getExceptionType()
	{
		return this.exceptionType;
	}
	
	
	public WidgetException(String msg, Throwable exception) {
        super(msg,exception);
        this.message = msg;
        // Wrapped failures get the Unknown type because no type is supplied.
        this.exceptionType = WidgetExceptionType.Unknown;
    }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// We just need to write each field into the
        // parcel. When we read from parcel, they
        // will come back in the same order
        dest.writeString(message);
        dest.writeInt(WidgetExceptionType.getValue(this.exceptionType));
		
	}

	public static final Parcelable.Creator<WidgetException> CREATOR = 
            new Parcelable.Creator<WidgetException>() {

            @Override
            public WidgetException[] newArray(int size) {
                return new WidgetException[size];
            }

            @Override
            public WidgetException createFromParcel(Parcel source) {
            
            	String message = source.readString(); 
            	// If getEnum cannot map the stored integer and returns null, the type falls back
            	// to Unknown.
            	WidgetExceptionType exceptionType = WidgetExceptionType.getEnum(source.readInt());
            	if (exceptionType == null)
            		exceptionType = WidgetExceptionType.Unknown;
            	// A null message is replaced by a fixed placeholder string.
            	if (message == null)
            		message = "<Exception message was null>";

                return new WidgetException(exceptionType, message);
            }

	};
	@Override
	public int describeContents() {
		return 0;
	}



}
