/**
 * Defines the different graph-buliding operations.
 */
public enum MouseMode {
	/**
	 * CURSOR is only the start mode; DrawPanel sets the other six.
	 */
	CURSOR, 
	MESHNODE, MESHEDGE, MESHDELETE, 
	GRAPHNODE, GRAPHEDGE, GRAPHDELETE
}
