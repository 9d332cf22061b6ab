package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

import java.math.BigDecimal;

public class NumberCell extends TextCell {

    private boolean decimal;
    private String minValue;
    private String maxValue;

    public boolean isDecimal() {
        return decimal;
    }

    public void setDecimal(boolean decimal) {
        this.decimal = decimal;
    }


    protected char getDecimalSeparator(){
        return (app.decimalSeparator!='\u0000')
                ?app.decimalSeparator
                :Util.getDecimalSeparator();
    }

    protected char getGroupingSeparator(){
        return (app.groupingSeparator!='\u0000')
                ?app.groupingSeparator
                :Util.getGroupingSeparator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutResId= isDecimal()?R.layout.khenshin_decimal_field:R.layout.khenshin_number_field;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        valueField.setKeyListener(DigitsKeyListener.getInstance("0123456789"+getDecimalSeparator()));
    }

    @Override
    public String formatValue() {
        String fieldFormat = this.getFormat();
        if("number".equals(fieldFormat)){
            String prefix = getPrefix() != null ? getPrefix() : "";
            String sanitized = getSanitizedValue();
            char decimalSeparator = getDecimalSeparator();
            char groupingSeparator = getGroupingSeparator();
            if(isDecimal()) {
                if(sanitized.endsWith("."))
                    return prefix+
                            Util.formatNumber(new BigDecimal(sanitized), 0, decimalSeparator, groupingSeparator)+
                            decimalSeparator;
                else
                    return prefix+
                            Util.formatNumber(new BigDecimal(sanitized), countDecimals(sanitized), decimalSeparator, groupingSeparator);
            }
            return prefix+
                    Util.formatNumber(new BigDecimal(sanitized), 0, decimalSeparator, groupingSeparator);

        }else{
            return super.formatValue();
        }
    }

    private int countDecimals(String value) {
        if(value.lastIndexOf(".")==-1) return 0;
        return value.substring(value.lastIndexOf(".")+1).length();
    }

    @Override
    public String getSanitizedValue() {
        String fieldFormat = this.getFormat();
        if("number".equals(fieldFormat)){
            String displayText = valueField.getText().toString();
            String sanitized = null;
            char decimalSeparator = getDecimalSeparator();
            char groupingSep = getGroupingSeparator();

            sanitized = displayText.replace(""+groupingSep, "");

            if(isDecimal()) {
                sanitized = sanitized.replace(""+decimalSeparator, ".");
                if(sanitized.startsWith("."))
                    sanitized="0"+sanitized;
                if(sanitized.contains(".") && sanitized.indexOf(".")<sanitized.length()-1) {
                    // remove additional dots
                    sanitized = sanitized.substring(0, sanitized.indexOf("."))+
                            "."+
                            sanitized.substring(sanitized.indexOf(".")+1).replace(".", "");

                }
            }else{
                sanitized = sanitized.replace(""+decimalSeparator, "");
            }

            if(getPrefix() != null && sanitized.startsWith(getPrefix())) {
                sanitized = sanitized.substring(getPrefix().length());
            }

            return sanitized;
        }else{
            return super.getSanitizedValue();
        }
    }

    @Override
    public String validationError() {

        String error=super.validationError();
        if(error != null)
            return error;

        try {
            if(minValue!=null && Double.parseDouble(minValue) > Double.parseDouble(getSanitizedValue()) )
                return getString(R.string.fieldMinValueIs, label, minValue+"");

            if(maxValue!=null && Double.parseDouble(maxValue) < Double.parseDouble(getSanitizedValue()) )
                return getString(R.string.fieldMaxValueIs, label, maxValue+"");
        } catch (NumberFormatException nfe){
            return null;
        }
        return null;
    }

    @Override
    public String[] getValue() {
        return new String[]{getSanitizedValue()+""};
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getMaxValue() {
        return maxValue;
    }
}
