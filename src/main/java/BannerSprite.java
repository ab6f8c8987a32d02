/*
 * Wraps a loaded sprite and draws it using the current anim, transform and horizontal offset, 240
 * pixels below the given y.
 */
import javax.microedition.lcdui.Graphics;

public final class BannerSprite
{
	public int transform;
	public int xOffset;
	public int anim;
	public int targetX;
	private Sprite banner;
	public int id;
	
	public BannerSprite(String path)
	{
		this.anim = (this.transform = this.targetX = 0);
		this.banner = GameCanvas.loadSprite(path);
		this.banner.setBounds(0, 0, -1, -1);
		this.banner.load();
	}
	
	
	 /**
	  * Passes the slot straight to the sprite's sequence selection and changes nothing else here.
	  */
	 public final void setAnimation(int slot)
	  {
	    this.banner.setSequence(slot);
	  }
	 
	 public final void draw(Graphics g, int x, int y)
	  {
	    this.banner.drawAnimated(g, this.anim, this.xOffset + x, y + (320 - 80), this.transform, 0, 0, true);
	  }


}
