// Stand-in for whiteelephant's MonthPickerDialog (com.whiteelephant.monthpicker, served by no registry): a dialog with
// two NumberPickers, month (0 = January) and year. OK calls OnDateSetListener.onDateSet(month, year); with
// showYearOnly the month picker is hidden and the activated month is passed.
package com.whiteelephant.monthpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;

public class MonthPickerDialog {

    private final AlertDialog dialog;

    private MonthPickerDialog(Builder builder) {
        Context context = builder.context;
        NumberPicker monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        monthPicker.setValue(builder.month);
        monthPicker.setVisibility(builder.yearOnly ? View.GONE : View.VISIBLE);
        NumberPicker yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(builder.minYear);
        yearPicker.setMaxValue(builder.maxYear);
        yearPicker.setValue(builder.year);
        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.addView(monthPicker);
        pickers.addView(yearPicker);
        dialog = new AlertDialog.Builder(context)
                .setTitle(builder.title)
                .setView(pickers)
                .setPositiveButton("OK", (d, which) ->
                        builder.listener.onDateSet(monthPicker.getValue(), yearPicker.getValue()))
                .setNegativeButton("Cancel", null)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public interface OnDateSetListener {

        void onDateSet(int selectedMonth, int selectedYear);
    }

    public static class Builder {

        private final Context context;
        private final OnDateSetListener listener;
        private int year;
        private int month;
        private int minYear;
        private int maxYear;
        private String title;
        private boolean yearOnly;

        public Builder(Context context, OnDateSetListener listener, int year, int month) {
            this.context = context;
            this.listener = listener;
            this.year = year;
            this.month = month;
            minYear = year;
            maxYear = year;
        }

        public Builder setActivatedMonth(int month) {
            this.month = month;
            return this;
        }

        public Builder setActivatedYear(int year) {
            this.year = year;
            return this;
        }

        public Builder setMinYear(int minYear) {
            this.minYear = minYear;
            return this;
        }

        public Builder setMaxYear(int maxYear) {
            this.maxYear = maxYear;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder showYearOnly() {
            yearOnly = true;
            return this;
        }

        public MonthPickerDialog build() {
            return new MonthPickerDialog(this);
        }
    }
}
