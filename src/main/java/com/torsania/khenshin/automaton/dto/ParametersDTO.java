/*
 * Key and value pairs of an automaton's Params or a document's DebugParams.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class ParametersDTO extends ArrayList<ParameterDTO> {

    private static final long serialVersionUID = 1L;
}
