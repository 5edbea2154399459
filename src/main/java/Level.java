/*
 * Loads an isometric tile map from resources, draws it each frame and answers cell queries for the
 * game. The constructor first reads the static tile-info table, and only once, because loadMap
 * needs it. It then reads the map, caches one sprite per tile code and centres the map through
 * originX. paint follows the focus actor and draws flat floor tiles first. paintTiles then draws
 * actors and raised tiles, followed by door markers, the room name and the bottom band. The road
 * grid, set through markRoad and clearRoad, decides where actors are drawn and which cells
 * isWalkable accepts, and a negative tile code means the tile is drawn mirrored.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Level
{

  /**
   * Pixel x of the map's projection origin, set to half the map's pixel width so that even cell
   * (0, cols-1) projects to x = tileWidth/2 rather than a negative x.
   */
  int  originX;

  /**
   * rows bounds the first grid index (x) and cols the second (z) in every grid here.
   */
  int  cols;
  int  rows;

  /**
   * Raw tile codes: 0 is empty, and the sign chooses mirrored drawing, with the absolute value
   * indexing tileInfo and the sprite cache.
   */
  byte tiles[][];
  /**
   * Absolute tile codes, with each raised tile's code also copied into the other cells its
   * footprint covers.
   */
  byte absTiles[][];


  /**
   * Static and shared by all levels, indexed by tile code: [0] and [1] are footprint extents,
   * swapped for mirrored tiles, [2] and [3] are draw offsets, and [4] is 1 for a flat floor tile
   * and 0 for a raised one.
   */
  static short  tileInfo[][];

  int  tileHeight;
  int  tileWidth;

  /**
   * Per-cell marks: 1 means marked; isWalkable accepts only 0 or 1.
   */
  byte  road[][];



  int  scrollX;
  int  scrollY;

  /**
   * Fixed pool of 30 actor slots; a null entry is a free slot.
   */
  GridUnit sprites[];

  GridUnit focus;


  static GameScreen game;

  int  viewWidth;
  int  viewHeight;



  /**
   * Set while painting when a drawn flagged cell has neighbours, then read at the end of paint.
   */
  boolean spawnPending;

  public Level( GameScreen game, String resourceName, int displayWidth, int displayHeight )
  {
    originX = 0;

    Level.game = game;

    int i = 0;
    int j = 0;
    this.viewWidth = displayWidth;
    this.viewHeight = displayHeight;
    // The table is static, so it is read only for the first level; it must exist before loadMap,
    // which reads column [4].
    if ( tileInfo == null )
      loadTables( "/refe.dat" );

    loadMap( resourceName );

    if ( Resources.mPackage == null )
      Resources.mPackage = Resources.loadPackage("/m.pkg",0);
    // Every absolute tile code that appears gets a sprite in the shared GameScreen.tileSprites
    // cache, loaded only if that slot is still empty, so later levels reuse it.
    for ( i = 0 ; i < rows; i++ )
    {
      for ( j = 0 ; j < cols; j++ )
      {
        byte spritePixel = tiles[i][j];

        byte spriteIndex = ( spritePixel < 0 ) ? ( byte )( -spritePixel ) : spritePixel;

        if ( spriteIndex > 0 && GameScreen.tileSprites[ spriteIndex ] == null )
        {
             GameScreen.tileSprites[spriteIndex] = new Sprite("/m/f-"+spriteIndex+".png",game, true);
        }
      }
    }




    originX = ( tileWidth * cols ) / 2;
    sprites = new GridUnit[30];


  }

  /**
   * Puts the actor into the first free slot; with all 30 slots taken it is silently not added, and
   * adding the same actor twice uses two slots.
   */
  public final void addActor( GridUnit sprite )
  {

    for ( int i = 0 ; i < sprites.length; i++ )
    {
      if ( sprites[i] == null )
      {
        sprites[i] = sprite;
        break;
      }
    }

  }

  /**
   * Entries of GameData.objects give the cell as [1],[2], and [3] must be 1 for the spot to count.
   */
  boolean hasSpecialAt( int xCell, int zCell )
  {

    // Linear scan over every object entry of the current room.
    for ( int j = 0 ; j < GameData.objects[ game.currentRoom ].length; j++ )
    {
      if ( GameData.objects[ game.currentRoom ][ j ][ 3 ] == 1 && GameData.objects[ game.currentRoom ][ j ][ 1 ] == xCell && GameData.objects[ game.currentRoom ][ j ][ 2 ] == zCell )
        return true;
    }

    return false;

  }

  /**
   * Frees only the first slot that holds this exact reference.
   */
  public final void removeActor( GridUnit sprite )
  {

    for ( int i = 0 ; i < sprites.length; i++ )
    {
      if ( sprites[i] == sprite )
      {
        sprites[i] = null;
        break;
      }
    }
  }

  /**
   * Out-of-range cells are ignored. xCell is checked against rows and zCell against cols, to match
   * road[x][z].
   * A cell marked 1 stays marked: the player and the marking cursor share the road grid, and the
   * player is drawn only on a marked cell.
   */
  public final void clearRoad( int xCell, int zCell )
  {
    if ( xCell >= rows || zCell >= cols )
      return;
    if ( xCell < 0 || zCell < 0 )
      return;
    if ( road[ xCell ][ zCell ] != 1 )
    {
        System.out.println("roadData[col][row]:"+road[ xCell ][ zCell ]);
        System.out.println("delgo:"+xCell+";"+zCell);
    road[ xCell ][ zCell ] = 0;
    }
  }

  public final void paint( Graphics g )
  {
    if ( focus != null )
    {
      // Keeps the focus actor at screen pixel (88,119) of the 176x208 display.
      scrollX = focus.pixelX - 88;
      scrollY = focus.pixelY - 119;
    }

    if ( game.currentRoom != 14 )
      g.setColor( 0x180C2D );
    else
      g.setColor( 0x330000 );
    g.fillRect( 0, 0, 176, 208 );





    //calculation of visible portion of the roomData
    int dz;
    // Inverts the isometric projection at the view corners to bound visible cells: x0 from the
    // top-left, x1 from the bottom-right, z0 from the top-right and z1 from the bottom-left. With
    // tileWidth 32, tileHeight 16, originX 160, no scroll and a 176x208 view, x0 = (-80)/16 = -5,
    // clamped to 0, and x1 = 216/16 + 1 = 14.
    int x0 = ( scrollY + ( scrollX - originX ) * tileHeight / tileWidth ) / tileHeight;
    if ( x0 < 0 )
      x0 = 0;
    int x1 = ( scrollY + viewHeight + ( scrollX + viewWidth - originX ) * tileHeight / tileWidth ) / tileHeight + 1;
    if ( x1 > rows )
      x1 = rows;
    int z0 = ( scrollY - ( scrollX + viewWidth - originX ) * tileHeight / tileWidth ) / tileHeight;
    if ( z0 < 0 )
      z0 = 0;
    int z1 = ( scrollY + viewHeight - ( scrollX - originX ) * tileHeight / tileWidth ) / tileHeight + 1;
    if ( z1 > cols )
      z1 = cols;

    int dx = 0;
    dz = 0;
    int tWidthD2 = tileWidth >> 1;
    int tHeightD2 = tileHeight >> 1;
    for ( int x = x0; x < x1; x++ )
    {
      // Screen anchor of cell (x, z0); each z step below moves half a tile left and half a tile
      // down, so the inner loop walks one diagonal.
      int cx = originX + tWidthD2 * ( x - z0 ) - scrollX;
      int cz = tileHeight + tHeightD2 * ( x + z0 ) - scrollY;
      for ( int z = z0; z < z1; z++, cx -= tWidthD2, cz += tHeightD2 )
      {
        byte cField = tiles[x][z];

        boolean flipX = false;
        if ( cField < 0 )
        {
            cField = (byte)(-cField);
            flipX = true;
        }

        // only flat floor tiles are drawn in this pass
        if ( cField <= 0 || tileInfo[cField][4] != 1 )
            continue;

        // Subtracts the tile's per-code draw offsets from the cell anchor.
        dx = cx - tileInfo[cField][2];
        dz = cz - tileInfo[cField][3];

        // Culls tiles whose draw position falls outside the view.
        if ( dz >= viewHeight || dx >= viewWidth || dx + tileWidth <= 0 || dz + viewHeight <= 0 )
            continue;

        //draw field

        if( !( game.currentRoom == 1 || game.currentRoom == 2 ) && (game.cells[x][z].flagged == true && Math.abs(tiles[x][z])!=55) )
        {
        }
        else
        {
          game.tileSprites[cField].drawFrame( g, dx, dz, 0, flipX );

        }


        //draw cell if in special state
        if ( ( game.state == 1 || game.state == 5 || game.state == 4 || game.state == 18 || game.state == 6 || game.state == 23 || game.state == 11 || game.state == 8 ) && !( game.currentRoom == 1 || game.currentRoom == 2 ) && game.cells[x][z].flagged == true && ( isWalkable( x, z ) || road[x][z] == 1 ) )
        {
          game.cells[x][z].drawCell(g,dx,dz,x,z,game.cells,game);


          // Only raises the flag; the dialog it triggers runs at the end of paint.
          if ( game.cells[x][z].neighborCount > 0 )
            spawnPending = true;
        }
        // draw the woman
        if ( game.womanActor != null && game.womanActor.visible && game.womanActor.tileX == x && game.womanActor.tileY == z )
          game.tileSprites[80].drawFrame( g, dx, dz, 0, flipX );
          //draw cell sparkles
          if (( game.state == 3 || game.state == 18 ) && game.taskMode )
          {
            // Alternates the two option images every 4 frames: counter values 0 to 3 give image 0,
            // and 4 to 7 give image 1.
            int frmId = ( game.frameCounter % 8 < 4 ) ? 0 : 1;
            if ( hasSpecialAt( x, z ) )
              g.drawImage( GameScreen.optionImages[ frmId ], dx + ( game.tileSprites[cField].width>>1 ), dz + ( game.tileSprites[cField].height>>1 ), Graphics.VCENTER | Graphics.HCENTER );
          }
      }
    }

    // Runs after every floor is drawn, so actors and raised tiles overlap the floor.
    paintTiles( g, x0, z0, x1, z1 );
    // Since && binds tighter than ||, state 3 always shows door markers, while the other listed
    // states show them only when returnState is neither 1 nor 4.
    if ( game.state == 3 ||  ( game.state == 2 || game.state == 15 || game.state == 17 || game.state == 19 || game.state == 21 || game.state == 18 ) && !( game.returnState == 1 || game.returnState == 4 ) )
    {
      for ( int i = 0 ; i < GameData.doors[ game.currentRoom ].length; i++ )
      {
        byte xCell = GameData.doors[ game.currentRoom ][ i ][ 1 ];
        byte zCell = GameData.doors[ game.currentRoom ][ i ][ 2 ];
        // Projects the door cell to screen coordinates using the same origin and scroll as the
        // tiles.
        dx = ( tileWidth * ( xCell - zCell ) >> 1 ) - scrollX + originX;
        dz = ( tileHeight * ( xCell + zCell ) >> 1 ) - scrollY + ( tileHeight >> 1 );
        // No marker is drawn on the player's own cell.
        if ( xCell != game.player.tileX || zCell != game.player.tileY )
        {

          // Door field [5] picks one of four placements; values 4 and 1 draw the image mirrored,
          // and on odd frames the image and clip shift by one pixel, which makes the marker
          // jitter.
          if ( GameData.doors[ game.currentRoom ][ i ][ 5 ] == 3 )
          {
            g.setClip( dx + 7 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), dz - 13, 14, 10 );
            g.drawImage( game.doorImage, dx + 7 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), dz - 13, Graphics.TOP | Graphics.LEFT );
          }
          else if ( GameData.doors[ game.currentRoom ][ i ][ 5 ] == 4 )
          {
            g.setClip( dx + 7 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), dz - 13 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), 15, 10 );
            game.directGraphics.drawImage( game.doorImage, dx + 7 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), dz - 13 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL );
          }
          else if ( GameData.doors[ game.currentRoom ][ i ][ 5 ] == 1 )
          {
            g.setClip( dx + 7 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), dz - 15, 14, 10 );
            game.directGraphics.drawImage( game.doorImage, dx - 7 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), dz - 15, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL );
          }
          else if ( GameData.doors[ game.currentRoom ][ i ][ 5 ] == 2 )
          {
            g.setClip( dx + 7 + -( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), dz - 13 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), 15, 10 );
            g.drawImage( game.doorImage, dx - 7 - ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), dz - 13 + ( ( ( game.frameCounter % 2 ) == 0 ) ? 0 : 1 ), Graphics.TOP | Graphics.LEFT );
          }
          // Restores the full-screen clip after the door window clip.
          g.setClip( 0, 0, 176, 208 );
        }
      }
      if ( game.currentRoom == 14 )
        game.paintSparkle( g, 1, 20 );

    }
    //paint room name

    g.setColor( 0 );

    // Four black copies, each one pixel off, and a coloured copy on top outline the right-aligned
    // room name.
    g.drawString( GameData.roomNames[ game.currentRoom ], 173, 5, Graphics.TOP | Graphics.RIGHT );
    g.drawString( GameData.roomNames[ game.currentRoom ], 171, 5, Graphics.TOP | Graphics.RIGHT );
    g.drawString( GameData.roomNames[ game.currentRoom ], 172, 6, Graphics.TOP | Graphics.RIGHT );
    g.drawString( GameData.roomNames[ game.currentRoom ], 172, 4, Graphics.TOP | Graphics.RIGHT );
    g.setColor( 0xB3A371 );
    g.drawString( GameData.roomNames[ game.currentRoom ], 172, 5, Graphics.TOP | Graphics.RIGHT );
    //paint map border
    if ( game.currentRoom != 14 )
      g.setColor( 0x180C2D );
    else
      g.setColor( 0x330000 );
    // Covers screen rows 168 to 207 below the playfield.
    g.fillRect( 0, 168, 176, 40 );
    // Fires at most once, because flags[1] is set inside; it needs a pending spawn and no turns
    // left, resets the player's cell and pose, and opens dialog 5 in state 18, painted in this
    // same frame.
    if ( spawnPending && !game.flags[ 1 ] && game.player.turnsLeft == 0 )
    {
      game.clearKeys();
      game.player.setCell( game.player.tileX, game.player.tileY );
      game.player.pathStep = 1;
      game.player.frameIndex = game.player.moveFrames[ game.player.pathStep ];
      game.flags[ 1 ] = true;
      game.showDialog( ( byte ) 5 );
      game.state = 18;

      game.paintDialog( g );
    }



  }

  /**
   * Draws each cell's actor, if the cell is road-marked, and every raised tile in the half-open
   * range. When a tall tile is drawn, it recurses to draw again the cells that lie behind it in
   * the rows above.
   */
  private final void paintTiles( Graphics g, int x0, int z0, int x1, int z1 )
  {
    int x;
    int z;
    int dx;
    int dz;
    // Recursive calls pass x0 = x + 1 - extent, which can fall below 0, so the range is clamped
    // here.
    if ( x0 < 0 )
      x0 = 0;
    if ( z0 < 0 )
      z0 = 0;
    if ( x1 > rows )
      x1 = rows;
    if ( z1 > cols )
      z1 = cols;
    for ( x = x0; x < x1; x++ )
    {
      for ( z = z0; z < z1; z++ )
      {
        byte originalCode;
        byte typeCode = originalCode = tiles[x][z];
        if ( typeCode < 0 )
          typeCode = (byte)(-typeCode);
        // Only the first sprite found on a cell is drawn. Outside states 5 and 11, sprites in
        // state 1 blink and appear only while hurtTimer is even.
        if ( game.state != 11 && road[x][z] == 1 )
        {
          if ( game.state != 5 )
          {
            for ( int i = 0; i < sprites.length; i++ )
            {
              if ( sprites[i] != null && ( x == sprites[i].tileX && z == sprites[i].tileY ) )
              {
                if ( sprites[i].state == 1 )
                {
                    if ( ( game.hurtTimer%2 ) == 0 )
                      sprites[i].draw( g );
                  break;
                }
                sprites[i].draw( g );
                break;
              }
            }
          }
          else if ( game.state == 5 )
          {
            for ( int i = 0; i < sprites.length; i++ )
            {
              if ( sprites[i] != null && ( x == sprites[i].tileX && z == sprites[i].tileY ) )
              {
                if ( sprites[i].state == 1 )
                {
                  sprites[i].drawMoving( g );
                }
                else
                {
                  sprites[i].draw( g );
                }
                break;
              }
            }
          }
        }
        else if ( road[x][z] == 1 )
        {
          // In state 11, while waveAmplitude is above 0, sprites in state 1 show the hurt animation.
          if( game.waveAmplitude > 0)
          {
            for ( int i = 0; i < sprites.length; i++ )
            {
              if ( sprites[i] != null && ( x == sprites[i].tileX && z == sprites[i].tileY ) )
              {
                if ( sprites[i].state == 1 )
                {
                  sprites[i].drawMoving( g );
                }
                else
                {
                  sprites[i].draw( g );
                }
                break;
              }
            }
          }
          else
          {
            // Both branches draw the same way.
            for ( int i = 0; i < sprites.length; i++ )
            {
              if ( sprites[i] != null && ( x == sprites[i].tileX && z == sprites[i].tileY ) )
              {
                if ( sprites[i].state == 1 )
                {
                  sprites[i].draw( g );
                }
                else
                {
                  sprites[i].draw( g );
                }
                break;
              }
            }
          }
        }
        // Flat floor tiles were already drawn by paint, so only their actors are handled here.
        if ( tileInfo[typeCode][4] == 1 && originalCode != 0 )
          continue;
        // empty cell: look at the next cell to decide whether this row ends here
        if ( originalCode == 0 )
        {
          // At the last column of the range, the row ends.
          if ( z + 1 >= z1 )
            break;
          byte nextRaw;
          int nextCode = nextRaw = tiles[x][z+1];
          if ( nextRaw == 0 )
            continue;
          if ( nextRaw < 0 )
            nextCode = -nextRaw;
          // A raised next tile ends the row when its extent, [1] unmirrored and [0] mirrored, is
          // below 2.
          if ( tileInfo[nextCode][4] == 0 )
          {
            if ( ( ( nextRaw > 0 ) ? tileInfo[nextCode][1] : tileInfo[nextCode][0] ) < 2 )
              break;
          }
          else
          {
            // For a flat next tile, column z is scanned downward from row x; the row ends if a
            // non-empty cell there has an extent above 1, using [0] unmirrored and [1] mirrored.
            short maxOffset = 0;
            for ( int xx = x; xx < x1; xx++ )
            {
              byte cellRaw;
              int cellCode = cellRaw = tiles[xx][z+1-1];
              if ( cellRaw < 0 )
                cellCode = -cellRaw;
              if ( cellRaw != 0 )
              {
                maxOffset = ( cellRaw > 0 ) ? tileInfo[cellCode][0] : tileInfo[cellCode][1];
                if ( maxOffset > 1 )
                  break;
              }
            }
            if ( maxOffset > 1 )
              break;
          }
        }
        if ( tileInfo[typeCode][4] == 0 )
        {
          if ( originalCode < 0 )
          {
            // A mirrored tile is anchored from its right edge: its frame width is subtracted and
            // its x offset added back, where an unmirrored tile subtracts the offset.
            dx = ( ( tileWidth * ( x - z ) ) / 2 + originX - scrollX ) - game.tileSprites[typeCode].frameW + tileInfo[typeCode][2];
          }
          else
          {
            dx = ( ( tileWidth * ( x - z ) ) / 2 + originX - scrollX ) - tileInfo[typeCode][2];
          }
          dz = ( tileHeight * ( x + z ) / 2 + tileHeight - scrollY ) - tileInfo[typeCode][3];
          if ( originalCode < 0 )
          {
            game.tileSprites[typeCode].drawFrame( g, dx, dz, 0, true );
          }
          else
          {
            game.tileSprites[typeCode].drawFrame( g, dx, dz, 0, false );
          }

          if ( ( game.state == 3 || game.state == 18 ) && game.taskMode )
          {
            int frmId = ( game.frameCounter % 8 < 4 ) ? 0 : 1;
            if ( hasSpecialAt( x, z ) )
              g.drawImage( GameScreen.optionImages[ frmId ], dx + ( game.tileSprites[ typeCode ].width >> 1 ), dz + ( game.tileSprites[typeCode].height >> 1 ), Graphics.VCENTER | Graphics.HCENTER );
          }


          // Extent along x: [0] for unmirrored tiles, [1] for mirrored ones.
          short neighborHeight = ( originalCode > 0 ) ? tileInfo[typeCode][0] : tileInfo[typeCode][1];
          if ( neighborHeight > 1 )
            paintTiles( g, x + ( 1 - neighborHeight ), z + 1, x, z1 );

        }
      }
    }
  }

  /**
   * False outside the grid, on code 55, on the woman's cell, on empty or raised tiles, and on road
   * values other than 0 or 1.
   */
  public final boolean isWalkable( int x, int z )
  {

    if ( x >= rows || z >= cols )
      return false;
    if ( x < 0 || z < 0 )
      return false;

    byte flag = tiles[x][z];
    if ( flag < 0 )
      flag = (byte)(-flag);

    if( flag == 55)
        return false;

    if ( game.womanActor != null && game.womanActor.visible && game.womanActor.tileX == x && game.womanActor.tileY == z )
        return false;
    return ( flag != 0 && tileInfo[flag][4] == 1 && ( road[x][z] == 0 || road[x][z] == 1 ) );
  }

  /**
   * True only away from the border: with rows 5, only x from 1 to 3 passes, and a map with one row
   * or column has no interior.
   */
  public final boolean isInterior( int x, int z )
  {

    if ( x >= ( rows - 1 ) || z >= ( cols -1 ) )
      return false;
    if ( x <= 0 || z <= 0 )
      return false;

    return true;
  }

  /**
   * Format: two ints m and n, then m*n ints kept as their low 16 bits. Any exception is swallowed,
   * which leaves tileInfo null if the header fails and zeros past the entry that failed.
   */
  private final void loadTables( String resourceName )
  {

    try
    {

        InputStream is = getClass().getResourceAsStream( resourceName );
        DataInputStream dis = new DataInputStream( is );
        int m  = dis.readInt();
        int n  = dis.readInt();
        tileInfo = new short[m][n];
        for ( int r = 0; r < m; r++ )
          for( int c = 0; c < n; c++ )
            tileInfo[r][c] = (short) (dis.readInt()&0xFFFF);



        dis.close();
    }
    catch ( Exception ex )
    {
    }
  }

  /**
   * Format: a UTF string and a byte that are skipped, then ints rows, cols, tileWidth and
   * tileHeight, then rows*cols tile bytes in row-major order; returns false on any exception.
   */
  private final boolean loadMap( String resourceName )
  {
    int i = 0;
    int j = 0;
    int ind = 0;

    InputStream is = null;
    DataInputStream dis = null;
    try
    {
      is = getClass().getResourceAsStream( resourceName );
      dis = new DataInputStream( is );
      dis.readUTF();
      dis.readByte();
      rows = dis.readInt();

      cols = dis.readInt();

      tileWidth = dis.readInt();

      tileHeight = dis.readInt();

      tiles = null;
      absTiles = null;
      tiles = new byte[rows][cols];
      absTiles = new byte[rows][cols];
      road = new byte[rows][cols];



      for ( i = 0; i < rows; i++ )
      {
        for ( j = 0; j < cols; j++ )
        {
          tiles[i][j] = dis.readByte();
          absTiles[i][j] = ( tiles[i][j] > 0 ) ? tiles[i][j] : (byte)(-tiles[i][j]);

          // Empty cells, codes of 84 or more, and flat tiles have no footprint to spread.
          if ( absTiles[i][j] <= 0 || absTiles[i][j] >= 84 || tileInfo[absTiles[i][j]][4] == 1 )
            continue;
          // Unmirrored, code c at (5,4) with [0]=3 and [1]=2 fills (4,4), (3,4) and (5,3); a
          // mirrored tile swaps which extent runs along each axis.
          if ( tiles[i][j] > 0 )
          {
            for ( ind = 1; ind < tileInfo[absTiles[i][j]][0]; ind++ )
              absTiles[i-ind][j] = absTiles[i][j];

            for ( ind = 1; ind < tileInfo[absTiles[i][j]][1]; ind++ )
              absTiles[i][j-ind] = absTiles[i][j];
          }
          else
          {
            for ( ind = 1; ind < tileInfo[absTiles[i][j]][1]; ind++ )
              absTiles[i-ind][j] = absTiles[i][j];
            for ( ind = 1; ind < tileInfo[absTiles[i][j]][0]; ind++ )
              absTiles[i][j-ind] = absTiles[i][j];
          }
        }
      }


      dis.close();
      dis = null;
      return true;
    }
    catch ( Exception ex )
    {
      return false;
    }


  }

  /**
   * Ignores cells outside the grid.
   */
  public final void markRoad( int xCell, int zCell )
  {
    if ( xCell >= rows || zCell >= cols )
      return;
    if ( xCell < 0 || zCell < 0 )
      return;
    road[ xCell ][ zCell ] = 1;
  }


}
