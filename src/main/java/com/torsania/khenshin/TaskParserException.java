/*
 * Reported to TaskParser.onFailure when an automaton document could not be turned into a Task.
 */
package com.torsania.khenshin;

public class TaskParserException extends Exception {

    public TaskParserException() {
        super("The automaton document could not be parsed");
    }
}
