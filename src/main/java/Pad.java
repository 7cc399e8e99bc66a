/*
 * Holds an image at a screen position, with home and target coordinates starting at that point,
 * and answers centre-point and hit-test queries against the image bounds.
 */
import java.awt.image.BufferedImage;

public class Pad
{
	int xpos,ypos;
	int position;
	int xtarg,ytarg,xhome,yhome;
	BufferedImage imageP;
	int status;
	int movement;

	public Pad(int x,int y,int pos,BufferedImage image)
	{
		xpos=x;ypos=y;
		xhome=xpos;yhome=ypos;
		position=pos;
		status=0;
		imageP=image;
		xtarg=xpos;ytarg=ypos;
		movement=0;
	}

	public BufferedImage getImage()
	{
			return imageP;
	}
	public int getX()
	{
			return xpos;
	}
	public int getY()
	{
			return ypos;
	}

	public int getXm()
	{
			return xpos+imageP.getWidth()/2;
	}
	public int getYm()
	{
			return ypos+imageP.getHeight()/2;
	}

	public boolean isClicked(int x,int y)
	{
		int xiFix=25;
		int yiFix=35;
		int yiFixU=-25;
		int xiFixU=-4;

		// The hit box is inset: x between xpos+21 and xpos+width-29, y between ypos+10 and
		// ypos+height-60, all exclusive; e.g. a 100×120 image at (0,0) accepts x 22..70 and y
		// 11..59.
		if ((x>xpos+xiFix+xiFixU)&&(x<xpos+imageP.getWidth()-xiFix+xiFixU)&&
				(y>ypos+yiFix+yiFixU)&&(y<ypos+imageP.getHeight()-yiFix+yiFixU))
		{

			return true;
		}
		return false;
	}
}
