import org.jdelaunay.delaunay.geometries.DPoint;

/**
 * A node of the graph or of the mesh, at a position on the canvas in pixels.
 */
public class Node {
	private double x;
	private double y;

	public Node(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Creates a {@link Node} at the position of a point of the triangulation.
	 * 
	 * @param point
	 *            The point of the triangulation.
	 */
	public Node(DPoint point) {
		this(point.getX(), point.getY());
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public int getXInt() {
		return (int) Math.round(x);
	}

	public int getYInt() {
		return (int) Math.round(y);
	}

	public void setCoords(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Calculates the Euclidean distance to another {@link Node}.
	 * 
	 * @param node
	 *            The other {@link Node}.
	 * @return The distance between both nodes.
	 */
	public double distance(Node node) {
		return Math.hypot(node.x - this.x, node.y - this.y);
	}
}
