/*
 * Marker annotation kept in class files but not visible at runtime, carrying one required int,
 * maxTargetSdk.
 */
package android.compat.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a member that apps reached although it is not public API, up to the given target SDK. */
@Retention(RetentionPolicy.CLASS)
public @interface UnsupportedAppUsage {
    int maxTargetSdk();
}
