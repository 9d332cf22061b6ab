/*
 * Addresses whose requests the WebView answers empty.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class BlockedResourcesDTO extends ArrayList<BlockedResourceDTO> {

    private static final long serialVersionUID = 1L;
}
