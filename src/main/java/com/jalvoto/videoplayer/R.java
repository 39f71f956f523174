package com.jalvoto.videoplayer;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f020036;
    }
    public static final class id {
        public static final int surface_view=0x7f080026;
        public static final int title=0x7f080028;
        public static final int title_container=0x7f080027;
    }
    public static final class layout {
        public static final int videoplayer_layout=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
        public static final int missing_ok=0x7f060004;
        public static final int missing_title=0x7f060002;
        public static final int missing_uri=0x7f060003;
    }
}
