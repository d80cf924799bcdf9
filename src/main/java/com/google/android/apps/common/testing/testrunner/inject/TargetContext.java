package com.google.android.apps.common.testing.testrunner.inject;

import d.a.c_2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@c_2
@Retention(RetentionPolicy.RUNTIME)
public @interface TargetContext {
}
