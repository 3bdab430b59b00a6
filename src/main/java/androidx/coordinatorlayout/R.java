package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 2130903399;
        public static int keylines = 2130903714;
        public static int layout_anchor = 2130903729;
        public static int layout_anchorGravity = 2130903730;
        public static int layout_behavior = 2130903731;
        public static int layout_dodgeInsetEdges = 2130903780;
        public static int layout_insetEdge = 2130903790;
        public static int layout_keyline = 2130903791;
        public static int statusBarBackground = 2130904149;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131230818;
        public static int end = 2131230944;
        public static int left = 2131231010;
        public static int none = 2131231096;
        public static int right = 2131231171;
        public static int start = 2131231228;
        public static int top = 2131231279;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131756238;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {2130903714, 2130904149};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout_Layout = {android.R.attr.layout_gravity, 2130903729, 2130903730, 2130903731, 2130903780, 2130903790, 2130903791};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {
        }
    }
}
