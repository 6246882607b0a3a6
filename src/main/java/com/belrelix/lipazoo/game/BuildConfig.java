package com.belrelix.lipazoo.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrelix.lipazoo.game";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lipaMobile";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "2.0.0";
  // Fields from product flavor: lipaMobile
  public static final String FLAVOR_brand = "lipa";
  public static final String FLAVOR_device = "mobile";
}
