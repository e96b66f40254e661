package com.mobvista.msdk.interstitial;

public final class R {
    public static final class color {
        public static final int mobvista_interstitial_black = 2131034228;
        public static final int mobvista_interstitial_white = 2131034229;
    }

    public static final class drawable {
        public static final int mobvista_interstitial_close = 2131165394;
        public static final int mobvista_interstitial_over = 2131165395;
    }

    public static final class id {
        public static final int mobvista_interstitial_iv_close = 2131230889;
        public static final int mobvista_interstitial_pb = 2131230890;
        public static final int mobvista_interstitial_rl_close = 2131230891;
        public static final int mobvista_interstitial_wv = 2131230892;
    }

    public static final class layout {
        public static final int mobvista_interstitial_activity = 2131361839;
    }
}
