package com.company.product.emulation.services.deploy.ssh;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared, stateful model of emulated hosts' disks.
 *
 * One instance per host holds the storage stack (physical volume, volume group, logical volume),
 * whether it is mounted, whether the crypt mapping is open, how many external device chunks are
 * attached, and every remote path that has been created or uploaded. Volumes are tracked per instance.
 */
public final class EmulatedRepositoryState {

	/**
	 * Process-wide and never cleared: a host keeps its state across connections.
	 */
	private static final Map<String, Machine> MACHINES = new ConcurrentHashMap<>();
	private static final Map<String, List<EmuVolume>> VOLUMES = new ConcurrentHashMap<>();

	private EmulatedRepositoryState() {
	}

	public static Machine machine(String host) {
		// A null host maps to the "" key, so all hostless calls share one machine.
		return MACHINES.computeIfAbsent(host == null ? "" : host, key -> new Machine());
	}

	/** Live list of the volumes tracked for the given instance. */
	public static List<EmuVolume> volumes(String instanceId) {
		// Copy-on-write list: iterators see a snapshot and never throw
		// ConcurrentModificationException.
		return VOLUMES.computeIfAbsent(instanceId == null ? "" : instanceId, key -> new CopyOnWriteArrayList<>());
	}

	public static void removeVolumeEverywhere(String volumeId) {
		VOLUMES.values().forEach(list -> list.removeIf(volume -> volume.volumeId.equals(volumeId)));
	}

	/**
	 * Each field is volatile on its own; read-modify-write steps such as += are not atomic, and
	 * several fields are not updated together.
	 */
	public static final class Machine {
		public volatile boolean physicalVolume;
		public volatile boolean volumeGroup;
		public volatile boolean logicalVolume;
		public volatile boolean mounted;
		public volatile boolean cryptOpen;
		public volatile boolean oldCryptDevice;
		public volatile int externalChunks;
		public final Set<String> existingPaths = ConcurrentHashMap.newKeySet();
	}

	public static final class EmuVolume {
		public final String volumeId;
		public final String device;
		public final long sizeGb;
		public final String volumeType;

		public EmuVolume(String volumeId, String device, long sizeGb, String volumeType) {
			this.volumeId = volumeId;
			this.device = device;
			this.sizeGb = sizeGb;
			this.volumeType = volumeType;
		}
	}
}
