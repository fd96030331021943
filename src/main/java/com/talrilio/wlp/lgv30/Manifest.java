package com.talrilio.wlp.lgv30;

/**
 * Permission constants for this package.
 */
public final class Manifest {

    /**
     * Holds the permission string used for cloud-to-device messages in this package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talrilio.wlp.lgv30.permission.C2D_MESSAGE";
    }
}
