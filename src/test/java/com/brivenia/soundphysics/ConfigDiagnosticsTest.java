/*
 * Checks, through the host's script commands, that the path report and the dump both name the
 * active soundphysics.properties in the temporary game directory. It also checks that the defaults
 * export writes an example file beside the active one, carrying its values, while the active file
 * keeps exactly what the test wrote.
 */
package com.brivenia.soundphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigDiagnosticsTest {
    @Test
    void thePathsTheDumpAndTheExampleFollowTheActiveFile() throws IOException {
        HostScript.client();
        Path active = HostScript.gameDirectory().resolve("config/sound_physics_remastered/soundphysics.properties");
        Path example = active.resolveSibling("soundphysics.properties.example");
        // Deleting the file first makes the path report see it as missing, whatever an earlier
        // test left behind.
        Files.deleteIfExists(active);
        List<String> before = HostScript.run("command spr_aero config_path");
        Files.createDirectories(active.getParent());
        Files.writeString(active, "multipath_route_attack_ms=33\n");
        try {
            // reload runs before the dump so that the value just written is the one reported as
            // active.
            List<String> dump = HostScript.run("reload", "command spr_aero config_dump");
            List<String> export = HostScript.run("command /spr_aero config_export_defaults");

            assertTrue(before.contains("[chat] soundphysics.properties: " + active.toAbsolutePath()));
            assertTrue(before.contains("[chat] soundphysics.properties exists: false"));
            assertTrue(dump.contains("[chat] soundphysics.properties exists: true"));
            assertTrue(dump.contains("[chat] Active values:"));
            assertTrue(dump.contains("[chat] multipath_route_attack_ms=33"));
            // The confirmation is expected as the last line the export printed.
            assertEquals("[chat] SPRA config example written: " + example.toAbsolutePath(), export.getLast());
            // The example must carry the active value 33, not just a default.
            assertTrue(Files.readAllLines(example).contains("multipath_route_attack_ms=33"));
            assertEquals("multipath_route_attack_ms=33\n", Files.readString(active));
        } finally {
            Files.delete(active);
            Files.deleteIfExists(example);
            HostScript.run("reload");
        }
    }
}
