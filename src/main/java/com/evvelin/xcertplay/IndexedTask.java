package com.evvelin.xcertplay;

/**
 * The bridge's posted work, chosen by index: 0 retries the registration, 1 handles the service's death.
 */
public final class IndexedTask implements Runnable {
	private final H5SteeringWheelBridge target;
	private final int index;

	public IndexedTask(H5SteeringWheelBridge target, int index) {
		this.target = target;
		this.index = index;
	}

	@Override
	public void run() {
		switch (index) {
			case 0:
				H5SteeringWheelBridge.retryRegister(target);
				break;
			case 1:
				H5SteeringWheelBridge.onServiceDied(target);
				break;
		}
	}
}
