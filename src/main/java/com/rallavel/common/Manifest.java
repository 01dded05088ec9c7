/*
 * Holds the custom permission name as a compile-time string constant.
 */
package com.rallavel.common;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.rallavel.cmdrz.permission.C2D_MESSAGE";
  }
}
