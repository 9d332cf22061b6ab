/*
 * The JavaScript libraries an automaton document names.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class JavascriptsDTO extends ArrayList<JavascriptDTO> {

    private static final long serialVersionUID = 1L;
}
