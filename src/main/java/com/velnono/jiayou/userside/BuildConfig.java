package com.velnono.jiayou.userside;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
