/*
 * Permissions looks each constant's name up as a run-time boolean key in AppSettings.
 */
package com.peltadex.android.horizoncalllibrary;

/**
 * What the account may do; each is a switch in the settings store, named as the constant.
 */
public enum Permission {
    InvitesAllowed,
    AllowHighBandwidthContent
}
