import javax.microedition.lcdui.Graphics;

public final class MapLayer
{
	public int scrollX;
	public int width;
	public int scrollY;
	private Sprite tiles;
	private int topLimit;

	public MapLayer(int level)
	{
		this.tiles = GameCanvas.loadSprite("/map_0" + level);
		tiles.setBounds(0, 0, -1, -1);
		this.tiles.load();
		this.tiles.getLayerTop(1, -1);
		this.width = this.tiles.getLayerWidth(1, -1);
		this.topLimit = this.tiles.getLayerTop(2, -1);
	}

	public final boolean fitsWithin(int X1, int Y1, int X2, int Y2)
	{
	    boolean bool = false;

	    if (X1 <= 0|| Y1 <= this.topLimit|| X2 >= this.width||Y2 >= 320)
	    {
	      return false;
	    }
	    if((X1 >0&&  Y1 >this.topLimit&& X2 <this.width&& Y2 <320))
	    bool = true;
	    return bool;
		
	}

	public final void draw(Graphics g)
	{
		int cameraX = GameCanvas.cameraX;
		
		if (this.tiles != null) {
			
			  this.tiles.draw(g, 0, 0, 0, 0, 0, 0);
		
			  this.tiles.draw(g, 1, this.scrollX - cameraX, this.scrollY, 0, 0, 0);
		
			  this.tiles.draw(g, 2, this.scrollX - cameraX, this.scrollY, 0, 0, 0);
		}
	}
}
