package agent;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f010000;
        public static int channel_name = 0x7f010001;
        public static int notification_text = 0x7f010002;
        public static int notification_title = 0x7f010003;
    }
}
