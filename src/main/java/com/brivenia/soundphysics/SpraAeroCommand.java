/*
 * Builds one Brigadier literal tree under spr_aero and registers it on the client dispatcher when
 * the event is delivered. Each leaf hands its work to a service: tuning snapshots and notes, the
 * flight recorder through reply, which turns the recorder's Result into a success or failure
 * message, and config diagnostics through sendLines. A further literal is added for each
 * diagnostic mode. The game and config paths are read from the loader each time a command runs.
 * Handlers return 1 on success and 0 on failure, following the Brigadier convention.
 */
package com.brivenia.soundphysics;

import com.brivenia.soundphysics.flightrecorder.SpraFlightRecorderService;
import com.brivenia.soundphysics.tuning.SpraTuningSnapshotCommand;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * The /spr_aero client commands: tuning snapshots and notes, the flight recorder, where the config
 * lives and what it holds, and the runtime diagnostic modes.
 */
public final class SpraAeroCommand {
    /**
     * Label that recorder mark uses when it is run with no label argument.
     */
    private static final String COMMAND_MARKER_LABEL = "command marker";

    private SpraAeroCommand() {
    }

    public static void register(RegisterClientCommandsEvent event) {
        // Every argument is a greedyString, so it takes the rest of the input, spaces included,
        // and must be the last node on its branch. Bare snapshot and note pass an empty string,
        // and bare export passes the session name latest.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("spr_aero")
                .then(Commands.literal("snapshot")
                        .executes(context -> SpraTuningSnapshotCommand.snapshot(context.getSource(), ""))
                        .then(Commands.argument("note", StringArgumentType.greedyString())
                                .executes(context -> SpraTuningSnapshotCommand.snapshot(context.getSource(),
                                        StringArgumentType.getString(context, "note")))))
                .then(Commands.literal("note")
                        .executes(context -> SpraTuningSnapshotCommand.note(context.getSource(), ""))
                        .then(Commands.argument("text", StringArgumentType.greedyString())
                                .executes(context -> SpraTuningSnapshotCommand.note(context.getSource(),
                                        StringArgumentType.getString(context, "text")))))
                .then(Commands.literal("recorder")
                        .then(Commands.literal("start")
                                .executes(context -> reply(context, SpraFlightRecorderService::start)))
                        .then(Commands.literal("stop")
                                .executes(context -> reply(context, SpraFlightRecorderService::stop)))
                        .then(Commands.literal("mark")
                                .executes(context -> reply(context, () -> SpraFlightRecorderService.mark(COMMAND_MARKER_LABEL)))
                                .then(Commands.argument("label", StringArgumentType.greedyString())
                                        .executes(context -> reply(context, () -> SpraFlightRecorderService.mark(
                                                StringArgumentType.getString(context, "label"))))))
                        .then(Commands.literal("target")
                                .then(Commands.literal("add")
                                        .then(Commands.argument("sound", StringArgumentType.greedyString())
                                                .executes(context -> reply(context, () -> SpraFlightRecorderService
                                                        .targetAdd(StringArgumentType.getString(context, "sound"))))))
                                .then(Commands.literal("remove")
                                        .then(Commands.argument("sound", StringArgumentType.greedyString())
                                                .executes(context -> reply(context, () -> SpraFlightRecorderService
                                                        .targetRemove(StringArgumentType.getString(context, "sound"))))))
                                .then(Commands.literal("clear")
                                        .executes(context -> reply(context, SpraFlightRecorderService::targetClear))))
                        .then(Commands.literal("export")
                                .executes(context -> reply(context, () -> SpraFlightRecorderService.export("latest")))
                                .then(Commands.argument("session", StringArgumentType.greedyString())
                                        .executes(context -> reply(context, () -> SpraFlightRecorderService.export(
                                                StringArgumentType.getString(context, "session"))))))
                        .then(Commands.literal("status")
                                .executes(context -> send(context, SpraFlightRecorderService.statusText())))
                        .then(Commands.literal("path")
                                .executes(context -> send(context, SpraFlightRecorderService.pathText()))));
        // The directories are resolved inside each executes lambda, so they are read when the
        // command runs, not when it is registered.
        root.then(Commands.literal("config_path")
                        .executes(context -> sendLines(context, ConfigDiagnostics.configPathLines(gameDirectory(),
                                configFolder()))))
                .then(Commands.literal("config_dump")
                        .executes(context -> sendLines(context, ConfigDiagnostics.configDumpLines(gameDirectory(),
                                configFolder()))))
                .then(Commands.literal("config_export_defaults")
                        .executes(SpraAeroCommand::exportDefaults));
        // Each Mode constant becomes its own literal named by commandName, so a new constant gains
        // a command without any change here.
        for (DiagnosticRuntimeOverrides.Mode mode : DiagnosticRuntimeOverrides.Mode.values()) {
            // The enhanced for gives each iteration its own mode, so each lambda sets the mode it
            // was built for.
            root.then(Commands.literal(mode.commandName()).executes(context -> {
                DiagnosticRuntimeOverrides.setMode(mode);
                return send(context, "SPRA diagnostic mode: " + mode.commandName());
            }));
        }
        // Registration comes after the mode loop, so the tree already holds every child when the
        // dispatcher builds it.
        event.getDispatcher().register(root);
    }

    /**
     * Taking a Supplier delays the recorder call until the command actually executes; building the
     * tree calls no service.
     */
    private static int reply(CommandContext<CommandSourceStack> context,
                             Supplier<SpraFlightRecorderService.Result> command) {
        SpraFlightRecorderService.Result result = command.get();
        if (result.success()) {
            return send(context, result.message());
        }
        // A failed Result goes to the red failure channel and returns 0, so Brigadier counts the
        // command as failed.
        context.getSource().sendFailure(Component.literal(result.message()));
        return 0;
    }

    /**
     * Writes the example config into the config folder and replies with its absolute path. Only an
     * IOException becomes a failure message; any other exception is thrown on to the caller.
     */
    private static int exportDefaults(CommandContext<CommandSourceStack> context) {
        try {
            return send(context, "SPRA config example written: " + ConfigDiagnostics.exportExample(configFolder()).toAbsolutePath());
        } catch (IOException exception) {
            context.getSource().sendFailure(Component.literal("SPRA config example failed: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Sends each line as its own chat message. It returns 1 even for an empty list, which sends
     * nothing.
     */
    private static int sendLines(CommandContext<CommandSourceStack> context, List<String> lines) {
        lines.forEach(line -> send(context, line));
        return 1;
    }

    private static Path gameDirectory() {
        return FMLLoader.getGamePath();
    }

    private static Path configFolder() {
        // The config folder is the config subdirectory of the game directory.
        return FMLLoader.getGamePath().resolve("config");
    }

    private static int send(CommandContext<CommandSourceStack> context, String message) {
        // Passing false keeps the reply from being broadcast to server operators; the message is
        // built lazily by the supplier.
        context.getSource().sendSuccess(() -> Component.literal(message), false);
        return 1;
    }
}
