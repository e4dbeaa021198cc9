package com.brivenia.soundphysics.integration.create.client;

/**
 * Numbers the ticks in which the train body client observes its voices. Generations count up from
 * 1, so 0 stays free to mean never observed; when the counter wraps, the callback lets the caller
 * zero the generations it stored, so an old one cannot match a new tick.
 */
final class CreateTrainBodyObservationGeneration {
    private long generation;

    long begin(Runnable onWrap) {
        if (generation == Long.MAX_VALUE) {
            generation = 0L;
            onWrap.run();
        }
        return ++generation;
    }

    void clear() {
        generation = 0L;
    }
}
