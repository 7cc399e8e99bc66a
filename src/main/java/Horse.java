/*
 * Moves a horse sprite along x, easing its speed toward a target and simulating jumps with
 * constant gravity. getFrame picks one of eight images from a run, slow-run or still table
 * according to the animation counter and speed. updateHorse is called each frame with elapsed
 * seconds, and it advances the animation.
 */
import java.awt.image.BufferedImage;

public class Horse {
	double xpos, ypos;
	int position;
	int xtarg, ytarg, xhome, yhome;

	BufferedImage[] imageP;

	int status, movement, blinktime;

	boolean onPad;
	int hsize;
	int initx,inity;

	public boolean onPad() {
		return onPad;
	}

	public void setPad(boolean arg) {
		onPad = arg;
	}

	public int getSize() {
		return hsize;
	}

	public Horse(int x, int y, int p, BufferedImage[] i,int size) {
		hsize = size;
		blinktime = (int) (Math.random() * 32);
		initx = x;
		inity = y;
		xpos = x;
		ypos = y;
		position = p;
		status = 0;
		imageP = i;
		movement = 0;
		onPad = false;
		animFrame = 2.;
	}
	public void reset(){
		blinktime = (int) (Math.random() * 32);
		xpos = initx;
		ypos = inity;
		status = 0;
		movement = 0;
		animFrame = 2.;
	}

	double animFrame = 0.;
	void getFrame(){
		int []runAnim =     {0,0,1,1,2,2,3,3, 3,4,4,5,5,6,6,7,7};
		int []slowRunAnim = {1,1,2,2,2,2,3,3, 3,4,4,5,5,6,6,1,1};
		int []stillAnim =   {2,2,2,3,3,3,4,4, 4,5,5,5,5,1,1,2,2};
		// The mask clears the lowest bit, so only even steps index the 17-entry tables. For
		// example, animFrame 5.7 gives 4, which is runAnim[4] = 2.
		int anim = (int)animFrame&0x7ffffffe;
		int a = runAnim[anim%runAnim.length];
		// The slower tables apply only when the target speed is under 10, that is, while the horse
		// is coming to a stop.
		if(targetSpeed<10){
			if(speed<80)a = slowRunAnim[anim%runAnim.length];
			if(speed<30)a = stillAnim[anim%runAnim.length];
		}
		lastFrame = a;
	}
	public BufferedImage getImage() {
		getFrame();
		return imageP[lastFrame];
	}

	double animRate = .2f;
	public double getX() {
		return xpos ;
	}

	public double getY() {
		return ypos;
	}

	private void blink() {
		if (blinktime == 0) {

			blinktime = 15;

		}
	}

	public boolean isMoving() {
		return movement > 0;
	}

	public synchronized void move(int x, int y) {

		xtarg = x - imageP[0].getWidth() / 2;
		ytarg = y - imageP[0].getHeight() / 2;
	}

	public void setTarget(int x, int y) {

		xtarg = x - imageP[0].getWidth() / 2;
		ytarg = y - imageP[0].getHeight() / 2;
		movement = 10;
		status++;
		blink();
	}

	public boolean isClicked(int x, int y) {
		int insetX = 35;
		int insetY = 15;
		int offsetY = -10;
		int offsetX = -4;
		if (status == 0 && x > xpos + insetX+offsetX
				&& x < xpos + imageP[0].getWidth() - insetX+offsetX && y > ypos + insetY+offsetY
				&& y < ypos + imageP[0].getHeight() - insetY+offsetY)
			return true;
		return false;
	}

	double zspeed = 0., zpos = 0., gravity = -9.8;
	int lastFrame;

	public double getZ() {
		double zp = zpos;
		// On the ground a small random jitter proportional to speed is added; speed 140.7 adds up
		// to 0.01 before the 122.8 scale.
		if(zp<.1)
			zp +=(Math.random()*speed/14070.);
		return zp*122.8;
	}
	public double getZP() {
		return zpos;
	}

	void jumping(double dt) {
		// Constant-acceleration step; landing clamps both height and vertical speed to zero.
		double dz = zspeed * dt + gravity * dt * dt / 2;
		zspeed += gravity * dt;
		zpos += dz;
		if (zpos < 0) {
			zpos = 0;
			zspeed = 0;
		}
	}

	double speed = 0., targetSpeed = 0.;

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double spd) {
		targetSpeed = spd;

	}

	public void collide(double factor) {
		speed *= factor;

	}

	public void jump() {
		// Only a horse on the ground running faster than 50 can jump. zspeed 4 against gravity
		// -9.8 peaks near 0.82 and stays in the air about 0.82 s.
		if (speed > 50 && zpos < .0001 && zspeed < 1.)
			zspeed = 4;

	}

	public void jumplet() {
		if (speed > 50 && zpos < .0001 && zspeed < .25)
			zspeed = .95;
	}

	double accel = 220, decel = -75;

	public void updateHorse(double elapsed) {
		getFrame();
		jumping(elapsed);
		// Speed rises at 220 per second or falls at 75 per second and never passes targetSpeed.
		if(targetSpeed>speed){
			speed += accel*elapsed;
			if(targetSpeed<speed)
				speed = targetSpeed;
		}
		else if(targetSpeed<speed){
			speed += decel*elapsed;
			if(targetSpeed>speed)
				speed = targetSpeed;
		}

		xpos += speed*elapsed*3/2;
		// In the air the animation stops once it reaches frame 7. A slow horse on the ground steps
		// at a fixed 15 per second until frame 2.
		if(zpos > .1){
			if(lastFrame!=7)
				animFrame += speed*elapsed*animRate;
		}
		else if(speed<24){
			if(lastFrame!=2){
				animFrame += 15*elapsed;
			}
		}
		else
			animFrame += speed*elapsed*animRate;

	}

	public void goHome() {
		if (status > 0)
			return;

		xtarg = xhome;
		ytarg = yhome;
		movement = 96;
	}

	public void grabbed() {

		blink();
		movement = 14;
	}
}
