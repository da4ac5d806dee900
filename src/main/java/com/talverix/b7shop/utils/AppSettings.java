/*
 * Keeps application-wide settings as static state that every caller in the process shares. Printer
 * and device entries go through the inherited putString and getString. Boolean preferences are
 * read and committed in the "b7app" SharedPreferences file under one lock, and several other flags
 * live only in memory. It also converts dp and sp values with the current display metrics, maps a
 * goods JSON object into an OrderRecord, and dims an activity window.
 */
package com.talverix.b7shop.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.talverix.b7core.AppConfig;
import com.talverix.b7core.Money;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7core.view.BaseApplication;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.view.BaseActivity;
import com.talverix.b7shop.view.ui.ToastManager;

public class AppSettings extends AppConfig {
	
	public static final int defaultLimit = 20;
	public static final String bluetoothUuid = "00001101-0000-1000-8000-00805F9B34FB";
	
	public static int textSize11 = 0, textSize12 = 0, 
			textSize13 = 0, textSize14 = 0,
			textSize15 = 0, textSize16 = 0, 
			textSize17 = 0, textSize18 = 0, 
			textSize20 = 0, textSize22 = 0,
			textSize24 = 0, textSize30 = 0,
			textSize36 = 0, textSize48 = 0;
	public static int contentTextSize = 0, labelTextSize = 0,
			tagTextSize = 0, titleTextSize = 0,
			textSizeLarge = 0, textSizeSmall = 0;
	public static ToastManager uiManager = ToastManager.getInstance();
	
	/**
	 * These flags are plain static fields, not preferences, so each one starts as false again when
	 * the process restarts.
	 */
	private static boolean goodsChanged = false, 
			cutEnabled = false, soundEnabled = false,
			reloginSuppressed = false;

	public static boolean ordersChanged = false, enabled = true;
	
	/**
	 * Shared by setBooleanPref and getBooleanPref, so a read and a commit made through these two
	 * methods never run at the same time.
	 */
	private static Object prefsLock = new Object();
	private static String shopIid = "";
	
	/**
	 * Address and name are stored under "shop" and "shopName"; the two getters below read them
	 * back and return "" when nothing was saved.
	 */
	public static void savePrinter(String address, String name) {
		putString("shop", address);
		putString("shopName", name);
	}
	
	public static String getPrinterAddress() {
		return getString("shop", "");
	}
	
	public static String getPrinterName() {
		return getString("shopName", "");
	}
	
	public static String getReceiptPrinterAddress() {
		return getString("buyer", "");
	}
	
	/**
	 * Every key carries the address as a suffix, so address "AB" yields "AddressAB", "NameAB" and
	 * "UUIDAB". The null check means the first save for an address wins, and later calls with a
	 * new name or uuid change nothing.
	 */
	public static void saveAddressIfAbsent(String address, String name, String uuid) {
		if (getString("Address" + address, null) == null) {
			putString("Address" + address, address);
			putString("Name" + address, name);
			putString("UUID" + address, uuid);
		}
	}
	
	public static void setBooleanPref(String key, boolean value) {
		synchronized (prefsLock) {
			BaseApplication application = BaseApplication.getInstance();
			BaseApplication.getContext();
			SharedPreferences.Editor editor = application
					.getSharedPreferences("b7app", Context.MODE_PRIVATE)
					.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}
	
	public static boolean getBooleanPref(String key, boolean defaultValue) {
		synchronized (prefsLock) {
			BaseApplication application = BaseApplication.getInstance();
			BaseApplication.getContext();
			return application
					.getSharedPreferences("b7app", Context.MODE_PRIVATE)
					.getBoolean(key, defaultValue);
		}
	}
	
	public static String getShopIid() {
		return shopIid;
	}
	
	public static void setShopIid(String shopIid) {
		AppSettings.shopIid = shopIid;
	}
	
	public static int dpToPx2(float value) {
		float scale = BaseApplication.getContext()
				.getResources()
				.getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10 at density 2.75 gives
		// 27.5 + 0.5, which truncates to 28.
		return (int)(scale * value + 0.5F);
	}
	
	/**
	 * The value is treated as dp and turned into whole pixels by dpToPx2, then divided by
	 * scaledDensity. For example, 14 at density 2 and scaledDensity 2.3 gives 28 px, then 28 / 2.3
	 * + 0.5 = 12.67, so 12.
	 */
	public static int pxToSp(float value) {
		float pxValue = dpToPx2(value);
		float density = BaseApplication.getContext()
				.getResources()
				.getDisplayMetrics().scaledDensity;
		return (int)(pxValue / density + 0.5F);
	}

	public static boolean getGoodsChanged() {
		return goodsChanged;
	}

	public static void setGoodsChanged(boolean goodsChanged) {
		AppSettings.goodsChanged = goodsChanged;
	}

	public static boolean getCutEnabled() {
		return cutEnabled;
	}

	public static void setCutEnabled(boolean cutEnabled) {
		AppSettings.cutEnabled = cutEnabled;
	}
	
	public static boolean getSoundEnabled() {
		return soundEnabled;
	}
	
	public static void setSoundEnabled(boolean soundEnabled) {
		AppSettings.soundEnabled = soundEnabled;
	}
	
	public static boolean getReloginSuppressed() {
		return reloginSuppressed;
	}
	
	public static void setReloginSuppressed(boolean reloginSuppressed) {
		AppSettings.reloginSuppressed = reloginSuppressed;
	}
	
	/**
	 * Each field is copied as the JsonObject getter returns it, with two exceptions: an attribute
	 * name that ObjectUtils treats as empty becomes "", and an empty convert_value becomes a Money
	 * of 0.
	 */
	public static OrderRecord parseGoods(JsonObject goods) {
		OrderRecord record = new OrderRecord();
		record.setGoodsId(goods.getString("goods_iid"));
		String param = goods.getString("goods_attr1_name");
		param = ObjectUtils.isEmpty(param) ? "" : goods.getString("goods_attr1_name");
		record.setAttrName(param);
		record.setGoodsName(goods.getString("goods_name"));
		record.setSpecName(goods.getString("goods_spec_name"));
		record.setImageUrl(goods.getString("image_url"));
		record.setPrice1(goods.getMoney("price1"));
		record.setPrice2(goods.getMoney("price2"));
		record.setStateTag(goods.getInt("state_tag"));
		record.setSpecStyle(goods.getInt("goods_spec_style"));
		record.setRequiredAttr(goods.getInt(AppConstants.isRequiredAttrlKey));
		record.setRequiredSpec(goods.getInt(AppConstants.isRequiredSpecKey));
		Money money = goods.getMoney("convert_value");
		record.setConvertValue(ObjectUtils.isEmpty(money) ? new Money(Integer.valueOf(0)) : money);
		return record;
	}
	
	/**
	 * context must be a BaseActivity or the cast throws; an empty context does nothing.
	 */
	public static void dimBackground(float alpha, Context context) {
		if (!ObjectUtils.isEmpty(context)) {
			// Alpha is set on the window's own attributes and FLAG_DIM_BEHIND is added.
			// setAttributes then pushes the edited params back, because changes to the
			// LayoutParams object take effect on the window only once they are set.
			WindowManager.LayoutParams params = ((BaseActivity)context).getWindow().getAttributes();
			params.alpha = alpha;
			((BaseActivity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			((BaseActivity)context).getWindow().setAttributes(params);
		}
	}
}
