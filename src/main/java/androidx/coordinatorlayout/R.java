package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int keylines = 2130903310;
        public static final int layout_anchor = 2130903315;
        public static final int layout_anchorGravity = 2130903316;
        public static final int layout_behavior = 2130903317;
        public static final int layout_dodgeInsetEdges = 2130903364;
        public static final int layout_insetEdge = 2130903374;
        public static final int layout_keyline = 2130903375;
        public static final int statusBarBackground = 2130903523;
        public static final int coordinatorLayoutStyle = 2130903200;

        private attr() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131689847;

        private style() {
        }
    }

    public static final class id {
        public static final int bottom = 2131230832;
        public static final int end = 2131230907;
        public static final int left = 2131230954;
        public static final int none = 2131230979;
        public static final int right = 2131231005;
        public static final int start = 2131231046;
        public static final int top = 2131231079;

        private id() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {2130903310, 2130903523};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130903315, 2130903316, 2130903317, 2130903364, 2130903374, 2130903375};

        private styleable() {
        }
    }
}
