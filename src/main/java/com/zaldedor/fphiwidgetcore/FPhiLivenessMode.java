/*
 * Lists the liveness modes, each with a fixed integer code, and looks a mode up from its constant
 * name.
 */
package com.zaldedor.fphiwidgetcore;

/// <summary>
/// Contains the different liveness modes.
/// </summary>
public enum FPhiLivenessMode {

    /// <summary>
    /// No liveness mode.
    /// </summary>
    LIVENESS_NONE(0),
    /// <summary>
    /// Blink liveness mode.
    /// </summary>
    LIVENESS_BLINK(1),
    /// <summary>
    /// Move liveness mode.
    /// </summary>
    LIVENESS_MOVE(2),
    /// <summary>
    /// Passive liveness mode.
    /// </summary>
    LIVENESS_PASSIVE(3);

    /**
     * Integer code 0 to 3 in declaration order, returned by getValue.
     */
    private final int value;

    FPhiLivenessMode(int value){
        this.value = value;
    }

    /// <summary>
    /// Returns the mode whose name equals the given one.
    /// </summary>
    public static FPhiLivenessMode setValue(String livenessMode){

        // Linear scan over values() comparing each constant's name with equals, which is
        // case-sensitive; "LIVENESS_MOVE" returns LIVENESS_MOVE.
        int cont = 0;
        while(cont < values().length){

            if(values()[cont].name().equals(livenessMode)){
                return values()[cont];
            } else {
                cont++;
            }
        }
        return LIVENESS_NONE;
    }

    public int getValue(){return value;}
}
