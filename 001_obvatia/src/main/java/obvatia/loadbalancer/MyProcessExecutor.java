/*
 * A daemon thread that runs one ProcessExecutor and keeps a reference to it. kill only sets a
 * volatile flag, which isKilled reads; it neither interrupts nor stops the thread.
 */
package obvatia.loadbalancer;

/**
 * The thread of a process executor; kill marks it ended so that a waiting process gives up.
 */
public class MyProcessExecutor extends Thread
{
	private final ProcessExecutor processExecutor;
	private volatile boolean killed = false;

	public MyProcessExecutor(ProcessExecutor processExecutor, String name)
	{
		super(processExecutor, name);
		this.processExecutor = processExecutor;
		setDaemon(true);
	}

	public ProcessExecutor getProcessExecutor()
	{
		return processExecutor;
	}

	public void kill()
	{
		killed = true;
	}

	public boolean isKilled()
	{
		return killed;
	}
}
