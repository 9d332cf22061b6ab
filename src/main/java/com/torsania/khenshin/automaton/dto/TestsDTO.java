/*
 * The tests of one action, in document order.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class TestsDTO extends ArrayList<TestDTO> {

    private static final long serialVersionUID = 1L;
}
