package com.brarifen.mfa;

public final class BuildConfig {
  public static final boolean DEBUG = false; // false indicates release build
  public static final String APPLICATION_ID = "com.brarifen.mfa"; // app id
  public static final String BUILD_TYPE = "release"; // build type, debug || release
  public static final String VERSION_NAME = "3.2.1"; // app version name
  public static final int VERSION_CODE = 321; // app version code
}
