/*
 * FIFO queue on Vector: put appends, get removes index 0. Null means empty, so a stored null looks
 * the same.
 */
package vti.util;

import java.util.Vector;

/**
 * A simple queue class
 */

public class Queue
extends Vector
{
	public synchronized Object put(Object o)
	{
		addElement(o);
		return o;
	}


	public synchronized Object get()
	{
		if (size() == 0)
			return null;

		Object retval = elementAt(0);
		removeElementAt(0);
		return retval;
	}


	public synchronized Object peek()
	{
		if (size() == 0)
			return null;

		return elementAt(0);
	}
}
