/*
 * Builds a region from two cells and checks the primary angle it reports and which points it
 * contains.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The region rules that Auto Mesh rests on.
 */
public class GridRegionTest {

	/**
	 * Builds a 20 by 20 cell on row 0, starting at x, with the given primary angle.
	 */
	private GridCell cell(int x, double angle) {
		GridCell cell = new GridCell(x, 0, 20, 20);
		cell.setPrimaryAngle(angle);
		return cell;
	}

	@Test
	public void primaryAngleFoldsAndContainsCoversTheCells() {
		GridRegion region = new GridRegion(10);
		region.addCell(cell(0, 10));
		region.addCell(cell(20, 170));
		region.updatePrimaryAngle();
		// 10 and 170 degrees lie 20 degrees apart across the 0/180 fold, and 0 is expected.
		assertEquals(0, region.getPrimaryAngle(), 1e-9);
		// (30, 10) lies in the second cell, which spans x 20 to 40, and (50, 10) lies past both
		// cells.
		assertTrue(region.contains(new Node(30, 10)));
		assertFalse(region.contains(new Node(50, 10)));
	}
}
