/*
 * A mutable integer x and y pair that starts at the origin and prints as "x,y".
 */
package unnamed;

/**
 * Simple 2D point structure.
 */
public final class Point {
	public int x, y;
	
	public Point() {
		x = y = 0;
	}
	
	public String toString() {
		return new StringBuffer().append(x).append(",").append(y).toString();
	}
}
