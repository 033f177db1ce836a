/*
 * Copies the current cursor row, column by column, into a ConnectionStats object. mapRow creates
 * an empty ConnectionStats, then probes the cursor for each known column by name and copies any
 * column present into one setter, so a query that selects only some columns still maps and the
 * rest of the object keeps its defaults. The column blocks are independent and share only a
 * scratch index variable, so their order changes nothing but the order of setter calls. Two
 * columns become ConnectionType constants by ordinal, and a few text and counter columns are
 * skipped when they hold SQL NULL.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.agent.messaging.model.ConnectionType;

import database.RowCursor;
import database.RowMapper;
import app.netstats.ConnectionStats;

/**
 * Holds no fields, so one instance can map rows from any number of queries.
 */
public class DomainStatisticMapper implements RowMapper<ConnectionStats> {

    @Override
    public ConnectionStats mapRow(RowCursor cursor) {
        ConnectionStats domainStats = new ConnectionStats();

        // One scratch variable serves every block: each condition assigns the looked-up index and
        // tests it in the same expression, so the index read inside a block is always the one just
        // found for that block's column.
        int columnIndex;

        // A -1 index is treated as an absent column: the block is skipped and the field keeps its
        // ConnectionStats default. For example, a query selecting only _id and domain fills just
        // recordId and the ssid field.
        if ((columnIndex = cursor.getColumnIndex("_id")) != -1) {
            domainStats.setRecordId(cursor.getLong(columnIndex));
        }

        // The domain text is stored through setSsid and operating_mode below through setApnName;
        // column names and setter names mostly differ throughout, so the pairing in each block is
        // what decides which field receives which column.
        if ((columnIndex = cursor.getColumnIndex("domain")) != -1) {
            domainStats.setSsid(cursor.getString(columnIndex));
        }

        if ((columnIndex = cursor.getColumnIndex("operating_mode")) != -1) {
            domainStats.setApnName(cursor.getString(columnIndex));
        }

        // Besides the index, isNull is checked by column name, so a NULL connection_type leaves
        // connType unset rather than being turned into an enum constant.
        if ((columnIndex = cursor.getColumnIndex("connection_type")) != -1
                && !cursor.isNull("connection_type")) {
            // The stored number is an ordinal into ConnectionType.values(): 0 yields the first
            // declared constant and 2 the third. The long is cast to int first; a negative value
            // or one not below the number of constants makes the array index throw
            // ArrayIndexOutOfBoundsException, and the whole row fails to map.
            domainStats.setConnType(ConnectionType.values()[(int) cursor.getLong(
                    columnIndex)]);
        }

        // connection_sub_type is copied as text into the user agent field.
        if ((columnIndex = cursor.getColumnIndex("connection_sub_type")) != -1) {
            domainStats.setUserAgent(cursor.getString(columnIndex));
        }

        if ((columnIndex = cursor.getColumnIndex("is_tunnelled")) != -1) {
            // is_tunnelled becomes roaming by a non-zero test: 0 gives false and any other value
            // gives true, so stored 1 and stored 5 both mean true.
            domainStats.setRoaming(cursor.getLong(columnIndex) != 0);
        }

        // From here most blocks share one pattern: if the column exists, its getLong value goes
        // unchanged into one setter. No unit conversion or range check happens, so a duration
        // keeps whatever unit the table stores it in.
        if ((columnIndex = cursor.getColumnIndex("duration_millis")) != -1) {
            domainStats.setWifiBytesReceived(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("duration_millis_from_cache")) != -1) {
            domainStats.setMobileBytesSent(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor.getColumnIndex("is_domain_cached")) != -1) {
            // Same non-zero test: is_domain_cached of 1 sets metered to true, 0 sets it to false.
            domainStats.setMetered(cursor.getLong(columnIndex) != 0);
        }

        //Optimisation level
        if ((columnIndex = cursor.getColumnIndex("optimization_level")) != -1) {
            // optimization_level and server_region_port below are read with getInt into setState
            // and setMode; every other numeric column up to requests_throttled uses getLong.
            domainStats.setState(cursor.getInt(columnIndex));
        }

        //server region host
        if ((columnIndex = cursor.getColumnIndex("server_region_host")) != -1) {
            domainStats.setAccountName(cursor.getString(columnIndex));
        }

        //server region port
        if ((columnIndex = cursor.getColumnIndex("server_region_port")) != -1) {
            domainStats.setMode(cursor.getInt(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_duration_millis")) != -1) {
            // Each last_post_ column is mapped on its own like its plain counterpart, into a
            // separate setter; nothing here combines or compares the two values.
            domainStats.setPeakRate(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_duration_millis_from_cache")) != -1) {
            domainStats.setAverageRate(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_in_total")) != -1) {
            // The byte and request counters from bytes_in_total through open_connections_duration
            // each feed one setter, for example bytes_out_total into dataTime and requests_total
            // into retryBytes.
            domainStats.setQueuedCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_in_cachable")) != -1) {
            domainStats.setAckCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_out_total")) != -1) {
            domainStats.setDataTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_out_cachable")) != -1) {
            domainStats.setErrorCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_out_from_cache")) != -1) {
            domainStats.setElapsedTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_in_from_cache")) != -1) {
            domainStats.setActiveTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("requests_total")) != -1) {
            domainStats.setRetryBytes(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("requests_blocked")) != -1) {
            domainStats.setWriteCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("requests_cachable")) != -1) {
            domainStats.setWriteBytes(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("doubletapped_connections")) != -1) {
            domainStats.setReadCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("open_connections_count")) != -1) {
            domainStats.setMaxDelay(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("open_connections_duration")) != -1) {
            domainStats.setWifiBytesSent(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_in_total")) != -1) {
            domainStats.setDownloadCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_in_cachable")) != -1) {
            domainStats.setPendingCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_out_total")) != -1) {
            domainStats.setFailedCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_out_cachable")) != -1) {
            domainStats.setRetryCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_out_from_cache")) != -1) {
            domainStats.setSuccessCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_in_from_cache")) != -1) {
            domainStats.setSkippedCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_requests_total")) != -1) {
            domainStats.setStartTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_requests_blocked")) != -1) {
            domainStats.setEndTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_requests_cachable")) != -1) {
            domainStats.setLastActivityTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_doubletapped_connections")) != -1) {
            domainStats.setTotalDuration(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_open_connections_count")) != -1) {
            domainStats.setFirstSeenTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_open_connections_duration")) != -1) {
            domainStats.setLastSeenTime(cursor.getLong(columnIndex));
        }

        // stat_source and stat_source_name are also checked with isNull, so a NULL leaves
        // carrierName and deviceId untouched.
        if ((columnIndex = cursor
                .getColumnIndex("stat_source")) != -1 && !cursor
                .isNull("stat_source")) {
            domainStats.setCarrierName(cursor.getString(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("stat_source_name")) != -1 && !cursor
                .isNull("stat_source_name")) {
            domainStats.setDeviceId(cursor.getString(columnIndex));
        }

        // The four chunked-processing counters share that NULL check, so a NULL in any of them
        // leaves pollInterval, backoffTime, idleDuration or cancelledCount at its default instead
        // of reading a number.
        if ((columnIndex = cursor
                .getColumnIndex("responses_chunked_processed")) != -1 && !cursor
                .isNull("responses_chunked_processed")) {
            domainStats.setPollInterval(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_in_from_network_chunked_processed")) != -1 && !cursor
                .isNull("bytes_in_from_network_chunked_processed")) {
            domainStats.setBackoffTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_responses_chunked_processed")) != -1 && !cursor
                .isNull("last_post_responses_chunked_processed")) {
            domainStats.setIdleDuration(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_in_from_network_chunked_processed")) != -1 && !cursor
                .isNull("last_post_bytes_in_from_network_chunked_processed")) {
            domainStats.setCancelledCount(cursor.getLong(columnIndex));
        }

        // create_date, update_date and post_to_mmc_date are copied as raw long values into
        // pingCount, pingTime and reconnectTime; no Date object is built here.
        if ((columnIndex = cursor
                .getColumnIndex("create_date")) != -1) {
            domainStats.setPingCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("update_date")) != -1) {
            domainStats.setPingTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("post_to_mmc_date")) != -1) {
            domainStats.setReconnectTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_requests_served_from_cache")) != -1) {
            domainStats.setBatteryLevel(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("requests_served_from_cache")) != -1) {
            domainStats.setSignalStrength(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("original_content_length_from_network")) != -1) {
            domainStats.setQuotaUsed(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("compressed_content_length_from_network")) != -1) {
            domainStats.setQuotaLimit(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("compressed_requests_total")) != -1) {
            domainStats.setQuotaRemaining(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("compressed_requests_larger_than_original")) != -1) {
            domainStats.setThrottleCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_original_content_length_from_network")) != -1) {
            domainStats.setResetTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_compressed_content_length_from_network")) != -1) {
            domainStats.setSyncTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_compressed_requests_total")) != -1) {
            domainStats.setLastDataTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_compressed_requests_larger_than_original")) != -1) {
            domainStats.setLastErrorTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_out_encrypted")) != -1) {
            // The encrypted and non-encrypted byte counts, current and last_post, fill eight
            // separate setters, from mobileBytesReceived through lastSampleTime.
            domainStats.setMobileBytesReceived(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_in_encrypted")) != -1) {
            domainStats.setSessionBytesSent(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_out_non_encrypted")) != -1) {
            domainStats.setSessionBytesReceived(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bytes_in_non_encrypted")) != -1) {
            domainStats.setUploadCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_out_encrypted")) != -1) {
            domainStats.setMinRate(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_in_encrypted")) != -1) {
            domainStats.setMaxRate(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_out_non_encrypted")) != -1) {
            domainStats.setSampleCount(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_bytes_in_non_encrypted")) != -1) {
            domainStats.setLastSampleTime(cursor.getLong(columnIndex));
        }

        // Video throttling, savings and stats
        if ((columnIndex = cursor
                .getColumnIndex("requests_throttled")) != -1) {
            // requests_throttled is read with getInt, as are video_throttle_rate,
            // last_post_requests_throttled, protection_level, both doubletap_winners columns,
            // signal_level and bond_mode; the rest stay on getLong.
            domainStats.setRetryLimit(cursor.getInt(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("video_savings")) != -1) {
            // video_savings is read as a long even though the throttle columns around it are read
            // as ints.
            domainStats.setFlushTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("video_throttle_rate")) != -1) {
            domainStats.setStatusCode(cursor.getInt(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_requests_throttled")) != -1) {
            domainStats.setErrorCode(cursor.getInt(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_video_savings")) != -1) {
            domainStats.setBootTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("protection_level")) != -1) {
            domainStats.setPriority(cursor.getInt(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("attempt_post_to_mmc_date")) != -1) {
            // attempt_post_to_mmc_date feeds tokenExpiry as a raw long, apart from
            // post_to_mmc_date, which went to reconnectTime above.
            domainStats.setTokenExpiry(cursor.getLong(columnIndex));
        }

        //requests forwarded
        if ((columnIndex = cursor
                .getColumnIndex("forwarded_requests_total")) != -1) {
            domainStats.setCacheTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_forwarded_requests_total")) != -1) {
            domainStats.setHintTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("network_access_point_id")) != -1) {
            // network_access_point_id is read as a number into batchSize, not as text.
            domainStats.setBatchSize(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("doubletap_winners")) != -1) {
            domainStats.setAttemptCount(cursor.getInt(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_doubletap_winners")) != -1) {
            domainStats.setNetworkType(cursor.getInt(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("active_network")) != -1) {
            // active_network uses the same ordinal lookup as connection_type, but this block
            // checks only that the column exists before indexing ConnectionType.values(), so its
            // value must lie from 0 to the constant count minus one for the row to map.
            domainStats.setConnectionType(ConnectionType.values()[(int) cursor.getLong(
                    columnIndex)]);
        }

        if ((columnIndex = cursor
                .getColumnIndex("signal_level")) != -1) {
            // signal_level and bond_mode fill subtype and carrierType as ints.
            domainStats.setSubtype(cursor.getInt(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("bond_mode")) != -1) {
            domainStats.setCarrierType(cursor.getInt(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("lb_threshold_diff")) != -1) {
            domainStats.setDeadlineTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_lb_threshold_diff")) != -1) {
            domainStats.setExpiryTime(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("connections")) != -1) {
            // The connection, switch and DNS counters that close the method are plain longs, each
            // paired with its last_post_ counterpart where one exists.
            domainStats.setBytesQueued(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_connections")) != -1) {
            domainStats.setFileSize(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("dt_switches")) != -1) {
            domainStats.setRxCounter(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("last_post_dt_switches")) != -1) {
            domainStats.setTxCounter(cursor.getLong(columnIndex));
        }

        if ((columnIndex = cursor
                .getColumnIndex("dns_lookups")) != -1) {
            // dns_lookups is the last column probed; a new column needs one more block of the same
            // shape before the return, and the existing blocks need no change.
            domainStats.setCacheSize(cursor.getLong(columnIndex));
        }

        // Returns the new object even when the cursor had none of these columns, in which case
        // every field holds its ConnectionStats default.
        return domainStats;
    }
}
