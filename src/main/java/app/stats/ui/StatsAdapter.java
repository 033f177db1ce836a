/*
 * Feeds an AdapterView list of traffic statistics from one untyped item list and picks a row
 * layout from each item's runtime class. String items become section headers, a DebugTotals item
 * becomes the totals grid, and TrafficStats2 items become account or domain rows. getItemViewType
 * maps an item to a RowType code, getView turns that code back into a RowType and fills the
 * matching layout, and getViewTypeCount reports the four codes so recycled views are only handed
 * back for rows of the same type. The caller must assign context and fill items before the first
 * bind, because the constructor sets neither. cachePercent is shared adapter state that each
 * account-row bind overwrites.
 */
package app.stats.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.stats3.DebugTotals;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.core.TextUtils2;
import app.core.TrafficStats2;
import app.stats.StatsReportBuilder;

import app.resources3.IdRes;
import app.resources3.LayoutRes;

public class StatsAdapter extends BaseAdapter {

    /**
     * Used only to obtain a LayoutInflater in getView; it is public and not set by the
     * constructor, so it must be assigned before any row is inflated.
     */
    public Context context;
    /**
     * Mixed list of String, DebugTotals and TrafficStats2 items; the constructor starts it empty,
     * and getCount reports zero rows if it is set to null.
     */
    public List items;

    /**
     * The codes double as the list's view-type values, so they must stay 0..3 with no gaps:
     * getViewTypeCount returns values().length and view types must be below that count.
     */
    public enum RowType {

        HEADER(0), ACCOUNT_ROW(1), DOMAIN_ROW(2), TOTAL_ROW(3);

        public final int code;

        private RowType(int code_) {
            code = code_;
        }

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static RowType[] all() {
            return new RowType[] {
                HEADER, ACCOUNT_ROW, DOMAIN_ROW, TOTAL_ROW
            };
        }

        /**
         * Linear scan over the constants; returns null when no constant carries the given code.
         */
        public static RowType fromCode(int code_) {
            for (RowType r : RowType.values()) {
                if (r.getCode() == code_) {
                    return r;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }
    }

    public static class ViewHolder {
        public TextView titleView;
        public TextView line1View;
        public TextView line2View;
        public TextView line3View;
        public TextView line4View;
    }

    /**
     * Always one decimal digit with thousands grouping, so 1234.56 prints as 1,234.6.
     */
    public final DecimalFormat speedupFormat = new DecimalFormat("#,##0.0");
    /**
     * No digits are forced, so the whole-number cachePercent 42 prints as 42.
     */
    public final DecimalFormat percentFormat = new DecimalFormat("###.##");
    /**
     * Rounded cache percentage of the account row most recently bound; it is written in getView
     * just before line1 formats it.
     */
    public long cachePercent = 0L;

    public StatsAdapter() {
        super();
        items = new ArrayList();
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The order of the instanceof checks decides the row type; an item of none of these
        // classes falls through to the superclass value.
        Object item = items.get(position);
        if (item instanceof String) {
            return RowType.HEADER.getCode();
        } else if (item instanceof DebugTotals) {
            return RowType.TOTAL_ROW.getCode();
        } else if (item instanceof TrafficStats2) {
            TrafficStats2 ts = (TrafficStats2) item;
            // An account row is chosen only when getType() returns the same reference as the "(a)
            // " literal, because == compares references; every other TrafficStats2 item becomes a
            // domain row.
            if (ts.getType() == "(a) ") {
                return RowType.ACCOUNT_ROW.getCode();
            } else {
                return RowType.DOMAIN_ROW.getCode();
            }
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        // The switch below needs a non-null RowType, so every code returned by getItemViewType
        // must be one that fromCode knows.
        RowType itemViewType = RowType.fromCode(getItemViewType(position));

        switch (itemViewType) {

            case TOTAL_ROW: {
                // The totals row is inflated once and then refilled on every bind
                if (row == null) {
                    LayoutInflater inflater  = LayoutInflater.from(context);
                    row = inflater.inflate(LayoutRes.debug_totals_row, parent, false);
                }
                DebugTotals totals = (DebugTotals) items.get(position);
                final int count = (((ViewGroup) row).getChildCount());
                // Each id is looked up in the row and filled by the matching branch below; the
                // video savings title id has no branch, so that view keeps the text from its
                // layout.
                final int[] ids = new int[] {
                        IdRes.textView10,
                        IdRes.textView11,
                        IdRes.textView12,
                        IdRes.textView20,
                        IdRes.textView21,
                        IdRes.textView30,
                        IdRes.textView31,
                        IdRes.textView40,
                        IdRes.textView41,
                        IdRes.textView50,
                        IdRes.textView51,
                        IdRes.textView60,
                        IdRes.textView61,
                        IdRes.textView70,
                        IdRes.textView71,
                        IdRes.textView80,
                        IdRes.textView81,
                        IdRes.textView90,
                        IdRes.textView91,
                        IdRes.debug_totals_row_video_savings_title,
                        IdRes.debug_totals_row_video_savings_requests_throttled,
                        IdRes.debug_totals_row_video_savings_bytes_saved,
                };
                // Totals rows carry no view holder, so every bind repeats findViewById for each
                // id.
                for (int i = 0; i < ids.length; i++) {
                    int viewId = ids[i];
                    TextView textView = (TextView) row.findViewById(viewId);
                    if (viewId == IdRes.textView10) {
                        textView.setText(totals.totalCount + " total");
                    } else if (viewId == IdRes.textView11) {
                        textView.setText(totals.activeCount + " active");
                    } else if (viewId == IdRes.textView12) {
                        textView.setText(totals.fileCount + " files");
                    } else if (viewId == IdRes.textView20) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.httpBytes, true) + " http");
                    } else if (viewId == IdRes.textView21) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.httpsBytes, true) + " https");
                    } else if (viewId == IdRes.textView30) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.totalBytes, true) + " total");
                    } else if (viewId == IdRes.textView31) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.cachedBytes, true) + " from cache");
                    } else if (viewId == IdRes.textView40) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.httpTotalBytes, true) + " total");
                    } else if (viewId == IdRes.textView41) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.httpCachedBytes, true) + " from cache");
                    } else if (viewId == IdRes.textView50) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.httpsTotalBytes, true) + " total");
                    } else if (viewId == IdRes.textView51) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.httpsCachedBytes, true) + " from cache");
                    } else if (viewId == IdRes.textView60) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.servedFromNetworkBytes, true) + " from network");
                    } else if (viewId == IdRes.textView61) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.servedFromCacheBytes, true) + " from cache");
                    } else if (viewId == IdRes.textView70) {
                        textView.setText(totals.connectionCount + " count");
                    } else if (viewId == IdRes.textView71) {
                        long theDuration = totals.connectionDuration;
                        textView.setText(TextUtils2.formatDuration(theDuration) + " duration");
                    } else if (viewId == IdRes.textView80) {
                        textView.setText(totals.requestCount + " count");
                    } else if (viewId == IdRes.textView81) {
                        textView.setText(totals.cachedRequestCount + " from cache");
                    } else if (viewId == IdRes.textView90) {
                        // Shows the size before and after compression side by side, each formatted
                        // by formatBytes.
                        textView.setText(StatsReportBuilder.formatBytes(totals.originalBytes, true) + " -> " + StatsReportBuilder.formatBytes(totals.compressedBytes, true));
                    } else if (viewId == IdRes.textView91) {
                        // The savings are the plain difference, so originalBytes 1000 and
                        // compressedBytes 400 pass 600 to formatBytes; the value is negative if
                        // compressedBytes is larger.
                        textView.setText(StatsReportBuilder.formatBytes(totals.originalBytes - totals.compressedBytes, true) + " savings");
                    } else if (viewId == IdRes.debug_totals_row_video_savings_requests_throttled) {
                        textView.setText(totals.throttledRequests + " requests");
                    } else if (viewId == IdRes.debug_totals_row_video_savings_bytes_saved) {
                        textView.setText(StatsReportBuilder.formatBytes(totals.videoBytesSaved, true) + " saved");
                    }
                }
                break;
            }
            // Header rows ignore convertView and inflate a new view with a new holder on every
            // bind, so text size set for one title never carries over to another.
            case HEADER: {
                LayoutInflater inflater  = LayoutInflater.from(context);
                row = inflater.inflate(LayoutRes.list_header, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) row.findViewById(IdRes.header_text_view);
                row.setTag(viewHolder);
                ViewHolder holder = (ViewHolder) row.getTag();
                String theTitle = (String) getItem(position);
                // The three section titles, matched without regard to case, get 30sp text; any
                // other title keeps the size from the layout.
                if (theTitle.equalsIgnoreCase("App Statistics") ||
                    theTitle.equalsIgnoreCase("Totals") ||
                    theTitle.equalsIgnoreCase("Cached Domains")) {
                    holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                }
                holder.titleView.setText(theTitle);
                break;
            }
            // The holder is built only when a view is inflated; a recycled view comes from the
            // same view type, so its tag is already a ViewHolder with all five text views.
            case ACCOUNT_ROW: {
                if (row == null) {
                    LayoutInflater inflater  = LayoutInflater.from(context);
                    row = inflater.inflate(LayoutRes.list_domain_item, parent, false);

                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.titleView = (TextView) row.findViewById(IdRes.domain_text_view);
                    viewHolder.line1View = (TextView) row.findViewById(IdRes.debug_domain_textview_supplemental1);
                    viewHolder.line2View = (TextView) row.findViewById(IdRes.debug_domain_textview_supplemental2);
                    viewHolder.line3View = (TextView) row.findViewById(IdRes.debug_domain_textview_supplemental3);
                    viewHolder.line4View = (TextView) row.findViewById(IdRes.debug_domain_textview_supplemental4);
                    row.setTag(viewHolder);
                }

                ViewHolder holder = (ViewHolder) row.getTag();
                TrafficStats2 account = (TrafficStats2) items.get(position);
                holder.titleView.setText(account.getLabel());

                // Both speeds turn millisecond totals into seconds and fall back to 0.0 on a zero
                // denominator; for example txBytes 10000, uptime 4000 and jitterTotal 2000 give
                // 6000 / 2.0 = 3000, while rttTotal 5000 gives 10000 / 5.0 = 2000, so the speedup
                // printed below is 2000 / 3000, shown as 0.7X.
                double savedSpeed = account.getJitterTotal() > 0L ? (account.getTxBytes() - account.getUptime()) / (account.getJitterTotal() / 1000.0) : 0.0;
                double totalSpeed = account.getRttTotal() > 0L ? account.getTxBytes() / (account.getRttTotal() / 1000.0) : 0.0;

                // A zero on either side leaves 0, which also keeps the division off a zero
                // txBytes.
                if (account.getUptime() > 0L && account.getTxBytes() > 0L) {
                    // Adding 0.5 before the long cast rounds half up: uptime 4000 of txBytes 10000
                    // gives 40.0 + 0.5, cast to 40, while 1 of 3 gives 33.33 + 0.5, cast to 33.
                    cachePercent = (long) (((account.getUptime() * 100.0) / account.getTxBytes()) + 0.5);
                } else {
                    cachePercent = 0L;
                }

                // Set on every bind, so the fourth line shows whatever visibility the view had
                // from its layout or an earlier bind.
                holder.line4View.setVisibility(TextView.VISIBLE);

                holder.line1View.setText("Bytes: " + StatsReportBuilder.formatBytes(account.getUptime(), true) + " cache " + StatsReportBuilder.formatBytes(account.getTxBytes(), true) + " total (" + percentFormat.format(cachePercent) + "%)");
                // The speedup is the ratio of the two speeds computed above, or 0.0 when the saved
                // speed is zero.
                holder.line2View.setText("Speedup: " + speedupFormat.format(savedSpeed != 0.0 ? totalSpeed / savedSpeed : 0.0) + "X");
                holder.line3View.setText("Cache: " + account.getAttempts() + " items " + StatsReportBuilder.formatBytes(account.getCachedBytes(), true));
                holder.line4View.setText("Dups: " + account.getAverageRate() + " items " + StatsReportBuilder.formatBytes(account.getPeakRate(), true));
                break;
            }
            // Uses the same layout as account rows but is a separate view type, so recycled domain
            // rows only ever come from other domain rows.
            case DOMAIN_ROW: {
                if (row == null) {
                    LayoutInflater inflater  = LayoutInflater.from(context);
                    row = inflater.inflate(LayoutRes.list_domain_item, parent, false);

                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.titleView = (TextView) row.findViewById(IdRes.domain_text_view);
                    viewHolder.line1View = (TextView) row.findViewById(IdRes.debug_domain_textview_supplemental1);
                    viewHolder.line2View = (TextView) row.findViewById(IdRes.debug_domain_textview_supplemental2);
                    viewHolder.line3View = (TextView) row.findViewById(IdRes.debug_domain_textview_supplemental3);
                    viewHolder.line4View = (TextView) row.findViewById(IdRes.debug_domain_textview_supplemental4);
                    row.setTag(viewHolder);
                }

                ViewHolder holder = (ViewHolder) row.getTag();
                TrafficStats2 category = (TrafficStats2) items.get(position);
                holder.titleView.setText(category.getCategory());

                // line1 grows from one line to three: the compressed block is appended only when
                // getActiveMillis() is above zero, and the video block only when getConnectedAt()
                // is above zero.
                String line1 = "Bytes: " + StatsReportBuilder.formatBytes(category.getDownloadBytes(), true) + " total " + StatsReportBuilder.formatBytes(category.getUptime(), true) + " from cache";
                if (category.getActiveMillis() > 0L) {
                    line1 += "\nCompressed: " + StatsReportBuilder.formatBytes(category.getScore(), true) + " actual " + StatsReportBuilder.formatBytes(category.getActiveMillis(), true) + " orig " + category.getBytesPerSecond() + " reqs " + category.getPauseMillis() + " larger";
                }
                if (category.getConnectedAt() > 0L) {
                    line1 += "\nVideo: " + category.getSessionCount() + " reqs " + StatsReportBuilder.formatBytes(category.getConnectedAt(), true) + " saved";
                }
                holder.line1View.setText(line1);

                String line2 = "Cacheable: " + StatsReportBuilder.formatBytes(category.getLatency(), true) + " total " + StatsReportBuilder.formatBytes(category.getDuration(), true) + " tracked " + StatsReportBuilder.formatBytes(category.getPeakUsage(), true) + " repeat";
                holder.line2View.setText(line2);

                // The connection time shown is getErrorCount() passed through formatDuration.
                String line3 = "Connections: " + category.getSuccessCount() + " for " + TextUtils2.formatDuration(category.getErrorCount());
                holder.line3View.setText(line3);

                // The embedded newline splits this text over two lines, request counts first and
                // the http and https byte totals second.
                String line4 = "Requests: " + category.getFailureCount() + " total " + category.getLostBytes() + " from cache\nEncrypted: " + StatsReportBuilder.formatBytes(category.getDataBytes(), true) + " http " + StatsReportBuilder.formatBytes(category.getRxBytes(), true) + " https ";
                holder.line4View.setText(line4);
                break;
            }
        }

        // Each branch inflates a view when row is null, so row is non-null after any of the four
        // cases and convertView is only the fallback.
        return (row != null) ? row : convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Four types, one per RowType constant.
        return StatsAdapter.RowType.values().length;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
