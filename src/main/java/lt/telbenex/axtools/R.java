package lt.telbenex.axtools;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f02000f;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
    public static int update_notice = 0x7f09002b;
    public static int update_notice_close = 0x7f09002c;
    public static int update_checking = 0x7f090026;
    public static int update_latest = 0x7f09002a;
    public static int update_available = 0x7f090024;
    public static int update_download = 0x7f090027;
    public static int update_server_error = 0x7f090031;
    public static int update_error = 0x7f090028;
    public static int update_install = 0x7f090029;
    public static int update_settings = 0x7f090032;
    public static int update_check = 0x7f090025;
    public static int rc_update_available = 0x7f09001d;
    public static int rc_update_latest = 0x7f090020;
    public static int rc_update_check = 0x7f09001e;
    public static int rc_update_install = 0x7f09001f;
    public static int update_ready_notice = 0x7f09002f;
    public static int update_allow_install = 0x7f090022;
    public static int update_allow_legacy = 0x7f090023;
    public static int connection_error_title = 0x7f09001c;
    public static int connection_error_instruction = 0x7f09001b;
    public static int update_ready_install = 0x7f09002e;
    public static int update_retry_install = 0x7f090030;
    public static int update_preparing = 0x7f09002d;
    public static int update_verifying = 0x7f090034;
    public static int update_space_error = 0x7f090033;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 0x7f0c0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_AxTools = 0x7f0a0005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080002;
    public static int ic_launcher_foreground = 0x7f080001;
  }
}
