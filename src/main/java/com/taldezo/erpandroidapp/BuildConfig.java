package com.taldezo.erpandroidapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taldezo.ksa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "edofox";
  public static final int VERSION_CODE = 97;
  public static final String VERSION_NAME = "9.7";
}
