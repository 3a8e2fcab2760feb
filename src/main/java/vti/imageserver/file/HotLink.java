/*
 * Holds one rectangular link area, with corners (x1,y1) and (x2,y2), and its target; clone copies
 * it field by field.
 */
package vti.imageserver.file;

public class HotLink implements Cloneable {
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public String url;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new java.lang.InternalError();
		}
	}
}
