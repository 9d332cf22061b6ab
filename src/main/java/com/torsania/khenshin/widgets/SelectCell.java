/*
 * Presents a read-only picker field that opens a single-choice dialog over a plain array of
 * labels, and reports the chosen position, not the label, as the cell's value. Labels and an
 * optional preset arrive through setOptionLabels and setSelectedIndex before the view is built.
 * Both dialog click paths update the field text and selectedIndex together. The labels, the index
 * and whether a preset was applied are saved to and restored from the instance Bundle.
 */
package com.torsania.khenshin.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

public class SelectCell extends AbstractCell {

    private static final String TAG = SelectCell.class.getSimpleName();
    private EditText pickerField;
    private String label;
    private String[] optionLabels;
    private Integer selectedIndex = 0;
    /**
     * Set by setSelectedIndex or a dialog choice. It tells onCreateView to show the chosen label instead of the field
     * name, since selectedIndex alone is 0 by default.
     */
    private boolean defaultSelected = false;

    @Override
    public View getFieldView() {
        return pickerField;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!= null){
            label = savedInstanceState.getString("label");
            optionLabels = savedInstanceState.getStringArray("optionLabels");
            if(savedInstanceState.containsKey("selectedIndex"))
                selectedIndex = savedInstanceState.getInt("selectedIndex");
            defaultSelected = savedInstanceState.getBoolean("defaultSelected", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.khenshin_select_field, container, false);
        pickerField = (EditText)v.findViewById(R.id.fieldPicker);
        pickerField.setContentDescription(getCellId());

        Util.setKhenshinTypeFace(app, pickerField);
        if(label!=null )
            pickerField.setText(label);

        // Runs after the label text so a preset choice wins. It reads optionLabels, so labels must
        // already be set when this flag is true.
        if(defaultSelected)
            pickerField.setText(optionLabels[selectedIndex]);
        pickerField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                LogWrapper.d(TAG, "OPTIONS: "+optionLabels.length);
                // selectedIndex pre-checks its row. A tap commits immediately and dismisses, which
                // leaves the positive button for accepting the pre-checked row.
                builder.setSingleChoiceItems(optionLabels, selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                pickerField.setText(optionLabels[which]);
                                selectedIndex = which;
                                defaultSelected = true;
                                LogWrapper.d(TAG, "selectcell dismissing");
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int checkedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // With a single option the position is forced to 0, so accept always
                        // commits it.
                        if(optionLabels.length==1) checkedIndex = 0;
                        try {
                            // An invalid position such as -1 from an empty check throws here and
                            // is caught, leaving the text and index unchanged.
                            pickerField.setText(optionLabels[checkedIndex]);
                            selectedIndex = checkedIndex;
                            defaultSelected = true;
                            LogWrapper.d(TAG, "selectcell dismissing");
                        } catch (ArrayIndexOutOfBoundsException ignored){

                        }
                        dialog.dismiss();
                    }
                });

                if(label != null)
                    builder.setTitle(label);

                builder.show();
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("label", label);
        outState.putStringArray("optionLabels", optionLabels);
        if(selectedIndex != null)
            outState.putInt("selectedIndex", selectedIndex);
        outState.putBoolean("defaultSelected", defaultSelected);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        // Reports the index as text, so the third option gives "2". Since selectedIndex starts at
        // 0, "0" is returned even if the dialog was never opened.
        if(selectedIndex!=null)
            return new String[]{selectedIndex.toString()};
        return null;
    }

    public void setSelectedIndex(int defaultIndex) {
        // Requires setOptionLabels first. Out-of-range values are ignored without setting
        // defaultSelected: with four labels the last index is 3, so 4 is dropped.
        if(defaultIndex<0 || defaultIndex>optionLabels.length-1) return;
        this.selectedIndex = defaultIndex;
        this.defaultSelected=true;
    }

    @Override
    public String validationError() {
        if(selectedIndex == null)
            return getString(R.string.formValidationError);
        return null;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The array is kept as given, and it is the source for both the dialog items and the index
     * reported as the value.
     */
    public void setOptionLabels(String[] optionLabels) {
        this.optionLabels = optionLabels;
    }

    @Override
    public boolean isFocused() {
        return false;
    }

    @Override
    public void clean() {

    }

    @Override
    public boolean requestFocus() {
        return false;
    }

    @Override
    public void addText(CharSequence text) {

    }

    @Override
    public void backSpace() {

    }
}
