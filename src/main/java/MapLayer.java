/*
 * Loads a level's three-layer tile sprite and draws it with layers 1 and 2 offset by the camera.
 * It also reports whether a box lies strictly inside the open area bounded by x 0, the top of
 * layer 2, the layer-1 width and y 320.
 */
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
		this.width = this.tiles.getLayerWidth(1, -1);
		this.topLimit = this.tiles.getLayerTop(2, -1);
	}

	public final boolean fitsWithin(int left, int top, int right, int bottom)
	{
	    boolean fits = false;

	    // An edge that touches a limit counts as outside, so left 0 already fails.
	    if (left <= 0|| top <= this.topLimit|| right >= this.width||bottom >= 320)
	    {
	      return false;
	    }
	    if((left >0&&  top >this.topLimit&& right <this.width&& bottom <320))
	    fits = true;
	    return fits;
		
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
