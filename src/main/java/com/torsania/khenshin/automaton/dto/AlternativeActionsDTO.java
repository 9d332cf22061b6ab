/*
 * The other actions a form offers beside continuing.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class AlternativeActionsDTO extends ArrayList<AlternativeActionDTO> {

    private static final long serialVersionUID = 1L;
}
