// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key that counts its clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Host input: the key goes down (a click) or up.
     */
    public void setDown(boolean down) {
        // Pressing the key counts a click only in this stub. In Minecraft, setDown just sets the
        // held state, and clicks are counted by the static KeyMapping.click.
        if (down && !this.down) {
            clickCount++;
        }
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }
}
