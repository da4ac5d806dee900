package com.talverix.b7shop.utils.receipt;

import com.gprinter.a.a_2;
import com.gprinter.a.c;
import com.talverix.b7core.Money;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;

public class Receipt extends TextMeasure {
	
	private static final String brandName = "示例店";
	
	private int ticketNo;
	private int ticketSeq;
	private String orderNo;
	private String deliveryTime;
	private String address;
	private String customerName;
	private String customerPhone;
	private String totalText;
	private String discountText;
	private String deliveryFeeText;
	private String refundText;
	private String paidText;
	private String barcodeText;
	private JsonArray goodsList;
	private String supportPhone = "";
	private String remark;
	private String createTime;
	
	private String deliveryType, orderDate;
	
	private class PrintCommand extends a_2 {

		// GS w n: barcode module width, clamped to 1..6
		@Override
		public void h(byte width) {
			byte[] cmd = {29, 119, 0};
			if (width > 6) {
				width = 6;
			}
			if (width < 1) {
				width = 1;
			}
			cmd[2] = width;
			appendBytes(cmd);
		}
		
		private void appendBytes(byte[] cmd) {
			for (byte one: cmd) {
				this.c().add(one);
			}
		}
	}

	public Receipt(JsonObject order) {
		// The order carries the same fields as the order detail; a missing address is empty.
		orderNo = order.getString("order_sid");
		address = nullToEmpty(order.getString("buyer_address"));
		customerName = order.getString("buyer_name");
		customerPhone = order.getString("buyer_mobile");
		remark = order.getString("buyer_remark");
		totalText = order.getString("goods_price");
		goodsList = order.getJsonArray("goods");
		// Any issue_tag other than 0, 1 or 2 leaves deliveryType null.
		switch(order.getInt("issue_tag")) {
		case 0:
			deliveryType = "送货上门";
			break;
		case 1:
			deliveryType = "门店自提";
			break;
		case 2:
			deliveryType = "地推自提";
			break;
		}
		deliveryTime = order.getString("issue_time_range_name");
		// create_time must be non-null and at least 19 characters long, or this throws; anything
		// after the first 19 characters is dropped.
		createTime = order.getString("create_time").substring(0, 19);
		barcodeText = orderNo;
		// orderDate is the text before the first space of createTime; it stays null if there is no
		// space.
		if (ObjectUtils.isEmpty((Object) orderDate)) {
			if (createTime != null) {
				String[] parts = createTime.split(" ");
				if (parts.length >= 2) {
					orderDate = parts[0];
				}
			}
		}
	}

	/**
	 * Builds the customer receipt, then a tear-off slip with barcode and delivery details. Each
	 * PrintCommand becomes one array entry via c.a, so the order of adds is the print order.
	 */
	public JsonArray buildPrintJob() {
		JsonArray printJobs = new JsonArray();
		a_2 command;
		a_2 command1 = new PrintCommand();
		command1.b();
		command1.a(a_2.g.CENTER);
		command1.a(a_2.j.MUL_1, a_2.e.MUL_1);
		command1.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command1.a("—————  示例店  —————\n");
		command1.b();
		printJobs.add(c.a(command1.c()));
		a_2 command4 = new PrintCommand();
		command4.a(a_2.g.CENTER);
		command4.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.ON, a_2.c.ON, a_2.c.OFF);
		command4.a(ticketNo + "#" + ticketSeq + "\n");
		command4.b();
		printJobs.add(c.a(command4.c()));
		a_2 command7 = new PrintCommand();
		command7.a(a_2.g.LEFT);
		command7.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command7.a("订单号 " + nullToEmpty(orderNo) + "\n");
		command7.b();
		printJobs.add(c.a(command7.c()));
		a_2 command8 = new PrintCommand();
		command8.a("下单时间 " + nullToEmpty(createTime) + "\n");
		command8.b();
		command8.a(nullToEmpty("————————————————\n"));
		printJobs.add(c.a(command8.c()));
		int count;
		// count adds goods_amount for every item, returned ones included; an absent or empty list
		// gives 0.
		if (goodsList != null && goodsList.size() > 0) {
			count = 0;
			for (int i = 0; i < goodsList.size(); i++) {
				JsonObject product = goodsList.getJsonObject(i);
				String shopName = product.getString("shop_name");
				command = new PrintCommand();
				command.a(a_2.g.LEFT);
				command.a(product.getString("goods_name") + "\n");
				String specName = product.getString("goods_spec_name");
				command.a(specName == null ? "" : specName + "   ");
				specName = product.getString("goods_attr1_name");
				command.a(specName == null ? "" : specName);
				command.a("\n");
				// Item rows use 16 + 5 + 10 = 31 columns. A shop name wider than 16 gets its own
				// line, and the quantity and price are right-aligned below it.
				if (textWidth(shopName) > 16) {
					command.a(shopName + "\n");
					command.a(a_2.g.RIGHT);
				} else {
					command.a(padText(shopName, true, 16));
				}
				if (product.getInt("back_amount") == 0) {
					command.a(padText("x" + product.getInt("goods_amount"), false, 5));
					command.a(padText("￥" + nullToEmpty(product.getMoney("goods_price").format()), false, 10) + "\n");
				} else {
					command.a(
							padText("x" + product.getInt("goods_amount"), false, 3) + 
							" 退" + 
							product.getInt("back_amount")
							);
					command.a(padText("￥" + nullToEmpty(product.getMoney("goods_price").format()), false, 8) + "\n");
				}
				command.b();
				count += product.getInt("goods_amount");
				printJobs.add(c.a(command.c()));
			}
		} else {
			count = 0;
		}
		command = new PrintCommand();
		command.a(a_2.g.LEFT);
		command.a(nullToEmpty("————————————————\n"));
		// Uses the same 16/5/10 widths as the item rows so the total lines up under them.
		command.a(padText("总计", true, 16));
		command.a(padText("x" + count, false, 5));
		command.a(padText("￥" + nullToEmpty(new Money(totalText).format()), false, 10) + "\n");
		command.b();
		printJobs.add(c.a(command.c()));
		command = new PrintCommand();
		command.a(a_2.g.LEFT);
		// Label 22 plus value 10 gives 32 columns; the 实付 row below uses 21 for its label.
		command.a(padText(nullToEmpty("优惠"), true, 22));
		command.a(a_2.g.RIGHT);
		command.a(padText("-￥" + nullToEmpty(discountText) + " ", false, 10) + "\n");
		command.b();
		printJobs.add(c.a(command.c()));
		command = new PrintCommand();
		command.a(a_2.g.LEFT);
		command.a(padText(nullToEmpty("配送费"), true, 22));
		command.a(a_2.g.RIGHT);
		command.a(padText("￥" + nullToEmpty(deliveryFeeText) + " ", false, 10) + "\n");
		command.b();
		printJobs.add(c.a(command.c()));
		command = new PrintCommand();
		command.a(a_2.g.LEFT);
		command.a(padText(nullToEmpty("退货"), true, 22));
		command.a(a_2.g.RIGHT);
		command.a(padText("￥" + nullToEmpty(refundText) + " ", false, 10) + "\n");
		command.a(nullToEmpty("————————————————\n"));
		printJobs.add(c.a(command.c()));
		command = new PrintCommand();
		command.a(a_2.g.LEFT);
		command.a(padText(nullToEmpty("实付"), true, 21));
		command.a(padText("￥" + nullToEmpty(paidText), false, 10) + "\n");
		command.a(nullToEmpty("————————————————\n"));
		printJobs.add(c.a(command.c()));
		command = new PrintCommand();
		command.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.ON, a_2.c.OFF, a_2.c.OFF);
		command.a(nullToEmpty(deliveryType) + "\n");
		command.b();
		printJobs.add(c.a(command.c()));
		command1 = new PrintCommand();
		command1.a(nullToEmpty(deliveryTime) + "\n");
		command1.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command1.b();
		printJobs.add(c.a(command1.c()));
		command1 = new PrintCommand();
		command1.a(nullToEmpty(orderDate) + "\n");
		command1.b();
		printJobs.add(c.a(command1.c()));
		// The address is wrapped first and each resulting line is printed separately.
		String full = wrapText(address, a_2.c.OFF);
		String[] parts = full.split("\n");
		command1 = new PrintCommand();
		command1.d();
		command1.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.ON, a_2.c.OFF, a_2.c.OFF);
		for (String line: parts) {
			command1.a(line + "\n");
			command1.b();
		}
		printJobs.add(c.a(command1.c()));
		command1 = new PrintCommand();
		command1.b();
		command1.a(nullToEmpty(customerName) + "\n");
		command1.b();
		command1.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.ON, a_2.c.OFF);
		command1.a(nullToEmpty(customerPhone) + "\n");
		command1.b();
		printJobs.add(c.a(command1.c()));
		command1 = new PrintCommand();
		command1.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command1.a(nullToEmpty("备注\n"));
		command1.a(nullToEmpty(remark) + "\n");
		command1.b();
		printJobs.add(c.a(command1.c()));
		// An empty supportPhone leaves out the help block.
		if (!supportPhone.equals("")) {
			a_2 command2 = new PrintCommand();
			command2.a(nullToEmpty("————————————————\n"));
			command2.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.ON, a_2.c.OFF, a_2.c.OFF);
			command2.a(nullToEmpty("如果您有任何问题，请拨打:\n"));
			command2.b();
			command2.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.ON, a_2.c.OFF);
			command2.a(supportPhone + "\n");
			command2.b();
			printJobs.add(c.a(command2.c()));
		}
		command = new PrintCommand();
		command.a(a_2.d.FONTB, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command.a(a_2.g.CENTER);
		command.a(nullToEmpty("——————— 完 ———————\n"));
		command.b();
		command.e((byte)2);
		printJobs.add(c.a(command.c()));
		a_2 command3 = new PrintCommand();
		command3.a(a_2.g.CENTER);
		command3.a(nullToEmpty("x —— x ——— x ——— x —— x\n"));
		command3.a(a_2.d.FONTB, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command3.e((byte)2);
		printJobs.add(c.a(command3.c()));
		a_2 command5 = new PrintCommand();
		command5.b();
		command5.a(a_2.g.CENTER);
		command5.a(a_2.j.MUL_1, a_2.e.MUL_1);
		command5.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command5.a("—————  示例店  —————\n");
		command5.b();
		printJobs.add(c.a(command5.c()));
		// The barcode encodes barcodeText, which the constructor copies from orderNo.
		String barcode = nullToEmpty(barcodeText);
		command7 = new PrintCommand();
		command7.a(a_2.g.CENTER);
		command7.a(a_2.f.NO_PRINT);
		command7.g((byte)90);
		// h runs the override above, so the width is clamped to 1..6.
		command7.h((byte)1);
		command7.k(barcode);
		command7.b();
		printJobs.add(c.a(command7.c()));
		command5 = new PrintCommand();
		command5.a(a_2.g.LEFT);
		command5.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command5.a("订单号：" + nullToEmpty(orderNo) + "\n");
		command5.b();
		printJobs.add(c.a(command5.c()));
		command8 = new PrintCommand();
		command8.a(a_2.d.FONTA, a_2.c.ON, a_2.c.ON, a_2.c.OFF, a_2.c.OFF);
		command8.a("配送时间：" + nullToEmpty(deliveryTime) + "\n");
		command8.b();
		printJobs.add(c.a(command8.c()));
		command4 = new PrintCommand();
		command4.d();
		command4.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.ON, a_2.c.ON, a_2.c.OFF);
		// When the address is empty, the slip prints the delivery type in its place.
		if (address.length() != 0) {
			parts = wrapText("地址：" + address, a_2.c.ON).split("\n");
			for (String one : parts) {
				command4.a(one + "\n");
				command4.b();
			}
		} else {
			command4.a("地址：" + nullToEmpty(deliveryType) + "\n");
			command4.b();
		}
		printJobs.add(c.a(command4.c()));
		command8 = new PrintCommand();
		command8.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command8.a("姓名：" + nullToEmpty(customerName) + "\n");
		command8.b();
		command8.a("电话：" + nullToEmpty(customerPhone));
		command8.b();
		printJobs.add(c.a(command8.c()));
		command5 = new PrintCommand();
		command5.b();
		command5.a(a_2.g.CENTER);
		command5.a(a_2.j.MUL_1, a_2.e.MUL_1);
		command5.a(a_2.d.FONTA, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF, a_2.c.OFF);
		command5.a("—————  完  —————\n");
		command5.e((byte)6);
		printJobs.add(c.a(command5.c()));
		return printJobs;
	}
}
