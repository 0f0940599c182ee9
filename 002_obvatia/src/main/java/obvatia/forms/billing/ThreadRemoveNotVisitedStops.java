/*
 * Sends the given stops to the billing manager for deletion on a thread of their own; run handles
 * any failure itself, so a caller that joins returns normally either way and never sees the
 * exception.
 */
package obvatia.forms.billing;

import obvatia.proxy.ProxyAppServer;
import obvatia.util.ExceptionHandler;

import java.util.ArrayList;

/**
 * Removes the stops of route controls that were not visited (the Stop objects given): the server
 * detaches what is linked to them and deletes them. The caller waits for it with join.
 */
public class ThreadRemoveNotVisitedStops extends Thread {

  private ArrayList stops;

  public ThreadRemoveNotVisitedStops(ArrayList stops) {
    this.stops = stops;
  }

  public void run() {
    try {
      // false: delete the stops (true would only cancel them)
      ProxyAppServer.getInstance().getBillingMgr().cancelOrDeleteStop(stops, false);
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }
}
