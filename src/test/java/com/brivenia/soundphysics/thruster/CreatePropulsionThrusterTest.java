/*
 * Registers the thruster mod at a chosen version and runs CreatePropulsionCompatibility.init. It
 * then places a thruster loop through HostScript and reads the host's sources listing. Routing
 * through an opening and occlusion of the direct path are expected only for the supported version.
 * The thruster's own enclosing blocks must not occlude it.
 */
package com.brivenia.soundphysics.thruster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.brivenia.soundphysics.HostScript;
import com.brivenia.soundphysics.integration.createpropulsion.CreatePropulsionCompatibility;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

/**
 * A Create Propulsion thruster loop outside a stone room with an opening, heard by a listener
 * inside, with the thruster mod at the supported version and at another.
 */
class CreatePropulsionThrusterTest {
    @AfterEach
    void clear() {
        HostScript.run("stop thruster", "fill 14020 63 -1 14028 68 7 minecraft:air", "listener 0 64 0");
    }

    @Test
    void aSupportedThrusterBehindAWallIsRoutedThroughTheOpening() {
        // 1.1.5 is the version the assertions treat as supported.
        List<String> sources = thrusterBehindWall("1.1.5");

        assertTrue(CreatePropulsionCompatibility.supported());
        assertTrue(sources.stream().anyMatch(text -> text.startsWith("  route ") && text.contains("aperture:")
                && text.contains("pos=(14024.50, 65.00, 7.50)")), sources.toString());
        String direct = sources.stream().filter(text -> text.startsWith("source thruster:")).findFirst().orElseThrow();
        // The gain prints as 0.something, below 1, and the cutoff is no longer 1.000.
        assertTrue(direct.contains("direct gain=0.") && !direct.contains("cutoff=1.000"), direct);
    }

    @Test
    void aThrustersOwnBodyDoesNotOccludeIt() {
        ModList.get().add(new ModContainer("createpropulsion", "1.1.5"));
        CreatePropulsionCompatibility.init();
        // A 3×3×3 stone cube encloses the thruster at 14010.5 65.5 −8.5. The listener is in the
        // open about 13.5 blocks away, so the only blocks placed on the line are the thruster's
        // own.
        HostScript.run("fill 14009 64 -10 14011 66 -8 minecraft:stone", "listener 14000.5 64 0.5",
                "thruster thruster 14010.5 65.5 -8.5 3 100", "tick 3");
        String direct = HostScript.run("sources").stream().filter(text -> text.startsWith("source thruster:"))
                .findFirst().orElseThrow();
        // Removed here, since the after-each cleanup covers only the room region.
        HostScript.run("fill 14009 64 -10 14011 66 -8 minecraft:air");

        assertTrue(direct.contains("direct gain=1.000 cutoff=1.000"), direct);
    }

    @Test
    void anUnattenuatedThrusterLoopIsStillOccludedAndRouted() {
        List<String> sources = thrusterBehindWall("1.1.5", " noattenuation");

        assertTrue(sources.stream().anyMatch(text -> text.startsWith("  route ") && text.contains("aperture:")
                && text.contains("pos=(14024.50, 65.00, 7.50)")), sources.toString());
        String direct = sources.stream().filter(text -> text.startsWith("source thruster:")).findFirst().orElseThrow();
        assertTrue(direct.contains("direct gain=0.") && !direct.contains("cutoff=1.000"), direct);
    }

    @Test
    void anotherVersionIsRefusedAndItsThrustersGetNoRoutes() {
        // Version 1.0 is refused and still reported as installed, and its thruster gets no routes.
        List<String> sources = thrusterBehindWall("1.0");

        assertFalse(CreatePropulsionCompatibility.supported());
        assertEquals("1.0", CreatePropulsionCompatibility.installedVersion());
        assertTrue(sources.stream().noneMatch(text -> text.startsWith("  route")), sources.toString());
    }

    private static List<String> thrusterBehindWall(String version) {
        return thrusterBehindWall(version, "");
    }

    private static List<String> thrusterBehindWall(String version, String options) {
        ModList.get().add(new ModContainer("createpropulsion", version));
        CreatePropulsionCompatibility.init();
        HostScript.run("fill 14020 63 -1 14028 68 7 minecraft:stone", "fill 14021 64 0 14027 67 6 minecraft:air",
                "fill 14024 64 7 14024 65 7 minecraft:air", "listener 14022.5 64 1.5",
                "thruster thruster 14027.5 65 14.5 1 100" + options, "tick 3");
        return HostScript.run("sources");
    }
}
