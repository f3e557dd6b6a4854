package sr.pago.sdk.object;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings, in one SharedPreferences file.
 */
public class Global {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("sr_pago_sdk", Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or "pxlNull" when the key is unset.
     */
    public static String getStringKey(Context context, String key) {
        return preferences(context).getString(key, "pxlNull");
    }

    public static void setStringKey(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void clearPreference(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }

    public static void clearAll(Context context) {
        preferences(context).edit().clear().apply();
    }
}
