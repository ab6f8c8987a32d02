/*
 * Moves a sprite in 8.8 fixed point and sets its running speed from held keys. It also nudges the
 * sprite back when its box leaves the map's open area. Each update first folds any direct change
 * to posX/posY into the fixed-point copy, then applies speed, then queued impulses, then acts on
 * mode. getBounds refreshes one shared array, which the collision checks and resolveMovement read.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero
{
	public int speedX;
	public int speedY;
	/**
	 * 8.8 fixed-point copies of posX/posY; posX 10 gives subX 2560.
	 */
	public int subX;
	public int subY;
	/**
	 * Impulses are added to speed only after the move, so they first affect position on the next
	 * update.
	 */
	public int pendingX;
	public int pendingY;
	public int posX;
	public int posY;
	private Sprite sprite;
	public int frame;
	public int nextState = -1;
	public int mode;
	public String label;
	public int facing;
	public int[] bounds;
	public boolean movingDown;
	public boolean movingUp;
	
	public Hero(Sprite sprite, int mode)
	{
		this.sprite = sprite;
		posX = (this.posY = 0);
		subX = (this.posX << 8);
		subY = (this.posY << 8);
		facing = (this.frame = 0);
		nextState = -1;
		this.mode = mode;
	}
	
	  public final void setPosition (int x, int y)
	  {
	    this.posX = x;
	    this.posY = y;
	    this.subX = (this.posX << 8);
	    this.subY = (this.posY << 8);
	  }
	  
	  public final void setFrame(int frameToUse) {
	    if (frameToUse != this.frame) {
	      this.frame = frameToUse;
	    }
	  }

	  public final void setFacing(int flipFlag) {
	    if (flipFlag != this.facing) {
	      this.facing = flipFlag;
	    }
	  }
	  
	  public final void update() {
	    // Shift binds looser than minus, so this adds the whole-pixel difference and keeps the
	    // fraction: subX 2688 (10.5) with posX set to 12 becomes 3200 (12.5).
	    this.subX += ((this.posX - (this.subX >> 8) << 8));
	    this.subY += ((this.posY - (this.subY >> 8) << 8));
	    this.subX += this.speedX * 100 / 100;
	    this.subY += this.speedY * 100 / 100;
	    this.speedX += this.pendingX * 100 / 100;
	    this.speedY += this.pendingY * 100 / 100;
	    this.pendingX = 0;
	    this.pendingY = 0;
	    this.posX = (this.subX >> 8);
	    this.posY = (this.subY >> 8);

	    switch (this.mode)
	    {
	    default:
	      break;
	    case 1:
	      resolveMovement(true, true);
	      // In mode 1, nextState becomes 1 and the update ends when GameCanvas.hero's box touches
	      // this one; otherwise it is -1.
	      if (isPathClear())
	      {
	        this.nextState = -1;
	      }
	      else {
	        this.nextState = 1;
	        return;
	      }

	      break;
	    case 0:
	      resolveMovement(true, true);
	      switch (this.frame) {
	      case 0:
	      case 1:
	        handleInput();
	      }

	      break;
	    }
	  }

	  /**
	   * Returns false if any of the four corners of GameCanvas.hero's box, or the point 8 px in
	   * from its top-left, lies inside this object's box.
	   */
	  private boolean isPathClear()
	  {
	    boolean clear = true;
	    int left = GameCanvas.hero.getBounds()[0];
	    int top = GameCanvas.hero.getBounds()[1];
	    int right = GameCanvas.hero.getBounds()[0] + GameCanvas.hero.getBounds()[2];
	    int bottom = GameCanvas.hero.getBounds()[1] + GameCanvas.hero.getBounds()[3];
	    if (collidesAt(left, top))
	    {
	      clear = false;
	    }
	    else if (collidesAt(right, top))
	    {
	      clear = false;
	    }
	    else if (collidesAt(left, bottom))
	    {
	      clear = false;
	    }
	    else if (collidesAt(right, bottom))
	    {
	      clear = false;
	    }
	    else if (collidesAt(left + 8, top + 8))
	    {
	      clear = false;
	    }

	    return clear;
	  }

	  /**
	   * Tests a box widened one pixel to the left and cut 8 px at the bottom, and nudges at most
	   * one axis when the map rejects it. Vertical speed takes precedence, so the X check runs
	   * only when speedY is 0 or applyY is false.
	   */
	  public final void resolveMovement(boolean applyX, boolean applyY)
	  {
	    getBounds();
	    int left = this.bounds[0] - 1;
	    int width = this.bounds[2] + 1;
	    int top = this.bounds[1];
	    int height = this.bounds[3] - 8;

	    if (applyY) {
	      if (this.speedY > 0) {
	        if (!GameCanvas.map.fitsWithin(left, top, left + width, top + height)) {
	          // Moves by 4 minus top mod 4, plus one: top 2 moves posY up by 3, and top 0 moves it
	          // up by 5.
	          this.posY -= (4 - top % 4 + 1);
	        }

	        return;
	      }

	      if (this.speedY < 0) {
	        if (!GameCanvas.map.fitsWithin(left, top, left + width, top + height)) {
	          this.posY += (4 - top % 4 + 1);
	        }

	        return;
	      }
	    }

	    if (applyX) {
	      if (this.speedX < 0) {
	        if (!GameCanvas.map.fitsWithin(left, top, left + width, top + height)) {
	          // Pushes by 6 minus the right edge mod 6: a right edge of 20 gives a push of 4.
	          this.posX += (6 - (left + width) % 6);
	        }

	        return;
	      }
	      else if (this.speedX > 0) {
	        if (!GameCanvas.map.fitsWithin(left, top, left + width, top + height)) {
	          this.posX -= 6;
	        }

	        return;
	      }

	    }

	    getBounds();
	  }

	  private boolean handleInput()
	  {
	    // 16400 is mask 16384 (key code -3 or 2) plus 16 (key 52), as mapped in KeyState; 32832
	    // below is 32768 plus 64 (key 54).
	    if (KeyState.isHeld(16400))
	    {
	      setFacing(0);
	      this.movingUp = (this.movingDown = false);
	      return startRun();
	    }
	    if (KeyState.isHeld(32832))
	    {
	      setFacing(1);
	      this.movingUp = (this.movingDown = false);
	      return startRun();
	    }

	    // The first frame of a new vertical direction only records it; running starts on the next frame.
	    if (KeyState.isHeld(4100))
	    {
	      // 4100 is mask 4096 (key code -1 or 1) plus 4 (key 50).
	      if (this.movingUp) {
	        return startRun();
	      }
	      this.movingDown = false;
	      this.movingUp = true;
	    }
	    else if (KeyState.isHeld(8448))
	    {
	      // 8448 is mask 8192 (key code -2 or 6) plus 256 (key 56).
	      if (this.movingDown) {
	        return startRun();
	      }
	      this.movingUp = false;
	      this.movingDown = true;
	    }

	    // Reached when no direction key is held, and on the first frame of a vertical press.
	    return halt();
	  }

	  public final boolean halt()
	  {
	    this.pendingY = (this.pendingX = this.speedY = this.speedX = 0);
	    setFrame(0);
	    return true;
	  }

	  /**
	   * Sets frame 1 and a single speed; the vertical flags take precedence over facing. 1024 is 4
	   * px and 1536 is 6 px per update.
	   */
	  private boolean startRun()
	  {
	    this.speedY = (this.speedX = 0);
	    setFrame(1);

	    if (this.movingUp) {
	      this.speedY = -1024;
	      return true;
	    }
	    if (this.movingDown) {
	      this.speedY = 1024;
	      return true;
	    }

	    if (this.facing == 0) {
	      this.speedX = -1536;
	      return true;
	    }

	    this.speedX = 1536;

	    return true;
	  }
	  
	  private boolean collidesAt(int x, int y)
	  {
	    int left = getBounds()[0];
	    int top = getBounds()[1];
	    int right = left + getBounds()[2];
	    int bottom = top + getBounds()[3];
	    
	    if(x >= left && y >= top && x <= right && y<= bottom)
	    	return true;
	    else 
	    	return false;
	    
	    
	  }

	  /**
	   * Each call fills and returns the same array, so any held reference changes with it. The box
	   * is 16x16, centred on posX, with its bottom at posY: posX 50, posY 100 give {42, 84, 16,
	   * 16}.
	   */
	  public final int[] getBounds()
	  {
	    if (this.bounds == null)
	      this.bounds = new int[4];
	    this.bounds[0] = (this.posX - 8);
	    this.bounds[1] = (this.posY - 16);
	    this.bounds[2] = 16;
	    this.bounds[3] = 16;
	    return this.bounds;
	  }

	  public final void draw(Graphics graphics) {
	    this.sprite.drawAnimated(graphics, this.frame, this.posX, this.posY, this.facing, GameCanvas.cameraX, 0, true);
	  }

}
