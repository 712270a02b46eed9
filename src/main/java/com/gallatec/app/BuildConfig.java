package com.gallatec.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gallatec.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 109;
  public static final String VERSION_NAME = "1.0.9";
  public static final String OAK = "0a4f2d252c52eceb49e7d73b49e17dee4";
  public static final String UTSVersion = "36363533414334";
}
