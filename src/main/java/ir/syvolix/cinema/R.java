package ir.syvolix.cinema;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int mark = 0x7f080155;
        public static int mark_ground = 0x7f080156;
        public static int mark_mono = 0x7f080157;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int cinema_launcher = 0x7f0f0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f12001d;

        private string() {
        }
    }
}
