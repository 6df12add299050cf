package com.allalin.gd14rec;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
