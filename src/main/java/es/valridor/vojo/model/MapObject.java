/*
 * Keeps the drawn bounds of a map item so touches can be tested against it.
 */
package es.valridor.vojo.model;

public class MapObject {

	private int left;
	private int top;
	private int right;
	private int bottom;
	
	private boolean hasPosition = false;

	public void clearXY() {
		hasPosition = false;
	}
	
	public void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		hasPosition = true;
	}
	
	public boolean intersect(int touchPosX, int touchPosY) {
		
		// Edges count as inside: with bounds 10,10,20,20 the point 20,15 matches; before setBounds
		// or after clearXY it is always false.
		return hasPosition && touchPosX >= left && touchPosX <= right && touchPosY >= top && touchPosY <= bottom;
	}

	/**
	 * Default distance for items without one; FriendLocation overrides it.
	 */
	public long getDistance() {
	    return 0;
    }

}
