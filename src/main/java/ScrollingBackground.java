/*
 * Loads a layered background and slides it in steps of 50 between offset 0 and minus its range.
 * Deeper layers are drawn at reduced speed.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollingBackground
{
	public boolean reverse;
	public int scrollX = 0;
	private int maxScroll;
	Sprite sprite;
	
	
	private int layerCount;
	
	public ScrollingBackground(int index)
	{
		this.reverse = false;
		
		this.sprite = GameCanvas.loadSprite("/bg_" + index);
		this.sprite.setBounds(0, 0, -1, -1);
		this.sprite.load();

		// The range is layer 0's width beyond 240, so a 600-wide layer gives 360.
		this.maxScroll = (this.sprite.getLayerWidth(0, -1) - 240);
		
		
		this.layerCount = this.sprite.layers.length;
		System.out.println("->" + this.layerCount);
		this.scrollX = 0;
		
	}
	
	 public final boolean scroll()
	  {
	    boolean reached = false;

	    if (this.reverse) {
	      this.scrollX -= 50;
	      // Clamps at the end and reports it: with range 360, -340 steps to -390 and is set to
	      // -360.
	      if (this.scrollX <= -this.maxScroll) {
	        this.scrollX = -this.maxScroll;
	        reached = true;
	      }
	    } else {
	      this.scrollX += 50;
	      if (this.scrollX >= 0) {
	        this.scrollX = 0;
	        reached = true;
	      }
	    }
	    return reached;
	  }

	  public final void draw(Graphics g) {
	    if (this.sprite == null) return;
	    // Layers are drawn back to front, so layer 0 ends up on top; layer 2 moves at 1/32 of
	    // scrollX.
	    if (this.layerCount > 2) this.sprite.draw(g, 2, this.scrollX >> 5, 0, 0, 0, 0); 
	    if (this.layerCount > 1) {
	      this.sprite.draw(g, 1, this.scrollX >> 51, 0, 0, 0, 0);
	      this.sprite.draw(g, 1, this.scrollX >> 1, 0, 0, 0, 0);
	    }
	    this.sprite.draw(g, 0, this.scrollX, 0, 0, 0, 0);
	  }


}
