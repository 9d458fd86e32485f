import java.awt.geom.Area;
import java.util.ArrayList;

/**
 * Class that holds several adjacent {@link GridCell}s.
 */
public class GridRegion {
	private double primaryAngle;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private Area area;
	private ArrayList<GridCell> cells;

	public GridRegion(double primaryAngle) {
		cells = new ArrayList<GridCell>();
		this.primaryAngle = primaryAngle;
		// Sentinels so the first addCell sets all four bounds. maxX and maxY hold right and bottom
		// edges, x + width and y + height.
		this.minX = Integer.MAX_VALUE;
		this.minY = Integer.MAX_VALUE;
		this.maxX = Integer.MIN_VALUE;
		this.maxY = Integer.MIN_VALUE;
	}

	public ArrayList<GridCell> getCells() {
		return cells;
	}

	/**
	 * Adds a {@link GridCell} to this {@link GridRegion}.
	 * 
	 * @param cell
	 *            The {@link GridCell} to be added.
	 */
	public void addCell(GridCell cell) {
		// Invalidates the cached union so contains rebuilds it.
		this.area = null;
		this.cells.add(cell);
		if (cell.getX() < this.minX) {
			this.minX = cell.getX();
		}
		if (cell.getY() < this.minY) {
			this.minY = cell.getY();
		}
		if (cell.getX() + cell.getWidth() > this.maxX) {
			this.maxX = cell.getX() + cell.getWidth();
		}
		if (cell.getY() + cell.getHeight() > this.maxY) {
			this.maxY = cell.getY() + cell.getHeight();
		}
	}

	public double getPrimaryAngle() {
		return primaryAngle;
	}

	public int getMinX() {
		return minX;
	}

	public int getMinY() {
		return minY;
	}

	public int getMaxX() {
		return maxX;
	}

	public int getMaxY() {
		return maxY;
	}

	/**
	 * Checks if this {@link GridRegion} contains a given {@link Node}.
	 * 
	 * @param node
	 *            The {@link Node} to be checked.
	 * @return True if this {@link GridRegion} contains the {@code node}.
	 */
	public boolean contains(Node node) {
		// Builds the union of cell bounds lazily; it stays cached until addCell clears it.
		if (area == null) {
			this.area = new Area();
			for (GridCell c : this.cells) {
				this.area.add(new Area(c.bounds()));
			}
		}
		return this.area.contains(node.getX(), node.getY());
	}

	/**
	 * Calculates the center node of this {@link GridRegion}.
	 * 
	 * @return The center node of this {@link GridRegion}.
	 */
	public Node center() {
		// Integer division truncates: minX 0 and maxX 25 give x 12.
		return new Node((this.minX + this.maxX) / 2, (this.minY + this.maxY) / 2);
	}

	/**
	 * Updates the primary angle of this {@link GridRegion} when a new {@link GridCell} was added.
	 */
	public void updatePrimaryAngle() {
		// update the primary angle; differences are folded into [-90, 90]
		double diffSum = 0;
		// Angles count modulo 180: region 10 and cell 170 give diff 160, folded to -20. Needs at
		// least one cell; with none the mean is NaN.
		for (GridCell c : this.cells) {
			double diff = c.getPrimaryAngle() - this.primaryAngle;
			if (diff > 90) {
				diffSum = diffSum + diff - 180;
			} else if (diff < -90) {
				diffSum = diffSum + diff + 180;
			} else {
				diffSum = diffSum + diff;
			}
		}
		this.primaryAngle = this.primaryAngle + (diffSum / this.cells.size());
	}

}
