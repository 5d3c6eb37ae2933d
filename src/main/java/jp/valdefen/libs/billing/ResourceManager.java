/*
 * Looks up string resources by name at run time, optionally in a locale set through SetLocale
 * instead of the device's. getString builds a Resources object for that locale and resolves the
 * name to an id. It returns the text, or an empty string and a log entry when the name cannot be
 * resolved.
 */
package jp.valdefen.libs.billing;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.Locale;

public class ResourceManager {
    private static String TAG = "ResourceManager";
    static private String locale = null;

    public static void SetLocale(String loc) {
        Log.e(TAG, "SetLocale: loc=" + loc);
        locale = loc;
    }
    
    /**
     * A non-null tag such as "ja" is applied to a copy of the current configuration, so the
     * context's own configuration is left unchanged.
     */
    private static Resources getResource(Context context, String locale) {
        Resources rval;
        if (locale != null) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(Locale.forLanguageTag(locale));
            rval = context.createConfigurationContext(config).getResources();
        } else {
            rval = context.getResources();
        }
        return rval;
    }

    public static String getString(Context context, String id) {
        return getString(context, id, locale);
    }

    public static String getString(Context context, String id, String locale) {
        Resources resources = getResource(context, locale);
        String rval = getString(resources, id, context.getPackageName());
        if (rval.isEmpty()) {
            Log.e(TAG, "getString Resource not Found. id=" + id + ", locale=" + locale);
        }
        return rval;
    }

    private static String getString(Resources resources, String id, String package_name) {
        // getIdentifier returns 0 for an unknown name; getString(0) then throws, and the catch
        // yields the empty string.
        int resid = resources.getIdentifier(id, "string", package_name);
        try {
            return resources.getString(resid);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

}
