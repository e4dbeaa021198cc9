// Stand-in for Minecraft's net.minecraft.client.sounds.ChannelAccess: channel handles. The game
// runs channel work on its sound thread; this host runs it on the caller's thread.
package net.minecraft.client.sounds;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

public final class ChannelAccess {
    private final Library library;

    public ChannelAccess(Library library) {
        this.library = library;
    }

    /**
     * Synchronous and from one pool; Minecraft returns a future and picks the static or streaming
     * pool.
     */
    @Nullable
    public ChannelHandle createHandle() {
        Channel channel = library.acquireChannel();
        return channel == null ? null : new ChannelHandle(channel);
    }

    public final class ChannelHandle {
        @Nullable
        private Channel channel;

        private ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        public void execute(Consumer<Channel> task) {
            if (channel != null) {
                task.accept(channel);
            }
        }

        public boolean isStopped() {
            return channel == null || channel.stopped();
        }

        /**
         * Drops the channel without touching OpenAL, after its context was lost.
         */
        void forget() {
            if (channel != null) {
                channel.forget();
                channel = null;
            }
        }

        public void release() {
            if (channel != null) {
                library.releaseChannel(channel);
                channel = null;
            }
        }
    }
}
