/*
 * Bridges steering-wheel button events from a system binder service to a Kotlin callback. start()
 * looks the service up by name through reflection, links a death recipient and sends transaction
 * code 1 carrying the local callback binder; stop() sends code 2 and unlinks. The callback binder
 * parses incoming transactions into Command values and posts them to the main-thread handler.
 * Failed lookups and service death schedule retries with doubling delay, and delivered commands
 * pass a 180 ms repeat filter before reaching onCommand.
 */
package com.evvelin.xcertplay;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Objects;

import kotlin.Unit;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class H5SteeringWheelBridge {
	private static final Companion Companion = new Companion(null);

	private final Function1<? super Command, Unit> onCommand;
	private final Handler handler;
	/**
	 * Runnable posted by scheduleRetry; removed first so at most one retry is pending.
	 */
	private final Runnable retry;
	private final IBinder.DeathRecipient deathRecipient;
	private final Binder callback;

	private IBinder service;
	private boolean enabled;
	private Command commandLast;
	private long commandLastAt;
	/**
	 * Next retry delay; starts at 1000 ms and is reset to 1000 only after a successful
	 * registration.
	 */
	private long retryMs;

	public H5SteeringWheelBridge(Function1<? super Command, Unit> onCommand) {
		Objects.requireNonNull(onCommand);
		this.onCommand = onCommand;
		this.handler = new Handler(Looper.getMainLooper());
		this.retryMs = 1000L;
		this.retry = new IndexedTask(this, 0);
		// Death notifications arrive on a binder thread, so the work is posted to the main-looper
		// handler.
		this.deathRecipient = () -> handler.post(new IndexedTask(this, 1));
		this.callback = new Binder() {
			@Override
			public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				Objects.requireNonNull(data);

				// Interface descriptor query
				if (code == INTERFACE_TRANSACTION) {
					if (reply != null) reply.writeString(CALLBACK_DESCRIPTOR);
					return true;
				}

				// Codes 1, 3 and 5 are accepted after checking the token, and their two ints are
				// read and ignored.
				switch (code) {
					case 1:
					case 3:
					case 5:
						data.enforceInterface(CALLBACK_DESCRIPTOR);
						data.readInt();
						data.readInt();
						return true;

					case 2:
						data.enforceInterface(CALLBACK_DESCRIPTOR);
						int key = data.readInt();
						// Acts only when the second int is nonzero: key 0 gives NEXT, key 3 gives
						// PREVIOUS, and any other key yields null, which dispatch drops.
						if (data.readInt() != 0) dispatch(key == 0 ? Command.NEXT : (key == 3 ? Command.PREVIOUS : null));
						return true;

					case 4:
						data.enforceInterface(CALLBACK_DESCRIPTOR);
						int function = data.readInt();
						data.readInt();
						if (function == 25) dispatch(Command.SIRI);
						return true;
				}

				return super.onTransact(code, data, reply, flags);
			}
		};
	}

	public void start() {
		if (enabled) return;

		enabled = true;
		register();
	}

	public void stop() {
		enabled = false;
		handler.removeCallbacks(retry);

		// Sends code 2 with the callback only if a registration completed; failures are swallowed
		// so stop always clears state.
		if (service != null) {
			try {
				transact(service, 2);
			} catch (Throwable ignored) {
			}

			try {
				service.unlinkToDeath(deathRecipient, 0);
			} catch (Throwable ignored) {
			}
		}

		service = null;
	}

	private void register() {
		// Skips when stopped or already registered, which keeps duplicate retries from registering
		// twice.
		if (!enabled || service != null) return;

		try {
			Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
			Object result = getService.invoke(null, SERVICE_NAME);

			if (!(result instanceof IBinder)) {
				scheduleRetry();
				return;
			}

			IBinder binder = (IBinder) result;
			// Linked before registering so a death during registration is still seen; undone below
			// if the transaction throws.
			binder.linkToDeath(deathRecipient, 0);

			try {
				transact(binder, 1);
				service = binder;
				retryMs = 1000L;
				Log.i(TAG, "HSAE HMI callback registered");
			} catch (Throwable error) {
				binder.unlinkToDeath(deathRecipient, 0);
				// Rethrown so the outer catch logs the error and schedules another attempt.
				throw error;
			}
		} catch (Throwable error) {
			Log.w(TAG, "HSAE HMI registration unavailable", error);
			scheduleRetry();
		}
	}

	private void scheduleRetry() {
		if (!enabled) return;

		handler.removeCallbacks(retry);
		// Delays run 1000, 2000, 4000, 8000, 16000, then 32000 is capped to 30000 ms for all later
		// attempts.
		handler.postDelayed(retry, retryMs);
		retryMs = retryMs * 2;
		if (retryMs > 30000L) retryMs = 30000L;
	}

	private void transact(IBinder binder, int code) throws RemoteException {
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();

		try {
			data.writeInterfaceToken(SERVICE_DESCRIPTOR);
			data.writeStrongBinder(callback);
			// A false return from transact becomes a RemoteException, and readException rethrows
			// any exception the service wrote into the reply.
			if (!binder.transact(code, data, reply, 0)) throw new RemoteException("HMI transaction " + code + " rejected");
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	private void dispatch(Command command) {
		if (command == null) return;
		// Posts from the binder thread to the main thread, so onCommand and the repeat filter run
		// on one thread.
		handler.post(new IndexedPairTask(this, command, 13));
	}

	public enum Command {
		NEXT,
		PREVIOUS,
		SIRI;

		private static final EnumEntries<Command> $ENTRIES = EnumEntriesKt.enumEntries(values());

		public static EnumEntries<Command> getEntries() {
			return $ENTRIES;
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker defaultConstructorMarker) {
			this();
		}
	}

	public static final String TAG = "DiPlay-H5-HMI";
	public static final String SERVICE_NAME = "com.hsae.auto.IBINDER_HMI";
	public static final String SERVICE_DESCRIPTOR = "com.hsae.autosdk.hmi.IHmi";
	public static final String CALLBACK_DESCRIPTOR = "com.hsae.autosdk.hmi.IHmiCallback";

	public static void onServiceDied(H5SteeringWheelBridge h5SteeringWheelBridge) {
		h5SteeringWheelBridge.service = null;
		if (h5SteeringWheelBridge.enabled) h5SteeringWheelBridge.scheduleRetry();
	}

	public static void retryRegister(H5SteeringWheelBridge h5SteeringWheelBridge) {
		h5SteeringWheelBridge.register();
	}

	public static void deliverCommand(H5SteeringWheelBridge h5SteeringWheelBridge, Command command) {
		if (!h5SteeringWheelBridge.enabled) return;

		long now = SystemClock.elapsedRealtime();
		// Drop repeats of the same command within 180 ms
		if (command == h5SteeringWheelBridge.commandLast && now - h5SteeringWheelBridge.commandLastAt < 180L) return;

		h5SteeringWheelBridge.commandLast = command;
		h5SteeringWheelBridge.commandLastAt = now;
		h5SteeringWheelBridge.onCommand.invoke(command);
	}
}
