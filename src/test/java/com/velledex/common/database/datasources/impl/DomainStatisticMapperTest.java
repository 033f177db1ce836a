package com.velledex.common.database.datasources.impl;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.netstats.ConnectionStats;
import database.RowCursor;

/** A domain_statistic row is read back into the fields DomainStatisticDao.updateStatistic writes it from. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DomainStatisticMapperTest {

    @Test
    public void theLastPostedDoubletapAndCompressedLengthColumnsKeepTheirOwnValues() {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "last_post_doubletapped_connections", "last_post_compressed_content_length_from_network"});
        cursor.addRow(new Object[] {5L, 9L});
        cursor.moveToFirst();

        ConnectionStats stats = new DomainStatisticMapper().mapRow(new RowCursor(cursor));

        assertEquals(5L, stats.getTotalDuration());
        assertEquals(9L, stats.getSyncTime());
        cursor.close();
    }
}
