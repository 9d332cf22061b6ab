/*
 * Shows a single-choice field whose picked option sets both the text in an input box and a table
 * of rows beneath it. When there is more than one option, tapping the box opens a dialog listing
 * them, and any choice made there goes through selectOption. selectOption is the one place that
 * changes selectedIndex: it closes the open dialog, fills the box and rebuilds the table through
 * DataTable.buildRows. The index is saved with the label and restored in onCreate, and getValue
 * turns it back into the chosen option's value.
 */
package com.torsania.khenshin.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsania.khenshin.LogWrapper;
import com.torsania.khenshin.R;
import com.torsania.khenshin.Util;
import com.google.android.material.textfield.TextInputLayout;

public class ComboChoiceSelectorCell extends ChoiceSelectorCell {

    private static final String logTag = ComboChoiceSelectorCell.class.getSimpleName();

    private EditText inputField;
    /**
     * Starts at 0, so the first option is chosen until selectOption or a restored state changes
     * it.
     */
    private Integer selectedIndex = 0;
    /**
     * Holds the most recently created picker dialog, so selectOption can dismiss it whichever path
     * made the choice.
     */
    private AlertDialog dialog;
    private TextInputLayout labelLayout;

    protected TextView hintLabel;

    private LinearLayout dataTableLayout;

    public ComboChoiceSelectorCell() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            this.label = savedInstanceState.getString("label");
            if (savedInstanceState.containsKey("selectedIndex")) {
                this.selectedIndex = savedInstanceState.getInt("selectedIndex");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With zero or one option the fixed layout is used and no click listener is attached
        // below, so no picker dialog is ever shown. The third inflate argument is the result of
        // isFocused().
        final View v = inflater.inflate((options.size() > 1) ? R.layout.khenshin_combo_field :
                R.layout.khenshin_combo_field_fixed, container, isFocused());

        inputField = (EditText) v.findViewById(R.id.picker);
        inputField.setContentDescription(getCellId());
        labelLayout = (TextInputLayout) v.findViewById(R.id.label);
        hintLabel = (TextView) v.findViewById(R.id.hintLabel);
        Util.setKhenshinTypeFace(app, inputField);
        Util.setKhenshinTypeFace(app, labelLayout);
        dataTableLayout = (LinearLayout) v.findViewById(R.id.dataTable);

        if (label != null) {
            labelLayout.setHint(label);
        } else {
            labelLayout.setVisibility(View.GONE);
        }

        if (hint == null || hint.isEmpty()) {
            hintLabel.setVisibility(View.GONE);
        } else {
            hintLabel.setVisibility(View.VISIBLE);
            hintLabel.setText(hint);
            Util.setKhenshinTypeFace(app, hintLabel);
        }

        if (options.size() > 1) {
            inputField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewToClick) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(viewToClick.getContext());

                    // The adapter shows the options through their toString and marks as checked
                    // the row whose position equals selectedIndex; selectedIndex is also passed as
                    // the dialog's initially checked item.
                    LogWrapper.d(logTag, "OPTIONS: " + options.size());
                    //1. Gather options
                    builder.setSingleChoiceItems(new ArrayAdapter<ChoiceOption>(
                            viewToClick.getContext(),
                            android.R.layout.simple_list_item_single_choice,
                            android.R.id.text1, options) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);

                            LogWrapper.d(logTag, "SET CHECKED: " + (position == selectedIndex) + " position: " + position);
                            textView.setChecked(position == selectedIndex);
                            Util.setKhenshinTypeFace(app, textView);

                            // Replaces the row's own click handling, so a tap goes straight to
                            // selectOption, which also dismisses the dialog.
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View viewToClick) {
                                    AdapterView parent = (AdapterView) viewToClick.getParent();
                                    // The position is worked out from the row view's place in its
                                    // list, because the position given to getView belongs to
                                    // whichever row this recycled view last showed.
                                    int position = parent.getPositionForView(viewToClick);
                                    selectOption(position);
                                }
                            });

                            return view;
                        }
                    }, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int idSelected) {
                            selectOption(idSelected);
                            LogWrapper.d(logTag, "combochoiceselectorcell dismissing");
                        }
                    });
                    builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int idSelected) {
                            // getCheckedItemPosition returns -1 when no row is checked;
                            // selectOption ignores positions outside the option range, so in that
                            // case nothing changes.
                            int selectedPosition = ((AlertDialog) dialog).
                                    getListView().getCheckedItemPosition();

                            if (options.size() == 1) {
                                selectedPosition = 0;
                            }

                            try {
                                selectOption(selectedPosition);
                                LogWrapper.d(logTag, "combochoiceselectorcell dismissing");
                            } catch (IndexOutOfBoundsException e) {
                            }
                        }
                    });
                    //2. Set title
                    if (label != null) {
                        TextView tv = new TextView(viewToClick.getContext());
                        Util.setKhenshinTypeFace(app, tv);
                        tv.setText(label);
                        // getDimension returns pixels, so the size is given to setTextSize in
                        // pixels.
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontSmall));
                        tv.setPadding(50, 50, 50, 20);
                        builder.setCustomTitle(tv);
                    }

                    //3. Show dialog
                    dialog = builder.create();
                    dialog.show();
                }

            });
        }

        // When several options are flagged as selected, the last one wins; with flags on options 1
        // and 3, option 3 is shown, and with no flags option 0 is shown.
        int defaultSelectedSet = 0;

        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).selected)
                defaultSelectedSet = i;
        }

        // This runs every time the view is created; an index restored in onCreate is kept,
        // otherwise the selection shown comes from the options' flags.
        selectOption(savedInstanceState != null && savedInstanceState.containsKey("selectedIndex")
                ? selectedIndex : defaultSelectedSet);

        return v;
    }

    private void selectOption(int position) {
        if (dialog != null) dialog.dismiss();
        LogWrapper.d(logTag, "SELECTED: " + position);
        // Out-of-range positions, such as -1 or any position when there are no options, leave the
        // text, index and table unchanged; the dialog has already been dismissed by then.
        if (position >= 0 && position < options.size()) {
            inputField.setText(options.get(position).toString());
            selectedIndex = position;

            // The old rows are removed first because buildRows only adds views; without this, each
            // new choice would stack its table under the previous one.
            dataTableLayout.removeAllViews();
            DataTable.buildRows(getLayoutInflater(), options.get(position).dataTable, dataTableLayout, getContext());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("label", label);
        if (selectedIndex != null) {
            outState.putInt("selectedIndex", selectedIndex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        // Gives a one-element array holding the chosen option's value. It gives null when the
        // index is outside the list, for example index 0 with an empty option list.
        return selectedIndex != null && selectedIndex >= 0 && selectedIndex < options.size() ?
                new String[]{options.get(selectedIndex).value} : null;
    }

    @Override
    public String validationError() {
        if (selectedIndex == null) {
            return getString(R.string.formValidationError);
        }
        return null;
    }

    @Override
    public View getFieldView() {
        return inputField;
    }
}
