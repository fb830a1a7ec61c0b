package com.obnomex.munchenmerkur;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.cominto.blaetterkatalog.customer.hna";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SYKE_MK";
  public static final int VERSION_CODE = 10381;
  public static final String VERSION_NAME = "3.0.11";
}
