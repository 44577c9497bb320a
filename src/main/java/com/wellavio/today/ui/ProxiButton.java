/*
 * A Button whose typeface comes from the ProxiView styleable's typeface attribute and is resolved
 * through ProxiTypefaceManager. Every constructor funnels into initTypeface, which skips the
 * lookup in the layout editor and when no XML attributes exist, leaving the default typeface.
 */
package com.wellavio.today.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.wellavio.today.R;

public class ProxiButton extends Button {
	public ProxiButton(Context context) {
		super(context);
		initTypeface(context, null, 0);
	}

	public ProxiButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTypeface(context, attrs, 0);
	}

	public ProxiButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTypeface(context, attrs, defStyle);
	}

	private void initTypeface(Context context, AttributeSet attrs, int defStyle) {
		// A button built in code has no attribute set, and edit mode is skipped, so both keep the
		// platform typeface.
		if (isInEditMode() || attrs == null) {
			return;
		}
		// defStyle is passed as the default style attribute, so a style given to the
		// three-argument constructor can supply the typeface too.
		TypedArray a =
				context.obtainStyledAttributes(
						attrs, R.styleable.ProxiView, defStyle, 0);
		// The typeface attribute falls back to 0 when unset.
		int typefaceValue = a.getInt(R.styleable.ProxiView_typeface, 0);
		setTypeface(ProxiTypefaceManager.obtainTypeface(context, typefaceValue));
		// Recycled only after the value has been read and applied; the TypedArray must not be used
		// after this.
		a.recycle();
	}
}
