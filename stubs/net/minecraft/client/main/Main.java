// Host example: plays the game client and NeoForge for the mod. It constructs the mod as NeoForge
// would, posts its events and replays host actions, one a line, from a script file or standard
// input, printing what the mod did. See the README for the actions.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.EXTEfx;

import com.brivenia.soundphysics.SoundPhysics;
import com.brivenia.soundphysics.multipath.MultipathAudioRenderer;

import com.mojang.brigadier.CommandDispatcher;
import com.seibel.distanthorizons.api.DhApi;
import com.simibubi.create.trains.Train;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.createpropulsionsimulated.client.sound.ThrusterLoopSoundController;
import dev.ryanhcode.sable.api.LevelPlot;
import dev.ryanhcode.sable.api.Pose;
import dev.ryanhcode.sable.api.SubLevel;
import dev.ryanhcode.sable.api.SubLevelContainer;
import dev.ryanhcode.sable.sound.MovingSoundInstanceDelegate;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;

/**
 * Unlike Minecraft's client entry point, which creates the game window and runs its render loop,
 * this class renders nothing, and client ticks run only when a script line asks for them: a tick
 * line, or joining a world, which ticks once.
 */
public final class Main {
    private static final String MOD_CLASS = "com.brivenia.soundphysics.NeoForgeSoundPhysicsMod";
    private static final int PLOT_X = 1_000_000;
    private static final int PLOT_Y = 64;
    private static final int PLOT_Z = 1_000_000;
    private static final int PLOT_SIZE = 32;
    private static final long TICK_NANOS = 50_000_000L;

    private final Minecraft minecraft = Minecraft.getInstance();
    private final Map<String, SoundInstance> sounds = new HashMap<>();
    private final Map<String, Object> bearings = new HashMap<>();
    private final IEventBus modBus = BusBuilder.builder().build();
    private final Map<String, KeyMapping> keys = new HashMap<>();
    private final Map<String, SubLevel> crafts = new HashMap<>();
    private final Map<String, Train> trains = new HashMap<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final CommandSourceStack commandSource = new CommandSourceStack(message -> System.out.println("[chat] " + message));
    private boolean booted;
    private long lastTickNanos = System.nanoTime() - TICK_NANOS;

    public static void main(String[] args) throws Exception {
        Path gameDirectory = Path.of("run");
        Path script = null;
        // Only --gameDir and its value are read as an option. Every other argument replaces the
        // script path, so the last one wins. Minecraft's own main instead parses options such as
        // --username and --version and reports arguments it does not know as ignored.
        for (int i = 0; i < args.length; i++) {
            if ("--gameDir".equals(args[i]) && i + 1 < args.length) {
                gameDirectory = Path.of(args[++i]);
            } else {
                script = Path.of(args[i]);
            }
        }
        FMLLoader.setGamePath(gameDirectory);
        Main host = new Main();
        try (BufferedReader reader = script == null
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(script, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null && host.run(line)) {
                // Each line is one host action.
            }
        }
        host.quit();
    }

    /**
     * Runs one script line and echoes it; returns false once the script quits. Mods named before
     * the first other action load beside this one; that action boots the game.
     */
    public boolean run(String line) throws Exception {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        System.out.println("> " + line);
        String[] words = line.split("\\s+");
        String action = words[0].toLowerCase(Locale.ROOT);
        if ("mod".equals(action)) {
            String[] mod = words[1].split("@", 2);
            ModList.get().add(mod.length > 1 ? new ModContainer(mod[0], mod[1]) : new ModContainer(mod[0]));
            return true;
        }
        if (!booted) {
            boot();
        }
        switch (action) {
            case "world" -> joinWorld(ResourceLocation.tryParse(words[1]));
            case "logout" -> minecraft.disconnect();
            case "reload" -> minecraft.reloadResourcePacks();
            case "pause" -> minecraft.getSoundManager().pause();
            case "resume" -> minecraft.getSoundManager().resume();
            case "device_lost" -> minecraft.getSoundManager().reloadAfterDeviceLoss();
            case "key" -> key(words[1], words.length > 2 ? words[2] : "click");
            case "command" -> command(String.join(" ", List.of(words).subList(1, words.length)));
            case "listener" -> minecraft.player.setPos(vec(words, 1));
            case "block" -> minecraft.level.setBlock(pos(words, 1), "minecraft:air".equals(words[4])
                    ? BlockState.AIR : new BlockState(ResourceLocation.tryParse(words[4])));
            case "fill" -> fill(pos(words, 1), pos(words, 4), "minecraft:air".equals(words[7])
                    ? BlockState.AIR : new BlockState(ResourceLocation.tryParse(words[7])));
            case "fluid" -> minecraft.level.setFluid(pos(words, 1), "empty".equals(words[4])
                    ? FluidState.EMPTY : new FluidState(ResourceLocation.tryParse(words[4])));
            case "dh_terrain" -> DhApi.Delayed.terrainRepo.setColumnHeights(minecraft.level.dimension().location().toString(),
                    Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Integer.parseInt(words[4]), Integer.parseInt(words[5]));
            case "craft" -> craft(words);
            case "craft_block" -> minecraft.level.setBlock(craftOrigin(words[1]).offset(
                    Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])),
                    new BlockState(ResourceLocation.tryParse(words[5])));
            case "craft_move" -> moveCraft(words);
            case "play" -> play(words);
            case "thruster" -> thruster(words);
            case "train" -> train(words);
            case "stop" -> minecraft.getSoundManager().stop(sounds.remove(words[1]));
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "sources" -> printSources();
            case "quit" -> {
                return false;
            }
            default -> System.out.println("unknown action: " + action);
        }
        return true;
    }

    private void boot() throws ReflectiveOperationException, InterruptedException {
        Class<?> modClass = Class.forName(MOD_CLASS);
        ModContainer container = new ModContainer(modClass.getAnnotation(Mod.class).value());
        ModList.get().add(container);
        Constructor<?> constructor = modClass.getConstructor(IEventBus.class, ModContainer.class);
        constructor.newInstance(modBus, container);
        modBus.post(new RegisterKeyMappingsEvent(key -> keys.put(key.getName(), key)));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        minecraft.getSoundManager().loadLibrary();
        joinWorld(ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
        booted = true;
    }

    /**
     * Joins a new level; the game ticks once before the player can act in it.
     */
    private void joinWorld(ResourceLocation dimension) throws InterruptedException {
        minecraft.setLevel(new ClientLevel(dimension));
        System.out.println("world " + dimension);
        tick(1);
    }

    /**
     * craft NAME X Y Z [yaw=D] [pitch=D] [roll=D]: a Sable sub-level whose origin cell sits at
     * X Y Z. Its blocks live in a plot of the level far away, placed with craft_block NAME DX DY DZ
     * ID relative to the origin; craft_move NAME X Y Z [yaw=..] moves and turns it.
     */
    private void craft(String[] words) {
        BlockPos min = new BlockPos(PLOT_X + PLOT_SIZE * crafts.size() * 2, PLOT_Y, PLOT_Z);
        LevelPlot plot = new LevelPlot(min, min.offset(PLOT_SIZE - 1, PLOT_SIZE - 1, PLOT_SIZE - 1));
        Vec3 origin = new Vec3(min.getX() + PLOT_SIZE / 2, min.getY() + PLOT_SIZE / 2, min.getZ() + PLOT_SIZE / 2);
        SubLevel craft = new SubLevel(UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)), plot,
                pose(origin, words));
        crafts.put(words[1], craft);
        SubLevelContainer.getOrCreate(minecraft.level).add(craft);
        System.out.println("craft " + words[1] + ": sub-level " + craft.id() + " plot " + plot.min() + ".." + plot.max());
    }

    /**
     * craft_move NAME X Y Z [yaw=D] [pitch=D] [roll=D] [vel=VX,VY,VZ]: moves and turns the craft;
     * with vel, Sable's physics flies it on at that velocity in blocks per second from then on.
     */
    private void moveCraft(String[] words) {
        SubLevel craft = crafts.get(words[1]);
        craft.setPose(pose(craft.pose().rotationPoint(), words));
        for (int i = 5; i < words.length; i++) {
            if (words[i].startsWith("vel=")) {
                craft.setVelocity(vec(words[i].substring(4).split(","), 0));
            }
        }
    }

    private BlockPos craftOrigin(String name) {
        return BlockPos.containing(crafts.get(name).pose().rotationPoint());
    }

    private static Pose pose(Vec3 rotationPoint, String[] words) {
        double[] angles = new double[3];
        for (int i = 5; i < words.length; i++) {
            String[] option = words[i].split("=", 2);
            int angle = List.of("yaw", "pitch", "roll").indexOf(option[0]);
            if (angle >= 0) {
                angles[angle] = Double.parseDouble(option[1]);
            }
        }
        return new Pose(vec(words, 2), rotationPoint, angles[0], angles[1], angles[2]);
    }

    /**
     * key NAME [click|down|up]: NAME is a registered key name or its last dotted part.
     */
    private void key(String name, String action) {
        KeyMapping key = keys.get(name);
        for (Map.Entry<String, KeyMapping> entry : keys.entrySet()) {
            if (key == null && entry.getKey().endsWith("." + name)) {
                key = entry.getValue();
            }
        }
        if (key == null) {
            System.out.println("unknown key: " + name);
            return;
        }
        key.setDown(!"up".equals(action));
        if ("click".equals(action)) {
            key.setDown(false);
        }
    }

    private void command(String input) {
        try {
            commands.execute(input, commandSource);
        } catch (CommandSyntaxException exception) {
            System.out.println("[chat] " + exception.getMessage());
        }
    }

    /**
     * play NAME EVENT X Y Z [vel=VX,VY,VZ] [volume=V] [pitch=P] [category=C] [loop] [delegate] [bearing=B]
     */
    private void play(String[] words) {
        ScriptedSound sound = new ScriptedSound(ResourceLocation.tryParse(words[2]), vec(words, 3));
        boolean delegate = false;
        for (int i = 6; i < words.length; i++) {
            String[] option = words[i].split("=", 2);
            switch (option[0]) {
                case "vel" -> sound.velocity = vec(option[1].split(","), 0);
                case "volume" -> sound.setVolume(Float.parseFloat(option[1]));
                case "pitch" -> sound.setPitch(Float.parseFloat(option[1]));
                case "category" -> sound.category = SoundSource.valueOf(option[1].toUpperCase(Locale.ROOT));
                case "loop" -> sound.setLooping();
                case "delegate" -> delegate = true;
                case "bearing" -> sound.be = bearings.computeIfAbsent(option[1], name -> new Object());
                default -> System.out.println("unknown play option: " + words[i]);
            }
        }
        start(words[1], delegate ? new MovingSoundInstanceDelegate(sound) : sound);
    }

    /**
     * thruster NAME X Y Z WIDTH THRUST_KN [delegate] [noattenuation]: a Create Propulsion thruster
     * loop, its controller at the block of X Y Z
     */
    private void thruster(String[] words) {
        Vec3 position = vec(words, 2);
        boolean delegate = false;
        SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
        for (int i = 7; i < words.length; i++) {
            switch (words[i]) {
                case "delegate" -> delegate = true;
                case "noattenuation" -> attenuation = SoundInstance.Attenuation.NONE;
                default -> System.out.println("unknown thruster option: " + words[i]);
            }
        }
        SoundInstance sound = new ThrusterLoopSoundController.MovingThrusterSound(BlockPos.containing(position),
                Integer.parseInt(words[5]), Double.parseDouble(words[6]), position, attenuation);
        start(words[1], delegate ? new MovingSoundInstanceDelegate(sound) : sound);
    }

    /**
     * train NAME X Y Z CARRIAGES [vel=VX,VY,VZ]: a Create train of the current level, its front at
     * X Y Z, moving at the velocity in blocks per second each tick
     */
    private void train(String[] words) {
        Vec3 velocity = words.length > 6 && words[6].startsWith("vel=") ? vec(words[6].substring(4).split(","), 0) : Vec3.ZERO;
        Train train = new Train(UUID.nameUUIDFromBytes(words[1].getBytes(StandardCharsets.UTF_8)), vec(words, 2),
                Integer.parseInt(words[5]), velocity);
        trains.put(words[1], train);
        Train.add(minecraft.level, train);
        System.out.println("train " + words[1] + ": " + train.id() + " carriages " + train.carriages());
    }

    private void start(String name, SoundInstance played) {
        sounds.put(name, played);
        minecraft.getSoundManager().play(played);
        ChannelAccess.ChannelHandle handle = minecraft.getSoundManager().getSoundEngine().getInstanceToChannel().get(played);
        if (handle == null) {
            System.out.println("play " + name + ": not started");
            return;
        }
        handle.execute(channel -> {
            var resolution = channel.startResolution();
            var identity = resolution.identity();
            System.out.println("play " + name + ": source " + channel.source() + " " + resolution.path()
                    + " sound=" + identity.effectiveSoundId() + " class=" + identity.effectiveClassName()
                    + " delegate=" + identity.delegatingClassName() + " unwrapped=" + identity.unwrapped()
                    + " path=" + identity.unwrapPath());
        });
    }

    /**
     * Runs client ticks at the game's pace, each 50 ms after the one before.
     */
    private void tick(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            long wait = lastTickNanos + TICK_NANOS - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
            lastTickNanos = System.nanoTime();
            crafts.values().forEach(Main::fly);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            if (minecraft.level != null) {
                minecraft.level.tickTime();
            }
            trains.values().forEach(Train::tick);
            minecraft.getSoundManager().tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /**
     * Sable's physics step before the client tick: the craft moves one tick at its velocity.
     */
    private static void fly(SubLevel craft) {
        Pose pose = craft.pose();
        craft.setPose(new Pose(pose.position().add(craft.velocity().scale(1.0D / 20.0D)), pose.rotationPoint(),
                pose.yaw(), pose.pitch(), pose.roll()));
    }

    private void printSources() {
        Map<SoundInstance, ChannelAccess.ChannelHandle> playing = minecraft.getSoundManager().getSoundEngine()
                .getInstanceToChannel();
        sounds.forEach((name, sound) -> printSource(name, playing.get(sound)));
        // Then the sounds the mod plays itself, such as train loops, proxies and boom layers, by class
        // and event, ordered by event and x.
        playing.keySet().stream()
                .filter(sound -> !sounds.containsValue(sound))
                .sorted(Comparator.comparing((SoundInstance sound) -> sound.getLocation().toString())
                        .thenComparingDouble(SoundInstance::getX))
                .toList()
                .forEach(sound -> printSource(sound.getClass().getSimpleName() + " " + sound.getLocation(),
                        playing.get(sound)));
    }

    private static void printSource(String name, ChannelAccess.ChannelHandle handle) {
        if (handle == null) {
            System.out.println("source " + name + ": stopped");
            return;
        }
        handle.execute(channel -> {
            int source = channel.source();
            float[] x = new float[1];
            float[] y = new float[1];
            float[] z = new float[1];
            AL10.alGetSource3f(source, AL10.AL_POSITION, x, y, z);
            System.out.printf(Locale.ROOT, "source %s: id=%d gain=%.3f pitch=%.3f pos=(%.2f, %.2f, %.2f) %s%s%n",
                    name, source, AL10.alGetSourcef(source, AL10.AL_GAIN), AL10.alGetSourcef(source, AL10.AL_PITCH),
                    x[0], y[0], z[0], channel.playing() ? "playing" : "not playing",
                    filters(SoundPhysics.environmentFilters(source)));
            printRoutes(source);
        });
    }

    /**
     * The multipath auxiliary sources presenting a source's routes, read back from OpenAL.
     */
    private static void printRoutes(int parent) {
        for (MultipathAudioRenderer.ParentSnapshot snapshot : MultipathAudioRenderer.snapshot().parents()) {
            if (snapshot.parentSourceId() != parent) {
                continue;
            }
            for (MultipathAudioRenderer.AuxiliarySnapshot auxiliary : snapshot.auxiliaries()) {
                float[] x = new float[1];
                float[] y = new float[1];
                float[] z = new float[1];
                AL10.alGetSource3f(auxiliary.sourceId(), AL10.AL_POSITION, x, y, z);
                System.out.printf(Locale.ROOT, "  route %s: id=%d gain=%.3f route gain=%.3f pos=(%.2f, %.2f, %.2f)%s%n",
                        auxiliary.routeId(), auxiliary.sourceId(), AL10.alGetSourcef(auxiliary.sourceId(), AL10.AL_GAIN),
                        auxiliary.smoothedGain(), x[0], y[0], z[0], filters(SoundPhysics.environmentFilters(auxiliary.sourceId())));
            }
        }
    }

    /**
     * The EFX filters on a source, read back from OpenAL: the direct low-pass, then each send.
     */
    private static String filters(int[] filters) {
        if (filters == null) {
            return " no filters";
        }
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, " direct gain=%.3f cutoff=%.3f sends=",
                EXTEfx.alGetFilterf(filters[0], EXTEfx.AL_LOWPASS_GAIN),
                EXTEfx.alGetFilterf(filters[0], EXTEfx.AL_LOWPASS_GAINHF)));
        for (int i = 1; i < filters.length; i++) {
            text.append(String.format(Locale.ROOT, "%s%.3f/%.3f", i == 1 ? "[" : " ",
                    EXTEfx.alGetFilterf(filters[i], EXTEfx.AL_LOWPASS_GAIN),
                    EXTEfx.alGetFilterf(filters[i], EXTEfx.AL_LOWPASS_GAINHF)));
        }
        return text.append(']').toString();
    }

    private void quit() {
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
        minecraft.getSoundManager().destroy();
        System.out.println("quit");
    }

    /**
     * fill X1 Y1 Z1 X2 Y2 Z2 ID: sets every block of the box.
     */
    private void fill(BlockPos from, BlockPos to, BlockState state) {
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++) {
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++) {
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++) {
                    minecraft.level.setBlock(new BlockPos(x, y, z), state);
                }
            }
        }
    }

    private static Vec3 vec(String[] words, int from) {
        return new Vec3(Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]));
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    /**
     * A sound moving at a constant velocity in blocks per second.
     */
    private static final class ScriptedSound extends AbstractTickableSoundInstance {
        private Vec3 velocity = Vec3.ZERO;
        private SoundSource category = SoundSource.NEUTRAL;
        /**
         * The propeller bearing block entity that plays this loop, as the propeller mod's sounds
         * hold it.
         */
        private Object be;

        private ScriptedSound(ResourceLocation event, Vec3 position) {
            super(SoundEvent.createVariableRangeEvent(event), SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
            this.x = position.x;
            this.y = position.y;
            this.z = position.z;
        }

        private void setVolume(float volume) {
            this.volume = volume;
        }

        private void setPitch(float pitch) {
            this.pitch = pitch;
        }

        private void setLooping() {
            this.looping = true;
        }

        @Override
        public SoundSource getSource() {
            return category;
        }

        @Override
        public void tick() {
            this.x += velocity.x / 20.0D;
            this.y += velocity.y / 20.0D;
            this.z += velocity.z / 20.0D;
        }
    }
}
