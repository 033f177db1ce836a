package more;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velledex.cacheengine.app.license.ThirdPartyLicenseDisplayActivity;
import com.velledex.cacheengine.app.main.base.BaseActivity;
import com.velledex.cacheengine.app.main.more.DevOptionsActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;

import app.core.PreferenceApi;
import app.resources3.StringIds;

/**
 * Content of the "More" screen ({@code MoreActivity} puts it into its container under the title
 * "More"): one row per screen the program opens from there, Help, the problem report, the
 * third-party licences and, once developer mode is unlocked (Help's tap count, a deep link), the
 * developer options.
 */
public class MoreFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        final Activity activity = getActivity();
        addRow(list, getString(StringIds.menu_help),
                v -> startActivity(new Intent(activity, HelpActivity.class)));
        addRow(list, LocalizedTextConfig.get(CustomizableStrings.reportProblem.name()),
                v -> SendSupportRequestActivity.start(activity));
        addRow(list, LocalizedTextConfig.get(CustomizableStrings.thirdPartyLicenses.name()),
                v -> startActivity(new Intent(activity, ThirdPartyLicenseDisplayActivity.class)));
        PreferenceApi flags = ((BaseActivity<?, ?>) activity).getPresenter().flags;
        if (flags != null && flags.isReady()) {
            addRow(list, getString(StringIds.pref_developer_settings),
                    v -> DevOptionsActivity.launch(activity));
        }
        return list;
    }

    private static void addRow(LinearLayout list, String title, View.OnClickListener onClick) {
        TextView row = new TextView(list.getContext());
        int padding = (int) (16 * list.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setText(title);
        row.setClickable(true);
        row.setOnClickListener(onClick);
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
