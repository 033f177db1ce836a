package app.resources3;

import com.velledex.cacheengine.R;

/**
 * Holds dimension ids as int constants, one per name, the way {@link LayoutRes} holds layout ids.
 * Each value is the generated {@code R.dimen} constant of the same name (res/values/core.xml):
 * chart margins, feature card spacing and the setup wizard's sizes.
 */
public abstract class DimenRes {
    public static final int graph_margin_top = R.dimen.graph_margin_top;
    public static final int graph_margin_top_axis = R.dimen.graph_margin_top_axis;
    public static final int graph_margin_side_axis_start = R.dimen.graph_margin_side_axis_start;
    public static final int graph_margin_side_axis_end = R.dimen.graph_margin_side_axis_end;
    public static final int graph_margin_side_no_axis = R.dimen.graph_margin_side_no_axis;
    public static final int graph_margin_bottom_vertical_labels = R.dimen.graph_margin_bottom_vertical_labels;
    public static final int graph_margin_bottom_no_labels = R.dimen.graph_margin_bottom_no_labels;
    public static final int feature_2nd_value_label_margin = R.dimen.feature_2nd_value_label_margin;
    public static final int _12ssp = R.dimen._12ssp;
    public static final int setup_wiz_button_width = R.dimen.setup_wiz_button_width;
    public static final int setup_wiz_small_margin = R.dimen.setup_wiz_small_margin;
    public static final int setup_wiz_preferences_text_size = R.dimen.setup_wiz_preferences_text_size;
    public static final int graph_xaxis_txt_large = R.dimen.graph_xaxis_txt_large;
    public static final int graph_xaxis_txt_small = R.dimen.graph_xaxis_txt_small;
}
