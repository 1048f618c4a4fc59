package com.accenture.securemessenger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
