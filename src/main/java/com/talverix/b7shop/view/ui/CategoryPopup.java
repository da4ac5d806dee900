/*
 * Shows a drop-down list of categories from a JSON array below an anchor view, highlights the
 * entry whose "goods_class_name" matches the text of a source TextView, and reports the tapped
 * entry's name, sid and position to a CategoryListener. The constructor builds the adapter before
 * the views so that initView can attach it to the list. show dims the host activity window to 0.7
 * alpha, and the dismiss listener restores it to 1.0. selectedIndex is shared between show, which
 * sets it, and the adapter's getView, which reads it.
 */
package com.talverix.b7shop.view.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.view.MainActivity;
import com.talverix.b7shop.view.ShopApplication;

public class CategoryPopup {

    private ListView categoryList;
    private PopupWindow popupWindow;
    /**
     * Shared by the adapter and the click handler; each element is read as a JsonObject with
     * "goods_class_name" and "goods_class_sid" strings.
     */
    private JsonArray categories;
    /**
     * Row drawn as selected; -1 selects nothing. It is not reset when a later show finds no match,
     * so the earlier highlight stays.
     */
    private int selectedIndex = -1;
    private CategoryListener listener;
    private WindowManager.LayoutParams windowParams;
    private Context context;
    private CategoryAdapter adapter;
    /**
     * Runs on every dismissal, including outside taps and back press, because the window is
     * focusable and outside-touchable. It notifies the listener through dismissPopup and undoes
     * the dimming applied in show.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            dismissPopup();
            setWindowAlpha(1.0f);
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The popup closes before the bounds check, so an out-of-range position still closes
            // it but reports no selection.
            dismissPopup();
            // With 5 categories only positions 0 to 4 pass; position 5 returns here.
            if (position < 0 || position > categories.size() - 1) {
                return;
            }
            final JsonObject categoryObject = categories.getJsonObject(position);
            final String name = categoryObject.getString("goods_class_name");
            final String sid = categoryObject.getString("goods_class_sid");
            if (listener != null) {
                listener.onCategorySelected(name, sid, position);
            }
        }
    };

    /**
     * context must be a MainActivity, because setWindowAlpha casts it when the popup is shown or
     * dismissed. createAdapter must run before initView, which hands the adapter to the ListView.
     */
    public CategoryPopup(final JsonArray categories, final Context context) {
        this.categories = categories;
        this.context = context;
        createAdapter();
        initView();
    }

    public void setListener(final CategoryListener listener) {
        this.listener = listener;
    }

    private void initView() {
        // Inflated from the application instance with no parent, so the layout root's own layout
        // params are not applied.
        final View rootView = LayoutInflater.from(ShopApplication.getInstance()).inflate(R.layout.goods_category_pop, null);
        categoryList = (ListView) rootView.findViewById(R.id.lv_category);
        // Wrap-content sizes the window to the list; the background drawable is set together with
        // focusable and outside-touchable so taps outside can close it.
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(rootView);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.update();

        categoryList.setDivider(null);
        categoryList.setAdapter(adapter);
        categoryList.setOnItemClickListener(itemClickListener);

        popupWindow.setOnDismissListener(dismissListener);
    }

    /**
     * Does nothing if the window was never built. The list drops 15 px below anchor, and srcView
     * must be a TextView whose current text picks the highlighted row.
     */
    public void show(final View anchor, final View srcView) {
        if (popupWindow != null) {
            setWindowAlpha(0.7f);
            popupWindow.showAsDropDown(anchor, 0, 15);

            if (listener != null) {
                listener.onPopupVisibilityChanged(true);
            }

            // Every match overwrites selectedIndex, so with duplicate names the last one wins;
            // "Fruit" at indexes 1 and 4 selects 4.
            final String selected = ((TextView) srcView).getText().toString();
            if (categories != null) {
                for (int i=0; i<categories.size(); i++) {
                    final JsonObject jsonObject = categories.getJsonObject(i);
                    if (selected.equals(jsonObject.getString("goods_class_name"))) {
                        selectedIndex = i;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The listener hears about the hide before the window closes, and dismiss is called only while
     * the window is showing.
     */
    private void dismissPopup() {
        if (listener != null) {
            listener.onPopupVisibilityChanged(false);
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void createAdapter() {
        adapter = new CategoryAdapter();
    }

    public interface CategoryListener {

        void onCategorySelected(final String name, final String sid, int position);

        void onPopupVisibilityChanged(final boolean shown);
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // ObjectUtils.isEmpty lets a null or empty array show zero rows.
            if (ObjectUtils.isEmpty(categories)) {
                return 0;
            }
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            if (ObjectUtils.isEmpty(categories)) {
                return new JsonObject();
            }
            return categories.getJsonObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse their tagged ViewHolder, so findViewById and text sizing run only
         * when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ShopApplication.getInstance()).inflate(R.layout.item_category_pop_view, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_category);
                holder.nameText.setTextSize(AppSettings.textSize16);
                holder.divider = convertView.findViewById(R.id.v_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final JsonObject categoryObject = categories.getJsonObject(position);
            holder.nameText.setText(categoryObject.getString("goods_class_name"));
            // INVISIBLE rather than GONE keeps the last row's separator space, so every row keeps
            // the same height.
            holder.divider.setVisibility(position == categories.size() - 1 ? View.INVISIBLE : View.VISIBLE);
            // Both branches are needed because a recycled row carries the selected state of the
            // position it showed before.
            if (selectedIndex == position) {
                holder.nameText.setSelected(true);
            } else {
                holder.nameText.setSelected(false);
            }

            return convertView;
        }
    }

    /**
     * Changes the alpha of the whole activity window through its attributes: 0.7 while the popup
     * is shown and 1.0 after it closes.
     */
    private void setWindowAlpha(float alpha) {
        windowParams = ((MainActivity) context).getWindow().getAttributes();
        windowParams.alpha = alpha;
        ((MainActivity) context).getWindow().setAttributes(windowParams);
    }

    private class ViewHolder {
        private TextView nameText;
        private View divider;

    }
}
