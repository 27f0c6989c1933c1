package cloud.dordetec.workforce;

public final class R {
    private R() {}

    public static final class color {
        public static int dordetec_navy = 0x7f050063;
        public static int dordetec_orange = 0x7f050064;
        public static int white = 0x7f050067;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f070059;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_DordetecWorkforce = 0x7f0d010b;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0f0000;

        private xml() {}
    }
}
