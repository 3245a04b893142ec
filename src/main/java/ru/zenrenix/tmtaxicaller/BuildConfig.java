package ru.zenrenix.tmtaxicaller;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zenrenix.tmtaxicaller.id2114";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 706;
  public static final String VERSION_NAME = "4.1.0-20160714";
}
