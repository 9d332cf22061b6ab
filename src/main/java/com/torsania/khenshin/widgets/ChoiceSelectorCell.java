/*
 * Base for cells that pick one of a list of ChoiceOption values, leaving the view to its
 * subclasses. Focus and text input do not apply, so those methods do nothing and report no focus.
 */
package com.torsania.khenshin.widgets;

import java.util.LinkedList;
import java.util.List;

/**
 * A cell that allows a selection from a collection of options
 */
public abstract class ChoiceSelectorCell extends AbstractCell {


    public String label;
    public String hint;

    /**
     * A collection of options to be selected
     */
    public List<ChoiceOption> options = new LinkedList<>();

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
    public void addText(CharSequence add) {

    }

    @Override
    public void backSpace() {

    }


    public static ChoiceSelectorCell getInstance(String displayHint) {

        ChoiceSelectorCell choiceSelectorCell;
        // Only the exact string segmented gives a segmented selector; any other hint, null
        // included, gives a combo.
        if ("segmented".equals(displayHint)) {
            choiceSelectorCell = new SegmentedChoiceSelectorCell();
        } else {
            //combo by default
            choiceSelectorCell = new ComboChoiceSelectorCell();
        }
        return choiceSelectorCell;

    }

    public static class ChoiceOption {

        public String label;
        public String value;
        public boolean selected;
        public DataTable dataTable;

        public ChoiceOption(String label, String value, boolean selected, DataTable dataTable) {
            this.label = label;
            this.value = value;
            this.selected = selected;
            this.dataTable = dataTable;
        }

        @Override
        public String toString() {
            return label;
        }
    }


}
