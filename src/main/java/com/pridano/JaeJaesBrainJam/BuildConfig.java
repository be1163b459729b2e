package com.pridano.JaeJaesBrainJam;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
