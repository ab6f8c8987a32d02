import javax.microedition.lcdui.Graphics;

public final class BannerSprite
{
	public int sequence;
	public int xOffset;
	public int frame;
	public int delay;
	private Sprite banner;
	public int baseY;
	
	public BannerSprite(String path)
	{
		this.frame = (this.sequence = this.delay = 0);
		this.banner = GameCanvas.loadSprite(path);
		this.banner.setBounds(0, 0, -1, -1);
		this.banner.load();
	}
	
	
	 public final void setAnimation(int slot)
	  {
	    this.banner.setSequence(slot);
	  }
	 
	 public final void draw(Graphics g, int x, int y)
	  {
	    this.banner.drawAnimated(g, this.frame, this.xOffset + x, y + (320 - 80), this.sequence, 0, 0, true);
	  }


}
