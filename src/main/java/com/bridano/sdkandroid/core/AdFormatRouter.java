package com.bridano.sdkandroid.core;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the statuses of each placement to the callback that the application set for it. Used on
 * the main thread only.
 */
public class AdFormatRouter {
	public final Map<PlacementWithZone, BridaNoCallBack> callbackForPlacement = new HashMap<>();
}
