import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import net.miginfocom.swing.MigLayout;

/**
 * The main window of the program. Constructs the main window with all its buttons and their
 * listeners.
 */
public class MainWindow {
	private CanvasPanel canvasPanel;
	private DrawPanel drawPanel;
	private JFrame frame;
	private MouseMode mouseMode;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the Swing UI on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					MainWindow window = new MainWindow();
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MainWindow() {
		initialize();
	}

	public JFrame getFrame() {
		return frame;
	}

	public MouseMode getMouseMode() {
		return mouseMode;
	}

	public void setMouseMode(MouseMode mouseMode) {
		this.mouseMode = mouseMode;
	}

	public boolean isMeshSelected() {
		return drawPanel.isMeshSelected();
	}

	/**
	 * Calls the {@link CanvasPanel}'s method to construct a new mesh.
	 * 
	 * @param dx
	 *            The width length of a single cell for the new mesh.
	 * @param dy
	 *            The height length of a single cell for the new mesh.
	 */
	public void autoMesh(int dx, int dy) {
		canvasPanel.createMesh(dx, dy);
	}

	/**
	 * Calls the {@link CanvasPanel}'s method to bundle all edges.
	 */
	public void bundleEdges() {
		canvasPanel.bundleEdges();
	}

	/**
	 * Calls the {@link CanvasPanel}'s method to clear all elements.
	 */
	public void clearCanvas() {
		canvasPanel.clearAll();
	}

	/**
	 * Calls the {@link CanvasPanel}'s method to clear all mesh elements.
	 */
	public void clearMesh() {
		canvasPanel.clearMesh();
	}

	/**
	 * Calls the {@link CanvasPanel}'s method to connect all graph notes with edges.
	 */
	public void connectAll() {
		canvasPanel.connectAll();
	}

	/**
	 * Loads a graph from a text file. Shows an error message if an error occurs.
	 * 
	 * @param file
	 *            The graph file.
	 */
	public void loadGraph(File file) {
		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line = br.readLine();
			// Cleared only once the file is open. A malformed line later aborts loading with the
			// earlier lines already applied.
			canvasPanel.clearAll();
			while (line != null) {
				String[] parts = line.split(";");
				// Lines are node;x;y or edge;i;j, where i and j are node positions in file order;
				// other lines are ignored. Missing fields or non-integers end in the error dialog.
				if (parts[0].equals("node")) {
					canvasPanel.addNode(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
				} else if (parts[0].equals("edge")) {
					canvasPanel.addEdge(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
				}
				line = br.readLine();
			}
			canvasPanel.paintComponent(canvasPanel.getGraphics());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this.frame, "Could not load file.");
		}
	}

	/**
	 * Calls the {@link CanvasPanel}'s method to repaint its content.
	 */
	public void paintCanvas() {
		canvasPanel.paintComponent(canvasPanel.getGraphics());
	}

	/**
	 * Saves the current graph from the {@link CanvasPanel} to a text file.
	 * 
	 * @param file
	 *            The file to save the graph to.
	 */
	public void saveGraph(File file) {
		try {
			// Appends the extension, so "graph" becomes "graph.gdf". The check is case-sensitive.
			if (!file.getName().endsWith(".gdf")) {
				file = new File(file.getAbsolutePath() + ".gdf");
			}
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
				// All nodes are written before any edge, so loading adds the nodes that edges refer to
				// first.
				for (Node node : this.canvasPanel.getNodes()) {
					bw.write("node;" + node.getXInt() + ";" + node.getYInt() + "\n");
				}
				for (Edge edge : this.canvasPanel.getEdges()) {
					// Endpoints are written as list positions: an edge from the first to the third
					// node is edge;0;2.
					bw.write("edge;" + this.canvasPanel.getNodes().indexOf(edge.getStartNode()) + ";"
							+ this.canvasPanel.getNodes().indexOf(edge.getEndNode()) + "\n");
				}
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this.frame, "Could not save file.");
		}
	}

	/**
	 * Calls the {@link CanvasPanel}'s method to remove all edge bundles.
	 */
	public void unbundleEdges() {
		canvasPanel.unbundleEdges();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		// Stays CURSOR until a tool button is pressed, since no tool starts selected.
		mouseMode = MouseMode.CURSOR;
		frame = new JFrame("Geometry-Based Edge Clustering");
		frame.setBounds(100, 100, 700, 400);
		frame.setMinimumSize(new Dimension(700, 400));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new MigLayout("", "[grow]", "[grow]"));

		drawPanel = new DrawPanel(this);
		frame.getContentPane().add(drawPanel, "cell 0 0, aligny top");

		canvasPanel = new CanvasPanel(this);
		// The draw panel has not been laid out yet, so its width is 0 here and the minimum is 700
		// x 400.
		canvasPanel.setMinimumSize(new Dimension(700 - drawPanel.getWidth(), 400));
		frame.getContentPane().add(canvasPanel, "cell 1 0,alignx left,grow");
	}
}
