/*
 * Exposes a single permission name as a string constant, nested under permission.
 */
package com.dorbeno.prestigegreatmobiles.bestgames;

public final class Manifest {

    public static final class permission {
        /**
         * The value is this class's package name followed by permission.C2D_MESSAGE.
         */
        public static final String C2D_MESSAGE = "com.dorbeno.prestigegreatmobiles.bestgames.permission.C2D_MESSAGE";

    }
}
