/*
 * Each constructor calls initTypeface after the TextView setup, so a font chosen through layout
 * attributes replaces the default. A view built in code with no attribute set keeps the default
 * typeface, which includes the one-argument constructor of subclasses such as ProxiLinkTextView.
 */
package com.wellavio.today.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.wellavio.today.R;

/**
 * TextView that applies a cached asset typeface chosen by the ProxiView typeface attribute.
 */
public class ProxiTextView extends TextView {

    public ProxiTextView(Context context) {
        super(context);
        initTypeface(context, null, 0);
    }

    public ProxiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context, attrs, 0);
    }

    public ProxiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface(context, attrs, defStyle);
    }

    private void initTypeface(Context context, AttributeSet attrs, int defStyle){
        // Skipped in the layout editor preview and when there are no attributes to read.
        if(!isInEditMode() && attrs != null){
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProxiView, defStyle, 0);
            // A missing attribute falls back to 0, the regular font in ProxiTypefaceManager.
            int value = a.getInt(R.styleable.ProxiView_typeface, 0);
            setTypeface(ProxiTypefaceManager.obtainTypeface(context, value));
            // recycle hands the TypedArray back to the system, so it must not be read after this
            // line.
            a.recycle();
        }
    }
}
