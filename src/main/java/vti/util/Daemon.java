package vti.util;

import java.util.Timer;

/**
 * Provides a single instance of the virtual machine
 * timer object.  All daemon activity is to be provided
 * with this timer as its controller.
 */

public class Daemon
{
	private static Timer timer;


	private Daemon()
	{
	}


	public static synchronized Timer getTimer()
	{
		if (timer == null)
			timer = new Timer(true);

		return timer;
	}
}
