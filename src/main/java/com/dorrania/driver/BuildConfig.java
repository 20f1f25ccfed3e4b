package com.dorrania.driver;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
