/*
 * Finds the first child TextView of a Toolbar whose text equals a CharSequence read from that
 * toolbar; a and c differ only in which toolbar getter supplies the text. TextUtils.equals also
 * matches two null texts, and null is returned when no child matches.
 */
package com.google.android.material.internal;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public abstract class n_2 {
  public static TextView a(Toolbar toolbar) {
    return b(toolbar, toolbar.F());
  }

  /** Returns the first child TextView of the toolbar that shows {@code text}, or null. */
  public static TextView b(Toolbar toolbar, CharSequence text) {
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      View child = toolbar.getChildAt(i);
      if (child instanceof TextView) {
        TextView textView = (TextView) child;
        if (TextUtils.equals(textView.getText(), text)) {
          return textView;
        }
      }
    }
    return null;
  }

  public static TextView c(Toolbar toolbar) {
    return b(toolbar, toolbar.G());
  }
}
