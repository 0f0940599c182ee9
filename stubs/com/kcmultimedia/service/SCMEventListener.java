/*
 * Stand-in for the Windows service wrapper's listener interface (outside code that no registry serves): the
 * wrapper that runs a Java program as a Windows service hands service-control events to the listener. There
 * is no such service host here; the program runs as a plain process.
 */
package com.kcmultimedia.service;

public interface SCMEventListener {

	void handleSCMEvent(SCMEvent event);
}
