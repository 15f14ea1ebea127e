package com.evvelin.xcertplay;

/**
 * Posted work that carries a value, chosen by index: 13 delivers a command through the bridge.
 */
public final class IndexedPairTask implements Runnable {
	private final H5SteeringWheelBridge target;
	private final Object value;
	private final int index;

	public IndexedPairTask(H5SteeringWheelBridge target, Object value, int index) {
		this.target = target;
		this.value = value;
		this.index = index;
	}

	@Override
	public void run() {
		if (index == 13) H5SteeringWheelBridge.deliverCommand(target, (H5SteeringWheelBridge.Command) value);
	}
}
