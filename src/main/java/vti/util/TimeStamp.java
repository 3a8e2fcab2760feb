/*
 * Returns strictly increasing millisecond times, moving a repeated or earlier clock reading to one
 * past the last result.
 */
package vti.util;

public class TimeStamp
{
	private static long lastTime = 0;

	private TimeStamp()
	{
	}
	
	public static synchronized long getTime()
	{
		long time = System.currentTimeMillis();
		if(time <= lastTime)
			time = lastTime+1;
		lastTime = time;
		return time;
	}
}
