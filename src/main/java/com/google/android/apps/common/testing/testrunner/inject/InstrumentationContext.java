/*
 * Marks injection points with a runtime-visible qualifier so same-typed bindings can be
 * distinguished.
 */
package com.google.android.apps.common.testing.testrunner.inject;

import javax.inject.Qualifier;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface InstrumentationContext {
}
