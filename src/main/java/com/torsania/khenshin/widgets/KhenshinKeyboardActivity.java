/*
 * A screen that carries the custom keyboard cells register their fields with.
 */
package com.torsania.khenshin.widgets;

public interface KhenshinKeyboardActivity {

    KhenshinKeyboard getKhenshinKeyboard();
}
