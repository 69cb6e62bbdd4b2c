package com.mibeno.binder;

public final class R {
    private R() {
    }
}
