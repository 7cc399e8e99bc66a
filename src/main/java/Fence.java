/*
 * Models a fence obstacle that starts to fall when a low horse reaches it, which also cuts the
 * horse's speed. position is a fall angle in radians that updateFence advances once falling
 * starts.
 */
import java.awt.image.BufferedImage;

public class Fence {
	double xpos, ypos;

	int xtarg, ytarg, xhome, yhome;

	BufferedImage imageP;

	int status, movement, blinktime;

	boolean onPad;

	double position = 0;

	public boolean onPad() {
		return onPad;
	}

	public double getPosition() {
		double f = position;
		// The value is clamped to about 0 to π/2 for callers, although updateFence lets it reach
		// 3.14.
		if(f<0)f=0;
		if(f>1.5705)f=1.5705;
		return f;
	}

	public void setPad(boolean arg) {
		onPad = arg;
	}
	boolean falling=false;
	public void fall(){
		falling = true;
	}
	public Fence(int x, int y,int fn, BufferedImage i) {
		falling = false;
		xpos = x;
		ypos = y;
		fenceNum=fn;
		status = 0;
		imageP = i;
		movement = 0;
		onPad = false;
		position = 0;
	}

	public BufferedImage getImage() {
		return imageP;
	}

	public double getX() {
		return xpos;
	}

	public double getY() {
		return ypos;
	}

	double zspeed = 0., zpos = 0., gravity = 0.3266666666666667;
	int lastFrame;

	public double getZ() {
		return zpos;
	}

	public boolean checkHit(Horse h) {
		double dif = getX() - h.getX();
		int size = h.getSize();
		// Hits only a standing fence with the horse below height 10, and dif must lie between
		// size/3 and size*5/9 in integer arithmetic. For size 90 that is between 30 and 50.
		if (h.getZ()<10&&!falling && position==0 && dif<size*5/9 && dif>size/3) {
			falling = true;
			h.collide(.3);
			return true;
		}
		return false;

	}
	public void reset(double xpos){
		falling = false;
		position=0;
		this.xpos = xpos;
	}
	int fenceNum;

	public void updateFence(double elapsed) {
		if(!falling)return;
		// At 8 radians per second the fence reaches the 3.14 cap in about 0.39 s.
		position+=elapsed*8;
		if(position>3.14)position=3.14;

	}

}
