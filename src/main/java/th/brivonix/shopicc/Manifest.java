/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package th.brivonix.shopicc;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "th.brivonix.shopicc.permission.C2D_MESSAGE";
    }
}
