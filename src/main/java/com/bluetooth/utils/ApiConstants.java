/*
 * server reads Prefs.appContext when the class loads, so that must be set first; the stored
 * address must end with its separator, since the paths are appended directly.
 */
package com.bluetooth.utils;

import com.bluetooth.btcardsdk.bluetoothutils.Prefs;
import com.bluetooth.lock_vanderbilt.R;

/**
 * The cloud service's endpoints. Its address is the setting R.string.cloud_server_url.
 */
public class ApiConstants {
    private static final String server = Prefs.appContext.getString(R.string.cloud_server_url);

    public static final String CLOUD_AUTH_URL = server + "activate";
    public static final String CLOUD_DEACTIVATE_URL = server + "deactivate";
    public static final String checkCredentialUrl = server + "check";
}
