import java.util.ArrayList;

import org.jdelaunay.delaunay.error.DelaunayError;
import org.jdelaunay.delaunay.geometries.DEdge;

/**
 * An edge of the graph or of the mesh between two {@link Node}s. A graph edge also holds the
 * control points (sub nodes) that bundling passes it through.
 */
public class Edge {
	private Node startNode;
	private Node endNode;
	private ArrayList<Node> subNodes;

	public Edge(Node startNode, Node endNode) {
		this.startNode = startNode;
		this.endNode = endNode;
		this.subNodes = new ArrayList<Node>();
	}

	/**
	 * Creates an {@link Edge} of length 1 from a {@link Node} in a given direction.
	 * 
	 * @param startNode
	 *            The start node.
	 * @param angle
	 *            The direction in degrees, as {@link #angleXAxis()} measures it.
	 */
	public Edge(Node startNode, double angle) {
		this(startNode, new Node(startNode.getX() + Math.cos(Math.toRadians(angle)),
				startNode.getY() + Math.sin(Math.toRadians(angle))));
	}

	public Node getStartNode() {
		return startNode;
	}

	public Node getEndNode() {
		return endNode;
	}

	public double dx() {
		return endNode.getX() - startNode.getX();
	}

	public double dy() {
		return endNode.getY() - startNode.getY();
	}

	/**
	 * Calculates the direction of this {@link Edge} against the x axis. Edges have no
	 * orientation, so the angle lies in [0, 180).
	 * 
	 * @return The angle in degrees.
	 */
	public double angleXAxis() {
		double angle = Math.toDegrees(Math.atan2(dy(), dx()));
		if (angle < 0) {
			angle += 180;
		}
		if (angle >= 180) {
			angle -= 180;
		}
		return angle;
	}

	public boolean isIncident(Node node) {
		return node == startNode || node == endNode;
	}

	/**
	 * Calculates the point where this {@link Edge} crosses another one.
	 * 
	 * @param edge
	 *            The other {@link Edge}.
	 * @return The crossing point, or null if the edges are parallel or do not cross.
	 */
	public Node intersection(Edge edge) {
		double denominator = dx() * edge.dy() - dy() * edge.dx();
		if (denominator == 0) {
			return null;
		}
		double qx = edge.startNode.getX() - startNode.getX();
		double qy = edge.startNode.getY() - startNode.getY();
		// Positions along both edges, from 0 at the start node to 1 at the end node.
		double t = (qx * edge.dy() - qy * edge.dx()) / denominator;
		double u = (qx * dy() - qy * dx()) / denominator;
		if (t < 0 || t > 1 || u < 0 || u > 1) {
			return null;
		}
		return new Node(startNode.getX() + t * dx(), startNode.getY() + t * dy());
	}

	public ArrayList<Node> getSubNodes() {
		return subNodes;
	}

	public void addSubNode(Node node) {
		subNodes.add(node);
	}

	public void deleteSubNodes() {
		subNodes.clear();
	}

	/**
	 * @return This {@link Edge} as an edge of the triangulation, at z = 0.
	 */
	public DEdge toDEdge() throws DelaunayError {
		return new DEdge(startNode.getX(), startNode.getY(), 0, endNode.getX(), endNode.getY(), 0);
	}
}
