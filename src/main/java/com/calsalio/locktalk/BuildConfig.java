package com.calsalio.locktalk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
