/*
 * Full-screen popup for picking a begin date and an end date as "yyyy-MM-dd" strings and handing
 * both to a PairCallback when confirmed. Tapping either text field records which field is being
 * edited in selectedField and opens a system DatePickerDialog, whose result is written back to
 * that field and its label. The constructor clears the dates and builds the window through
 * onRefresh; onViewClick shows the window centered and onDismiss closes it. confirm rejects a
 * begin date later than the end date with a toast; otherwise it passes both strings, which may
 * still be empty, to the callback.
 */
package com.talverix.b7shop.view.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.PairCallback;
import com.talverix.b7shop.utils.ViewEventListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerPopup implements ViewEventListener {

    private PopupWindow popupWindow;
    private RelativeLayout parentView;
    private LinearLayout contentView;
    private TextView beginText;
    private TextView endText;
    private Button confirmButton;
    private Button cancelButton;
    private PairCallback callback;
    private Context context;

    /**
     * Empty until a date is picked; confirm can pass empty strings on, because isStartAfterEnd
     * returns false when parsing fails.
     */
    private String beginDate;
    private String endDate;
    /**
     * 0 means the begin field is being edited and 1 the end field; the click listeners set it
     * before the dialog opens, and dateSetListener reads it.
     */
    private int selectedField;
    private ToastManager toaster;
    private View.OnClickListener beginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedField = 0;
            showDatePicker();
        }
    };
    private View.OnClickListener endClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedField = 1;
            showDatePicker();
        }
    };
    /**
     * Attached to the full-screen root, so a tap on the area around the content panel closes the
     * popup.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDismiss();
        }
    };
    /**
     * Consumes taps on the content panel so they do not reach the root's dismiss handler.
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirm();
        }
    };
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDismiss();
        }
    };
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, so one is added; month and day are zero-padded, so month
            // index 0 and day 5 become "-01-05".
            String dateText = year + "-" + String.format("%02d", (monthOfYear + 1)) + "-" + String.format("%02d", dayOfMonth);
            if (selectedField == 0) {
                beginDate = dateText;
                beginText.setTextColor(ContextCompat.getColor(context, R.color.color_black1));
                beginText.setText(dateText);
            } else {
                endDate = dateText;
                endText.setTextColor(ContextCompat.getColor(context, R.color.color_black1));
                endText.setText(dateText);
            }
        }
    };

    /**
     * resetDates sets the field state before onRefresh builds the views and the window.
     */
    public DatePickerPopup(final Context context) {
        this.context = context;
        resetDates();
        onRefresh();
    }

    /**
     * Has no effect until onRefresh has built the window; Gravity.CENTER with zero offsets centers
     * it in the window that holds parent.
     */
    @Override
    public void onViewClick(View parent) {
        if (popupWindow != null) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        }
    }

    @Override
    public void onDismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Each call inflates a fresh view tree, wires every listener and creates a new PopupWindow
     * that replaces the previous one in popupWindow.
     */
    @Override
    public void onRefresh() {
        toaster = ToastManager.getInstance();
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_date, null);
        final TextView title = (TextView) dialogView.findViewById(R.id.tv_title);
        title.setTextSize(AppSettings.textSize16);
        parentView = (RelativeLayout) dialogView.findViewById(R.id.parent_view);
        contentView = (LinearLayout) dialogView.findViewById(R.id.ll_content);
        beginText = (TextView) dialogView.findViewById(R.id.tv_begin);
        endText = (TextView) dialogView.findViewById(R.id.tv_end);
        confirmButton = (Button) dialogView.findViewById(R.id.btn_enter);
        cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        beginText.setTextSize(AppSettings.textSize14);
        endText.setTextSize(AppSettings.textSize14);
        cancelButton.setTextSize(AppSettings.textSize16);
        confirmButton.setTextSize(AppSettings.textSize16);

        parentView.setOnClickListener(dismissClickListener);
        contentView.setOnClickListener(contentClickListener);
        beginText.setOnClickListener(beginClickListener);
        endText.setOnClickListener(endClickListener);
        confirmButton.setOnClickListener(confirmClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

        // Match-parent size covers the screen so the root view receives taps outside the content;
        // focusable lets the back key close it.
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setContentView(dialogView);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.update();
    }

    public void setCallback(final PairCallback callback) {
        this.callback = callback;
    }

    private void resetDates() {
        beginDate = "";
        endDate = "";
        selectedField = 0;
    }

    /**
     * Returns true only when both strings parse and the start is strictly later. Equal dates,
     * empty strings and parse failures all return false, so such pairs pass confirm; a start one
     * day after the end returns true.
     */
    private boolean isStartAfterEnd(final String startDate, final String endDate) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date start = format.parse(startDate);
            Date end = format.parse(endDate);
            if (start.getTime() > end.getTime()) {
                return true;
            } else if (start.getTime() < end.getTime()) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On success the callback runs before the popup closes. The dates are not reset, so the next
     * confirm sends the same values unless they are picked again.
     */
    private void confirm() {
        if (isStartAfterEnd(beginDate, endDate)) {
            toaster.showToast(context.getString(R.string.main_select_date_err));
        } else {
            if (callback != null) {
                callback.apply(beginDate, endDate);
            }
            onDismiss();
        }
    }

    /**
     * Opens the dialog on today's date and caps selection at the end of today, so no future day
     * can be chosen.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance(); // 当前日期
        int year = calendar.get(Calendar.YEAR); // 获取年
        int month = calendar.get(Calendar.MONTH); // 获取月份，0表示1月份
        int day = calendar.get(Calendar.DAY_OF_MONTH); // 获取当前天数
        int minute = calendar.get(Calendar.MINUTE); // 获取当前分钟
        int hour = calendar.get(Calendar.HOUR_OF_DAY); // 获取当前小时
        int second = calendar.get(Calendar.SECOND); // 获取当前秒
        int millis = calendar.get(Calendar.MILLISECOND); // 获取当前毫秒数
        long timestamp = hour * 60 * 60 * 1000L + minute * 60 * 1000L + second * 1000L + millis; // 当天已过去的毫秒数
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, dateSetListener, year, month, day);
        Date date = new Date();
        DateFormat.getInstance().format(date);
        // Adds the milliseconds left in today, minus 10 ms, to now, giving a moment just before
        // next midnight; at 18:00 it adds 6 hours less 10 ms.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + (24 * 60 * 60 * 1000 - timestamp - 10));
        datePickerDialog.show();
    }
}
