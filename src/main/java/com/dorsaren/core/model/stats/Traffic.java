/*
 * Mutable traffic tally of byte size, item count, time and speed; the no-argument constructor
 * starts all four at zero. Speed can be set but has no getter, so only toString shows it.
 */
package com.dorsaren.core.model.stats;

public class Traffic {
	private long size;
	private int count;
	private long time;
	private float speed;

	public Traffic() {
		this(0, 0, 0, 0f);
	}

	/**
	 * size arrives as an int here but is stored and set as a long, so setSize accepts values
	 * beyond the int range.
	 */
	public Traffic(int size, int count, long time, float speed) {
		this.size = size;
		this.count = count;
		this.time = time;
		this.speed = speed;
	}

	public long getSize() {
		return size;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getCount() {
		return count;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	@Override
	public String toString() {
		return "Traffic{" +
				"size=" + size +
				", count=" + count +
				", time=" + time +
				", speed=" + speed +
				'}';
	}
}
