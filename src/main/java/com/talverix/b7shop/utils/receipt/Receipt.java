/*
 * Turns one order JSON object into an array of ESC/POS byte blocks for a receipt printer. The
 * constructor copies the order's strings, goods array and delivery label into fields.
 * buildPrintJob then reads those fields to lay out a customer receipt (header, ticket number, item
 * lines, totals, delivery and customer details, remark, optional support phone), followed by a
 * slip with a CODE128 barcode of the order number and the delivery details. Column widths come
 * from padText, textWidth and wrapText, inherited from TextMeasure. Every block is built with
 * PrintCommand, whose barcode width override keeps the width byte in range.
 */
package com.talverix.b7shop.utils.receipt;

import com.gprinter.command.EscCommand;
import com.gprinter.command.GpUtils;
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
	/**
	 * totalText is parsed into a Money and formatted at print time, while the discount, delivery
	 * fee, refund and paid texts are printed as stored, with null shown as empty.
	 */
	private String totalText;
	private String discountText;
	private String deliveryFeeText;
	private String refundText;
	private String paidText;
	private String barcodeText;
	private JsonArray goodsList;
	/**
	 * Starting as "" lets buildPrintJob call equals on it without a null check; while it stays
	 * empty, the support block is left out.
	 */
	private String supportPhone = "";
	private String remark;
	private String createTime;
	
	/**
	 * orderDate is derived in the constructor from createTime, and deliveryType is set there from
	 * issue_tag.
	 */
	private String deliveryType, orderDate;
	
	/**
	 * Every block in buildPrintJob is built with this subclass, so calls to addSetBarcodeWidth
	 * reach the override below instead of the base EscCommand method.
	 */
	private class PrintCommand extends EscCommand {

		// GS w n: barcode module width, clamped to 1..6
		@Override
		public void addSetBarcodeWidth(byte width) {
			byte[] cmd = {29, 119, 0};
			// For example, a width of 9 is sent as 6, and 0 or any negative byte is sent as 1.
			if (width > 6) {
				width = 6;
			}
			if (width < 1) {
				width = 1;
			}
			cmd[2] = width;
			appendBytes(cmd);
		}
		
		/**
		 * Adds the bytes one at a time to the list returned by getCommand, so they follow whatever
		 * this command already holds, in call order.
		 */
		private void appendBytes(byte[] cmd) {
			for (byte one: cmd) {
				this.getCommand().add(one);
			}
		}
	}

	public Receipt(JsonObject order) {
		// The order carries the same fields as the order detail; a missing address is empty.
		orderNo = order.getString("order_sid");
		// nullToEmpty here is what lets buildPrintJob call address.length() and wrapText on the
		// address without checking for null.
		address = nullToEmpty(order.getString("buyer_address"));
		customerName = order.getString("buyer_name");
		customerPhone = order.getString("buyer_mobile");
		remark = order.getString("buyer_remark");
		totalText = order.getString("goods_price");
		goodsList = order.getJsonArray("goods");
		// Only issue_tag 0, 1 and 2 set a label; any other value leaves deliveryType null, which
		// buildPrintJob prints as empty through nullToEmpty.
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
		// Only the first 19 characters of create_time are kept, and the split below reads the date
		// from this trimmed value.
		createTime = order.getString("create_time").substring(0, 19);
		barcodeText = orderNo;
		// orderDate becomes parts[0], the text before the first space of createTime. If createTime
		// has no space, parts has one entry and orderDate stays null, which prints as empty.
		if (ObjectUtils.isEmpty(orderDate)) {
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
	 * PrintCommand becomes one array entry via GpUtils.ByteTo_byte, so the order of adds is the print order.
	 */
	public JsonArray buildPrintJob() {
		JsonArray printJobs = new JsonArray();
		EscCommand command;
		EscCommand command1 = new PrintCommand();
		command1.addPrintAndLineFeed();
		command1.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		command1.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
		command1.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command1.addText("—————  示例店  —————\n");
		command1.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command1.getCommand()));
		EscCommand command4 = new PrintCommand();
		command4.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		command4.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
		// The ticket number and sequence print joined by "#", so 12 and 3 give "12#3", in the
		// print mode set on the line above.
		command4.addText(ticketNo + "#" + ticketSeq + "\n");
		command4.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command4.getCommand()));
		EscCommand command7 = new PrintCommand();
		command7.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		command7.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command7.addText("订单号 " + nullToEmpty(orderNo) + "\n");
		command7.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command7.getCommand()));
		EscCommand command8 = new PrintCommand();
		command8.addText("下单时间 " + nullToEmpty(createTime) + "\n");
		command8.addPrintAndLineFeed();
		command8.addText(nullToEmpty("————————————————\n"));
		printJobs.add(GpUtils.ByteTo_byte(command8.getCommand()));
		int count;
		// count sums goods_amount over all items. With no goods array, or an empty one, it stays 0
		// and the totals row shows "x0".
		if (goodsList != null && goodsList.size() > 0) {
			count = 0;
			for (int i = 0; i < goodsList.size(); i++) {
				JsonObject product = goodsList.getJsonObject(i);
				String shopName = product.getString("shop_name");
				command = new PrintCommand();
				command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
				command.addText(product.getString("goods_name") + "\n");
				String specName = product.getString("goods_spec_name");
				command.addText(specName == null ? "" : specName + "   ");
				specName = product.getString("goods_attr1_name");
				command.addText(specName == null ? "" : specName);
				command.addText("\n");
				// A shop name wider than 16 columns by textWidth gets its own line, and the
				// justification turns right for the quantity and price. A narrower name is padded
				// to 16, so the quantity (5 wide) and price (10 wide) follow on the same line.
				if (textWidth(shopName) > 16) {
					command.addText(shopName + "\n");
					command.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
				} else {
					command.addText(padText(shopName, true, 16));
				}
				// When some units came back, the quantity column shrinks from 5 to 3 and the price
				// column from 10 to 8, making room for the return mark and back_amount between
				// them.
				if (product.getInt("back_amount") == 0) {
					command.addText(padText("x" + product.getInt("goods_amount"), false, 5));
					command.addText(padText("￥" + nullToEmpty(product.getMoney("goods_price").format()), false, 10) + "\n");
				} else {
					command.addText(
							padText("x" + product.getInt("goods_amount"), false, 3) + 
							" 退" + 
							product.getInt("back_amount")
							);
					command.addText(padText("￥" + nullToEmpty(product.getMoney("goods_price").format()), false, 8) + "\n");
				}
				command.addPrintAndLineFeed();
				// Only the ordered amount is added; back_amount is not subtracted from the total
				// count.
				count += product.getInt("goods_amount");
				printJobs.add(GpUtils.ByteTo_byte(command.getCommand()));
			}
		} else {
			count = 0;
		}
		command = new PrintCommand();
		command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		command.addText(nullToEmpty("————————————————\n"));
		command.addText(padText("总计", true, 16));
		command.addText(padText("x" + count, false, 5));
		// The totals row reuses the 16, 5 and 10 widths of the item rows, so its count and amount
		// sit under theirs.
		command.addText(padText("￥" + nullToEmpty(new Money(totalText).format()), false, 10) + "\n");
		command.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command.getCommand()));
		command = new PrintCommand();
		command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		// The discount, delivery fee and refund rows pad the label to 22 and the amount to 10; the
		// paid row below uses 21 and 10.
		command.addText(padText(nullToEmpty("优惠"), true, 22));
		command.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
		command.addText(padText("-￥" + nullToEmpty(discountText) + " ", false, 10) + "\n");
		command.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command.getCommand()));
		command = new PrintCommand();
		command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		command.addText(padText(nullToEmpty("配送费"), true, 22));
		command.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
		command.addText(padText("￥" + nullToEmpty(deliveryFeeText) + " ", false, 10) + "\n");
		command.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command.getCommand()));
		command = new PrintCommand();
		command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		command.addText(padText(nullToEmpty("退货"), true, 22));
		command.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
		command.addText(padText("￥" + nullToEmpty(refundText) + " ", false, 10) + "\n");
		command.addText(nullToEmpty("————————————————\n"));
		printJobs.add(GpUtils.ByteTo_byte(command.getCommand()));
		command = new PrintCommand();
		command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		command.addText(padText(nullToEmpty("实付"), true, 21));
		command.addText(padText("￥" + nullToEmpty(paidText), false, 10) + "\n");
		command.addText(nullToEmpty("————————————————\n"));
		printJobs.add(GpUtils.ByteTo_byte(command.getCommand()));
		// Starts the delivery and customer section: the delivery label in its own print mode, then
		// the time, date, wrapped address, name, phone and remark, each ending with a feed.
		command = new PrintCommand();
		command.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command.addText(nullToEmpty(deliveryType) + "\n");
		command.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command.getCommand()));
		command1 = new PrintCommand();
		command1.addText(nullToEmpty(deliveryTime) + "\n");
		command1.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command1.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command1.getCommand()));
		command1 = new PrintCommand();
		command1.addText(nullToEmpty(orderDate) + "\n");
		command1.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command1.getCommand()));
		// wrapText returns the address broken into lines joined by "\n", and each piece is printed
		// with its own line feed. Its flag matches the fourth print-mode flag on the same command:
		// OFF here, ON for the slip's address.
		String full = wrapText(address, EscCommand.ENABLE.OFF);
		String[] parts = full.split("\n");
		command1 = new PrintCommand();
		command1.addSelectDefualtLineSpacing();
		command1.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		for (String line: parts) {
			command1.addText(line + "\n");
			command1.addPrintAndLineFeed();
		}
		printJobs.add(GpUtils.ByteTo_byte(command1.getCommand()));
		command1 = new PrintCommand();
		command1.addPrintAndLineFeed();
		command1.addText(nullToEmpty(customerName) + "\n");
		command1.addPrintAndLineFeed();
		command1.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
		command1.addText(nullToEmpty(customerPhone) + "\n");
		command1.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command1.getCommand()));
		command1 = new PrintCommand();
		command1.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command1.addText(nullToEmpty("备注\n"));
		command1.addText(nullToEmpty(remark) + "\n");
		command1.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command1.getCommand()));
		// An empty supportPhone leaves out the help block.
		if (!supportPhone.equals("")) {
			EscCommand command2 = new PrintCommand();
			command2.addText(nullToEmpty("————————————————\n"));
			command2.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
			command2.addText(nullToEmpty("如果您有任何问题，请拨打:\n"));
			command2.addPrintAndLineFeed();
			command2.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
			command2.addText(supportPhone + "\n");
			command2.addPrintAndLineFeed();
			printJobs.add(GpUtils.ByteTo_byte(command2.getCommand()));
		}
		// Closing marker of the customer receipt, followed by two feed lines and a line of x marks
		// that separates it from the slip below.
		command = new PrintCommand();
		command.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		command.addText(nullToEmpty("——————— 完 ———————\n"));
		command.addPrintAndLineFeed();
		command.addPrintAndFeedLines((byte)2);
		printJobs.add(GpUtils.ByteTo_byte(command.getCommand()));
		EscCommand command3 = new PrintCommand();
		command3.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		command3.addText(nullToEmpty("x —— x ——— x ——— x —— x\n"));
		command3.addSelectPrintModes(EscCommand.FONT.FONTB, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command3.addPrintAndFeedLines((byte)2);
		printJobs.add(GpUtils.ByteTo_byte(command3.getCommand()));
		EscCommand command5 = new PrintCommand();
		command5.addPrintAndLineFeed();
		command5.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		command5.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
		command5.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command5.addText("—————  示例店  —————\n");
		command5.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command5.getCommand()));
		String barcode = nullToEmpty(barcodeText);
		command7 = new PrintCommand();
		command7.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		// The barcode's human-readable text is turned off; the order number is printed as plain
		// text in the next block instead.
		command7.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.NO_PRINT);
		command7.addSetBarcodeHeight((byte)90);
		// addSetBarcodeWidth runs the override above, so the width is clamped to 1..6.
		command7.addSetBarcodeWidth((byte)1);
		command7.addCODE128(barcode);
		command7.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command7.getCommand()));
		command5 = new PrintCommand();
		command5.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		command5.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command5.addText("订单号：" + nullToEmpty(orderNo) + "\n");
		command5.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command5.getCommand()));
		command8 = new PrintCommand();
		command8.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command8.addText("配送时间：" + nullToEmpty(deliveryTime) + "\n");
		command8.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command8.getCommand()));
		command4 = new PrintCommand();
		command4.addSelectDefualtLineSpacing();
		command4.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
		// When the address is empty, the slip prints the delivery type in its place.
		if (address.length() != 0) {
			// The label is wrapped together with the address, so the width of the first line
			// includes it.
			parts = wrapText("地址：" + address, EscCommand.ENABLE.ON).split("\n");
			for (String one : parts) {
				command4.addText(one + "\n");
				command4.addPrintAndLineFeed();
			}
		} else {
			command4.addText("地址：" + nullToEmpty(deliveryType) + "\n");
			command4.addPrintAndLineFeed();
		}
		printJobs.add(GpUtils.ByteTo_byte(command4.getCommand()));
		command8 = new PrintCommand();
		command8.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command8.addText("姓名：" + nullToEmpty(customerName) + "\n");
		command8.addPrintAndLineFeed();
		command8.addText("电话：" + nullToEmpty(customerPhone));
		command8.addPrintAndLineFeed();
		printJobs.add(GpUtils.ByteTo_byte(command8.getCommand()));
		command5 = new PrintCommand();
		command5.addPrintAndLineFeed();
		command5.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
		command5.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
		command5.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		command5.addText("—————  完  —————\n");
		// Six feed lines after the closing marker end the last block of the returned array.
		command5.addPrintAndFeedLines((byte)6);
		printJobs.add(GpUtils.ByteTo_byte(command5.getCommand()));
		return printJobs;
	}
}
