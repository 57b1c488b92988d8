package org.telronia.kiosk;

/**
 * KioskConfig — central place for all configuration values.
 * Change MATIFIC_PACKAGE here if Matific's package ever changes.
 * Change ADMIN_PIN here to set the admin PIN.
 */
public final class KioskConfig {

    /** Matific app package. */
    public static final String MATIFIC_PACKAGE = "com.slatescience.Matific";

    /** Portal website URL. */
    public static final String PORTAL_URL = "https://portal.school-site.example/";

    /** PIN for admin exit. */
    public static final String ADMIN_PIN = "2012";

    /**
     * The constructor is private, so this is the only instance. All values are static constants.
     */
    public static final KioskConfig INSTANCE = new KioskConfig();

    private KioskConfig() {}
}
