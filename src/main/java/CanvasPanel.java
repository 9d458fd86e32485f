import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JPanel;

import org.jdelaunay.delaunay.ConstrainedMesh;
import org.jdelaunay.delaunay.error.DelaunayError;
import org.jdelaunay.delaunay.geometries.DEdge;
import org.jdelaunay.delaunay.geometries.DPoint;

public class CanvasPanel extends JPanel {
	
	// Attributes
	private ArrayList<Edge> edges;
	private ArrayList<Edge> meshEdges;
	private ArrayList<Node> meshNodes;
	private ArrayList<Node> nodes;
	private int radius = 5; // radius of nodes (for displaying)
	private Node selectedNode;
	private MainWindow window;
	private int mousePosX, mousePosY;
	private boolean bundlingActive;
	
	
	// Methods
	// Constructor
	public CanvasPanel(MainWindow window){
		this.window = window;
		setBackground(Color.WHITE);
		
		edges = new ArrayList<Edge>();
		meshEdges = new ArrayList<Edge>();
		meshNodes = new ArrayList<Node>();
		nodes = new ArrayList<Node>();
		
		bundlingActive = false;
		
		addListeners(); // add the mouse listeners
	}
	
	private void addListeners(){
		/* Add the mouse listener to react on mouse clicks.
		 * Depending on the click, graph or mesh nodes and edges are deleted or created.
		 */
		this.addMouseListener(new MouseListener(){
			@Override
			public void mouseClicked(MouseEvent e){
				;
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				;
			}

			@Override
			public void mouseExited(MouseEvent e) {
				;
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// Recorded so a node that is pressed and released without a drag stays in place.
				mousePosX = e.getX();
				mousePosY = e.getY();
				// if a node was clicked, set it as the start node of the new edge
				if(window.getMouseMode() == MouseMode.GRAPHEDGE){
					for(Node node : nodes){
						if(clickedNode(e, node)){
							selectedNode = node;
							break;
						}
					}
				}
				// if a node was clicked, set it as the selectedNode
				if(window.getMouseMode() == MouseMode.GRAPHNODE){
					for(Node node : nodes){
						if(clickedNode(e, node)){
							selectedNode = node;
							break;
						}
					}
				}
				// if a MeshNode was clicked, set it as the start node of the new MeshEdge
				if(window.getMouseMode() == MouseMode.MESHEDGE){
					for(Node node : meshNodes){
						if(clickedNode(e, node)){
							selectedNode = node;
							break;
						}
					}
				}
				// same as GraphNodes
				if(window.getMouseMode() == MouseMode.MESHNODE){
					for(Node node : meshNodes){
						if(clickedNode(e, node)){
							selectedNode = node;                     
							break;
						}
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// move the selectedNode to the mouse position if that place is free, otherwise create a new node
				if(window.getMouseMode() == MouseMode.GRAPHNODE){
					if(selectedNode != null){
						boolean occupied = false;
						for(Node node : nodes){
							if(clickedNode(e, node) && (node.equals(selectedNode) == false)){
								occupied = true;
								break;
							}
						}
						// The node moves to the last press or drag position, and stays put if a
						// different node is under the cursor.
						if(occupied == false) selectedNode.setCoords(mousePosX, mousePosY);
						selectedNode = null;
					}else nodes.add(new Node(e.getX(), e.getY()));
				}
				// if released on another node, create an edge from the selectedNode to it
				if(window.getMouseMode() == MouseMode.GRAPHEDGE){
					for(Node node : nodes){
						if(clickedNode(e, node)){
							if(selectedNode != null && !node.equals(selectedNode)){
								edges.add(new Edge(selectedNode, node));
								break;
							}
						}
					}	
					selectedNode = null;
				}
				// if an edge was clicked, delete it. Delete a node and all of its incident edges
				if(window.getMouseMode() == MouseMode.GRAPHDELETE){
					for(Node node : nodes){
						if(clickedNode(e, node)){
							// Removing inside the for-each is followed by an immediate break, so
							// the iterator is never advanced after the list has changed.
							nodes.remove(node);
							
							ArrayList<Edge> edgesToDelete = new ArrayList<Edge>();
							for(Edge edge : edges){
								// Incident edges are collected first and removed afterwards, so
								// the edge list is not changed while it is being iterated.
								if(edge.isIncident(node)) edgesToDelete.add(edge);
							}
							edges.removeAll(edgesToDelete);
							break;
						}
					}
					// single edges are only deleted while the edges are not bundled
					if(bundlingActive == false){
						for(Edge edge : edges){
							if(clickedEdge(e, edge)){
								edges.remove(edge);
								break;
							}
						}	
					}
				}
				// same as GraphEdges
				if(window.getMouseMode() == MouseMode.MESHEDGE){
					for(Node node : meshNodes){
						if(clickedNode(e, node)){
							if(selectedNode != null && !node.equals(selectedNode)){
								meshEdges.add(new Edge(selectedNode, node));
								break;
							}
						}
					}	
					selectedNode = null;
				}
				// same as GraphNodes
				if(window.getMouseMode() == MouseMode.MESHNODE){
					if(selectedNode != null){
						boolean occupied = false;
						for(Node node : meshNodes){
							if(clickedNode(e, node) && (!node.equals(selectedNode))){
								occupied = true;
								break;
							}
						}
						if(occupied == false) selectedNode.setCoords(mousePosX, mousePosY);
						selectedNode = null;
					}else meshNodes.add(new Node(e.getX(), e.getY()));
				}
				// same as GraphDelete
				if(window.getMouseMode() == MouseMode.MESHDELETE){
					for(Node node : meshNodes){
						if(clickedNode(e, node)){
							meshNodes.remove(node);

							ArrayList<Edge> edgesToDelete = new ArrayList<Edge>();
							for(Edge edge : meshEdges){
								if(edge.isIncident(node)) edgesToDelete.add(edge);
							}
							meshEdges.removeAll(edgesToDelete);
							break;
						}
					}
					for(Edge edge : meshEdges){
						if(clickedEdge(e, edge)){
							meshEdges.remove(edge);
							break;
						}
					}
				}
				// Bundling is recomputed after every release, so control nodes follow the nodes
				// and edges that were added, moved or deleted.
				if(bundlingActive) bundleEdges(); // Assure that edges are still bundled after some node or edge was deleted
				paintComponent(getGraphics()); // repaint the canvasPanel
			}
		});
		
		
		/* Add mouse motion listener to the canvasPanel.
		 * 
		 */
		this.addMouseMotionListener(new MouseMotionListener(){
			@Override
			public void mouseDragged(MouseEvent e){
				// The position is tracked only while a node is selected. Node mode reads it on
				// release to move the node.
				if(selectedNode != null){
				    mousePosX = e.getX();
				    mousePosY = e.getY();
					paintComponent(getGraphics());
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				;
			}
		});
	}
	
	
	@Override
	public void paintComponent(Graphics g){
		// call the paintComponent method of JPanel and initiate Graphics2D object
		super.paintComponent(g);
		BufferedImage bimg = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = bimg.createGraphics();
		
		// draw all edges
		g2d.setColor(new Color(0f, 0f, 0f, 0.1f));
		g2d.setStroke(new BasicStroke(3f));
		for(Edge edge : edges){
			if(bundlingActive){
				// Sub-nodes are stored in no particular order. The path is therefore built
				// greedily, from the start node always to the nearest remaining node, until the
				// end node is reached (compared by identity). If the end node is nearer, any
				// sub-nodes still left are skipped.
				ArrayList<Node> pathNodes = new ArrayList<Node>();
				Node current, next;
				ArrayList<Node> remainingNodes = new ArrayList<Node>(edge.getSubNodes());
				remainingNodes.add(edge.getEndNode());
				current = edge.getStartNode();
				while(current != edge.getEndNode()){
					pathNodes.add(current); // Save node
					next = null; //Start searching for next node
					double minDist = Double.POSITIVE_INFINITY;
					for(Node node : remainingNodes){
						if(current.distance(node) < minDist){
							minDist = current.distance(node);
							next = node;
						}
					}
					// No next point found? Cancel
					if(next == null) break;
					remainingNodes.remove(next);
					current = next;
				}
				// Add end node which was not added in the while loop
				pathNodes.add(current);
				int [] subNodesX = new int[pathNodes.size()];
				int [] subNodesY = new int[pathNodes.size()];
				for(int i=0; i<pathNodes.size(); i++){
					subNodesX[i] = pathNodes.get(i).getXInt();
					subNodesY[i] = pathNodes.get(i).getYInt();
				}
				// paint all lines in a polyline. The path is given by the nodes array.
				
				g2d.drawPolyline(subNodesX, subNodesY, pathNodes.size());
			} else g2d.drawLine(edge.getStartNode().getXInt(), edge.getStartNode().getYInt(), edge.getEndNode().getXInt(), edge.getEndNode().getYInt());
		}
		
		/*
		 * Shader effect
		 */
		int[] pixels = bimg.getRGB(0, 0, getSize().width, getSize().height, null, 0, getSize().width); // get all pixels from image
		for(int p=0; p<getSize().width*getSize().height; p++){
			int alpha = (pixels[p] >> 24) & 0xff; // get alpha of the rgb value
			if(alpha > 0){
				// Keeps alpha, sets red to alpha, green to 0 and blue to 255-alpha. Dense overlaps
				// turn red and single edges turn blue, e.g. alpha 26 -> red 26, blue 229. Nodes
				// are drawn after this, so they stay black.
				pixels[p] = (alpha << 24) | (alpha << 16) | (255 - alpha); // change rgb value, depending on its alpha-value
			} 
		}
		bimg.setRGB(0, 0, getSize().width, getSize().height, pixels, 0, getSize().width);

		// set the color to black
		g2d.setColor(Color.BLACK);
		// draw all nodes
		for(Node node : nodes){
			if(node.equals(selectedNode)){
				// While dragging in node mode, the selected node is drawn at the cursor. In the
				// other modes a line from the node to the cursor previews the new edge.
				if(window.getMouseMode() == MouseMode.GRAPHNODE) g2d.fillOval(mousePosX - radius, mousePosY - radius, radius * 2, radius * 2);
				else {
					g2d.fillOval(node.getXInt() - radius, node.getYInt() - radius, radius * 2, radius * 2);
					g2d.drawLine(node.getXInt(), node.getYInt(), mousePosX, mousePosY);
				}
			}
			else g2d.fillOval(node.getXInt() - radius, node.getYInt() - radius, radius * 2, radius * 2);
		}
		
		if(window.isMeshSelected()){
			// draw all MeshEdges in green
			g2d.setColor(Color.GREEN);
			for(Edge edge : meshEdges){
				g2d.drawLine(edge.getStartNode().getXInt(), edge.getStartNode().getYInt(), edge.getEndNode().getXInt(), edge.getEndNode().getYInt());
			}
			// draw all MeshNodes in green
			for(Node node : meshNodes){
				if(node.equals(selectedNode)){
					if(window.getMouseMode() == MouseMode.MESHNODE) g2d.fillOval(mousePosX - radius, mousePosY - radius, radius * 2, radius * 2);
					else {
						g2d.fillOval(node.getXInt() - radius, node.getYInt() - radius, radius * 2, radius * 2);
						g2d.drawLine(node.getXInt(), node.getYInt(), mousePosX, mousePosY);
					}
				}
				else g2d.fillOval(node.getXInt() - radius, node.getYInt() - radius, radius * 2, radius * 2);
			}
		}

		// Everything is drawn into an off-screen image first, so the recoloring step can read and
		// rewrite all of its pixels.
		g.drawImage(bimg, 0, 0 , null);
		g2d.dispose();
	}
	
	
	public void addEdge(int startNodeIndex, int endNodeIndex) {
		// Indices refer to positions in the nodes list.
		edges.add(new Edge(nodes.get(startNodeIndex), nodes.get(endNodeIndex)));
	}
	
	public void addNode(int x, int y){
		nodes.add(new Node(x, y));
	}
	
	public ArrayList<Edge> getEdges(){
		// Returns the live list, so changes made by callers show up on the next paint.
		return(edges);
	}
	
	public ArrayList<Node> getNodes() {
		return(nodes);
	}
	
	// Creates the sub nodes of the edges from their intersections with the mesh edges
	public void bundleEdges() {
		// Old sub-nodes are cleared first so that repeated bundling does not pile up control
		// points.
		for(Edge edge : edges){
			edge.deleteSubNodes();
		}
		for(Edge m : meshEdges){
			ArrayList<Node> sNodes = new ArrayList<Node>();
			ArrayList<Edge> sEdges = new ArrayList<Edge>();
			double sumX = 0, sumY = 0;
			for(Edge e : edges){
				Node s = m.intersection(e);
				if(s != null){
					sNodes.add(s);
					sEdges.add(e);
				}
			}
			if(sNodes.size() > 0){
				for(Node n : sNodes){
					sumX += n.getX();
					sumY += n.getY();
				}
				// All graph edges crossing this mesh edge share one control node at the mean of
				// their crossing points. Sharing this node is what pulls them together.
				Node control = new Node(sumX/sNodes.size(), sumY/sNodes.size());
				for(Edge e : sEdges){
					e.addSubNode(control);
				}
			}
		}
		bundlingActive = true;
		paintComponent(getGraphics());
	}
	
	public void clearAll(){
		nodes.clear();
		edges.clear();
		meshNodes.clear();
		meshEdges.clear();
		paintComponent(getGraphics());
	}
	
	public void clearMesh(){
		meshNodes.clear();
		meshEdges.clear();
		paintComponent(getGraphics());
	}
	
	public void connectAll(){
		edges.clear();
		for(int i=0; i<nodes.size(); i++){
			for(int j=i+1; j<nodes.size(); j++){
				// Replaces all edges with the complete graph, n(n-1)/2 edges, e.g. 5 nodes -> 10.
				edges.add(new Edge(nodes.get(i), nodes.get(j)));
			}
		}
		paintComponent(getGraphics());
	}
	
	public void createMesh(int dx, int dy){
		// calculate the grid dimensions
		int width = getSize().width / dx + 1;
		int height = getSize().height / dy + 1;
		
		// The grid analysis runs only when there are no mesh edges yet. Otherwise the existing
		// mesh edges are used as constraints.
		if(meshEdges.size() == 0){
			//create cell array and a list of regions
			GridCell[][] cellArray = new GridCell[width][height];
			
			//create all cells
			for(int x=0; x<width; x++){
				for(int y=0; y<height; y++){
					cellArray[x][y] = createCell(x, y, dx, dy);
				}
			}
			
			//create all regions
			ArrayList<GridRegion> regions = createRegions(width, height, cellArray);
			
			//a straight line through each region is used as a constraint edge for the triangulation
			meshEdges = createConstraints(regions);
		}
		
		// Full mesh creation: create the constrained mesh with the stored meshEdges
		// Don't redo the cell and regions analysis!
		// Create a ConstrainedMesh
		ConstrainedMesh mesh = new ConstrainedMesh();
		
		// all constaint edges (in meshEdges) must be added in order to do the triangulation correctly
		for(Edge e : meshEdges) {
			try{
				mesh.addConstraintEdge(e.toDEdge());//add to the mesh the constrainedEdges
			} catch (DelaunayError e1) {
				System.out.println("Could not add constraint.");
			}
		}
		
		// do the processing
		try{
			// If triangulation fails, the catch below runs before the lists are cleared, so
			// meshEdges keeps the constraint edges.
			mesh.processDelaunay();
			
			// our meshEdges become normal edges, NOT constraint edges anymore
			meshEdges.clear();
			meshNodes.clear();
			
			// find nodes
			ArrayList<DPoint> meshPoints = new ArrayList<DPoint>();
			for(DPoint p : mesh.getPoints()){
				meshPoints.add(p);
				meshNodes.add(new Node(p));
			}
			
			//...and their connections
			for(DEdge e : mesh.getEdges()){
				// meshNodes is filled in the same order as meshPoints, so the index of a point
				// (found by equality) is also the index of its Node.
				Node startNode = meshNodes.get(meshPoints.indexOf(e.getStartPoint()));
				Node endNode = meshNodes.get(meshPoints.indexOf(e.getEndPoint()));
				meshEdges.add(new Edge(startNode, endNode));
			}
		} catch (DelaunayError e1){
			System.out.println("Could not process Delaunay. Using original constraints instead.");
		}
		
	}
	
	public void unbundleEdges() {
		bundlingActive = false;
		// Delete all sub nodes between the edges
		for(Edge edge : edges){
			edge.deleteSubNodes();
		}
		paintComponent(getGraphics());
	}
	
	private boolean clickedEdge(MouseEvent e, Edge edge){
		// checks if the mouse was clicked inside an area of -2 to +2 px from the edge.
		if(Line2D.ptSegDist(edge.getStartNode().getX(), edge.getStartNode().getY(), edge.getEndNode().getX(), edge.getEndNode().getY(), e.getX(), e.getY()) < 2) return(true);
		return(false);
	}
	
	private boolean clickedNode(MouseEvent e, Node node){
		// checks if the mouse was clicked inside a node
		if((e.getX() >= node.getX() - radius) && (e.getX() <= node.getX() + radius) && (e.getY() >= node.getY() - radius) && (e.getY() <= node.getY() + radius)) return(true);
		return(false);
	}
	
	private double gaussProb(double x){
		return (Math.exp(-Math.pow(x,2)/2)/Math.sqrt(2*Math.PI));
	}
	
	private ArrayList<Double> kde(ArrayList<Double> angles){
		ArrayList<Double> density = new ArrayList<Double>();
		double h = 1.06*Math.pow(angles.size(), 0);
		// Evaluate the density for angles from 0 to 180 degrees in steps of 0.1 degrees
		for(int j=0; j<1800; j++){
			double x = j/10.;
			double sum = 0;
			for(int i=0; i<angles.size(); i++){
				// Angles are axial, so 0 and 180 degrees are the same direction. A difference is
				// folded into -90..90, e.g. x=170 against 5 gives 165, which becomes 15. The sign
				// may flip, which does not matter because the Gaussian is symmetric.
				double difference = x-angles.get(i);
				if(difference > 90) difference = 180 - difference;
				else if(difference < -90) difference = -180 - difference;
				sum += gaussProb(difference/h);
			}
			density.add(sum/(h * angles.size()));
		}
		return(density);
	}
	
	private ArrayList<Edge> createConstraints(ArrayList<GridRegion> regions){
		ArrayList<Edge> constraints = new ArrayList<Edge>();
		
		// for every found region, create a line through its center perpendicular to the primary angle
		for (GridRegion r : regions) {
			//find the start and end node on the perpendicular line at the border of the region
			double normalAngle = r.getPrimaryAngle() + 90;
			if(normalAngle >= 180) normalAngle -= 180;
			Edge normal = new Edge(r.center(), normalAngle); //across the center of the region
			double nodeX = r.center().getX();
			double nodeY = r.center().getY();
			// Steps from the centre along the normal until the first point outside the region.
			// That point becomes one end of the constraint, and the loop below finds the other end
			// in the opposite direction.
			while (r.contains(new Node(nodeX, nodeY))) {
				nodeX += normal.dx();
				nodeY += normal.dy();
			}
			// Create start node for edge
			Node nStart = new Node(nodeX, nodeY);
			
			nodeX = r.center().getX();
			nodeY = r.center().getY();
			while (r.contains(new Node(nodeX, nodeY))) {
				nodeX -= normal.dx();
				nodeY -= normal.dy();
			}
			// Create end node for edge
			Node nEnd = new Node(nodeX, nodeY);
			constraints.add(new Edge(nStart, nEnd));
		}
		return(constraints);
	}
	
	private ArrayList<GridRegion> createRegions(int width, int height, GridCell[][] cellArray){
		ArrayList<GridRegion> regions = new ArrayList<GridRegion>();
		
		//find regions
		for(int x=0; x<width; x++){
			for(int y=0; y<height; y++){
				// Cells that got no primary angle are never put into a region.
				if(cellArray[x][y].getPrimaryAngle() > -1){
					// check the top and left "neighbour cells" for similar angles
					// if similar, combine with the one with smaller difference
					// otherwise create region
					double minDiff = Double.POSITIVE_INFINITY;
					int minDiffRegion = -1;
					if(x > 0){
						int regionIndex = cellArray[x-1][y].getRegionIndex();
						if(regionIndex >= 0){
							double diff = (cellArray[x][y].getPrimaryAngle() - regions.get(regionIndex).getPrimaryAngle());
							// Axial difference folded into 0..90, e.g. 175 against 5 gives 170,
							// which becomes 10.
							if(Math.abs(diff) > 90) diff = 180 - Math.abs(diff);
							else diff = Math.abs(diff);
							if(diff < minDiff){
								minDiff = diff;
								minDiffRegion = regionIndex;
							}
						}
					}
					if(y > 0){
						int regionIndex = cellArray[x][y-1].getRegionIndex();
						if(regionIndex >= 0){
							double diff = (cellArray[x][y].getPrimaryAngle() - regions.get(regionIndex).getPrimaryAngle());
							if(Math.abs(diff) > 90) diff = 180 - Math.abs(diff);
							else diff = Math.abs(diff);
							if(diff < minDiff){
								minDiff = diff;
								minDiffRegion = regionIndex;
							}
						}
					}
					
					if((minDiff <= 10) && (minDiffRegion >= 0)){
						//similar angle --> combine
						cellArray[x][y].setRegionIndex(minDiffRegion);
						regions.get(minDiffRegion).addCell(cellArray[x][y]);
						regions.get(minDiffRegion).updatePrimaryAngle();
					}else{
						//angle not similar --> new region
						cellArray[x][y].setRegionIndex(regions.size());
						GridRegion region = new GridRegion(cellArray[x][y].getPrimaryAngle());
						region.addCell(cellArray[x][y]);
						regions.add(region);
					}

				}
			}
		}
		return(regions);
	}

	private GridCell createCell(int x, int y, int dx, int dy){
		// Create a cell and calculate the angle densities
		GridCell cell = new GridCell(dx * x, dy * y, dx, dy);
		Rectangle2D bounds = cell.bounds();
		
		ArrayList<Double> angles = new ArrayList<Double>();
		for(Edge e : edges){
			if(bounds.intersectsLine(e.getStartNode().getX(), e.getStartNode().getY(), e.getEndNode().getX(), e.getEndNode().getY())){
				angles.add(e.angleXAxis());
			}
		}
		// If no edge intersect the cell: no primary angle --> cancel
		if(angles.size() == 0) return(cell);
		
		ArrayList<Double> density = kde(angles);
		// Search for angle with maximum density
		int maxIndex = -1;
		double maxDensity = 0;
		for(int d=0; d<1800; d++){
			if(density.get(d) > maxDensity){
				maxDensity = density.get(d);
				maxIndex = d;
			}
		}
		// No maximum found: cancel
		if(maxIndex == -1) return(cell);
		
		// Sums the 200 samples within ±10 degrees of the peak. Indices wrap around 1800, so a peak
		// at index 50 also counts indices 1750..1799.
		double densitySum = 0;
		for(int d=maxIndex-100; d<maxIndex+100; d++){
			int i=d;
			if(i<0) i += 1800;
			else if(i>=1800) i-=1800;
			densitySum += density.get(i);
		}
		
		// Create primary angle only if the summed density around the maximum is above a certain threshold
		if(densitySum > 5){
			// set primary angle in proper scaling
			cell.setPrimaryAngle(maxIndex/10.);
		}
		return(cell);
	}
}
