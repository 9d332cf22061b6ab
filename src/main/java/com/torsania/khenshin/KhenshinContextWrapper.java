/*
 * Base class that pairs an Android Context, delegated by ContextWrapper, with the Khenshin
 * instance that owns it.
 */
package com.torsania.khenshin;

import android.content.Context;
import android.content.ContextWrapper;

abstract public class KhenshinContextWrapper extends ContextWrapper {

    protected Khenshin khenshin;

    public KhenshinContextWrapper(Khenshin khenshin, Context base) {
        super(base);
        this.khenshin = khenshin;
    }
}
