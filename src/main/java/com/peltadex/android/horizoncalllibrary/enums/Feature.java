/*
 * Names the switchable features and derives each one's settings key from its constant name.
 */
package com.peltadex.android.horizoncalllibrary.enums;

/**
 * Features that can be switched off in the settings store.
 */
public enum Feature {
    CreditTransfer,
    EmailTo;

    /** The feature's key in the settings store. */
    public String getKey() {
        // CreditTransfer gives "FeatureCreditTransfer", so renaming a constant changes its key.
        return "Feature" + name();
    }
}
