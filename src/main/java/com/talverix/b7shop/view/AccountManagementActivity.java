/*
 * Lists the stored shop accounts, marks the one whose user_iid matches the saved login, and lets
 * the user switch, add, remove or log out accounts. onCreate builds the empty list, adapter and
 * presenter, then wires the views, and onResume asks the presenter to load accounts. Row data
 * lives in the shared accountList field, which setAccounts replaces and the delete button shrinks
 * in place. Account switching and logout go to AccountManagementPresenter, while UserCache is
 * trimmed to match what the user removed.
 */
package com.talverix.b7shop.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.AccountManagementPresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.UserCache;
import com.talverix.b7shop.view.ui.MyListView;
import com.talverix.b7shop.view.ui.SwipeMenuLayout;

/**
 * Holds the account list and adapter in fields shared by the adapter's row listeners, so rows
 * always read the current list.
 */
public class AccountManagementActivity extends BaseActivity {
    private MyListView listView;
    private JsonArray accountList;
    private AccountAdapter adapter;
    private AccountManagementPresenter accountManager;
    private int accountType;
    private Button addButton, exitButton;


    /**
     * Gives code holding this activity the adapter, whose setAccounts is the way new data reaches
     * the list.
     */
    public AccountManagementActivity.AccountAdapter getAdapter(){
        return adapter;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_management);
        // initData must run first because initView hands the adapter it creates to the list view.
        initData();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen, including after the add-account screen started by
        // addClickListener closes.
        refreshAccounts();
    }

    private void initData() {
        // Starts with an empty array so getCount and getView have a list before the first load
        // arrives.
        accountList = new JsonArray();
        adapter = new AccountAdapter();
        accountManager = new AccountManagementPresenter(this);
        accountType = getIntent().getIntExtra("type", 0);
    }

    private void initView() {
        listView = (MyListView) findViewById(R.id.lv_account);
        addButton = (Button) findViewById(R.id.btn_add_account);
        exitButton = (Button) findViewById(R.id.btn_exit_login);

        listView.setAdapter(adapter);

        findViewById(R.id.rl_back).setOnClickListener(backClickListener);
        addButton.setOnClickListener(addClickListener);
        exitButton.setOnClickListener(logoutClickListener);
    }

    private void refreshAccounts() {
        accountManager.showAccount();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AccountManagementActivity.this, AddAccountActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Logs out completely: after the session and login are cleared, every cached user is dropped,
     * unlike the row button, which removes only one.
     */
    private View.OnClickListener logoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            accountManager.clearSession();
            accountManager.logout();
            UserCache.clearUsers();
        }
    };

    /**
     * Caches a row's child views in its tag so recycled rows skip repeated findViewById lookups.
     */
    public class ViewHolder {
        private SwipeMenuLayout swipeMenu;
        private TextView shopNameView,mobileView;
        private Button deleteButton;
        private ImageView selectedView;
        private RelativeLayout itemLayout;
    }

    public class AccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero rows whenever ObjectUtils.isEmpty says the list is empty, so an
            // unloaded list draws nothing.
            return ObjectUtils.isEmpty(accountList) ? 0 : accountList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            View rootView;

            // A null convertView means no recycled row is available, so one is inflated and its
            // holder is attached. Otherwise the holder stored in the tag is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                rootView = LayoutInflater.from(ShopApplication.getContext()).inflate(R.layout.item_account_management, null);

                viewHolder.shopNameView = (TextView) rootView.findViewById(R.id.tv_shop_name);
                viewHolder.mobileView = (TextView) rootView.findViewById(R.id.tv_shop_phone);
                viewHolder.selectedView = (ImageView) rootView.findViewById(R.id.iv_selected);
                viewHolder.deleteButton = (Button) rootView.findViewById(R.id.btn_delete);
                viewHolder.swipeMenu = (SwipeMenuLayout) rootView.findViewById(R.id.swipe_menu);
                viewHolder.itemLayout = (RelativeLayout) rootView.findViewById(R.id.rl_item);

                rootView.setTag(viewHolder);
            } else {
                rootView = convertView;
                viewHolder = (ViewHolder) rootView.getTag();
            }
            // Recycled rows may still have their swipe menu open from another account, so each row
            // is closed before it is reused.
            viewHolder.swipeMenu.closeMenu();


            // Rows outside the current list bounds keep their old content. For a list of 3, only
            // positions 0 to 2 are filled.
            if (position >= 0 && position < accountList.size()) {
                final JsonObject item = accountList.getJsonObject(position);

                //显示账户信息
                viewHolder.shopNameView.setText(item.getString("shop_name"));
                viewHolder.mobileView.setText(item.getString("mobile"));

                //与已登录账户的user_iid对比，相同则显示选中标识
                final int userIid=item.getInt("user_iid");
                // With no saved login the default 0 is compared, so only a row whose user_iid is 0
                // would show the mark.
                if(AppSettings.getInt("user_iid",0)==userIid){
                    viewHolder.selectedView.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.selectedView.setVisibility(View.GONE);
                }

                // One button serves two roles. On the logged-in row it logs out and forgets only
                // that user. On any other row it deletes the account locally.
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //按获取的iid来进行判断是否为退出或是删除
                        if(AppSettings.getInt("user_iid",0)==userIid){
                            //勾选的标识对比后相同则是退出
                            accountManager.clearSession();
                            accountManager.logout();
                            UserCache.removeUser(item.getInt("user_iid"));
                        }else{
                            //勾选的标识对比后不同则是删除
                            if(position >= 0 && position <= accountList.size()-1){
                                // Removes the row before notifying the adapter so the remaining
                                // rows shift up. Deleting position 1 of 3 moves the old row 2 to
                                // position 1.
                                accountList.remove(position);
                                adapter.notifyDataSetChanged();
                                //将其从缓存中删除
                                UserCache.removeUser(item.getInt("user_iid"));
                            }
                        }
                    }
                });

                viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the account at click time instead of using the captured item,
                        // after a bounds check, so the presenter receives whatever is at that
                        // position now.
                        if (position >= 0 && position < accountList.size()) {
                            JsonObject account = accountList.getJsonObject(position);

                            accountManager.onAccountSelected(account);
                        }
                    }

                });
            }
            return rootView;
        }

        public void setAccounts(JsonArray accounts) {
            // Replaces the shared list that the row listeners read, then redraws every row.
            accountList = accounts;
            notifyDataSetChanged();
        }

    }
}
