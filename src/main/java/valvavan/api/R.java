package valvavan.api;

public final class R {
    public static final class drawable {
        public static final int ic_action_search = 0x7f080109;
        public static final int ic_launcher = 0x7f08010f;
    }
    public static final class string {
        public static final int app_name = 0x7f10003d;
    }
    public static final class style {
        public static final int AppTheme = 0x7f110007;
    }
}
