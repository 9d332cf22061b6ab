/*
 * How a task is being run: the first run of its automaton, or the one retry ErrorAction allows.
 */
package com.torsania.khenshin;

public enum WorkerType {
    AUTOMATON,
    AUTOMATON_RETRIED
}
