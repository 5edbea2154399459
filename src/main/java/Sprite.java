/*
 * Wraps an image as a grid of equal frames and draws one frame at a time by clipping, optionally
 * mirrored through game.directGraphics. The first constructor treats the whole image as one frame,
 * and the second divides it by the given frame size. The static game reference is shared by all
 * sprites and is set by each constructor that loads an image.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  //sprite properties

  short    width       = 0;
  short    height       = 0;
  short    frameW       = 0;
  short    frameH       = 0;
  byte     columns       = 0;
  byte     rows     = 0;
  byte     frameCount   = 0;
  String   path;

  //references
  Image  image;

  /**
   * Set by the most recently built sprite; mirrored drawing reads its directGraphics.
   */
  static GameScreen game;



  static final byte KIND_SOLID = 1;
  static final byte KIND_TILED = 2;

  public Sprite( String resourceName, GameScreen game, boolean embeddedResource )
  {
    // A null name leaves an empty sprite with zero sizes and no image.
    if ( resourceName == null )
      return;

    path = resourceName;
    if ( embeddedResource )
      image = Resources.packImage( resourceName );
    else
      image = Resources.loadImage( resourceName );
    width = ( short )image.getWidth();
    height = ( short ) image.getHeight();
    frameW = width;
    frameH = height;
    columns = 1;
    rows = 1;
    frameCount = 1;
    this.game = game;
  }

  public Sprite( String resourceName, int frameWidth, int frameHeight, GameScreen game, boolean embeddedResource )
  {
    if ( ( frameWidth == 0 ) || ( frameHeight == 0 ) || ( resourceName == null ) )
      return;

    path = resourceName;
    // Frame sizes pass through a byte cast, so values above 127 wrap to negative.
    frameW = ( byte )frameWidth;
    frameH = ( byte )frameHeight;
    // An empty name loads no image, so the sprite returns at the check below with zero sizes.
    if ( !resourceName.equals( "" ) )
      if ( embeddedResource )
        image = Resources.packImage( resourceName );
      else
        image = Resources.loadImage( resourceName );
    if ( image == null )
      return;
    width = ( short )image.getWidth();
    height = ( short )image.getHeight();
    // Partial frames at the edges are dropped: a 100-pixel-wide image with 32-pixel frames gives 3
    // columns.
    columns = ( byte )( width / frameW );
    rows = ( byte )( height / frameH );
    frameCount = ( byte )( columns * rows );

    this.game = game;
  }

  public void drawFrame( Graphics g, int destX, int destY, int frameIndex, boolean flip )
  {

    int srcX = 0;
    int srcY = 0;


    if ( image == null )
      return;

    if ( flip )
    {
      // Mirrors the frame's column to match the flipped image; the row stays. In a one-row sheet
      // of 4 frames, frame 0 becomes frame 3.
      frameIndex = ( frameIndex / columns ) * columns + columns - 1 - frameIndex % columns;
    }

    // The image is offset so that the chosen frame's top-left lands at the destination, and the
    // clip hides every other frame.
    srcX = ( frameIndex % columns ) * frameW;
    srcY = ( frameIndex / columns ) * frameH;
    g.setClip( destX, destY, frameW, frameH );

    if ( !flip )
    {
      g.drawImage( image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT );

    }
    else
    {
      game.directGraphics.drawImage( image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL );

    }
    // Leaves the clip at the full 176x208 screen.
    g.setClip( 0, 0, 176, 208 );
  }

}
