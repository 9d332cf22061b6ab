package com.reactlibrary.selphid;

public final class R {
    private R() {
    }
}
