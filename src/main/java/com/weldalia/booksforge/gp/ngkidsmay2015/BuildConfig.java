package com.weldalia.booksforge.gp.ngkidsmay2015;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
