/*
 * Card entry cell that builds a number field, a CVV field, month and year spinners, and one
 * instalment spinner for each entry of sharesData, shown with that entry's "subject" and "amount".
 * setSharesData must be called before onCreateView, the only place where the instalment spinners
 * are created. getValue returns the number, month text, year text and CVV, followed by each
 * instalment spinner's position. A saved value is read back as colon-separated parts: number,
 * month text, year text and CVV, as getValue gave them.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsania.khenshin.KhenshinApplication;
import com.torsania.khenshin.KhenshinInterface;
import com.torsania.khenshin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class WebpayCreditCardCell extends AbstractCell {

    private EditText cardNumberField;
    private EditText cvvField;
    private Spinner expirationMonthSpinner;
    private Spinner expirationYearSpinner;
    private TextView cvvHelpLabel;
    private Spinner[] sharesSpinners;
    private Map<String, String>[] sharesData;
    private LinearLayout sharesWrapper;
    /**
     * Read once when the cell is constructed; the year list starts from it.
     */
    private final int currentYear = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Checks the number field, month, year, each instalment spinner and then the CVV, and returns
     * the first one that holds focus, or null.
     */
    @Override
    public View getFieldView() {
        if( this.cardNumberField.isFocused() ) {
            return this.cardNumberField;
        } else if( this.expirationMonthSpinner.isFocused()) {
            return this.expirationMonthSpinner;
        } else if( this.expirationYearSpinner.isFocused() ) {
            return this.expirationYearSpinner;
        } else {
            for (Spinner sharesSpinner : this.sharesSpinners) {
                if (sharesSpinner.isFocused()) {
                    return sharesSpinner;
                }
            }
            if( this.cvvField.isFocused() ) {
                return this.cvvField;
            }
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.webpay_creditcard_field, container, false);

        this.cardNumberField = (EditText)v.findViewById(R.id.creditcard_number);
        this.cvvField = (EditText)v.findViewById(R.id.creditcard_cvv);
        this.expirationMonthSpinner = (Spinner) v.findViewById(R.id.creditcard_expiration_month);
        this.expirationYearSpinner = (Spinner)v.findViewById(R.id.creditcard_expiration_year);
        this.sharesWrapper = (LinearLayout) v.findViewById(R.id.webpay_details_wrapper);

        //Fill expiration month spinner
        ArrayList<String> monthList = new ArrayList<String>();
        // formatMonth pads to two digits, so the list runs "01" through "12".
        for( int a=1; a<=12; a++ ) {
            monthList.add(formatMonth(a));
        }

        ArrayAdapter<String> monthSpinnerArrayAdapter = new ArrayAdapter<String>(this.getContext(),android.R.layout.simple_spinner_item,monthList);
        monthSpinnerArrayAdapter.setDropDownViewResource(R.layout.webpay_spinner_dropdown_item);
        this.expirationMonthSpinner.setAdapter(monthSpinnerArrayAdapter);

        //Fill expiration year spinner
        ArrayList<String> yearList = new ArrayList<String>();
        // Twenty entries, from currentYear through currentYear + 19.
        for( int a=0; a<20; a++) {
            yearList.add(Integer.toString(currentYear + a));
        }

        ArrayAdapter<String> yearSpinnerArrayAdapter = new ArrayAdapter<String>(this.getContext(),android.R.layout.simple_spinner_item,yearList);
        yearSpinnerArrayAdapter.setDropDownViewResource(R.layout.webpay_spinner_dropdown_item);
        this.expirationYearSpinner.setAdapter(yearSpinnerArrayAdapter);

        //Create cvv help label
        this.cvvHelpLabel = (TextView)v.findViewById(R.id.webpay_cvv_what_is_this);
        this.cvvHelpLabel.setText(Html.fromHtml(this.getString(R.string.webpay_cvv_what_is_this)));
        // The cast requires the application context to be a KhenshinApplication.
        final KhenshinInterface khenshin = ((KhenshinApplication) this.getContext().getApplicationContext()).getKhenshin();
        this.cvvHelpLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the CVV explanation page in a modal document viewer.
                khenshin.openModalDocumentViewer("https://webpay3g.transbank.cl/webpaymobile/cod-verificacion.cgi");
            }
        });

        //Create shares spinners
        ArrayList<String> sharesList = new ArrayList<String>();
        // Position 0 means no instalments, and position p above 0 means p + 1 instalments, because
        // the list jumps straight to 2; getValue reports the position, e.g. 5 for 6 instalments.
        sharesList.add(this.getString(R.string.webpay_no_shares));
        for (int a=2; a<=48; a++) {
            sharesList.add(this.getString(R.string.webpay_n_shares, a));
        }

        if (sharesData != null) {
            // Each entry gets its own inflated row and its own adapter over the shared label list.
            this.sharesSpinners = new Spinner[sharesData.length];
            View detailsView;
            for (int a = 0; a < sharesData.length; a++) {
                // The row is inflated without attaching it and is then added to the wrapper, so
                // rows keep their order in sharesData.
                detailsView = inflater.inflate(R.layout.webpay_detail_wrapper, container, false);
                this.sharesSpinners[a] = (Spinner) detailsView.findViewById(R.id.shares);

                ArrayAdapter<String> sharesSpinnerArrayAdapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, sharesList);
                sharesSpinnerArrayAdapter.setDropDownViewResource(R.layout.webpay_spinner_dropdown_item);
                this.sharesSpinners[a].setAdapter(sharesSpinnerArrayAdapter);

                ((TextView) detailsView.findViewById(R.id.webpay_subject)).setText(sharesData[a].get("subject"));
                ((TextView) detailsView.findViewById(R.id.webpay_amount)).setText(sharesData[a].get("amount"));

                this.sharesWrapper.addView(detailsView);
            }
        }

        if( this.getSavedValue() != null ) {
            // Needs at least four parts; the month and year parts are the texts getValue gave, so
            // "03" and "2030" select those entries of the two lists.
            String[] splitVals = this.getSavedValue().split(":");
            if( splitVals.length >= 4 ) {
                this.cardNumberField.append(splitVals[0]);
                this.expirationMonthSpinner.setSelection(monthSpinnerArrayAdapter.getPosition(splitVals[1]));
                this.expirationYearSpinner.setSelection(yearSpinnerArrayAdapter.getPosition(splitVals[2]));
                this.cvvField.append(splitVals[3]);
            }
        }

        return v;
    }

    private String formatMonth(int month) {
        // e.g. 7 gives "07" and 11 gives "11".
        if( month < 10 ) {
            return "0"+month;
        } else {
            return month+"";
        }
    }

    @Override
    public String[] getValue() {
        // Four fixed slots plus one per instalment spinner; month and year hold the displayed
        // text, such as "03", while instalments hold positions.
        String[] arr = new String[4 + this.sharesSpinners.length];
        arr[0] = this.cardNumberField.getText().toString();
        arr[1] = this.expirationMonthSpinner.getSelectedItem().toString()+"";
        arr[2] = this.expirationYearSpinner.getSelectedItem().toString()+"";
        arr[3] = this.cvvField.getText().toString();

        int index = 4;
        for (Spinner sharesSpinner : this.sharesSpinners) {
            arr[index] = sharesSpinner.getSelectedItemPosition() + "";
            index++;
        }

        return arr;
    }

    @Override
    public String validationError() {
        // No checks are made; the cell always passes validation.
        return null;
    }

    @Override
    public boolean isFocused() {
        if( this.cardNumberField.isFocused() || this.expirationMonthSpinner.isFocused()
                || this.expirationYearSpinner.isFocused() || this.cvvField.isFocused() ) {
            return true;
        } else {
            for (Spinner sharesSpinner : sharesSpinners) {
                if (sharesSpinner.isFocused()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void clean() {
        // Only the text fields are cleared; the spinners keep their selections.
        this.cardNumberField.setText("");
        this.cvvField.setText("");
    }

    @Override
    public boolean requestFocus() {
        return this.cardNumberField.requestFocus();
    }

    @Override
    public void addText(CharSequence text) {
        // Keyboard input from outside the cell is ignored, as is backSpace below.
        return;
    }

    @Override
    public void backSpace() {
        return;
    }

    public void setSharesData(Map<String, String>[] sharesData) {
        this.sharesData = sharesData;
    }

    public Map<String, String>[] getSharesData() {
        return sharesData;
    }
}
