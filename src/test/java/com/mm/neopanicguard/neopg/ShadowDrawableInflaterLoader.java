package com.mm.neopanicguard.neopg;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: AppCompat's TintResources is built with the old Resources constructor, which takes the
 * JVM's class loader; under Robolectric that loader holds a second, uninstrumented android-all, so
 * framework drawables named by class (the ProgressDialog spinner) fail with a ClassCastException.
 * Loads them with the sandbox's loader instead. Named in robolectric.properties for all tests.
 */
@Implements(DrawableInflater.class)
public class ShadowDrawableInflaterLoader {

    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            return Class.forName(className, true, Drawable.class.getClassLoader()).asSubclass(Drawable.class).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
