/*
 * A Rut field: a text field whose cell also checks the RUT's check digit.
 */
package com.torsania.khenshin.automaton.dto;

import com.torsania.khenshin.widgets.RutCell;
import com.torsania.khenshin.widgets.TextCell;

public class RutFieldDTO extends TextFieldDTO {

    @Override
    protected TextCell newCell() {
        return new RutCell();
    }
}
