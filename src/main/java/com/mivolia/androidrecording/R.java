package com.mivolia.androidrecording;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837669;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361795;
        public static final int AppTheme = 2131361912;
    }

    public static final class string {
        public static final int app_name = 2131230776;
    }
}
