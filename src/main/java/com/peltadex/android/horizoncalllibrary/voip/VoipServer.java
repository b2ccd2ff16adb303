package com.peltadex.android.horizoncalllibrary.voip;

import com.peltadex.android.horizoncalllibrary.AppSettings;
import com.peltadex.android.horizoncalllibrary.SettingKey;
import com.peltadex.android.horizoncalllibrary.StringHelper;

/**
 * Names of the VoIP servers. A push names a server without its domain.
 */
public class VoipServer {

    /** Appended to a pushed server name; the real domain is not known, so it is left unresolvable. */
    public static final String domainSuffix = ".voip.invalid";

    /** The host to dial for a server's full name: the VoipServerHost setting when set, else the name. */
    public static String resolveHost(String name) {
        String host = AppSettings.getString(SettingKey.VoipServerHost);
        return StringHelper.isEmpty(host) ? name : host;
    }
}
