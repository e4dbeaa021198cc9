/*
 * Command handlers that write a tuning snapshot or note through the shared service and report the
 * entry id and absolute log path back to the command source. Each returns 1 on success and 0 on
 * failure. A failure is both sent to the source and logged: an IOException with its message only,
 * any other Throwable with its stack trace.
 */
package com.brivenia.soundphysics.tuning;

import com.brivenia.soundphysics.Loggers;

import java.io.IOException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class SpraTuningSnapshotCommand {
    private SpraTuningSnapshotCommand() {
    }

    /**
     * The note is optional here, and a null or blank one is written as an empty note;
     * "command_snapshot" is the origin handed on for correlation.
     */
    public static int snapshot(CommandSourceStack source, String note) {
        try {
            SpraTuningSnapshotWriter.WrittenEntry entry = SpraTuningService.instance().snapshotAndCorrelate(note, "command_snapshot");
            send(source, "SPRA tuning snapshot written id=" + entry.id() + " log=" + entry.path().toAbsolutePath());
            return 1;
        } catch (IOException exception) {
            send(source, "SPRA tuning snapshot failed: " + exception.getMessage());
            Loggers.warn("SPRA tuning snapshot failed: {}", exception.getMessage());
            return 0;
        } catch (Throwable throwable) {
            send(source, "SPRA tuning snapshot failed: " + throwable.getMessage());
            Loggers.warn("SPRA tuning snapshot failed", throwable);
            return 0;
        }
    }

    public static int note(CommandSourceStack source, String note) {
        // Unlike snapshots, notes must have text, and a blank one is rejected before the service
        // is called, so no id is used up and no file is created.
        if (note == null || note.isBlank()) {
            send(source, "SPRA tuning note failed: note text is required.");
            return 0;
        }

        try {
            SpraTuningSnapshotWriter.WrittenEntry entry = SpraTuningService.instance().noteAndCorrelate(note, "command_note");
            send(source, "SPRA tuning note written id=" + entry.id() + " log=" + entry.path().toAbsolutePath());
            return 1;
        } catch (IOException exception) {
            send(source, "SPRA tuning note failed: " + exception.getMessage());
            Loggers.warn("SPRA tuning note failed: {}", exception.getMessage());
            return 0;
        } catch (Throwable throwable) {
            send(source, "SPRA tuning note failed: " + throwable.getMessage());
            Loggers.warn("SPRA tuning note failed", throwable);
            return 0;
        }
    }

    /**
     * The supplier defers building the chat component, and false turns off broadcasting the
     * message to other operators.
     */
    private static void send(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message), false);
    }
}
