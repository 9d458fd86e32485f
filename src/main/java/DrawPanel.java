/*
 * Builds the side control panel and turns its clicks into calls on the parent MainWindow. The
 * Graph and Mesh radio buttons and the Node, Edge and Delete tool toggles together choose a
 * MouseMode that is pushed to the window. The other buttons forward to the window's load, save,
 * connect, clear, mesh and bundling methods. The bundlingActive flag is shared by all the
 * listeners: each action that rebuilds or replaces content unbundles first and clears the flag, so
 * Bundle can run again afterwards.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Side-part of the {@link MainWindow}. Provides buttons to load, save, and manipulate graphs, or to
 * bundle and unbundle edges.
 */
public class DrawPanel extends JPanel {
	/**
	 * True from a finished bundleEdges call until Load, Connect All, Clear All, Auto Mesh, Clear
	 * Mesh or Unbundle resets it. It blocks a second bundling and skips redundant unbundling.
	 */
	private boolean bundlingActive;
	/**
	 * Keeps Node, Edge and Delete mutually exclusive; none is selected at start, so the window
	 * keeps its initial mouse mode until a tool is chosen.
	 */
	private final ButtonGroup drawModeGroup = new ButtonGroup();
	private MainWindow window;
	private JFileChooser fc;
	private JToggleButton tglbtnNode;
	private JToggleButton tglbtnEdge;
	private JToggleButton tglbtnDelete;
	private JButton btnLoad;
	private JButton btnSave;
	private JToggleButton btnBundle;
	private JToggleButton btnUnbundle;
	private JSlider slider;
	private final ButtonGroup bundleGroup = new ButtonGroup();
	private JRadioButton rdbtnGraph;
	private JRadioButton rdbtnMesh;
	/**
	 * Keeps Graph and Mesh mutually exclusive; exactly one is selected from construction on.
	 */
	private final ButtonGroup graphMeshGroup = new ButtonGroup();
	private JButton btnConnectAll;
	private JButton btnClearAll;
	private JButton btnAutoMesh;
	private JButton btnClearMesh;
	private JPanel panel;
	private JLabel lblCellSize;

	/**
	 * Creates the {@link DrawPanel}.
	 * 
	 * @param window
	 *            The parent {@link MainWindow}.
	 */
	public DrawPanel(MainWindow window) {
		this.window = window;
		// One chooser serves both Load and Save, so the directory reached in one dialog is where
		// the next one opens.
		fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("GraphDraw File", "gdf"));
		fc.setCurrentDirectory(new File("./"));

		// Draw Panel with Tool buttons
		setLayout(new MigLayout("", "[100.00][100.00][77.00][]",
				"[grow][][][][][][-14.00][][][][][][]"));

		panel = new JPanel();
		add(panel, "cell 0 0 1 3,alignx center,aligny center");
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		rdbtnGraph = new JRadioButton("Graph");
		panel.add(rdbtnGraph);
		rdbtnGraph.setSelected(true);
		graphMeshGroup.add(rdbtnGraph);

		rdbtnMesh = new JRadioButton("Mesh");
		panel.add(rdbtnMesh);
		graphMeshGroup.add(rdbtnMesh);

		tglbtnNode = new JToggleButton("Node");
		drawModeGroup.add(tglbtnNode);
		add(tglbtnNode, "cell 1 0,growx");

		tglbtnEdge = new JToggleButton("Edge");
		drawModeGroup.add(tglbtnEdge);
		add(tglbtnEdge, "cell 1 1,growx");

		tglbtnDelete = new JToggleButton("Delete");
		drawModeGroup.add(tglbtnDelete);
		add(tglbtnDelete, "flowy,cell 1 2,growx");

		btnConnectAll = new JButton("Connect All");
		add(btnConnectAll, "cell 0 3,growx");

		btnClearAll = new JButton("Clear All");
		add(btnClearAll, "cell 1 3,growx");

		btnAutoMesh = new JButton("Auto Mesh");
		// Starts disabled because Graph is preselected; the radio listeners enable either this
		// pair or the Connect All and Clear All pair, never both.
		btnAutoMesh.setEnabled(false);
		add(btnAutoMesh, "cell 0 7,growx");

		btnClearMesh = new JButton("Clear Mesh");
		btnClearMesh.setEnabled(false);
		add(btnClearMesh, "cell 1 7,growx");

		lblCellSize = new JLabel("Cell Size:");
		add(lblCellSize, "cell 0 5");

		slider = new JSlider();
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.setMaximum(80);
		slider.setMinimum(20);
		slider.setMajorTickSpacing(10);
		// With ticks every 10 on the range 20 to 80, snapping limits the cell size to 20, 30, ...
		// 80.
		slider.setSnapToTicks(true);
		slider.setValue(10);
		add(slider, "cell 0 6 2 1,growx");

		btnLoad = new JButton("Load");
		add(btnLoad, "cell 0 9,growx");

		btnSave = new JButton("Save");
		add(btnSave, "cell 1 9,growx");

		btnBundle = new JToggleButton("Bundle");
		bundleGroup.add(btnBundle);
		add(btnBundle, "cell 0 10,growx");

		btnUnbundle = new JToggleButton("Unbundle");
		// Preselecting Unbundle makes the toggle pair agree with bundlingActive being false.
		btnUnbundle.setSelected(true);
		bundlingActive = false;
		bundleGroup.add(btnUnbundle);
		add(btnUnbundle, "cell 1 10,growx");

		// Must run last, because the listeners reference every component created above.
		addListeners();
	}

	/**
	 * MainWindow.isMeshSelected delegates here.
	 */
	public boolean isMeshSelected() {
		return rdbtnMesh.isSelected();
	}

	/**
	 * Adds {@link ActionListener}s to the buttons.
	 */
	private void addListeners() {
		// Switch between Graph Mode and Mesh Mode
		rdbtnGraph.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Keeps the current tool while changing family, e.g. Edge selected and Graph
				// clicked gives GRAPHEDGE; with no tool selected the mouse mode is left unchanged.
				if (tglbtnNode.isSelected()) {
					window.setMouseMode(MouseMode.GRAPHNODE);
				} else if (tglbtnEdge.isSelected()) {
					window.setMouseMode(MouseMode.GRAPHEDGE);
				} else if (tglbtnDelete.isSelected()) {
					window.setMouseMode(MouseMode.GRAPHDELETE);
				}
				// Graph mode offers only the graph bulk actions.
				btnClearAll.setEnabled(true);
				btnConnectAll.setEnabled(true);
				btnAutoMesh.setEnabled(false);
				btnClearMesh.setEnabled(false);
				window.paintCanvas();
			}
		});

		// Switch between Graph Mode and Mesh Mode
		rdbtnMesh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Mirrors the Graph listener with the MESH variant of the selected tool.
				if (tglbtnNode.isSelected()) {
					window.setMouseMode(MouseMode.MESHNODE);
				} else if (tglbtnEdge.isSelected()) {
					window.setMouseMode(MouseMode.MESHEDGE);
				} else if (tglbtnDelete.isSelected()) {
					window.setMouseMode(MouseMode.MESHDELETE);
				}
				// Mesh mode offers only the mesh bulk actions.
				btnClearAll.setEnabled(false);
				btnConnectAll.setEnabled(false);
				btnAutoMesh.setEnabled(true);
				btnClearMesh.setEnabled(true);
				window.paintCanvas();
			}
		});

		// Switch to a proper mouse mode depending on set selections.
		tglbtnNode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Picks the family from the radio buttons at click time, so the same tool button
				// maps to two different modes.
				if (rdbtnMesh.isSelected()) {
					window.setMouseMode(MouseMode.MESHNODE);
				} else {
					window.setMouseMode(MouseMode.GRAPHNODE);
				}
			}
		});

		// Switch to a proper mouse mode depending on set selections.
		tglbtnEdge.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (rdbtnMesh.isSelected()) {
					window.setMouseMode(MouseMode.MESHEDGE);
				} else {
					window.setMouseMode(MouseMode.GRAPHEDGE);
				}
			}
		});

		// Switch to a proper mouse mode depending on set selections.
		tglbtnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (rdbtnMesh.isSelected()) {
					window.setMouseMode(MouseMode.MESHDELETE);
				} else {
					window.setMouseMode(MouseMode.GRAPHDELETE);
				}
			}
		});

		// Opens a file chooser and load the graph (if a file is selected).
		btnLoad.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is modal on the main frame; a cancelled or failed choice skips the
				// load.
				int returnVal = fc.showOpenDialog(window.getFrame());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					// Resets the bundle state before the graph is replaced, so the loaded graph
					// starts unbundled and Bundle is usable again.
					btnUnbundle.setSelected(true);
					window.unbundleEdges();
					bundlingActive = false;
					window.loadGraph(fc.getSelectedFile());
				}
			}
		});

		// Opens a file chooser and save the graph (if a file is selected).
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int returnVal = fc.showSaveDialog(window.getFrame());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					// Saving leaves the bundle state untouched; MainWindow appends the .gdf
					// extension when it is missing.
					window.saveGraph(fc.getSelectedFile());
				}
			}
		});

		// Connects all nodes in the workspace.
		btnConnectAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same sequence as Clear All, Auto Mesh and Clear Mesh: unbundle before edges
				// change, select Unbundle, and clear the flag so a later Bundle is not blocked.
				window.unbundleEdges();
				btnUnbundle.setSelected(true);
				bundlingActive = false;
				window.connectAll();
			}
		});

		// Clears the workspace.
		btnClearAll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				window.unbundleEdges();
				btnUnbundle.setSelected(true);
				bundlingActive = false;
				window.clearCanvas();
			}
		});

		// Constructs a new mesh.
		btnAutoMesh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				window.unbundleEdges();
				btnUnbundle.setSelected(true);
				bundlingActive = false;
				// The slider value is used for both cell width and height, so cells are square,
				// e.g. 40 gives 40 by 40 cells; the explicit repaint shows the new mesh right
				// away.
				window.autoMesh(slider.getValue(), slider.getValue());
				window.paintCanvas();
			}
		});

		// Clears the current mesh.
		btnClearMesh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				window.unbundleEdges();
				btnUnbundle.setSelected(true);
				bundlingActive = false;
				window.clearMesh();
			}
		});

		// Starts the actual bundling process.
		// Disables all buttons and other actions until the bundling process is finished.
		btnBundle.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// While the edges are already bundled, further Bundle clicks do nothing until
				// something resets the flag.
				if (!bundlingActive) {
					// Disables every control while bundleEdges runs inside this same listener
					// call.
					tglbtnNode.setEnabled(false);
					tglbtnEdge.setEnabled(false);
					tglbtnDelete.setEnabled(false);
					btnLoad.setEnabled(false);
					btnSave.setEnabled(false);
					btnBundle.setEnabled(false);
					btnUnbundle.setEnabled(false);
					slider.setEnabled(false);
					btnConnectAll.setEnabled(false);
					btnClearAll.setEnabled(false);
					btnAutoMesh.setEnabled(false);
					btnClearMesh.setEnabled(false);

					window.bundleEdges();
					// Set only after bundleEdges returns, so the flag means bundling has finished.
					bundlingActive = true;

					tglbtnNode.setEnabled(true);
					tglbtnEdge.setEnabled(true);
					tglbtnDelete.setEnabled(true);
					btnLoad.setEnabled(true);
					btnSave.setEnabled(true);
					btnBundle.setEnabled(true);
					btnUnbundle.setEnabled(true);
					slider.setEnabled(true);
					// Re-enables only the bulk buttons for the current mode, restoring what the
					// radio listeners set.
					if (rdbtnGraph.isSelected()) {
						btnConnectAll.setEnabled(true);
						btnClearAll.setEnabled(true);
					}
					if (rdbtnMesh.isSelected()) {
						btnAutoMesh.setEnabled(true);
						btnClearMesh.setEnabled(true);
					}
				}
			}
		});

		// Removes all edge bundles.
		btnUnbundle.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Unbundles only when a finished bundling exists; otherwise the click merely
				// selects the toggle.
				if (bundlingActive) {
					window.unbundleEdges();
					bundlingActive = false;
				}
			}
		});
	}
}
