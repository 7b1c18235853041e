package com.zalrilio.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.cloudsoaring.app.tp.FutureCommunity";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "baidu";
  public static final int VERSION_CODE = 100030;
  public static final String VERSION_NAME = "1.0.3";
}
