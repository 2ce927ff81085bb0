package com.renririo.lib.mtm;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
