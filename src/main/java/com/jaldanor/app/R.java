package com.jaldanor.app;

/**
 * 应用资源 id 常量。
 */
public final class R {

    public static final class string {
        public static int diag_build = 0x7f0a0010;
        public static int beta_expiry_ms = 0x7f0a0001;
        public static int feedback_email = 0x7f0a0012;
        public static int version_name_rt = 0x7f0a005f;
        public static int license_api_base_url = 0x7f0a0015;
        public static int license_public_key_der = 0x7f0a0017;
        public static int license_key_id = 0x7f0a0016;
        /** 支持页「下载链接」按钮 URL */
        public static int commercial_download_url = 0x7f0a000b;
        /** 支持页「复购」按钮 URL */
        public static int commercial_xianyu_url = 0x7f0a000c;
        /** 支持页「兑换码 / 体验码 / 兑换入口」按钮的电商 URL */
        public static int commercial_xiaohongshu_url = 0x7f0a000d;

        private string() {}
    }

    public static final class color {
        public static int accent = 0x7f030000;
        public static int bg = 0x7f030003;
        public static int ink = 0x7f030006;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon = 0x7f050000;
        public static int feedback_001 = 0x7f050001;
        public static int feedback_002 = 0x7f050002;
        public static int ic_launcher_background = 0x7f050007;
        public static int ic_launcher_foreground = 0x7f050008;
        public static int member_app_logo = 0x7f050009;
        public static int support_douyin = 0x7f050017;
        public static int support_xiaohongshu = 0x7f050018;

        private drawable() {}
    }

    public static final class style {
        public static int Theme_JaldaNor = 0x7f0b000a;

        private style() {}
    }

    public static final class xml {
        public static int commercial_network_security_config = 0x7f0d0000;
        /** FileProvider 路径配置 */
        public static int file_paths = 0x7f0d0001;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    private R() {}
}
