package com.zenvovel.wifi.analyzer.views;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention is required so getAnnotation can read these values.
 */
@Retention(RetentionPolicy.RUNTIME)
@interface FragmentOptions {
    int order();

    boolean hasOptionsMenu();

    boolean hasContextMenu();

    /**
     * Whether the view can show the results of a loaded snapshot.
     */
    boolean supportsSnapshot() default false;
}
