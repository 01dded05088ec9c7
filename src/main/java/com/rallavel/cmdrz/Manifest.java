package com.rallavel.cmdrz;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * The permission name begins with this class's package name, com.rallavel.cmdrz.
         */
        public static final String C2D_MESSAGE="com.rallavel.cmdrz.permission.C2D_MESSAGE";
    }
}
