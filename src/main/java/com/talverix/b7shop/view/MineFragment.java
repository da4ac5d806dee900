/*
 * Shows a shop profile page with text fields, a state button, an editable introduction and a
 * four-row menu. All loading, saving and navigation go through ProfilePresenter. onActivityCreated
 * first builds the presenter, menu titles and adapter, then looks up views in the host activity
 * and wires the listeners. refreshData runs on resume, when BaseFragment reports the fragment
 * visible, and after the account screen returns. An avatar pick goes pickImage, then the
 * permission check, then openGallery; onActivityResult later decodes the picture, crops it, saves
 * it as a JPEG and hands it to the presenter.
 */
package com.talverix.b7shop.view;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.ProfilePresenter;
import com.talverix.b7shop.utils.AppConstants;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.EmojiInputFilter;
import com.talverix.b7shop.utils.IntCallback;
import com.talverix.b7shop.utils.PermissionChecker;
import com.talverix.b7shop.view.ui.CircularImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MineFragment extends BaseFragment {

    private ProfilePresenter presenter;
    private PermissionChecker permissionChecker;
    /**
     * The order in which initData adds titles fixes the index that menuClickListener switches on:
     * 0 history, 1 evaluate, 2 draw record, 3 messages.
     */
    private List<String> menuTitles;
    /**
     * Counts storage permission requests made from pickImage. After three, the "storage_state"
     * preference is turned off. Only finding the permission granted resets the counter and turns
     * the preference back on.
     */
    private int storageRetryCount = 0;

    private CircularImage avatarImage;
    private Button stateButton;
    private RelativeLayout accountLayout, totalLayout, yesterdayLayout;
    private LinearLayout setLayout;
    private RecyclerView menuList;
    private MineAdapter menuAdapter;
    private EditText introEdit;
    private TextView descText;
    private Button editButton;
    private RelativeLayout editLayout;


    /**
     * Receives the adapter position of the tapped row, so these cases must follow the order of
     * menuTitles; reordering or adding a title means editing both places. Any index outside 0 to 3
     * does nothing.
     */
    private IntCallback menuClickListener = new IntCallback() {
        @Override
        public void onSelect(int index) {
            switch (index) {
                case 0:
                    //点击查看历史订单
                    presenter.gotoHistoryOrders();
                    break;
                case 1:
                    //点击查看店铺评价
                    presenter.gotoEvaluate();
                    break;
                case 2:
                    //点击查看抽奖记录
                    presenter.gotoDraw();
                    break;
                case 3:
                    //点击查看消息
                    presenter.gotoMessages();
                    break;
                default:
                    break;
            }
        }
    };


    private View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            pickImage();
        }
    };

    private View.OnClickListener setClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes 2, the same value that case 2 of onActivityResult handles when it checks for
            // the exit flag.
            presenter.gotoSettings(2);
        }
    };

    private View.OnClickListener stateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleStateButton();
        }
    };
    private View.OnClickListener editModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            enterEditMode();
        }
    };
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveIntro();
        }
    };

    /**
     * Removes whatever AppUtils.removeSpecialChars rejects after each edit. The setText call
     * re-enters this watcher, but the second pass finds the text already filtered, so the equals
     * check ends the recursion.
     */
    private TextWatcher introWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String source = introEdit.getText().toString();
            String filtered = AppUtils.removeSpecialChars(source);
            if (!source.equals(filtered)) {
                introEdit.setText(filtered);
                // setText moves the cursor to the start, so it is put back at the end of the text.
                introEdit.setSelection(introEdit.getText().length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Shared by the account, total and yesterday layouts. It passes 3, the value that case 3 of
     * onActivityResult answers by reloading the shop info.
     */
    private View.OnClickListener orderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.gotoAccount(3);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must come first: initViews hands menuAdapter to the RecyclerView and attaches
        // menuClickListener, which calls the presenter.
        initData();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // editButton stays null until initViews has run. The four calls return the intro area to
        // display mode, so a half-typed intro is not left open when the page comes back.
        if (editButton != null) {
            editButton.setVisibility(View.INVISIBLE);
            editLayout.setVisibility(View.VISIBLE);
            introEdit.setVisibility(View.INVISIBLE);
            descText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each case matches a value passed elsewhere in this class: 0 from openGallery, 2 from the
        // settings row, 3 from the account layouts.
        switch (requestCode) {
            case 0:
                //「选择图片」库的回调；
                if (!ObjectUtils.isEmpty(data) &&
                        !ObjectUtils.isEmpty(data.getData())) {
                    Uri uri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Asks the content provider for the file path in the DATA column so the image
                    // can be decoded from disk.
                    Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                    // A provider with no cursor, no row or no path column gives no path.
                    String picturePath = null;
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            picturePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }
                    if (!ObjectUtils.isEmpty(picturePath)) {
                        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                        // Scales and crops the picture to 400 by 400 before it is saved.
                        bitmap = AppUtils.scaleAndCrop(bitmap, 400, 400);
                        // The fixed name means each new pick overwrites the previous head.jpg in
                        // the temp directory.
                        String path = AppSettings.tempDir + "/head.jpg";
                        //save bitmap to local;
                        ObjectUtils utils = new ObjectUtils();
                        utils.saveBitmap(bitmap, path, 100);

                        // Only a saved file that passes the JPEG check goes to the presenter;
                        // otherwise a toast is shown and the avatar stays as it was.
                        if (AppUtils.isJpegFile(new File(path))) {
                            presenter.updateAvatar(path, bitmap);
                        } else {
                            AppSettings.uiManager.showToast(getString(R.string.main_no_jpg));
                        }
                    }
                }
                break;

            case 2:
                if (!ObjectUtils.isEmpty(data) &&
                        !ObjectUtils.isEmpty(data.getExtras())) {
                    // A missing key defaults to true. A result that carries extras but not this
                    // flag is therefore treated as an exit and logs out.
                    boolean isExit = data.getBooleanExtra(getString(R.string.main_is_exit), true);
                    if (isExit) {
                        //用户退出；
                        presenter.logout();
                    }
                }
                break;

            case 3:
                refreshData();
                break;
        }
    }


    @Override
    protected void onFragmentVisible() {
        refreshData();
    }

    /**
     * Applies the same display-mode reset as above whenever the fragment is hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (editButton != null) {
                editButton.setVisibility(View.INVISIBLE);
                editLayout.setVisibility(View.VISIBLE);
                introEdit.setVisibility(View.INVISIBLE);
                descText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 申请存储权限后选取图片；
     */
    public void pickImage() {
        // Below Android M, storage permission is granted at install time, so the gallery opens at
        // once. Example with permission denied and the preference on: taps one to three each
        // request permission, and the count goes 1, 2, 3. The fourth tap finds the count at 3,
        // turns the preference off and shows the failure toast. From then on, taps only toast
        // until a tap finds the permission granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!permissionChecker.hasMissingPermission(AppConstants.storagePermissions)) {
                storageRetryCount = 0;
                // A grant resets both the counter and the preference, so a later denial gets three
                // fresh requests.
                AppSettings.setBooleanPref("storage_state", true);
                openGallery();
            } else {
                if (storageRetryCount < 3
                        && AppSettings.getBooleanPref("storage_state", true)) {
                    ActivityCompat.requestPermissions(getActivity(),
                            AppConstants.storagePermissions, 0);
                    storageRetryCount += 1;
                } else {
                    if (storageRetryCount >= 3) {
                        AppSettings.setBooleanPref("storage_state", false);
                    }
                    AppSettings.uiManager.showToast(getString(R.string.main_storage_request_fail));
                }
            }
        } else {
            storageRetryCount = 0;
            AppSettings.setBooleanPref("storage_state", true);
            openGallery();
        }
    }

    /**
     * 选取图片；
     */
    public void openGallery() {
        // Passes 0, the value that case 0 of onActivityResult treats as the image-picker result.
        presenter.pickImage(0);
    }


    // ------------------------------------------------------------------------- <private>

    private void initData() {
        // The presenter receives this fragment, which it uses to reach the page.
        presenter = new ProfilePresenter(this);
        permissionChecker = new PermissionChecker(getActivity());

        menuTitles = new ArrayList();
        menuTitles.add(getString(R.string.main_order_history));
        menuTitles.add(getString(R.string.main_mine_evaluate));
        menuTitles.add(getString(R.string.main_mine_draw_record));
        menuTitles.add(getString(R.string.main_mine_message));

        // The adapter reads menuTitles from this fragment, so the list must be filled before the
        // adapter is bound.
        menuAdapter = new MineAdapter();
    }

    /**
     * Every lookup goes through getActivity().findViewById. It works only once the fragment's view
     * is attached to the activity, which is why it runs from onActivityCreated. Text sizes come
     * from AppSettings.
     */
    private void initViews() {
        ((TextView) getActivity().findViewById(R.id.tv_shop_name)).setTextSize(AppSettings.textSize18);
        ((TextView) getActivity().findViewById(R.id.tv_mobile)).setTextSize(AppSettings.textSize15);
        ((TextView) getActivity().findViewById(R.id.tv_total_text)).setTextSize(AppSettings.textSize13);
        ((TextView) getActivity().findViewById(R.id.tv_total_icon)).setTextSize(AppSettings.textSize12);
        ((TextView) getActivity().findViewById(R.id.tv_total_value)).setTextSize(AppSettings.textSize20);
        ((TextView) getActivity().findViewById(R.id.tv_ystd_text)).setTextSize(AppSettings.textSize13);
        ((TextView) getActivity().findViewById(R.id.tv_ystd_icon)).setTextSize(AppSettings.textSize12);
        ((TextView) getActivity().findViewById(R.id.tv_ystd_value)).setTextSize(AppSettings.textSize20);
        ((TextView) getActivity().findViewById(R.id.tv_shop_number)).setTextSize(AppSettings.textSize13);
        ((TextView) getActivity().findViewById(R.id.tv_market_name)).setTextSize(AppSettings.textSize13);
        ((TextView) getActivity().findViewById(R.id.tv_set)).setTextSize(AppSettings.textSize14);

        // These four views are switched between display mode and edit mode by enterEditMode,
        // onPause and onHiddenChanged.
        editButton = (Button) getActivity().findViewById(R.id.btn_edit);
        descText = (TextView) getActivity().findViewById(R.id.tv_desc);
        editLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_edit);

        avatarImage = (CircularImage) getActivity().findViewById(R.id.iv_icon1);
        stateButton = (Button) getActivity().findViewById(R.id.btn_state);
        introEdit = (EditText) getActivity().findViewById(R.id.et_shop_intro);

        setLayout = (LinearLayout) getActivity().findViewById(R.id.ll_set);
        accountLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_account);
        totalLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_total);
        yesterdayLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_ystd);
        menuList = (RecyclerView) getActivity().findViewById(R.id.ry_view);
        menuList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        menuList.setAdapter(menuAdapter);

        editButton.setTextSize(AppSettings.textSize12);
        descText.setTextSize(AppSettings.textSize13);
        introEdit.setTextSize(AppSettings.textSize12);

        //添加事件监听者，响应用户交互行为；
        avatarImage.setOnClickListener(avatarClickListener);
        setLayout.setOnClickListener(setClickListener);
        stateButton.setOnClickListener(stateClickListener);
        accountLayout.setOnClickListener(orderClickListener);
        totalLayout.setOnClickListener(orderClickListener);
        yesterdayLayout.setOnClickListener(orderClickListener);
        // Tapping editLayout enters edit mode, and editButton, which is visible only in that mode,
        // saves the intro.
        editButton.setOnClickListener(saveClickListener);
        editLayout.setOnClickListener(editModeClickListener);

        menuAdapter.setItemClickListener(menuClickListener);
        introEdit.addTextChangedListener(introWatcher);
        EmojiInputFilter filter = new EmojiInputFilter();
        // setFilters replaces any filters already on the view. Typed text passes the emoji filter
        // and a 34-character limit before introWatcher sees it.
        introEdit.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(34)});

    }


    /**
     * 刷新当前页面内容；
     */
    private void refreshData() {
        // The inherited dialog may be null; when present, it is shown before the shop info is
        // requested.
        if (dialog != null) {
            dialog.show();
        }
        presenter.loadShopInfo();
    }

    /**
     * Sends the opposite of the button's current selected state: selected sends 0, unselected
     * sends 1. The button itself is not changed here.
     */
    private void toggleStateButton() {
        //1, 状态切换；
        int state = 0;
        if (stateButton.isSelected()) {
            state = 0;
        } else {
            state = 1;
        }
        presenter.saveState(state);
    }


    private void enterEditMode() {
        // Swaps display mode for edit mode, the reverse of the four calls in onPause.
        editButton.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.INVISIBLE);
        introEdit.setVisibility(View.VISIBLE);
        descText.setVisibility(View.INVISIBLE);
        introEdit.requestFocus();
        // Starts the editor from the trimmed displayed description and puts the cursor at its end.
        introEdit.setText(descText.getText().toString().trim());
        introEdit.setSelection(introEdit.getText().length());
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard for the EditText just given focus.
        manager.showSoftInput(introEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Sends the text exactly as typed, without trimming. The page does not return to display mode
     * here.
     */
    private void saveIntro() {
        //1, 获取介绍;
        String intro = introEdit.getText().toString();
        //2, 保存；
        presenter.saveIntro(intro);
    }


    // ------------------------------------------------------------------------- <class MineAdapter>

    class MineAdapter extends RecyclerView.Adapter {
        /**
         * Stays null until setItemClickListener is called; rows bound while it is null get no
         * click handler.
         */
        private IntCallback itemClickListener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemViewHolder is the only kind of holder this adapter
            // creates.
            bindItemViewHolder((MineItemViewHolder) holder, position);
        }

        public MineItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new MineItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mine, parent, false));
        }

        /**
         * The divider is hidden only on the last row. With four titles, position 3 hides it and
         * positions 0 to 2 show it. Since views are recycled, both branches are needed. The click
         * reports the position captured when the row was bound.
         */
        public void bindItemViewHolder(MineItemViewHolder holder, final int position) {
            holder.textView.setText(menuTitles.get(position));
            if (position == menuTitles.size() - 1) {
                holder.dividerView.setVisibility(View.INVISIBLE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onSelect(position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return menuTitles.size();
        }

        /**
         * initViews calls this right after setAdapter, before the list has bound any rows.
         */
        public void setItemClickListener(IntCallback itemClickListener) {
            this.itemClickListener = itemClickListener;
        }
    }

    class MineItemViewHolder extends RecyclerView.ViewHolder {
        private View dividerView;
        private TextView textView;


        public MineItemViewHolder(View v) {
            super(v);
            // Each row's divider and text view are looked up once, when the row is inflated, and
            // the text size is applied then.
            dividerView = v.findViewById(R.id.view_line);
            textView = (TextView) v.findViewById(R.id.tv_text);
            textView.setTextSize(AppSettings.textSize16);
        }
    }
}
