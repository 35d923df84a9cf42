package priririo.mpc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Generated class. Change the manifest and rebuild rather than editing this file.
     */
    public static final class permission {
        /**
         * Permission protecting notification messages sent to this application.
         */
        public static final String C2D_MESSAGE = "com.priririo.soniccamera.permission.C2D_MESSAGE";
    }
}
