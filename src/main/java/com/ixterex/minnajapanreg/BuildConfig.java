package com.ixterex.minnajapanreg;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ixterex.minnajapanreg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "minnajapan";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "2.2.1";
}
