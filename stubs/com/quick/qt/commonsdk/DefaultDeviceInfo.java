/*
 * Device identifiers from Android where available (SIM operator, ANDROID_ID); every other getter
 * returns an empty string.
 */
package com.quick.qt.commonsdk;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Replacement for the QT analytics SDK's device information: what Android tells (ANDROID_ID, the
 * SIM operator), else "".
 */
public class DefaultDeviceInfo {

    public String getMCCMNC(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony != null ? telephony.getSimOperator() : null;
        return operator != null ? operator : "";
    }

    public String getGaid(Context context) {
        return "";
    }

    public String getImei(Context context) {
        return "";
    }

    public String getWifiMac(Context context) {
        return "";
    }

    public String getImsi(Context context) {
        return "";
    }

    public String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public String getOaid(Context context) {
        return "";
    }

    public String getSerial() {
        return "";
    }
}
