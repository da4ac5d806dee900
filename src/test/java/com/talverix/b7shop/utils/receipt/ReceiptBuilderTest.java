package com.talverix.b7shop.utils.receipt;

import static org.junit.Assert.assertEquals;

import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReceiptBuilderTest {

    @Test
    public void orderLabelHoldsSizeTextAndPrintCommands() throws Exception {
        JsonObject order = new JsonObject("{\"order_sid\":\"A100\",\"goods_name\":\"草莓\",\"goods_spec_name\":\"500g\","
                + "\"goods_attr1_name\":\"大果\",\"goods_amount\":2,\"valid_date_desc\":\"3天\"}");
        JsonArray label = new ReceiptBuilder(order).buildOrderReceipt();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < label.size(); i++) {
            text.append(new String((byte[]) label.get(i), "GBK"));
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("SIZE 50 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1,0\r\nREFERENCE 0,0\r\nSPEED 4\r\nDENSITY 15\r\n"
                + "SET PEEL OFF\r\nSET TEAR ON\r\nCLS\r\n"
                + "TEXT 14,24,\"TSS24.BF2\",0,1,1,\"订单号 A100\"\r\n"
                + "TEXT 14,72,\"TSS24.BF2\",0,1,1,\"草莓\"\r\n"
                + "TEXT 14,144,\"TSS24.BF2\",0,1,1,\"500g 大果 x2\"\r\n"
                + "TEXT 9,192,\"TSS24.BF2\",0,1,1,\"上市日期:" + today + " 保质期:3天\"\r\n"
                + "PRINT 1,1\r\n", text.toString());
        assertEquals("PRINT 1,1\r\n", new String((byte[]) label.get(label.size() - 1), "GBK"));
    }
}
