package com.jalnorio.whatykt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Custom permission named after the app package, for JPush messages.
         */
        public static final String JPUSH_MESSAGE="com.jalnorio.whatykt.permission.JPUSH_MESSAGE";
    }
}
