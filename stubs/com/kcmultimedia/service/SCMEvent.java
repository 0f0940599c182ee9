/*
 * Stand-in for the Windows service wrapper's service-control event (outside code that no registry serves):
 * an event carries the number of the control request (stop, shutdown, ...) that the listener reads.
 */
package com.kcmultimedia.service;

public class SCMEvent {

	private final int id;

	public SCMEvent(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}
}
