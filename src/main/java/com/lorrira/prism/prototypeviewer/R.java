package com.lorrira.prism.prototypeviewer;

public final class R {
  private R() {}

  public static final class drawable {
    public static int lorrira_prism_mark = 2130968588;

    public static int prism_tv_banner = 2130968589;

    private drawable() {}
  }

  public static final class raw {
    public static int lorrira_prism_logo = 2131230720;

    private raw() {}
  }

  public static final class string {
    public static int splash_app_version = 2131296265;

    public static int tv_loading_connect = 2131296267;

    public static int tv_loading_connection_retry = 2131296268;

    public static int tv_loading_content_retry = 2131296269;

    public static int tv_loading_media = 2131296270;

    public static int tv_loading_no_content = 2131296271;

    public static int tv_loading_play_retry = 2131296272;

    public static int tv_loading_prepare = 2131296273;

    public static int tv_loading_prepare_content = 2131296274;

    public static int tv_loading_schedule = 2131296275;

    public static int tv_loading_start = 2131296276;

    public static int tv_payment_pending_message = 2131296277;

    public static int tv_payment_pending_title = 2131296278;

    private string() {}
  }

  public static final class style {
    public static int Theme_LorriraPrismViewer = 2131361797;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131492864;

    public static int data_extraction_rules = 2131492865;

    private xml() {}
  }
}
