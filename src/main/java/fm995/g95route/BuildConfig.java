package fm995.g95route;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
