package settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velledex.cacheengine.R;

/** The views of the global row of the settings list (layout item_setting_global): the switch of all protection. */
public class GlobalViewHolder {
    public final TextView name;
    public final CompoundButton toggle;

    public GlobalViewHolder(View row) {
        name = row.findViewById(R.id.setting_global_name);
        toggle = row.findViewById(R.id.setting_global_switch);
    }
}
