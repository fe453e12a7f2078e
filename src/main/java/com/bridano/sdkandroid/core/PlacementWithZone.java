package com.bridano.sdkandroid.core;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A placement and its optional zone. Equal when both parts are equal, so it keys the callbacks
 * and the campaigns of the manager.
 */
public class PlacementWithZone implements Serializable {
	private final String placementCode;
	private final String zoneId;

	public PlacementWithZone(String placementCode, String zoneId) {
		this.placementCode = placementCode;
		this.zoneId = zoneId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PlacementWithZone && Arrays.equals(parts(), ((PlacementWithZone) o).parts());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(parts());
	}

	private Object[] parts() {
		return new Object[]{placementCode, zoneId};
	}
}
