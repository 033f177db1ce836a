/*
 * Binds a grid of per-app traffic cells from a list of TrafficStats2 rows, each cell showing an
 * app icon, a colour swatch, a display name and a byte figure. Every getView call inflates a new
 * cell rather than reusing convertView. The name is the installed package's label unless the
 * per-site preference is on or the provider reads UNKNOWN, and the byte figure is getTotal or
 * getTxBytes as chosen at construction.
 */
package app.stats.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import android.graphics.drawable.ColorDrawable;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TrafficStats2;

import app.resources3.IdRes;
import app.resources3.LayoutRes;

public class TopSaversAdapter extends BaseAdapter {
	public final Context context;
	public final List rows;
	public final PackageManager packageManager;
	/**
	 * Swatch colours for the first five positions, so it needs at least as many entries as there
	 * are rows, up to five.
	 */
	public final int[] colors;
	/**
	 * When true each cell shows getTotal(), otherwise getTxBytes().
	 */
	public final boolean showActualBytes;
	public final PreferenceApi settings;

	public TopSaversAdapter(Context context, PreferenceApi settings, List rows, int[] colors, boolean showActualBytes) {
		super();
		// With a null context no PackageManager is fetched, and getView then skips the icon
		// lookup.
		if (context != null) {
			this.context = context;
			this.packageManager = context.getPackageManager();
		} else {
			this.context = null;
			this.packageManager = null;
		}
		this.settings = settings;
		this.rows = rows;
		this.colors = colors;
		this.showActualBytes = showActualBytes;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View gridView = inflater.inflate(LayoutRes.top_savers_view, null);

		String address = ((TrafficStats2) rows.get(position)).getAddress();
		// A missing address or package manager, or a NameNotFoundException, leaves the icon from
		// the layout in place.
		if (address != null && packageManager != null) {
			try {
				Drawable packageIcon = packageManager.getApplicationIcon(address);
				ImageView image = (ImageView) gridView
						.findViewById(app.resources3.IdRes.app_icon);
				image.setImageDrawable(packageIcon);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		// Only the first five rows get their own colour
		if (position < 5) {
			ImageView rectangle = (ImageView) gridView
					.findViewById(IdRes.rectangle_shape);
			rectangle.setImageDrawable(new ColorDrawable(colors[position]));
		} else {
			ImageView rectangle = (ImageView) gridView
					.findViewById(IdRes.rectangle_shape);
			rectangle.setImageDrawable(new ColorDrawable(Color.GRAY));
		}

		// Upper-casing with Locale.ENGLISH keeps both the UNKNOWN check and the displayed text
		// independent of the device locale.
		String prov = ((TrafficStats2) rows.get(position)).getProvider().toUpperCase(Locale.ENGLISH);
		if (!settings.getBoolean(PrefKey.GUI_PER_SITE_SHOWING) && !prov.equalsIgnoreCase("UNKNOWN")) {
			String packageName = ((TrafficStats2) rows.get(position)).getAddress();
			// Fallback name when the package is not installed: the first space-separated token of
			// the address, so "a.b c" shows as "A.B".
			String[] split = packageName.split(" ");
			try {
				ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
				String pkgName = appInfo != null ? (String) packageManager.getApplicationLabel(appInfo) : "";
				((TextView) gridView.findViewById(IdRes.app_name)).setText(pkgName.toUpperCase(Locale.ENGLISH));
			} catch (PackageManager.NameNotFoundException e) {
				((TextView) gridView.findViewById(IdRes.app_name)).setText(split[0].toUpperCase(Locale.ENGLISH));
			}
		} else {
			((TextView) gridView.findViewById(IdRes.app_name)).setText(prov);
		}

		// Two decimal places are used when the chosen count is formatted below.
		long bytes = showActualBytes ?
				((TrafficStats2) rows.get(position)).getTotal()
				: ((TrafficStats2) rows.get(position)).getTxBytes();

		((TextView) gridView.findViewById(IdRes.bytes_saved))
				.setText(CacheFrontActivity.readableBytes(bytes, new DecimalFormat("0.00"), true));
		return gridView;
	}
}
