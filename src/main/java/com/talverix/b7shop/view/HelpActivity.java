/*
 * Shows the help layout with a back bar. onCreate sets the layout and then wires the bar, whose
 * click simply finishes the activity and returns to the caller.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.talverix.b7shop.R;

/**
 * 帮助页
 */

public class HelpActivity extends BaseActivity {
    private RelativeLayout backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_help);

        initViews();
    }

    private void initViews() {

        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        backLayout.setOnClickListener(backClickListener);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

}
