/*
 * Runs one play screen of an isometric game. update(), called once per frame, reloads world tables
 * and the stage when flagged, then steps input, blocking flags, enemy behaviour, depth sorting,
 * use-command triggers, damage, death, transitions and doors in that order. draw() renders tiles,
 * doors, pickups, the sorted drawables, the HUD and the transition, or a waiting screen while
 * needsReset or needsLevelInit is set. Entities live in map coordinates posY and posX, which
 * updateScreenOffsets projects to the screen. Triggers write their results back into the per-stage
 * tables, so a stage keeps its state when re-entered. Image sets must be loaded through
 * loadImageSet before the world is drawn.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen
{
  /**
   * Target of every drawing call; drawSprite narrows its clip for each sprite and restores the
   * full screen afterwards.
   */
  public Graphics graphics;
  /**
   * Screen size in pixels, used to cull off-screen sprites, to place the camera anchor and to size
   * the transition overlays.
   */
  private int screenWidth, screenHeight;
  /**
   * While true, the next update makes loadLevel rebuild the stage in stageNumber, and draw shows
   * the waiting screen instead of the world.
   */
  private boolean needsLevelInit = true;
  /**
   * Public so callers can request a fresh start of worldIndex. loadMapFiles then rereads every
   * table, resets the player and inventory and starts at stage 0. It starts true, so the first
   * update loads everything.
   */
  public boolean needsReset = true;
  /**
   * Selects the map resource and the entries of stageCounts and worldStarts, so it must stay
   * within 0..4.
   */
  public byte worldIndex = 0;
  /**
   * Stage that loadLevel builds next. Doors set it from their target data, and a negative value
   * makes updateDoors move to another world instead.
   */
  private byte stageNumber = 0;
  /**
   * Stage whose tables are in use. Every index into mapObjectData, pickupData, doorData and the
   * LookupTables rows goes through it, so writes made by triggers land in the stage being played.
   */
  private byte activeStage = 0;
  /**
   * Facing and position the player gets at the next loadLevel. They come from worldStarts on a
   * reset and from a door's target data when passing through; startX is written to posY and startY
   * to posX.
   */
  private byte startFacing;
  private int startX, startY;
  /**
   * Command for the current frame, set from outside: 2, 4, 6 and 8 turn and walk, 100 stops, and 5
   * is the use command read by updateTriggers and updateDoors. Picking up, opening and unlocking
   * set it back to 100, so later checks in the same frame no longer see the press.
   */
  public byte inputCommand;
  /**
   * Screen offset added to every projected position; clampCamera moves it so the player stays near
   * a fixed screen anchor.
   */
  private int cameraX, cameraY;
  private byte stageVariant;
  /**
   * mapWidth bounds posY and mapHeight bounds posX in resolveWallCollision. cameraMaxX and
   * cameraMaxY set how far clampCamera may scroll.
   */
  private int mapWidth, mapHeight, cameraMaxX, cameraMaxY;
  /**
   * mapType 0..2 picks the house image set, the tile spacing and the projection offset. mapCols
   * and mapRows give the grid size; all three come from stageLayouts.
   */
  private byte mapType, mapCols, mapRows;
  /**
   * Projection offset from updateScreenOffsets; offsetY lifts the grid so its rows land on screen.
   */
  private int offsetX, offsetY;
  /**
   * Shared animation counter that phases the fire particles; updateTransition advances it by 4
   * every third update.
   */
  private byte animFrame;
  private byte animTimer;
  /**
   * Cleared while a transition plays, so applyInput is skipped and the player keeps its last
   * action.
   */
  private boolean allowInput = true;
  /**
   * Death handshake read from outside. updatePlayerState sets restartDelay to 10 when the player
   * becomes inactive and sets restartPending once that delay has counted down.
   */
  public boolean restartPending;
  public byte restartDelay;
  public Animator player;
  /**
   * One Animator per row of the stage's actorTable; its length sets the loop count of every
   * per-actor pass.
   */
  public Animator[] actors;
  /**
   * Filled by loadImageSet, except houseImages and enemyImages, which loadLevel reloads per stage.
   * A slot whose load failed holds null.
   */
  private Image[] playImages;
  private Image[] enemyImages;
  private Image[] itemImages;
  private Image[] houseImages;
  private Image[] articleImages;
  private Image[] doorImages;
  private Image[] shadowImages;
  private Image fireImage;
  private Image uiImage;
  /**
   * Number of shown actors written into drawList this frame. Entries 1..actorCount are actors, and
   * sortDrawables tells them from map objects by this bound.
   */
  private byte actorCount;
  /**
   * Draw data per draw position. fillDrawList fills it in back-to-front order, and drawActors
   * walks it in index order.
   */
  private int[][] drawItems;
  /**
   * Scratch indexes for the order passes in sortDrawables.
   */
  private int sortCursor;
  private int sortPivot;
  /**
   * One row per drawable. Columns 0 and 3..7 belong to the entry at that row, while columns 1 and
   * 2 are rewritten by position after sorting, so row k then says which entity is drawn k-th.
   */
  private int[][] drawList;
  /**
   * drawCount is the number of drawList rows in use this frame; triggerCount counts the map
   * objects among them.
   */
  private byte triggerCount, drawCount;
  private int[][] scratchTable;
  
  /**
   * Columns 13 to 20 hold per-type data. For types 13 to 15, 18 is the height above ground
   * (negative while up), 19 the fall state (0 waiting, 1 falling, 2 landed) and 20 the step into
   * fallOffsets. Column 14 says what column 15 links to: 1 another map object, 2 a pickup. Type 17
   * keeps 14 at 3 while it waits for items and uses 16 minus 2 as the bits of the placed items.
   */
  private int[][] mapObjects; // {0:active, 1:type, 2-3:map position, 4-5:screen position, 6:flip, 7-8:sprite size, 9-12:collision size, ...}
  /**
   * Number of inventory slots up to the last filled one, recounted every frame by
   * updateTransition; capacity is five.
   */
  private byte heldCount;
  /**
   * Five inventory slots, with -1 meaning empty. Values 0..2 are items placed into type 17 objects
   * and 3..7 are keys. loadMapFiles empties every slot on a reset.
   */
  private int[] heldItems = {0, 1, 2, 7, 5};

  
  /**
   * Per-stage door rows copied from doorData; loadLevel lists the columns. State 0 lets the player
   * pass, 1 needs a key, and drawDoors skips a negative state.
   */
  private int[][] doors;

  /**
   * Frames of varying size: rows 0..19 belong to type 0 actors and rows 20..24 to type 4, which
   * attributeOf reaches as 20 + currentFrame. rx and ry place the frame's top left relative to the
   * projected foot point.
   */
  private final short[][] spriteFrames = // {sx, sy, w, h, rx, ry}
  {
    {0, 0, 48, 87, -24, -76},
    {48, 0, 25, 87, -12, -76},
    {74, 0, 35, 87, -16, -76},
    {110, 0, 25, 87, -11, -76},
    {136, 0, 29, 87, -12, -76},
    {165, 0, 21, 87, -10, -76},
    {187, 0, 44, 87, -21, -76},
    {232, 0, 27, 87, -12, -76},
    {260, 0, 32, 87, -14, -76},
    {292, 0, 32, 87, -17, -76},
    {325, 0, 35, 87, -18, -76},
    {360, 0, 36, 87, -18, -76},
    {396, 0, 38, 87, -19, -76},
    {435, 0, 37, 87, -16, -76},
    {472, 0, 28, 87, -12, -76},
    {500, 0, 24, 87, -12, -76},
    {525, 0, 19, 87, -8, -76},
    {545, 0, 18, 87, -8, -76},
    {564, 0, 21, 87, -10, -76},
    {585, 0, 28, 87, -14, -76},
    {0, 0, 25, 28, -21, -28},
    {25, 0, 16, 28, -13, -28},
    {41, 0, 11, 28, -5, -28},
    {52, 0, 18, 28, -4, -28},
    {70, 0, 25, 28, -4, -28}
  };
  
  /**
   * One row per actor type 0..4, indexed by Animator.type in loadLevel.
   */
  private static final byte[][] actorStats = // {frameDelay, speed, frame width, frame height, collision size along posY, along posX, draw offset x, draw offset y}
  {
    {2, 2, 48, 87, 16, 16, -24, -78},
    {6, 1, 36, 68, 16, 16, -18, -64},
    {1, 8, 32, 32, 12, 12, -16, -80},
    {1, 12, 56, 64, 18, 12, -26, -50},
    {3, 0, 0, 0, 16, 8, 0, 0},
  };
  
  private static final byte[][] shadowOffsets =
  {
    {32, 64, -18, -54},
    {29, 60, -14, -60},
    {22, 43, -11, -36},
    {56, 78, -31, -60},
    {17, 22, -9, -22},
    {37, 16, -21, -13},
    {37, 36, -18, -28},
    {26, 47, -22, -47},
    {39, 80, -19, -71},
    {48, 66, -26, -52},
    {50, 69, -26, -68},
    {54, 89, -24, -73},
    {24, 9, -12, -5},
  };

  /**
   * Indexed by door type, as are doorReach and doorImages, so all three must cover the same types.
   */
  private static final short[][] doorSprites = // {1:w, 2:h, 3:rx, 4:ry}
  {
    {54, 89, -27, -73},
    {90, 133, -45, -106},
    {56, 102, -28, -85},
    {96, 144, -46, -110},
    {47, 79, -24, -70},
  };
  
  /**
   * Indexed by pickup type 0..9 and by held item value; drawPickups, drawHud and drawActors use it
   * to size and place article images.
   */
  private static final byte[][] pickupSprites = // {1:w, 2:h, 3:rx, 4:ry}
  {
    {24, 24, -12, -14},
    {24, 24, -12, -14},
    {24, 24, -12, -14},
    {28, 16, -18, -10},
    {25, 16, -18, -11},
    {22, 16, -15, -11},
    {22, 16, -15, -11},
    {25, 16, -17, -11},
    {18, 14, -9, -7},
    {28, 21, -14, -11},
  };
  
  /**
   * Indexed by map object type 0..24. loadLevel copies the sprite size and, swapped by flip, the
   * collision size into mapObjects. Rows 23 and 24 have no collision, and their sizes match the
   * lid images that drawActors puts on type 22.
   */
  private static final byte[][] tileSprites = // {w, h, collision w, collision h, draw offset x, draw offset y}
  {
    {53, 59, 20, 32, -25, -46},
    {58, 55, 20, 36, -29, -41},
    {117, 102, 26, 84, -57, -75},
    {118, 92, 26, 82, -58, -65},
    {53, 40, 20, 30, -21, -28},
    {48, 48, 32, 20, -24, -32},
    {41, 43, 32, 14, -17, -31},
    {34, 48, 16, 16, -17, -38},
    {33, 56, 16, 16, -15, -46},
    {64, 112, 46, 16, -31, -92},
    {52, 70, 38, 16, -25, -55},
    {53, 117, 36, 16, -25, -101},
    {119, 90, 40, 80, -58, -62},
    {48, 32, 28, 32, -24, -18},
    {48, 42, 30, 20, -24, -28},
    {70, 48, 42, 32, -33, -30},
    {32, 63, 16, 14, -16, -54},
    {67, 68, 44, 16, -32, -50},
    {36, 110, 18, 20, -17, -98},
    {32, 34, 20, 20, -16, -28},
    {32, 33, 20, 20, -16, -24},
    {27, 52, 14, 14, -13, -46},
    {46, 43, 22, 26, -23, -29},
    {46, 28, 0, 0, 0, 0},
    {30, 38, 0, 0, 0, 0},
  };
  

  /**
   * Per-stage tables read by loadMapFiles, indexed [stage][row][column]. loadLevel copies them
   * into mutable arrays, and triggers write results back here. A stage therefore keeps opened type
   * 22 objects, unlocked doors and taken pickups until the next reset.
   */
  private short[][][] mapObjectData;
  private short[][][] pickupData;
  private short[][][] doorData;

  /**
   * The index must stay below 9, so a falling object must start at height -288 or above, the sum
   * of all steps. From -60, five steps give -56, -49, -37, -18 and 10, where it lands.
   */
  private static final byte[] fallOffsets = {4, 7, 12, 19, 28, 33, 46, 61, 78}; // fall step per frame
  private byte[] transitionState = new byte[6];  // {0:active, 1:type, 2:step, 3:delay, 4:size, 5:direction}
  /**
   * Bar heights for transition type 0. drawTransition reads the first screenHeight / 12 + 1 of
   * them, so the 30 entries cover screens up to 359 pixels high.
   */
  private short[] transitionBars = new short[30];
  
  /**
   * Large bold font for the stage title line and small font for the bottom line of the waiting
   * screen.
   */
  private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  /**
   * Source for enemy decisions and the transition type. nextInt() may be negative, so its
   * remainders range below zero unless Math.abs is applied.
   */
  private Random random = new Random();
  
  /**
   * Loop counters and draw scratch shared by all methods. A method that called another one inside
   * its own loop would have its counter overwritten, so helpers that use them are only called
   * between loops.
   */
  private int innerIndex;
  private int drawIndex;
  private int loopCount;
  private int drawX;
  private int drawY;
  private int drawW;
  private int drawH;
  private int loopIndex;

  private static final byte[] doorReach = {10, 20, 10, 20, 8}; // trigger reach per door type
  /**
   * Byte position in the map file where the next table starts. loadMapFiles resets it to 0, and
   * each loadShortTable call advances it past what it read.
   */
  private int resourceOffset;
  
  
  /**
   * Indexed by worldIndex. Every table read from a world's file has this many per-stage entries,
   * so stage numbers must stay below it.
   */
  private int[] stageCounts = {25, 19, 20, 11, 11}; // number of tables per map file
  /**
   * World 1, for example, starts facing 1 at startX 84 and startY 68.
   */
  private int[] worldStarts = { 1, 88, 72, 1, 84, 68, 1, 52, 44, 1, 152, 84, 1, 156, 100 }; // {facing, x, y, ...}
  /**
   * One flag per actor type, so each enemy image loads once per stage; releaseLevel clears the
   * flags together with enemyImages.
   */
  private byte[] enemyImageLoaded = {0, 0, 0, 0, 0, 0};
  /**
   * Per-stage pickup rows copied from pickupData; loadLevel lists the columns.
   */
  private int[][] pickups;
  
  /**
   * Builds a default player only. All stage data waits for the first update, since needsReset and
   * needsLevelInit start true, and loadMapFiles then replaces this player with a fresh one set up
   * the same way.
   */
  public GameScreen(int screenWidth, int screenHeight, Graphics graphics)
  {
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.graphics = graphics;
    
    player = new Animator();
    player.loadFrameSet(0);
    player.frameDelay = 1;
    player.maxEnergy = 24;
    player.energy = player.maxEnergy;
    player.speed = 4;
    player.frameWidth = 34;
    player.frameHeight = 63;
    // frameWidth and frameHeight are the 34 by 63 frame that drawActors draws.
    player.collisionSizeY = 18;
    player.collisionSizeX = 18;
    player.footprintSizeY = 18;
    player.footprintSizeX = 18;
    // Default start facing and position, overwritten from worldStarts on the first reset.
    startFacing = 1;
    startX = 120;
    startY = 40;
    
    needsLevelInit = true;
    needsReset = true;
  }
  
  /**
   * Clears to black, then draws the world in layers only when both load flags are clear: floor and
   * back doors, sorted drawables, front doors, HUD, and the transition overlay on top. Otherwise
   * it shows the waiting screen.
   */
  public void draw()
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    if ((needsLevelInit == false) && (needsReset == false))
    {
      drawWorld();
      drawActors();
      drawDoors(1);
      drawHud();
      drawTransition();
    }
    else
    {
      if (needsReset)
      {
        graphics.setFont(titleFont);
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        graphics.setColor(0x00ffffff);
        graphics.drawString("", screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
        // Shows stageNumber as a 1-based number, so stage 0 reads as 1.
        graphics.drawString("\u7b2c " + (stageNumber + 1) + " \u5173", screenWidth >> 1, 70, Graphics.TOP | Graphics.HCENTER);
      }
      
      graphics.setFont(smallFont);
      
      // Clears only when no title was drawn above, so the title stays over the loading text.
      if (!needsReset)
      {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      
      // The green bottom line sits just below five sixths of the screen height, anchored by its
      // bottom edge.
      graphics.setColor(0x0000ff00);
      graphics.drawString("\u52A0\u8F7D\u4E2D...", screenWidth >> 1, (screenHeight * 5 / 6) + 5, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }
  
  /**
   * Runs one frame, and the order matters. Tables load before the stage is built from them. Input
   * sets frameSet before resolveWallCollision tests blocking against it. sortDrawables projects
   * the positions the draw pass uses. Triggers see the use command before updateDoors, and
   * updateDoors runs last, so a door taken this frame rebuilds the stage at the start of the next.
   */
  public void update()
  {
    loadMapFiles();
    loadLevel();
    
    if (allowInput) applyInput();
    resolveWallCollision();
    updateEnemyAi();
    updateSprites();
    sortDrawables();
    updateTriggers();
    checkCollisions();
    updatePlayerState();
    updateTransition();
    updateDoors();
  }
  
  /**
   * 2 gives frameSet 0, 8 gives 1, 4 gives 2 and 6 gives 3, each with action 1. 100 stops the
   * player (action 0). Any other command, including 5 and -1, leaves both unchanged.
   */
  private void applyInput()
  {
    // A dead or inactive player ignores commands and keeps its current action and frameSet.
    if ((player.active == false) || (player.finished)) inputCommand = -1;
    
    switch (inputCommand)
    {
      case 2:
        player.frameSet = 0;
        player.action = 1;
      break;
      
      case 4:
        player.frameSet = 2;
        player.action = 1;
      break;
      
      case 6:
        player.frameSet = 3;
        player.action = 1;
      break;
      
      case 8:
        player.frameSet = 1;
        player.action = 1;
      break;
      
      case 100:
        player.action = 0;
      break;
    }

    // direction follows frameSet every frame, including frames with no new command.
    player.direction = player.frameSet;
  }
    
  /**
   * Keeps the player at the anchor, half the screen width across and two thirds of the height
   * down, by shifting the camera by the difference and putting the player's screen position back
   * on the anchor. The shift is skipped at the start edge (camera at 0 with the player short of
   * the anchor) and at the far edge (camera at screen size minus cameraMaxX or cameraMaxY with the
   * player past it). With width 240 and scrollX 150 mid-map, cameraX drops by 30 and scrollX
   * becomes 120.
   */
  private void clampCamera()
  {
    if ((cameraX < 0) || (player.scrollX > (screenWidth / 2)))
    {
      if ((cameraX > screenWidth - cameraMaxX) || (player.scrollX < (screenWidth / 2)))
      {
        cameraX -= (player.scrollX - (screenWidth / 2));
        player.scrollX = (screenWidth / 2);
      }
    }

    if ((cameraY < 0) || (player.scrollY > ((screenHeight * 2) / 3)))
    {
      if ((cameraY > screenHeight - cameraMaxY) || (player.scrollY < ((screenHeight * 2) / 3)))
      {
        cameraY -= (player.scrollY - ((screenHeight * 2) / 3));
        player.scrollY = ((screenHeight * 2) / 3);
      }
    }
  }
  
  /**
   * Passes each Animator its current action so it can switch to the matching sequence; it runs
   * after the AI has set this frame's actions.
   */
  private void updateSprites()
  {
    player.requestSequence(player.action);
    loopCount = actors.length;

    for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
    {
      actors[loopIndex].requestSequence(actors[loopIndex].action);
    }
  }
  
  /**
   * Builds the stage in stageNumber when needsLevelInit is set. It copies the map object, pickup,
   * door and actor rows into mutable arrays, loads the house and enemy images, sizes the map and
   * camera range from the grid, and places the player. Clearing needsLevelInit last lets draw
   * leave the waiting screen.
   */
  private void loadLevel()
  {
    if (needsLevelInit)
    {
      // Drops the previous stage's arrays and images first, so memory is freed before the new ones
      // are allocated.
      releaseLevel();

      activeStage = stageNumber;
      stageVariant = 2;

      cameraX = 0;
      cameraY = 0;

      // Each stageLayouts row holds mapType, column count and row count for one stage.
      mapType = LookupTables.stageLayouts[activeStage][0];
      mapCols = LookupTables.stageLayouts[activeStage][1];
      mapRows = LookupTables.stageLayouts[activeStage][2];

      enemyImages = new Image[5];
      houseImages = new Image[3];

      loopCount = houseImages.length;

      for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
      {
        // House images 0 and 1 are the two wall strips and 2 is the floor tile, as drawTiles uses
        // them. A mapType outside 0..2 leaves all three null.
        if (mapType == 0) houseImages[loopIndex] = loadImage("/woodhouse" + loopIndex + ".png");
        else if (mapType ==1) houseImages[loopIndex] = loadImage("/brickhouse" + loopIndex + ".png");
        else if (mapType ==2) houseImages[loopIndex] = loadImage("/stonehouse" + loopIndex + ".png");
      }

      // 22 columns per object. The copy below maps data columns 0..9 onto live columns 1, 2, 3, 6
      // and 13 to 18, the mapping updateTriggers relies on when it writes back.
      mapObjects = new int[mapObjectData[activeStage].length][22];
      loopCount = mapObjects.length;

      for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
      {
        mapObjects[loopIndex][0] = 1;
        mapObjects[loopIndex][1] = mapObjectData[activeStage][loopIndex][0];
        mapObjects[loopIndex][2] = mapObjectData[activeStage][loopIndex][1];
        mapObjects[loopIndex][3] = mapObjectData[activeStage][loopIndex][2];
        mapObjects[loopIndex][4] = 0;
        mapObjects[loopIndex][5] = 0;
        mapObjects[loopIndex][6] = mapObjectData[activeStage][loopIndex][3];
        // The sprite size comes from the object's type row in tileSprites, so the stored type must
        // be 0..24.
        mapObjects[loopIndex][7] = tileSprites[mapObjects[loopIndex][1]][0];
        mapObjects[loopIndex][8] = tileSprites[mapObjects[loopIndex][1]][1];
        // A nonzero flip swaps the collision sizes. Type 0 (collision 20 by 32) gets 20 along posY
        // and 32 along posX unflipped, and 32 and 20 when flipped. Columns 11 and 12 repeat 9 and
        // 10 for the depth sort.
        mapObjects[loopIndex][9] = (mapObjects[loopIndex][6] == 0) ? tileSprites[mapObjects[loopIndex][1]][2] : tileSprites[mapObjects[loopIndex][1]][3];
        mapObjects[loopIndex][10] = (mapObjects[loopIndex][6] == 0) ? tileSprites[mapObjects[loopIndex][1]][3] : tileSprites[mapObjects[loopIndex][1]][2];
        mapObjects[loopIndex][11] = (mapObjects[loopIndex][6] == 0) ? tileSprites[mapObjects[loopIndex][1]][2] : tileSprites[mapObjects[loopIndex][1]][3];
        mapObjects[loopIndex][12] = (mapObjects[loopIndex][6] == 0) ? tileSprites[mapObjects[loopIndex][1]][3] : tileSprites[mapObjects[loopIndex][1]][2];
        mapObjects[loopIndex][13] = mapObjectData[activeStage][loopIndex][4];
        mapObjects[loopIndex][14] = mapObjectData[activeStage][loopIndex][5];
        mapObjects[loopIndex][15] = mapObjectData[activeStage][loopIndex][6];
        mapObjects[loopIndex][16] = mapObjectData[activeStage][loopIndex][7];
        mapObjects[loopIndex][17] = mapObjectData[activeStage][loopIndex][8];
        mapObjects[loopIndex][18] = mapObjectData[activeStage][loopIndex][9];
        // A type 22 object starts open or closed from column 18 of its data row, which is where
        // updateTriggers stores the opened state.
        mapObjects[loopIndex][19] = (mapObjects[loopIndex][1] == 22) ? mapObjects[loopIndex][18] : 0;
        mapObjects[loopIndex][20] = 0;

        mapObjects[loopIndex][21] = 0;

        // Falling types at height 0 start landed, so they block at once and never fall.
        if (((mapObjects[loopIndex][1] == 13) || (mapObjects[loopIndex][1] == 14) || (mapObjects[loopIndex][1] == 15)) && (mapObjects[loopIndex][18] == 0)) mapObjects[loopIndex][19] = 2;
      }

      pickups = new int[pickupData[activeStage].length][10]; // {0:type, 1:collected, 2-3:map position, 4-5:screen position, 6:flip, 7:hidden, 8:offset y}
      // Pickup data columns 4 to 6 go to live columns 6 to 8, leaving 4 and 5 for the screen
      // position.
      loopCount = pickups.length;

      for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
      {
        pickups[loopIndex][0] = pickupData[activeStage][loopIndex][0];
        pickups[loopIndex][1] = pickupData[activeStage][loopIndex][1];
        pickups[loopIndex][2] = pickupData[activeStage][loopIndex][2];
        pickups[loopIndex][3] = pickupData[activeStage][loopIndex][3];
        pickups[loopIndex][4] = 0;
        pickups[loopIndex][5] = 0;
        pickups[loopIndex][6] = pickupData[activeStage][loopIndex][4];
        pickups[loopIndex][7] = pickupData[activeStage][loopIndex][5];
        pickups[loopIndex][8] = pickupData[activeStage][loopIndex][6];
        pickups[loopIndex][9] = 0;
      }

      doors = new int[doorData[activeStage].length][12]; // {0:state, 1:type, 2:key, 3:orientation, 4-5:map position, 6-7:screen position, 8-11:target stage data}
      loopCount = doors.length;

      for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
      {
        doors[loopIndex][0] = doorData[activeStage][loopIndex][0];
        doors[loopIndex][1] = doorData[activeStage][loopIndex][1];
        doors[loopIndex][2] = doorData[activeStage][loopIndex][2];
        doors[loopIndex][3] = doorData[activeStage][loopIndex][3];
        doors[loopIndex][4] = doorData[activeStage][loopIndex][4];
        doors[loopIndex][5] = doorData[activeStage][loopIndex][5];
        doors[loopIndex][6] = 0;
        doors[loopIndex][7] = 0;
        doors[loopIndex][8] = doorData[activeStage][loopIndex][6];
        doors[loopIndex][9] = doorData[activeStage][loopIndex][7];
        doors[loopIndex][10] = doorData[activeStage][loopIndex][8];
        doors[loopIndex][11] = doorData[activeStage][loopIndex][9];
      }

      // One actor per row of actorTable: 0 type, 1 starting direction, 2-3 start posY and posX,
      // 4-5 bounds. The type indexes actorStats, enemyImages and enemyImageLoaded, so it must be 0
      // to 4.
      actors = new Animator[LookupTables.actorTable[activeStage].length];
      loopCount = actors.length;

      for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
      {
        actors[loopIndex] = new Animator();
        actors[loopIndex].type = (byte) LookupTables.actorTable[activeStage][loopIndex][0];
        // Actor frame sets start at 1 because set 0 is the player's.
        actors[loopIndex].loadFrameSet(1 + LookupTables.actorTable[activeStage][loopIndex][0]);
        actors[loopIndex].maxEnergy = 12;
        actors[loopIndex].frameDelay = actorStats[actors[loopIndex].type][0];
        actors[loopIndex].speed = actorStats[actors[loopIndex].type][1];
        actors[loopIndex].frameSet = (byte) LookupTables.actorTable[activeStage][loopIndex][1];
        actors[loopIndex].direction = actors[loopIndex].frameSet;
        actors[loopIndex].posY = LookupTables.actorTable[activeStage][loopIndex][2];
        actors[loopIndex].posX = LookupTables.actorTable[activeStage][loopIndex][3];
        // Type 2 returns to its start when it respawns, and type 3 patrols between start and bound.
        actors[loopIndex].startPosY = LookupTables.actorTable[activeStage][loopIndex][2];
        actors[loopIndex].startPosX = LookupTables.actorTable[activeStage][loopIndex][3];
        actors[loopIndex].boundPosY = LookupTables.actorTable[activeStage][loopIndex][4];
        actors[loopIndex].boundPosX = LookupTables.actorTable[activeStage][loopIndex][5];
        // From here the fields hold actorStats columns, which attributeOf and the collision checks
        // read.
        actors[loopIndex].frameWidth = actorStats[actors[loopIndex].type][2];
        actors[loopIndex].frameHeight = actorStats[actors[loopIndex].type][3];
        actors[loopIndex].collisionSizeY = actorStats[actors[loopIndex].type][4];
        actors[loopIndex].collisionSizeX = actorStats[actors[loopIndex].type][5];
        actors[loopIndex].footprintSizeY = actorStats[actors[loopIndex].type][4];
        actors[loopIndex].footprintSizeX = actorStats[actors[loopIndex].type][5];
        actors[loopIndex].drawOffsetX = actorStats[actors[loopIndex].type][6];
        actors[loopIndex].drawOffsetY = actorStats[actors[loopIndex].type][7];

        // Loads each enemy type's image once per stage; enemyImages has five slots, one per type.
        if (enemyImageLoaded[(actors[loopIndex].type)] == 0)
        {
          enemyImages[(actors[loopIndex].type)] = loadImage("/enemy" + actors[loopIndex].type + ".png");
          enemyImageLoaded[(actors[loopIndex].type)] = 1;
        }
      }

      // Sizes per tile differ by house set. With mapType 0 and a 4 by 3 grid: mapWidth 308,
      // mapHeight 231, cameraMaxX (4 + 3) * 78 = 546 and cameraMaxY 7 * 39 + 125 = 398.
      switch (mapType)
      {
        case 0:
          mapWidth = mapCols * 77;
          mapHeight = mapRows * 77;
          cameraMaxX = (mapCols * 78) + (mapRows * 78);
          cameraMaxY = (mapCols * 39) + (mapRows * 39) + 125;
        break;

        case 1:
          mapWidth = mapCols * 81;
          mapHeight = mapRows * 81;
          cameraMaxX = (mapCols * 82) + (mapRows * 82);
          cameraMaxY = (mapCols * 41) + (mapRows * 41) + 126;
        break;

        case 2:
          mapWidth = mapCols * 82;
          mapHeight = mapRows * 82;
          cameraMaxX = (mapCols * 83) + (mapRows * 83);
          cameraMaxY = (mapCols * 42) + (mapRows * 42) + 123;
        break;
      }

      // startX goes into posY and startY into posX, the order in which updateDoors and
      // loadMapFiles fill them.
      player.frameSet = startFacing;
      player.posY = startX;
      player.posX = startY;
      // A new stage clears any blink from a hit taken before leaving.
      player.blinkTimer = 0;
      player.shown = true;

      drawList = new int[24][8]; // {0:order, 1:index, 2:kind, 3:entityIndex, 4-7:footprint}
      drawItems = new int[24][14]; // {1:type, 2:subtype, 3:index, 4:sequenceIndex, 5:frameIndex, 6:frameTimer, 7:currentFrame, 8:scrollX, 9:scrollY, 10:rx, 11:ry, 12:width, 13:height, 14:flipped}

      // The recount in updateTransition restores heldCount from heldItems every frame.
      heldCount = 0;
      needsLevelInit = false;
    }
  }
  
  /**
   * Runs only when needsReset is set. It reads every table of worldIndex's map file, replaces the
   * player with a fresh one at full energy, takes the world's start from worldStarts, empties the
   * inventory and starts a transition. It then clears needsReset and sets needsLevelInit, so
   * loadLevel builds stage 0 in the same update.
   */
  private void loadMapFiles()
  {
    if (needsReset)
    {
      // Old tables are dropped before reading, so both sets are never held at once.
      mapObjectData = null;
      pickupData = null;
      doorData = null;

      LookupTables.actorTable = null;
      LookupTables.shortTableB = null;
      LookupTables.stageLayouts = null;

      // Table reads start at the beginning of the file, and the stage restarts at 0.
      resourceOffset = 0;
      stageNumber = 0;
      // Clears any pending command so nothing carries into the new world.
      inputCommand = 100;

      chooseTransition();

      // all tables are read one after another from the same file
      mapObjectData = loadShortTable("map" + worldIndex + ".txt", stageCounts[worldIndex], 10);
      pickupData = loadShortTable("map" + worldIndex + ".txt", stageCounts[worldIndex], 7);
      doorData = loadShortTable("map" + worldIndex + ".txt", stageCounts[worldIndex], 10);

      LookupTables.actorTable = loadShortTable("map" + worldIndex + ".txt", stageCounts[worldIndex], 6);
      LookupTables.shortTableB = loadShortTable("map" + worldIndex + ".txt", stageCounts[worldIndex], 4);
      LookupTables.stageLayouts = loadByteTable("map" + worldIndex + ".txt", stageCounts[worldIndex], 3);

      player = new Animator();
      player.loadFrameSet(0);
      player.frameDelay = 1;
      player.maxEnergy = 24;
      player.energy = player.maxEnergy;
      player.speed = 4;
      player.frameWidth = 34;
      player.frameHeight = 63;
      player.collisionSizeY = 18;
      player.collisionSizeX = 18;
      player.footprintSizeY = 18;
      player.footprintSizeX = 18;

      // Three entries per world: facing, startX, startY.
      startFacing = (byte) worldStarts[worldIndex * 3];
      startX = worldStarts[worldIndex * 3 + 1];
      startY = worldStarts[worldIndex * 3 + 2];

      for (int index = 0; index < heldItems.length; ++index) heldItems[index] = -1;

      // Asks for garbage collection and yields after the large reload.
      System.gc();
      Thread.yield();

      needsLevelInit = true;
      needsReset = false;
    }
  }
  
  /**
   * Starts a transition: active, step 0, direction 0, with a random type. Every type waits 5
   * updates before it starts animating.
   */
  private void chooseTransition()
  {
    transitionState[0] = 1;
    // nextInt() % 2 is -1, 0 or 1, so the type is 1, 2 or 3.
    transitionState[1] = (byte) ((random.nextInt() % 2) + 2);
    transitionState[2] = 0;
    transitionState[5] = 0;

    switch (transitionState[1])
    {
      case 0:
        transitionState[3] = 5;
        loopCount = transitionBars.length;

        for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
        {
          transitionBars[loopIndex] = (byte) (screenHeight / 16);
        }
      break;

      case 1:
        transitionState[3] = 5;
        // Type 1 starts with squares of 24, one full grid cell each. Type 3 starts with 92-degree
        // arcs, so four of them overlap and cover the whole circle.
        transitionState[4] = 24;
      break;

      case 2:
        transitionState[3] = 5;
      break;

      case 3:
        transitionState[3] = 5;
        transitionState[4] = 92;
      break;
    }
  }
  
  /**
   * Drops every per-stage array and the house and enemy images. It also clears the loaded flags,
   * so loadLevel reloads enemy images into its new array instead of skipping them.
   */
  private void releaseLevel()
  {
    actors = null;
    drawItems = null;
    drawList = null;

    mapObjects = null;
    scratchTable = null;
    pickups = null;
    doors = null;

    houseImages = null;
    enemyImages = null;

    for (int index = 0; index < enemyImageLoaded.length; ++index) enemyImageLoaded[index] = 0;

    System.gc();
    Thread.yield();
  }
  
  /**
   * Each type picks a new behaviour when its countdown reaches 0 or below.
   */
  private void updateEnemyAi()
  {
    loopCount = actors.length;

    for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
    {
      switch (actors[loopIndex].type)
      {
        // Type 0 keeps its state in cooldown. On expiry a roll of 0..59 decides: below 5 it stands
        // still for 10..19 frames, below 48 it walks for 40..69 frames, otherwise it enters state
        // 2 for 40 frames.
        case 0:
          if (actors[loopIndex].countdown <= 0)
          {
            actors[loopIndex].roll = (byte) Math.abs(random.nextInt() % 60);

            if (actors[loopIndex].roll < 5)
            {
              actors[loopIndex].cooldown = 0;
              actors[loopIndex].frameSet = (byte) Math.abs(random.nextInt() % 4);
              actors[loopIndex].countdown = (byte) (10 + Math.abs(random.nextInt() % 10));
            }
            else if (actors[loopIndex].roll < 48)
            {
              actors[loopIndex].cooldown = 1;
              actors[loopIndex].frameSet = (byte) Math.abs(random.nextInt() % 4);
              actors[loopIndex].countdown = (byte) (40 + Math.abs(random.nextInt() % 30));
            }
            else
            {
              actors[loopIndex].cooldown = 2;
              // State 2 only faces frameSet 1 or 2: facings 1 and 3 become 1, and 0 and 2 become
              // 2.
              if (actors[loopIndex].frameSet == 1) actors[loopIndex].frameSet = 1;
              else if (actors[loopIndex].frameSet == 3) actors[loopIndex].frameSet = 1;
              else
              {
                actors[loopIndex].frameSet = 2;
              }

              actors[loopIndex].countdown = 40;
            }
          }

          if (actors[loopIndex].cooldown == 0)
          {
            actors[loopIndex].frameDelay = 2;
            actors[loopIndex].action = 0;
          }
          else if (actors[loopIndex].cooldown == 1)
          {
            actors[loopIndex].frameDelay = 2;
            actors[loopIndex].action = 1;

            // While walking it picks a new random facing whenever countdown is a multiple of 20.
            if (actors[loopIndex].countdown % 20 == 0) actors[loopIndex].frameSet = (byte) Math.abs(random.nextInt() % 4);

            // turn away from blocked directions
            switch (actors[loopIndex].frameSet)
            {
              case 0:
                if (!actors[loopIndex].leftEnabled) actors[loopIndex].frameSet = (byte) (actors[loopIndex].upEnabled ? 2 : 3);
              break;

              case 1:
                if (!actors[loopIndex].rightEnabled) actors[loopIndex].frameSet = (byte) (actors[loopIndex].downEnabled ? 3 : 2);
              break;

              case 2:
                if (!actors[loopIndex].upEnabled) actors[loopIndex].frameSet = (byte) (actors[loopIndex].leftEnabled ? 0 : 1);
              break;

              case 3:
                if (!actors[loopIndex].downEnabled) actors[loopIndex].frameSet = (byte) (actors[loopIndex].rightEnabled ? 1 : 0);
              break;
            }

            actors[loopIndex].direction = actors[loopIndex].frameSet;
          }
          else if (actors[loopIndex].cooldown == 2)
          {
            actors[loopIndex].frameDelay = 1;

            // Starting from 40, action is 2 at countdown 40 and 39, 3 from 38 down to 10, and 4 for
            // the last frames.
            if (actors[loopIndex].countdown >= 39)
            {
              actors[loopIndex].action = 2;
            }
            else if (actors[loopIndex].countdown >= 10)
            {
              actors[loopIndex].action = 3;
            }
            else
            {
              actors[loopIndex].action = 4;
            }
          }
        break;

        // Type 1 always has action 1. On expiry it turns to a random facing with a countdown of
        // 40..59.
        case 1:
          actors[loopIndex].action = 1;

          if (actors[loopIndex].countdown <= 0)
          {
            actors[loopIndex].frameSet = (byte) Math.abs(random.nextInt() % 4);
            actors[loopIndex].countdown = (byte) (40 + Math.abs(random.nextInt() % 20));
          }

          // Every 40 ticks it rerolls speed. A first roll of 50..59 stops it; otherwise a second,
          // separate roll of 0..10 gives 2 and anything else gives 1.
          if (actors[loopIndex].countdown % 40 == 0)
          {
            if (Math.abs(random.nextInt() % 60) >= 50) actors[loopIndex].speed = 0;
            else if (Math.abs(random.nextInt() % 60) <= 10) actors[loopIndex].speed = 2;
              else
            {
              actors[loopIndex].speed = 1;
            }
          }

          // Facing a blocked side, it stops and shortens countdown to 0..9, so it soon picks a new
          // facing.
          if ((actors[loopIndex].frameSet == 0) && (!actors[loopIndex].leftEnabled))
          {
            actors[loopIndex].countdown = (byte) Math.abs(random.nextInt() % 10);
            actors[loopIndex].speed = 0;
          }
          else if ((actors[loopIndex].frameSet == 1) && (!actors[loopIndex].rightEnabled))
          {
            actors[loopIndex].countdown = (byte) Math.abs(random.nextInt() % 10);
            actors[loopIndex].speed = 0;
          }
          else if ((actors[loopIndex].frameSet == 2) && (!actors[loopIndex].upEnabled))
          {
            actors[loopIndex].countdown = (byte) Math.abs(random.nextInt() % 10);
            actors[loopIndex].speed = 0;
          }
          else if ((actors[loopIndex].frameSet == 3) && (!actors[loopIndex].downEnabled))
          {
            actors[loopIndex].countdown = (byte) Math.abs(random.nextInt() % 10);
            actors[loopIndex].speed = 0;
          }

          actors[loopIndex].direction = actors[loopIndex].frameSet;
        break;

        // Type 2 runs across the map and respawns at its start when countdown runs out. The new
        // countdown is long enough for one crossing plus 5..10 frames.
        case 2:
          actors[loopIndex].action = 1;

          if (actors[loopIndex].countdown <= 0)
          {
            // Facing 2 uses mapWidth (the posY bound) and facing 1 uses mapHeight. With mapWidth
            // 308 and speed 8 from actorStats, 38 + 5..10 gives 43..48. The sum must stay at most
            // 127 to fit the byte countdown.
            if (actors[loopIndex].frameSet == 2) actors[loopIndex].countdown = (byte) ((mapWidth / actors[loopIndex].speed) + 5 + Math.abs(random.nextInt() % 6));
            if (actors[loopIndex].frameSet == 1) actors[loopIndex].countdown = (byte) ((mapHeight / actors[loopIndex].speed) + 5 + Math.abs(random.nextInt() % 6));

            actors[loopIndex].posY = actors[loopIndex].startPosY;
            actors[loopIndex].posX = actors[loopIndex].startPosX;
            actors[loopIndex].shown = true;
          }

          // It is hidden for its last frames before respawning, and buildDrawList leaves hidden
          // actors out.
          if (actors[loopIndex].countdown <= 3) actors[loopIndex].shown = false;
        break;

        // Type 3 patrols, with flipped true meaning walking. On expiry it reverses direction,
        // walks until it passes its start (directions 0 and 2) or its bound (1 and 3), then pauses
        // 8 frames. The pause ends in this expiry branch, which reverses direction again.
        case 3:
          if (actors[loopIndex].countdown <= 0)
          {
            actors[loopIndex].countdown = 50;
            actors[loopIndex].flipped = true;

            if (actors[loopIndex].direction == 0) actors[loopIndex].direction = 1;
            else if (actors[loopIndex].direction == 1) actors[loopIndex].direction = 0;

            if (actors[loopIndex].direction == 2) actors[loopIndex].direction = 3;
            else if (actors[loopIndex].direction == 3) actors[loopIndex].direction = 2;
          }
          else if (actors[loopIndex].chasing)
          {
            // After it has touched the player (chasing), it faces the player's side along posX
            // until countdown drops to cooldown.
            if (actors[loopIndex].countdown > actors[loopIndex].cooldown)
            {
              actors[loopIndex].action = 0;

              if (actors[loopIndex].posX >= player.posX) actors[loopIndex].frameSet = 2;
              else
              {
                actors[loopIndex].frameSet = 3;
              }
            }
            else
            {
              actors[loopIndex].chasing = false;
            }
          }
          else if (!actors[loopIndex].flipped)
          {
            // While paused it already faces the way the next reversal will send it, so direction 0
            // shows frameSet 1.
            actors[loopIndex].action = 0;

            if (actors[loopIndex].direction == 0) actors[loopIndex].frameSet = 1;
            else if (actors[loopIndex].direction == 1) actors[loopIndex].frameSet = 0;

            if (actors[loopIndex].direction == 2) actors[loopIndex].frameSet = 3;
            else if (actors[loopIndex].direction == 3) actors[loopIndex].frameSet = 2;
          }
          else
          {
            actors[loopIndex].action = 1;
            actors[loopIndex].frameSet = actors[loopIndex].direction;

            switch (actors[loopIndex].direction)
            {
              case 0:
                if (actors[loopIndex].posX < actors[loopIndex].startPosX)
                {
                  actors[loopIndex].flipped = false;
                  actors[loopIndex].countdown = 8;
                }
              break;

              case 1:
                if (actors[loopIndex].posX > actors[loopIndex].boundPosX)
                {
                  actors[loopIndex].flipped = false;
                  actors[loopIndex].countdown = 8;
                }
              break;

              case 2:
                if (actors[loopIndex].posY < actors[loopIndex].startPosY)
                {
                  actors[loopIndex].flipped = false;
                  actors[loopIndex].countdown = 8;
                }
              break;

              case 3:
                if (actors[loopIndex].posY > actors[loopIndex].boundPosY)
                {
                  actors[loopIndex].flipped = false;
                  actors[loopIndex].countdown = 8;
                }
              break;
            }
          }
        break;

        // Type 4 is a timed riser. countdown and cooldown both start at 56..64 (nextInt() % 5 may
        // be negative). frameHeight, which attributeOf uses as height and as negated draw offset,
        // then grows, holds and shrinks.
        case 4:
          if (actors[loopIndex].countdown <= 0)
          {
            actors[loopIndex].countdown = (byte) (60 + random.nextInt() % 5);
            actors[loopIndex].cooldown = actors[loopIndex].countdown;
            actors[loopIndex].frameHeight = 0x0;
          }
          else if (actors[loopIndex].countdown > actors[loopIndex].cooldown - 3)
          {
            // Starting at 60: heights 4 and 8 at countdown 59 and 58, then 28 with action 1 from
            // 57 to 16, then 24, 20 and 16 at 15 to 13, and 0 from 12 until it restarts.
            actors[loopIndex].action = 0;
            actors[loopIndex].frameHeight += 0x4;
          }
          else if (actors[loopIndex].countdown > actors[loopIndex].cooldown - 45)
          {
            actors[loopIndex].action = 1;
            actors[loopIndex].frameHeight = 0x1C;
          }
          else if (actors[loopIndex].countdown > actors[loopIndex].cooldown - 48)
          {
            actors[loopIndex].action = 0;
            actors[loopIndex].frameHeight -= 0x4;
          }
          else
          {
            actors[loopIndex].action = 0;
            actors[loopIndex].frameHeight = 0x0;
          }
        break;
      }

      // Every actor's countdown drops by one each frame, whatever its type.
      --actors[loopIndex].countdown;
    }
  }
  
  /**
   * Boxes overlap using the collision sizes along posY and posX.
   */
  private void checkCollisions()
  {
    // Halves round down: a player size of 18 and a type 0 actor size of 16 give halves 9 and 8, so
    // they touch when both distances are at most 17.
    for (loopIndex = 0, loopCount = actors.length; loopIndex < loopCount; loopIndex++)
    {
      if (((player.posY + (player.collisionSizeY / 2) >= actors[loopIndex].posY - (actors[loopIndex].collisionSizeY / 2))
          && (player.posY - (player.collisionSizeY / 2) <= actors[loopIndex].posY + (actors[loopIndex].collisionSizeY / 2)))
          && ((player.posX + (player.collisionSizeX / 2) >= actors[loopIndex].posX - (actors[loopIndex].collisionSizeX / 2))
          && (player.posX - (player.collisionSizeX / 2) <= actors[loopIndex].posX + (actors[loopIndex].collisionSizeX / 2))))
      {
        // only harmful actors hurt the player; type 4 only while it is active
        if (((actors[loopIndex].type != 0) || (actors[loopIndex].cooldown == 2)) && (actors[loopIndex].type != 1) && (actors[loopIndex].type != 2) && (actors[loopIndex].type != 3)) 
        {
          // Together with the test above: type 0 in state 2 never hurts, and type 4 hurts only
          // while action is 1, its active stretch. Types 1 to 3 and the other type 0 states always
          // hurt.
          if ((actors[loopIndex].type != 4) || (actors[loopIndex].action != 1)) continue;
        }

        // A blinkTimer above 0 means the player was hit within the last 10 frames and cannot be hurt
        // again. updatePlayerState blinks the player during that time.
        if (player.blinkTimer != 0) continue;
        // Each hit costs 2 of the player's 24 energy and starts a 10-frame blink.
        player.energy -= 2;
        player.blinkTimer = 10;

        // Among the actors, only type 3 changes state after hitting the player.
        if (actors[loopIndex].type != 3) continue;
        actors[loopIndex].chasing = true;
        // A hit makes type 3 chase while countdown stays above cooldown. countdown - 25 gives 25
        // frames of chasing; when that would leave cooldown at 15 or below, countdown becomes 40
        // with cooldown 15, again 25 frames.
        actors[loopIndex].cooldown = (byte) (actors[loopIndex].countdown - 0x19);

        if (actors[loopIndex].cooldown > 15) continue;
        actors[loopIndex].cooldown = 15;
        actors[loopIndex].countdown = 0x28;
      }
    }

    // Falling objects (types 13 to 15) work in three states. State 0 waits until the player comes
    // within 15 units beyond the object's box. State 1 drops by fallOffsets each frame and hurts
    // an overlapping player for 4 once within 60 of the ground. Landing fixes height 0 and state
    // 2.
    for (loopIndex = 0, loopCount = mapObjects.length; loopIndex < loopCount; loopIndex++)
    {
      if((mapObjects[loopIndex][0] >= 1) && ((mapObjects[loopIndex][1] == 13) || (mapObjects[loopIndex][1] == 14) || (mapObjects[loopIndex][1] == 15)))
      {
        if (mapObjects[loopIndex][19] == 0)
        {
          if ((player.posY + (player.collisionSizeY / 2) >= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2) - 15)
            && (player.posY - (player.collisionSizeY / 2) <= mapObjects[loopIndex][2] + (mapObjects[loopIndex][9] / 2) + 15)
            && ((player.posX + (player.collisionSizeX / 2) >= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2) - 15)
            && (player.posX - (player.collisionSizeX / 2) <= mapObjects[loopIndex][3] + mapObjects[loopIndex][10] / 2 + 15)))
          {
            mapObjects[loopIndex][19] = 1;
          }
        }
        else if ((mapObjects[loopIndex][19] == 1) && (mapObjects[loopIndex][18] < 0))
          {
            // The step index advances each frame, reading ever larger offsets from fallOffsets.
            mapObjects[loopIndex][18] += fallOffsets[mapObjects[loopIndex][20]];
            ++mapObjects[loopIndex][20];

            if ((mapObjects[loopIndex][18] >= -60) && (player.posY + (player.collisionSizeY / 2) >= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2))
              && ((player.posY - (player.collisionSizeY / 2) <= mapObjects[loopIndex][2] + (mapObjects[loopIndex][9] / 2))
              && ((player.posX + (player.collisionSizeX / 2) >= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2))
              && ((player.posX - (player.collisionSizeX / 2) <= mapObjects[loopIndex][3] + (mapObjects[loopIndex][10] / 2))))
              && (player.blinkTimer == 0)))
            {
              player.energy -= 4;
              player.blinkTimer = 10;
            }

            if (mapObjects[loopIndex][18] >= 0)
            {
              mapObjects[loopIndex][18] = 0;
              mapObjects[loopIndex][19] = 2;
              mapObjects[loopIndex][20] = 0;
            }
          }
      }
    }
  }

  /**
   * Handles the use command (5) for three cases. Type 17 objects with column 14 at 3 take items
   * 0..2 from the inventory. Type 22 objects open and later release their linked pickup. Loose
   * pickups near the player go into the inventory or restore energy. Results go into the stage
   * tables as well as the live arrays.
   */
  private void updateTriggers()
  {
    for (loopIndex = 0, loopCount = mapObjects.length; loopIndex < loopCount; loopIndex++)
    {
      if (mapObjects[loopIndex][0] != 1) continue;

      // Type 17 with column 14 at 3 collects items. With flip 1, the player must face frameSet 3,
      // stand within the object's posX span and have its posY front edge in the 6 units before the
      // object's near posY edge.
      if ((mapObjects[loopIndex][1] == 17) && (mapObjects[loopIndex][14] == 3))
        {
          // player stands next to the object and faces it
          if (((mapObjects[loopIndex][6] == 1) && (player.frameSet == 3)
              && (player.posX >= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2))
              && (player.posX <= mapObjects[loopIndex][3] + (mapObjects[loopIndex][10] / 2))
              && (player.posY + player.collisionSizeY / 2 <= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2))
              && (player.posY + player.collisionSizeY / 2 >= mapObjects[loopIndex][2] - mapObjects[loopIndex][9] / 2 - 6))
            || ((mapObjects[loopIndex][6] == 0) && (player.frameSet == 0)
              && (player.posY >= mapObjects[loopIndex][2] - mapObjects[loopIndex][9] / 2)
              && (player.posY <= mapObjects[loopIndex][2] + mapObjects[loopIndex][9] / 2)
              && (player.posX - (player.collisionSizeX / 2) >= mapObjects[loopIndex][3] + mapObjects[loopIndex][10] / 2)
              && (player.posX - (player.collisionSizeX / 2) <= mapObjects[loopIndex][3] + mapObjects[loopIndex][1] / 2 + 6)))
          {
            // Starting at 2 (nothing placed), holding items 0 and 2 sets bits 1 and 4, giving 2 +
            // 5 = 7. Each item is taken from every slot that holds it.
            if (inputCommand == 5)
            {
              // held items 0, 1 and 2 fill the bits of ([16] - 2)
              if (((mapObjects[loopIndex][16] - 2) & 1) <= 0)
              {
                for (int index = 0; index < heldItems.length; ++index)
                {
                  if (heldItems[index] == 0)
                  {
                    heldItems[index] = -1;
                    mapObjects[loopIndex][16] = ((mapObjects[loopIndex][16] - 2) | 1) + 2;
                  }
                }
              }

              if ((((mapObjects[loopIndex][16] - 2) & 2) >> 1) <= 0)
              {
                for (int index = 0; index < heldItems.length; ++index)
                {
                  if (heldItems[index] == 1)
                  {
                    heldItems[index] = -1;
                    mapObjects[loopIndex][16] = ((mapObjects[loopIndex][16] - 2) | 2) + 2;
                  }
                }
              }

              if ((((mapObjects[loopIndex][16] - 2) & 4) >> 2) <= 0)
              {
                for (int index = 0; index < heldItems.length; ++index)
                {
                  if (heldItems[index] == 2)
                  {
                    heldItems[index] = -1;
                    mapObjects[loopIndex][16] = ((mapObjects[loopIndex][16] - 2) | 4) + 2;
                  }
                }
              }

              // Storing the bits in the stage data keeps placed items across a stage reload.
              mapObjectData[activeStage][loopIndex][7] = (short) mapObjects[loopIndex][16];
            }
          }

          // With all three bits set (column 16 at 9), the linked object in column 15 moves by its
          // own columns 17 and 18 each frame, for as many frames as this object's column 17 counts
          // down.
          if (((mapObjects[loopIndex][16] - 2) & 7) == 7)
          {
            if (mapObjects[loopIndex][17] > 0)
            {
              mapObjects[mapObjects[loopIndex][15]][2] += mapObjects[mapObjects[loopIndex][15]][17];
              mapObjects[mapObjects[loopIndex][15]][3] += mapObjects[mapObjects[loopIndex][15]][18];
              --mapObjects[loopIndex][17];
            }
            else
            {
              // Once finished, column 14 becomes 4, so this block no longer runs. The stage data
              // records the finished state and the moved object's new position.
              mapObjects[loopIndex][14] = 4;
              mapObjectData[activeStage][loopIndex][5] = 4;
              mapObjectData[activeStage][loopIndex][8] = 0;
              mapObjectData[activeStage][loopIndex][7] = 9;
              mapObjectData[activeStage][mapObjects[loopIndex][15]][1] = (short) mapObjects[mapObjects[loopIndex][15]][2];
              mapObjectData[activeStage][mapObjects[loopIndex][15]][2] = (short) mapObjects[mapObjects[loopIndex][15]][3];
            }
          }
        }

      // The facing test mirrors type 17's: flip 0 needs frameSet 3 and flip 1 needs frameSet 0.
      if (mapObjects[loopIndex][1] == 22)
      {
        if (inputCommand == 5)
        {
          if (!(((mapObjects[loopIndex][6] == 0) && (player.frameSet == 3)
              && (player.posX >= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2))
              && (player.posX <= mapObjects[loopIndex][3] + (mapObjects[loopIndex][10] / 2))
              && (player.posY + player.collisionSizeY / 2 <= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2))
              && (player.posY + player.collisionSizeY / 2 >= mapObjects[loopIndex][2] - mapObjects[loopIndex][9] / 2 - 6))
            || ((mapObjects[loopIndex][6] == 1) && (player.frameSet == 0)
              && (player.posY >= mapObjects[loopIndex][2] - mapObjects[loopIndex][9] / 2)
              && (player.posY <= mapObjects[loopIndex][2] + mapObjects[loopIndex][9] / 2)
              && (player.posX - (player.collisionSizeX / 2) >= mapObjects[loopIndex][3] + mapObjects[loopIndex][10] / 2)
              && (player.posX - (player.collisionSizeX / 2) <= mapObjects[loopIndex][3] + mapObjects[loopIndex][1] / 2 + 6)))) continue;

          // Only a type 22 linked to a pickup (column 14 at 2, column 15 holding its index)
          // reacts.
          if ((mapObjects[loopIndex][14] == 2) && (mapObjects[loopIndex][15] >= 0))
          {
            // The first use opens it: state 1, column 16 cleared so drawActors shows the linked
            // pickup, and the pickup marked untaken so the loop below can take it on a later
            // press.
            if (mapObjects[loopIndex][19] == 0)
            {
              mapObjects[loopIndex][19] = 1;
              mapObjects[loopIndex][16] = 0;
              pickups[mapObjects[loopIndex][15]][1] = 0;

              inputCommand = 100;
            }
            else if ((mapObjects[loopIndex][19] == 1) && (((heldCount < 5) && (pickups[mapObjects[loopIndex][15]][0] <= 7))
                || (pickups[mapObjects[loopIndex][15]][0] > 7)))
                {
                  // A later use, when the pickup fits (room in the inventory or a type above 7),
                  // writes the opened, unlinked state into the stage data only. The live object
                  // changes at the next loadLevel, where column 18 at 1 makes it start open.
                  mapObjectData[activeStage][loopIndex][5] = 0;
                  mapObjectData[activeStage][loopIndex][6] = -1;
                  mapObjectData[activeStage][loopIndex][7] = 1;
                  mapObjectData[activeStage][loopIndex][9] = 1;
                }
          }
        }
      }
    }

    // A use takes any untaken pickup within 20 units of the player's box. Taking one sets
    // inputCommand to 100, so one press takes at most one pickup.
    for (loopIndex = 0, loopCount = pickups.length; loopIndex < loopCount; loopIndex++)
    {
      if ((pickups[loopIndex][1] == 0) && ((inputCommand == 5) && (player.posY + player.collisionSizeY / 2 >= pickups[loopIndex][2] - 20
        && player.posY - player.collisionSizeY / 2 <= pickups[loopIndex][2] + 20
        && player.posX + player.collisionSizeX / 2 >= pickups[loopIndex][3] - 20
        && player.posX - player.collisionSizeX / 2 <= pickups[loopIndex][3] + 20)))
      {
        if (pickups[loopIndex][0] <= 7) // goes into the inventory
        {
          // With five items held, the pickup stays on the ground.
          if (heldCount < 5)
          {
            heldItems[heldCount] = pickups[loopIndex][0];
            ++heldCount;

            pickups[loopIndex][1] = 1;
            // Marks it taken in the stage data too, so it stays gone after a reload.
            pickupData[activeStage][loopIndex][1] = 1;

            inputCommand = 100;
          }
        }
        else
        {
          // Type 8 restores 3 energy and type 9 restores 8, both capped at maxEnergy; a type above
          // 9 is only marked taken.
          if (pickups[loopIndex][0] == 8)
          {
            // Energy is capped at maxEnergy (24 for the player): at 20, a type 9 pickup gives 24,
            // not 28.
            if (player.energy + 3 <= player.maxEnergy)
            {
              player.energy += 3;
            }
            else
            {
              player.energy = player.maxEnergy;
            }
          }

          if (pickups[loopIndex][0] == 9)
          {
            if (player.energy + 8 <= player.maxEnergy)
            {
              player.energy += 8;
            }
            else
            {
              player.energy = player.maxEnergy;
            }
          }

          pickups[loopIndex][1] = 1;
          pickupData[activeStage][loopIndex][1] = 1;
          inputCommand = 100;
        }
      }
    }
  }
  
  /**
   * Checks each door against the player. An open door (state 0) sends a walking player to its
   * target stage. A locked door (state 1) opens when the player uses a matching key while standing
   * at it. Doors in other states are passed over.
   */
  private void updateDoors()
  {
    for (loopIndex = 0, loopCount = doors.length; loopIndex < loopCount; loopIndex++)
    {
      // The player must face an unblocked direction and stand within doorReach of the door along
      // the side axis and within 12 units along the walking axis; a type 1 door allows 20 to each
      // side.
      if (doors[loopIndex][0] == 0)
      {
        // player walks into the open door along either axis
        if (!((((player.frameSet == 0) && (player.leftEnabled)) || ((player.frameSet == 1) && (player.rightEnabled)))
            && (player.posY >= doors[loopIndex][4] - doorReach[(doors[loopIndex][1])])
            && (player.posY <= doors[loopIndex][4] + doorReach[(doors[loopIndex][1])])
            && (player.posX >= doors[loopIndex][5] - 12)
            && (player.posX <= doors[loopIndex][5] + 12))
          && !((((player.frameSet == 2) && (player.upEnabled)) || ((player.frameSet == 3) && (player.downEnabled)))
            && (player.posY >= doors[loopIndex][4] - 12)
            && (player.posY <= doors[loopIndex][4] + 12)
            && (player.posX >= doors[loopIndex][5] - doorReach[doors[loopIndex][1]])
            && (player.posX <= doors[loopIndex][5] + doorReach[doors[loopIndex][1]])))
              continue;

        // Only a player whose action is 1 passes through, so standing still in a doorway does not
        // change the stage.
        if (player.action == 1)
        {
          // Door columns 8 to 11 hold target stage, facing, startX and startY, which the next
          // loadLevel uses.
          stageNumber = (byte) doors[loopIndex][8];
          startFacing = (byte) doors[loopIndex][9];
          startX = doors[loopIndex][10];
          startY = doors[loopIndex][11];
          player.action = 0;
          inputCommand = 100;
          needsLevelInit = true;

          // a negative stage moves on to another world
          if (stageNumber < 0)
          {
            // Subtracting a negative stage number moves forward: stageNumber -1 takes world 0 to
            // world 1. worldIndex must stay within 0..4, the range that stageCounts and
            // worldStarts cover. needsReset then makes loadMapFiles restart at stage 0 of the
            // new world.
            worldIndex -= stageNumber;
            needsReset = true;
          }
        }
      }
      else
      {
        // Locked doors use a fixed reach of 20 instead of doorReach.
        if (doors[loopIndex][0] == 1)
        {
          if (!((((player.frameSet == 0) && (player.leftEnabled)) || ((player.frameSet == 1) && (player.rightEnabled)))
              && (player.posY >= doors[loopIndex][4] - 20)
              && (player.posY <= doors[loopIndex][4] + 20)
              && (player.posX >= doors[loopIndex][5] - 12)
              && (player.posX <= doors[loopIndex][5] + 12))
            && !((((player.frameSet == 2) && (player.upEnabled)) || ((player.frameSet == 3) && (player.downEnabled)))
              && (player.posY >= doors[loopIndex][4] - 12)
              && (player.posY <= doors[loopIndex][4] + 12)
              && (player.posX >= doors[loopIndex][5] - 20)
              && (player.posX <= doors[loopIndex][5] + 20)))
                continue;

          if (inputCommand == 5)
          {
            // keys are held items 3..7 and unlock the door with the matching key index
            for (int index = 0; index < heldItems.length; ++index)
            {
              // Key item 4 opens a door whose key column is 1. Opening also records state 0 and
              // key -1 in the stage data, so the door stays open and drawDoors drops its lock
              // image.
              if ((heldItems[index] >= 3) && (heldItems[index] <= 7) && (heldItems[index] - 3 == doors[loopIndex][2]))
              {
                heldItems[index] = -1;
                doors[loopIndex][0] = 0;
                doors[loopIndex][2] = -1;
                doorData[activeStage][loopIndex][0] = 0;
                doorData[activeStage][loopIndex][2] = -1;
                inputCommand = 100;
              }
            }
          }
        }
      }
    }
  }

  /**
   * While blinkTimer counts down, odd values hide the player (shown false), so a hit makes it blink.
   */
  private void updatePlayerState()
  {
    // With blinkTimer 10, the player is hidden at 9, 7, 5, 3 and 1, one frame in two.
    if (player.blinkTimer > 0)
    {
      if (player.blinkTimer % 2 > 0) player.shown = false;
      else
      {
        player.shown = true;
      }
      --player.blinkTimer;
    }
    else
    {
      player.shown = true;
    }

    // On death the player waits 30 frames (deathTimer) and then becomes inactive. After 10 more
    // frames restartPending is set.
    if (player.energy <= 0)
    {
      player.action = 0;

      // Runs once, on the first frame with energy at 0 or below.
      if (!player.finished)
      {
        player.deathTimer = 30;
        player.finished = true;
        // blinkTimer 15 keeps the dying player blinking and shields it from further hits.
        player.blinkTimer = 15;
      }

      if ((player.active) && (player.finished))
      {
        if (player.deathTimer > 0) --player.deathTimer;
        else
        {
          player.active = false;
          player.chasing = false;
          // restartPending stays false during the 10-frame wait.
          restartPending = false;
          restartDelay = 10;
        }
      }

      if ((!player.active) && (player.finished))
      {
        if (restartDelay > 0) --restartDelay;
        else
        {
          restartPending = true;
        }

        // The inactive player is kept visible, overriding the blink.
        player.shown = true;
      }
    }
  }

  /**
   * Orders the drawables back to front. Step 1 gives each entry the number of others it is in
   * front of. The later steps close gaps and split ties so every entry gets its own draw position.
   * Entry 0 is always the player, entries 1..actorCount are the shown actors and the rest are map
   * objects, in the order buildDrawList writes them.
   */
  private void sortDrawables()
  {
    // {0:order, 1:index, 2:kind, 3:entityIndex, 4-7:footprint}
    buildDrawList();

    // Step 1 counts, for each entry, how many others it is ahead of, starting from the 0 that
    // buildDrawList wrote. isAheadOf receives column 4 as its x and column 5 as its y.
    for (loopIndex = 0, loopCount = drawCount; loopIndex < loopCount; loopIndex++)
    {
      for (innerIndex = 0; innerIndex < loopCount; innerIndex++)
      {
        if ((isAheadOf(drawList[loopIndex][4], drawList[loopIndex][5], drawList[loopIndex][6], drawList[loopIndex][7], drawList[innerIndex][4], drawList[innerIndex][5], drawList[innerIndex][6], drawList[innerIndex][7]))
            && (loopIndex != innerIndex))
        {
          ++drawList[loopIndex][0];
        }
      }
    }

    // close gaps in the order numbers
    for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
    {
      // For each value that no entry holds, every larger order moves down by one, so orders 0, 2,
      // 2 become 0, 1, 1.
      sortCursor = -1;
      sortPivot = loopIndex;

      for (innerIndex = 0; innerIndex < loopCount; innerIndex++)
      {
        if (drawList[innerIndex][0] == loopIndex) ++sortCursor;
      }

      if (sortCursor == -1)
      {
        for (innerIndex = 0; innerIndex < loopCount; innerIndex++)
        {
          if (drawList[innerIndex][0] > sortPivot)
          {
            --drawList[innerIndex][0];
          }
        }
      }
    }

    // resolve equal order numbers
    for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
    {
      // Among entries sharing a value, one keeps it and the rest move up by one, to be split again
      // on the next pass. The entry kept is the one the others are ahead of, by isAheadOf or the
      // isSameRowBehind tie-break. Three entries at 1, with none already at 2 or 3, end as 1, 2
      // and 3.
      sortCursor = -1;

      for (innerIndex = 0; innerIndex < loopCount; innerIndex++)
      {
        if (drawList[innerIndex][0] != loopIndex) continue;
        if (sortCursor < 0)
        {
          sortCursor = innerIndex;
        }
        else if (isAheadOf(drawList[sortCursor][4], drawList[sortCursor][5], drawList[sortCursor][6], drawList[sortCursor][7], drawList[innerIndex][4], drawList[innerIndex][5], drawList[innerIndex][6], drawList[innerIndex][7]))
        {
          ++drawList[sortCursor][0];
          sortCursor = innerIndex;
        }
        else if (isSameRowBehind(drawList[sortCursor][4], drawList[sortCursor][5], drawList[sortCursor][6], drawList[sortCursor][7], drawList[innerIndex][4], drawList[innerIndex][5], drawList[innerIndex][6], drawList[innerIndex][7]))
        {
          ++drawList[sortCursor][0];
          sortCursor = innerIndex;
        }
        else
        {
          ++drawList[innerIndex][0];
        }
      }
    }

    // Turns orders into draw slots: the row at an entry's order receives that entry's kind (0
    // player, 1 actor, 2 map object) and entity index. The entry's own row position gives its
    // kind, because buildDrawList writes the player first, then actors, then map objects. Every
    // slot is filled only when the orders are 0..drawCount - 1 without repeats.
    for (drawIndex = 0; drawIndex < loopCount; drawIndex++)
    {
      // {0:order, 1:index, 2:kind, 3:entityIndex, 4-7:footprint}
      if (drawIndex == 0)
      {
        drawList[drawList[drawIndex][0]][1] = 0;
        drawList[drawList[drawIndex][0]][2] = 0;
      }
      else
      {
        if ((drawIndex >= 1) && (drawIndex <= actorCount))
        {
          drawList[drawList[drawIndex][0]][1] = drawList[drawIndex][3];
          drawList[drawList[drawIndex][0]][2] = 1;
        }
        else
        {
          drawList[drawList[drawIndex][0]][1] = drawList[drawIndex][3];
          drawList[drawList[drawIndex][0]][2] = 2;
        }
      }
    }

    // Screen positions are computed before fillDrawList, which copies them.
    updateScreenOffsets();
    fillDrawList();
  }
  
  /**
   * Fills one row per drawable with its footprint in map coordinates. Column 4 is the near edge
   * along posY (posY minus half the posY size), 5 the far edge along posX (posX plus half the posX
   * size), and 6 and 7 the sizes. The player, the shown actors and the listed map objects
   * together must fit in 24 rows.
   */
  private void buildDrawList()
  {
    drawCount = 0;
    actorCount = 0;
    triggerCount = 0;

    // The player is always row 0, so sortDrawables recognises it by position.
    drawList[0][0] = 0;
    drawList[0][4] = (player.posY - (player.footprintSizeY / 2));
    drawList[0][5] = (player.posX + (player.footprintSizeX / 2));
    drawList[0][6] = player.footprintSizeY;
    drawList[0][7] = player.footprintSizeX;
    ++drawCount;

    for (loopIndex = 0, loopCount = actors.length; loopIndex < loopCount; loopIndex++)
    {
      if (actors[loopIndex].shown == false) continue;

      // {0:order, 1:index, 2:kind, 3:entityIndex, 4-7:footprint}
      drawList[drawCount][0] = 0;
      drawList[drawCount][3] = loopIndex;
      drawList[drawCount][4] = actors[loopIndex].posY - (actors[loopIndex].footprintSizeY / 2);
      drawList[drawCount][5] = actors[loopIndex].posX + (actors[loopIndex].footprintSizeX / 2);
      drawList[drawCount][6] = actors[loopIndex].footprintSizeY;
      drawList[drawCount][7] = actors[loopIndex].footprintSizeX;

      ++actorCount;
      ++drawCount;
    }

    for (loopIndex = 0, loopCount = mapObjects.length; loopIndex < loopCount; loopIndex++)
    {
      // Map objects are listed when active with column 13 at 1 or more. Falling types are instead
      // listed from the moment they start falling. Depth uses the flip-adjusted collision size,
      // not the sprite size.
      if (((mapObjects[loopIndex][0] >= 1) && (mapObjects[loopIndex][13] >= 1) && ((mapObjects[loopIndex][1] != 13) && (mapObjects[loopIndex][1] != 14)) && (mapObjects[loopIndex][1] != 15))
          || (((mapObjects[loopIndex][1] == 13) || (mapObjects[loopIndex][1] == 14) || (mapObjects[loopIndex][1] == 15)) && (mapObjects[loopIndex][19] >= 1)))
      {
        // {0:order, 1:index, 2:kind, 3:entityIndex, 4-7:footprint}
        drawList[drawCount][0] = 0;
        drawList[drawCount][3] = loopIndex;
        drawList[drawCount][4] = mapObjects[loopIndex][2] - (mapObjects[loopIndex][11] / 2);
        drawList[drawCount][5] = mapObjects[loopIndex][3] + (mapObjects[loopIndex][12] / 2);
        drawList[drawCount][6] = mapObjects[loopIndex][11];
        drawList[drawCount][7] = mapObjects[loopIndex][12];

        ++triggerCount;
        ++drawCount;
      }
    }
  }

  /**
   * Copies what drawActors needs for each draw slot, in sorted order. Kind 0 is the player, 1 an
   * actor and 2 a map object. For map objects, columns 3 to 6 carry object columns 0, 13, 14 and
   * 15 instead of animation state.
   */
  private void fillDrawList()
  {
    for (loopIndex = 0, loopCount = drawCount; loopIndex < loopCount; loopIndex++)
    {
      if (drawList[loopIndex][2] == 0) // player
      {
        // {1:type, 2:subtype, 3:index, 4:sequenceIndex, 5:frameIndex, 6:frameTimer, 7:currentFrame, 8:scrollX, 9:scrollY, 10:rx, 11:ry, 12:width, 13:height, 14:flipped}
        drawItems[loopIndex][0] = 0;
        // A hidden player keeps its slot with column 1 set to 1, so drawActors still draws its
        // shadow.
        drawItems[loopIndex][1] = player.shown ? 0 : 1;
        drawItems[loopIndex][2] = 1;
        drawItems[loopIndex][3] = player.sequenceIndex;
        drawItems[loopIndex][4] = player.frameIndex;
        drawItems[loopIndex][5] = player.frameIndex * player.frameDelay + player.frameTimer;
        drawItems[loopIndex][6] = player.currentFrame;
        // The 34 by 63 player frame is placed with its foot point 16 right of its left edge and 55
        // below its top.
        drawItems[loopIndex][7] = player.scrollX - 16;
        drawItems[loopIndex][8] = player.scrollY - 55;
        drawItems[loopIndex][9] = player.currentFrame * player.frameWidth;
        drawItems[loopIndex][10] = 0;
        drawItems[loopIndex][11] = player.frameWidth;
        drawItems[loopIndex][12] = player.frameHeight;
        // frameSet 0 and 2 draw mirrored.
        drawItems[loopIndex][13] = (player.frameSet != 0 && player.frameSet != 2) ? 0 : 1;
      }
      else if (drawList[loopIndex][2] == 1) // actors
        {
          // {1:type, 2:subtype, 3:index, 4:sequenceIndex, 5:frameIndex, 6:frameTimer, 7:currentFrame, 8:scrollX, 9:scrollY, 10:rx, 11:ry, 12:width, 13:height, 14:flipped}
          drawItems[loopIndex][0] = 1;
          drawItems[loopIndex][1] = actors[drawList[loopIndex][1]].type;
          drawItems[loopIndex][2] = drawList[loopIndex][1];
          drawItems[loopIndex][3] = actors[drawList[loopIndex][1]].sequenceIndex;
          drawItems[loopIndex][4] = actors[drawList[loopIndex][1]].frameIndex;
          drawItems[loopIndex][5] = actors[drawList[loopIndex][1]].frameIndex * actors[drawList[loopIndex][1]].frameDelay + actors[drawList[loopIndex][1]].frameTimer;
          drawItems[loopIndex][6] = actors[drawList[loopIndex][1]].currentFrame;
          // When mirrored (frameSet 0 or 2), the left edge becomes scrollX minus width minus
          // offset, which reflects the frame about the foot point. A type 3 actor (width 56,
          // offset -26) starts at scrollX - 26 unmirrored and at scrollX - 30 mirrored.
          drawItems[loopIndex][7] = actors[drawList[loopIndex][1]].scrollX + ((actors[drawList[loopIndex][1]].frameSet == 0) || (actors[drawList[loopIndex][1]].frameSet == 2) ? -attributeOf(drawList[loopIndex][1], 4) - attributeOf(drawList[loopIndex][1], 0) : attributeOf(drawList[loopIndex][1], 0));
          drawItems[loopIndex][8] = actors[drawList[loopIndex][1]].scrollY + attributeOf(drawList[loopIndex][1], 1);
          drawItems[loopIndex][9] = attributeOf(drawList[loopIndex][1], 2);
          drawItems[loopIndex][10] = attributeOf(drawList[loopIndex][1], 3);
          drawItems[loopIndex][11] = attributeOf(drawList[loopIndex][1], 4);
          drawItems[loopIndex][12] = attributeOf(drawList[loopIndex][1], 5);
          drawItems[loopIndex][13] = (((actors[drawList[loopIndex][1]].frameSet == 0)) || (actors[drawList[loopIndex][1]].frameSet == 2) ? 1 : 0);
        }
        else if (drawList[loopIndex][2] == 2) // map objects
          {
            // {1:type, 2:subtype, 3:index, 4:sequenceIndex, 5:frameIndex, 6:frameTimer, 7:currentFrame, 8:scrollX, 9:scrollY, 10:rx, 11:ry, 12:width, 13:height, 14:flipped}
            drawItems[loopIndex][0] = 2;
            drawItems[loopIndex][1] = mapObjects[drawList[loopIndex][1]][1];
            drawItems[loopIndex][2] = drawList[loopIndex][1];
            drawItems[loopIndex][3] = mapObjects[drawList[loopIndex][1]][0];
            drawItems[loopIndex][4] = mapObjects[drawList[loopIndex][1]][13];
            drawItems[loopIndex][5] = mapObjects[drawList[loopIndex][1]][14];
            drawItems[loopIndex][6] = mapObjects[drawList[loopIndex][1]][15];
            // The tileSprites offset places the sprite around the projected point, and column 18
            // raises an object that is still in the air.
            drawItems[loopIndex][7] = mapObjects[drawList[loopIndex][1]][4] + tileSprites[mapObjects[drawList[loopIndex][1]][1]][4];
            drawItems[loopIndex][8] = mapObjects[drawList[loopIndex][1]][5] + tileSprites[mapObjects[drawList[loopIndex][1]][1]][5] + mapObjects[drawList[loopIndex][1]][18];
            drawItems[loopIndex][9] = 0;
            drawItems[loopIndex][10] = 0;
            drawItems[loopIndex][11] = mapObjects[drawList[loopIndex][1]][7];
            drawItems[loopIndex][12] = mapObjects[drawList[loopIndex][1]][8];
            drawItems[loopIndex][13] = mapObjects[drawList[loopIndex][1]][6];
          }
    }
  }
  
  /**
   * Returns one draw value for an actor: 0 x offset, 1 y offset, 2 and 3 source position, 4 width,
   * 5 height. Types 0 and 4 read per-frame rows of spriteFrames. The others use a strip of equal
   * frames, so a type 1 actor on frame 2 reads from x 72 with width 36. Any other attribute number
   * gives 0.
   */
  private int attributeOf(int actorIndex, int attribute)
  {
    int value = 0;

    {
      if ((actors[actorIndex].type == 0) || (actors[actorIndex].type == 4))
      {
        switch (attribute)
        {
          case 0: // draw offset x
            if (actors[actorIndex].type == 0) value = spriteFrames[actors[actorIndex].currentFrame][4];
            else if (actors[actorIndex].type == 4) value = spriteFrames[20 + actors[actorIndex].currentFrame][4];
          break;

          // For type 4, the y offset is minus frameHeight, so the sprite grows upward from its
          // foot point as updateEnemyAi raises frameHeight.
          case 1: // draw offset y
            if (actors[actorIndex].type == 0) value = spriteFrames[actors[actorIndex].currentFrame][5];
            else if (actors[actorIndex].type == 4) value = -actors[actorIndex].frameHeight;
          break;

          case 2: // source x
            if (actors[actorIndex].type == 0) value = spriteFrames[actors[actorIndex].currentFrame][0];
            else if (actors[actorIndex].type == 4) value = spriteFrames[20 + actors[actorIndex].currentFrame][0];
          break;

          case 3: // source y
            if (actors[actorIndex].type == 0) value = spriteFrames[actors[actorIndex].currentFrame][1];
            else if (actors[actorIndex].type == 4) value = spriteFrames[20 + actors[actorIndex].currentFrame][1];
          break;

          case 4: // width
            if (actors[actorIndex].type == 0) value = spriteFrames[actors[actorIndex].currentFrame][2];
            else if (actors[actorIndex].type == 4) value = spriteFrames[20 + actors[actorIndex].currentFrame][2];
          break;

          case 5: // height
            value = actors[actorIndex].frameHeight;
          break;
        }
      }
      else
      {
        switch (attribute)
        {
          case 0: // draw offset x
            value = actors[actorIndex].drawOffsetX;
          break;

          case 1: // draw offset y
            value = actors[actorIndex].drawOffsetY;
          break;

          case 2: // source x
            value = actors[actorIndex].currentFrame * actors[actorIndex].frameWidth;
          break;

          case 3: // source y
            value = 0;
          break;

          case 4: // width
            value = actors[actorIndex].frameWidth;
          break;

          case 5: // height
            value = actors[actorIndex].frameHeight;
          break;
        }
      }
    }

    return value;
  }
  
  /**
   * Callers pass each box as near posY edge, far posX edge, posY size, posX size, so ax and bx are
   * posY edges and ay and by are posX edges. True means a is drawn after b. A player at posY 100,
   * posX 100 (91, 109) is ahead of a type 0 actor at posY 150, posX 100 (142, 108), matching its
   * lower screen y of 0 against -25.
   */
  private boolean isAheadOf(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
  {
    boolean result = false;

    // There are three cases. In the first, a reaches further along posX and starts earlier along
    // posY. In the second, a starts earlier along posY with its far posX edge inside b's posX
    // span. In the third, a reaches further along posX and either lies wholly beyond b along posX
    // or starts inside b's posY span.
    if ((ay > by) && (ax < bx)) result = true;
    else if ((ay < by) && ((ax < bx) && ((ay > by - bh))))
          result = true;
          else if ((ay > by) && ((ay - ah > by) || ((ax > bx) && (ax < bx + bw))))
            result = true;

    return result;
  }

  /**
   * Tie-break for entries that isAheadOf does not separate. a counts as ahead when both share the
   * posY edge and a reaches further along posX, or when both share the posX edge and a starts
   * earlier along posY.
   */
  private boolean isSameRowBehind(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
  {
    boolean result = false;

    if ((ay > by) && (ax == bx)) result = true;
    else if ((ay == by) && (ax < bx)) result = true;

    return result;
  }

  /**
   * Recomputes the four movement flags each frame. Map edges block the player and actors of types
   * 0 and 1. An object blocks a side only when the mover faces it and the mover's edge lies within
   * 4 units outside the object's edge on that side, while the boxes overlap on the other axis.
   * Among actors, only type 0 checks objects.
   */
  private void resolveWallCollision()
  {
    player.leftEnabled = true;
    player.rightEnabled = true;
    player.upEnabled = true;
    player.downEnabled = true;

    // posY runs from 0 to mapWidth and posX from 0 to mapHeight.
    if (player.posY - (player.collisionSizeY / 2) <= 0) player.upEnabled = false;
    if (player.posY + (player.collisionSizeY / 2) >= mapWidth) player.downEnabled = false;
    if (player.posX - (player.collisionSizeX / 2) <= 0) player.leftEnabled = false;
    if (player.posX + (player.collisionSizeX / 2) >= mapHeight) player.rightEnabled = false;

    for (loopIndex = 0, loopCount = mapObjects.length; loopIndex < loopCount; loopIndex++)
    {
      // falling objects only block once they have landed
      if (((mapObjects[loopIndex][1] == 13) || (mapObjects[loopIndex][1] == 14) || (mapObjects[loopIndex][1] == 15)) && (mapObjects[loopIndex][19] < 2)) continue;

      if ((player.posY + player.collisionSizeY / 2 >= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2)) && (player.posY - player.collisionSizeY / 2 <= mapObjects[loopIndex][2] + (mapObjects[loopIndex][9] / 2)))
      {
        // An object at posX 200 with posX size 32 has its far edge at 216. While overlapping along
        // posY, a player facing 0 with its left edge at 217 is blocked; one at 221 is not yet.
        if ((player.posX - (player.collisionSizeX / 2) <= mapObjects[loopIndex][3] + (mapObjects[loopIndex][10] / 2) + 4) && (player.posX - (player.collisionSizeX / 2) >= mapObjects[loopIndex][3] + (mapObjects[loopIndex][10] / 2))
            && (player.frameSet == 0)) player.leftEnabled = false;

        if ((player.posX + (player.collisionSizeX / 2) >= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2) - 4) && (player.posX + (player.collisionSizeX / 2) <= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2))
            && (player.frameSet == 1)) player.rightEnabled = false;
      }

      if ((player.posX + player.collisionSizeX / 2 >= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2)) && (player.posX - player.collisionSizeX / 2 <= mapObjects[loopIndex][3] + (mapObjects[loopIndex][10] / 2)))
      {
        if ((player.posY + player.collisionSizeY / 2 >= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2) - 4) && (player.posY + player.collisionSizeY / 2 <= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2))
            && (player.frameSet == 3)) player.downEnabled = false;

        if ((player.posY - player.collisionSizeY / 2 >= mapObjects[loopIndex][2] + (mapObjects[loopIndex][9] / 2)) && (player.posY - player.collisionSizeY / 2 <= mapObjects[loopIndex][2] + (mapObjects[loopIndex][9] / 2) + 4)
            && (player.frameSet == 2)) player.upEnabled = false;
      }
    }

    // Actors loop on innerIndex because the object loop inside uses loopIndex.
    for (innerIndex = 0, loopCount = actors.length; innerIndex < loopCount; innerIndex++)
    {
      actors[innerIndex].leftEnabled = true;
      actors[innerIndex].rightEnabled = true;
      actors[innerIndex].upEnabled = true;
      actors[innerIndex].downEnabled = true;

      if ((actors[innerIndex].type == 0)|| (actors[innerIndex].type == 1))
      {
        if (actors[innerIndex].posY - actors[innerIndex].collisionSizeY / 2 <= 0) actors[innerIndex].upEnabled = false;
        if (actors[innerIndex].posY + actors[innerIndex].collisionSizeY / 2 >= mapWidth) actors[innerIndex].downEnabled = false;
        if (actors[innerIndex].posX - actors[innerIndex].collisionSizeX / 2 <= 0) actors[innerIndex].leftEnabled = false;
        if (actors[innerIndex].posX + actors[innerIndex].collisionSizeX / 2 >= mapHeight) actors[innerIndex].rightEnabled = false;
      }

      if (actors[innerIndex].type == 0)
      {
        loopIndex = 0;

        while (loopIndex < mapObjects.length)
        {
          // For actors, falling types count once they start falling, not only after landing.
          if (((mapObjects[loopIndex][1] == 13) || (mapObjects[loopIndex][1] == 14) || (mapObjects[loopIndex][1] == 15)) && (mapObjects[loopIndex][19] < 1))
          {
            ++loopIndex;
            continue;
          }

          if ((actors[innerIndex].posY + actors[innerIndex].collisionSizeY / 2 >= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2)) && (actors[innerIndex].posY - actors[innerIndex].collisionSizeY / 2 <= mapObjects[loopIndex][2] + (mapObjects[loopIndex][9] / 2)))
          {
            if ((actors[innerIndex].posX - actors[innerIndex].collisionSizeX / 2 <= mapObjects[loopIndex][3] + (mapObjects[loopIndex][10] / 2) + 4) && (actors[innerIndex].posX - actors[innerIndex].collisionSizeX / 2 >= mapObjects[loopIndex][3] + (mapObjects[loopIndex][10] / 2))
                && (actors[innerIndex].frameSet == 0)) actors[innerIndex].leftEnabled = false;

            if ((actors[innerIndex].posX + actors[innerIndex].collisionSizeX / 2 >= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2) - 4) && (actors[innerIndex].posX + actors[innerIndex].collisionSizeX / 2 <= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2))
                && (actors[innerIndex].frameSet == 1)) actors[innerIndex].rightEnabled = false;
          }

          if ((actors[innerIndex].posX + actors[innerIndex].collisionSizeX / 2 >= mapObjects[loopIndex][3] - (mapObjects[loopIndex][10] / 2))
            && (actors[innerIndex].posX - actors[innerIndex].collisionSizeX / 2 <= mapObjects[loopIndex][3] + (mapObjects[loopIndex][10] / 2)))
          {
            if ((actors[innerIndex].posY + actors[innerIndex].collisionSizeY / 2 >= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2) - 4) && (actors[innerIndex].posY + actors[innerIndex].collisionSizeY / 2 <= mapObjects[loopIndex][2] - (mapObjects[loopIndex][9] / 2))
                && (actors[innerIndex].frameSet == 3)) actors[innerIndex].downEnabled = false;

            if ((actors[innerIndex].posY - actors[innerIndex].collisionSizeY / 2 >= mapObjects[loopIndex][2] + (mapObjects[loopIndex][9] / 2)) && (actors[innerIndex].posY - actors[innerIndex].collisionSizeY / 2 <= mapObjects[loopIndex][2] + (mapObjects[loopIndex][9] / 2) + 4)
                && (actors[innerIndex].frameSet == 2)) actors[innerIndex].upEnabled = false;
          }

          ++loopIndex;
        }
      }
    }
  }
  
  /**
   * Sets offsetY for the house set and projects everything: screen x is posY + posX and screen y
   * is (posX - posY) / 2, both plus camera and offset. With mapType 0, 4 columns, camera 0, posY
   * 40 and posX 120, offsetY = 156 + 125 = 281, so the player lands at x 160, y 321 before
   * clampCamera.
   */
  private void updateScreenOffsets()
  {
    switch (mapType)
    {
      case 0:
        offsetX = 0;
        offsetY = (39 * mapCols) + 125;
      break;

      case 1:
        offsetX = 0;
        offsetY = (41 * mapCols) + 126;
      break;

      case 2:
        offsetX = 0;
        offsetY = (42 * mapCols) + 123;
      break;
    }

    // isometric projection of map coordinates onto the screen
    player.scrollX = player.posY + player.posX + cameraX + offsetX;
    player.scrollY = (player.posX - player.posY) / 2 + cameraY + offsetY;

    // The camera is settled from the player before anything else is projected, so all entities
    // share this frame's camera.
    clampCamera();

    loopCount = actors.length;

    for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
    {
      actors[loopIndex].scrollX = actors[loopIndex].posY + actors[loopIndex].posX + cameraX + offsetX;
      actors[loopIndex].scrollY = (actors[loopIndex].posX - actors[loopIndex].posY) / 2 + cameraY + offsetY;
    }

    for (loopIndex = 0, loopCount = mapObjects.length; loopIndex < loopCount; loopIndex++)
    {
      mapObjects[loopIndex][4] = mapObjects[loopIndex][2] + mapObjects[loopIndex][3] + cameraX + offsetX;
      mapObjects[loopIndex][5] = (mapObjects[loopIndex][3] - mapObjects[loopIndex][2]) / 2 + cameraY + offsetY;
    }

    for (loopIndex = 0, loopCount = pickups.length; loopIndex < loopCount; loopIndex++)
    {
      pickups[loopIndex][4] = pickups[loopIndex][2] + pickups[loopIndex][3] + cameraX + offsetX;
      pickups[loopIndex][5] = (pickups[loopIndex][3] - pickups[loopIndex][2]) / 2 + cameraY + offsetY;
    }

    for (loopIndex = 0, loopCount = doors.length; loopIndex < loopCount; loopIndex++)
    {
      doors[loopIndex][6] = doors[loopIndex][4] + doors[loopIndex][5] + cameraX + offsetX;
      doors[loopIndex][7] = (doors[loopIndex][5] - doors[loopIndex][4]) / 2 + cameraY + offsetY;
    }
  }
  
  /**
   * Advances an active transition and blocks input throughout. The first 5 updates only count down
   * the delay; after that each update shrinks the overlay and bumps the step until the type's end
   * step. Type 1 squares shrink by 2 from 24 and end at step 15. Type 3 arcs shrink by 4 from 92
   * and end at step 25. Type 2 ends at step screenWidth / 6 + 4, which must stay below 128 to fit
   * the byte step.
   */
  private void updateTransition()
  {
    if (transitionState[0] == 1)
    {
      if (transitionState[3] <= 0)
      {
        switch (transitionState[1])
        {
          case 0:
            loopCount = transitionBars.length;

            for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
            {
              if (transitionBars[loopIndex] <= 0) continue;

              if ((loopIndex == 0) || (transitionBars[loopIndex - 1] <= screenHeight / 25))
              {
                transitionBars[loopIndex] -= screenHeight / 80;
              }
            }

            if (transitionState[2] >= screenHeight / 8)
            {
              transitionState[0] = 0;
            }
          break;

          case 1:
            if (transitionState[4] > 0) transitionState[4] -= 2;

            if (transitionState[2] >= 15)
            {
              transitionState[0] = 0;
            }
          break;

          case 2:
            if (transitionState[2] >= screenWidth / 6 + 4)
            {
              transitionState[0] = 0;
            }
          break;

          case 3:
            if (transitionState[4] > 0) transitionState[4] -= 4;

            if (transitionState[2] >= 25)
            {
              transitionState[0] = 0;
            }
          break;
        }

        ++transitionState[2];
      }
      else
      {
        --transitionState[3];
      }

      allowInput = false;
    }
    else
    {
      allowInput = true;
    }

    // animTimer counts 0, 1, 2, so animFrame advances every third update. Past 100 it restarts at
    // 1, running 1, 5, ..., 97, then 101, which resets it to 1.
    if (animTimer <= 1)
    {
      ++animTimer;
    }
    else
    {
      animFrame += 4;
      if ((animFrame > 100) || (animFrame <= 0)) animFrame = 1;
      animTimer = 0;
    }

    // After compaction, heldCount is one past the last filled slot: slots -1, 3, -1, 0, -1 become
    // 3, 0, -1, -1, -1 with heldCount 2.
    heldCount = 0;

    // move held items to the front and count them
    for (loopIndex = 0, loopCount = heldItems.length; loopIndex < loopCount; loopIndex++)
    {
      for (innerIndex = loopIndex + 1; innerIndex < loopCount; innerIndex++)
      {
        if ((heldItems[loopIndex] < 0) && (heldItems[innerIndex] >= 0))
        {
          heldItems[loopIndex] = heldItems[innerIndex];
          heldItems[innerIndex] = -1;
        }
      }

      if (heldItems[loopIndex] >= 0) heldCount = (byte) (loopIndex + 1);
    }
  }
  
  /**
   * Draws the layers beneath the sorted drawables: floor and walls, doors with orientation 0 or 1,
   * then loose pickups.
   */
  public void drawWorld()
  {
    drawTiles(mapType, mapCols, mapRows);
    emptyHook();
    
    drawDoors(0);
    drawPickups();
  }
  
  /**
   * Draws a cols by rows grid of floor tiles (houseImages[2]) on the isometric lattice. It then
   * adds one wall strip (houseImages[0]) per row past the last column and one (houseImages[1]) per
   * column along the row 0 side, culling pieces wholly off screen. The three house sets differ
   * only in spacing and image sizes.
   */
  private void drawTiles(int mapType, int cols, int rows)
  {
    switch (mapType)
    {
      case 0: // 木屋
        for (loopIndex = 0; loopIndex < rows; loopIndex++)
        {
          for (innerIndex = 0; innerIndex < cols; innerIndex++)
          {
            // Cell (row 1, column 2) lands 234 pixels right of the grid origin and 79 above it: 78
            // * 3 and 39 * (1 - 2) - 40.
            drawX = offsetX + cameraX + (78 * (innerIndex + loopIndex)) + 0;
            drawY = offsetY + cameraY + (39 * (loopIndex - innerIndex)) - 40;
            drawW = 157;
            drawH = 79;
            
            if((drawX <= screenWidth) && (drawX + drawW >= 0) && (drawY <= screenHeight) && (drawY + drawH >= 0))
              drawSprite(houseImages[2], drawX, drawY, 0, 0, drawW, drawH, 0, graphics);
          }
        }
        
        for (loopIndex = 0; loopIndex < rows; loopIndex++)
        {
          drawX = offsetX + cameraX + (78 * (cols + loopIndex));
          drawY = offsetY + cameraY + (39 * (loopIndex - cols)) - 125;
          drawW = 78;
          drawH = 164;
          
          if((drawX <= screenWidth) && (drawX + drawW >= 0) && (drawY <= screenHeight) && (drawY + drawH >= 0))
            drawSprite(houseImages[0], drawX, drawY, 0, 0, drawW, drawH, 0, graphics);
        }
          
          for (loopIndex = 0; loopIndex < cols; loopIndex++)
          {
            drawX = offsetX + cameraX + (78 * loopIndex);
            drawY = offsetY + cameraY + (-39 * loopIndex) - 164;
            drawW = 79;
            drawH = 164;
            
            if((drawX <= screenWidth) && (drawX + drawW >= 0) && (drawY <= screenHeight) && (drawY + drawH >= 0))
              drawSprite(houseImages[1], drawX, drawY, 0, 0, drawW, drawH, 0, graphics);
          }
        break;
        
      case 1:// 红砖屋
        for (loopIndex = 0; loopIndex < rows; loopIndex++)
        {
          for (innerIndex = 0; innerIndex < cols; innerIndex++)
          {
            drawX = offsetX + cameraX + ((82) * (innerIndex + loopIndex));
            drawY = offsetY + cameraY + (41 * (loopIndex - innerIndex)) - 42;
            drawW = 164;
            drawH = 83;
            
            if((drawX <= screenWidth) && (drawX + drawW >= 0) && (drawY <= screenHeight) && (drawY + drawH >= 0))
              drawSprite(houseImages[2], drawX, drawY, 0, 0, drawW, drawH, 0, graphics);
          }
        }
        
        for (loopIndex = 0; loopIndex < rows; loopIndex++)
        {
          drawX = offsetX + cameraX + (82 * (cols + loopIndex));
          drawY = offsetY + cameraY + (41 * (loopIndex - cols)) - 126;
          drawW = 83;
          drawH = 168;
          
          if((drawX <= screenWidth) && (drawX + drawW >= 0) && (drawY <= screenHeight) && (drawY + drawH >= 0))
            drawSprite(houseImages[0], drawX, drawY, 0, 0, drawW, drawH, 0, graphics);
        }
        
        for (loopIndex = 0; loopIndex < cols; loopIndex++)
        {
          drawX = offsetX + cameraX + (82 * loopIndex);
          drawY = offsetY + cameraY + ((-41) * loopIndex) - 166;
          drawW = 82;
          drawH = 166;
          
          if((drawX <= screenWidth) && (drawX + drawW >= 0) && (drawY <= screenHeight) && (drawY + drawH >= 0))
            drawSprite(houseImages[1], drawX, drawY, 0, 0, drawW, drawH, 0, graphics);
        }
        break;
        
      case 2: // 石屋
        for (loopIndex = 0; loopIndex < rows; loopIndex++)
        {
          for (innerIndex = 0; innerIndex < cols; innerIndex++)
          {
            drawX = offsetX + cameraX + (83 * (innerIndex + loopIndex));
            drawY = offsetY + cameraY + (42 * (loopIndex - innerIndex)) - 43;
            drawW = 167;
            drawH = 85;
            
            if((drawX <= screenWidth) && (drawX + drawW >= 0) && (drawY <= screenHeight) && (drawY + drawH >= 0))
              drawSprite(houseImages[2], drawX, drawY, 0, 0, drawW, drawH, 0, graphics);
          }
        }
        
        for (loopIndex = 0; loopIndex < rows; loopIndex++)
        {
          drawX = offsetX + cameraX + (83 * (cols + loopIndex));
          drawY = offsetY + cameraY + (42 * (loopIndex - cols)) - 123;
          drawW = 83;
          drawH = 165;
          
          if((drawX <= screenWidth) && (drawX + drawW >= 0) && (drawY <= screenHeight) && (drawY + drawH >= 0))
            drawSprite(houseImages[0], drawX, drawY, 0, 0, drawW, drawH, 0, graphics);
        }
        
        for (loopIndex = 0; loopIndex < cols; loopIndex++)
        {
          drawX = offsetX + cameraX + (83 * loopIndex);
          drawY = offsetY + cameraY + ((-42) * loopIndex) - 165;
          drawW = 83;
          drawH = 165;
          
          if((drawX <= screenWidth) && (drawX + drawW >= 0) && (drawY <= screenHeight) && (drawY + drawH >= 0))
            drawSprite(houseImages[1], drawX, drawY, 0, 0, drawW, drawH, 0, graphics);
        }
        break;
    }
  }
  
  private void emptyHook()
  {
  }
  
  /**
   * Called with layer 0 from drawWorld, before the drawables, for doors with orientation 0 or 1.
   * Called with layer 1 from draw, after them, for orientation 2 or 3. Doors thus overlap actors
   * on the side that matches their orientation, and orientations 0 and 3 draw mirrored.
   */
  public void drawDoors(int layer)
  {
    for (loopIndex = 0, loopCount = doors.length; loopIndex < loopCount; loopIndex++)
    {
      // {0:state, 1:type, 2:key, 3:orientation, 4-5:map position, 6:screen x, 7:screen y, 8-11:target stage data}
      if (doors[loopIndex][0] < 0) continue;

      // The sprite box comes from doorSprites at the door's projected point. The cull allows 8
      // pixels past the right edge and 6 past the left.
      drawX = doors[loopIndex][6] + doorSprites[(doors[loopIndex][1])][2];
      drawY = doors[loopIndex][7] + doorSprites[(doors[loopIndex][1])][3];
      drawW = doorSprites[(doors[loopIndex][1])][0];
      drawH = doorSprites[(doors[loopIndex][1])][1];

      if ((drawX - 8 > screenWidth) || (drawX + drawW + 6 < 0) || (drawY > screenHeight)) continue;
      if (drawY + drawH >= 0)
      {
        // In the back layer, an open door (state 0 or 2) shows its doorway image behind the frame.
        // Types 1 and 3 with a key of 0..4 show lock image 5 + key, and the frame itself is drawn
        // last.
        if ((doors[loopIndex][3] <= 1) && (layer == 0))
        {
          if (doors[loopIndex][1] == 0)
          {
            if ((doors[loopIndex][0] == 0) || (doors[loopIndex][0] == 2))
              drawSprite(doorImages[10], drawX + ((doors[loopIndex][3] == 0) ? 3 : 10), drawY + ((doors[loopIndex][3] == 0) ? 2 : 4), 0, 0, 43, 82, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);
          }
          else if (doors[loopIndex][1] == 2)
          {
            if ((doors[loopIndex][0] == 0) || (doors[loopIndex][0] == 2))
              drawSprite(doorImages[11], drawX + ((doors[loopIndex][3] == 0) ? 6 : 4), drawY + ((doors[loopIndex][3] == 0) ? 5 : 3), 0, 0, 45, 92, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);
          }
          else if (doors[loopIndex][1] == 1)
          {
            if ((doors[loopIndex][0] == 0) || (doors[loopIndex][0] == 2))
              drawSprite(doorImages[12], drawX + ((doors[loopIndex][3] == 0) ? 6 : 11), drawY + ((doors[loopIndex][3] == 0) ? 6 : 3), 0, 0, 69, 118, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);

            if ((doors[loopIndex][2] >= 0) && (doors[loopIndex][2] <= 4))
              drawSprite(doorImages[(5 + doors[loopIndex][2])], drawX + ((doors[loopIndex][3] == 0) ? 13 : 17), drawY + ((doors[loopIndex][3] == 0) ? 15 : 15), 0, 0, 60, 106, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);
          }
          else if (doors[loopIndex][1] == 3)
          {
            if ((doors[loopIndex][0] == 0) || (doors[loopIndex][0] == 2))
              drawSprite(doorImages[12], drawX + ((doors[loopIndex][3] == 0) ? 10 : 11), drawY + ((doors[loopIndex][3] == 0) ? 9 : 4), 0, 0, 69, 118, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);

            if ((doors[loopIndex][2] >= 0) && (doors[loopIndex][2] <= 4))
              drawSprite(doorImages[(5 + doors[loopIndex][2])], drawX + ((doors[loopIndex][3] == 0) ? 12 : 24), drawY + ((doors[loopIndex][3] == 0) ? 20 : 19), 0, 0, 60, 106, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);
          }

          drawSprite(doorImages[(doors[loopIndex][1])], drawX, drawY, 0, 0, drawW, drawH, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);

          if ((doors[loopIndex][0] == 2) && (doors[loopIndex][1] != 0) && (doors[loopIndex][1] == 2))
          {
          }
        }

        if ((doors[loopIndex][3] >= 2) && (layer == 1))
        {
          if (doors[loopIndex][1] == 0)
          {
            if (doors[loopIndex][0] == 2)
            {
            }
          }
          else if (doors[loopIndex][1] == 2)
            {
              if (doors[loopIndex][0] == 2)
              {
              }
            }
            else if (doors[loopIndex][1] == 1)
            {
              // Front-layer doors show only the lock and the frame.
              if ((doors[loopIndex][2] >= 0) && (doors[loopIndex][2] <= 4))
                drawSprite(doorImages[(5 + doors[loopIndex][2])], drawX + ((doors[loopIndex][3] == 3) ? 13 : 17), drawY + ((doors[loopIndex][3] == 3) ? 15 : 15), 0, 0, 60, 106, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);
            }
            else if (doors[loopIndex][1] == 3)
            {
              if ((doors[loopIndex][2] >= 0) && (doors[loopIndex][2] <= 4))
                drawSprite(doorImages[(5 + doors[loopIndex][2])], drawX + ((doors[loopIndex][3] == 3) ? 13 : 16), drawY + ((doors[loopIndex][3] == 3) ? 20 : 15), 0, 0, 60, 106, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);
            }

          if ((doors[loopIndex][0] == 2) && (doors[loopIndex][1] != 0) && (doors[loopIndex][1] == 2))
          {
          }

          drawSprite(doorImages[doors[loopIndex][1]], drawX, drawY, 0, 0, drawW, drawH, ((doors[loopIndex][3] == 0) || (doors[loopIndex][3] == 3)) ? 1 : 0, graphics);
        }
      }
    }
  }
  
  /**
   * Draws pickups lying on the floor, meaning neither taken nor hidden. Hidden ones appear only on
   * top of their container, drawn by drawActors.
   */
  private void drawPickups()
  {
    for (loopIndex = 0, loopCount = pickups.length; loopIndex < loopCount; loopIndex++)
    {
      if ((pickups[loopIndex][1] != 0) || (pickups[loopIndex][7] != 0)) continue;

      drawX = pickups[loopIndex][4] + pickupSprites[(pickups[loopIndex][0])][2];
      drawY = pickups[loopIndex][5] + pickupSprites[(pickups[loopIndex][0])][3];
      drawW = pickupSprites[(pickups[loopIndex][0])][0];
      drawH = pickupSprites[(pickups[loopIndex][0])][1];

      // Skips pickups wholly right of, left of or below the screen; those wholly above fail the
      // next test.
      if ((drawX > screenWidth) || (drawX + drawW < 0) || (drawY > screenHeight)) continue;
      if (drawY + drawH >= 0)
      {
        drawSprite(articleImages[(pickups[loopIndex][0])], drawX, drawY, 0, 0, drawW, drawH, pickups[loopIndex][6], graphics);
      }
    }
  }
  
  /**
   * Draws the status panel, an energy bar 3 + 7 * energy wide (171 at the full 24, 87 at 12) and
   * up to five inventory icons 30 pixels apart. Keys are centred using their pickupSprites width,
   * and items 0..2 use the 16 by 16 icons articleImages[10..12], offset 7 to centre them.
   */
  public void drawHud()
  {
    drawSprite(uiImage, 0, 0, 0, 0, 174, 29, 0, graphics);
    drawSprite(uiImage, 0, 3, 0, 29, 3 + player.energy * 7, 8, 0, graphics);

    for (loopIndex = 0; loopIndex < 5; loopIndex++)
    {
      if (heldItems[loopIndex] >= 0)
      {
        if (heldItems[loopIndex] >= 3)
        {
          drawSprite(articleImages[(heldItems[loopIndex])], 5 + loopIndex * 30 + ((30 - pickupSprites[heldItems[loopIndex]][0]) / 2), 13, 0, 0, pickupSprites[heldItems[loopIndex]][0], pickupSprites[heldItems[loopIndex]][1], 0, graphics);
        }
        else
        {
          drawSprite(articleImages[(10 + heldItems[loopIndex])], 5 + loopIndex * 30 + 7, 13, 0, 0, 16, 16, 0, graphics);
        }
      }
    }
  }
  
  /**
   * Paints the black overlay for the active transition type from transitionState. Direction 0
   * covers the screen with the shrinking shapes; chooseTransition always sets direction 0.
   */
  private void drawTransition()
  {
    if (transitionState[0] == 1)
    {
      switch (transitionState[1])
      {
        case 0:
          graphics.setColor(0);

          if (transitionState[5] == 0)
          {
            for (loopIndex = 0; loopIndex < (screenHeight / 12) + 1; loopIndex++)
            {
              graphics.fillRect(0, (12 * loopIndex), screenWidth, transitionBars[loopIndex]);
            }
          }
          else if (transitionState[5] == 1)
            {
              for (loopIndex = 0; loopIndex < (screenHeight / 12) + 1; loopIndex++)
              {
                graphics.fillRect(0, screenHeight - (12 * loopIndex), screenWidth, (12 - transitionBars[loopIndex]));
              }
            }
          break;

        case 1:
          graphics.setColor(0);

          if (transitionState[5] == 0)
          {
            for (loopIndex = 0; loopIndex < (screenHeight / 24) + 1; loopIndex++)
            {
              for (innerIndex = 0; innerIndex < (screenWidth / 24) + 1; innerIndex++)
              {
                // Each square is centred in its 24-pixel cell: size 24 covers the cell, and size
                // 12 leaves a 6-pixel border uncovered.
                graphics.fillRect(24 * innerIndex + 12 - transitionState[4] / 2, 24 * loopIndex + 12 - transitionState[4] / 2, transitionState[4], transitionState[4]);
              }
            }
          }
          else if (transitionState[5] == 1)
            {
              for (loopIndex = 0; loopIndex < (screenHeight / 24) + 1; loopIndex++)
              {
                for (innerIndex = 0; innerIndex < (screenWidth / 24) + 1; innerIndex++)
                {
                  graphics.fillRect(24 * innerIndex + transitionState[4] / 2, 24 * loopIndex + transitionState[4] / 2, 24 - transitionState[4], 24 - transitionState[4]);
                }
              }
            }
          break;

        case 2:
          graphics.setColor(0);

          if (transitionState[5] == 0)
          {
            for (loopIndex = 0; loopIndex < (screenHeight / (screenHeight / 25) + 1); loopIndex++)
            {
              // Bars of screenHeight / 25 pixels alternate sliding left and right by 6 per step.
              // On a 320-high screen that is 27 bars of 12 pixels.
              if (loopIndex % 2 == 0) graphics.fillRect(-10 - transitionState[2] * 6, (screenHeight / 25) * loopIndex, screenWidth + 30, screenHeight / 25);
              else
              {
                graphics.fillRect(-20 + transitionState[2] * 6, (screenHeight / 25) * loopIndex, screenWidth + 30, screenHeight / 25);
              }
            }
          }
          else if (transitionState[5] == 1)
            {
              for (loopIndex = 0; loopIndex < (screenHeight / (screenHeight / 25) + 1); loopIndex++)
              {
                if (loopIndex % 2 == 0) graphics.fillRect((screenWidth + 10) - transitionState[2] * 6, (screenHeight / 25) * loopIndex, screenWidth + 30, screenHeight / 25);
                else
                {
                  graphics.fillRect(-screenWidth - 30 + transitionState[2] * 6, (screenHeight / 25) * loopIndex, screenWidth + 20, screenHeight / 25);
                }
              }
            }
          break;

        case 3:
          graphics.setColor(0);

          if (transitionState[5] == 0)
          {
            // Four arcs on a circle of radius screenHeight centred mid-screen start at 90, 0, 270
            // and 180 degrees. At 92 degrees each they overlap and cover it, and as the sweep
            // shrinks four widening wedges open.
            graphics.fillArc(screenWidth / 2 - screenHeight, 0 - screenHeight / 2, screenHeight * 2, screenHeight * 2, -270, transitionState[4]);
            graphics.fillArc(screenWidth / 2 - screenHeight, 0 - screenHeight / 2, screenHeight * 2, screenHeight * 2, 0, transitionState[4]);
            graphics.fillArc(screenWidth / 2 - screenHeight, 0 - screenHeight / 2, screenHeight * 2, screenHeight * 2, 270, transitionState[4]);
            graphics.fillArc(screenWidth / 2 - screenHeight, 0 - screenHeight / 2, screenHeight * 2, screenHeight * 2, -180, transitionState[4]);
          }
          else if (transitionState[5] == 1)
            {
              graphics.fillArc(screenWidth / 2 - screenHeight, 0 - screenHeight / 2, screenHeight * 2, screenHeight * 2, -270, 90 - transitionState[4]);
              graphics.fillArc(screenWidth / 2 - screenHeight, 0 - screenHeight / 2, screenHeight * 2, screenHeight * 2, 0, 90 - transitionState[4]);
              graphics.fillArc(screenWidth / 2 - screenHeight, 0 - screenHeight / 2, screenHeight * 2, screenHeight * 2, 270, 90 - transitionState[4]);
              graphics.fillArc(screenWidth / 2 - screenHeight, 0 - screenHeight / 2, screenHeight * 2, screenHeight * 2, -180, 90 - transitionState[4]);
            }
          break;

        case 4:
          if (transitionState[5] == 0);
          else
          {
            if (transitionState[5] == 1) ;
          }
          break;
      }
    }
  }
  
  /**
   * Draws the sorted slots in order, back to front. Each entity gets a ground shadow before its
   * sprite, so a blinking player keeps its shadow. Map objects may also draw attached content: the
   * lid of a type 22, a linked object with fire particles, a linked pickup, or the items placed in
   * a type 17.
   */
  public void drawActors()
  {
    for (loopIndex = 0; loopIndex < drawCount; loopIndex++)
    {
      if (drawItems[loopIndex][0] == 0)
      {
        drawSprite(shadowImages[1], player.scrollX - 15, player.scrollY - 7, 0, 0, 32, 17, 0, graphics);
        if (drawItems[loopIndex][1] == 0) drawSprite(playImages[drawItems[loopIndex][6]], drawItems[loopIndex][7], drawItems[loopIndex][8], 0, 0, 34, 63, drawItems[loopIndex][13], graphics);
      }
      else if (drawItems[loopIndex][0] == 1)
        {
          // Type 2 uses the small shadow and type 4 none.
          if (actors[drawItems[loopIndex][2]].type == 2) drawSprite(shadowImages[0], actors[drawItems[loopIndex][2]].scrollX - 10, actors[drawItems[loopIndex][2]].scrollY - 4, 0, 0, 20, 9, 0, graphics);
          else if (actors[drawItems[loopIndex][2]].type != 4) drawSprite(shadowImages[1], actors[drawItems[loopIndex][2]].scrollX - 15, actors[drawItems[loopIndex][2]].scrollY - 7, 0, 0, 32, 17, 0, graphics);

          drawSprite(enemyImages[drawItems[loopIndex][1]], drawItems[loopIndex][7], drawItems[loopIndex][8], drawItems[loopIndex][9], drawItems[loopIndex][10], drawItems[loopIndex][11], drawItems[loopIndex][12], drawItems[loopIndex][13], graphics);
        }
        else if (drawItems[loopIndex][0] == 2)
          {
            // A falling object still in the air casts a shadow at its ground point, since its
            // sprite is raised by column 18.
            if (((drawItems[loopIndex][1] == 13) || (drawItems[loopIndex][1] == 14) || (drawItems[loopIndex][1] == 15)) && (mapObjects[drawItems[loopIndex][2]][18] < 0) && (mapObjects[drawItems[loopIndex][2]][19] == 1))
              drawSprite(shadowImages[1], mapObjects[drawItems[loopIndex][2]][4] - 15, mapObjects[drawItems[loopIndex][2]][5] - 7, 0, 0, 32, 17, 0, graphics);

            if ((drawItems[loopIndex][7] <= screenWidth) && (drawItems[loopIndex][7] + drawItems[loopIndex][11] >= 0))
              if ((drawItems[loopIndex][8] <= screenHeight) && (drawItems[loopIndex][8] + drawItems[loopIndex][12] >= 0))
              {
                // {1:type, 2:subtype, 3:index, 4:sequenceIndex, 5:frameIndex, 6:frameTimer, 7:currentFrame, 8:scrollX, 9:scrollY, 10:rx, 11:ry, 12:width, 13:height, 14:flipped}
                drawSprite(itemImages[drawItems[loopIndex][1]], drawItems[loopIndex][7], drawItems[loopIndex][8], drawItems[loopIndex][9], drawItems[loopIndex][10], drawItems[loopIndex][11], drawItems[loopIndex][12], drawItems[loopIndex][13], graphics);
              }

            if (drawItems[loopIndex][1] == 22)
            {
              // A closed type 22 shows lid image 23. An open one shows image 24, shifted right by
              // 19 at flip 0 and left by 4 at flip 1.
              if (mapObjects[drawItems[loopIndex][2]][19] == 0) drawSprite(itemImages[23], drawItems[loopIndex][7], drawItems[loopIndex][8] - 6, drawItems[loopIndex][9], drawItems[loopIndex][10], 46, 28, drawItems[loopIndex][13], graphics);
              if (mapObjects[drawItems[loopIndex][2]][19] == 1) drawSprite(itemImages[24], drawItems[loopIndex][7] + 19 - 23 * drawItems[loopIndex][13], drawItems[loopIndex][8] - 26, drawItems[loopIndex][9], drawItems[loopIndex][10], 30, 38, drawItems[loopIndex][13], graphics);
            }

            // Linked content is drawn when column 16 is 0, which an opened type 22 has, or when
            // the object is type 17. Column 14 picks it: 1 a linked map object raised by its
            // column 17, 2 the linked pickup raised by its column 8 while untaken, above 2 the
            // placed items.
            if (((mapObjects[drawItems[loopIndex][2]][16] == 0) || (drawItems[loopIndex][1] == 17)) && (drawItems[loopIndex][6] >= 0))
            {
              if (drawItems[loopIndex][5] == 1)
              {
                drawSprite(itemImages[(mapObjects[drawItems[loopIndex][6]][1])], mapObjects[drawItems[loopIndex][6]][4] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][4], mapObjects[drawItems[loopIndex][6]][5] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][5] + mapObjects[drawItems[loopIndex][6]][17], 0, 0, mapObjects[drawItems[loopIndex][6]][7], mapObjects[drawItems[loopIndex][6]][8], mapObjects[drawItems[loopIndex][6]][6], graphics);

                if (mapObjects[drawItems[loopIndex][6]][1] == 21)
                {
                  // Five fire particles come from a strip of seven 6-pixel frames, each out of
                  // phase. With animFrame 5, the first reads frame (5 + 8) % 7 = 6 at source x 36.
                  drawSprite(fireImage, mapObjects[drawItems[loopIndex][6]][4] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][4] + 3, mapObjects[drawItems[loopIndex][6]][5] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][5] + mapObjects[drawItems[loopIndex][6]][17] - 8, ((animFrame + 8) % 7) * 6, 0, 6, 10, mapObjects[drawItems[loopIndex][6]][6], graphics);
                  drawSprite(fireImage, mapObjects[drawItems[loopIndex][6]][4] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][4] + 11, mapObjects[drawItems[loopIndex][6]][5] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][5] + mapObjects[drawItems[loopIndex][6]][17] - 10, ((animFrame + 2) % 7) * 6, 0, 6, 10, mapObjects[drawItems[loopIndex][6]][6], graphics);
                  drawSprite(fireImage, mapObjects[drawItems[loopIndex][6]][4] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][4] + 3, mapObjects[drawItems[loopIndex][6]][5] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][5] + mapObjects[drawItems[loopIndex][6]][17] + 5, ((animFrame + 14) % 7) * 6, 0, 6, 10, mapObjects[drawItems[loopIndex][6]][6], graphics);
                  drawSprite(fireImage, mapObjects[drawItems[loopIndex][6]][4] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][4] + 18, mapObjects[drawItems[loopIndex][6]][5] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][5] + mapObjects[drawItems[loopIndex][6]][17] - 2, ((animFrame + 24) % 7) * 6, 0, 6, 10, mapObjects[drawItems[loopIndex][6]][6], graphics);
                  drawSprite(fireImage, mapObjects[drawItems[loopIndex][6]][4] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][4] + 18, mapObjects[drawItems[loopIndex][6]][5] + tileSprites[mapObjects[drawItems[loopIndex][6]][1]][5] + mapObjects[drawItems[loopIndex][6]][17] + 7, ((animFrame + 20) % 7) * 6, 0, 6, 10, mapObjects[drawItems[loopIndex][6]][6], graphics);
                }
              }

              if ((drawItems[loopIndex][5] == 2) && (pickups[drawItems[loopIndex][6]][1] == 0)) drawSprite(articleImages[(pickups[drawItems[loopIndex][6]][0])], pickups[drawItems[loopIndex][6]][4] + pickupSprites[pickups[drawItems[loopIndex][6]][0]][2], pickups[drawItems[loopIndex][6]][5] + pickupSprites[pickups[drawItems[loopIndex][6]][0]][3] + pickups[drawItems[loopIndex][6]][8], 0, 0, pickupSprites[pickups[drawItems[loopIndex][6]][0]][0], pickupSprites[pickups[drawItems[loopIndex][6]][0]][1], pickups[drawItems[loopIndex][6]][6], graphics);

              if (drawItems[loopIndex][5] > 2)
              {
                // Placed items come from the bits of column 16 minus 2: bit 1 is item 0, bit 2
                // item 1 and bit 4 item 2, at offsets that mirror with the flip.
                if (drawItems[loopIndex][13] == 0)
                {
                  if (((mapObjects[drawItems[loopIndex][2]][16] - 2 & 4) >> 2) > 0) drawSprite(articleImages[2], drawItems[loopIndex][7] + 34, drawItems[loopIndex][8] - 6, 0, 0, 24, 24, drawItems[loopIndex][13], graphics);
                  if (((mapObjects[drawItems[loopIndex][2]][16] - 2 & 2) >> 1) > 0) drawSprite(articleImages[1], drawItems[loopIndex][7] + 19, drawItems[loopIndex][8] + 1, 0, 0, 24, 24, drawItems[loopIndex][13], graphics);
                  if (((mapObjects[drawItems[loopIndex][2]][16] - 2 & 1) >> 0) > 0) drawSprite(articleImages[0], drawItems[loopIndex][7] + 4, drawItems[loopIndex][8] + 8, 0, 0, 24, 24, drawItems[loopIndex][13], graphics);
                }
                else if (drawItems[loopIndex][13] == 1)
                {
                  if (((mapObjects[drawItems[loopIndex][2]][16] - 2 & 1) >> 0) > 0) drawSprite(articleImages[0], drawItems[loopIndex][7] + 9, drawItems[loopIndex][8] - 6, 0, 0, 24, 24, drawItems[loopIndex][13], graphics);
                  if (((mapObjects[drawItems[loopIndex][2]][16] - 2 & 2) >> 1) > 0) drawSprite(articleImages[1], drawItems[loopIndex][7] + 24, drawItems[loopIndex][8] + 1, 0, 0, 24, 24, drawItems[loopIndex][13], graphics);
                  if (((mapObjects[drawItems[loopIndex][2]][16] - 2 & 4) >> 2) > 0) drawSprite(articleImages[2], drawItems[loopIndex][7] + 39, drawItems[loopIndex][8] + 8, 0, 0, 24, 24, drawItems[loopIndex][13], graphics);
                }
              }
            }
          }
    }
  }
  
  /**
   * Draws the width by height region at srcX, srcY of image with its top left at x, y, by clipping
   * to that rectangle and drawing the whole image shifted. Flip 1 mirrors the whole image, so the
   * region starts at image width - srcX - width: with width 100, srcX 20 and region 30 it starts
   * at 50, and the image goes at x - 50. Other flip values draw nothing, and the clip is reset to
   * the full screen.
   */
  private void drawSprite(Image image, int x, int y, int srcX, int srcY, int width, int height, int flip, Graphics graphics)
  {
    graphics.setClip(x, y, width, height);//only this area can draw, image For the picture need to draw
    
    if(flip == 0)
    {// orginal
      graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }
    else if(flip == 1)
    {// mirror
      graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x - (image.getWidth() - srcX - width), y - srcY, Graphics.TOP | Graphics.LEFT);
    }
    
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }
  
  /**
   * Loads one image group by number: 0 player frames, 2 object sprites, 4 door images, 5 article
   * images, 6 shadows plus the fire and HUD images. Callers must load all five before the world is
   * first drawn; other numbers do nothing.
   */
  public void loadImageSet(int imageSet)
  {
    switch (imageSet)
    {
      case 0:
        playImages = new Image[10];
        loopCount = playImages.length;

        for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
        {
          playImages[loopIndex] = loadImage("/play" + loopIndex + ".png");
        }
      break;

      case 2:
        itemImages = new Image[25];
        loopCount = itemImages.length;

        for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
        {
          itemImages[loopIndex] = loadImage("/item" + loopIndex + ".png");
        }
      break;

      case 4:
        doorImages = new Image[13];
        loopCount = doorImages.length;

        for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
        {
          doorImages[loopIndex] = loadImage("/door" + loopIndex + ".png");
        }
      break;

      case 5:
        articleImages = new Image[13];
        loopCount = articleImages.length;

        for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
        {
          articleImages[loopIndex] = loadImage("/article" + loopIndex + ".png");
        }
      break;

      case 6:
        shadowImages = new Image[2];
        loopCount = shadowImages.length;

        for (loopIndex = 0; loopIndex < loopCount; loopIndex++)
        {
          shadowImages[loopIndex] = loadImage("/shadow" + loopIndex + ".png");
        }

        fireImage = loadImage("/fire.png");
        uiImage = loadImage("/ui.png");
      break;
    }
  }
  
  /**
   * Reads tableCount count-prefixed tables from path, starting resourceOffset bytes in. Each table
   * is a big-endian short row count, then rows * columns big-endian shorts. resourceOffset grows
   * by 2 + rows * columns * 2 per table, 62 bytes for 3 rows of 10, so the next call resumes after
   * it. On an exception it prints the trace and returns what it has, with unread tables left null.
   */
  public short[][][] loadShortTable(String path, int tableCount, int columns)
  {
    short[][][] tables = new short[tableCount][][];

    try
    {
      InputStream is = getClass().getResourceAsStream(path);
      DataInputStream dis = new DataInputStream(is);

      // The skip happens on the raw stream before any read through the wrapper.
      is.skip(resourceOffset);

      for (int t = 0; t < tableCount; ++t)
      {
        short rows = dis.readShort();
        resourceOffset += 2;
        tables[t] = new short[rows][columns];
        resourceOffset += rows * columns * 2;

        for (int row = 0; row < rows; ++row)
          for (int col = 0; col < columns; ++col)
          {
            tables[t][row][col] = dis.readShort();
          }
      }

      dis.close();

      System.gc();
      Thread.yield();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return tables;
  }
  
  /**
   * Reads rows * columns single bytes from resourceOffset with no count prefix and does not
   * advance resourceOffset. At end of stream read() returns -1, which is stored as -1.
   */
  public byte[][] loadByteTable(String path, int rows, int columns)
  {
    byte[][] table = new byte[rows][columns];

    try
    {
      InputStream is = getClass().getResourceAsStream(path);
      is.skip(resourceOffset);

      for (int row = 0; row < rows; ++row)
        for (int col = 0; col < columns; ++col)
        {
          table[row][col] = (byte) is.read();
        }
        
      is.close();
      System.gc();
      Thread.yield();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return table;
  }
  
  /**
   * Returns null when the image cannot be created, after printing the trace.
   */
  private Image loadImage(String path)
  {
    Image image = null;

    try
    {
      image = Image.createImage(path);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return image;
  }
}
