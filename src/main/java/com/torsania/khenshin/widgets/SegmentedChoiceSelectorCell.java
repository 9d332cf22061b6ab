/*
 * Shows the choice options as a row of segmented radio buttons, with the data table of whichever
 * option is selected shown beneath it. Each button's id is the hash code of its option's value.
 * The change listener maps a checked id back to the option index and routes it through
 * selectOption, which also rebuilds the table. getValue turns the selected index back into that
 * option's value.
 */
package com.torsania.khenshin.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SegmentedChoiceSelectorCell extends ChoiceSelectorCell{

    private static final String TAG = SegmentedChoiceSelectorCell.class.getSimpleName();
    private SegmentedGroup segmentedGroup;
    private TextView labelView;
    /**
     * Boxed so null can mean no choice, although it starts at 0 and every write here stores a real
     * index.
     */
    private Integer selectedIndex =0;
    private LinearLayout dataTableContainer;

    @Override
    public View getFieldView() {
        return segmentedGroup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState!= null){
            label = savedInstanceState.getString("label");
            if(savedInstanceState.containsKey("selectedIndex"))
                selectedIndex = savedInstanceState.getInt("selectedIndex");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.segmented_buttons_field, container, false);
        segmentedGroup = (SegmentedGroup)view.findViewById(R.id.segmentedButtons);
        dataTableContainer = (LinearLayout)view.findViewById(R.id.dataTable);
        labelView = (TextView) view.findViewById(R.id.label);

        Util.setKhenshinTypeFace(app, labelView);
        if(label != null)
            labelView.setText(label);
        else
            labelView.setVisibility(View.GONE);

        for(ChoiceOption option: options){
            RadioButton radio = (RadioButton)inflater.inflate(R.layout.segmented_button, null);
            radio.setText(option.label);
            // Option values need distinct hash codes, since the id is the only link from a checked
            // button back to its option.
            radio.setId(option.value.hashCode());
            Util.setKhenshinTypeFace(app, radio);
            segmentedGroup.addView(radio);
        }
        segmentedGroup.updateBackground();
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for(ChoiceOption option: options){
                    if(option.value.hashCode()==checkedId)
                        selectOption(options.indexOf(option));
                }
            }
        });
        // Starts on the restored option, or the first one, once the view is built, so options must
        // not be empty or get throws.
        selectOption(selectedIndex);
        return view;
    }

    private void selectOption(int index){
        // Checking a new id fires the change listener, which re-enters here with the same index.
        // That repeated check does nothing, because RadioGroup skips an id that is already
        // checked.
        segmentedGroup.check(options.get(index).value.hashCode());
        selectedIndex = index;

        // The previous option's rows are cleared first so only the selected option's table is
        // shown.
        dataTableContainer.removeAllViews();
        DataTable.buildRows(getLayoutInflater(), options.get(index).dataTable, dataTableContainer, getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("label", label);
        if(selectedIndex != null)
            outState.putInt("selectedIndex", selectedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        if(selectedIndex!=null) {
            return new String[]{options.get(selectedIndex).value};
        }
        return null;
    }

    @Override
    public String validationError() {
        if(selectedIndex == null)
            return getString(R.string.formValidationError);
        return null;
    }
}
