package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.internal.OnApplyWindowInsetsListener;
import coreview.ViewCompat;
import coreview.WindowInsetsCompat;

import materialres.Styleable;

public abstract class q_2 {

  /**
   * An interface that when implemented provides the ability to intercept WindowInsets during
   * traversal of the view tree for custom logic to manipulate.
   */
  public interface e_2 {
    /**
     * Called when insets are dispatched to the view.
     *
     * @param view the view that received the insets
     * @param insets the insets that were dispatched to this view
     * @param initialRelativePadding a copy of the view's padding captured when the listener was
     *     set, that can be used to calculate the padding that should be applied
     * @return the modified insets that this view should consume and apply in the view tree
     */
    public WindowInsetsCompat a(
        View view, WindowInsetsCompat insets, f_2 initialRelativePadding);
  }

  /**
   * A class that captures the initial relative padding of a View. When inset updates are received
   * in {@link e_2}, these values can be used to calculate any updates to the view's padding.
   */
  public static class f_2 {
    public int a;
    public int b;
    public int c;
    public int d;

    public f_2(int start, int top, int end, int bottom) {
      this.a = start;
      this.b = top;
      this.c = end;
      this.d = bottom;
    }

    public f_2(f_2 other) {
      this.a = other.a;
      this.b = other.b;
      this.c = other.c;
      this.d = other.d;
    }

    public void a(View view) {
      ViewCompat.x0(view, a, b, c, d);
    }
  }

  /**
   * Focus is requested first. Showing the soft input is posted so that it runs on a later pass of
   * the view's message queue, after the focus change.
   */
  public static void k(final View view) {
    view.requestFocus();
    view.post(
        new Runnable() {
          @Override
          public void run() {
            InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
          }
        });
  }

  /**
   * Returns a {@link PorterDuff.Mode} that corresponds to the Drawable tint mode {@code value}.
   */
  public static PorterDuff.Mode i(int value, PorterDuff.Mode defaultMode) {
    // Any value not listed here, negative ones included, yields defaultMode. For example, 14 gives
    // MULTIPLY.
    switch (value) {
      case 3:
        return PorterDuff.Mode.SRC_OVER;
      case 5:
        return PorterDuff.Mode.SRC_IN;
      case 9:
        return PorterDuff.Mode.SRC_ATOP;
      case 14:
        return PorterDuff.Mode.MULTIPLY;
      case 15:
        return PorterDuff.Mode.SCREEN;
      case 16:
        return PorterDuff.Mode.ADD;
      default:
        return defaultMode;
    }
  }

  /**
   * Converts dp to pixels using the display metrics. For example, 8 dp at density 2.0 gives 16.0.
   */
  public static float c(Context context, int dp) {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * This call enables view insets to be dispatched using a custom {@link e_2}. Which system window
   * insets are added to the view's padding is read from XML attributes.
   */
  public static void a(
      View view,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      final e_2 listener) {
    Context context = view.getContext();
    TypedArray a =
        context.obtainStyledAttributes(
            attrs, Styleable.Insets, defStyleAttr, defStyleRes);
    final boolean paddingBottomSystemWindowInsets =
        a.getBoolean(Styleable.Insets_paddingBottomSystemWindowInsets, false);
    final boolean paddingLeftSystemWindowInsets =
        a.getBoolean(Styleable.Insets_paddingLeftSystemWindowInsets, false);
    final boolean paddingRightSystemWindowInsets =
        a.getBoolean(Styleable.Insets_paddingRightSystemWindowInsets, false);
    // All three flags are read before recycling because the TypedArray must not be used
    // afterwards. A missing attribute counts as false.
    a.recycle();

    b(
        view,
        new e_2() {
          @Override
          public WindowInsetsCompat a(
              View view, WindowInsetsCompat windowInsetsCompat, f_2 initialPadding) {
            // initialPadding is a fresh copy on every dispatch, so each += starts from the
            // captured padding. For example, a captured d of 16 plus a j() of 48 gives 64 on every
            // dispatch, not a growing total.
            if (paddingBottomSystemWindowInsets) {
              initialPadding.d += windowInsetsCompat.j();
            }

            // The flags name physical sides, while a and c are the start and end fields. Under
            // RTL, left maps to c and right maps to a.
            boolean isRtl = q_2.h(view);
            if (paddingLeftSystemWindowInsets) {
              if (isRtl) {
                initialPadding.c += windowInsetsCompat.k();
              } else {
                initialPadding.a += windowInsetsCompat.k();
              }
            }
            if (paddingRightSystemWindowInsets) {
              if (isRtl) {
                initialPadding.a += windowInsetsCompat.l();
              } else {
                initialPadding.c += windowInsetsCompat.l();
              }
            }
            // Padding is applied before the listener runs, so the listener sees padding that
            // already includes the insets. Without a listener, the insets pass through unchanged.
            initialPadding.a(view);

            if (listener != null) {
              return listener.a(view, windowInsetsCompat, initialPadding);
            }
            return windowInsetsCompat;
          }
        });
  }

  /**
   * This call enables view insets to be dispatched using a custom {@link e_2}.
   */
  public static void b(
      View view, final e_2 listener) {
    // Captured once, when this method is called, so padding that the insets added later is never
    // counted as initial padding.
    final f_2 initialPadding =
        new f_2(
            ViewCompat.C(view), view.getPaddingTop(),
                ViewCompat.B(view), view.getPaddingBottom());
    ViewCompat.w0(
        view,
        new OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat a(View v, WindowInsetsCompat windowInsetsCompat) {
            // The copy keeps the captured values untouched by listeners that modify their
            // argument.
            return listener.a(v, windowInsetsCompat, new f_2(initialPadding));
          }
        });

    // Requests a dispatch so the new listener takes effect without waiting for the next inset
    // change.
    j(view);
  }

  /**
   * If the view is not yet attached, the request is deferred to attachment. The listener removes
   * itself so the request happens only once.
   */
  public static void j(View view) {
    if (ViewCompat.O(view)) {
      ViewCompat.g0(view);
    } else {
      view.addOnAttachStateChangeListener(
          new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
              v.removeOnAttachStateChangeListener(this);
              ViewCompat.g0(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
          });
    }
  }

  /**
   * Returns the content view of the root of {@code view}. Without one, returns the root view if it
   * is a {@link ViewGroup} other than {@code view}, else {@code null}.
   */
  public static ViewGroup d(View view) {
    if (view == null) {
      return null;
    }
    View rootView = view.getRootView();
    ViewGroup contentView = rootView.findViewById(android.R.id.content);
    // rootView != view stops a detached ViewGroup from being returned as its own content view.
    if (contentView == null && rootView != view && rootView instanceof ViewGroup) {
      contentView = (ViewGroup) rootView;
    }
    return contentView;
  }

  /**
   * Returns an overlay for the given view. The content view from the root is used for the
   * overlay.
   */
  public static p_2 e(View view) {
    // Yields null whenever d finds no container.
    return f(d(view));
  }

  /**
   * Returns an overlay for the given view, or null if the view is null.
   */
  public static p_2 f(View view) {
    return view == null ? null : new o_2(view);
  }

  /** Adds up {@code ViewCompat.u} over every ancestor view of {@code v}. */
  public static float g(View v) {
    // Only ancestors are summed, not v itself. The result is 0 when v has no View parent.
    float offset = 0;
    ViewParent parent = v.getParent();
    while (parent instanceof View) {
      View parentView = (View) parent;
      offset += ViewCompat.u(parentView);
      parent = parentView.getParent();
    }
    return offset;
  }

  public static boolean h(View view) {
    return ViewCompat.y(view) == View.LAYOUT_DIRECTION_RTL;
  }
}
