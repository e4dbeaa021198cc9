// Stand-in for NeoForge's net.neoforged.fml.loading.FMLLoader: where the game directory is.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public final class FMLLoader {
    private static Path gamePath = Path.of("").toAbsolutePath();

    private FMLLoader() {
    }

    public static Path getGamePath() {
        return gamePath;
    }

    public static void setGamePath(Path path) {
        gamePath = path.toAbsolutePath();
    }
}
