/*
 * Resources a page needs.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

/**
 * Equality and hashing come from ArrayList, so only the listed resources count.
 */
public class MandatoryResourcesDTO extends ArrayList<MandatoryResourceDTO> {

    private static final long serialVersionUID = 1L;
}
