/*
 * The host's part of the car's binder services under Robolectric, not the car's own code: a shadow
 * of android.os.ServiceManager that serves the stand-ins registered here by name before anything
 * Robolectric knows. Switched on by shadows= in robolectric.properties.
 */
package com.evvelin.xcertplay.host;

import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(className = "android.os.ServiceManager", isInAndroidSdk = false)
public class HostServiceManager extends ShadowServiceManager {
	private static final Map<String, IBinder> services = new ConcurrentHashMap<>();

	/** Registers service under name, as the car's system does at boot. */
	public static void register(String name, IBinder service) {
		services.put(name, service);
	}

	/** Robolectric calls no @Resetter of a custom shadow, so each test clears the map itself. */
	public static void clear() {
		services.clear();
	}

	@Implementation
	protected static IBinder getService(String name) {
		IBinder service = services.get(name);
		return service != null ? service : ShadowServiceManager.getService(name);
	}

	@Implementation
	protected static IBinder checkService(String name) {
		IBinder service = services.get(name);
		return service != null ? service : ShadowServiceManager.checkService(name);
	}

	@Implementation
	protected static void addService(String name, IBinder service) {
		services.put(name, service);
	}
}
