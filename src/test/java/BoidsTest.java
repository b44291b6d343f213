/*
 * Tests for the Boids sketch. One test runs the real sketch, checks how the flock is set up and
 * then checks that every bird moves across frames. The other tests build birds by hand and check
 * each steering rule on its own. Helpers create birds and vectors as inner-class instances of one
 * shared sketch, compare vectors within 1e-4, and poll frameCount until enough frames have passed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import processing.core.PApplet;

public class BoidsTest {

	/**
	 * Bird and Vector are inner classes, so each one is created through this enclosing instance
	 * with sketch.new.
	 */
	Boids sketch = new Boids();

	Boids.Bird bird(Boids.Bird[] predators, float x, float y, float z) {
		Boids.Bird bird = sketch.new Bird(predators);
		bird.position = sketch.new Vector(x, y, z);
		return bird;
	}

	static void assertVector(float x, float y, float z, Boids.Vector actual) {
		assertEquals(x, actual.x, 1e-4);
		assertEquals(y, actual.y, 1e-4);
		assertEquals(z, actual.z, 1e-4);
	}

	/**
	 * Sleeps in 20 ms steps until frameCount has risen by frames. It fails after 60 seconds, so a
	 * stalled sketch ends the test instead of hanging it.
	 */
	static void waitForFrames(PApplet sketch, int frames) throws InterruptedException {
		int until = sketch.frameCount + frames;
		long deadline = System.currentTimeMillis() + 60000;
		while (sketch.frameCount < until) {
			assertTrue(System.currentTimeMillis() < deadline, "the sketch stopped drawing");
			Thread.sleep(20);
		}
	}

	@Test
	public void startsTheFlockAndThePredatorAndFliesThem() throws InterruptedException {
		PApplet.runSketch(new String[] { "Boids" }, sketch);
		waitForFrames(sketch, 3);
		Boids.Vector[] before = new Boids.Vector[sketch.birdCount];
		for (int i = 0; i < sketch.birdCount; i++) {
			// 99 neighbours per bird and 100 for the predator fit a flock of 100 in which no bird
			// counts itself.
			assertEquals(99, sketch.birds[i].neighbours.size());
			assertSame(sketch.predators, sketch.birds[i].predators);
			before[i] = sketch.birds[i].position;
		}
		assertEquals(1, sketch.predators.length);
		assertEquals(100, sketch.predators[0].neighbours.size());
		waitForFrames(sketch, 2);
		for (int i = 0; i < sketch.birdCount; i++) {
			// Compares printed coordinates, so within two frames each bird must move far enough to
			// change its toString output.
			assertNotEquals(before[i].toString(), sketch.birds[i].position.toString());
		}
	}

	@Test
	public void predatorAttacksItsNearestBirdWithin800AndFliesAt440() {
		Boids.Bird predator = bird(null, 1000, 0, 0);
		Boids.Bird[] predators = { predator };
		// This bird is 850 away, beyond the 800 range, while the one at (500, 0, 0) is 500 away.
		// The expected attack is therefore the unit vector toward it, (-1, 0, 0).
		predator.addNeighbour(bird(predators, 1000, 850, 0));
		Boids.Bird nearest = bird(predators, 500, 0, 0);
		predator.addNeighbour(nearest);
		predator.sortNeighbours();
		assertVector(-1, 0, 0, predator.attackClosestVelocity());

		// Now both birds are more than 800 away, so the expected velocity is zero.
		nearest.position = sketch.new Vector(1000, -900, 0);
		predator.sortNeighbours();
		assertVector(0, 0, 0, predator.attackClosestVelocity());

		assertEquals(440, predator.limitVelocity(sketch.new Vector(0, 0, 1000)).size(), 1e-3);
	}

	@Test
	public void birdKeepsApartFromCloseNeighboursAndFliesWithTheFlock() {
		Boids.Bird bird = bird(new Boids.Bird[0], 0, 0, 0);
		for (int i = 0; i < 25; i++) {
			Boids.Bird far = bird(null, 0, 0, 1000);
			far.velocity = sketch.new Vector(0, 0, 10);
			bird.addNeighbour(far);
		}
		// The near birds sit at x = 50 to 250. Separation should point along -x, and sorting
		// should put the bird at x = 50 first. The 25 far birds at z = 1000 should pull the
		// centering velocity toward +z.
		for (int i = 1; i <= 5; i++) {
			Boids.Bird near = bird(null, 50 * i, 0, 0);
			near.velocity = sketch.new Vector(0, 10, 0);
			bird.addNeighbour(near);
		}
		bird.sortNeighbours();
		assertEquals(50, ((Boids.Bird) bird.neighbours.get(0)).position.x);

		assertVector(-1, 0, 0, bird.distanceVelocity());
		assertTrue(bird.centerVelocity().z > 0.99);
		assertVector(0, 1, 0, bird.similarVelocity());
	}

	@Test
	public void birdFleesPredatorsWithin3000AndStaysInTheBoxAt400() {
		Boids.Bird predator = bird(null, 0, 2000, 0);
		Boids.Bird bird = bird(new Boids.Bird[] { predator }, 0, 0, 0);
		// The predator is 2000 away, inside 3000, giving a flee direction of (0, -1, 0). At 4000
		// it is out of range, giving zero.
		assertVector(0, -1, 0, bird.avoidPredators());
		predator.position = sketch.new Vector(0, 4000, 0);
		assertVector(0, 0, 0, bird.avoidPredators());

		assertVector(0, 0, 0, bird.boundingBoxVelocity());
		// Far outside the box on +x and -y, the bird should be steered back along both axes. At
		// unit length each component is sqrt(0.5), about 0.7071.
		bird.position = sketch.new Vector(20000, -20000, 0);
		float side = (float) Math.sqrt(0.5);
		assertVector(-side, side, 0, bird.boundingBoxVelocity());

		assertEquals(400, bird.limitVelocity(sketch.new Vector(1000, 0, 0)).size(), 1e-3);
	}
}
