package com.evvodex.diancanbao;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
