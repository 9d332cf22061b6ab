/*
 * Bottom-sheet dialog that lets the user pick a month and a year from two grids and writes the
 * choice into the linked ExpirationDateEditText as a two-digit month followed by a four-digit
 * year. create picks a light or dark style and sets theme and editText, which onCreate needs, so
 * the dialog must be built through it. Each grid tap records its index, rewrites the field text
 * and disables the entries in the other grid that would form a month before the current one. show
 * waits briefly and shows only if the field still has focus. A press outside the dialog closes it
 * and passes the tap on to the view underneath.
 */
package com.torsania.khenshin.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.torsania.khenshin.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ExpirationDateDialog extends Dialog implements DialogInterface.OnShowListener {

	/**
	 * These are zero-padded two-character labels, and updateSelectionText writes them straight
	 * into the field text.
	 */
	private static final List<String> months = Arrays.asList("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12");
	
	/**
	 * This month is 1-based because Calendar.MONTH is 0-based, so it compares directly with the
	 * parsed month labels.
	 */
	private final int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
	private final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * onCreate fills this list with four-digit years starting at the current one, so index 0 is
	 * always the current year, which the month listener relies on.
	 */
	private final List<String> years = new ArrayList<String>();

	private ExpirationDateDialogTheme theme;
	private ExpirationDateEditText editText;
	
	/**
	 * The grid listeners set these flags and onShow clears them, so both grids must be tapped
	 * during the current showing before focus moves on.
	 */
	private boolean monthSelected;
	private boolean yearSelected;
	/**
	 * A value of -1 means nothing is chosen, and updateSelectionText pads with spaces in that
	 * case.
	 */
	private int selectedMonthIndex = -1;
	private int selectedYearIndex = -1;

	private int animationDuration;
	
	private GridView yearGridView;

	protected ExpirationDateDialog(Context context) {
		super(context);
	}

	protected ExpirationDateDialog(Context context, int theme) {
		super(context, theme);
	}

	protected ExpirationDateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	/**
	 * The owner activity is read again in show and onTouchEvent.
	 */
	public static ExpirationDateDialog create(final Activity activity, final ExpirationDateEditText editText) {
		ExpirationDateDialogTheme theme = ExpirationDateDialogTheme.detectTheme(activity);
		ExpirationDateDialog dialog;
		if (theme == ExpirationDateDialogTheme.LIGHT) {
			dialog = new ExpirationDateDialog(activity, R.style.khenshin_expiration_date_dialog_light);
		} else {
			dialog = new ExpirationDateDialog(activity, R.style.khenshin_expiration_date_dialog_dark);
		}
		
		dialog.setOwnerActivity(activity);
		dialog.theme = theme;
		dialog.editText = editText;
		
		return dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.khenshin_expiration_date_sheet);
		
		// This value is reused as the delay before showing the dialog and before opening the
		// keyboard.
		animationDuration = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		
		// The window is full width, only as tall as its content, pinned to the bottom and
		// transparent, so the inflated layout supplies the visible sheet.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setOnShowListener(this);

		// With current year Y, this adds Y through Y+19.
		for (int i = 0; i < 20; i++) {
			years.add(Integer.toString(currentYear + i));
		}
		
		final ExpirationDateItemAdapter monthsAdapter = new ExpirationDateItemAdapter(getContext(), theme, months);
		final ExpirationDateItemAdapter yearsAdapter = new ExpirationDateItemAdapter(getContext(), theme, years);

		GridView monthGridView = (GridView) findViewById(R.id.khenshin_expiration_month_grid_view);
		monthGridView.setAdapter(monthsAdapter);
		monthsAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				monthSelected = true;
				selectedMonthIndex = position;
				updateSelectionText();

				// A month earlier than now is only valid in a later year, so the current year at
				// index 0 is disabled. For example, with current month 6, tapping 03 disables
				// index 0.
				if (Integer.parseInt(months.get(position)) < currentMonth) {
					yearsAdapter.setDisabled(Collections.singletonList(0));
				} else {
					yearsAdapter.setDisabled(new ArrayList<Integer>());
				}
			}
		});
		
		yearGridView = (GridView) findViewById(R.id.khenshin_expiration_year_grid_view);
		yearGridView.setAdapter(yearsAdapter);
		yearsAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				yearSelected = true;
				selectedYearIndex = position;
				updateSelectionText();

				// Picking the current year disables every earlier month. With current month 4,
				// that is indexes 0 to 2, which are 01 to 03.
				if (Integer.parseInt(years.get(position)) == currentYear) {
					List<Integer> disabled = new ArrayList<Integer>();
					
					for (int i = 0; i < months.size(); i++) {
						if (Integer.parseInt(months.get(i)) < currentMonth) {
							disabled.add(i);
						}
					}

					monthsAdapter.setDisabled(disabled);
				} else {
					monthsAdapter.setDisabled(new ArrayList<Integer>());
				}
			}
		});
		
		// This preselects what the field already holds. A value missing from the list leaves the
		// index at -1.
		selectedMonthIndex = months.indexOf(editText.getMonth());
		if (selectedMonthIndex >= 0) {
			monthsAdapter.setSelected(selectedMonthIndex);
		}
		
		selectedYearIndex = years.indexOf(editText.getYear());
		if (selectedYearIndex >= 0) {
			yearsAdapter.setSelected(selectedYearIndex);
		}
	}
	
	@Override
	public void show() {
		// The real show is deferred and skipped if the field has lost focus or the activity is
		// finishing by then. Unless onCreate has already run, animationDuration is still 0 here,
		// so the delay is effectively none.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				Activity ownerActivity = getOwnerActivity();
				
				if (editText.isFocused() && ownerActivity != null && !ownerActivity.isFinishing()) {
					ExpirationDateDialog.super.show();
				}
			}
		}, animationDuration);
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		// Index 0 is visible at the top already, so only a later preselected year needs scrolling.
		if (selectedYearIndex > 0) {
			yearGridView.smoothScrollToPosition(selectedYearIndex);
		}
		
		// Picks from an earlier showing must not count, so only fresh taps on both grids trigger
		// the focus move.
		monthSelected = false;
		yearSelected = false;
	}

	private void updateSelectionText() {
		// Blanks keep the text layout fixed: a missing month becomes two spaces and a missing year
		// four spaces, so picking only 07 gives 07 followed by four spaces.
		CharSequence monthText = selectedMonthIndex == -1 ? "  " : months.get(selectedMonthIndex);
		
		CharSequence yearText;
		if (selectedYearIndex == -1) {
			yearText = monthText + "    ";
		} else {
			yearText = monthText + years.get(selectedYearIndex);
		}
		
		editText.setText(yearText);
		
		// Once both grids have been tapped in this showing, focus moves to the next view, and the
		// keyboard opens for it after the animation delay.
		if (monthSelected && yearSelected) {
			// move focus to the next field and open the keyboard
			
			final View nextView = editText.focusNextView();
			if (nextView != null) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(nextView, 0);
					}
				}, animationDuration);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a press that begins outside the window, allowing for touch slop, while the decor
		// view exists closes the dialog. Anything else returns false to the default handling.
		boolean shouldClose = event.getAction() == MotionEvent.ACTION_DOWN && isTouchOutside(event) && getWindow().peekDecorView() != null;
		if (!isShowing() || !shouldClose) return false;
		
		// The activity behind the dialog is hit-tested with screen coordinates to find the leaf
		// view the press landed on.
		View rootView = getOwnerActivity().getWindow().getDecorView().getRootView();
		View v = null;
		if (rootView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) rootView;
			v = findViewAt(viewGroup, (int) event.getRawX(), (int) event.getRawY());
		}

		if (v == null) {
			dismiss();
			return true;
		} else if (v == editText) {
			// Tapping the linked field again keeps the dialog open and consumes the event.
			return true;
		} else {
			dismiss();
			
			// After dismissing, the tap is replayed: an EditText gets focus and then the keyboard
			// after the delay, and a Button has its click listener run.
			if (v instanceof EditText) {
				v.requestFocus();
				final View focusTarget = v;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(focusTarget, 0);
					}
				}, animationDuration);
			} else if (v instanceof Button) {
				v.callOnClick();	
			}
			
			return true;
		}
	}
	
	/**
	 * Depth-first search for a leaf view whose on-screen bounds contain the point, where the first
	 * match in child order wins. A match found inside a nested group is accepted only if isShown
	 * is true.
	 */
	private View findViewAt(ViewGroup viewGroup, int x, int y) {
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				View foundView = findViewAt((ViewGroup) child, x, y);
				if (foundView != null && foundView.isShown()) {
					return foundView;
				}
			} else {
				int[] location = new int[2];
				child.getLocationOnScreen(location);
				Rect r = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());
				if (r.contains(x, y)) {
					return child;
				}
			}
		}
		
		return null;
	}

	/**
	 * Coordinates are relative to the dialog window. With slop 10 and width 500, x = -11 or x =
	 * 511 counts as outside, but x = -5 does not.
	 */
	private boolean isTouchOutside(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		final int slop = ViewConfiguration.get(getContext()).getScaledWindowTouchSlop();
		final View decorView = getWindow().getDecorView();
		return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop)) || (y > (decorView.getHeight() + slop));
	}

}
