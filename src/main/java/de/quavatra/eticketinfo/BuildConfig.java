package de.quavatra.eticketinfo;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "de.quavatra.eticketinfo";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "kcefm";

  public static final int VERSION_CODE = 2115;

  public static final String VERSION_NAME = "21.1.5";
}
