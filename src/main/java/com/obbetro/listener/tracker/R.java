package com.obbetro.listener.tracker;

public final class R {
    private R() { }
}
