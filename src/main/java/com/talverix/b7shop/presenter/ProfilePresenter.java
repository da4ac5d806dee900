/*
 * Fills and edits the shop profile shown in MineFragment. The constructor looks up every view
 * through fragment.getView(), so it can only run once the fragment has a view. loadShopInfo
 * fetches shop info and showShopInfo writes the name, market, money values, description, avatar,
 * contact line and open-state button. Edits to the avatar, description and open state are sent to
 * the server first and change the views only after success, except the description editor, which
 * closes on failure too. The other public methods start further screens, some for a result that
 * returns to the fragment.
 */
package com.talverix.b7shop.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talverix.b7core.AppConfig;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.HistoryOrderActivity;
import com.talverix.b7shop.view.LoginActivity;
import com.talverix.b7shop.view.MineAccountActivity;
import com.talverix.b7shop.view.MineDrawActivity;
import com.talverix.b7shop.view.MineEvaluateActivity;
import com.talverix.b7shop.view.MineFragment;
import com.talverix.b7shop.view.MineMessageActivity;
import com.talverix.b7shop.view.MineSetActivity;
import com.talverix.b7shop.view.ShopApplication;
import com.talverix.b7shop.view.ui.CircularImage;

public class ProfilePresenter extends BasePresenter {
    private TextView shopNameText;
    private TextView totalValueText;
    private TextView ystdValueText;
    private TextView shopNumberText;
    private TextView marketNameText;
    private TextView descText;
    private EditText introEdit;
    private Button editButton;
    private RelativeLayout editLayout;
    private TextView mobileText;
    private Button editStateButton;
    private CircularImage avatarImage;

    private MineFragment fragment;

    public ProfilePresenter(MineFragment fragment) {
        this.fragment = fragment;
        initViews();
    }

    private void initViews() {
        // Uses the fragment's dialog so dismissProgress closes the dialog shown while loading.
        loadingDialog = fragment.getDialog();
        shopNameText = (TextView) fragment.getView().findViewById(R.id.tv_shop_name);
        totalValueText = (TextView) fragment.getView().findViewById(R.id.tv_total_value);
        ystdValueText = (TextView) fragment.getView().findViewById(R.id.tv_ystd_value);
        shopNumberText = (TextView) fragment.getView().findViewById(R.id.tv_shop_number);
        marketNameText = (TextView) fragment.getView().findViewById(R.id.tv_market_name);
        descText = (TextView) fragment.getView().findViewById(R.id.tv_desc);
        mobileText = (TextView) fragment.getView().findViewById(R.id.tv_mobile);
        editButton = (Button) fragment.getView().findViewById(R.id.btn_edit);
        editLayout = (RelativeLayout) fragment.getView().findViewById(R.id.rl_edit);
        introEdit = (EditText) fragment.getView().findViewById(R.id.et_shop_intro);
        avatarImage = (CircularImage) fragment.getView().findViewById(R.id.iv_icon1);
        editStateButton = (Button) fragment.getView().findViewById(R.id.btn_state);
    }

    public void loadShopInfo() {
        apiClient.getShopInfo(new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                showShopInfo(response);
            }
            @Override
            public void onFailure(JsonObject response) {
                onLoadFailed();
            }
        });
    }

    private void showShopInfo(JsonObject response) {
        // The dialog closes before parsing, so it is gone even if reading the reply fails.
        dismissProgress();

        JsonObject valueMap = response.getJsonObject("data");
        String shopName = valueMap.getString("shop_name");
        String shopId = valueMap.getString("shop_sid");
        String avatarUrl = valueMap.getString("image_url");
        String marketName = valueMap.getString("market_name");
        String desc = valueMap.getString("shop_desc");
        String ystdValue = valueMap.getString("ystd_money");
        // The mobile number comes from the nested user object rather than the top-level data.
        String mobile = valueMap.getJsonObject("user").getString("mobile");
        int styleTag = valueMap.getInt("style_tag");
        String totalValue = valueMap.getString("total_money");

        // An empty image path leaves the current avatar; otherwise the path is prefixed with the
        // media host, given a 200 by 200 size through AppUtils.buildSizedUrl, and loaded by
        // Picasso with default_user while loading and on error.
        if (!ObjectUtils.isEmpty(avatarUrl)) {
            String sizedUrl = "https://media.example"+avatarUrl;
            sizedUrl = AppUtils.buildSizedUrl(sizedUrl, 200, 200, 1);
            com.squareup.picasso.Picasso.with(ShopApplication.getInstance()).load(sizedUrl).placeholder(R.mipmap.default_user).error(R.mipmap.default_user).into(avatarImage);
        }

        shopNameText.setText(shopName);
        shopNameText.getPaint().setFakeBoldText(true);//商户名称字体加粗
        marketNameText.setText(marketName);
        ystdValueText.setText(ystdValue);
        totalValueText.setText(totalValue);
        descText.setText(desc);

        // The mobile and shop number are filled only while the fragment is added; otherwise those
        // views keep their earlier text.
        if (fragment.isAdded()) {
            mobileText.setText(fragment.getString(R.string.main_left_flag) + mobile + fragment.getString(R.string.main_right_flag));
            shopNumberText.setText(fragment.getString(R.string.main_mine_number) + shopId);
        }

        // A style_tag of 0 leaves the state button unselected; any other value selects it.
        updateStateButton(styleTag);
    }

    /**
     * Uploads the file at path; the bitmap is shown only after the server accepts it, and a
     * failure keeps the old avatar.
     */
    public void updateAvatar(String path, final Bitmap bitmap) {
        apiClient.uploadHeadImg(path, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                showAvatar(bitmap);
            }
            @Override
            public void onFailure(JsonObject response) {}
        });
    }

    private void showAvatar(Bitmap bitmap) {
        avatarImage.setImageBitmap(bitmap);
    }

    /**
     * Only navigates to LoginActivity and finishes the host activity; nothing stored is cleared
     * here.
     */
    public void logout() {
        fragment.startActivity(new Intent().setClass(fragment.getActivity(), LoginActivity.class));
        fragment.getActivity().finish();
    }

    /**
     * Sends the new description; the shown text changes only on success, while both outcomes close
     * the editor.
     */
    public void saveIntro(final String intro) {
        apiClient.setShopDesc(intro, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                showIntro(intro);
            }
            @Override
            public void onFailure(JsonObject response) {
                // On failure the editor closes and the previous description stays visible.
                hideIntroEditor();
            }
        });
    }

    /**
     * Same view toggles as hideIntroEditor, plus the new text in descText.
     */
    private void showIntro(String intro) {
        descText.setText(intro);

        editButton.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.VISIBLE);
        introEdit.setVisibility(View.INVISIBLE);
        descText.setVisibility(View.VISIBLE);

        // Hides the soft keyboard that was open for the intro editor.
        InputMethodManager imm = (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(introEdit.getWindowToken(), 0);
    }

    private void hideIntroEditor() {
        editButton.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.VISIBLE);
        introEdit.setVisibility(View.INVISIBLE);
        descText.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) fragment.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(introEdit.getWindowToken(), 0);
    }

    /**
     * The state button changes only after the server accepts the new style; on failure it keeps
     * its current state.
     */
    public void saveState(final int style) {
        apiClient.setShopStyle(style, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                updateStateButton(style);
            }
            @Override
            public void onFailure(JsonObject response) {}
        });
    }

    private void updateStateButton(int style) {
        boolean selected = (style != 0);
        editStateButton.setSelected(selected);
    }

    /**
     * The picked image is delivered to the fragment's onActivityResult under requestCode.
     */
    public void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        fragment.startActivityForResult(intent, requestCode);
    }

    public void gotoSettings(int requestCode) {
        Intent intent = new Intent();
        intent.setClass(fragment.getContext(),MineSetActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    public void gotoAccount(int requestCode) {
        Intent intent = new Intent();
        intent.setClass(fragment.getContext(),MineAccountActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    public void gotoMessages() {
        Intent intent = new Intent();
        // The message page address is passed as the banner_url extra for MineMessageActivity to
        // open.
        intent.putExtra("banner_url", AppConfig.MESSAGE_URL+"?ut=3040ngmingch50dr");
        intent.setClass(fragment.getActivity(), MineMessageActivity.class);
        fragment.startActivity(intent);
    }

    public void gotoHistoryOrders() {
        Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), HistoryOrderActivity.class);
        fragment.startActivity(intent);
    }

    public void gotoEvaluate() {
        Intent intent = new Intent();
        intent.setClass(fragment.getActivity(), MineEvaluateActivity.class);
        fragment.startActivity(intent);
    }

    public void gotoDraw() {
        fragment.startActivity(new Intent().setClass(fragment.getActivity(), MineDrawActivity.class));
    }

    private DisplayImageOptions buildImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_user)
                .showImageForEmptyUri(R.mipmap.default_user)
                .showImageOnFail(R.mipmap.default_user)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * A failed load only closes the dialog; the views keep their previous values.
     */
    private void onLoadFailed() {
        dismissProgress();
    }

    /**
     * Checks isShowing so that dismissing when no dialog is visible does nothing.
     */
    private void dismissProgress() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
