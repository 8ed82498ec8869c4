package ua.renlalix.framework.utils;

import android.content.Context;
import android.provider.Settings;

public final class SerialUtils {

    private SerialUtils() {
    }

    /**
     * The device's id, sent with every request so that the server knows the device.
     */
    public static String getPhoneSerial(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
