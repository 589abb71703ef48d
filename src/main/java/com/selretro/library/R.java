package com.selretro.library;

public final class R {
    public static final class attr {
        public static final int drawSelectorOnTop = 2130771999;
        public static final int itemMargin = 2130772001;
        public static final int numColumns = 2130772000;
    }
    public static final class styleable {
        public static final int[] StaggeredGridView = {2130771999, 2130772000, 2130772001};
        public static final int StaggeredGridView_drawSelectorOnTop = 0;
        public static final int StaggeredGridView_itemMargin = 2;
        public static final int StaggeredGridView_numColumns = 1;
    }
}
