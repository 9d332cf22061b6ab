/*
 * Two process modes, register and authenticate, each carrying a fixed integer code, 0 or 1,
 * returned by getValue.
 */
package com.zaldedor.fphiwidgetcore;

/// <summary>
/// Defines if the process is in authenticate or register mode.
/// </summary>
public enum FPhiMode {


    /// <summary>
    /// Register mode.
    /// </summary>
    Register(0),

    /// <summary>
    /// Authenticate mode.
    /// </summary>
    Authenticate(1);

    private final int value;


    FPhiMode(int value){
        this.value = value;
    }

    public int getValue(){return value;}

}
