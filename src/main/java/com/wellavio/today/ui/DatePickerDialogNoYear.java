/*
 * Turns the platform date picker dialog into a month-and-day picker. It hides the year view, keeps
 * the title as "month/day" text through a string-resource format, and replaces both buttons. Both
 * constructors pass a null listener to the superclass, so the only result path is the Callback
 * that the OK button calls with the picker's year, zero-based month and day. The year is still
 * reported even though it is hidden.
 */
package com.wellavio.today.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;

import com.wellavio.today.R;

public class DatePickerDialogNoYear extends DatePickerDialog {
	private Callback mCallback;

	public DatePickerDialogNoYear(Context context, int theme, Callback callBack,
			int year, int monthOfYear, int dayOfMonth) {
		// A null date-set listener stops the superclass from reporting a date itself; the positive
		// button below does it instead.
		super(context, theme, null, year, monthOfYear, dayOfMonth);
		mCallback = callBack;
		hideYear();
		setButtons();
		// Run last so the initial title matches the preset date before the user changes anything.
		updateTitle(monthOfYear, dayOfMonth);
	}

	public DatePickerDialogNoYear(Context context, Callback callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, null, year, monthOfYear, dayOfMonth);
		mCallback = callBack;
		hideYear();
		setButtons();
		updateTitle(monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		updateTitle(month, day);
	}

	private void updateTitle(int month, int day) {
		// The month is zero-based, so it is shifted by one: monthOfYear 0 and dayOfMonth 5 pass 1
		// and 5 to the format.
		this.setTitle(String.format(getContext().getString(R.string.date_picker_dlg_title_format),
				month + 1, day));
	}

	private void setButtons() {
		this.setButton(DatePickerDialogNoYear.BUTTON_POSITIVE, getContext().getString(R.string.ok),
				new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The values are read from the picker at click time, so they reflect the
						// last scroll, not the constructor arguments.
						if (mCallback != null && which == BUTTON_POSITIVE) {
							DatePicker dp = DatePickerDialogNoYear.this.getDatePicker();
							int year = dp.getYear();
							int monthOfYear = dp.getMonth();
							int dayOfMonth = dp.getDayOfMonth();

							mCallback.onDateSet(year, monthOfYear, dayOfMonth);
						}
					}
				});
		// This listener reports nothing to the callback; as a dialog button, Cancel still closes
		// the dialog.
		this.setButton(DatePickerDialogNoYear.BUTTON_NEGATIVE, getContext().getString(R.string.cancel),
				new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mCallback != null) {
						}
					}
				});
	}

	/**
	 * hide the year in datepicker
	 */
	private void hideYear() {
		// Looks up the platform's own year view by its resource name; a layout without that id,
		// such as the calendar mode's, keeps its year.
		View year = getDatePicker().findViewById(Resources.getSystem().getIdentifier("year", "id", "android"));
		if (year != null) {
			year.setVisibility(View.GONE);
		}
	}

	public interface Callback {
		/**
		 * The values come straight from the DatePicker, so monthOfYear is zero-based (0 is
		 * January).
		 */
		void onDateSet(int year, int monthOfYear, int dayOfMonth);
	}
}
