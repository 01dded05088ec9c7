package com.rallavel.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rallavel.cmdrz";
  public static final String BUILD_TYPE = "Prod_Distro";
  public static final String FLAVOR = "cmdrz";
  public static final int VERSION_CODE = 310;
  public static final String VERSION_NAME = "";
}
