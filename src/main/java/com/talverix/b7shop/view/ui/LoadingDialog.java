/*
 * AlertDialog in the CustomDialog style whose content layout holds an image; creating the dialog
 * starts that image's frame animation.
 */
package com.talverix.b7shop.view.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.talverix.b7shop.R;

public class LoadingDialog extends AlertDialog {

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);

        startLoadingAnimation();
    }

    /**
     * The image's drawable must be an AnimationDrawable, or the cast throws ClassCastException
     * during onCreate.
     */
    private void startLoadingAnimation() {
        ImageView loadingIV = (ImageView) findViewById(R.id.loading_iv);
        AnimationDrawable loadingDrawable = (AnimationDrawable) loadingIV.getDrawable();
        loadingDrawable.start();
    }
}
