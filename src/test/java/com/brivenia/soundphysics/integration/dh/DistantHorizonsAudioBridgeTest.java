package com.brivenia.soundphysics.integration.dh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/**
 * Far propellers around x 13000: one 200 blocks east behind a distant hill, one 200 blocks south
 * in clear sight. The test host starts without Distant Horizons; the mod is then added to the mod
 * list as the loader would have it.
 */
class DistantHorizonsAudioBridgeTest {
    @AfterEach
    void clear() {
        HostScript.run("stop hidden", "stop clear", "listener 0 64 0");
    }

    @Test
    void aFarPropellerBehindDistantTerrainIsOccludedByTheConfiguredAmountOnlyWithTheMod() {
        HostScript.run("listener 13000.5 64 0.5",
                "play hidden aeronautics:block.propeller_bearing.large_loop 13200.5 65 0.5 loop");
        // Read while the mod is still absent from the mod list.
        String absent = line(HostScript.run("sources"), "source hidden:");
        String status = DistantHorizonsAudioBridge.statusText();
        HostScript.run("stop hidden");

        // From here on the bridge sees the mod as loaded.
        ModList.get().add(new ModContainer("distanthorizons"));
        HostScript.run("dh_terrain 13100 -5 13110 5 80",
                "play hidden aeronautics:block.propeller_bearing.large_loop 13200.5 65 0.5 loop",
                "play clear aeronautics:block.propeller_bearing.large_loop 13000.5 65 200.5 loop");
        List<String> present = HostScript.run("sources");

        // The status was taken before the mod was added, so it must give the not-loaded reason.
        assertTrue(status.contains("loaded=false") && status.contains("lastReason=dh_not_loaded"), status);
        assertEquals(1.0F, value(absent, "cutoff="), 1.0E-3F);
        // Gain at full occlusion 0.5 and cutoff 0.3, at strength 0.8.
        assertEquals(0.6F, value(line(present, "source hidden:"), "direct gain="), 1.0E-3F);
        // Both values blend with strength. Cutoff is 1 - 0.8 × (1 - 0.3) = 0.44, and gain is 1 -
        // 0.8 × (1 - 0.5) = 0.6.
        assertEquals(0.44F, value(line(present, "source hidden:"), "cutoff="), 1.0E-3F);
        assertEquals(1.0F, value(line(present, "source clear:"), "cutoff="), 1.0E-3F);
    }

    private static String line(List<String> lines, String prefix) {
        return lines.stream().filter(text -> text.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + prefix + " in " + lines));
    }

    private static float value(String line, String key) {
        // Reads the token after the key, up to the next space.
        return Float.parseFloat(line.substring(line.indexOf(key) + key.length()).split(" ")[0]);
    }
}
