package com.velledex.common.config;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.Preconditions2;

/** The YAML configuration as the program's start loads it (CacheInitializer, MoboConfigInstance) and its loader's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class MoboConfigLoadTest {

    private static VpnApplication app() {
        return (VpnApplication) RuntimeEnvironment.getApplication();
    }

    private static File bin(String name) {
        return new File(MoboPaths.BIN_DIR + name);
    }

    @After
    public void restoreShippedFiles() {
        bin("mobo_config_partner.yml").delete();
        CacheInitializer.copyYmlFiles(app(), "mobo_config.yml");
        MoboConfigInstance.reload();
    }

    /** The start merges the shipped files: the app file's statistics choice wins over the base file's, and the
     *  settings the start reads (statistics, console address) come from the merged config. */
    @Test
    public void startLoadsMergedShippedFiles() {
        assertTrue(MoboConfigInstance.getFilePath().endsWith("runtime" + File.separator + "mobo_config_merged.yml"));
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        assertEquals("true", global.getStatsEnabled());
        assertEquals("true", app().vpnComponent.getPreferences().getString(PrefKey.STATS_ENABLED));
        assertEquals("127.0.0.1:8480", app().vpnComponent.getPreferences().getString(PrefKey.MMC_ADDRESS));
    }

    /** Every key of the shipped files names a property of the config classes: a strict parse accepts them. */
    @Test
    public void shippedFilesHaveNoUnknownKeys() {
        Preconditions2.setDebug(true);
        try {
            MoboConfigInstance.reload();
        } finally {
            Preconditions2.setDebug(false);
        }
    }

    /** Files merge in their order (a later file wins, mappings key by key); a key no file sets keeps the class default. */
    @Test
    public void laterFileWinsAndOmittedKeyKeepsDefault() throws Exception {
        Files.write(bin("mobo_config_partner.yml").toPath(),
                "global:\n  logLevel: DEBUG\n  mmcConfig:\n    hostAddr: \"127.0.0.1:9\"\n".getBytes(UTF_8));
        MoboConfigInstance.reload();
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        assertEquals("DEBUG", global.getLogLevel());                       // partner over base
        assertEquals("127.0.0.1:8480", global.getMmcConfig().getHostAddr()); // mobo_config.yml over partner
        assertEquals(8088, global.getProxyPort());                        // base key beside the partner's
        assertEquals(80, global.getManagementConsolePort());              // in no file
    }

    /** applyYaml writes a new partner file and reloads; a broken YAML is refused and the backup restored. */
    @Test
    public void applyYamlReloadsAndBrokenYamlIsRefused() throws Exception {
        MoboConfig before = MoboConfigInstance.get();
        assertTrue(MoboConfigInstance.applyYaml("global:\n  managementConsolePort: 8480\n".getBytes(UTF_8)));
        assertNotSame(before, MoboConfigInstance.get());
        assertEquals(8480, MoboConfigInstance.get().getGlobal().getManagementConsolePort());

        byte[] applied = Files.readAllBytes(bin(MoboConfigInstance.getName()).toPath());
        assertThrows(IOException.class, () -> MoboConfigInstance.applyYaml("global: [broken\n".getBytes(UTF_8)));
        assertArrayEquals(applied, Files.readAllBytes(bin(MoboConfigInstance.getName()).toPath()));
        assertEquals(8480, MoboConfigInstance.get().getGlobal().getManagementConsolePort());
    }

    /** A text array from the built-in defaults follows a change of the user's language. */
    @Test
    public void defaultTextArrayFollowsLanguageChange() throws Exception {
        String names = LocalizedTextConfig.CustomizableStrings.serverRegionNamesNondev.name();
        assertEquals("Auto select", LocalizedTextConfig.getArray(names)[0]);
        Files.write(bin("mobo_config_partner.yml").toPath(),
                "localizedText:\n  textByLanguage:\n    frFR:\n      serverAutoSelectName: \"Choix automatique\"\n".getBytes(UTF_8));
        MoboConfigInstance.reload();
        LocalizedTextConfig.setUserLanguageCountry("frFR");
        assertEquals("Choix automatique", LocalizedTextConfig.getArray(names)[0]);
    }

    /** A word id whose configured text is the word itself reads as that word. */
    @Test
    public void textTranslatedAsItselfReadsAsItself() throws Exception {
        Files.write(bin("mobo_config_partner.yml").toPath(),
                "localizedText:\n  textByLanguage:\n    enUS:\n      wifi: \"wifi\"\n".getBytes(UTF_8));
        MoboConfigInstance.reload();
        assertEquals("wifi", LocalizedTextConfig.get("wifi"));
    }

    /** applyYaml hands the configuration's listeners the new configuration and leaves no backup file behind. */
    @Test
    public void applyYamlTellsListenersTheNewConfigAndDropsItsBackup() throws Exception {
        MoboConfig[] told = new MoboConfig[1];
        SimpleCallbackAPI<MoboConfig> listener = config -> told[0] = config;
        MoboConfigInstance.get(listener);
        try {
            assertTrue(MoboConfigInstance.applyYaml("global:\n  managementConsolePort: 8480\n".getBytes(UTF_8)));
            assertSame(MoboConfigInstance.get(), told[0]);
        } finally {
            MoboConfigInstance.unregister(listener);
        }
        String[] backups = new File(MoboPaths.USER_DIR.toString()).list((dir, name) -> name.matches("mobo_config\\d+\\.yml"));
        assertEquals(0, backups.length);
    }
}
