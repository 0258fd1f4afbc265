package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Parses typed numbers and reads and writes the saved settings.
 */
public class ConfigUtils {

    /**
     * The delay in 1/60 s as a whole number from 0 to 65535 (an APNG frame's delay numerator is
     * 16 bits), or -1 for anything else.
     */
    public static int parseDelay(String text) {
        // "12" gives 12; "70000", "-3", "" or "abc" give -1.
        int value = parseCount(text);
        return (value > 65535) ? -1 : value;
    }

    /**
     * The loop count as a whole number of 0 or more (0 loops forever), or -1 for anything else.
     */
    public static int parseLoopCount(String text) {
        return parseCount(text);
    }

    /**
     * Negative, empty, non-numeric, null and out-of-int-range text all give -1, because
     * Integer.parseInt throws NumberFormatException for them.
     */
    private static int parseCount(String text) {
        try {
            int value = Integer.parseInt(text);
            return (value < 0) ? -1 : value;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 0 until a delay has been saved.
     */
    public static int loadDefaultDelay(Context context) {
        return context.getSharedPreferences("SP_NAME_DELAY", Context.MODE_PRIVATE).getInt("SP_KEY_DELAY", 0);
    }

    public static int loadSortMode(Context context) {
        return context.getSharedPreferences("SP_NAME_SORT", Context.MODE_PRIVATE).getInt("SP_KEY_SORT", 0);
    }

    public static void saveSortMode(Context context, int sortMode) {
        saveInt(context, "SP_NAME_SORT", "SP_KEY_SORT", sortMode);
    }

    public static void saveAdMode(Context context, int adMode) {
        saveInt(context, "SP_NAME_AD", "SP_KEY_AD", adMode);
    }

    private static void saveInt(Context context, String name, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        // commit writes before returning, so a read straight after sees the new value.
        editor.commit();
    }

    /**
     * Sets the version of the result page and of the APNG file name it shows.
     */
    public static void initConfig(Context context) {
        DisplayConfig.pageVersion = 1;
    }
}
