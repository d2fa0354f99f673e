package com.selranex.socketjw;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counter of bytes shared between a throttle and its write completion listeners.
 * 
 *
 */
final class LongCounter extends AtomicLong {

	private static final long serialVersionUID = 1L;

	LongCounter() {
		super(0L);
	}
}
