package app.core;

/**
 * The display size measured once by MainActivity, the result screen's ad mode and the page
 * version.
 */
public class DisplayConfig {

    // Pixels, as first measured.
    public static int width;
    public static int height;
    // The diagonal in whole inches.
    public static int inch;
    // 0 offers the ad before saving, 1 saves at once.
    public static int adMode;
    /**
     * Names the APNG file in the files folder; initConfig sets it to 1.
     */
    public static int pageVersion;

    public static int getInch() {
        return inch;
    }
}
