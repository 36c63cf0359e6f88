/*
 * Stores a level and half the given score, truncated: 7.5 becomes 3.
 */
package com.draroria.sdk.stat;

public class RatingValue {
	private int level = 0;
	private int value = 0;
	public RatingValue() {}
	public RatingValue(int level, float value) {
		this.level = level;
		this.value = (int)(value / 2.0f);
	}
	public int getLevel() {
		return level;
	}
	public int getValue() {
		return value;
	}
}
