/*
 * Holds a step counter as current and total step ints. Both default to zero, and nothing checks
 * that the current step stays within the total.
 */
package com.torsania.khenshin.automaton.dto;

public class ProgressDTO {

    private int totalSteps;

    private int currentStep;

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public void setTotalSteps(int totalSteps) {
        this.totalSteps = totalSteps;
    }


}
