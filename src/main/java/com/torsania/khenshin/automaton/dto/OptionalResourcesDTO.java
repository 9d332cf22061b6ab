/*
 * Resources a page may go without.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class OptionalResourcesDTO extends ArrayList<OptionalResourceDTO> {

    private static final long serialVersionUID = 1L;
}
