package com.torritix.runtime;

public final class R {
    private R() {}
    
    public static final class drawable {
        private drawable() {}
        public static int elite_icon = 0x7f050000;
        public static int ic_stat_elite = 0x7f050007;
    }
    
    public static final class raw {
        private raw() {}
        public static int elite_alarm = 0x7f090000;
        public static int elite_bell = 0x7f090001;
        public static int elite_done = 0x7f090002;
        public static int elite_rise = 0x7f090003;
        public static int elite_soft = 0x7f090004;
    }
    
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }
}
