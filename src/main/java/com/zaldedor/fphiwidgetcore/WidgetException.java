package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that represents the exceptions of the widget.
 */
public class WidgetException extends java.lang.RuntimeException implements Parcelable{

    private static final long serialVersionUID = 1L;
    private WidgetExceptionType exceptionType;
    /**
     * Kept in its own field because it is what gets parceled. The cause is never written.
     */
    private String message;

    /**
     * Constructor.
     */
    public WidgetException() {
    }

    /**
     * Constructor.
     * @param exceptionType Exception type {@link WidgetExceptionType}.
     */
    public WidgetException(WidgetExceptionType exceptionType){
        // With no message given, both the superclass message and this field are empty strings.
        super("");
        this.exceptionType = exceptionType;
        this.message = "";
    }
    /**
     * Constructor.
     * @param exceptionType Exception type {@link WidgetExceptionType}.
     * @param message Exception Message.
     */
    public WidgetException(WidgetExceptionType exceptionType, String message) {
        super(message);
        this.exceptionType = exceptionType;
        this.message = message;
    }

    /**
     * Constructor.
     * @param message Exception Message.
     * @param e Exception.
     */
    public WidgetException(String message, Throwable e) {
        super(message, e);
        this.message = message;
        // Wrapping another throwable always tags the type as Unknown.
        this.exceptionType = WidgetExceptionType.Unknown;
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Message first, then the type code. The creator reads them in the same order.
        parcel.writeString(this.message);
        parcel.writeInt(WidgetExceptionType.getValue(this.exceptionType));
    }

    public static final Parcelable.Creator<WidgetException> CREATOR  = new Parcelable.Creator<WidgetException>() {
        @Override
        public WidgetException[] newArray(int size) {
            return new WidgetException[size];
        }

        @Override
        public WidgetException createFromParcel(Parcel in) {
            String message = in.readString();
            WidgetExceptionType type = WidgetExceptionType.getEnum(in.readInt());
            // An unmapped type code becomes Unknown, and a null message becomes a placeholder
            // text. The cause and stack trace are not restored.
            return new WidgetException(type != null?type:WidgetExceptionType.Unknown,message!=null?message:"<Exception message was null>");
        }
    };

    /**
     * Get the type of exception.
     * @return Exception type {@link WidgetExceptionType}.
     **/
    public WidgetExceptionType getExceptionType(){
        return exceptionType;
    }
}
