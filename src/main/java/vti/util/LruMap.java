/*
 * Map holding at most maxSize entries in a linked list ordered from most to least recently used.
 * get and put scan the list linearly and move a hit to the front. put drops the last entry when a
 * new key arrives at the limit. entrySet exposes the list itself, so AbstractMap's other
 * operations read it directly and, unlike get, do not reorder it.
 */
package vti.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class LruMap
extends AbstractMap
{
	LinkedList list;

	/**
	 * Capacity checked by put before adding a new key; the no-argument constructor uses 50.
	 */
	int maxSize;


	public LruMap()
	{
		this(50);
	}


	public LruMap(int size)
	{
		this.maxSize = size;
		list = new LinkedList();
	}


	/**
	 * Null keys are matched with == null; other keys use equals, so a null key can be stored and
	 * found.
	 */
	public Object get(Object key)
	{
		Entry entry = null;
		boolean found = false;

		Iterator iter = list.iterator();

		if (key == null) {
			while (iter.hasNext()) {
			entry = (Entry) iter.next();

			if (entry.getKey() == null) {
				found = true;
				break;
			}
			}
		} else {
		while (iter.hasNext()) {
			entry = (Entry) iter.next();

			if (key.equals(entry.getKey())) {
				found = true;
				break;
			}
		}
		}

		// Moving the found entry to index 0 marks it most recently used.
		if (found) {
			iter.remove();
			list.add(0, entry);
			return entry.getValue();
		}
		else
			return null;
	}


	public Object put(Object key, Object value)
	{
		// Size is taken before the lookup; it is used only when the key is new.
		int size = list.size();

		Entry entry = null;
		boolean found = false;

		Iterator iter = list.iterator();

		if (key == null) {
			while (iter.hasNext()) {
			entry = (Entry) iter.next();

			if (entry.getKey() == null) {
				found = true;
				break;
			}
			}
		} else {
		while (iter.hasNext()) {
			entry = (Entry) iter.next();

			if (key.equals(entry.getKey())) {
				found = true;
				break;
			}
		}
		}

		Object old = null;

		if (found) {
			// For an existing key the old value is returned. A new key returns null, the same as a
			// key that was mapped to null.
			old = entry.setValue(value);
			iter.remove();
			list.add(0, entry);
		}
		else {
			// Example: with maxSize 2 and list [b, a], putting c removes a at index 1 and leaves
			// [c, b].
			if (size >= maxSize)
				list.remove(size - 1);

			list.add(0, new Entry(key, value));
		}

		return old;
	}


	/**
	 * The view is created once on first call and reads the live list afterwards.
	 */
	private transient Set entries = null;

	public Set entrySet()
	{
		if (entries == null)
		entries = new AbstractSet() {

			public Iterator iterator()
			{
				return list.iterator();
			}

			public int size()
			{
				return list.size();
			}

			// Clearing the view empties the map itself.
			public void clear()
			{
				list.clear();
			}
		};

		return entries;
	}


	// Simple internal class

	class Entry
	implements Map.Entry
	{
		private Object key;
		private Object value;

		public Entry(Object key, Object value)
		{
			this.key = key;
			this.value = value;
		}

		public Object getKey()
		{
			return key;
		}

		public Object getValue()
		{
			return value;
		}

		public Object setValue(Object value)
		{
			Object old = this.value;
			this.value = value;
			return old;
		}

		public boolean equals(Object o)
		{
			if (!(o instanceof Map.Entry))
				return false;

			Map.Entry that = (Map.Entry) o;

			return
				(this.key   == null ? that.getKey()   == null : key.equals(that.getKey()))   &&
				(this.value == null ? that.getValue() == null : value.equals(that.getValue()))
				;
		}

		/**
		 * Uses the Map.Entry hash rule so entries match those of other maps in equals and
		 * hashCode.
		 */
		public int hashCode()
		{
			return (key == null ? 0 : key.hashCode()) ^
				   (value == null ? 0 : value.hashCode());
		}

		public String toString()
		{
			return new StringBuffer().append("key \"").append(key).append("\" value \"").append(value).append("\"").toString();
		}
	}
}
