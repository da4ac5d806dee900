/*
 * Base application exposing static instance and context getters; this class never assigns either
 * field, so both return null unless a subclass stores values there.
 */
package com.talverix.b7core.view;

import android.app.Application;
import android.content.Context;

/**
 * Application基类
 */
public class BaseApplication extends Application {
  protected static BaseApplication instance = null;
  protected static Context context = null;
  
  public static BaseApplication getInstance() {
    return instance;
  }
  
  public static Context getContext() {
    return BaseApplication.context;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
}
