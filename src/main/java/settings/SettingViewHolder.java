package settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velledex.cacheengine.R;

/** The views of one feature row of the settings list (layout item_setting_main): name, status and switch. */
public class SettingViewHolder {
    public final TextView name;
    public final TextView status;
    public final CompoundButton toggle;

    public SettingViewHolder(View row) {
        name = row.findViewById(R.id.setting_name);
        status = row.findViewById(R.id.setting_status);
        toggle = row.findViewById(R.id.setting_switch);
    }
}
