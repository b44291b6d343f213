/*
 * Runs a Processing sketch of a 3D flock of 100 birds and one predator, viewed through an orbiting
 * PeasyCam. Setup creates the predators first so each bird can be given the predator array, then
 * fills neighbour lists: each predator gets every bird, and each bird gets every other bird. Each
 * draw frame calls fly on all birds, then on all predators. Fly sorts a bird's neighbours by
 * distance, sums weighted steering vectors, caps the speed, moves the bird and draws it. The
 * immutable Vector class holds all of this 3D arithmetic.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import peasy.PeasyCam;

import processing.core.PApplet;

public class Boids extends PApplet {

	PeasyCam cam;
	
	int birdCount = 100;
	Bird[] birds;
	
	int predatorCount = 1;
	Bird[] predators;
	
	public Boids() {
		birds = new Bird[birdCount];
		predators = new Bird[predatorCount];
	}
	
	public void settings() {
	  size(550, 600, P3D);
	}
	
	public void setup() {
	  noStroke();
	  // The camera starts 1000 units from its target, and zoom is limited to 50–50000. The far
	  // clip plane of 100000 keeps birds that spawn thousands of units deep within view.
	  cam = new PeasyCam(this, 1000);
	  cam.setMinimumDistance(50);
	  cam.setMaximumDistance(50000);
	  perspective(PI / 3, (float) width / height, 10, 100000);
	  
	  frameRate(60);
	  
	  // Predators must exist before birds are built, because each bird keeps a reference to this
	  // array.
	  for (int i = 0; i < predatorCount; i++) {
		  predators[i] = new Bird(null);
	  }
	  
	  for (int i = 0; i < birdCount; i++) {
		  birds[i] = new Bird(predators);
	  }	
	  
	  for (int i = 0; i < birdCount; i++) {
		  
		  for (int pred = 0; pred < predatorCount; pred++) {
			  predators[pred].addNeighbour(birds[i]);
		  }
		  
		  for (int a = 0; a < birdCount; a++) {
			  // A bird skips itself, so each bird ends with 99 neighbours and each predator with
			  // 100. The steering rules read up to index 29 and need at least 30.
			  if (a == i) continue;
			  birds[i].addNeighbour(birds[a]);
		  }
	  }
	  
	}

	public void draw() {
	  background(0);
	  lights();
	  
	  for (int i = 0; i < birdCount; i++) {
		birds[i].fly();
	}
	  
	  for (int i = 0; i < predatorCount; i++) {
		  predators[i].fly();
	  }
	}

	class Bird {

		/**
		 * The fields birdHeight and birdwidth are not read by the drawing code, which uses literal
		 * sizes.
		 */
		float birdHeight = 30.0f;
		float birdwidth = 40.0f;
		
		Vector position;
		Vector velocity;
		int bodyFill = 153;
		int wingFill = 204;
		float ang = 0;
		float flapSpeed = 0.8f;
		// null for a predator, otherwise the predators to flee from
		Bird[] predators;
		
		ArrayList neighbours;
		
		/**
		 * A null predator array marks this bird as a predator and colours it red. The ang value
		 * starts in [-1, 1), so wing phases differ from bird to bird.
		 */
		Bird(Bird[] predators) {
			this.predators = predators;
			if (predators == null) {
				bodyFill = color(255, 5, 10);
				wingFill = color(255, 5, 10);
			}
			
			ang = random(-100, 100) / 100.0f;
			neighbours = new ArrayList();
			// Spawn depth is only ever zero or negative. Fly also draws every bird 5000 units
			// further back.
			position = new Vector(random(-9000, 9000), random(-9000, 9000), random(-9000, 0));
			velocity = new Vector(0, 0, 0);
			
		}
		
		/**
		 * Orders birds by Euclidean distance from the position captured at construction, nearest
		 * first.
		 */
		class ClosestNeighboursComparator implements Comparator {
			Vector sourcePosition;

			ClosestNeighboursComparator(Vector sourcePosition) {
				this.sourcePosition = sourcePosition;
			}
			public int compare(Object o1, Object o2) {
				float dist1 = sourcePosition.distanceTo(((Bird)o1).position);
				float dist2 = sourcePosition.distanceTo(((Bird)o2).position);
				return Float.compare(dist1, dist2);
			}
		}
		
		public void sortNeighbours() {
			// Must run before any rule, because the rules treat low indices as the nearest
			// neighbours.
			Collections.sort(neighbours, new ClosestNeighboursComparator(position));
			
		}
		
		/**
		 * Sums vectors pointing away from each of the 30 nearest neighbours closer than 400. The
		 * result is a unit separation direction, or zero if none are that close.
		 */
		public Vector distanceVelocity() {
			float maxDist = 400;
			Vector direction = new Vector(0, 0, 0);
			for (int i = 0; i < 30; i++) {
				Bird bird = (Bird)neighbours.get(i);
				if (position.distanceTo(bird.position) < maxDist) {
					direction = direction.subtract(bird.position.subtract(position));
				} 
			}
			direction = direction.devide(30);
			return direction.normalize();
		}
		
		public Vector attackClosestVelocity() {
			float maxDist = 800;
			Vector direction = new Vector(0, 0, 0);
			// Index 0 is the nearest bird after sorting. Beyond 800 units the zero vector is
			// returned, since normalize leaves it unchanged.
			Bird bird = (Bird)neighbours.get(0);
			if (position.distanceTo(bird.position) < maxDist) {
				direction = direction.add(bird.position.subtract(position));
			} 
			return direction.normalize();
		}

		public Vector centerVelocity() {
			Vector center = new Vector(0, 0, 0);
			for (int i = 0; i < neighbours.size(); i++) {
				int index = i;
				// At i = 0, 5, 10 and so on, the index is swapped for a random one from 0 to 9, so
				// about one fifth of the samples come from the ten closest birds. The sum is then
				// divided by birdCount before the direction toward it is taken.
				if (i % 5 == 0) {
					index = (int)random(0, 10); 
				}
				Bird bird = (Bird)neighbours.get(index);
				center = center.add(bird.position);
			}
			center = center.devide(birdCount);
			return center.subtract(position).normalize();
		}
		public Vector centerOfBoxVelocity() {
			Vector center = new Vector(0, 0, 0);
			return center.subtract(position).normalize();
		}
		
		public Vector avoidPredators() {
			Vector direction = new Vector(0, 0, 0);
			for (int i = 0; i < predators.length; i++) {
				Bird bird = predators[i];
				// Only the first predator found within 3000 units counts. The result is a unit
				// vector pointing away from that predator.
				if (bird.position.distanceTo(position) < 3000) {
					return position.subtract(bird.position).normalize();
				}
			}
			return direction;
		}
		
		public Vector similarVelocity() {
			Vector velocity = new Vector(0, 0, 0);
			// Matches heading with the five nearest neighbours: their average velocity minus this
			// bird's own velocity, normalized.
			int n = 5;
			for (int i = 0; i < n; i++) {
				Bird bird = (Bird)neighbours.get(i);
				velocity = velocity.add(bird.velocity);
			}
			velocity = velocity.devide(n);
			return velocity.subtract(this.velocity).normalize();
		}
		
		public Vector limitVelocity(Vector velocity) {
			// Predators may move 440 units per frame, other birds 400. For example, a speed of 500
			// becomes velocity / 500 * 400, which has length 400 and the same direction.
			float maxSize = predators == null ? 440 : 400;
			float size = velocity.size();
			if (size > maxSize) {
				velocity = velocity.devide(size).multiply(maxSize);
			}
			return velocity;
		}
		/**
		 * Tries to keep the bird in the bounding box.
		 */
		public Vector boundingBoxVelocity() {
			// With a 550×600 window the limits are ±16500 on x and ±18000 on y and z. A bird at x
			// = -17000, inside the y and z limits, gets (70, 0, 0), which normalizes to (1, 0, 0).
			int maxWidth = width * 30;
			int maxHeight = height * 30;
			int maxDepth = height * 30;
					
			int speed = 70;
			
			float x = 0;
			if(position.x < -1 * maxWidth) {
				x = speed;
			} else if(position.x > maxWidth) {
				x = speed * -1;
			} 
			
			float y = 0;
			if(position.y < -1 * maxHeight) {
				y = speed;
			} else if(position.y > maxHeight) {
				y = speed * -1;
			} 
			
			float z = 0;
			if(position.z < -1 * maxDepth) {
				z = speed;
			} else if(position.z > maxDepth) {
				z = -1 * speed;
			} 
			return new Vector(x, y, z).normalize();
		}
		
		public void addNeighbour(Bird bird) {
			neighbours.add(bird);
		}

		public void fly() {
			// The push here and the pop at the end isolate this bird's translate and rotations, so
			// transforms do not pile up across birds in one frame.
			pushMatrix();
			sortNeighbours();
			// Predators use only two rules: chase the nearest bird and steer toward the flock's
			// centre. Other birds blend six weighted rules.
			if (predators == null) {
				float rule1Value = 55;
				float rule2Value = 40;
				Vector v1 = attackClosestVelocity();
				v1 = v1.multiply(rule1Value);
				Vector v2 = centerVelocity();
				v2 = v2.multiply(rule2Value);
				// Velocity is rebuilt from the rules every frame, not added to the old one, so the
				// previous velocity only feeds similarVelocity for other birds.
				velocity = v1.add(v2);
				velocity = limitVelocity(velocity);
				
			} else {
				
				float rule1Value = 55;
				float rule2Value = 25;
				float rule3Value = 55;
				float rule4Value = 45;
				float ruleAvoidPredator = 48;
				float centerOfBox = 25;
				
				Vector v0 = boundingBoxVelocity();
				v0 = v0.multiply(56);
				
				Vector v1 = centerVelocity();
				v1 = v1.multiply(rule2Value);
				
				Vector v2 = distanceVelocity();
				v2 = v2.multiply(rule1Value);
				
				
				Vector v3 = similarVelocity();
				v3 = v3.multiply(rule4Value);
				
				Vector v4 = avoidPredators();
				v4 = v4.multiply(ruleAvoidPredator);
				
				Vector v5 = centerOfBoxVelocity();
				v5 = v5.multiply(centerOfBox);
				
				velocity = v0.add(v1).add(v2).add(v3).add(v4).add(v5);
				velocity = limitVelocity(velocity);
			}
			position = position.add(velocity);
			
			translate(position.x, position.y, position.z - 5000);
			
			rotateX(PI/8);
			rotateY(HALF_PI);
			rotateZ(HALF_PI);
			if (predators == null) {
				fill(bodyFill);
				box(20, 100, 20);

      			fill(wingFill);
				pushMatrix();
				// The two wings swing in opposite directions by sin(ang) * 20 radians.
				rotateY(sin(radians(ang)) * 20);
				rect(-75, -50, 75, 100);
				popMatrix();

				pushMatrix();
				rotateY(sin(radians(ang)) * -20);
				rect(-75, -50, 75, 100);
				popMatrix();				
			} else {
				fill(bodyFill);
				box(40, 200, 40);

      			fill(wingFill);
				pushMatrix();
				rotateY(sin(radians(ang)) * 20);
				rect(-150, -100, 150, 200);
				popMatrix();

				pushMatrix();
				rotateY(sin(radians(ang)) * -20);
				rect(-150, -100, 150, 200);
				popMatrix();				
			}


		  	double incr = 1;

		  	if(ang > 2) {
		     	incr *= -1;
		  	} 
		  	if(ang < -2) {
		     	incr *= -1;
		  	}

		  	// The flap phase grows with speed. At the bird cap of 400, ang rises by 8 degrees per
		  	// frame.
		  	ang += velocity.size() / 50;
			
			popMatrix();
		}
	}
	
	class Vector {
		final float x, y, z;
		
		Vector(float x, float y, float z) {
			this.x = x;
			this.y = y;	
			this.z = z;
		}
		public Vector multiply(float v) {
			return new Vector(this.x * v, this.y * v, this.z * v);
		}
		public Vector devide(float v) {
			return new Vector(this.x / v, this.y / v, this.z / v);
		}
		
		public Vector add(Vector other) {
			return new Vector(this.x + other.x, this.y + other.y, this.z + other.z);
		}
		public Vector subtract(Vector other) {
			return new Vector(this.x - other.x, this.y - other.y, this.z - other.z);
		}

		public float distanceTo(Vector other) {
			float sumOfSquares = (this.x - other.x) * (this.x - other.x) + (this.y - other.y) * (this.y - other.y) + (this.z - other.z) * (this.z - other.z);
			return (float)Math.pow(sumOfSquares, 0.5);
		}
		public Vector normalize() {
			float size = this.size();
			// Returning the zero vector as is avoids a 0/0 division that would give NaN
			// components.
			if (size == 0) return this;
			return this.devide(size);
		}
		
		public float size() {
			Vector zero = new Vector(0, 0, 0);
			return distanceTo(zero);
		}
		
		@Override
		public String toString() {
			return x + "\t,\t" + y + "\t,\t" + z;
		}
		/**
		 * Returns the angle in radians between this vector and the x axis. The getYAngle and
		 * getZAngle methods do the same for y and z.
		 */
		public float getXAngle() {
			return acos(x / size());
		}
		public float getYAngle() {
			return acos(y / size());
		}
		public float getZAngle() {
			return acos(z / size());
		}
		
	}
	
	static public void main(String[] args) {
	    // Starts the sketch full-screen in present mode and sets the colours of the surrounding
	    // window and its stop button.
	    PApplet.main(new String[] { "--present", "--window-color=#666666", "--stop-color=#cccccc", "Boids" });
	}
}
