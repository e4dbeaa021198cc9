package com.brivenia.soundphysics.tuning;

import com.brivenia.soundphysics.ConfigDiagnostics;
import com.brivenia.soundphysics.DiagnosticRuntimeOverrides;
import com.brivenia.soundphysics.OpenAlDiagnostics;
import com.brivenia.soundphysics.SoundPhysicsPerfDiagnostics;
import com.brivenia.soundphysics.SoundStartOwnership;
import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.brivenia.soundphysics.integration.dh.DistantHorizonsAudioBridge;
import com.brivenia.soundphysics.integration.sable.SableAcousticIntegration;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;
import com.brivenia.soundphysics.propeller.PropellerExposureRecovery;
import com.brivenia.soundphysics.propeller.PropellerOpenFieldAuthorization;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Gathers the body of a tuning snapshot and the context of a note from the running client. What
 * cannot be read is written as an UNKNOWN line with its reason.
 */
public class SpraTuningSnapshotCollector {
    /**
     * The note context, the config summary and every active value, and the diagnostics counters.
     */
    public List<String> collectSnapshot() {
        // The snapshot opens with the note context lines, then appends to that same list.
        List<String> lines = collectNoteContext();
        lines.add("config_summary=" + ConfigDiagnostics.criticalValuesSummary());
        lines.addAll(ConfigDiagnostics.configValueLines());
        lines.add(SoundStartOwnership.diagnosticsSummaryText());
        lines.add(SableAcousticIntegration.diagnosticsSummaryText());
        lines.add("propellerExposureRecovery(" + PropellerExposureRecovery.diagnosticsSummaryText() + ")");
        lines.add("propellerOpenFieldAuthorization(" + PropellerOpenFieldAuthorization.diagnosticsSummaryText() + ")");
        lines.add(routeTimingText());
        lines.add(SoundPhysicsPerfDiagnostics.summaryText());
        lines.add(OpenAlDiagnostics.summaryText());
        lines.add(DistantHorizonsAudioBridge.statusText());
        return lines;
    }

    /**
     * Each multipath route the renderer plays behind its direct sound: its voice, the delay it
     * should have and the one it has, and how often its cursor was sought.
     */
    private static String routeTimingText() {
        StringBuilder text = new StringBuilder("multipathRouteTiming(");
        for (MultipathAudioRenderer.ParentSnapshot parent : MultipathAudioRenderer.snapshot().parents()) {
            for (MultipathAudioRenderer.AuxiliarySnapshot route : parent.auxiliaries()) {
                // Routes whose timing key is "none" are left out.
                if (!"none".equals(route.routeTimingKey())) {
                    // Locale.ROOT keeps the decimal point a dot whatever the user's locale.
                    text.append(String.format(Locale.ROOT, "[source=%d route=%s voice=%s state=%s delay=%.4f actual=%.4f seeks=%d]",
                            parent.parentSourceId(), route.routeId(), route.routeTimingKey(), route.routeTimingState(),
                            route.desiredExcessDelaySeconds(), route.actualExcessDelaySeconds(), route.routeTimingSeeks()));
                }
            }
        }
        // The line is written even when no route qualifies, as "multipathRouteTiming()".
        return text.append(')').toString();
    }

    /**
     * The diagnostic mode, the flight recorder status, the listener and the level.
     */
    public List<String> collectNoteContext() {
        List<String> lines = new ArrayList<>();
        lines.add("mode=" + DiagnosticRuntimeOverrides.mode().commandName());
        lines.add("flight_recorder=" + SpraFlightRecorderService.statusText());
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player or a level the line becomes UNKNOWN with its reason rather than failing
        // the snapshot.
        if (minecraft.player == null) {
            lines.add(SpraTuningSnapshotWriter.unknownLine("listener", "no player"));
        } else {
            // The listener is taken at eye height, not at the feet.
            Vec3 listener = minecraft.player.getEyePosition();
            lines.add(String.format(Locale.ROOT, "listener=%.3f,%.3f,%.3f", listener.x, listener.y, listener.z));
        }
        if (minecraft.level == null) {
            lines.add(SpraTuningSnapshotWriter.unknownLine("level", "no level"));
        } else {
            lines.add("level=" + minecraft.level.dimension().location() + " game_time=" + minecraft.level.getGameTime());
        }
        return lines;
    }
}
