/*
 * Presents a read-only picker field that opens a single-choice dialog over a list of labels, each
 * paired by position with a key, and reports the key of the chosen entry as the cell's value.
 * Options arrive from a map through setOptionLabels, and an optional preset comes through
 * setSelectedIndex. Both dialog click paths write the same four pieces of selection state: label,
 * key, index and the field text. That state and the option lists are saved to and restored from
 * the instance Bundle, so a recreated cell shows the same choice.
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

import java.util.ArrayList;
import java.util.HashMap;

public class MapSelectCell extends AbstractCell {

    private static final String TAG = MapSelectCell.class.getSimpleName();
    private EditText pickerField;
    private String label;
    /**
     * Parallel to optionKeys: index i in both lists names one option, so the two lists must always
     * grow together.
     */
    private ArrayList<String> optionLabels= new ArrayList<>();
    private ArrayList<String> optionKeys= new ArrayList<>();
    /**
     * Stays null until the user picks an option or a preset is applied, which is what getValue and
     * validationError test.
     */
    private String selectedValue;
    private String selectedLabel;
    /**
     * Starts at 0 even with nothing chosen, so the dialog pre-checks the first option, and
     * pressing accept without tapping then selects it.
     */
    private int selectedIndex=0;

    @Override
    public View getFieldView() {
        return pickerField;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!= null){
            label = savedInstanceState.getString("label");
            optionLabels = (ArrayList<String>) savedInstanceState.getSerializable("optionLabels");
            optionKeys = (ArrayList<String>) savedInstanceState.getSerializable("optionKeys");
            // Selection keys are written only when non-null, so a missing key means nothing was
            // chosen and the field stays null.
            if(savedInstanceState.containsKey("selectedValue"))
                selectedValue = savedInstanceState.getString("selectedValue");
            if(savedInstanceState.containsKey("selectedLabel"))
                selectedLabel = savedInstanceState.getString("selectedLabel");
            selectedIndex = savedInstanceState.getInt("selectedIndex", 0);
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

        // A chosen label overrides the label text set just above, so the field shows the field's
        // name until a choice exists.
        if(selectedLabel !=null)
            pickerField.setText(selectedLabel);
        pickerField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                LogWrapper.d(TAG, "OPTIONS: "+optionLabels.size());
                builder.setSingleChoiceItems(optionLabels.toArray(new String[0]), selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LogWrapper.d(TAG, "mapselect dismissing "+dialog.toString());
                                // Tapping an item commits at once and dismisses, so the positive
                                // button below only runs when accept is pressed without tapping.
                                selectedLabel = optionLabels.get(which);
                                selectedValue = optionKeys.get(which);
                                pickerField.setText(selectedLabel);
                                selectedIndex = which;
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogWrapper.d(TAG, "mapselect dismissing "+dialog.toString());
                        int checkedIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // With a single option the position is forced to 0, so accept always
                        // commits the lone option.
                        if(optionLabels.size()==1) checkedIndex = 0;
                        try {
                            // Skips the update when either list is empty, leaving the previous
                            // selection and text untouched.
                            if(optionLabels.size()>0 && optionKeys.size()>0) {
                                selectedLabel = optionLabels.get(checkedIndex);
                                selectedValue = optionKeys.get(checkedIndex);
                                pickerField.setText(selectedLabel);
                                selectedIndex = checkedIndex;
                            }
                        } catch (ArrayIndexOutOfBoundsException ignored){}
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
        outState.putStringArrayList("optionLabels", optionLabels);
        outState.putStringArrayList("optionKeys", optionKeys);
        if(selectedValue != null)
            outState.putString("selectedValue", selectedValue);
        if(selectedLabel != null)
            outState.putString("selectedLabel", selectedLabel);
        outState.putInt("selectedIndex", selectedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        if(selectedValue!=null)
            return new String[]{selectedValue};
        return null;
    }


    @Override
    public String validationError() {
        if(selectedValue == null)
            return getString(R.string.formValidationError);
        return null;
    }

    /**
     * Only stored here; it reaches the view on the next onCreateView and also becomes the dialog
     * title.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Appends rather than replaces, so a second call accumulates options. The order follows the
     * map's iteration, which HashMap does not fix, so the index passed to setSelectedIndex depends
     * on that order.
     */
    public void setOptionLabels(HashMap<String,String> optionMap) {
        for(String key: optionMap.keySet()){
            optionKeys.add(key);
            optionLabels.add(optionMap.get(key));
        }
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

    public void setSelectedIndex(int defaultIndex) {
        // Ignores out-of-range indices: with 3 options, 3 exceeds size-1 = 2 and returns with no
        // change, and before setOptionLabels every index is rejected.
        if(defaultIndex<0 || defaultIndex>optionKeys.size()-1) return;
        this.selectedIndex = defaultIndex;
        this.selectedValue=optionKeys.get(defaultIndex);
        this.selectedLabel= optionLabels.get(this.selectedIndex);
    }
}
