/*
 * Declares the app's cloud-to-device message permission name as a constant.
 */
package fm995.g95route;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "fm995.g95route.permission.C2D_MESSAGE";
  }
}
