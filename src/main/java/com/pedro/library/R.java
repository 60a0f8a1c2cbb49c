package com.pedro.library;

public final class R {
    private R() {}

    public static final class attr {
        public static int aspectRatioMode   = 0x7f040031;
        public static int isFlipHorizontal  = 0x7f0400b2;
        public static int isFlipVertical    = 0x7f0400b3;

        private attr() {}
    }

    public static final class id {
        public static int adjust = 0x7f0a003c;
        public static int fill   = 0x7f0a008f;
        public static int none   = 0x7f0a00ae;

        private id() {}
    }

    public static final class styleable {
        public static int[] OpenGlView = { 0x7f040031, 0x7f0400b2, 0x7f0400b3 };
        public static int OpenGlView_aspectRatioMode  = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical   = 2;
        private styleable() {}
    }
}
