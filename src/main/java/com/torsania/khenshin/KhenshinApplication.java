/*
 * Implemented by the host's Application: every screen and cell of the payment flow reaches the one
 * engine through it.
 */
package com.torsania.khenshin;

public interface KhenshinApplication {

    KhenshinInterface getKhenshin();
}
