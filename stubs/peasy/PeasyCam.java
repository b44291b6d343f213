// Stand-in for the PeasyCam library, which no registry serves: only what Boids calls, written from its callers.
package peasy;

import processing.core.PApplet;
import processing.event.MouseEvent;

/**
 * Orbits the camera around (0, 0, 0): dragging with the mouse turns it,
 * the mouse wheel zooms it between the minimum and the maximum distance.
 */
public class PeasyCam {

	PApplet parent;
	double distance;
	double minimumDistance;
	double maximumDistance = Double.MAX_VALUE;
	double rotationX;
	double rotationY;
	int lastX, lastY;

	public PeasyCam(PApplet parent, double distance) {
		this.parent = parent;
		this.distance = distance;
		parent.registerMethod("pre", this);
		parent.registerMethod("mouseEvent", this);
	}

	public void setMinimumDistance(double minimumDistance) {
		this.minimumDistance = minimumDistance;
		setDistance(distance);
	}

	public void setMaximumDistance(double maximumDistance) {
		this.maximumDistance = maximumDistance;
		setDistance(distance);
	}

	void setDistance(double distance) {
		this.distance = Math.max(minimumDistance, Math.min(maximumDistance, distance));
	}

	/**
	 * Places the camera before each draw, looking down -z when nothing is turned.
	 */
	public void pre() {
		float cosX = (float)Math.cos(rotationX);
		float sinX = (float)Math.sin(rotationX);
		float cosY = (float)Math.cos(rotationY);
		float sinY = (float)Math.sin(rotationY);
		float d = (float)distance;
		parent.camera(d * cosX * sinY, -d * sinX, d * cosX * cosY, 0, 0, 0, sinX * sinY, cosX, sinX * cosY);
	}

	public void mouseEvent(MouseEvent event) {
		// Here a drag with any button turns the camera; in PeasyCam a right drag zooms and a
		// middle drag pans.
		if (event.getAction() == MouseEvent.DRAG) {
			rotationY -= (event.getX() - lastX) * 0.01;
			rotationX += (event.getY() - lastY) * 0.01;
		} else if (event.getAction() == MouseEvent.WHEEL) {
			setDistance(distance * (1 + event.getCount() * 0.1));
		}
		lastX = event.getX();
		lastY = event.getY();
	}
}
