package com.meldelix.zjmontopia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
