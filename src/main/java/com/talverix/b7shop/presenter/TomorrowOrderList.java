/*
 * Loads tomorrow's orders page by page from the API client, starting at pageOffset, builds
 * OrderDetail objects with status texts picked from string tables, and passes the merged list to
 * the fragment's adapter. reload rewinds the offset to zero so the next parse replaces the list,
 * while later loadOrders calls append. A failure with an empty response clears the list and shows
 * a no-network background, and openOrder opens the detail screen for a list position.
 */
package com.talverix.b7shop.presenter;

import android.content.Intent;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderDetail;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.OrderInfoActivity;
import com.talverix.b7shop.view.TomorrowOrderFragment;

import java.util.ArrayList;
import java.util.List;

public class TomorrowOrderList extends BasePresenter {

	private TomorrowOrderFragment fragment;
	private SwipeToLoadLayout swipeLayout;
	private List<OrderDetail> orders;
	private String[] statusTexts, subStatusTexts, backTexts;

	/**
	 * initViews reads from fragment.getView(), so the fragment's view must already exist when this
	 * presenter is built.
	 */
	public TomorrowOrderList(TomorrowOrderFragment fragment) {
		this.fragment = fragment;
		initTexts();
		initViews();
	}

	// 赋值文本
	private void initTexts() {
		orders = new ArrayList<>();
		statusTexts = new String[]{
				fragment.getString(R.string.main_order_state_tag0),
				fragment.getString(R.string.main_order_state_tag1),
				fragment.getString(R.string.main_order_state_tag2),
				fragment.getString(R.string.main_order_state_tag3),
				fragment.getString(R.string.main_order_state_tag4),
				fragment.getString(R.string.main_order_state_tag5)
		};
		// Indexed by state_tag2; values outside 0 to 4 fall back to index 0.
		subStatusTexts = new String[]{
				fragment.getString(R.string.main_order_state_tag2_0),
				fragment.getString(R.string.main_order_state_tag2_1),
				fragment.getString(R.string.main_order_state_tag2_2),
				fragment.getString(R.string.main_order_state_tag2_3),
				fragment.getString(R.string.main_order_state_tag2_4)
		};
		// Indexed by a non-zero back_tag; index 0 is the fallback for out-of-range values.
		backTexts = new String[]{
				fragment.getString(R.string.main_order_back_tag0),
				fragment.getString(R.string.main_order_back_tag1),
				fragment.getString(R.string.main_order_back_tag2),
				fragment.getString(R.string.main_order_back_tag3)
		};
	}

	// 加载控件
	private void initViews() {
		loadingDialog = fragment.getDialog();
		swipeLayout = (SwipeToLoadLayout) fragment.getView().findViewById(R.id.stl_layout);
	}

	// 重新加载
	public void reload() {
		// Rewinding to 0 makes parseOrders clear the old rows when the response arrives.
		pageOffset = 0;
		loadOrders();
	}

	// 加载明天订单
	public void loadOrders() {
		apiClient.getTomorrowOrderList(pageOffset, new ResultListener() {
			@Override
			public void onSuccess(JsonObject response) {
				TomorrowOrderList.this.parseOrders(response);
			}

			@Override
			public void onFailure(JsonObject response) {
				TomorrowOrderList.this.handleLoadError(response);
			}
		});
	}

	// 解析订单
	private void parseOrders(JsonObject response) {
		hideLoading();
		// Only a first page replaces the list; later pages append.
		if (pageOffset == 0) {
			orders.clear();
		}
		//response的data中存储订单数据
		JsonArray dataArray = response.getJsonArray("data");
		// On an empty page the first-page case shows the empty background; every empty page marks
		// the list as having no more data.
		if (ObjectUtils.isEmpty(dataArray)) {
			if (pageOffset == 0) {
				fragment.getAdapter().setData(orders);
				swipeLayout.setBackgroundResource(R.drawable.layout_bg_no_order);
			}
			fragment.getRecyclerView().showNoMoreData();
		} else {
			swipeLayout.setBackgroundResource(R.color.app_base_color);
			int totalSize = dataArray.size();
			// The offset grows by the rows received, duplicates included: 20 rows on the first
			// page make the next request start at 20.
			pageOffset += totalSize;
			for (int i = 0; i < totalSize; i++) {
				JsonObject orderObject = dataArray.getJsonObject(i);
				final OrderDetail order = new OrderDetail();
				order.setOrderSid(orderObject.getString("order_sid"));
				order.setCreateTime(orderObject.getString("create_time"));
				order.setIssueTimeRange(orderObject.getString("issue_time_range_name"));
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
					if (stateTag < statusTexts.length && stateTag >= 0) {
						if (stateTag == 1 && stateTag2 >= 1) {
							order.setStateText(fragment.getString(R.string.main_order_state_tag1_1));
						} else {
							order.setStateText(statusTexts[stateTag]);
						}
					} else {
						order.setStateText(statusTexts[0]);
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
				if (stateTag2 < subStatusTexts.length && stateTag2 >= 0) {
					order.setSubStateText(subStatusTexts[stateTag2]);
				} else {
					order.setSubStateText(subStatusTexts[0]);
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
					// The response's image path is appended to a fixed host prefix and sized to 75
					// by 75.
					String imageUrl = "https://cdn.example" + goodsObject.getString("image_url");
					String shopGoodsImage = AppUtils.buildSizedUrl(imageUrl, 75, 75, 1);
					orderRecord.setImageUrl(shopGoodsImage);
					order.getOrders().add(orderRecord);
				}
				// 检查已加载
				boolean loaded = false;
				// Orders are matched by order_sid, so a row seen on an
				// earlier page is not added twice.
				for (OrderDetail item : orders) {
					if (item.getOrderSid().equals(order.getOrderSid())) {
						loaded = true;
					}
				}
				if (!loaded) {
					orders.add(order);
				}
			}
			// The adapter always receives the whole accumulated list.
			fragment.getAdapter().setData(orders);
		}
	}

	// 加载失败
	private void handleLoadError(JsonObject response) {
		hideLoading();
		// Spinners always stop; only an empty response clears the list into the no-network state.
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
		// Stops both the dialog and the pull-to-refresh indicator, whichever started the load.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		if (swipeLayout.isRefreshing()) {
			swipeLayout.setRefreshing(false);
		}
	}
}
