/*
 * Callback that receives a finished print-job array or a text message.
 */
package com.talverix.b7shop.utils.receipt;

import com.talverix.b7core.json.JsonArray;

public interface ReceiptCallback {
	void onReceipt(JsonArray printJobs);
	void onMessage(String message);
}
