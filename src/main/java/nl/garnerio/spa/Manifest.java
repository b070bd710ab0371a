package nl.garnerio.spa;

/**
 * Permission names use the nl.garnerio.spa.v21ip application id, not the Java package.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Default permission to receive GCM messages.
         */
        public static final String C2D_MESSAGE = "nl.garnerio.spa.v21ip.permission.C2D_MESSAGE";
    }
}
