/*
 * Sets text in a font from the app's assets, named as in the headerFont string (for example
 * "fonts/header.ttf"). Each font is loaded once and kept for every later span.
 */
package com.lorrolor;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

public class TypefaceSpan extends MetricAffectingSpan {
    private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    private Typeface typeface;

    public TypefaceSpan(Context context, String fontName) {
        synchronized (typefaceCache) {
            typeface = typefaceCache.get(fontName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontName);
                typefaceCache.put(fontName, typeface);
            }
        }
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
