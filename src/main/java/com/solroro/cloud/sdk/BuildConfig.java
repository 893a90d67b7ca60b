package com.solroro.cloud.sdk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
