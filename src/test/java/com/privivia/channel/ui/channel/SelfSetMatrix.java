/*
 * A Robolectric shadow for Matrix that passes every call to the legacy shadow, except a set whose
 * source is this same matrix, which leaves it unchanged.
 */
package com.privivia.channel.ui.channel;

import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyMatrix;

/**
 * Robolectric's legacy Matrix, except that {@code m.set(m)} keeps the matrix as a device does (the
 * legacy shadow resets it first and so loses it). uCrop's crop view sets its matrix from itself.
 */
@Implements(value = Matrix.class, isInAndroidSdk = false)
public class SelfSetMatrix extends ShadowLegacyMatrix {

    /**
     * The real Matrix this shadow backs, injected by Robolectric and compared by identity in set.
     */
    @RealObject
    private Matrix self;

    @Implementation
    @Override
    protected void set(Matrix src) {
        if (src != self) {
            super.set(src);
        }
    }
}
