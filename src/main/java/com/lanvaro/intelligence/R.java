package com.lanvaro.intelligence;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_next_item=0x7f020000;
        public static final int ic_action_previous_item=0x7f020001;
        public static final int ic_action_remove=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int icon_small=0x7f020004;
        public static final int screen=0x7f020005;
    }
    public static final class string {
        public static final int activity_name=0x7f040000;
        public static final int advertizeInfoTitle=0x7f040001;
        public static final int alarmContent=0x7f040002;
        public static final int alarmInfo=0x7f040003;
        public static final int app_name=0x7f040004;
        public static final int cloudViewInfoRemind=0x7f040005;
        public static final int deviceContent=0x7f040006;
        public static final int deviceInfo=0x7f040007;
        public static final int error_exit=0x7f040008;
        public static final int getOffline=0x7f040009;
        public static final int getOnline=0x7f04000a;
        public static final int launcher_name=0x7f04000b;
        public static final int licenseInfoTitle=0x7f04000c;
        public static final int replyInfoTitle=0x7f04000d;
        public static final int reportInfoContent=0x7f04000e;
        public static final int reportInfoTitle=0x7f04000f;
        public static final int running_msg=0x7f040010;
        public static final int shareInfoTitle=0x7f040011;
    }
    public static final class xml {
        public static final int config=0x7f030000;
    }
}
