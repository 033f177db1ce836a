package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcNetUidResolverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String HEADER =
            "  sl  local_address rem_address   st tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n";

    /** A connection's local port is found in the kernel's socket table with its owner's uid (also in the v6 table). */
    @Test
    public void resolvesTheSocketOwner() throws Exception {
        File proc = tmp.newFolder("net");
        Files.write(new File(proc, "tcp").toPath(), (HEADER
                + "   0: 0100007F:1F90 00000000:0000 0A 00000000:00000000 00:00000000 00000000 10123        0 1\n")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(proc, "udp6").toPath(), (HEADER
                + "   0: 00000000000000000000000000000000:0035 00000000000000000000000000000000:0000 07 00000000:00000000 00:00000000 00000000 10200        0 2\n")
                .getBytes(StandardCharsets.UTF_8));
        ProcNetUidResolver resolver = new ProcNetUidResolver(proc);
        resolver.setEnabled(true);

        assertEquals(10123, resolver.resolveUid("tcp:8080"));
        assertEquals(10200, resolver.resolveUid("udp:53"));
    }

    /** While the STATS_BY_APP switch is off nothing is resolved; unknown ports are not found. */
    @Test
    public void offOrUnknownIsNotFound() throws Exception {
        File proc = tmp.newFolder("net");
        Files.write(new File(proc, "tcp").toPath(), HEADER.getBytes(StandardCharsets.UTF_8));
        ProcNetUidResolver resolver = new ProcNetUidResolver(proc);
        try {
            resolver.resolveUid("tcp:8080");
            fail();
        } catch (NotFoundException expected) {
        }
        resolver.setEnabled(true);
        try {
            resolver.resolveUid("tcp:8080");
            fail();
        } catch (NotFoundException expected) {
        }
    }
}
