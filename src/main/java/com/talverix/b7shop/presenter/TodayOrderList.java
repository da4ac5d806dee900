/*
 * Drives the today-orders screen: it asks the API client for pages of orders starting at
 * pageOffset, turns each JSON order into an OrderDetail whose display texts come from the string
 * tables, and hands the merged list to the fragment's adapter. Printing runs as a chain:
 * printOrder fetches print data and sends it to the Bluetooth printer, and on printer success
 * reloadAfterPrint passes the same orders, kept in printingOrder, to setPrinted before
 * resetAndReload starts again from offset zero. The printing flag refuses overlapping print
 * requests. Version checks, the shop-protocol calls and the notice request use the same client and
 * report back through private handlers.
 */
package com.talverix.b7shop.presenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ApkDownloader;
import com.talverix.b7core.Logger;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderDetail;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.utils.AppConstants;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.utils.receipt.BluetoothPrinter;
import com.talverix.b7shop.utils.receipt.ReceiptCallback;
import com.talverix.b7shop.view.OrderInfoActivity;
import com.talverix.b7shop.view.TodayOrderFragment;

import java.util.ArrayList;
import java.util.List;

public class TodayOrderList extends BasePresenter {
	// 显示UI
	private TodayOrderFragment fragment;
	/**
	 * Cleared by resetAndReload so selection state does not carry over into a reloaded list.
	 */
	private Button selectAllButton;
	/**
	 * Print bar, shown whenever a page brings rows and hidden when the first page comes back
	 * empty.
	 */
	private RelativeLayout printLayout;
	private SwipeToLoadLayout swipeLayout;
	// 订单数据
	private List<OrderDetail> orders;
	// 订单状态文本
	private String[] stateTexts, stateSubTexts, backTexts;
	// 是否已申请打印单
	private boolean printing;
	// 打印订单存储
	private JsonArray printingOrder;

	/**
	 * initViews reads from fragment.getView(), so the fragment's view must already exist when this
	 * presenter is built.
	 */
	public TodayOrderList(TodayOrderFragment fragment) {
		printing = false;
		this.fragment = fragment;
		initTexts();
		initViews();
	}

	// 赋值文本
	private void initTexts() {
		orders = new ArrayList<>();
		stateTexts = new String[]{
				fragment.getString(R.string.main_order_state_tag0),
				fragment.getString(R.string.main_order_state_tag1),
				fragment.getString(R.string.main_order_state_tag2),
				fragment.getString(R.string.main_order_state_tag3),
				fragment.getString(R.string.main_order_state_tag4),
				fragment.getString(R.string.main_order_state_tag5)
		};
		// Indexed by state_tag2; the parser falls back to index 0 for any value outside 0 to 4.
		stateSubTexts = new String[]{
				fragment.getString(R.string.main_order_state_tag2_0),
				fragment.getString(R.string.main_order_state_tag2_1),
				fragment.getString(R.string.main_order_state_tag2_2),
				fragment.getString(R.string.main_order_state_tag2_3),
				fragment.getString(R.string.main_order_state_tag2_4)
		};
		// Indexed by back_tag; index 0 is also the fallback for out-of-range values, although a
		// back_tag of 0 picks from stateTexts instead.
		backTexts = new String[]{
				fragment.getString(R.string.main_order_back_tag0),
				fragment.getString(R.string.main_order_back_tag1),
				fragment.getString(R.string.main_order_back_tag2),
				fragment.getString(R.string.main_order_back_tag3)
		};
	}

	// 加载控件
	private void initViews() {
		// Kept in the inherited field so hideLoading can dismiss it when a load finishes.
		loadingDialog = fragment.getDialog();
		swipeLayout = (SwipeToLoadLayout) fragment.getView().findViewById(R.id.stl_layout);
		printLayout = (RelativeLayout) fragment.getView().findViewById(R.id.rl_select_print);
		selectAllButton = (Button) fragment.getView().findViewById(R.id.btn_all_select);
	}

	// 检查更新
	public void checkVersion() {
		// On success the server version is compared in onVersionReceived; on failure an empty
		// response switches the list to the no-network state.
		apiClient.getNewAppVersion(new ResultListener() {
			@Override
			public void onSuccess(JsonObject response) {
				TodayOrderList.this.onVersionReceived(response);
			}

			@Override
			public void onFailure(JsonObject response) {
				TodayOrderList.this.onCheckFailed(response);
			}
		});
	}

	// 同步订单
	public void syncOrders() {
		// Only a success whose data is 0 has any effect (fragment.showLoading); failures are
		// ignored.
		apiClient.checkShopProtocol(new ResultListener() {
			@Override
			public void onSuccess(JsonObject response) {
				TodayOrderList.this.onSyncResult(response);
			}

			@Override
			public void onFailure(JsonObject response) {
			}
		});
	}

	// 公告请求
	public void loadNotices() {
		// Success hides the fragment's loading view; failures are ignored.
		apiClient.acceptShopProtocol(new ResultListener() {
			@Override
			public void onSuccess(JsonObject response) {
				TodayOrderList.this.onSyncDone(response);
			}

			@Override
			public void onFailure(JsonObject response) {
			}
		});
	}

	// 打印订单
	public void printOrder(JsonArray orders) {
		// 当前是否已申请打印单
		if (printing) {
			// A second request is refused while one is in flight. The printing flag is cleared
			// by the printer callbacks below and by a failed print-data request.
			AppSettings.uiManager.showToast(fragment.getString(R.string.printing));
			return;
		} else {
			AppSettings.uiManager.showToast(fragment.getString(R.string.start_print));
		}
		// 打印中
		printingOrder = orders;
		// Stored before the request so an overlapping call is refused, and so reloadAfterPrint can
		// send the same orders once the printer reports success.
		printing = true;
		// 提交打印请求
		apiClient.getPrintData(orders, new ResultListener() {
			@Override
			public void onSuccess(JsonObject response) {
				// 打印蓝牙打印机
				new BluetoothPrinter().printLabel(response, new ReceiptCallback() {
					@Override
					public void onReceipt(JsonArray orderDetails) {
						printing = false;
						AppSettings.uiManager.showToast(fragment.getString(R.string.print_success));
						reloadAfterPrint();
					}

					@Override
					public void onMessage(String message) {
						printing = false;
						AppSettings.uiManager.showToast(fragment.getString(R.string.print_fail));
					}
				});
			}

			@Override
			public void onFailure(JsonObject response) {
				// A failed print-data request only clears the flag, with no toast, so a new print
				// can be started.
				printing = false;
			}
		});
	}

	// 打印完成后提交已打印订单并重新加载
	public void reloadAfterPrint() {
		// Uses printingOrder from the last printOrder call; the list is reloaded only after the
		// server reports success, and a failure leaves it as it was.
		apiClient.setPrinted(printingOrder, new ResultListener() {
			@Override
			public void onSuccess(JsonObject response) {
				TodayOrderList.this.resetAndReload();
			}

			@Override
			public void onFailure(JsonObject response) {
			}
		});
	}

	// 重置并加载
	public void resetAndReload() {
		selectAllButton.setSelected(false);
		// Rewinding to 0 makes parseOrders treat the next response as a first page and clear the
		// old rows.
		pageOffset = 0;
		loadOrders();
	}

	// 加载今天订单
	public void loadOrders() {
		// pageOffset is sent as the start position of the requested page.
		apiClient.getTodayOrderList(pageOffset, new ResultListener() {
			@Override
			public void onSuccess(JsonObject response) {
				TodayOrderList.this.parseOrders(response);
			}

			@Override
			public void onFailure(JsonObject response) {
				TodayOrderList.this.handleLoadError(response);
			}
		});
	}

	// 解析订单
	private void parseOrders(JsonObject response) {
		// 隐藏加载中
		hideLoading();
		// Only a first page replaces the list; later pages append to it.
		if (pageOffset == 0) {
			orders.clear();
		}
		//response的data中存储订单数据
		JsonArray dataArray = response.getJsonArray("data");
		// On an empty page the first-page case shows the empty background and hides the print bar;
		// every empty page marks the list as having no more data.
		if (ObjectUtils.isEmpty(dataArray)) {
			if (pageOffset == 0) {
				fragment.getAdapter().setData(orders);
				swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_order);
				printLayout.setVisibility(View.GONE);
			}
			fragment.getRecyclerView().showNoMoreData();
		} else {
			printLayout.setVisibility(View.VISIBLE);
			swipeLayout.setBackgroundResource(R.color.app_base_color);
			int totalSize = dataArray.size();
			// The offset grows by the rows received, including duplicates skipped below: a first
			// page of 20 rows makes the next request start at 20.
			pageOffset += totalSize;
			for (int i = 0; i < totalSize; i++) {
				JsonObject orderObject = dataArray.getJsonObject(i);
				final OrderDetail order = new OrderDetail();
				order.setOrderSid(orderObject.getString("order_sid"));
				order.setCreateTime(orderObject.getString("create_time"));
				order.setIssueTimeRange(orderObject.getString("issue_time_range_name"));
				order.setPrintLabel(orderObject.getInt(AppConstants.isPrintLabelKey));
				// 状态处理
				int backTag = 0;
				int stateTag = 0;
				int stateTag2 = 0;
				if (!ObjectUtils.isEmpty(orderObject.getString("back_tag"))) {
					backTag = orderObject.getInt("back_tag");
				}
				if (!ObjectUtils.isEmpty(orderObject.getString("state_tag"))) {
					stateTag = orderObject.getInt("state_tag");
				}
				if (!ObjectUtils.isEmpty(orderObject.getString("state_tag2"))) {
					stateTag2 = orderObject.getInt("state_tag2");
				}
				// back_tag为0时显示订单状态文本
				if (backTag == 0) {
					if (stateTag < stateTexts.length && stateTag >= 0) {
						if (stateTag == 1 && stateTag2 >= 1) {
							if (fragment.isAdded()) {
								order.setStateText(fragment.getString(R.string.main_order_state_tag1_1));
							}
						} else {
							order.setStateText(stateTexts[stateTag]);
						}
					} else {
						order.setStateText(stateTexts[0]);
					}
				}
				// 售后状态，显示售后文本
				else {
					if (backTag < backTexts.length && backTag >= 0) {
						order.setStateText(backTexts[backTag]);
					} else {
						order.setStateText(backTexts[0]);
					}
				}
				// 子状态显示
				if (stateTag2 < stateSubTexts.length && stateTag2 >= 0) {
					order.setSubStateText(stateSubTexts[stateTag2]);
				} else {
					order.setSubStateText(stateSubTexts[0]);
				}
				order.setGoodsAmount(orderObject.getString("goods_amount"));
				order.setGoodsPrice(orderObject.getString("goods_price"));
				order.setShopPrice(orderObject.getString("shop_price"));
				JsonArray goodsArray = orderObject.getJsonArray("goods");
				int goodsSize = goodsArray.size();
				// goods中存储商品详情
				for (int j = 0; j < goodsSize; j++) {
					JsonObject goodsObject = goodsArray.getJsonObject(j);
					OrderRecord orderRecord = new OrderRecord();
					orderRecord.setGoodsId(goodsObject.getString("goods_iid"));
					orderRecord.setGoodsName(goodsObject.getString("goods_name"));
					orderRecord.setGoodsAmount(goodsObject.getString("goods_amount"));
					orderRecord.setPrice(goodsObject.getString("goods_price"));
					orderRecord.setShopPrice(goodsObject.getString("shop_price"));
					orderRecord.setSpecName(goodsObject.getString("goods_spec_name"));
					if (!ObjectUtils.isEmpty(goodsObject.getString("goods_attr1_name"))) {
						orderRecord.setAttrName(goodsObject.getString("goods_attr1_name"));
					}
					// The image path from the response is appended to a fixed host prefix, and
					// AppUtils.buildSizedUrl then sizes it to 75 by 75.
					String imageUrl = "https://cdn.example" + goodsObject.getString("image_url");
					String shopGoodsImage = AppUtils.buildSizedUrl(imageUrl, 75, 75, 1);
					orderRecord.setImageUrl(shopGoodsImage);
					order.getOrders().add(orderRecord);
				}
				// 检查已加载
				boolean loaded = false;
				// An order with a key already in the list is not added
				// again, so overlapping pages do not repeat rows.
				for (OrderDetail item : orders) {
					if (item.getOrderSid().equals(order.getOrderSid())) {
						loaded = true;
					}
				}
				if (!loaded) {
					orders.add(order);
				}
			}
			// The adapter always receives the whole accumulated list, not just the new page.
			fragment.getAdapter().setData(orders);
		}
	}

	// 加载失败
	private void handleLoadError(JsonObject response) {
		// Spinners always stop; only a response that ObjectUtils.isEmpty reports as empty clears
		// the list into the no-network state.
		hideLoading();
		if (ObjectUtils.isEmpty(response)) {
			showNoWifi();
		}
	}

	// 查看订单信息
	public void openOrder(int position) {
		// Positions outside the current list are ignored.
		if (position < orders.size() && position >= 0) {
			OrderDetail orderDetail = orders.get(position);
			Intent intent = new Intent();
			// The order is passed to OrderInfoActivity by its order_sid.
			intent.putExtra(fragment.getString(R.string.main_order_id), orderDetail.getOrderSid());
			intent.setClass(fragment.getContext(), OrderInfoActivity.class);
			fragment.startActivityForResult(intent, 11);
		}
	}

	// 网络错误显示
	private void showNoWifi() {
		// Clearing the list first leaves nothing drawn over the no-network background.
		orders.clear();
		fragment.getAdapter().setData(orders);
		swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_wifi);
	}

	// 隐藏加载中
	private void hideLoading() {
		// Both the dialog and the pull-to-refresh indicator are stopped, whichever one started the
		// load.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (swipeLayout.isRefreshing()) {
			swipeLayout.setRefreshing(false);
		}
	}

	// 版本检查
	private void onVersionReceived(JsonObject response) {
		String apkFile = response.getString("apk_file");
		String appVersion = response.getString("app_version");
		// The update code decides in showUpdateDialog whether the dialog can be dismissed.
		int type = response.getInt(AppConstants.updateCodeKey);
		try {
			// The dialog appears only when app_version parses as an integer greater than
			// currentVersion: "1012" shows it, "1011" does not, and a non-numeric value is logged
			// with no dialog.
			int currentVersion = 1011;
			int newVersion = Integer.valueOf(appVersion);
			if (newVersion > currentVersion) {
				showUpdateDialog(apkFile, appVersion, type);
			}
		} catch (NumberFormatException e) {
			Logger.error(e);
		}
	}

	// 检查更新失败
	private void onCheckFailed(JsonObject response) {
		if (ObjectUtils.isEmpty(response)) {
			showNoWifi();
		}
	}

	/**
	 * The positive button always starts downloading apkFile, labelled with appVersion.
	 */
	private void showUpdateDialog(final String apkFile, final String appVersion, int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder.setTitle(fragment.getString(R.string.update_app))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(fragment.getString(R.string.update_ask))
				.setPositiveButton(fragment.getString(R.string.update_now), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApkDownloader downloader = new ApkDownloader(fragment.getActivity());
						downloader.download(apkFile, appVersion);
					}
				});
		// 1000：可选更新，1001：强制更新
		if (type == 1000) {
			builder.setNegativeButton(fragment.getString(R.string.update_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		} else if (type == 1001) {
			builder.setCancelable(false);
		}
		builder.create().show();
	}

	// 订单同步返回
	private void onSyncResult(JsonObject response) {
		// The data field is read as an int; 0 calls fragment.showLoading and any other value does
		// nothing.
		int exists = response.getInt("data");
		if (exists == 0) {
			fragment.showLoading();
		}
	}

	// 请求成功
	private void onSyncDone(JsonObject response) {
		fragment.hideLoading();
	}
}
