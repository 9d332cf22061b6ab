/*
 * Base fragment for one form cell: subclasses supply the field view, value, validation and text
 * editing, while this class handles shared state and styling. In onCreate the id and flags are
 * restored from the bundle. The cell then registers itself with the hosting FormActivity when it
 * has an id, and the Khenshin instance is taken from the application. onViewCreated styles the
 * cell_container by its group, and onSaveInstanceState writes back the same values onCreate
 * reads.
 */
package com.torsania.khenshin.widgets;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinApplication;
import com.torsania.khenshin.R;
import com.torsania.khenshin.activities.FormActivity;

/**
 * A cell is a fragment. Since it can be destroyed/created all the time, its state is recreated in
 * onCreate and stored in onSaveInstanceState.
 */
public abstract class AbstractCell extends Fragment {


    /**
     * Null until onCreate runs; onViewCreated reads its background resource ids.
     */
    protected Khenshin app;


    /**
     * If the cellId is defined, the cell is registered in the form activity
     */
    private String cellId;

    /**
     * Value from an earlier fill; subclasses such as CheckBoxCell prefer it over their default
     * state.
     */
    private String savedValue;

    /**
     * One of top, middle, bottom or full selects the background in onViewCreated; any other value,
     * null or empty leaves the view unstyled.
     */
    public String group;
    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }



    protected ScrollView scrollView;

    /**
     * If the current field should be filled with a password like experience
     */
    protected boolean secure = false;

    /**
     * If the focus should be set on the cell
     */
    protected boolean focused = false;

    /**
     * If this is the last cell
     */
    protected boolean last = false;


    /**
     * Fragments are re-created through the no-argument constructor, which is why state travels
     * through setters and the bundle rather than constructor arguments.
     */
    public AbstractCell() {
        //no arg
    }

    /** The activity this cell is attached to, as the cells call it. */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public void setLast(boolean last){
        this.last = last;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh cell, so the values set through the setters before it was
        // attached are kept.
        if (savedInstanceState != null) {
            cellId = savedInstanceState.getString("cellId");
            secure = savedInstanceState.getBoolean("secure", false);
            focused = savedInstanceState.getBoolean("focused", false);
            last = savedInstanceState.getBoolean("last", false);
            group = savedInstanceState.getString("group");
            savedValue = savedInstanceState.getString("savedValue");
        }
        if (cellId != null) {
            // The cast assumes the host is a FormActivity; registration runs on every re-creation,
            // so the activity is given the new fragment instance.
            FormActivity formActivity = (FormActivity)getLifecycleActivity();
            formActivity.putCell(this);
        }

        app = (Khenshin) ((KhenshinApplication)getContext().getApplicationContext()).getKhenshin();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout layoutCell = view.findViewById(R.id.cell_container);
        // setBackground needs API level 16 (JELLY_BEAN); below that no group styling is applied.
        if (layoutCell != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (group != null && !group.isEmpty()) {
                switch (group) {
                    case "top":
                        // A resource id of zero or less means no drawable is configured and the
                        // cell keeps its layout defaults. Padding is in pixels: top cells get 50
                        // above, middle cells only 20.
                        if (app.topBackgroundCellResourceId > 0) {
                            layoutCell.setBackground(getResources().getDrawable(app.topBackgroundCellResourceId));
                            layoutCell.setPadding(30, 50, 30, 5);
                        }
                        break;
                    case "middle":
                        if (app.middleBackgroundCellResourceId > 0) {
                            layoutCell.setBackground(getResources().getDrawable(app.middleBackgroundCellResourceId));
                            layoutCell.setPadding(30, 20, 30, 5);
                        }
                        break;
                    case "bottom":
                        if (app.bottomBackgroundCellResourceId > 0) {
                            layoutCell.setBackground(getResources().getDrawable(app.bottomBackgroundCellResourceId));
                            layoutCell.setPadding(30, 20, 30, 50);
                            // Bottom and full cells close a group, so they also get a 60 pixel
                            // bottom margin; the params object is changed in place, without a new
                            // setLayoutParams call.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutCell.getLayoutParams();
                            params.setMargins(0, 0, 0, 60);
                        }
                        break;
                    case "full":
                        if (app.fullBackgroundCellResourceId > 0) {
                            layoutCell.setBackground(getResources().getDrawable(app.fullBackgroundCellResourceId));
                            layoutCell.setPadding(30, 50, 30, 50);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutCell.getLayoutParams();
                            params.setMargins(0, 0, 0, 60);
                        }
                        break;
                }
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("cellId", cellId);
        outState.putBoolean("secure", secure);
        outState.putBoolean("focused", focused);
        outState.putBoolean("last", last);
        outState.putString("group", group);
        outState.putString("savedValue", savedValue);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets the previously saved value for this cell
     */
    public void setSavedValue(String savedValue){
        this.savedValue = savedValue;
    }

    public String getSavedValue() {
        return savedValue;
    }

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Get the view holding the field of this cell
     */
    public abstract View getFieldView();

    /**
     * Get the value/ values for this cell
     *
     * @return the values of this cell
     */
    public abstract String[] getValue();

    /**
     * Validate the value and return an error if the field is not valid
     *
     * @return should return null if everything is right, or an error description if the value is not valid
     */
    public abstract String validationError();

    /**
     * Returns true if the cell has the focus
     */
    public abstract boolean isFocused();

    /**
     * A method to clean the view
     */
    public abstract void clean();

    /**
     * A method for making a field to be focused
     */
    public abstract boolean requestFocus();

    /**
     * Adds text to the field
     */
    public abstract void addText(CharSequence add);

    /**
     * Removes the last character of the field
     */
    public abstract void backSpace();



}
