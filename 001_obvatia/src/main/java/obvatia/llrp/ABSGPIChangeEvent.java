/*
 * A serializable bean with a no-argument constructor and a setter for every field. The
 * three-argument constructor stamps the time from the system clock, in milliseconds.
 */
package obvatia.llrp;

import java.io.Serializable;

/** A change of a general purpose input of a reader (the source): the input's port, its new state and when it changed. */
public class ABSGPIChangeEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int port;
	private boolean state;
	private long time;

	public ABSGPIChangeEvent()
	{
	}

	public ABSGPIChangeEvent(Object source, int port, boolean state)
	{
		this.port = port;
		this.state = state;
		this.time = System.currentTimeMillis();
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public boolean isState()
	{
		return state;
	}

	public void setState(boolean state)
	{
		this.state = state;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}
}
