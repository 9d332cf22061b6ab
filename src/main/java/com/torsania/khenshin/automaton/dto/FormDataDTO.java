/*
 * The Data entries of a form element: each gives a value through page code or a selector.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class FormDataDTO extends ArrayList<DataDTO> {

    private static final long serialVersionUID = 1L;
}
