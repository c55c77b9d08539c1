/*
 * Loads asset fonts once and keeps them in a process-wide cache, and provides a span that applies
 * a cached font when text is measured and when it is drawn. The remaining helpers show strings in
 * a TextView with some parts scaled to 0.75 size. Digits and '/' count as non-text characters, and
 * every other character counts as text.
 */
package com.valvavan.skydroid.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import java.util.Hashtable;

public class TypeFaces {
  private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

  public static Typeface loadTypeface(Context context, String assetPath) {
    // Holding the cache lock across both the check and the create means two threads asking for the
    // same path create only one Typeface.
    synchronized (cache) {
      if (!cache.containsKey(assetPath)) {
        Typeface t = Typeface.createFromAsset(context.getAssets(), assetPath);
        cache.put(assetPath, t);
      }
      return cache.get(assetPath);
    }
  }

  public static class TypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;

    public TypefaceSpan(Context context, String typefaceName) {
      typeface = TypeFaces.loadTypeface(context, typefaceName);
    }


    @Override
    public void updateMeasureState(TextPaint p) {
      p.setTypeface(typeface);

      // Measure state and draw state get the same typeface and subpixel flag, so the widths used
      // for layout match the glyphs that are drawn.
      p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
      tp.setTypeface(typeface);

      tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }

  public static void setSuffixSmall(TextView textView, String str, int count) {
    Spannable spannable = new SpannableString(str);
    // count is the number of trailing characters to shrink. For "12 km" with count 3, the span
    // covers 2 to 5, which is " km".
    spannable.setSpan(new RelativeSizeSpan(0.75f), spannable.length() - count, spannable.length(), 0);
    textView.setText(spannable, TextView.BufferType.SPANNABLE);
  }

  public static void setSmallRange(TextView textView, String str, int start, int end) {
    Spannable spannable = new SpannableString(str);
    spannable.setSpan(new RelativeSizeSpan(0.75f), start, end, 0);
    textView.setText(spannable, TextView.BufferType.SPANNABLE);
  }


  public static void setTrailingSmall(TextView textView, String str) {
    if (str == null || str.length() == 0) {
      textView.setText("");
    } else {
      int count = 0;
      for (int i = str.length() - 1; i >= 0; i--) {
        char c = str.charAt(i);
        if (isTextChar(c)) {
          count++;
        } else {
          break;
        }
      }
      // For "42MB" the loop counts 2 trailing text characters, so "MB" is shrunk. For "abc" the
      // count equals the length, so the string is set unscaled.
      if (count == str.length()) {
        textView.setText(str);
      } else {
        setSuffixSmall(textView, str, count);
      }
    }
  }


  public static void setSmallSegments(TextView textView, String str) {
    if (str == null || str.length() == 0) {
      textView.setText("");
    } else {
      Spannable spannable = new SpannableString(str);
      int start = 0;
      int end = 0;
      // end scans forward, and each digit or '/' closes the current run of text characters, with
      // the next run starting just after it. For "1ab2c" this shrinks "ab" (1 to 3) inside the
      // loop and "c" (4 to 5) in the check after the loop.
      while (start < spannable.length() && end < spannable.length()) {
        char c = str.charAt(end);
        if (!isTextChar(c)) {
          if (end > start) {
            spannable.setSpan(new RelativeSizeSpan(0.75f), start, end, 0);
            start = end + 1;
          } else {
            start++;
          }
        }
        end++;
      }
      if (end > start)
        spannable.setSpan(new RelativeSizeSpan(0.75f), start, end, 0);

      textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }
  }

  public static int leadingLength(String title) {
    int count = 0;
    for (int i = 0; i < title.length(); i++) {
      char c = title.charAt(i);
      if (!isTextChar(c)) {
        count++;
      } else {
        break;
      }
    }
    // Counts the leading digits and slashes, so "12/3 x" gives 4. A string that starts with a text
    // character gives its full length, so "abc" gives 3.
    return count == 0 ? title.length() : count;
  }

  public static boolean isTextChar(char c) {
    return !Character.isDigit(c) && c != '/';
  }
}
