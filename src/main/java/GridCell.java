import java.awt.geom.Rectangle2D;

/**
 * A single cell of the grid that the automatic mesh creation analyses.
 */
public class GridCell {
	private int x;
	private int y;
	private int width;
	private int height;
	private double primaryAngle;
	private int regionIndex;

	public GridCell(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// -1 marks a cell without a primary angle and a cell that belongs to no region yet.
		this.primaryAngle = -1;
		this.regionIndex = -1;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * @return The rectangle covered by this {@link GridCell}.
	 */
	public Rectangle2D bounds() {
		return new Rectangle2D.Double(x, y, width, height);
	}

	public double getPrimaryAngle() {
		return primaryAngle;
	}

	public void setPrimaryAngle(double primaryAngle) {
		this.primaryAngle = primaryAngle;
	}

	public int getRegionIndex() {
		return regionIndex;
	}

	public void setRegionIndex(int regionIndex) {
		this.regionIndex = regionIndex;
	}
}
