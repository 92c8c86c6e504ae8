/*
 * Declares the package's custom push-message permission name as a string constant that code can
 * reference.
 */
package com.velnono.jiayou.userside;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.velnono.jiayou.userside.permission.JPUSH_MESSAGE";
  }
}
