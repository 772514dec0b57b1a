package com.daltario.studio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daltario.studio.demo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4-demo";
  public static final boolean DEMO = true;
  public static final long DEMO_HOURS = 48L;
}
