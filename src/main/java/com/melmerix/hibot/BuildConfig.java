package com.melmerix.hibot;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
