package com.syranix.localtvshareprime;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int golden = 2131034164;
        public static int white = 2131034204;
        public static int yellow = 2131034205;
    }

    public static final class drawable {
        private drawable() {}

        public static int custom_selector = 2131165271;
        public static int error = 2131165272;
    }

    public static final class id {
        private id() {}

        public static int buttonLogin = 2131230787;
        public static int channelInfo = 2131230793;
        public static int channelLogo = 2131230794;
        public static int editTextPassword = 2131230809;
        public static int editTextUsername = 2131230810;
        public static int gridViewStates = 2131230823;
        public static int imageViewChannelLogo = 2131230832;
        public static int imageViewLogo = 2131230833;
        public static int imageViewStateFlag = 2131230834;
        public static int overlayLayout = 2131230855;
        public static int programDescription = 2131230858;
        public static int programTitle = 2131230859;
        public static int recyclerViewChannels = 2131230863;
        public static int textViewChannelInfo = 2131230922;
        public static int textViewChannelName = 2131230923;
        public static int textViewProgramTitle = 2131230924;
        public static int textViewShortDesc = 2131230925;
        public static int textViewStateName = 2131230926;
        public static int videoLayout = 2131230939;
    }

    public static final class layout {
        private layout() {}

        public static int activity_channel_detail = 2131427356;
        public static int activity_channel_stream = 2131427357;
        public static int activity_login = 2131427358;
        public static int activity_main = 2131427359;
        public static int activity_state_detail = 2131427360;
        public static int grid_item_state = 2131427362;
        public static int item_channel = 2131427365;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {}

        public static int Theme_LocalTvSharePRIME = 2131624207;
    }
}
