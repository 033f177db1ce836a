package setupui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.common.config.SetupStepConfig;

import java.util.ArrayList;
import java.util.List;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * A setting chosen inside a setup wizard step (Wi-Fi bonding policy, safe DNS level): one choice
 * per setting value, each shown with its description; choosing one stores its value in the
 * preference. The current value starts selected.
 */
public class PreferenceFragment2 extends Fragment {
    private static final String ARG_KEY = "prefKey";
    private static final String ARG_DESCRIPTIONS = "descriptions";
    private static final String ARG_VALUES = "values";
    private static final String ARG_TEXT_SIZE = "textSizeRes";

    /**
     * @param key the preference the choice is stored in
     * @param descriptions the choices as shown (HTML), in the order of values
     * @param values the stored value of each choice
     * @param step the wizard step showing the setting
     * @param textSizeRes dimension resource of the choices' text size
     */
    public static PreferenceFragment2 newInstance(PrefKey key, List<String> descriptions, String[] values,
                                                  SetupStepConfig step, int textSizeRes) {
        PreferenceFragment2 fragment = new PreferenceFragment2();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key.name());
        args.putStringArrayList(ARG_DESCRIPTIONS, new ArrayList<>(descriptions));
        args.putStringArray(ARG_VALUES, values);
        args.putInt(ARG_TEXT_SIZE, textSizeRes);
        fragment.setArguments(args);
        return fragment;
    }

    public PreferenceApi preferences(Context context) {
        return ((CacheComponent) ComponentProvider.INSTANCE.get(context.getApplicationContext()).getComponent())
                .getPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle args = requireArguments();
        final PrefKey key = PrefKey.valueOf(args.getString(ARG_KEY));
        List<String> descriptions = args.getStringArrayList(ARG_DESCRIPTIONS);
        final String[] values = args.getStringArray(ARG_VALUES);
        int textSizeRes = args.getInt(ARG_TEXT_SIZE);
        final PreferenceApi prefs = preferences(context);
        String current = prefs.getString(key);

        RadioGroup group = new RadioGroup(context);
        group.setOrientation(RadioGroup.VERTICAL);
        int count = Math.min(descriptions.size(), values.length);
        for (int i = 0; i < count; i++) {
            RadioButton choice = new RadioButton(context);
            choice.setId(View.generateViewId());
            choice.setText(Html.fromHtml(descriptions.get(i), Html.FROM_HTML_MODE_LEGACY));
            if (textSizeRes != 0) {
                choice.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(textSizeRes));
            }
            final String value = values[i];
            choice.setChecked(value.equals(current));
            choice.setOnClickListener(v -> prefs.setStringPref(key, value));
            group.addView(choice);
        }
        return group;
    }
}
