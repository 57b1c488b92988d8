/*
 * Groups integer resource IDs by resource kind into static nested holder classes, so callers write
 * AppResources.layout.activity_kiosk in the same form as Android's generated R class. The classes
 * hold only data and no behaviour, and nothing here checks that an ID matches a packaged resource.
 */
package org.telronia.kiosk;

/**
 * Final with a private constructor, so the outer class acts only as a namespace and can be neither
 * subclassed nor instantiated.
 */
public final class AppResources {
    private AppResources() {}

    /**
     * The fields are static but not final, so Java does not inline them into callers, and any code
     * may reassign one at runtime, changing every later lookup through it.
     */
    public static final class color {
        public static int black = 2131034145; // R.color.black
        public static int cl_blue = 2131034160;
        public static int cl_light_blue = 2131034161;
        public static int cl_navy = 2131034162;
        public static int cl_navy_dark = 2131034163;
        public static int cl_pink = 2131034164;
        public static int cl_teal = 2131034165;
        public static int ic_launcher_background = 2131034214;
        public static int overlay_dark = 2131034868;
        public static int white = 2131034891;
        /**
         * The private constructor stops the holder from being instantiated; every group below
         * repeats this pattern.
         */
        private color() {}
    }

    /**
     * Each lowercase nested class name matches the resource type its fields belong to, here
     * drawables.
     */
    public static final class drawable {
        public static int bg_gradient = 2131165305;
        public static int btn_kiosk_card = 2131165310;
        public static int btn_kiosk_card_pink = 2131165311;
        public static int click_learning_launcher = 2131165316;
        public static int telronia_logo = 2131165317;
        public static int ic_arrow_back = 2131165323;
        public static int ic_home = 2131165333;
        public static int ic_launcher = 2131165335;
        public static int ic_launcher_foreground = 2131165336;
        public static int ic_matific = 2131165340;
        public static int ic_portal = 2131165345;
        public static int matific_logo = 2131165368; // R.drawable.matific_logo
        private drawable() {}
    }

    /**
     * All groups use plain int, so passing a view ID where a layout or string ID is expected is
     * not caught at compile time.
     */
    public static final class id {
        public static int bgGradient = 2131230812; // R.id.bgGradient
        public static int btnClose = 2131230819;   // R.id.btnClose
        public static int btnPortal = 2131230820;  // R.id.btnPortal
        public static int buttonRow = 2131230822;  // R.id.buttonRow
        public static int homeScreen = 2131230936;  // R.id.homeScreen
        public static int imgLogo = 2131230945;    // R.id.imgLogo
        public static int navBar = 2131231026;      // R.id.navBar
        public static int progressBar = 2131231080; // R.id.progressBar
        public static int rootLayout = 2131231092;  // R.id.rootLayout
        public static int tabIndicator = 2131231156; // R.id.tabIndicator
        public static int tvTagline = 2131231203;    // R.id.tvTagline
        public static int webviewContainer = 2131231218; // R.id.webviewContainer
        public static int webviewScreen = 2131231219;   // R.id.webviewScreen
        private id() {}
    }

    public static final class layout {
        /**
         * Layout IDs name whole layout resources rather than the views inside them; the view IDs
         * live in the id group above.
         */
        public static int activity_kiosk = 2131427356;   // R.layout.activity_kiosk
        public static int activity_webview = 2131427357; // R.layout.activity_webview
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    /**
     * These values name string resources, not text, so showing one needs a Resources lookup rather
     * than the int itself.
     */
    public static final class string {
        public static int accessibility_service_description = 2131689499;
        public static int admin_exit_message = 2131689500;
        public static int admin_exit_title = 2131689501;
        public static int app_name = 2131689503;
        public static int btn_matific = 2131689511;
        public static int btn_portal = 2131689512;
        public static int pin_incorrect = 2131689637;
        public static int tab_indicator = 2131689645;
        private string() {}
    }

    public static final class style {
        public static int Theme_ClickKiosk = 2131755553;
        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131886080;
        public static int data_extraction_rules = 2131886081;
        private xml() {}
    }
}
