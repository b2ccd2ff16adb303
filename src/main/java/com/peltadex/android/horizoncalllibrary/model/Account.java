/*
 * Keeps the account's terms from the VoIP server in volatile fields. CallSignaling.readAccount
 * replaces them all at once through update(), and charge() lowers the balance during a call. The
 * user's extension is not stored here; it is read from settings on each call to getCurrentId().
 */
package com.peltadex.android.horizoncalllibrary.model;

import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.SettingKey;

/**
 * This user's account.
 */
public class Account {

    /** This user's extension. */
    public static String getCurrentId() {
        return AppSettings.getString(SettingKey.UserExt);
    }

    // The account's terms, as the VoIP server last told them.

    /** False for an account that pays nothing: calls then show data use. */
    public volatile boolean chargesEnabled;
    private volatile boolean inboundCharged;
    private volatile float balance;
    /**
     * Both intervals read 60 until the first update() arrives.
     */
    private volatile int startUnitInterval = 60;
    private volatile int unitInterval = 60;

    public void update(boolean chargesEnabled, float balance, boolean inboundCharged, int startUnitInterval,
                       int unitInterval) {
        this.chargesEnabled = chargesEnabled;
        this.balance = balance;
        this.inboundCharged = inboundCharged;
        this.startUnitInterval = startUnitInterval;
        this.unitInterval = unitInterval;
    }

    public boolean isInboundCharged() {
        return inboundCharged;
    }

    /** Takes amount off the balance; the server hears of it after the call (PostCallTask). */
    public synchronized void charge(float amount) {
        // Synchronized so that two concurrent charges both take effect; update() still overwrites
        // the balance outright.
        balance -= amount;
    }

    public float getBalance() {
        return balance;
    }

    /** Seconds the first unit covers. */
    public int getStartUnitInterval() {
        return startUnitInterval;
    }

    /** Seconds each later unit covers. */
    public int getUnitInterval() {
        return unitInterval;
    }
}
