package com.talverix.b7shop.utils.receipt;

import com.gprinter.a.d;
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
	private final static int LINE_HEIGHT = 24;
	private final static int QR_Y_OFFSET = 70;
	private final static int FONT_HEIGHT_LARGE = 24;
	private final static int ITEM_FONT_HEIGHT = 16;
	private final static int FONT_HEIGHT_SMALL = 16;
	private final static int BARCODE_NARROW_WIDTH = 2;
	private final static int PRICE_LINE_HEIGHT = 24;
	private JsonObject order;
	/**
	 * buildGoodsReceipt prints these fields; nothing in this class changes them.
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

	/**
	 * Left-pads to 7 chars: "42" gives "0000042". value must be at most 7 chars long.
	 */
	private String zeroPad(String value) {
		return "0000000".substring(0, 7 - value.length()) + value;
	}

	/**
	 * Needs the order passed to the constructor; the no-argument constructor leaves it null. Each
	 * pt.f() call reads the byte buffer that writeGb2312 fills and adds it to the result as one
	 * chunk.
	 */
	public JsonArray buildOrderReceipt() {
		JsonArray dataToPrint = new JsonArray();

		d pt = new CommandWriter();

		// label size and gap
		pt.a(SEPARATOR_Y,FOOTER_Y); 
		pt.a(2);

		pt.a(d.e.BACKWARD, d.j.NORMAL);

		pt.b(0, 0);

		pt.a(d.n.SPEED4);

		pt.a(d.d_2.DNESITY15);

		pt.a(com.gprinter.a.a_2.c.OFF);
		pt.b(com.gprinter.a.a_2.c.ON);

		pt.b();

		pt.a(14, 24, d.h.SIMPLIFIED_CHINESE,
				d.m.ROTATION_0, d.g.MUL_1, d.g.MUL_1,"订单号 "+order.getString("order_sid"));
		dataToPrint.add(com.gprinter.a.c.a(pt.f()));
		pt.a();

		pt.a(14, 72,
				d.h.SIMPLIFIED_CHINESE, d.m.ROTATION_0,
				d.g.MUL_1, d.g.MUL_1,
				order.getString("goods_name"));
		dataToPrint.add(com.gprinter.a.c.a(pt.f()));
		pt.a();

		String goodsAttr = "";
		if (!ObjectUtils.isEmpty((Object) order.getString("goods_attr1_name")))
			goodsAttr =" "+ order.getString("goods_attr1_name");

		// Not added here, so this line goes into the same chunk as the date line.
		pt.a( 14, 144,
				d.h.SIMPLIFIED_CHINESE, d.m.ROTATION_0,
				d.g.MUL_1, d.g.MUL_1,
				order.getString("goods_spec_name") + goodsAttr + " x" + order.getInt("goods_amount"));

		textWidth(order.getString("goods_spec_name"));

		Date date = new Date();
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		// The printed date is the device's current day as yyyy-MM-dd, not a value from order.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String buyTime = df.format(date);

		
		String validDateDesc = order.getString(AppConstants.validDateDescKey);
		// An empty value appends nothing; otherwise it follows the date after a space.
		if(validDateDesc.isEmpty())
			validDateDesc="";
		else
			validDateDesc = " 保质期:"+validDateDesc;
		
		// y is 24 * 8 = 192.
		pt.a(9, LINE_HEIGHT*8,
				d.h.SIMPLIFIED_CHINESE, d.m.ROTATION_0,
				d.g.MUL_1, d.g.MUL_1,
				"上市日期:" + buyTime +validDateDesc);
		dataToPrint.add(com.gprinter.a.c.a(pt.f()));
		pt.a();

		dataToPrint.add(com.gprinter.a.c.a(pt.f()));
		pt.a();

		pt.c(1, 1);
		dataToPrint.add(com.gprinter.a.c.a(pt.f()));

		return dataToPrint;
	}

	public JsonArray buildGoodsReceipt() {

		JsonArray dataToPrint = new JsonArray();

		d pt = new CommandWriter();
		pt.a(50, FOOTER_Y);
		pt.a(2);

		pt.a(d.e.BACKWARD, d.j.NORMAL);

		pt.b(0, 0);

		pt.a(d.n.SPEED4);

		pt.a(d.d_2.DNESITY15);

		pt.a(com.gprinter.a.a_2.c.OFF);
		pt.b(com.gprinter.a.a_2.c.ON);

		pt.b();

		pt.a(MARGIN_LEFT, 12, d.h.SIMPLIFIED_CHINESE,
				d.m.ROTATION_0, d.g.MUL_1, d.g.MUL_1, "       " + shopName);
		pt.a(MARGIN_LEFT, 36, d.h.SIMPLIFIED_CHINESE,
				d.m.ROTATION_0, d.g.MUL_1, d.g.MUL_1,
				"-----------------------------");
		dataToPrint.add(com.gprinter.a.c.a(pt.f()));
		pt.a();

		int topMargin = 84;

		// long goods names are split over two lines
		if (goodsName.length() > 9) {
			String goodsNameLine1 = goodsName.substring(0, 9);
			String goodsNameLine2 = goodsName.substring(9, goodsName.length());
			pt.a( MARGIN_LEFT, topMargin, d.h.SIMPLIFIED_CHINESE,
					d.m.ROTATION_0, d.g.MUL_1, d.g.MUL_1,
					goodsNameLine1);
			dataToPrint.add(com.gprinter.a.c.a(pt.f()));
			pt.a();
			topMargin += 35;

			pt.a(MARGIN_LEFT, topMargin, d.h.SIMPLIFIED_CHINESE,
					d.m.ROTATION_0, d.g.MUL_1, d.g.MUL_1,
					goodsNameLine2);

		} else {
			pt.a( MARGIN_LEFT, topMargin, d.h.SIMPLIFIED_CHINESE,
					d.m.ROTATION_0, d.g.MUL_1, d.g.MUL_1,
					goodsName);
		}

		// The price line lands at 132 with one name line, or 167 with two.
		topMargin += 48;

		dataToPrint.add(com.gprinter.a.c.a(pt.f()));
		pt.a();

		pt.a( MARGIN_LEFT, topMargin, d.h.SIMPLIFIED_CHINESE,
				d.m.ROTATION_0, d.g.MUL_1, d.g.MUL_1, "单价:"
						+ unitPrice + "/" + unit);
		topMargin += PRICE_LINE_HEIGHT;
		dataToPrint.add(com.gprinter.a.c.a(pt.f()));
		pt.a();

		pt.a(250 ,80 ,d.f.LEVEL_L, 4, d.m.ROTATION_0, qrContent);
		dataToPrint.add(com.gprinter.a.c.a(pt.f()));
		pt.a();

		pt.a( 270, 195, d.h.SIMPLIFIED_CHINESE,
				d.m.ROTATION_0, d.g.MUL_1, d.g.MUL_1, "" + serialNumber);
		dataToPrint.add(com.gprinter.a.c.a(pt.f()));
		pt.a();

		pt.c(1, 1);
		dataToPrint.add(com.gprinter.a.c.a(pt.f()));

		return dataToPrint;
	}

	/**
	 * Overrides the barcode and print-key commands so their text is written as GB2312 bytes.
	 */
	private class CommandWriter extends com.gprinter.a.d {
		@Override
		public void a(int x, int y,
				com.gprinter.a.d.a_2 codeType, int height, com.gprinter.a.d.k hri,
				com.gprinter.a.d.m rotate, String strCodeData) {
			// Emits "BARCODE x,y,"type",height,hri,rotation,1,2,"data"" ending with CRLF. Narrow
			// and wide bar values are fixed at 1 and 2.
			writeGb2312("BARCODE " + x + "," + y + ",\""
					+ codeType.a() + "\"," + height + ","
					+ hri.a() + "," + rotate.a() + ","
					+ "1,2,\"" + strCodeData + "\"\r\n");
		}

		// Appends the command text to the buffer, encoded as GB2312
		private void writeGb2312(String str) {
			byte[] bt = null;
			// An empty string adds no bytes. If GB2312 is unsupported, the error is logged and
			// nothing is added.
			if (!str.equals("")) {
				try {
					bt = str.getBytes("GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (bt != null) {
					int nLen = bt.length;
					for (int i = 0; i < nLen; i++) {
						this.f().add(Byte.valueOf(bt[i]));
					}
				}
			}
		}

		@Override
		public void e(com.gprinter.a.a_2.c mode) {
			String strCmd = "SET PRINTKEY ";
			if (mode == com.gprinter.a.a_2.c.OFF)
				strCmd = strCmd + "OFF";
			else if (mode == com.gprinter.a.a_2.c.ON)
				strCmd = strCmd + "ON";
			else
				strCmd = strCmd + "AUTO";
			strCmd = strCmd + "\r\n";
			writeGb2312(strCmd);
		}
	}
}
