package com.tallevo;

/**
 * The lock SDK's build constants, as its release build sets them.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
