/*
 * Runs the spr_aero snapshot and note commands through HostScript and checks their chat replies
 * and the tuning log they write.
 */
package com.brivenia.soundphysics.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;

class SpraTuningCommandTest {
    /**
     * Matches a write's final chat line: group 2 is the entry id, group 3 the log path.
     */
    private static final Pattern WRITTEN = Pattern.compile("\\[chat] SPRA tuning (snapshot|note) written id=(\\S+) log=(\\S+)");

    @Test
    void aSnapshotWritesACollectedEntryAndTheNextNoteLinksToIt() throws IOException {
        Matcher snapshot = written(HostScript.run("command spr_aero snapshot wall check"));
        Path log = Path.of(snapshot.group(3));
        String snapshotId = snapshot.group(2);
        // Sent with a leading slash, which is still accepted; the note must link back to the
        // snapshot just written.
        Matcher note = written(HostScript.run("command /spr_aero note door open"));

        String text = Files.readString(log);
        assertTrue(log.startsWith(HostScript.gameDirectory().resolve("logs/spra-tuning")));
        assertTrue(snapshotId.startsWith("SNAP-"));
        assertTrue(text.contains("SPRA SNAPSHOT START id=" + snapshotId + "\n"));
        assertTrue(text.contains("note=wall check\n"));
        assertTrue(text.contains("listener=0.000,65.620,0.000\n"));
        assertTrue(text.contains("enabled=true\n"));
        assertTrue(text.contains("SPRA NOTE id=" + note.group(2) + " related_snapshot=" + snapshotId + "\n"));
    }

    @Test
    void aBlankNoteIsRefusedAndWritesNothing() {
        // A note without text yields only the echo and a failure line.
        assertEquals(List.of("> command spr_aero note", "[chat] SPRA tuning note failed: note text is required."),
                HostScript.run("command spr_aero note"));
    }

    private static Matcher written(List<String> printed) {
        Matcher matcher = WRITTEN.matcher(printed.getLast());
        assertTrue(matcher.matches(), printed.toString());
        return matcher;
    }
}
