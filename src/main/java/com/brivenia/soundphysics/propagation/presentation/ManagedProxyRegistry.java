/*
 * Keeps one ManagedProxyTakeover per key up to a fixed capacity, and every public mutator is
 * synchronized on the registry. acquire creates a takeover the first time a key is seen and
 * afterwards refreshes that entry's last tick. When the registry is full, the entry with the
 * smallest last tick is reset and dropped to make room. remove, removeSource and clear reset each
 * takeover they drop, so code still holding that object sees it back in NATIVE_ONLY with the given
 * reason.
 */
package com.brivenia.soundphysics.propagation.presentation;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Bounded live-voice state; the least recently touched entry is evicted when full. */
public final class ManagedProxyRegistry<K> {
	public static final int DEFAULT_CAPACITY = 64;

	private final int capacity;
	/**
	 * Insertion-ordered and never reordered on access, so eviction scans lastTick instead of
	 * relying on iteration order.
	 */
	private final LinkedHashMap<K, Entry> entries = new LinkedHashMap<>();

	public ManagedProxyRegistry() {
		this(DEFAULT_CAPACITY);
	}

	public ManagedProxyRegistry(int capacity) {
		if (capacity <= 0) {
			throw new IllegalArgumentException("capacity must be positive");
		}
		this.capacity = capacity;
	}

	public synchronized ManagedProxyTakeover acquire(K key, long tick) {
		Objects.requireNonNull(key, "key");
		Entry existing = entries.get(key);
		if (existing != null) {
			existing.lastTick = tick;
			return existing.takeover;
		}
		// Reached only for keys not yet present, so the size never exceeds capacity.
		evictIfFull();
		Entry created = new Entry(new ManagedProxyTakeover(), tick);
		entries.put(key, created);
		return created.takeover;
	}

	public synchronized boolean remove(K key, String reason) {
		Entry removed = entries.remove(key);
		if (removed == null) {
			return false;
		}
		removed.takeover.reset(reason);
		return true;
	}

	public synchronized int removeSource(ManagedProxyTakeover.SourceIdentity source, String reason) {
		if (source == null) {
			return 0;
		}
		int before = entries.size();
		// An entry whose proxy keeps playing after its native source died stays registered, and
		// the returned count includes only the entries actually removed.
		entries.entrySet().removeIf(entry -> {
			ManagedProxyTakeover takeover = entry.getValue().takeover;
			if (!takeover.owns(source)) {
				return false;
			}
			takeover.onSourceDestroyed(source);
			if (takeover.retainsProxyWithoutNative()) {
				return false;
			}
			takeover.reset(reason);
			return true;
		});
		return before - entries.size();
	}

	public synchronized void clear(String reason) {
		for (Entry entry : entries.values()) {
			entry.takeover.reset(reason);
		}
		entries.clear();
	}

	public synchronized int size() {
		return entries.size();
	}

	public int capacity() {
		return capacity;
	}

	private void evictIfFull() {
		if (entries.size() < capacity) {
			return;
		}
		// Linear scan over all entries; on equal ticks the earliest-inserted entry is chosen.
		Map.Entry<K, Entry> oldest = entries.entrySet().stream()
			.min(Comparator.comparingLong(entry -> entry.getValue().lastTick))
			.orElse(null);
		if (oldest != null) {
			oldest.getValue().takeover.reset("capacity_evicted");
			entries.remove(oldest.getKey());
		}
	}

	private static final class Entry {
		private final ManagedProxyTakeover takeover;
		private long lastTick;

		private Entry(ManagedProxyTakeover takeover, long lastTick) {
			this.takeover = takeover;
			this.lastTick = lastTick;
		}
	}
}
