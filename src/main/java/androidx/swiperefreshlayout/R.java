package androidx.swiperefreshlayout;

public final class R {
    private R() {
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] SwipeRefreshLayout = {
            attr.swipeRefreshLayoutProgressSpinnerBackgroundColor
        };
        public static int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;
    }

    public static final class attr {
        private attr() {
        }

        public static int swipeRefreshLayoutProgressSpinnerBackgroundColor = 0x7f010017;
    }
}
