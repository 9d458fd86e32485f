/*
 * Drives MainWindow through its own buttons and through mouse events sent to the canvas, then
 * checks the canvas's node and edge lists and the pixels it paints into an offscreen image. Before
 * each test the window is opened and the DrawPanel and CanvasPanel are found among the content
 * pane's children, and after each test the frame is disposed. Work that touches Swing runs inside
 * edt. The save test also writes to a temporary folder and waits for an error dialog from the test
 * thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job, through the program's own window as a user works it.
 */
public class MainWindowTest {
	/**
	 * The colour, without alpha, that greenPixels counts and that the mesh checks expect.
	 */
	private static final int GREEN = 0x00ff00;
	/**
	 * Connect All on these eight points gives 8*7/2 = 28 edges, the count the auto mesh test
	 * expects.
	 */
	private static final int[][] EIGHT_NODES = { { 40, 40 }, { 200, 30 }, { 360, 60 }, { 60, 200 },
			{ 220, 180 }, { 380, 220 }, { 50, 350 }, { 300, 340 } };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainWindow window;
	private DrawPanel drawPanel;
	private CanvasPanel canvas;

	private interface EdtBody {
		void run() throws Exception;
	}

	/**
	 * Runs the body on the event dispatch thread and waits for it. An AssertionError comes back as
	 * the direct cause of the InvocationTargetException, so JUnit reports the real failure, and a
	 * checked exception arrives wrapped in a RuntimeException.
	 */
	private static void edt(EdtBody body) throws Throwable {
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					body.run();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	@Before
	public void openWindow() throws Throwable {
		edt(() -> {
			window = new MainWindow();
			window.getFrame().setVisible(true);
			// Only direct children are searched, so a panel nested deeper leaves its field null.
			for (Component c : window.getFrame().getContentPane().getComponents()) {
				if (c instanceof DrawPanel) {
					drawPanel = (DrawPanel) c;
				} else if (c instanceof CanvasPanel) {
					canvas = (CanvasPanel) c;
				}
			}
		});
	}

	@After
	public void closeWindow() throws Throwable {
		edt(() -> window.getFrame().dispose());
	}

	/**
	 * Searches depth first for a button with exactly this text and returns null when none matches.
	 */
	private AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void press(String text) {
		button(drawPanel, text).doClick();
	}

	private void mouse(int id, int x, int y) {
		// dispatchEvent runs the canvas listeners at once on the calling thread, using canvas
		// coordinates and the left button.
		canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(),
				MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private void drag(int fromX, int fromY, int toX, int toY) {
		mouse(MouseEvent.MOUSE_PRESSED, fromX, fromY);
		// A click sends no drag event, only a press and a release at one spot.
		if (fromX != toX || fromY != toY) {
			mouse(MouseEvent.MOUSE_DRAGGED, toX, toY);
		}
		mouse(MouseEvent.MOUSE_RELEASED, toX, toY);
	}

	private void click(int x, int y) {
		drag(x, y, x, y);
	}

	private void drawEightNodesConnected() {
		press("Node");
		for (int[] p : EIGHT_NODES) {
			click(p[0], p[1]);
		}
		press("Connect All");
	}

	/**
	 * Paints the canvas at its current size, so pixel checks see what the screen would show.
	 */
	private BufferedImage shown() {
		BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		canvas.paint(g);
		g.dispose();
		return image;
	}

	private int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	private int rgb(BufferedImage image, int x, int y) {
		// Masking off alpha lets colours compare as 0xRRGGBB.
		return image.getRGB(x, y) & 0xffffff;
	}

	private long greenPixels() {
		return Arrays.stream(pixels(shown())).filter(p -> (p & 0xffffff) == GREEN).count();
	}

	private boolean bundled() {
		// A graph counts as bundled when any edge carries sub nodes.
		return canvas.getEdges().stream().anyMatch(e -> !e.getSubNodes().isEmpty());
	}

	private void assertNodeAt(int index, int x, int y) {
		assertEquals(x, canvas.getNodes().get(index).getXInt());
		assertEquals(y, canvas.getNodes().get(index).getYInt());
	}

	@Test
	public void startShowsToolPanelAndCanvas() throws Throwable {
		edt(() -> {
			List<Component> parts = Arrays.asList(window.getFrame().getContentPane().getComponents());
			assertTrue(parts.contains(drawPanel));
			assertTrue(parts.contains(canvas));
			assertEquals(0xffffff, rgb(shown(), 100, 100));
		});
	}

	@Test
	public void nodeToolAddsMovesAndKeepsNodes() throws Throwable {
		edt(() -> {
			press("Node");
			click(100, 100);
			assertEquals(1, canvas.getNodes().size());
			// A second click on an existing node adds none.
			click(100, 100);
			assertEquals(1, canvas.getNodes().size());
			assertNodeAt(0, 100, 100);
			// A drag that starts on a node moves it.
			drag(100, 100, 150, 120);
			assertNodeAt(0, 150, 120);
			click(300, 300);
			// Node 1 is expected to stay put when dragged onto node 0's position.
			drag(300, 300, 150, 120);
			assertNodeAt(1, 300, 300);
		});
	}

	@Test
	public void edgeToolJoinsNodesOnlyFromANode() throws Throwable {
		edt(() -> {
			press("Node");
			click(100, 100);
			click(300, 200);
			press("Edge");
			drag(100, 100, 300, 200);
			assertEquals(1, canvas.getEdges().size());
			assertEquals(canvas.getNodes().get(0), canvas.getEdges().get(0).getStartNode());
			// Starting 20 pixels away from node 0 adds no edge.
			drag(120, 100, 300, 200);
			assertEquals(1, canvas.getEdges().size());
		});
	}

	@Test
	public void connectAllDeleteAndClearAll() throws Throwable {
		edt(() -> {
			press("Node");
			click(100, 100);
			click(300, 100);
			click(300, 300);
			press("Connect All");
			assertEquals(3, canvas.getEdges().size());
			press("Delete");
			// Deleting the node at (100,100) also removes its two edges.
			click(100, 100);
			assertEquals(2, canvas.getNodes().size());
			assertEquals(1, canvas.getEdges().size());
			// (300,200) lies on the remaining edge from (300,100) to (300,300).
			click(300, 200);
			assertEquals(0, canvas.getEdges().size());
			drawEightNodesConnected();
			assertEquals(10, canvas.getNodes().size());
			// 2 + 8 = 10 nodes and 10*9/2 = 45 edges, so every pair is joined once.
			assertEquals(45, canvas.getEdges().size());
			press("Mesh");
			press("Auto Mesh");
			press("Graph");
			press("Clear All");
			press("Mesh");
			assertTrue(canvas.getNodes().isEmpty());
			assertTrue(canvas.getEdges().isEmpty());
			// Clear All is expected to clear the mesh drawn by Auto Mesh as well.
			assertEquals(0, greenPixels());
		});
	}

	@Test
	public void meshModeToolsDrawTheMesh() throws Throwable {
		edt(() -> {
			press("Mesh");
			assertTrue(button(drawPanel, "Auto Mesh").isEnabled());
			assertTrue(button(drawPanel, "Clear Mesh").isEnabled());
			assertFalse(button(drawPanel, "Connect All").isEnabled());
			assertFalse(button(drawPanel, "Clear All").isEnabled());
			press("Node");
			click(100, 100);
			click(300, 100);
			press("Edge");
			drag(100, 100, 300, 100);
			drag(200, 300, 300, 100);
			// In Mesh mode the Node and Edge tools leave the graph's lists alone.
			assertTrue(canvas.getNodes().isEmpty());
			assertTrue(canvas.getEdges().isEmpty());
			BufferedImage image = shown();
			assertEquals(GREEN, rgb(image, 100, 100));
			assertEquals(GREEN, rgb(image, 200, 100));
			// (250,200) is the midpoint of (200,300)-(300,100), so white here means the drag from
			// an empty spot drew nothing.
			assertEquals(0xffffff, rgb(image, 250, 200));
			press("Graph");
			assertEquals(0xffffff, rgb(shown(), 200, 100));
		});
	}

	@Test
	public void autoMeshTriangulatesAndClearMeshKeepsTheGraph() throws Throwable {
		edt(() -> {
			drawEightNodesConnected();
			press("Mesh");
			press("Auto Mesh");
			// More than 3000 green pixels is taken as a triangulation drawn across the nodes.
			assertTrue(greenPixels() > 3000);
			press("Clear Mesh");
			assertEquals(0, greenPixels());
			assertEquals(8, canvas.getNodes().size());
			// 28 = 8*7/2, the edges from Connect All.
			assertEquals(28, canvas.getEdges().size());
		});
	}

	@Test
	public void bundleAndUnbundle() throws Throwable {
		edt(() -> {
			drawEightNodesConnected();
			press("Mesh");
			press("Auto Mesh");
			press("Graph");
			int[] straight = pixels(shown());
			press("Bundle");
			assertTrue(bundled());
			assertFalse(Arrays.equals(straight, pixels(shown())));
			press("Unbundle");
			assertFalse(bundled());
			// Unbundling restores the straight drawing pixel for pixel.
			assertArrayEquals(straight, pixels(shown()));
			press("Bundle");
			press("Connect All");
			// Connect All leaves no edge with sub nodes.
			assertFalse(bundled());
			press("Bundle");
			assertTrue(bundled());
		});
	}

	@Test
	public void saveAndLoad() throws Throwable {
		File file = new File(folder.getRoot(), "graph");
		edt(() -> {
			press("Node");
			click(100, 80);
			click(200, 150);
			click(50, 300);
			press("Edge");
			drag(200, 150, 50, 300);
			window.saveGraph(file);
			press("Clear All");
		});
		// Saving to "graph" is expected to write "graph.gdf".
		File saved = new File(folder.getRoot(), "graph.gdf");
		// Nodes are stored as "node;x;y", and edges refer to zero-based node indices, so
		// "edge;1;2" joins (200,150) and (50,300).
		assertEquals(Arrays.asList("node;100;80", "node;200;150", "node;50;300", "edge;1;2"),
				Files.readAllLines(saved.toPath()));
		edt(() -> {
			window.loadGraph(saved);
			assertEquals(3, canvas.getNodes().size());
			assertNodeAt(2, 50, 300);
			assertEquals(canvas.getNodes().get(1), canvas.getEdges().get(0).getStartNode());
			BufferedImage image = shown();
			// Each loaded node is expected to be painted black at its centre.
			assertEquals(0, rgb(image, 100, 80));
			assertEquals(0, rgb(image, 200, 150));
		});

		File malformed = folder.newFile("bad.gdf");
		Files.write(malformed.toPath(), Arrays.asList("node;x;5"));
		// This is posted with invokeLater rather than edt, so the test thread stays free while the
		// error dialog is shown. The loop then polls every 100 ms, for up to 10 s in all.
		EventQueue.invokeLater(() -> window.loadGraph(malformed));
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
		}
		// The message is read from the option pane inside the dialog.
		JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
		assertEquals("Could not load file.", pane.getMessage());
		// This copy is effectively final, so the lambda can use it.
		JDialog shownDialog = dialog;
		edt(() -> shownDialog.dispose());
	}
}
