/*
 * Holds one permission name string as a constant for the package.
 */
package nl.jalvimex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "nl.jalvimex.permission.C2D_MESSAGE";
    }
}
