/*
 * Feeds a ListView from a mixed list of statistics items: String items become section headers,
 * DebugTotals items become a grid of aggregate counters, and AcctDomain items become either
 * account rows or per-domain rows depending on their type. getItemViewType sorts each item into a
 * DEBUG_VIEW_TYPES index, and getView switches on that index to inflate or reuse a layout and fill
 * it from the item. Callers own the public items list and must assign context before the list is
 * drawn, because the constructor leaves it null and every inflation uses it. Account and domain
 * rows cache their TextViews in a DomainViewHolder stored as the view's tag.
 */
package com.velledex.cacheengine.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velledex.utilities.AcctDomain;

import app.core.util.SizeFormatter;
import app.core.util.StringConstants;
import app.core.monitor.stats.DebugTotals;
import app.core.res.ResourceIds;
import app.resources3.LayoutRes;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DomainExpandingAdapter extends BaseAdapter {
    /**
     * Grouping separators and one decimal place, so a speed ratio of 1234.56 shows as "1,234.6".
     */
    public final DecimalFormat speedupFormat = new DecimalFormat("#,##0.0");
    /**
     * Up to two decimals with no grouping; because it is only given a long, it prints whole
     * numbers such as "42".
     */
    public final DecimalFormat percentFormat = new DecimalFormat("###.##");
    public List<Object> items;
    /**
     * Overwritten each time an account row is bound, so it holds the percentage of the last
     * account row drawn rather than a per-item value.
     */
    public long cacheHitPercent;
    public Context context;

    public DomainExpandingAdapter() {
        this.cacheHitPercent = 0;
        items = new ArrayList<Object>();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Follows the List contract, so a position outside the list throws
        // IndexOutOfBoundsException.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        // The item's class decides the row type; AcctDomain items are further split into account
        // and domain rows by their type string.
        Object object = items.get(position);

        if (object instanceof String) {
            result = DEBUG_VIEW_TYPES.HEADER.index();
        } else if (object instanceof DebugTotals) {
            result = DEBUG_VIEW_TYPES.TOTAL_ROW.index();
        } else if (object instanceof AcctDomain) {
            AcctDomain acctDomain = (AcctDomain) object;

            if (acctDomain.getType() == "(a) ")
                result = DEBUG_VIEW_TYPES.ACCOUNT_ROW.index();
            else
                result = DEBUG_VIEW_TYPES.DOMAIN_ROW.index();
        } else
            result = super.getItemViewType(position);

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        int viewType = getItemViewType(position);

        // The index comes straight from getItemViewType and is turned back into the enum so the
        // switch can name the four row kinds.
        switch (DEBUG_VIEW_TYPES.forIndex(viewType)) {
            // Header
            case HEADER:
                // Headers are always inflated anew.
                rowView = LayoutInflater.from(context).inflate(LayoutRes.list_header, parent, false);
                // convertView is ignored here, so each header gets its own holder and view.
                DomainViewHolder headerHolder = new DomainViewHolder();
                headerHolder.domainText = (TextView) rowView.findViewById(ResourceIds.header_text_view);
                rowView.setTag(headerHolder);

                // fill data
                DomainViewHolder holder = (DomainViewHolder) rowView.getTag();
                String head = (String) items.get(position);

                // Enlarge the text of the main headers.
                if (head.equalsIgnoreCase("App Statistics") || head.equalsIgnoreCase("Totals")
                        || head.equalsIgnoreCase("Cached Domains")) {
                    // Because header views are never recycled, this larger size cannot carry over
                    // to a header that should keep the layout's size.
                    holder.domainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                }

                holder.domainText.setText(head);
                break;
            case ACCOUNT_ROW:
                // ListView only offers a recycled view of the same type, so a non-null convertView
                // here already carries a DomainViewHolder tag.
                rowView = convertView;

                if (rowView == null) {
                    int layoutId = LayoutRes.list_domain_item;
                    LayoutInflater inflater = LayoutInflater.from(context);
                    rowView = inflater.inflate(layoutId, parent, false);
                    DomainViewHolder viewHolder = new DomainViewHolder();
                    viewHolder.domainText = (TextView) rowView.findViewById(ResourceIds.domain_text_view);
                    viewHolder.supplemental1 = (TextView) rowView.findViewById(ResourceIds.debug_domain_textview_supplemental1);
                    viewHolder.supplemental2 = (TextView) rowView.findViewById(ResourceIds.debug_domain_textview_supplemental2);
                    viewHolder.supplemental3 = (TextView) rowView.findViewById(ResourceIds.debug_domain_textview_supplemental3);
                    viewHolder.supplemental4 = (TextView) rowView.findViewById(ResourceIds.debug_domain_textview_supplemental4);
                    rowView.setTag(viewHolder);
                }

                // fill data
                holder = (DomainViewHolder) rowView.getTag();
                AcctDomain domain = (AcctDomain) items.get(position);
                holder.domainText.setText(domain.getUrl());
                double domainRequestSpeed = 0.0;
                double domainRequestOverallSpeed = 0.0;

                // Network speed counts only the bytes not served from cache, per second of network
                // time. For example, 2,000,000 bytes with 1,000,000 from cache over 4000 ms gives
                // 250,000 B/s.
                if (domain.getObjectsMillisNetwork() > 0) {
                    domainRequestSpeed = (domain.getBytes() - domain.getBytesCache())
                            / ((double) domain.getObjectsMillisNetwork() / 1000);
                }

                if (domain.getObjectsMillis() > 0) {
                    // Overall speed counts all bytes over all object time; 2,000,000 bytes over
                    // 5000 ms gives 400,000 B/s, so the speedup shown below is 400,000 / 250,000 =
                    // 1.6X.
                    domainRequestOverallSpeed = domain.getBytes() / ((double) domain.getObjectsMillis() / 1000);
                }

                if (domain.getBytesCache() > 0 && domain.getBytes() > 0) {
                    // Adding 0.5 before the cast rounds to the nearest whole percent: 2,000,000
                    // cached of 3,000,000 is 66.67, plus 0.5 gives 67.17, which truncates to 67.
                    cacheHitPercent = (long) (domain.getBytesCache() * 100.0 / domain.getBytes() + 0.5);
                } else {
                    cacheHitPercent = 0;
                }

                holder.supplemental4.setVisibility(View.VISIBLE);

                holder.supplemental1.setText("Bytes: " + SizeFormatter.formatBytes(domain.getBytesCache(), true) + " cache "
                        + SizeFormatter.formatBytes(domain.getBytes(), true) + " total (" + percentFormat.format(cacheHitPercent) + "%)");

                // When no network time was recorded, domainRequestSpeed stays 0.0, and double
                // division gives Infinity or NaN rather than throwing.
                holder.supplemental2.setText("Speedup: " + speedupFormat.format(domainRequestOverallSpeed / domainRequestSpeed) + "X");

                // The cache line shows the file count and the on-disk size of the account
                // directory.
                holder.supplemental3.setText("Cache: " + domain.getFiles() + " items " + SizeFormatter.formatBytes(domain.getAcctDirectorySize(), true));

                holder.supplemental4.setText("Dups: " + domain.getRepeatResponseTotalCount() + " items " + SizeFormatter.formatBytes(domain.getRepeatResponseTotalBytes(), true));

                break;
            case DOMAIN_ROW:
                // Domain rows use the same layout and holder as account rows but are recycled in
                // their own pool because they have a separate view type.
                rowView = convertView;

                if (rowView == null) {
                    int layoutId = LayoutRes.list_domain_item;
                    LayoutInflater inflater = LayoutInflater.from(context);
                    rowView = inflater.inflate(layoutId, parent, false);
                    DomainViewHolder viewHolder = new DomainViewHolder();
                    viewHolder.domainText = (TextView) rowView.findViewById(ResourceIds.domain_text_view);
                    viewHolder.supplemental1 = (TextView) rowView.findViewById(ResourceIds.debug_domain_textview_supplemental1);
                    viewHolder.supplemental2 = (TextView) rowView.findViewById(ResourceIds.debug_domain_textview_supplemental2);
                    viewHolder.supplemental3 = (TextView) rowView.findViewById(ResourceIds.debug_domain_textview_supplemental3);
                    viewHolder.supplemental4 = (TextView) rowView.findViewById(ResourceIds.debug_domain_textview_supplemental4);
                    rowView.setTag(viewHolder);
                }

                // fill data
                holder = (DomainViewHolder) rowView.getTag();
                domain = (AcctDomain) items.get(position);
                holder.domainText.setText(domain.getDomain());
                // The bytes text grows into several lines joined by newlines; the compression and
                // video lines are added only when their counters are above zero.
                String bytesText = "Bytes: " + SizeFormatter.formatBytes(domain.getBytesInTotal(), true) + " total "
                        + SizeFormatter.formatBytes(domain.getBytesCache(), true) + " from cache";

                // A zero original length means no compressed traffic was recorded, so the whole
                // compression line is left out.
                if (domain.getOriginalContentLengthFromNetwork() > 0) {
                    bytesText = bytesText + "\nCompressed: " + SizeFormatter.formatBytes(domain.getCompressedContentLengthFromNetwork(), true)
                            + " actual " + SizeFormatter.formatBytes(domain.getOriginalContentLengthFromNetwork(), true) + " orig "
                            + domain.getCompressedRequestsTotal() + " reqs " + domain.getCompressedRequestsLargerThanOriginal() + " larger";
                }

                if (domain.getVideoSavings() > 0) {
                    bytesText = bytesText + "\nVideo: " + domain.getRequestsThrottled() + " reqs "
                            + SizeFormatter.formatBytes(domain.getVideoSavings(), true) + " saved";
                }

                holder.supplemental1.setText(bytesText);

                holder.supplemental2.setText("Cacheable: " + SizeFormatter.formatBytes(domain.getBytesInCachable(), true) + " total "
                        + SizeFormatter.formatBytes(domain.getTrackedResourceBytes(), true) + " tracked "
                        + SizeFormatter.formatBytes(domain.getRepeatCacheableBytes(), true) + " repeat");

                holder.supplemental3.setText("Connections: " + domain.getOpenConnectionCount() + " for "
                        + StringConstants.formatDuration(domain.getOpenConnectionDuration()));

                // Non-SSL bytes are labelled http and SSL bytes https, on a second line of the
                // same TextView.
                holder.supplemental4.setText("Requests: " + domain.getRequests() + " total " + domain.getRequestsFromCache()
                        + " from cache\nEncrypted: " + SizeFormatter.formatBytes(domain.getBytesNonSSL(), true) + " http "
                        + SizeFormatter.formatBytes(domain.getBytesSSL(), true) + " https ");

                break;
            // Totals
            case TOTAL_ROW:
                // A recycled totals row is refilled below, so it shows the current numbers.
                rowView = convertView;

                if (rowView == null) {
                    // The totals layout has no holder, so each bind looks its TextViews up again
                    // by id.
                    int layoutId = LayoutRes.debug_totals_row;
                    LayoutInflater inflater = LayoutInflater.from(context);
                    rowView = inflater.inflate(layoutId, parent, false);
                }

                DebugTotals o = (DebugTotals) items.get(position);
                ViewGroup layout = (ViewGroup) rowView;
                layout.getChildCount();

                // Iterate through all of the fields and set everything.
                int[] textViewIds = new int[] { ResourceIds.textView10, ResourceIds.textView11, ResourceIds.textView12, ResourceIds.textView20, ResourceIds.textView21, ResourceIds.textView30, ResourceIds.textView31,
                        ResourceIds.textView40, ResourceIds.textView41, ResourceIds.textView50, ResourceIds.textView51, ResourceIds.textView60, ResourceIds.textView61, ResourceIds.textView70, ResourceIds.debug_totals_row_video_savings_title,
                        ResourceIds.textView71, ResourceIds.textView80, ResourceIds.textView81, ResourceIds.textView90, ResourceIds.textView91, ResourceIds.debug_totals_row_video_savings_requests_throttled,
                        ResourceIds.debug_totals_row_video_savings_bytes_saved };

                // Each id is matched against the if-chain, so a listed id with no branch is simply
                // skipped.
                for (int id : textViewIds) {
                    TextView textView = (TextView) rowView.findViewById(id);

                    if (id == ResourceIds.textView10) {
                        // Domains connected
                        textView.setText((o.domainCount) + " total");
                    } else if (id == ResourceIds.textView11) {
                        // Domains active
                        textView.setText((o.activeDomainCount) + " active");
                    } else if (id == ResourceIds.textView12) {
                        // files in cache
                        textView.setText((o.fileCount) + " files");
                    } else if (id == ResourceIds.textView20) {
                        // Bytes http
                        textView.setText(SizeFormatter.formatBytes(o.httpBytes, true) + " http");
                    } else if (id == ResourceIds.textView21) {
                        // Bytes https
                        textView.setText(SizeFormatter.formatBytes(o.httpsBytes, true) + " https");
                    } else if (id == ResourceIds.textView30) {
                        // Total transmit bytes
                        textView.setText(SizeFormatter.formatBytes(o.transmitBytes, true) + " total");
                    } else if (id == ResourceIds.textView31) {
                        // Total transmit from cache
                        textView.setText(SizeFormatter.formatBytes(o.transmitBytesFromCache, true) + " from cache");
                    } else if (id == ResourceIds.textView40) {
                        // Total receive
                        textView.setText(SizeFormatter.formatBytes(o.receiveBytes, true) + " total");
                    } else if (id == ResourceIds.textView41) {
                        // Total receive from cache
                        textView.setText(SizeFormatter.formatBytes(o.receiveBytesFromCache, true) + " from cache");
                    } else if (id == ResourceIds.textView50) {
                        // Total objects
                        textView.setText(SizeFormatter.formatBytes(o.objectBytes, true) + " total");
                    } else if (id == ResourceIds.textView51) {
                        // Total objects from cache
                        textView.setText(SizeFormatter.formatBytes(o.objectBytesFromCache, true) + " from cache");
                    } else if (id == ResourceIds.textView60) {
                        // Downstream total
                        textView.setText(SizeFormatter.formatBytes(o.downstreamBytesFromNetwork, true) + " from network");
                    } else if (id == ResourceIds.textView61) {
                        // Downstream from cache
                        textView.setText(SizeFormatter.formatBytes(o.downstreamBytesFromCache, true) + " from cache");
                    } else if (id == ResourceIds.textView70) {
                        // Connections count
                        textView.setText(o.connectionCount + " count");
                    } else if (id == ResourceIds.textView71) {
                        // Connections duration
                        textView.setText(StringConstants.formatDuration(o.connectionDuration) + " duration");
                    } else if (id == ResourceIds.textView80) {
                        // Requests count
                        textView.setText(o.requestCount + " count");
                    } else if (id == ResourceIds.textView81) {
                        // Requests from cache count
                        textView.setText(o.requestsFromCache + " from cache");
                    } else if (id == ResourceIds.textView90) {
                        // Bytes before and after
                        textView.setText(SizeFormatter.formatBytes(o.uncompressedBytes, true) + " -> " + SizeFormatter.formatBytes(o.compressedBytes, true));
                    } else if (id == ResourceIds.textView91) {
                        // Difference between the two byte counts
                        textView.setText(SizeFormatter.formatBytes((o.uncompressedBytes - o.compressedBytes), true) + " savings");
                    } else if (id == ResourceIds.debug_totals_row_video_savings_requests_throttled) {
                        // Throttled video requests
                        textView.setText(o.requestsThrottled + " requests");
                    } else if (id == ResourceIds.debug_totals_row_video_savings_bytes_saved) {
                        // Bytes saved on video
                        textView.setText(SizeFormatter.formatBytes(o.videoBytesSaved, true) + " saved");
                    }
                }

                break;
        }

        return rowView;
    }

    @Override
    public int getViewTypeCount() {
        // Returns 4; ListView keeps one recycle pool per type and requires every getItemViewType
        // result to be between 0 and this count minus 1, which the enum indices 0 to 3 satisfy.
        return DEBUG_VIEW_TYPES.values().length;
    }

    // maintain reference to views(cache)
    public class DomainViewHolder {
        public TextView domainText;
        public TextView supplemental1;
        public TextView supplemental2;
        public TextView supplemental3;
        public TextView supplemental4;
    }

    /**
     * Each constant's index is the integer view type the adapter reports, so the values must stay
     * distinct and run from 0 to the number of constants minus 1.
     */
    public enum DEBUG_VIEW_TYPES {
        HEADER(0), // Normal ListView header
        ACCOUNT_ROW(1), DOMAIN_ROW(2), TOTAL_ROW(3);

        private final int index;

        DEBUG_VIEW_TYPES(int i) {
            index = i;
        }

        /**
         * Scans the constants in order and returns null when no index matches.
         */
        public static DEBUG_VIEW_TYPES forIndex(int index) {
            for (DEBUG_VIEW_TYPES viewType : values()) {
                if (viewType.index == index) {
                    return viewType;
                }
            }

            return null;
        }

        public int index() {
            return index;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Delegates to BaseAdapter; callers call it after changing items so the list asks for its
        // rows again.
        super.notifyDataSetChanged();
    }
}
