package com.velledex.cacheengine.app.main.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Base Fragment shared by other Fragments.
 */
public abstract class BaseFragment extends Fragment {

  /**
   * Fragment base with validity checks that guard UI work against detached fragments and finishing
   * or destroyed activities.
   */
  public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(BaseFragment.class.getSimpleName());

  /**
   * Checks if a native Fragment is non-null, added, not detached and has a live Activity.
   *
   * @return boolean value of Fragment validity status
   */
  public static boolean isNativeFragmentValid(android.app.Fragment fragment) {
    // Short-circuit order matters: getActivity() is only dereferenced after it has been checked
    // for null.
    return fragment != null
        && fragment.isAdded()
        && !fragment.isDetached()
        && fragment.getActivity() != null
        && !fragment.getActivity().isFinishing()
        && !fragment.getActivity().isDestroyed();
  }

  /**
   * Checks if a Fragment is non-null, added, not detached and has a live Activity.
   *
   * @return boolean value of Fragment validity status
   */
  public static boolean isFragmentValid(Fragment fragment) {
    return fragment != null
        && fragment.isAdded()
        && !fragment.isDetached()
        && fragment.getContext() != null
        && fragment.getActivity() != null
        && !fragment.getActivity().isFinishing()
        && !fragment.getActivity().isDestroyed();
  }

  /**
   * Runs the specified action on the UI thread if the Activity is still alive.
   *
   * @param runnable the action to run on the UI thread
   */
  public void runOnUiThreadIfValid(final Runnable runnable) {
    Activity activity = getActivity();
    // Drops the runnable when the Activity is gone or closing instead of posting it to a dying
    // Activity.
    if (activity != null && !activity.isFinishing() && !getActivity().isDestroyed()) {
      activity.runOnUiThread(runnable);
    }
  }

  /**
   * Invalidates the menu.
   */
  public void invalidateMenuIfValid() {
    // Skipping this check would make getActivity() possibly null below.
    if (!isValid()) {
      return;
    }
    getActivity().invalidateOptionsMenu();
  }

  /**
   * Invokes {@link BaseActivity#finishCompletely(Activity)}.
   */
  public void finishCompletely() {
    LOGGER.error("finishCompletely() class={}", getClass().getSimpleName());
    // Runs even when getActivity() is null.
    BaseActivity.finishCompletely(getActivity());
  }

  public boolean isValid() {
    return BaseFragment.isFragmentValid(this);
  }
}
