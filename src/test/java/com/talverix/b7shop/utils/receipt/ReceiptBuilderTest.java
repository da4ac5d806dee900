/*
 * Checks the byte commands that two receipt builders produce for a printer, decoding each GBK
 * chunk back to text so it can be compared. buildOrderReceipt gives a label program: page setup,
 * one TEXT command per line at fixed x,y positions, then PRINT. Receipt.buildPrintJob gives
 * receipt lines ending in newline, and its ellipsize shortens text to a width. The plain
 * Application in Config keeps the app's own application class out of these tests.
 */
package com.talverix.b7shop.utils.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
            // Each element is one byte array in GBK, and joining the decoded chunks gives the
            // whole program.
            text.append(new String((byte[]) label.get(i), "GBK"));
        }
        // The label prints today's date, so the expected text is built at run time with the same
        // pattern.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Every command ends in CRLF. The spec line joins spec, attribute and the amount after x,
        // so 500g, 大果 and 2 give "500g 大果 x2".
        assertEquals("SIZE 50 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDIRECTION 1,0\r\nREFERENCE 0,0\r\nSPEED 4\r\nDENSITY 15\r\n"
                + "SET PEEL OFF\r\nSET TEAR ON\r\nCLS\r\n"
                + "TEXT 14,24,\"TSS24.BF2\",0,1,1,\"订单号 A100\"\r\n"
                + "TEXT 14,72,\"TSS24.BF2\",0,1,1,\"草莓\"\r\n"
                + "TEXT 14,144,\"TSS24.BF2\",0,1,1,\"500g 大果 x2\"\r\n"
                + "TEXT 9,192,\"TSS24.BF2\",0,1,1,\"上市日期:" + today + " 保质期:3天\"\r\n"
                + "PRINT 1,1\r\n", text.toString());
        // The last element is exactly the PRINT command, so it is a chunk of its own and not
        // joined to the last TEXT line.
        assertEquals("PRINT 1,1\r\n", new String((byte[]) label.get(label.size() - 1), "GBK"));
    }

    /** The order receipt prints the order's own fields; absent amounts and address print empty. */
    @Test
    public void orderReceiptPrintsTheOrdersFields() throws Exception {
        // The order carries no address and no amounts other than goods_amount and back_amount, so
        // the receipt must fill those gaps without printing null; the missing address prints as
        // the pickup line checked below.
        JsonObject order = new JsonObject("{\"order_sid\":\"1800001\",\"issue_tag\":1,\"issue_time_range_name\":\"09:00-10:00\","
                + "\"create_time\":\"2026-12-15 08:00:00\",\"buyer_name\":\"李四\",\"buyer_mobile\":\"13900000000\","
                + "\"goods_price\":\"12.50\",\"goods\":[{\"shop_name\":\"鲜果蔬菜铺\",\"goods_name\":\"草莓\","
                + "\"goods_amount\":2,\"back_amount\":0,\"goods_price\":\"12.50\"}]}");
        Receipt receipt = new Receipt(order);
        JsonArray job = receipt.buildPrintJob();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < job.size(); i++) {
            text.append(new String((byte[]) job.get(i), "GBK"));
        }
        String printed = text.toString();
        assertTrue(printed, printed.contains("订单号 1800001\n"));
        assertTrue(printed, printed.contains("草莓\n"));
        assertTrue(printed, printed.contains("x2"));
        assertTrue(printed, printed.contains("李四\n"));
        assertTrue(printed, printed.contains("地址：门店自提\n"));
        // Catches any absent field that was joined into the text and printed as null.
        assertFalse(printed, printed.contains("null"));
        // Cutting to width 6 keeps "abcd" and marks the cut with "..", so the result is 6
        // characters wide.
        assertEquals("abcd..", receipt.ellipsize("abcdef中", 6));
    }
}
