/*
 * Holds one float setting, 5.0 by default, in a volatile field so that a value set on one thread
 * is seen by reads on other threads.
 */
package com.dorsaren.setting;

public class FloatSetting {
    private volatile float value = 5.0f;


    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
