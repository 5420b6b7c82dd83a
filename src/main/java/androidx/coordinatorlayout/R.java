package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130969000;
        public static final int keylines = 2130969302;
        public static final int layout_anchor = 2130969312;
        public static final int layout_anchorGravity = 2130969313;
        public static final int layout_behavior = 2130969314;
        public static final int layout_dodgeInsetEdges = 2130969363;
        public static final int layout_insetEdge = 2130969373;
        public static final int layout_keyline = 2130969374;
        public static final int statusBarBackground = 2130969888;

        private attr() {}
    }

    public static final class id {
        public static final int bottom = 2131362057;
        public static final int end = 2131362202;
        public static final int left = 2131362329;
        public static final int none = 2131362443;
        public static final int right = 2131362522;
        public static final int start = 2131362593;
        public static final int top = 2131362658;

        private id() {}
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131887166;

        private style() {}
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] CoordinatorLayout;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout;

        private styleable() {}
        static {
            int[] coordinatorLayoutAttrs = new int[]{R.attr.keylines, R.attr.statusBarBackground};
            CoordinatorLayout = coordinatorLayoutAttrs;
            int[] layoutAttrs = new int[]{android.R.attr.layout_gravity, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};
            CoordinatorLayout_Layout = layoutAttrs;
        }
    }

}
