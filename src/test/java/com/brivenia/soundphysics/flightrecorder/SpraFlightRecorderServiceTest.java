/*
 * Exercises the flight recorder through chat commands on the live client: starting, marking,
 * exporting and stopping a session. It also covers sessions opened on world join and closed by a
 * world change or logout, and how an export counts linked files that were deleted. The tests read
 * session directories and export paths out of the printed chat lines, using STARTED and EXPORTED,
 * then inspect the files there. The last test calls the input-mode and mode helpers directly.
 */
package com.brivenia.soundphysics.flightrecorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;

class SpraFlightRecorderServiceTest {
    /**
     * Group 1 is the new session's directory.
     */
    private static final Pattern STARTED = Pattern.compile("\\[chat] Flight recorder started: (\\S+)");
    /**
     * Groups: 1 is the zip path, 2 the attachment count, 3 the missing count.
     */
    private static final Pattern EXPORTED = Pattern.compile(
            "\\[chat] Flight recorder export created: (\\S+) attachments=(\\d+) missing=(\\d+)");

    @Test
    void aCommandStartedSessionMarksByKeyAndCommandRecordsExportsAndStops() throws IOException {
        Path session = started(HostScript.run("command spr_aero recorder start"));
        List<String> printed = HostScript.run(
                "command spr_aero recorder target add minecraft:block.bell.use",
                "play bell minecraft:block.bell.use 3 65 4 loop",
                "key marker",
                "tick 20",
                "command spr_aero recorder mark door open",
                "stop bell");
        Matcher export = match(EXPORTED, HostScript.run("command spr_aero recorder export").getLast());
        List<String> stopped = HostScript.run("command spr_aero recorder stop");

        // The tuning id is not known in advance, so it is read back from the printed marker line.
        assertTrue(printed.contains("[chat] SPRA flight recorder marker #1 baseline tuning=" + tuningId(printed)));
        assertTrue(printed.contains("[chat] Flight recorder marker #2: door open"));
        String events = Files.readString(session.resolve("events.jsonl"));
        assertTrue(events.contains("\"label\":\"key marker\""));
        assertTrue(events.contains("\"event\":\"target_sound\",") && events.contains("\"sound\":\"minecraft:block.bell.use\""));
        assertTrue(events.contains("\"event\":\"session_end\",") && events.contains("\"reason\":\"command_stop\""));
        assertEquals("[chat] Flight recorder stopped: " + session, stopped.getLast());
        // One attachment, matching the zip's log for marker #2 under the session's folder.
        assertEquals("1", export.group(2));
        try (ZipFile zip = new ZipFile(export.group(1))) {
            assertNotNull(zip.getEntry(session.getFileName() + "/markers/marker-2.log"));
            // provenance.json sits at the zip's root, outside the session folder.
            assertTrue(new String(zip.getInputStream(zip.getEntry("provenance.json")).readAllBytes())
                    .contains("\"provenance_source\":\"generated_resource_v1\""));
        }
    }

    @Test
    void aWorldJoinStartsASessionWhenConfiguredAndWorldChangeAndLogoutCloseItWithTheirReason() throws IOException {
        Path file = HostScript.gameDirectory().resolve("config/sound_physics_remastered/soundphysics.properties");
        Files.createDirectories(file.getParent());
        // With the recorder enabled, joining a world starts a session without a command.
        Files.writeString(file, "flight_recorder_enabled=true\n");
        try {
            // "recorder path" prints the current session's directory as its last chat line.
            Path nether = sessionOf(HostScript.run("reload", "world minecraft:the_nether", "tick", "command spr_aero recorder path"));
            // Moving to the end closes the nether session as a world change. The logout below
            // closes the end session as a disconnect.
            Path end = sessionOf(HostScript.run("world minecraft:the_end", "tick", "command spr_aero recorder path"));
            List<String> afterLogout = HostScript.run("logout", "command spr_aero recorder status");

            assertTrue(Files.readString(nether.resolve("session.json"))
                    .contains("\"close_reason\":\"world_changed: Minecraft.setLevel\""));
            assertTrue(Files.readString(end.resolve("session.json"))
                    .contains("\"close_reason\":\"disconnect: NeoForge ClientPlayerNetworkEvent.LoggingOut\""));
            // After logout, the status must show no suppressed stop and no latched retry.
            assertTrue(afterLogout.getLast().contains("stop_suppressed=false, retry_latched=false"), afterLogout.getLast());
        } finally {
            Files.delete(file);
            // Deleting the config, reloading and returning to the overworld leave the client as
            // the other tests expect.
            HostScript.run("reload", "world minecraft:overworld", "listener 0 64 0", "tick");
        }
    }

    @Test
    void anExportCountsLinkedFilesThatAreGoneAsMissing() throws IOException {
        started(HostScript.run("command spr_aero recorder start"));
        List<String> snapshot = HostScript.run("command spr_aero snapshot before export", "command spr_aero recorder stop");
        // The second printed line carries the snapshot's log path after " log=". Deleting it
        // leaves the session linked to a file that is gone.
        Files.delete(Path.of(snapshot.get(1).substring(snapshot.get(1).indexOf(" log=") + 5)));

        Matcher export = match(EXPORTED, HostScript.run("command spr_aero recorder export").getLast());

        // The deleted log is counted as missing, not as an attachment.
        assertEquals("0", export.group(2));
        assertEquals("1", export.group(3));
        assertTrue(HostScript.run("command spr_aero recorder export no-such-session").getLast()
                .startsWith("[chat] Flight recorder export failed: no flight recorder session no-such-session"));
        // A session named exports is refused as well, and no exports.zip appears beside the
        // earlier export.
        assertTrue(HostScript.run("command spr_aero recorder export exports").getLast()
                .startsWith("[chat] Flight recorder export failed: no flight recorder session exports"));
        assertFalse(Files.exists(Path.of(export.group(1)).resolveSibling("exports.zip")));
    }

    @Test
    void detailInputsToggleOnOddPressesOrFollowTheHeldKeyAndExtremeWins() {
        // Unknown names fall back to TOGGLE, and " Hold " is matched despite its spaces and case.
        assertEquals(SpraFlightRecorderInputMode.TOGGLE, SpraFlightRecorderInputMode.valueOfSafe("sideways"));
        assertEquals(SpraFlightRecorderInputMode.HOLD, SpraFlightRecorderInputMode.valueOfSafe(" Hold "));
        // Toggling from off with three presses ends on, and two presses end off. HOLD follows the
        // held key even after a press.
        assertTrue(SpraFlightRecorderInputMode.TOGGLE.apply(false, false, 3));
        assertEquals(false, SpraFlightRecorderInputMode.TOGGLE.apply(false, true, 2));
        assertEquals(false, SpraFlightRecorderInputMode.HOLD.apply(true, false, 1));
        // Both flags on give EXTREME; only the first gives HIGH.
        assertEquals(SpraFlightRecorderMode.EXTREME, SpraFlightRecorderMode.effective(true, true));
        assertEquals(SpraFlightRecorderMode.HIGH, SpraFlightRecorderMode.effective(true, false));
        // No marker presses count when disabled, and a negative count gives zero.
        assertEquals(0, SpraFlightRecorderService.eligibleMarkerPresses(false, 3));
        assertEquals(0, SpraFlightRecorderService.eligibleMarkerPresses(true, -2));
    }

    private static Path started(List<String> printed) {
        return Path.of(match(STARTED, printed.getLast()).group(1));
    }

    private static Path sessionOf(List<String> printed) {
        // The last line minus its "[chat] " prefix is the session path printed by "recorder path".
        return Path.of(printed.getLast().substring("[chat] ".length()));
    }

    private static String tuningId(List<String> printed) {
        for (String line : printed) {
            // Returns the rest of the first chat line that contains "tuning=".
            int at = line.indexOf("tuning=");
            if (line.startsWith("[chat]") && at >= 0) {
                return line.substring(at + "tuning=".length());
            }
        }
        throw new AssertionError("no marker: " + printed);
    }

    private static Matcher match(Pattern pattern, String line) {
        Matcher matcher = pattern.matcher(line);
        // matches() requires the whole line to fit, and a failure shows the line itself.
        assertTrue(matcher.matches(), line);
        return matcher;
    }
}
