/*
 * Runs on a slave and checks, every CHECK_INTERVAL or when stop wakes it, how long ago the master
 * last reached the slave. Before any access it counts from when the monitor was built. Once that
 * gap passes MASTER_TIMEOUT, the loop ends and a new thread calls reConnect of the load balancer
 * service with false, so the restart never runs on the watching thread.
 */
package obvatia.loadbalancer;

import obvatia.bl.session.AppServer;

import java.sql.Timestamp;

/**
 * Watches, on a slave, that the master of the cluster still asks for its heart beat; when it has
 * not for longer than the allowed time, the slave tries to become master itself.
 */
public class MonitorMasterForFailOver implements Runnable
{
	/** How often the master is checked, and how long it may stay silent (ms). */
	private static final long CHECK_INTERVAL = 10000;
	private static final long MASTER_TIMEOUT = 60000;

	private final LoadBalancerSlave slave;
	private final Object monitor = new Object();
	private volatile boolean shouldStop = false;
	private final long startTime = System.currentTimeMillis();

	public MonitorMasterForFailOver(LoadBalancerSlave slave)
	{
		this.slave = slave;
	}

	public void run()
	{
		synchronized (monitor)
		{
			while (!shouldStop)
			{
				try
				{
					monitor.wait(CHECK_INTERVAL);
				}
				catch (InterruptedException e)
				{
					return;
				}
				if (shouldStop)
					break;
				Timestamp last = slave.getLastSlaveAccessedTime();
				// Example: with the last access at 0 and now at 61000, since is 61000, which is
				// more than 60000, so failover starts. With exactly 60000 the slave waits for the
				// next check.
				long since = System.currentTimeMillis() - ((last == null) ? startTime : last.getTime());
				if (since > MASTER_TIMEOUT)
				{
					if (slave.isDebugEnabled())
						slave.debug("Master silent for " + since + " ms: trying to become master");
					// The flag is set before the restart thread starts, so the loop ends after
					// this pass and never starts a second failover thread.
					shouldStop = true;
					new Thread(() -> AppServer.getInstance().reStartLoadBalancerService(false), "LoadBalancer-Failover").start();
				}
			}
		}
	}

	public void stop()
	{
		// The flag is set before the notify, so run sees it in the check right after its wait
		// returns.
		shouldStop = true;
		synchronized (monitor)
		{
			monitor.notifyAll();
		}
	}
}
