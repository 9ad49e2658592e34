/*
 * Groups a sample list, callback and listener slots, a sample count, first and last times, a phase
 * and a running flag, which the constructor starts at empty, null, zero and false.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

public class SampleBuffer {
	private List<Object> buffer;
	private Callback callback;
	private Listener listener;
	int sampleCount;
	long firstTime;
	long lastTime;
	private int phase;
	boolean running;
	
	interface Callback {
		
	}
	
	public SampleBuffer() {
		buffer = new ArrayList<Object>();
		callback = null;
		listener = null;
		sampleCount = 0;
		firstTime = 0;
		lastTime = 0;
		phase = 0;
		running = false;
	}
}
