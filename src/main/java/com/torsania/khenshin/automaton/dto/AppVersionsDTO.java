/*
 * The app versions an automaton document accepts; the first is the minimum for Android.
 */
package com.torsania.khenshin.automaton.dto;

import java.util.ArrayList;

public class AppVersionsDTO extends ArrayList<AppVersionDTO> {

    private static final long serialVersionUID = 1L;
}
