/*
 * Loads an image resource by path; on IOException it prints the path and returns null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
	public static final Image loadImage(String path)
	  {
	    try
	    {
	      return Image.createImage(path);
	    }
	    catch (IOException e)
	    {
	    	System.out.println("<<getImage Error>>:" + path );
	    }
	    return null;
	  }

}
