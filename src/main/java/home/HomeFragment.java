package home;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.util.ArrayList;
import java.util.List;

import app.core.FeatureType;
import callbacks.MainListener;

/**
 * The home page of the main screen: one card per feature, in the configuration's display order.
 * Tapping a card, or moving the focus onto it (keyboard, D-pad), is reported to the main screen
 * (MainListener), which opens the feature's tab. The main screen moves the focus (next, previous,
 * a position) and scrolls to a card (deep links in home-only mode).
 */
public class HomeFragment extends Fragment {

    private MainListener listener;
    private final List<FeatureType> features = new ArrayList<>();
    private final List<View> cards = new ArrayList<>();
    private ScrollView scrollView;
    private int focusedPosition = -1;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public void setListener(MainListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);

        features.clear();
        cards.clear();
        features.addAll(MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderAsUIFeatureList());
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        for (final FeatureType feature : features) {
            TextView card = new TextView(inflater.getContext());
            card.setText(FeatureUIConfig.getFeatureTitle(feature));
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(padding, padding, padding, padding);
            card.setFocusable(true);
            card.setClickable(true);
            card.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFeatureClicked(feature, true);
                }
            });
            card.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    focusedPosition = cards.indexOf(v);
                    if (listener != null) {
                        listener.onFeatureRequestFocus(feature, false);
                    }
                }
            });
            list.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            cards.add(card);
        }
        return scrollView;
    }

    /** Focuses the card at the given position of the display order (out of range: nothing). */
    public void setFeatureFocus(int position) {
        if (position < 0 || position >= cards.size()) {
            return;
        }
        focusedPosition = position;
        cards.get(position).requestFocus();
    }

    public void focusNextFeature() {
        if (!cards.isEmpty()) {
            setFeatureFocus((focusedPosition + 1) % cards.size());
        }
    }

    public void focusPreviousFeature() {
        if (!cards.isEmpty()) {
            setFeatureFocus(focusedPosition <= 0 ? cards.size() - 1 : focusedPosition - 1);
        }
    }

    /** Scrolls the page so the card at the given position is at the top. */
    public void setFeatureCardPosition(int position) {
        if (scrollView == null || position < 0 || position >= cards.size()) {
            return;
        }
        final View card = cards.get(position);
        scrollView.post(() -> scrollView.smoothScrollTo(0, card.getTop()));
    }
}
