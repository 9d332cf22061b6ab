/*
 * Lets the user pick one of several option images from a dialog and reports the chosen option's
 * key as the cell value. setOptionUrls splits a key-to-URL map into two parallel lists, and a
 * shared index links each image to its key. Tapping the field builds an ImageArrayAdapter over the
 * URLs; choosing row n stores the key at index n and shows its image number on the field. The
 * label, both lists and any selection go through onSaveInstanceState and are read back in
 * onCreate.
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
import java.util.List;

public class ImageMapSelectCell extends AbstractCell {
    private static final String TAG = ImageMapSelectCell.class.getSimpleName();
    /**
     * Parallel to optionKeys: one index always refers to one map entry, because setOptionUrls
     * appends to both lists together.
     */
    private ArrayList<String> optionUrls = new ArrayList<>();
    private ArrayList<String> optionKeys = new ArrayList<>();

    private String label;

    private EditText picker;

    /**
     * Null until a choice is made; getValue and validationError both rely on that.
     */
    private String selectedValue;

    private int selectedIndex = 0;

    @Override
    public boolean isFocused() {
        return false;
    }

    @Override
    public View getFieldView() {
        return picker;
    }

    @Override
    public boolean requestFocus() {
        return false;
    }

    @Override
    public void clean() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.label = savedInstanceState.getString("label");
            // Replaces whatever setOptionUrls built with the saved copies, keeping their order and
            // index pairing.
            this.optionUrls = (ArrayList<String>) savedInstanceState.getSerializable("optionUrls");
            this.optionKeys = (ArrayList<String>) savedInstanceState.getSerializable("optionKeys");
            if (savedInstanceState.containsKey("selectedValue")) {
                this.selectedValue = savedInstanceState.getString("selectedValue");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.khenshin_select_field, container, false);
        picker = root.findViewById(R.id.fieldPicker);

        Util.setKhenshinTypeFace(app, picker);
        if (this.label != null) {
            picker.setText(this.label);
        }
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                LogWrapper.d(TAG, "OPTIONS: " + optionUrls.size());
                List<ImageItem> items = new ArrayList<>();
                // Rows follow optionUrls order, so the dialog position which indexes optionKeys
                // directly.
                for (String imageUrl : optionUrls) {
                    items.add(new ImageItem(imageUrl));
                }
                ImageArrayAdapter imageArrayAdapter = new ImageArrayAdapter(getLifecycleActivity(), items);
                // The first row always starts checked, whatever was selected before.
                builder.setSingleChoiceItems(imageArrayAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Keys must parse as integers: key "0" is shown as image 1 and key "4" as
                        // image 5, while a non-numeric key throws NumberFormatException.
                        picker.setText(getString(R.string.image_n, Integer.parseInt(optionKeys.get(which)) + 1));
                        selectedValue = optionKeys.get(which);
                        selectedIndex = which;
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                if (label != null) {
                    builder.setTitle(label);
                }
                builder.show();
            }
        });


        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("label", label);
        outState.putStringArrayList("optionUrls", optionUrls);
        outState.putStringArrayList("optionKeys", optionKeys);
        if (selectedValue != null) {
            outState.putString("selectedValue", selectedValue);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public String[] getValue() {
        // Null when nothing was chosen, otherwise one element holding the chosen key.
        if(selectedValue != null) {
            String[] ret = new String[1];
            ret[0] = this.selectedValue;
            return ret;
        } else {
            return null;
        }
    }

    @Override
    public void addText(CharSequence text) {
    }

    @Override
    public void backSpace() {
    }

    @Override
    public String validationError() {
        // A missing selection is the only validation failure.
        if (this.selectedValue == null) {
            return getString(R.string.formValidationError);
        } else {
            return null;
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Appends rather than replaces, so a second call adds the entries again; the order is whatever
     * order the HashMap's key set iterates in.
     */
    public void setOptionUrls(HashMap<String, String> optionMap) {
        for (String key : optionMap.keySet()) {
            optionKeys.add(key);
            optionUrls.add(optionMap.get(key));
        }
    }
}
