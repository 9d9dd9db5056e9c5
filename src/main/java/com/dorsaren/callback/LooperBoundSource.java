/*
 * Supplies a rate and, by default, the Looper of the calling thread, which is null if that thread
 * has none.
 */
package com.dorsaren.callback;

import android.os.Looper;

public abstract class LooperBoundSource {
    public abstract float getRate();

    public Looper getLooper() {
        return Looper.myLooper();
    }
}
