package com.tallevo;

/**
 * The lock SDK's build constants, as its release build sets them. DEBUG stands for the SDK's debug
 * build, which (unlike release) takes an API root other than https, such as the stand-in server on
 * 127.0.0.1: the system property access.lockSdkDebug=true selects it when the SDK loads.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.getBoolean("access.lockSdkDebug");
}
