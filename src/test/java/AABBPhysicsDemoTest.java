/*
 * JUnit tests for a Processing box-physics sketch, which drive it two ways: start() runs the real
 * sketch in a window and click() imitates mouse releases on it, while world() builds an unstarted
 * 800 by 600 sketch that frames() steps directly. The sketch field holds the running instance so
 * close() can dispose it after each test. Tests cover pausing, single-stepping, frame-rate
 * toggling and printing by mouse, then wall, floor and box collisions.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;

// Needs a display: PApplet 2.2.1 is an AWT applet (run under xvfb-run where there is none).
public class AABBPhysicsDemoTest {
	AABBPhysicsDemo sketch;
	
	@After
	public void close() {
		// The null checks let tests that never set sketch, or whose sketch has no frame, skip
		// disposal.
		if (sketch != null && sketch.frame != null) {
			sketch.dispose();
			sketch.frame.dispose();
		}
	}
	
	// Runs the real sketch and waits until it has drawn some frames.
	void start() throws Exception {
		sketch = new AABBPhysicsDemo();
		PApplet.runSketch(new String[] { "AABBPhysicsDemo" }, sketch);
		// Polls every 50 ms for at most 200 tries, about ten seconds, and stops early once 20
		// frames are drawn.
		for (int i = 0; i < 200 && sketch.frameCount < 20; i++) {
			Thread.sleep(50);
		}
		assertTrue("the sketch draws frames", sketch.frameCount >= 20);
	}
	
	void click(int button) throws Exception {
		// No real mouse event is delivered, so the button field is set and the handler called by
		// hand; the 300 ms sleep gives the draw thread time to react.
		sketch.mouseButton = button;
		sketch.mouseReleased();
		Thread.sleep(300);
	}
	
	// A sketch that is not started, with the window's size, for driving the boxes directly.
	static AABBPhysicsDemo world() {
		AABBPhysicsDemo world = new AABBPhysicsDemo();
		world.width = 800;
		world.height = 600;
		return world;
	}
	
	// The three phases of draw(), in its order, without the drawing.
	static void frames(AABBPhysicsDemo world, int count) {
		for (int n = 0; n < count; n++) {
			// Every box updates before any resolves constraints, and every box resolves before any
			// applies, so each phase sees all boxes at the same stage of the frame.
			for (AABBPhysicsDemo.Box box : world.boxes) box.update();
			for (AABBPhysicsDemo.Box box : world.boxes) box.satisfyConstraints();
			for (AABBPhysicsDemo.Box box : world.boxes) box.applySolution();
		}
	}
	
	@Test
	public void startMovesTheBoxes() throws Exception {
		start();
		click(PApplet.RIGHT);
		assertEquals(3, sketch.boxes.size());
		// With the sketch paused, box 0 should have moved 2 pixels in x for each frame after the
		// first.
		assertEquals(2f * (sketch.frameCount - 1), sketch.boxes.get(0).pos.x, 0.01f);
		assertTrue("box 2 falls", sketch.boxes.get(2).pos.y > 160);
		assertEquals(new PVector(600, 530), sketch.boxes.get(1).pos);
	}
	
	@Test
	public void rightClickPausesAndResumes() throws Exception {
		start();
		click(PApplet.RIGHT);
		int paused = sketch.frameCount;
		Thread.sleep(300);
		assertEquals(paused, sketch.frameCount);
		click(PApplet.RIGHT);
		assertTrue("frames go on", sketch.frameCount > paused + 5);
	}
	
	@Test
	public void leftClickWhilePausedStepsOneFrame() throws Exception {
		start();
		click(PApplet.RIGHT);
		int paused = sketch.frameCount;
		AABBPhysicsDemo.Box box = sketch.boxes.get(0);
		float x = box.pos.x;
		click(PApplet.LEFT);
		assertEquals(paused + 1, sketch.frameCount);
		assertEquals(x + box.vel.x, box.pos.x, 0.001f);
	}
	
	@Test
	public void leftClickWhileRunningTogglesTheRate() {
		final List<Float> rates = new ArrayList<Float>();
		// frameRate is overridden to record its argument, so the test sees the rates without a
		// running sketch.
		AABBPhysicsDemo world = new AABBPhysicsDemo() {
			public void frameRate(float rate) {
				rates.add(rate);
			}
		};
		world.mouseButton = PApplet.LEFT;
		world.mouseReleased();
		world.mouseReleased();
		// Two left releases while running should ask for 120 and then 60.
		assertEquals(Arrays.asList(120f, 60f), rates);
		world.mouseButton = PApplet.RIGHT;
		world.mouseReleased();
		world.mouseButton = PApplet.LEFT;
		world.mouseReleased();
		// After a right release pauses, a left release should record no new rate.
		assertEquals(2, rates.size());
	}
	
	@Test
	public void middleClickPrintsBoxZero() throws Exception {
		start();
		click(PApplet.RIGHT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			click(PApplet.CENTER);
		} finally {
			System.setOut(console);
		}
		AABBPhysicsDemo.Box box = sketch.boxes.get(0);
		// The printed line should be box 0's position and velocity joined by one space.
		assertEquals(box.pos + " " + box.vel, out.toString().trim());
	}
	
	@Test
	public void collisionCodeSortsByTriangle() {
		AABBPhysicsDemo world = world();
		AABBPhysicsDemo.Box box = world.new Box(new PVector(100, 100));
		box.update();
		// The box sits at (100, 100); points at y 125 with x 110 or 140 should code 0, the same
		// offsets on y with x 125 code 1, and x 99, left of the box, codes -1.
		assertEquals(0, box.collisionCode(new PVector(110, 125)));
		assertEquals(0, box.collisionCode(new PVector(140, 125)));
		assertEquals(1, box.collisionCode(new PVector(125, 110)));
		assertEquals(1, box.collisionCode(new PVector(125, 140)));
		assertEquals(-1, box.collisionCode(new PVector(99, 125)));
	}
	
	@Test
	public void wallsAndFloorBounce() {
		AABBPhysicsDemo world = world();
		AABBPhysicsDemo.Box box = world.new Box(new PVector(1, 300), new PVector(-2, 0));
		world.boxes.add(box);
		frames(world, 1);
		assertEquals(0, box.pos.x, 0);
		// Starting at x 1 with velocity -2, the box reaches -1, is held at 0, and its velocity
		// turns to 2 times 0.999, which is 1.998.
		assertEquals(1.998f, box.vel.x, 0.0001f);
		
		box.pos = new PVector(100, 551);
		box.vel = new PVector(0, 1);
		frames(world, 1);
		assertEquals(550, box.pos.y, 0);
		assertEquals(-0.707f, box.vel.y, 0.0001f);
		
		box.pos = new PVector(100, 551);
		box.vel = new PVector(0, 0.004f);
		frames(world, 1);
		// A downward speed as small as 0.004 should end at 0 after hitting the floor.
		assertEquals(0, box.vel.y, 0);
	}
	
	@Test
	public void boxesMeetingSideOn() {
		AABBPhysicsDemo world = world();
		AABBPhysicsDemo.Box left = world.new Box(new PVector(100, 300), new PVector(2, 0));
		AABBPhysicsDemo.Box right = world.new Box(new PVector(149, 280));
		world.boxes.add(left);
		world.boxes.add(right);
		frames(world, 1);
		assertEquals(1, left.vel.x, 0.0001f);
		// The moving box gives half its speed of 2 to the resting one, so both end at 1.
		assertEquals(1, right.vel.x, 0.0001f);
		assertTrue("the boxes end apart", right.pos.x - left.pos.x >= 50);
		
		AABBPhysicsDemo.Box wall = world.new Box(new PVector(149, 280), false);
		world.boxes.set(1, wall);
		left.pos = new PVector(100, 300);
		left.vel = new PVector(2, 0);
		frames(world, 1);
		// A box built with false should stay put, sending the moving box back at full speed.
		assertEquals(-2, left.vel.x, 0.0001f);
		assertTrue("the box ends outside the static one", left.pos.x <= 99);
		assertEquals(new PVector(149, 280), wall.pos);
	}
	
	@Test
	public void droppedBoxRestsOnAnother() {
		AABBPhysicsDemo world = world();
		AABBPhysicsDemo.Box lower = world.new Box(new PVector(400, 550));
		AABBPhysicsDemo.Box upper = world.new Box(new PVector(420, 300));
		world.boxes.add(lower);
		world.boxes.add(upper);
		frames(world, 3000);
		// 3000 frames let the upper box fall and settle; 49 allows one pixel of overlap.
		assertTrue("on the lower box, not in it", lower.pos.y - upper.pos.y >= 49);
	}
}
