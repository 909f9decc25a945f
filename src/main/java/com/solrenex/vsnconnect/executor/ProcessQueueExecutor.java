package com.solrenex.vsnconnect.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the queued GATT requests one at a time, in the order they were added. Android allows one
 * GATT operation in flight and answers false while busy, so a refused request is retried, and
 * each request is followed by a short pause. The thread ends on interrupt().
 */
public class ProcessQueueExecutor extends Thread {

	private static final long RETRY_DELAY = 100;
	private static final int MAX_TRIES = 10;
	private static final long GAP = 100;

	private static final BlockingQueue<ReadWriteCharacteristic> queue = new LinkedBlockingQueue<ReadWriteCharacteristic>();

	public static void addProcess(ReadWriteCharacteristic request) {
		queue.add(request);
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				ReadWriteCharacteristic request = queue.take();
				for (int i = 1; !execute(request) && i < MAX_TRIES; i++) {
					Thread.sleep(RETRY_DELAY);
				}
				Thread.sleep(GAP);
			}
		} catch (InterruptedException e) {
			// stopped by the service
		}
	}

	/** A request that throws (e.g. on a closed gatt) is dropped, so the queue keeps running. */
	private boolean execute(ReadWriteCharacteristic request) {
		try {
			return issue(request);
		} catch (RuntimeException e) {
			return true;
		}
	}

	private boolean issue(ReadWriteCharacteristic request) {
		switch (request.requestType) {
			case 1:
				return request.gatt.readCharacteristic(request.characteristic);
			case 2:
				request.characteristic.setValue(request.value);
				return request.gatt.writeCharacteristic(request.characteristic);
			case 3:
				request.descriptor.setValue(request.value);
				return request.gatt.writeDescriptor(request.descriptor);
			default:
				return true;
		}
	}
}
