/*
 * Sends label and order print jobs to Bluetooth printers whose addresses come from AppSettings.
 * printLabel and printOrder check the address and a static busy flag, then start an AsyncTask. The
 * task calls connect, turns each entry of the job's "data" array into byte chunks, writes them
 * with pauses, and calls disconnect in its finally block. onPostExecute reports back on the UI
 * thread, with error text through callback.onMessage or an empty JsonArray through
 * callback.onReceipt. The socket and streams are instance fields set by connect and cleared by
 * disconnect, so one instance carries one job at a time.
 */
package com.talverix.b7shop.utils.receipt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;

import com.talverix.b7core.MessageUtil;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.view.ShopApplication;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothPrinter {
	/**
	 * Service record UUID for the RFCOMM socket that connect opens.
	 */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Set by connect and nulled by disconnect; the tasks write to outputStream only between those
	 * two calls.
	 */
	private OutputStream outputStream;
	private InputStream inputStream;
	private BluetoothSocket socket;

	/**
	 * Static, so one busy flag covers every instance and both job kinds: while an order prints, a
	 * label request is refused too.
	 */
	private static AtomicBoolean printing = new AtomicBoolean(false);

	public void printLabel(JsonObject label, ReceiptCallback callback) {

		// Label jobs use this address, while order jobs use the receipt printer address.
		String address = AppSettings.getPrinterAddress();

		JsonArray labels = label.getJsonArray("data");
		if (ObjectUtils.isEmpty(address)) {
			MessageUtil.showToast(ShopApplication.getInstance().getResources()
					.getString(R.string.please_link_label_printer));
			callback.onMessage(ShopApplication.getInstance().getString(R.string.please_link_label_printer));
		} else {

			// A request made while busy shows the toast, reports it to the callback and clears the
			// flag, so the next call starts a new task.
			if (printing.get()) {
				MessageUtil.showToast(ShopApplication.getInstance().getResources()
						.getString(R.string.please_wait_printing));
				callback.onMessage(ShopApplication.getInstance().getString(R.string.please_wait_printing));
				printing.set(false);
			} else {
				printing.set(true);
				new LabelPrintTask(address, labels, callback).execute();
			}
		}
	}

	public void printOrder(JsonObject nullOrder, ReceiptCallback callback) {

		String address = AppSettings.getReceiptPrinterAddress();
		// Unlike printLabel, each refusal below only shows a toast and never calls the callback.
		JsonArray orders = nullOrder.getJsonArray("data");
		if (ObjectUtils.isEmpty(address)) {
			MessageUtil.showToast(ShopApplication.getInstance().getResources()
					.getString(R.string.please_link_order_printer));
		} else if (ObjectUtils.isEmpty(orders)) {
			MessageUtil.showToast(ShopApplication.getInstance().getResources()
					.getString(R.string.please_select_print_order));
		} else if (printing.get()) {
			MessageUtil.showToast(ShopApplication.getInstance().getResources()
					.getString(R.string.please_wait_printing));
		} else {
			printing.set(true);
			// The count is put in front of the message text, so three orders show "3" followed by
			// the order_printing string.
			MessageUtil.showToast(orders.size()+ShopApplication.getInstance().getResources()
					.getString(R.string.order_printing));
			new OrderPrintTask(address, orders, callback).execute();
		}
	}

	/**
	 * Runs one label job off the UI thread; a non-null return from doInBackground is the error
	 * text handed to onPostExecute, and null means success.
	 */
	private class LabelPrintTask extends AsyncTask<Object, Object, Object> {
		private String address;
		private JsonArray data;
		private JsonArray converted;
		private ReceiptCallback callback;

		LabelPrintTask(String address, JsonArray data, ReceiptCallback callback) {
			this.address = address;
			this.data = data;
			this.callback = callback;
			this.converted = new JsonArray();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// A return inside the try still runs the finally block, so a failed connect is
				// followed by disconnect as well.
				if (!connect(address)) {
					return "\u8fde\u63a5\u6253\u5370\u673a\u5931\u8d25,\u8bf7\u68c0\u67e5\u5e76\u91cd\u8bd5";
				}
				for (int i = 0; i < data.size(); i++) {
					JsonObject cmd = data.getJsonObject(i);
					// Each label entry gets its own ReceiptBuilder, and buildOrderReceipt yields a
					// list of byte[] chunks that are written and flushed one by one.
					JsonArray dataToPrint = new ReceiptBuilder(cmd)
							.buildOrderReceipt();
					for (int k = 0; k < dataToPrint.size(); k++) {
						outputStream.write((byte[]) dataToPrint.get(k));
						outputStream.flush();
					}

					// Three labels sleep 3 × 500 + 1000 = 2500 ms in this method, plus the 500 ms
					// that disconnect waits.
					Thread.sleep(500);
				}
				Thread.sleep(1000);

			} catch (Exception e) {
				// Any exception ends the whole job, including one thrown by getRemoteDevice inside
				// connect, and its message is appended to the error text.
				printing.set(false);
				e.printStackTrace();
				return "\u6253\u5370\u51fa\u9519\u4e86:" + e.getMessage();
			} finally {
				disconnect();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Clears the flag again on the UI thread; disconnect has already cleared it on the
			// worker thread.
			printing.set(false);
			if (result != null) {
				callback.onMessage(result.toString());
			} else {
				JsonArray emptyResult = emptyResult(data);
				callback.onReceipt(emptyResult);
			}
		}
	}

	/**
	 * Returns a new empty array whatever data holds, so every successful job reports an empty
	 * array.
	 */
	private JsonArray emptyResult(JsonArray data) {
		return new JsonArray();
	}

	private class OrderPrintTask extends AsyncTask<Object, Object, Object> {
		private String address;
		private JsonArray data;
		private ReceiptCallback callback;

		OrderPrintTask(String address, JsonArray data, ReceiptCallback callback) {
			this.address = address;
			this.data = data;
			this.callback = callback;
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {

				if (!connect(address)) {
					return "\u8fde\u63a5\u6253\u5370\u673a\u5931\u8d25,\u8bf7\u68c0\u67e5\u5e76\u91cd\u8bd5";
				}

				for (int i = 0; i < data.size(); i++) {
					JsonObject cmd = data.getJsonObject(i);
					// Order entries go through Receipt.buildPrintJob, and each chunk is followed
					// by a 100 ms pause: an order of five chunks sleeps 5 × 100 + 1000 = 1500 ms.
					JsonArray dataToPrint = new Receipt(cmd).buildPrintJob();
					for (int k = 0; k < dataToPrint.size(); k++) {
						byte[] bytes = (byte[]) dataToPrint.get(k);
						outputStream.write(bytes);
						outputStream.flush();
						Thread.sleep(100);
					}

					Thread.sleep(1000);
				}

			} catch (Exception e) {
				// This catch leaves the flag alone; disconnect in the finally block and
				// onPostExecute clear it.
				e.printStackTrace();
				return "\u6253\u5370\u51fa\u9519\u4e86:" + e.getMessage();
			} finally {
				disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			printing.set(false);
			if (result != null) {
				callback.onMessage(result.toString());
			} else {
				JsonArray emptyResult = emptyResult(data);
				callback.onReceipt(emptyResult);
			}
		}
	}

	// Opens an RFCOMM connection to the printer, trying up to two times
	private boolean connect(String address) {
		boolean connected = false;

		// getDefaultAdapter returns null on a device without Bluetooth, and getRemoteDevice throws
		// IllegalArgumentException for a malformed address. Both happen outside the retry's try,
		// so they reach the task's catch.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(address);

		BluetoothSocket socketTmp;

		// i counts down 2, 1, giving two attempts. A failed attempt calls disconnect, which also
		// sleeps 500 ms and clears the printing flag, before the retry.
		for (int i = 2; i > 0; i--) {
			try {
				socketTmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				// A null socket ends the attempts at once, and connect returns false.
				if (socketTmp == null) {
					break;
				}
				this.socket = socketTmp;
				this.socket.connect();
				// The streams are taken only after the socket reports it is connected; otherwise
				// the loop makes its next attempt with a new socket.
				if (this.socket.isConnected()) {
					inputStream = this.socket.getInputStream();
					outputStream = this.socket.getOutputStream();

					connected = true;
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				disconnect();
			}
		}
		return connected;
	}

	/**
	 * Waits 500 ms before flushing and closing. Fields are nulled, so a second call does nothing.
	 * An exception is logged, and the socket, with its streams, is closed all the same.
	 */
	private void disconnect() {
		// Cleared first, so the flag is already false by the time the task's onPostExecute runs.
		printing.set(false);
		try {
			Thread.sleep(500);
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
			inputStream = null;
			outputStream = null;
		}
	}
}
