package com.solvenia.legend;

public final class BuildConfig {
  /**
   * If debug build.
   */
  public static final boolean DEBUG = false;
  /**
   * Build type of this build.
   */
  public static final String BUILD_TYPE = "release";
  /**
   * Version name of this build (e.g. 1.0.2)
   */
  public static final String VERSION_NAME = "1.0.21";
  /**
   * Version code of this build (e.g. 12)
   */
  public static final int VERSION_CODE = 21;
  /**
   * Application package name.
   */
  public static final String APPLICATION_ID = "com.solvenia.legend";
}
