package com.flurry.android.ads.sdk;

public final class R {

    public static final class anim {
        /** res/anim/tile_ad_slide_in_anim.xml */
        public static final int tile_ad_slide_in_anim =
                0x7f01000a;

        /** res/anim/tile_ad_slide_out_anim.xml */
        public static final int tile_ad_slide_out_anim =
                0x7f01000b;
    }

    public static final class integer {
        /**
         Object referenced using: R.integer.tile_ad_activity_animation_time
         */
        public static final int tile_ad_activity_animation_time =
                0x7F09000A;
    }
}
