/*
 * A block view that also identifies itself with an acoustic id.
 */
package com.brivenia.soundphysics.acoustic;

import net.minecraft.world.level.BlockGetter;

public interface AcousticSpace extends BlockGetter {
    String acousticId();
}
