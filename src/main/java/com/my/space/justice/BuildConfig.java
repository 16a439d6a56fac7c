package com.my.space.justice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.my.space.justice";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 207341;
  public static final String VERSION_NAME = "14.1.7341";
}
