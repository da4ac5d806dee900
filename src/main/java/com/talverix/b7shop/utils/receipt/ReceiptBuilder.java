/*
 * Builds label print jobs as lists of byte[] chunks with the gprinter LabelCommand API. Each build
 * method creates a CommandWriter and adds the label setup commands: size, gap, direction,
 * reference, speed, density, peel, tear and clear. It then adds text and QR commands, copying the
 * command buffer into the result and clearing it after each group. buildOrderReceipt takes its
 * text from the order given to the constructor, while buildGoodsReceipt uses the instance fields;
 * the superclass TextMeasure supplies the width helpers.
 */
package com.talverix.b7shop.utils.receipt;

import com.gprinter.command.EscCommand;
import com.gprinter.command.GpUtils;
import com.gprinter.command.LabelCommand;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.utils.AppConstants;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReceiptBuilder extends TextMeasure {
	/**
	 * LINE_HEIGHT sets the date line's y in buildOrderReceipt: 24 × 8 = 192.
	 */
	private final static int LINE_HEIGHT = 24;
	private final static int QR_Y_OFFSET = 70;
	private final static int FONT_HEIGHT_LARGE = 24;
	private final static int ITEM_FONT_HEIGHT = 16;
	private final static int FONT_HEIGHT_SMALL = 16;
	private final static int BARCODE_NARROW_WIDTH = 2;
	private final static int PRICE_LINE_HEIGHT = 24;
	/**
	 * Set only by the one-argument constructor; buildOrderReceipt reads it, and buildGoodsReceipt
	 * does not.
	 */
	private JsonObject order;
	/**
	 * These fields hold the text that buildGoodsReceipt prints; nothing in this class assigns them
	 * after initialisation.
	 */
	private String shopName = "示例商铺";
	private String qrContent = "123456";
	private String goodsName = "草香猪前腿肉";
	private String unitPrice = "56.00";
	private String unit = "";
	private JsonArray pendingItems;
	private int serialNumber = 10074;
	private static final int MARGIN_TOP = 12;
	private static final int MARGIN_LEFT = 14;
	private static final int SEPARATOR_Y = 50;
	private static final int FOOTER_Y = 30;

	public ReceiptBuilder() {
	}

	public ReceiptBuilder(JsonObject order) {
		this.order = order;
	}

	private String zeroPad(String value) {
		// Left-pads to seven characters, so "42" gives "0000042". A value longer than seven makes
		// the substring end negative, and substring throws StringIndexOutOfBoundsException.
		return "0000000".substring(0, 7 - value.length()) + value;
	}

	/**
	 * Needs the order passed to the constructor; the no-argument constructor leaves it null. Each
	 * pt.getCommand() call reads the byte buffer that writeGb2312 fills and adds it to the result as one
	 * chunk.
	 */
	public JsonArray buildOrderReceipt() {
		JsonArray dataToPrint = new JsonArray();

		LabelCommand pt = new CommandWriter();

		// label size and gap
		pt.addSize(SEPARATOR_Y,FOOTER_Y); 
		pt.addGap(2);

		pt.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);

		pt.addReference(0, 0);

		pt.addSpeed(LabelCommand.SPEED.SPEED4);

		pt.addDensity(LabelCommand.DENSITY.DNESITY15);

		pt.addPeel(EscCommand.ENABLE.OFF);
		pt.addTear(EscCommand.ENABLE.ON);

		pt.addCls();

		// Text y positions run 24, 72, 144 and then 192, each at x 14 except the date line at x 9.
		pt.addText(14, 24, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
				LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,"订单号 "+order.getString("order_sid"));
		// GpUtils.ByteTo_byte turns the buffered command into a byte[]; clrCommand then empties
		// the buffer, so the next chunk holds only new commands.
		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
		pt.clrCommand();

		pt.addText(14, 72,
				LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0,
				LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
				order.getString("goods_name"));
		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
		pt.clrCommand();

		String goodsAttr = "";
		if (!ObjectUtils.isEmpty(order.getString("goods_attr1_name")))
			goodsAttr =" "+ order.getString("goods_attr1_name");

		// This text is not copied out here, so it travels in the same chunk as the date line
		// below.
		pt.addText( 14, 144,
				LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0,
				LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
				order.getString("goods_spec_name") + goodsAttr + " x" + order.getInt("goods_amount"));

		textWidth(order.getString("goods_spec_name"));

		Date date = new Date();
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// The printed date is the date at build time, formatted yyyy-MM-dd, not a value from the
		// order.
		String buyTime = df.format(date);

		
		String validDateDesc = order.getString(AppConstants.validDateDescKey);
		// A non-empty value gets a leading space and label so it follows the date on the same
		// line; an empty one adds nothing.
		if(validDateDesc.isEmpty())
			validDateDesc="";
		else
			validDateDesc = " 保质期:"+validDateDesc;
		
		pt.addText(9, LINE_HEIGHT*8,
				LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE, LabelCommand.ROTATION.ROTATION_0,
				LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
				"上市日期:" + buyTime +validDateDesc);
		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
		pt.clrCommand();

		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
		pt.clrCommand();

		// addPrint(1, 1) forms the last chunk, and the buffer is not cleared afterwards because
		// the writer is discarded.
		pt.addPrint(1, 1);
		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));

		return dataToPrint;
	}

	/**
	 * Builds a goods label from shopName, goodsName, unitPrice, unit, qrContent and serialNumber;
	 * the shop name and the dashed line go out together as the first text chunk.
	 */
	public JsonArray buildGoodsReceipt() {

		JsonArray dataToPrint = new JsonArray();

		LabelCommand pt = new CommandWriter();
		pt.addSize(50, FOOTER_Y);
		pt.addGap(2);

		pt.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL);

		pt.addReference(0, 0);

		pt.addSpeed(LabelCommand.SPEED.SPEED4);

		pt.addDensity(LabelCommand.DENSITY.DNESITY15);

		pt.addPeel(EscCommand.ENABLE.OFF);
		pt.addTear(EscCommand.ENABLE.ON);

		pt.addCls();

		pt.addText(MARGIN_LEFT, 12, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
				LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "       " + shopName);
		pt.addText(MARGIN_LEFT, 36, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
				LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
				"-----------------------------");
		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
		pt.clrCommand();

		int topMargin = 84;

		// long goods names are split over two lines
		if (goodsName.length() > 9) {
			String goodsNameLine1 = goodsName.substring(0, 9);
			String goodsNameLine2 = goodsName.substring(9, goodsName.length());
			pt.addText( MARGIN_LEFT, topMargin, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
					LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
					goodsNameLine1);
			dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
			pt.clrCommand();
			topMargin += 35;

			pt.addText(MARGIN_LEFT, topMargin, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
					LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
					goodsNameLine2);

		} else {
			pt.addText( MARGIN_LEFT, topMargin, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
					LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1,
					goodsName);
		}

		// The price line sits 48 below the last name line: y 132 for a short name, 167 for a split
		// one.
		topMargin += 48;

		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
		pt.clrCommand();

		pt.addText( MARGIN_LEFT, topMargin, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
				LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "单价:"
						+ unitPrice + "/" + unit);
		topMargin += PRICE_LINE_HEIGHT;
		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
		pt.clrCommand();

		// The QR code and the serial number use fixed positions at x 250 and x 270, to the right
		// of the text column.
		pt.addQRCode(250 ,80 ,LabelCommand.EEC.LEVEL_L, 4, LabelCommand.ROTATION.ROTATION_0, qrContent);
		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
		pt.clrCommand();

		pt.addText( 270, 195, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
				LabelCommand.ROTATION.ROTATION_0, LabelCommand.FONTMUL.MUL_1, LabelCommand.FONTMUL.MUL_1, "" + serialNumber);
		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));
		pt.clrCommand();

		pt.addPrint(1, 1);
		dataToPrint.add(GpUtils.ByteTo_byte(pt.getCommand()));

		return dataToPrint;
	}

	/**
	 * Overrides two LabelCommand methods so their command text is encoded as GB2312 and appended
	 * byte by byte to the inherited buffer returned by getCommand.
	 */
	private class CommandWriter extends LabelCommand {
		@Override
		public void add1DBarcode(int x, int y,
				LabelCommand.BARCODETYPE codeType, int height, LabelCommand.READABEL hri,
				LabelCommand.ROTATION rotate, String strCodeData) {
			// Builds one BARCODE line from the arguments, with two fixed fields before the quoted
			// data, ended by CRLF.
			writeGb2312("BARCODE " + x + "," + y + ",\""
					+ codeType.getValue() + "\"," + height + ","
					+ hri.getValue() + "," + rotate.getValue() + ","
					+ "1,2,\"" + strCodeData + "\"\r\n");
		}

		// Appends the command text to the buffer, encoded as GB2312
		private void writeGb2312(String str) {
			byte[] bt = null;
			// An empty string adds nothing, and so does an encoding failure, which leaves bt null.
			if (!str.equals("")) {
				try {
					bt = str.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (bt != null) {
					int nLen = bt.length;
					for (int i = 0; i < nLen; i++) {
						this.getCommand().add(Byte.valueOf(bt[i]));
					}
				}
			}
		}

		@Override
		public void addPrintKey(EscCommand.ENABLE mode) {
			String strCmd = "SET PRINTKEY ";
			// Modes are compared by identity, so any mode other than OFF or ON, null included,
			// sends AUTO.
			if (mode == EscCommand.ENABLE.OFF)
				strCmd = strCmd + "OFF";
			else if (mode == EscCommand.ENABLE.ON)
				strCmd = strCmd + "ON";
			else
				strCmd = strCmd + "AUTO";
			strCmd = strCmd + "\r\n";
			writeGb2312(strCmd);
		}
	}
}
