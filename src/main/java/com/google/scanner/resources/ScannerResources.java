/*
 * Holds fixed int identifiers as static constants, grouped into nested final classes by kind:
 * attributes, layouts, views, strings, raw entries and styleable groups. Nothing here runs beyond
 * class initialization, and callers read the constants directly. The Styleable holder pairs each
 * int array with index constants whose names repeat the array name as a prefix. Code reading one
 * of those groups finds an entry by its position in that array.
 */
package com.google.scanner.resources;

public final class ScannerResources {

    /**
     * Attribute identifiers. Six are initialized inline, and the other four are blank finals
     * filled in by the static block below.
     */
    public static final class AttrIds {
        public static final int zxing_custom_possible_result_points = 2130968697;
        public static final int zxing_custom_result_view = 2130968698;
        public static final int zxing_custom_viewfinder_laser = 2130968699;
        public static final int zxing_custom_viewfinder_mask = 2130968700;
        public static final int zxing_possible_result_points;
        public static final int zxing_result_view;
        public static final int zxing_status_text = 2130968703;
        public static final int zxing_transparent = 2130968704;
        public static final int zxing_viewfinder_laser;
        public static final int zxing_viewfinder_mask;

        static {
            // Each blank final must be assigned exactly once here or the class will not compile.
            // These four are not set from a constant expression, so they are not compile-time
            // constants. Other classes therefore read them at run time instead of inlining the
            // values, and they cannot be used as switch case labels.
            zxing_viewfinder_mask = 2130968706;
            zxing_viewfinder_laser = 2130968705;
            zxing_result_view = 2130968702;
            zxing_possible_result_points = 2130968701;
        }

    }
    public static final class LayoutIds {
        public static final int zxing_barcode_scanner = 2131296369;
        public static final int zxing_capture = 2131296370;
    }

    public static final class ViewIds {
        public static final int centerCrop = 2131165255;
        public static final int fitCenter = 2131165308;
        public static final int fitXY = 2131165309;
        public static final int zxing_back_button = 2131165503;
        public static final int zxing_barcode_scanner = 2131165504;
        public static final int zxing_barcode_surface = 2131165505;
        public static final int zxing_camera_error = 2131165506;
        public static final int zxing_decode = 2131165507;
        public static final int zxing_decode_failed = 2131165508;
        public static final int zxing_decode_succeeded = 2131165509;
        public static final int zxing_possible_result_points = 2131165510;
        public static final int zxing_preview_failed = 2131165511;
        public static final int zxing_prewiew_size_ready = 2131165512;
        public static final int zxing_status_view = 2131165513;
        public static final int zxing_viewfinder_view = 2131165514;
    }


    public static final class StringIds {
        public static final int zxing_app_name = 2131493291;
        public static final int zxing_button_ok = 2131493292;
        public static final int zxing_msg_camera_framework_bug = 2131493293;
        public static final int zxing_msg_default_status = 2131493294;

    }

    public static final class RawIds {
        public static final int zxing_beep = 2131427329;
    }

    //カスタム定義
    public static final class Styleable {
        /**
         * The index constants below run from 0 to 5 and pick positions in this six-element array.
         * For example, zxing_camera_preview_zxing_preview_scaling_strategy is 4, which selects
         * 2130837871.
         */
        public static final int[] zxing_camera_preview = {2130837866, 2130837867, 2130837868, 2130837869, 2130837871, 2130837874};
        public static final int zxing_camera_preview_zxing_framing_rect_height = 0;
        public static final int zxing_camera_preview_zxing_framing_rect_width = 1;
        public static final int zxing_camera_preview_zxing_framing_vertical_bottom = 2;
        public static final int zxing_camera_preview_zxing_framing_vertical_top = 3;
        public static final int zxing_camera_preview_zxing_preview_scaling_strategy = 4;
        public static final int zxing_camera_preview_zxing_use_texture_view = 5;

        /**
         * Four entries, matched by the indexes 0 to 3 that follow.
         */
        public static final int[] zxing_finder = {2130837870, 2130837872, 2130837875, 2130837876};
        public static final int zxing_finder_zxing_possible_result_points = 0;
        public static final int zxing_finder_zxing_result_view = 1;
        public static final int zxing_finder_zxing_viewfinder_laser = 2;
        public static final int zxing_finder_zxing_viewfinder_mask = 3;

        /**
         * This array has a single entry, so its only valid index is 0.
         */
        public static final int[] zxing_view = {2130837873};
        public static final int zxing_view_zxing_scanner_layout = 0;
    }
}
