/*
 * Process-wide cache of asset typefaces keyed by the integer typeface attribute value, so views
 * with the same value share one Typeface instead of each loading the font file from assets.
 */
package com.wellavio.today.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

public class ProxiTypefaceManager {

    private static final SparseArray<Typeface> mTypefaces = new SparseArray<Typeface>(2);

    public static Typeface obtainTypeface(Context context, int value) {
        Typeface typeface = mTypefaces.get(value);
        // Value 0 maps to the regular font and 1 to bold. Any other value makes createTypeface
        // return null, and because a stored null reads back as a miss, it is resolved again on
        // every call.
        if(typeface == null){
            typeface = createTypeface(context, value);
            mTypefaces.put(value, typeface);
        }
        return typeface;
    }

    private static Typeface createTypeface(Context context, int value){
        Typeface typeface = null;
        switch (value){
            case 0:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Reg.otf");
                break;
            case 1:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Bold.otf");
                break;
        }
        return typeface;
    }
}
