package com.lorrira.prism.prototypeviewer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorrira.prism.player.tv";
  public static final String BUILD_TYPE = "tvDirect";
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "0.4.24";
  public static final String DEVICE_API = "https://api.vendor.example/api/v1/device/";
  public static final String DEVICE_SERIAL = "PRISM-TABLET-LENOVO-01";
  public static final boolean TV_PLAYER = true;
}
