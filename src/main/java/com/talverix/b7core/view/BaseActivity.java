/*
 * Base activity with no behaviour of its own; onCreate only passes the saved state up to Activity.
 */
package com.talverix.b7core.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity基类
 */
public class BaseActivity extends Activity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
}
