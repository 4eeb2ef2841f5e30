/*
 * The object's identity rests on one int, which the shown callers take from a target view's
 * hashCode.
 */
package com.calsalio.android.object;

/**
 * Callback for a meta or bundle request. Two runnables with the same hash are equal, so a new
 * request made for the same view replaces the older one in the request maps.
 */
public abstract class AROHashedRunnable {
	private final int hash;
	
	public AROHashedRunnable(int hash) {
		this.hash = hash;
	}
	
	public abstract void run(Object result);
	
	@Override
	public int hashCode() {
		return hash;
	}
	
	@Override
	public boolean equals(Object o) {
		// Subclass and captured state are ignored, so any two instances built with equal ints are
		// equal.
		return o instanceof AROHashedRunnable && ((AROHashedRunnable) o).hash == hash;
	}
}
