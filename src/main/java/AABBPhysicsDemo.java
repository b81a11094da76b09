/*
 * Runs a Processing sketch where 50-pixel square boxes fall under gravity, bounce off the window
 * edges and push against each other. Each frame, draw moves every box, then resolves walls and
 * overlaps into a per-box target position, then commits the targets and draws. Separate loops make
 * every overlap test read corners from the same moment, before any correction moves a box. Mouse
 * clicks pause, single-step or speed up the loop.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class AABBPhysicsDemo extends PApplet {
	/**
	 * Added to the vertical velocity after the move, so it affects the next frame's step.
	 */
	final float GRAVITY = 0.01f;
	
	ArrayList<Box> boxes = new ArrayList<Box>();
	
	/**
	 * True while the loop is paused; left clicks then advance one frame each.
	 */
	boolean step = false; 
	boolean quick = false;
	
	public void setup() {
		size(800, 600);
		frameRate(60);
		
		strokeWeight(2);
    	strokeCap(PROJECT);
    	stroke(0);
    	
    	boxes.add(new Box(new PVector(0,500), new PVector(2, 0)));   
    	boxes.add(new Box(new PVector(600,530), false));   
    	boxes.add(new Box(new PVector(400, 160)));
	}
	
	public void draw() {
		background(255);
		
		for (int i = 0; i < boxes.size(); i++) {
			boxes.get(i).update();
		}
		
		for (int i = 0; i < boxes.size(); i++) {
			boxes.get(i).satisfyConstraints();
		}
		
		for (int i = 0; i < boxes.size(); i++) {
			boxes.get(i).applySolution();
		}
		
		for (int i = 0; i < boxes.size(); i++) {
			boxes.get(i).display();
		}
	}
	
	class Box {
		PVector pos;
		PVector vel;
		PVector cornerOffset;
		
		boolean dynamic = true;
		
		//collision testing variables
		PVector cPos;
		/**
		 * Target top-left corner built in satisfyConstraints and copied into pos by applySolution.
		 */
		PVector tD;
		
		Box(PVector pos) {
			this.pos = pos;
			this.vel = new PVector();
			cornerOffset = new PVector(50, 50);
		}
		
		Box(PVector pos, PVector vel) {
			this.pos = pos;
			this.vel = vel;
			cornerOffset = new PVector(50, 50);
		}
		
		Box(PVector pos, boolean dynamic) {
			this.pos = pos;
			// Static boxes keep a null velocity, so each read of vel is guarded by a dynamic
			// check.
			this.vel = null;
			this.dynamic = dynamic;
			cornerOffset = new PVector(50, 50);
		}
		
		public void display() {
			if(dynamic) {
				// Red grows with speed, e.g. a speed of 1 gives 128.
				fill(vel.mag()/2 * 256, 100, 100);
			} else {
				fill(0, 0, 255);
			}
			
			rect(pos.x, pos.y, cornerOffset.x, cornerOffset.y);
		}
		
		public void update() {
			// The far corner is refreshed for static boxes too, before the early return, because
			// other boxes test their corners against it.
			cPos = PVector.add(pos, cornerOffset);
			
			if(!dynamic) { return; }
			
			pos.add(vel);
			// Shift the corner by the same step so it stays pos plus the size.
			cPos.add(vel);
			vel.y += GRAVITY;
		}
		
		public void satisfyConstraints() {
			if(!dynamic) { return; }
			
			// Left and top walls test pos, right and bottom test cPos; each reflects the velocity
			// with a slight loss.
			if (pos.x < 0) {
				pos.x = 0; vel.x *= -0.999f;
			}
			if (pos.y < 0) {
				pos.y = 0; vel.y *= -0.999f;
			}
			if (cPos.x > width) {
				pos.x = width - cornerOffset.x; vel.x *= -0.999f;
			}
			if (cPos.y > height) {
				// The floor keeps 70 percent of vertical speed, and speeds under 0.01 are zeroed
				// so a box can come to rest.
				pos.y = height - cornerOffset.y; vel.y *= -0.7f;
				if(abs(vel.y) < 0.01f) {
					vel.y = 0;
				}
			}
			
			//Check for collisions
			tD = new PVector(pos.x, pos.y);
			for (int i = 0; i < boxes.size(); i++) {
				Box box = boxes.get(i);
				if(box == this) {
					continue;
				}
				
				int collisionCode;
				
				collisionCode = box.collisionCode(pos);
				if(collisionCode != -1) {
					// Offsets are the size plus one pixel: a top-left corner inside another box
					// means this box lies right of and below it, so tD moves to box.pos plus 51;
					// the other corners flip the sign on each axis where this box lies on the low
					// side.
					doCollision(box, collisionCode, 51, 51); //mid pos case
					println("Collision on pos");
				}
				
				collisionCode = box.collisionCode(new PVector(pos.x, cPos.y));
				if(collisionCode != -1) {
					doCollision(box, collisionCode, 51, -51);//last x case
					println("Collision on lowX");
				}
				
				collisionCode = box.collisionCode(new PVector(cPos.x, pos.y));
				if(collisionCode != -1) {
					doCollision(box, collisionCode, -51, 51); //last y case
					println("Collision on lowY");
				}
				
				collisionCode = box.collisionCode(cPos);
				if(collisionCode != -1) {
					doCollision(box, collisionCode, -51, -51);
					println("Collision on cPos");
				}
			}
		}
		
		//dx and dy are the amount that tD should be adjusted to line up if it is colliding x or y
		protected void doCollision(Box box, int code, int dx, int dy) {
			if(box.dynamic) {
				if(code == 0) {
					//x collision: both take the average velocity
					float sum = vel.x + box.vel.x;
					vel.x = (sum)/2;
					box.vel.x = (sum)/2;
					
					tD.x = box.pos.x + dx;
				}
				if(code == 1) {
					//y collision: split the summed velocity in opposite directions
					float sum = vel.y + box.vel.y;
					vel.y = (-sum)/2;
					box.vel.y = (sum)/2;
					
					// The snap is skipped when it would move the target 25 pixels or more.
					if(abs(tD.y - box.pos.y - dy) < 25) {
						tD.y = box.pos.y + dy;
					}
				}
			} else {
				// A static box fully reflects the colliding velocity component and snaps the
				// target beside it.
				if(code == 0) {
					vel.x *= -1;
					tD.x = box.pos.x + dx;
				}
				if(code == 1) {
					vel.y *= -1; print(" yFlipped ");
					tD.y = box.pos.y + dy;
				}
			}
		}
		
		/**
		 * Returns -1 when point is outside this box, edges counting as inside. Otherwise the two
		 * diagonals split the box into four triangles: parity 0 in the left and right ones means
		 * an x collision, 1 in the top and bottom ones a y collision. Local (45,10): 45>10 adds
		 * one, 10>5 adds another, 2%2 gives 0.
		 */
		public int collisionCode(PVector point) {
			if(point.x >= pos.x && point.x <= cPos.x &&
			   point.y >= pos.y && point.y <= cPos.y) {
				
				PVector localPos = PVector.sub(point, pos);
				
				int code = 0;
				if(localPos.x > localPos.y) {
					code++;
				}
				print("Collision Detected: "+ code + " ");
				// This line is the box's anti-diagonal.
				if(localPos.y > -localPos.x + cornerOffset.x) {
					code++;
				}
				print(code + " ");
				
				return (code%2);
			}
			return -1;
		}
		
		/**
		 * Static boxes never build tD, so only dynamic ones take it.
		 */
		public void applySolution() {
			if(dynamic) {
				pos = tD;
			}
		}
	}
	
	public void mouseReleased() {
		// Right click toggles pause; step records which state was set.
		if(mouseButton == RIGHT) {
			if(!step) {
				noLoop();
			} else {
				loop();
			}
			step = !step;
		} else if(mouseButton == CENTER) {
			println(boxes.get(0).pos + " " + boxes.get(0).vel);
		} else {
			if(!step) {
				quick = !quick;
				if(quick) {
					frameRate(120);
				} else {
					frameRate(60);
				}
			}
			
			// redraw runs draw once, which advances a paused sketch by one frame.
			redraw();
		}
	}
	
	public static void main(String[] args) {
        // Processing launches the sketch by class name, with any command-line arguments appended.
        String[] appletArgs = new String[] { "AABBPhysicsDemo" };
		if (args != null) {
			PApplet.main(concat(appletArgs, args));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
