/*
 * Checks Edge.intersection and Edge.angleXAxis on small cases whose answers can be worked by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The geometric rules that bundling and Auto Mesh rest on.
 */
public class EdgeTest {

	@Test
	public void intersectionOnlyWhereTheSegmentsCross() {
		Edge edge = new Edge(new Node(0, 0), new Node(10, 10));
		// The denominator is 10*(-10) - 10*10 = -200 and t = -100 / -200 = 0.5, which gives (5,
		// 5).
		Node crossing = edge.intersection(new Edge(new Node(0, 10), new Node(10, 0)));
		assertEquals(5, crossing.getX(), 1e-9);
		assertEquals(5, crossing.getY(), 1e-9);
		// Both edges have dx = dy = 10, so the denominator is zero.
		assertNull(edge.intersection(new Edge(new Node(0, 1), new Node(10, 11))));
		// t is 160/160 = 1, but u is 200/160 = 1.25, so the crossing lies past this segment's end.
		assertNull(edge.intersection(new Edge(new Node(20, 0), new Node(12, 8))));
	}

	@Test
	public void angleXAxisLiesInZeroTo180() {
		// atan2(-10, -10) is -135 degrees, and adding 180 gives 45.
		double angle = new Edge(new Node(10, 10), new Node(0, 0)).angleXAxis();
		assertEquals(45, angle, 1e-9);
		// atan2(0, -10) is 180, which folds to 0.
		assertEquals(0, new Edge(new Node(10, 0), new Node(0, 0)).angleXAxis(), 1e-9);
		// The end node is at (5 + cos 135°, 5 + sin 135°), so dx is negative and the angle needs
		// no fold.
		Edge normal = new Edge(new Node(5, 5), 135.0);
		assertEquals(135, normal.angleXAxis(), 1e-9);
		assertTrue(normal.dx() < 0);
	}
}
