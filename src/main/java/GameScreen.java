/*
 * Runs a falling-ball colour-matching game on a full-screen canvas driven by its own thread. The
 * constructor picks a device profile, image folder and cell size from the screen size. init() then
 * loads images, allocates the grid and starts run(), and resetGame() fills that grid, so the three
 * must be called in that order. run() is a state machine on the state field: waiting balls are
 * launched, move until placePiece sticks one into the grid, collectGroup and floodCount gather
 * same-coloured neighbours, and SETTLING animates, clears and compacts them. Key callbacks only
 * set flags that moveActivePiece reads on the game thread. All drawing goes into backBuffer, and
 * requestRepaint blocks until paint has copied it to the screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Extends FullCanvas so the board covers the whole display, and implements Runnable so run() can
 * serve as the body of the game thread that init() starts.
 */
class GameScreen extends FullCanvas implements Runnable {

   public static final int ROW_SHIFT_STEP = 6;
   /**
    * Marks both an empty grid cell and a piece that has already been placed or exploded. Colour
    * indices start at 0, so any value of 0 or more is a ball.
    */
   public static final int EMPTY_CELL = -1;
   /**
    * Key code keyPressed treats as the left soft key, which always opens the splash screen
    * whatever the game state.
    */
   public static final int KEY_SOFT_LEFT = -6;
   public static final int KEY_SOFT_RIGHT = -7;
   private static final int BOARD_TOP_PAD = 24;
   private static final int MIN_SCREEN_HEIGHT = 110;
   /**
    * Real canvas size, read once in the constructor; gameWidth and gameHeight are later forced to
    * these values.
    */
   int canvasWidth;
   int canvasHeight;
   /**
    * Off-screen image that every draw routine writes to through backGraphics; paint only copies it
    * to the screen, so whatever is drawn here stays until it is overwritten.
    */
   Image backBuffer;
   Image backgroundImage;
   Graphics backGraphics;
   Font font;
   /**
    * First set per profile, then overwritten with the canvas size in the constructor, so every
    * later calculation uses the real screen size.
    */
   static int gameWidth;
   static int gameHeight;
   int hudX;
   int hudY;
   /**
    * Left margin that centres the grid horizontally; computed in init() from the space left over
    * after whole cells.
    */
   static int boardOffsetX;
   int score;

   /**
    * STATE_GAME_OVER and STATE_LOST share the value 5, and STATE_PAUSED and STATE_PAUSE_MENU share
    * 7, so each pair names one and the same case of the run() switch.
    */
   private static final int STATE_GAME_OVER = 5;
   private static final int STATE_PAUSED = 7;
   int state;
   public static final int STATE_IDLE = 0;
   public static final int STATE_FALLING = 1;
   private static final int STATE_DROPPING = 2;
   private static final int STATE_SETTLING = 3;
   private static final int STATE_CHAIN = 4;
   private static final int STATE_LOST = 5;
   public static final int STATE_CLEARING = 6;
   private static final int STATE_PAUSE_MENU = 7;
   private static final int STATE_RESUMING = 8;
   private static final int STATE_LEVEL_DONE = 9;
   private static final int STATE_LEVEL_INIT = 10;
   private static final int STATE_LEVEL_START = 11;
   public static final int STATE_NEXT_LEVEL = 12;
   private static final int STATE_UNUSED_13 = 13;
   private static final int STATE_REFILL = 14;
   public static final int STATE_RESTART_LEVEL = 16;
   public static final int STATE_ROUND_END = 17;
   public static final int STATE_SCORE_SCROLL = 18;
   /**
    * Set by requestRepaint on the game thread and cleared by paint on the UI thread; volatile so
    * the spinning loop in requestRepaint sees paint's write.
    */
   volatile boolean paintPending;
   /**
    * Checked first by playSound; while false no tone data is built or played.
    */
   static boolean soundEnabled;
   static boolean highFrameRate;
   /**
    * Selects the shorter frame waits in run(): 60 instead of 80 ms while aiming and 10 instead of
    * 20 ms while balls fly.
    */
   static boolean fastDevice;
   /**
    * Input flags written by keyPressed and keyReleased on the UI thread and read by
    * moveActivePiece on the game thread; movement flags stay true while their key is held.
    */
   boolean movingLeft;
   boolean movingRight;
   boolean rotateRequested;
   boolean wasPaused;
   boolean softDropHeld;
   boolean levelStarted;
   boolean cycleRequested;
   BitmapFont textRenderer;
   InputStream resourceStream = null;
   /**
    * Toggled by key 0; run() compares it with wasPaused once per pass and calls pauseGame or
    * resumeGame only when the two differ.
    */
   volatile boolean paused;
   /**
    * State that pauseGame saves and STATE_RESUMING puts back.
    */
   int savedState;
   Form highScoreForm;
   TextField nameField;
   HighScores highScores;
   /**
    * Vertical position of the high-score image; STATE_SCORE_SCROLL lowers it by 3 per pass, and
    * keyPressed ignores keys while it is above 0 in that state.
    */
   int highScoreSlideY;
   Image highScoreImage;
   boolean running = false;
   /**
    * Row of explodeImage that drawExplosion uses, set by collectGroup to the colour of the
    * exploding group.
    */
   int explodeColor;
   private static final int BALL_FRAMES = 9;
   private static final int SHAKE_FRAMES = 5;
   private static final int FLASH_FRAMES = 4;
   private static final int BOUNCE_FRAMES = 8;
   private static final int BLINK_FRAMES = 2;
   /**
    * Cell size and row pitch, set per profile in the constructor. lineSpacing is the row pitch
    * only in distanceToCell and the scroll values; all other grid maths uses cellHeight.
    */
   public static int cellWidth;
   public static int cellHeight;
   public static int lineSpacing;
   public static int spareSize;
   private static final int HALF_CELL_WIDTH = GameScreen.cellWidth / 2;
   public static final int DIFF_EASY = 0;
   private static final int SPLASH_FRAMES = 1;
   /**
    * Capacity of cellBuffer, the storage handed to cellQueue.
    */
   public static final int MAX_CELLS = 50;
   /**
    * Indexed [column][row] with row 0 at the top of the screen, and sized one column and one row
    * larger than the visible board. The spare row lets compactColumns read grid[c][k + 1] up to k
    * = gridRows - 1.
    */
   byte[][] grid;
   /**
    * Visit marks for floodCount: collectGroup resets every visible cell to EMPTY_CELL and
    * floodCount writes 1 into each cell it has counted.
    */
   byte[][] markGrid;
   /**
    * Colour floodCount matches against, taken from the cell where the latest ball stuck.
    */
   int targetColor;
   static int gridColumns;
   /**
    * One more than rowsOnScreen, so the grid covers a partly hidden row below the visible ones.
    */
   static int gridRows;
   /**
    * Picks which row parity counts as shifted in distanceToCell and floodCount, and shortens the
    * new row in pushNewRow when false.
    */
   boolean staggerOdd;
   int unusedCounterR;
   int dropCounter;
   boolean gameOverFlag;
   /**
    * Balls waiting at the bottom before launch; spawnPieces copies the first activePieceCount of
    * them into activePieces.
    */
   Ball[] nextPieces;
   int dropDelay;
   long elapsedMillis;
   /**
    * Exclusive upper bound for random colours: startLevel sets 4, or 2 when roundOver is set.
    */
   static int colorCount;
   int moveSpeed;
   /**
    * Per-profile speed: 32, tripled to 96 on profiles 2 and 3 and quadrupled to 128 on profile 1;
    * it becomes moveSpeed, and a soft drop sets pieces to five times it.
    */
   int stepSize;
   static boolean musicOn;
   int fallSpeedBase;
   int maxFallSpeed;
   int lockDelay;
   int centerX;
   int floorY;
   int spawnDelay;
   int matchThreshold;
   Thread gameThread;
   int fallTimer;
   long lastTickTime;
   /**
    * Null until spawnPieces creates it at launch, and null again once a turn ends. An element's
    * color becomes EMPTY_CELL once that ball is stuck or exploded, which is how the other methods
    * skip it.
    */
   Piece[] activePieces;
   /**
    * Created in init(), so randomInRange and everything that picks colours must not run before
    * init().
    */
   private static Random rng;
   int level;
   /**
    * Starts each level as ROWS_PER_LEVEL[level], is one lower on profiles 4 and 5, and is reduced
    * by the rows just filled, ending at 0.
    */
   int ballsPerRow;

   /**
    * Number of filled top rows per level, indexed directly by level. It has 24 entries, so level
    * must stay below 24 wherever it is read.
    */
   static final int[] ROWS_PER_LEVEL = {
      2, 3, 4, 2, 3, 4, 2, 3, 4,
      2, 3, 4, 2, 3, 4, 2, 3, 4,
      2, 3, 4, 2, 3, 4,};
   private static final int ARRAY_CAPACITY = 50;
   /**
    * cellQueue works over cellBuffer; floodCount adds each matched cell to it and SETTLING or
    * CHAIN walk it with rewind and next.
    */
   Cell[] cellBuffer = new Cell[MAX_CELLS];
   CellQueue cellQueue = new CellQueue(cellBuffer);
   Cell currentCell;
   Image ballsImage;
   Image spareImage;
   Image sparkImage;
   Image levelFrame;
   int spareCounter;
   int hitCount;
   private static final int HUD_LINES = 5;
   Image explodeImage;
   /**
    * Explosion frame index and its step: SETTLING counts 0 up to 4, turns back down, and finishes
    * the group when the index reaches -1.
    */
   int scanStep;
   int scanDirection;
   int spareOffset;
   boolean roundOver;
   /**
    * Negative offset of lineSpacing - 1 that pushNewRow subtracts from boardTopY; scrollPosX holds
    * the same value scaled by 256.
    */
   int scrollMin;
   int scrollPosX;
   int targetRows;
   /**
    * Cell where the latest ball stuck. resetGame sets both to minus the screen area, a value far
    * outside the board.
    */
   int hitColumn;
   int hitRow;
   int unusedFlag;
   int unusedFlagTwo;
   int unusedOffset;
   int unusedIndex;
   int unusedTotal;
   int unusedBudget;
   int tickCounter;
   boolean unusedFlagThree;
   long startTime;
   /**
    * Output of locateCell. Each caller reads it right after the call, because the next locateCell
    * overwrites it.
    */
   int targetCol;
   int targetRow;
   int unusedSpeed;
   int unusedCount;
   boolean flashing;
   Bubbles midlet;
   /**
    * Frame counter from 0 to 3, advanced every seventh loop pass while balls are flying.
    */
   int animFrame;
   boolean autoPlay = false;
   int rowsOnScreen;
   public static final int SPEED_SLOW = 0;
   public static final int SPEED_MEDIUM = 1;
   public static final int SPEED_FAST = 2;
   /**
    * Chooses the launch shape: 0 is two balls side by side, 1 three in a row, 2 a two-by-two
    * block, matching activePieceCount 2, 3 and 4.
    */
   static int layoutMode;
   public static final int ROTATION_0 = 0;
   public static final int ROTATION_90 = 1;
   boolean matchedThisTurn;
   int idleTurns;
   /**
    * When 1, FALLING launches the waiting balls without a key press; when 0, SETTLING pushes a new
    * row after two turns without a match.
    */
   static int phase;
   /**
    * Cleared after each exploded group; REFILL pushes a new row once it exceeds 3.
    */
   int noMatchCount;
   int lastPlacedIndex;
   int boardTopY;
   /**
    * True from launch until every ball has settled. It stops moveActivePiece from spawning twice
    * in one turn and decides whether cycleColors rotates the waiting or the flying balls.
    */
   boolean dropStarted;
   int activePieceCount;
   /**
    * Placements left in the current launch; rotatePieces only acts while it still equals
    * activePieceCount, that is before any ball has stuck.
    */
   int remainingPlacements;
   int rotationPhase;
   public static final int DIR_UP = 0;
   public static final int DIR_RIGHT = 1;
   public static final int DIR_DOWN = 2;
   public static final int DIR_LEFT = 3;
   /**
    * Profile 1 to 5 chosen from the screen size; it sets cell sizes, font, image folder and which
    * draw paths are used.
    */
   static int deviceProfile;
   public static final int MENU_ITEM_1 = 1;
   public static final int MENU_ITEM_2 = 2;
   public static final int MENU_ITEM_3 = 3;
   public static final int MENU_ITEM_4 = 4;
   public static final int MENU_ITEM_5 = 5;
   /**
    * Folder prefixed to every image path; empty until the constructor picks one.
    */
   static String resourceFolder = "";
   public static final int OPTION_0 = 0;
   public static final int OPTION_1 = 1;
   public static final int OPTION_2 = 2;
   public static final int OPTION_3 = 3;
   public static final int OPTION_4 = 4;

    public GameScreen(Bubbles midlet) {
      this.midlet = midlet;
      // Frees memory before the screen-sized buffer and images are allocated.
      System.gc();
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      // Each branch matches a screen width with one of two heights. For example a 176 by 208
      // canvas becomes profile 1, and any size not listed falls to profile 2 with the last folder.
      if ( this.canvasWidth == 176 && canvasHeight == 144 || this.canvasWidth == 176 && this.canvasHeight == 208 ) {
         GameScreen.gameWidth = this.canvasWidth;
         GameScreen.gameHeight = this.canvasHeight;
         GameScreen.deviceProfile = 1;
         GameScreen.resourceFolder = "/7650";
         }
         else 
            if ( this.canvasWidth == 128 && canvasHeight == 96 || this.canvasWidth == 128 && this.canvasHeight == 128 ) {
            GameScreen.gameWidth = 128;
            GameScreen.gameHeight = 128;
            GameScreen.deviceProfile = 2;

            GameScreen.resourceFolder = "/7210";
            }
            else 
               if ( this.canvasWidth == 96 && canvasHeight == 65 || this.canvasWidth == 96 && this.canvasHeight == 54 ) {
               GameScreen.gameWidth = this.canvasWidth;
               GameScreen.gameHeight = this.canvasHeight;
               // Screens of the same size are split by colour support: colour displays get profile
               // 4, monochrome ones profile 5.
               if ( midlet.display.isColor() ) {
                  GameScreen.deviceProfile = 4;
                  GameScreen.resourceFolder = "/3510";
                  }
                  else {
                  GameScreen.deviceProfile = 5;
                  GameScreen.resourceFolder = "/6310";
                  }
               }
               else 
                  if ( this.canvasWidth == 101 && canvasHeight == 80 || this.canvasWidth == 101 && this.canvasHeight == 64 ) {
                  GameScreen.gameWidth = this.canvasWidth;
                  GameScreen.gameHeight = this.canvasHeight;
                  if ( midlet.display.isColor() ) {
                     GameScreen.deviceProfile = 4;
                     GameScreen.resourceFolder = "/S55";
                     }
                     else {
                     GameScreen.deviceProfile = 5;
                     GameScreen.resourceFolder = "/6310";
                     }
                  }
                  else 
                     if ( this.canvasWidth == 160 && this.canvasHeight == 120 ) {
                     GameScreen.gameWidth = 160;
                     GameScreen.gameHeight = 120;
                     GameScreen.deviceProfile = 3;
                     GameScreen.resourceFolder = "/7210";
                     }
                     else {
                     GameScreen.gameWidth = this.canvasWidth;
                     GameScreen.gameHeight = this.canvasHeight;
                     GameScreen.deviceProfile = 2;
                     GameScreen.resourceFolder = "/T720";
                  }
      // Example: profile 1 uses 16-pixel cells, so a 176 by 208 screen gives 11 columns, 13
      // visible rows and 14 grid rows further down.
      if ( GameScreen.deviceProfile == 4 ) {
         GameScreen.cellWidth = 8;
         GameScreen.cellHeight = 8;
         GameScreen.spareSize = 8;
         GameScreen.lineSpacing = 8;
      }
      else if ( GameScreen.deviceProfile == 5 ) {
         GameScreen.cellWidth = 7;
         GameScreen.cellHeight = 7;
         GameScreen.spareSize = 7;
         GameScreen.lineSpacing = 6;
      }
      else if ( GameScreen.deviceProfile == 2 || GameScreen.deviceProfile == 3) {
         GameScreen.cellWidth = 10;
         GameScreen.cellHeight = 10;
         GameScreen.spareSize = 9;
         GameScreen.lineSpacing = 9;
      }
      else if ( GameScreen.deviceProfile == 1 ) {
         GameScreen.cellWidth = 16;
         GameScreen.cellHeight = 16;
         GameScreen.spareSize = 16;
         GameScreen.lineSpacing = 16;
      }

      // A failed load is swallowed and leaves backgroundImage null; fillRegion draws it on every
      // profile except 5.
      try {
         backgroundImage = Image.createImage("" + resourceFolder + "/background.png");
      } catch ( Exception e ) {};

      // Replaces the per-profile size with the real one, so a 128 by 96 canvas keeps a height of
      // 96 even though its branch set 128.
      GameScreen.gameWidth = this.canvasWidth;
      GameScreen.gameHeight = this.canvasHeight;
      backBuffer = Image.createImage( GameScreen.gameWidth, GameScreen.gameHeight );
      backGraphics = backBuffer.getGraphics();
      // The clip starts at the full buffer; later drawing routines narrow it and reset it
      // themselves.
      backGraphics.setClip(0, 0, GameScreen.gameWidth , GameScreen.gameHeight );

      if ( GameScreen.deviceProfile == 1) {
         font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
      }
      else if ( GameScreen.deviceProfile == 2 || GameScreen.deviceProfile == 3) {
         font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      }
      else {
         font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      }
      backGraphics.setFont( font );

      // Whole cells only: with 10-pixel cells on a 128 by 128 screen this gives 12 columns, 12
      // visible rows and 13 grid rows.
      boardTopY = gameHeight - cellHeight;
      gridColumns = gameWidth / cellWidth;
      rowsOnScreen = gameHeight / cellHeight;
      gridRows = rowsOnScreen + 1;
      this.highScoreForm = new Form( "New High Score" );
      // The field accepts at most 3 characters; submitScore also cuts longer strings to 3.
      nameField = new TextField("Your name (max. 3 char):",null,3,TextField.ANY);
      highScoreForm.append( nameField );
      highScoreForm.setCommandListener(midlet);
   }

   /**
    * Must run after the constructor and before resetGame, because it creates rng and the grids
    * that resetGame fills. The thread starts only if none exists, so calling init again does not
    * start a second loop.
    */
   public void init() {
      rng = new Random();
      textRenderer = new BitmapFont();
      loadImages();
      
      // Example: 101 pixels with 8-pixel cells gives 12 columns covering 96 pixels, so the board
      // is shifted right by 2.
      boardOffsetX = ( gameWidth - ( gridColumns * cellWidth ) ) / 2;
      state = STATE_IDLE;
      if ( gameThread == null ) {
         gameThread = new Thread(this);
         gameThread.start();
      }
      tickCounter = 0;
      playSound( 0 );
      // The extra column and row are the spare cells that resetGame clears and compactColumns
      // reads past the visible board.
      grid = new byte[gridColumns + 1][gridRows + 1];
      markGrid = new byte[gridColumns + 1][gridRows + 1];
   }

   /**
    * Restores every per-game field, clears the grid and draws a fresh set of waiting balls. Any
    * exception is swallowed, so a failure part way leaves later fields at their old values.
    */
   public void resetGame() { 
      try {
         scrollMin = -( lineSpacing - 1 );
         // Holds the same offset scaled by 256 (shifted left 8 bits).
         scrollPosX = scrollMin << 8;
         targetRows = 10;
         moveSpeed = 3;
         unusedBudget = 4;
         centerX = gameWidth / 2;
         floorY = gameHeight - 9;
         movingLeft = false;
         movingRight = false;
         rotateRequested = false;
         dropStarted = false;
         levelStarted = false;
         softDropHeld = false;
         autoPlay = false;
         roundOver = false;      
         score = 0;
         maxFallSpeed = 64;
         fallSpeedBase = 64;
         lockDelay = 8;
         fallTimer = 0;      
         matchThreshold = 4;
         dropDelay = 30;
         lastPlacedIndex = -1;
         noMatchCount = 0;    
         hitColumn = hitRow = -gameWidth * gameHeight;
         gameOverFlag = false;
         paused = false;
         wasPaused = false;
         matchedThisTurn = false;
         idleTurns = 0;
         staggerOdd = false;
         activePieces = null;
         // The loops run to <= so the spare column and row are cleared too; the variable y walks
         // columns.
         for ( int y = 0; y <= gridColumns; y++ ) {
            for ( int r = 0; r <= gridRows; r++ ) {
               grid[y][r] = EMPTY_CELL;
            }
         }
         level = 0;
         dropStarted = false;
         drawBackground(backGraphics);
         // The array must exist before prepareNextPieces fills it. Because the grid was just
         // cleared, pickNewColor finds row 0 empty and chooses colours freely.
         nextPieces = new Ball[4];
         prepareNextPieces();
         drawActivePieces();
         drawHud();
         // Launch size follows layoutMode: 0 gives 2 balls, 1 gives 3 and 2 gives 4.
         if ( layoutMode == 0 ) {
            activePieceCount = layoutMode + 2;
            remainingPlacements = activePieceCount;
         }
         else if ( layoutMode == 1 ) {
            remainingPlacements = 3;
            activePieceCount = 3;
         }
         else if ( layoutMode == 2 ) {
            remainingPlacements = 4;
            activePieceCount = 4;
         }
         rotationPhase = ROTATION_0;
         lastTickTime = System.currentTimeMillis();
      } catch ( Exception e ) {
      }

   }

   public void run() {
      System.gc();
      // Time of the last frame; the FALLING and DROPPING cases wait until enough time has passed
      // since it.
      long timeStamp = System.currentTimeMillis();
      try {
         // The loop has no exit of its own; only an exception ends it, through the catch at the
         // bottom that prints the trace.
         while ( true ) {
            tickCounter++;
            // Checked on every pass, so any score above 1000 sends the next switch to the
            // game-over case.
            if ( score > 1000 ) {
               state = STATE_GAME_OVER;
            }
            // The pause key takes effect here, between passes, so that no state the loop is in the
            // middle of overwrites it.
            if ( paused != wasPaused ) {
               wasPaused = paused;
               if ( paused ) {
                  pauseGame();
               }
               else {
                  resumeGame();
               }
            }
            switch ( state ) {
               case STATE_UNUSED_13:
               default:
                  break;

               // Reached when the board has been emptied. The dialog stays up for 3 seconds,
               // during which the loop blocks and ignores pause changes, then LEVEL_INIT starts
               // the next level.
               case STATE_LEVEL_DONE:
                  drawBackground( backGraphics );
                  // The box is three quarters of the width and 7 font lines high; on a 128-pixel
                  // screen it is 96 wide and starts at x 16.
                  int dialogWidth = ( gameWidth * 3 ) / 4;
                  int dialogHeight = font.getHeight() * 7;
                  int startX = ( gameWidth - dialogWidth ) / 2;
                  int startY = ( gameHeight - dialogHeight ) / 2;

                  // Shadow outline one pixel down and right, drawn before the white fill so only
                  // its right and bottom edges remain visible.
                  backGraphics.drawRect( startX + 1, startY + 1, dialogWidth, dialogHeight );
                  backGraphics.setColor( 0xFCFCFC );
                  backGraphics.fillRect( startX, startY, dialogWidth, dialogHeight );
                  backGraphics.setColor( 0 );
                  backGraphics.drawRect( startX, startY, dialogWidth, dialogHeight );
                  backGraphics.setColor( 0 );

                  String message = "Level:".concat( String.valueOf( level ) );
                  backGraphics.drawString( message, ( gameWidth - font.stringWidth( message ) ) / 2, startY + font.getHeight(), Graphics.TOP | Graphics.LEFT );
                  message = "Completed";
                  backGraphics.drawString( message, ( gameWidth - font.stringWidth( message ) ) / 2, startY + 3 + ( 3 * font.getHeight() ), Graphics.TOP | Graphics.LEFT );
                  message = "Score:".concat( String.valueOf( score ) );
                  backGraphics.drawString( message, ( gameWidth - font.stringWidth( message ) ) / 2, startY + 3 + ( 5 * font.getHeight() ), Graphics.TOP | Graphics.LEFT );
                  backGraphics.setColor( 0xFCFCFC );
                  playSound( 4 );
                  // Waits until the dialog is on screen before the 3-second sleep, so it is
                  // visible for the whole pause.
                  requestRepaint();
                  sleepMillis( 3000L );
                  drawBackground( backGraphics );
                  requestRepaint();
                  state = STATE_LEVEL_INIT;
                  break;

               case STATE_RESTART_LEVEL:
                  // startLevel sees state still equal to STATE_RESTART_LEVEL and so keeps the
                  // current grid instead of filling new rows.
                  startLevel( level );
                  drawBackground( backGraphics );
                  drawHud();
                  drawBoard();
                  prepareNextPieces();
                  drawActivePieces();
                  requestRepaint();
                  state = STATE_FALLING;
                  break;

               case STATE_IDLE:
                  // Idle states only sleep; keys and the pause flag are checked again after each
                  // 500 ms wait.
                  sleepMillis( 500L );
                  break;

               case STATE_FALLING:
                  // Frame-limited input handling while the next pieces wait at the bottom
                  if ( !roundOver ) {

                     // Spins until 60 or 80 ms have passed since the previous frame, giving about
                     // 16 or 12 frames per second while the player aims.
                     if ( fastDevice ) {
                        while ( ( System.currentTimeMillis() - timeStamp ) < 60L ) {};
                     }
                     else {
                        while ( ( System.currentTimeMillis() - timeStamp ) < 80L ) {};
                     }
                     timeStamp = System.currentTimeMillis();
                     // May launch the balls, which switches state to DROPPING for the next pass.
                     moveActivePiece();
                     if ( score > 500 ) {
                        state = STATE_GAME_OVER;
                     }
                     // With phase 1 the balls launch on the first frame without any key.
                     if ( phase == 1 && !dropStarted ) {
                        dropStarted = true;
                        spawnPieces();
                     } 
                     requestRepaint();
                  }
                  else {
                     // ROUND_END has no case of its own, so the switch passes through default on
                     // every pass after this.
                     state = STATE_ROUND_END;
                  }
                  break;

               case STATE_DROPPING:
                  // Horizontal input is still applied while the balls fly.
                  moveActivePiece();
                  if ( fastDevice ) {
                     while ( ( System.currentTimeMillis() - timeStamp ) < 10L ) {};
                  }
                  else {
                     while ( ( System.currentTimeMillis() - timeStamp ) < 20L ) {};
                  }
                  timeStamp = System.currentTimeMillis();
                  if ( activePieces != null ) {
                     // placePiece sticks at most one ball per call; if none stuck, every ball
                     // moves one more step.
                     if ( !placePiece( activePieces ) ) {
                        advancePieces();
                        if ( tickCounter % 7 == 0 ) {
                           animFrame++;
                           if ( animFrame >= 4 ) {
                              animFrame = 0;
                           }
                           requestRepaint();
                        }
                     }
                     else {
                        // A ball stuck below the visible rows ends the game; a negative row is
                        // raised to 0 first.
                        if ( hitRow < 0 ) {
                           hitRow = 0;
                        }
                        if ( hitRow > rowsOnScreen ) {
                           state = STATE_GAME_OVER;
                        }
                        else {
                           // Adds the flight time since REFILL recorded startTime.
                           lastTickTime += System.currentTimeMillis() - startTime;
                           drawBoard();
                           requestRepaint();

                           // collectGroup leaves the queue filled only if the new ball joined 3 or
                           // more cells of its colour; resetting scanStep and scanDirection starts
                           // the explosion animation.
                           cellQueue.clear();
                           collectGroup();
                           scanStep = 0;
                           scanDirection = 1;
                           state = STATE_SETTLING;
                        }
                     }
                  }
                  break;

               case STATE_SETTLING:
                  // Each pass draws one explosion frame for every queued cell and empties those
                  // cells. scanStep goes 0, 1, 2, 3, 4, 4, 3, 2, 1, 0, and the pass with -1 erases
                  // the cells and scores. The sound plays when scanStep is 0, on the first and on
                  // the last frame.
                  if ( cellQueue.size() > 0 ) {
                     matchedThisTurn = true;
                     if ( scanStep == 0 ) {
                        playSound( 2 );
                     }
                     cellQueue.rewind();
                     currentCell = cellQueue.next();
                     if ( currentCell != null ) {
                        do {
                           if ( isInsideBoard( currentCell.col, currentCell.row ) ) {
                              grid[currentCell.col][currentCell.row] = EMPTY_CELL;
                           }
                           drawExplosion( currentCell.col, currentCell.row, scanStep );
                        } while ( ( currentCell = cellQueue.next() ) != null );
                     }

                     if ( scanStep == -1 ) {
                        // Each cell scores 5 + level - 1 points: 3 cells on level 1 give 15.
                        score += ( 5 + level - 1 ) * cellQueue.size();      
                        noMatchCount = 0;
                        cellQueue.clear();
                        drawHud();
                        requestRepaint();
                        // Closes gaps in the columns, then wipes the whole board area and redraws
                        // it from the grid.
                        compactColumns();
                        fillRegion( 0, 0, GameScreen.gridColumns * GameScreen.cellWidth + boardOffsetX, GameScreen.gridRows * GameScreen.cellHeight );
                        drawBoard();
                        requestRepaint();
                     }
                     else { // Advance animation frame
                        scanStep += scanDirection;
                        if ( scanStep >= 5 ) {
                           scanDirection *= -1;
                           scanStep += scanDirection;
                        }
                        requestRepaint();
                     }
                  }
                  else {
                     // An empty queue means the group is done or too small; balls whose color is
                     // not yet EMPTY_CELL are still flying and send the loop back to DROPPING.
                     boolean inFlight = false;
                     for ( int u = 0; u < activePieceCount; u++ ) {
                        if ( activePieces[u].color != EMPTY_CELL ) {
                           inFlight = true;
                        }
                     }

                     // Check if any other pieces are still in motion
                     if ( inFlight ) {
                        state = STATE_DROPPING;
                     }
                     else {
                        // All pieces settled - transition to next state
                        dropStarted = false;
                        if ( isBoardEmpty() ) {
                           state = STATE_LEVEL_DONE;
                        }
                        else {
                           state = STATE_REFILL;
                        }

                        // Push a new row after two turns without a match
                        if ( phase == 0 && state == STATE_REFILL ) {
                           if ( !matchedThisTurn ) {
                              idleTurns++;
                              if ( idleTurns >= 2 ) {
                                 idleTurns = 0;
                                 pushNewRow();
                                 requestRepaint();
                                 matchedThisTurn = false;
                              }
                           }
                           else {
                              idleTurns = 0;
                              matchedThisTurn = false;
                           }

                        }
                        // Clearing the array lets spawnPieces build new pieces on the next launch.
                        activePieces = null;
                     }
                     drawHud();
                  }
                  break;

               case STATE_CHAIN:
                  // Clears the queued cells at once, without animation, at 7 + level - 1 points
                  // each, and passes back here until the queue is empty.
                  if ( cellQueue.size() != 0 ) {
                     cellQueue.rewind();
                     score += ( 7 + level - 1 ) * cellQueue.size();
                     currentCell = cellQueue.next();
                     if ( currentCell != null ) {
                        do {
                           if ( isInsideBoard( currentCell.col, currentCell.row ) ) {
                              grid[currentCell.col][currentCell.row] = EMPTY_CELL;
                           }
                        } while ( ( currentCell = cellQueue.next() ) != null );
                     }
                     cellQueue.clear();
                     drawHud();
                     drawScore();
                     requestRepaint();
                     compactColumns();
                  }
                  else {
                     drawScore();
                     if ( isBoardEmpty() ) {
                        state = STATE_LEVEL_DONE;
                     }
                     else {
                        state = STATE_REFILL;
                     }
                  }
                  break;

               case STATE_REFILL:
                  // Draws new waiting balls; more than 3 counted turns without a match push a new
                  // row first.
                  prepareNextPieces();
                  if ( noMatchCount > 3 ) {
                     noMatchCount = 0;
                     pushNewRow();
                     drawBoard();
                  }
                  drawActivePieces();
                  // Start of the flight that DROPPING adds to lastTickTime.
                  startTime = System.currentTimeMillis();
                  if ( autoPlay && ( grid[hitColumn][hitRow] == EMPTY_CELL ) ) {
                  }
                  state = STATE_FALLING;
                  requestRepaint();
                  break;

               case STATE_LEVEL_INIT:
                  // Moves on to the next level before startLevel reads it, and resets the scroll
                  // offset for that level.
                  level++;
                  startLevel( level );
                  midlet.store.onLevelStart();
                  scrollMin = -( lineSpacing - 1 );
                  scrollPosX = scrollMin << 8;
                  state = STATE_LEVEL_START;
                  break;

               // Shows the level number and its row count from ROWS_PER_LEVEL for 3 seconds; on
               // profiles 4 and 5 one row fewer was actually filled.
               case STATE_LEVEL_START:
                  drawBackground( backGraphics );
                  backGraphics.setColor( 0 );
                  dialogWidth = ( gameWidth * 3 ) / 4;
                  dialogHeight = font.getHeight() * 5;
                  startX = ( gameWidth - dialogWidth ) / 2;
                  startY = ( gameHeight - dialogHeight ) / 2;
                  backGraphics.drawRect( startX + 1, startY + 1, dialogWidth, dialogHeight );
                  backGraphics.setColor( 0xFCFCFC );
                  backGraphics.fillRect( startX, startY, dialogWidth, dialogHeight );
                  backGraphics.setColor( 0 );
                  backGraphics.drawRect( startX, startY, dialogWidth, dialogHeight );
                  backGraphics.setColor( 0 );
                  message = "Level:".concat( String.valueOf( level ) );
                  backGraphics.drawString( message, ( gameWidth - font.stringWidth( message ) ) / 2, startY + font.getHeight(), Graphics.TOP | Graphics.LEFT );
                  message = "rows: ".concat( String.valueOf( ROWS_PER_LEVEL[level] ) );
                  backGraphics.drawString( message, ( gameWidth - font.stringWidth( message ) ) / 2, startY + ( 3 * font.getHeight() ), Graphics.TOP | Graphics.LEFT );
                  backGraphics.setColor( 0xFCFCFC );
                  requestRepaint();
                  sleepMillis( 3000L );
                  drawBackground( backGraphics );
                  drawHud();
                  prepareNextPieces();
                  drawActivePieces();
                  drawBoard();
                  requestRepaint();
                  state = STATE_FALLING;
                  break;

               // Slides the high-score image up 3 pixels every 30 ms. The state ends once the offset
               // has reached 0 or passed it.
               case STATE_SCORE_SCROLL:
                  // Started from submitScore with the offset at canvasHeight. From 208 it takes 70
                  // passes, about 2.1 seconds of sleeps, and the last draw is at y 1.
                  if ( highScoreSlideY > 0 ) {
                     backGraphics.drawImage( highScoreImage, 0, highScoreSlideY, Graphics.TOP | Graphics.LEFT );
                     highScoreSlideY -= 3;
                     requestRepaint();
                     if ( highScoreSlideY <= 0 ) {
                        state = STATE_IDLE;
                        midlet.setMainCommands();
                     }
                  }
                  sleepMillis( 30L );
                  break;

               // Draws the dialog over the current board without clearing it first.
               case STATE_GAME_OVER:
                  backGraphics.setClip( 0, 0, gameWidth, gameHeight );
                  dialogWidth = ( gameWidth * 3 ) / 4;
                  dialogHeight = font.getHeight() * 5;
                  startX = ( gameWidth - dialogWidth ) / 2;
                  startY = ( gameHeight - dialogHeight ) / 2;

                  backGraphics.drawRect( startX + 1, startY + 1, dialogWidth, dialogHeight );
                  backGraphics.setColor( 0xFCFCFC );
                  backGraphics.fillRect( startX, startY, dialogWidth, dialogHeight );
                  backGraphics.setColor( 0 );
                  backGraphics.drawRect( startX, startY, dialogWidth, dialogHeight );
                  backGraphics.setColor( 0 );

                  message = "Game Over";
                  backGraphics.drawString( message, ( gameWidth - font.stringWidth( message ) ) / 2, startY + font.getHeight(), Graphics.TOP | Graphics.LEFT );
                  message = "score:".concat( String.valueOf( score ) );
                  backGraphics.drawString( message, ( gameWidth - font.stringWidth( message ) ) / 2, startY + 3 + ( 3 * font.getHeight() ), Graphics.TOP | Graphics.LEFT );
                  this.removeCommand( midlet.saveCommand );
                  // Set before the 3-second wait, so no later pass redraws the dialog.
                  state = STATE_IDLE;
                  ignoreLevel( 500 );
                  requestRepaint();
                  sleepMillis( 3000L );
                  midlet.setMainCommands();
                  // A high score hands the screen to the name form; its done command goes to the
                  // midlet, which is the form's command listener.
                  if ( highScores == null ) {
                     highScores = new HighScores();
                  }
                  if ( highScores.isHighScore( score ) ) {
                     this.removeCommand( midlet.saveCommand );
                     midlet.display.setCurrent( highScoreForm );
                     highScoreForm.addCommand( midlet.doneCommand );
                  }
                  else {
                     state = STATE_IDLE;
                  }
                  break;

               case STATE_PAUSED:
                  backGraphics.setClip( 0, 0, gameWidth, gameHeight );
                  // The image is loaded on each pause without its own catch; if loading fails the
                  // exception reaches the outer catch and run() ends.
                  Image pauseImg = Image.createImage( resourceFolder.concat("/paused.png") );
                  backGraphics.drawImage( pauseImg, ( gameWidth - pauseImg.getWidth() ) / 2, ( gameHeight - pauseImg.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
                  requestRepaint();
                  state = STATE_IDLE;
                  break;

               case STATE_RESUMING:
                  // The pause image covered the board, so the whole screen is redrawn before the
                  // saved state is restored.
                  drawBackground( backGraphics );
                  drawBoard();
                  drawHud();
                  requestRepaint();
                  state = savedState;
                  break;

               case STATE_NEXT_LEVEL:
                  // Like LEVEL_INIT, but with no level dialog; the save command is offered on the
                  // splash screen unless the round is over.
                  level++;
                  startLevel( level );
                  drawBackground( backGraphics );
                  drawHud();
                  drawBoard();
                  prepareNextPieces();
                  drawActivePieces();
                  requestRepaint();
                  if ( ! roundOver ) {
                     midlet.splashScreen.addCommand(midlet.saveCommand);
                  }
                  state = STATE_FALLING;
                  break;

            }

         }

      } catch ( Exception e ) {
         e.printStackTrace();
      }
   }

   /**
    * Redraws the score, calls the empty row-shift hook, then draws the level number.
    */
   public void drawHud() {
      drawScore();
      onBoardShift();
      drawLevel();
   }

   /**
    * Reads the level field, not its argument; every shown caller passes level. Example: level 1
    * gives layoutMode 0 with 2 balls, level 2 gives 3 balls, level 3 gives 4.
    */
   public void startLevel( int newLevel ) {
      this.ballsPerRow = ROWS_PER_LEVEL[level];
      layoutMode = 1;
      activePieceCount = 3;
      if ( level % 3 == 1 ) { 
         layoutMode = 0;
         activePieceCount = 2;
         remainingPlacements = 2;
      }
      if ( level % 3 == 2 ) { 
         layoutMode = 1;
         activePieceCount = 3;
         remainingPlacements = 3;
      }
      if ( level % 3 == 0 ) { 
         layoutMode = 2;
         activePieceCount = 4;
         remainingPlacements = 4;
      }
      // Small profiles get one filled row fewer: level 3 lists 2 rows, so they fill 1.
      if ( ( GameScreen.deviceProfile == 4 || GameScreen.deviceProfile == 5 ) && this.ballsPerRow > 1 ) {
         this.ballsPerRow--;
      }
      this.rotationPhase = ROTATION_0;
      // A finished round lowers the palette to 2 colours.
      if ( !roundOver ) {
         colorCount = 4;
      }
      else {
         colorCount = 2;
      }
      if ( colorCount > 6 ) {
         colorCount = 6;
      }
      stepSize = 32;
      if ( GameScreen.deviceProfile == 2 || GameScreen.deviceProfile == 3) {
         stepSize = stepSize * 3;
      }
      if ( GameScreen.deviceProfile == 1 ) {
         stepSize = stepSize * 4;
      }
      moveSpeed = stepSize;
      // Fills the top ballsPerRow rows with random colours from 0 to colorCount - 1 unless the
      // level is being restarted.
      if ( state != STATE_RESTART_LEVEL ) {
         int count = this.ballsPerRow;
         for ( int l = 0; l < count; l++ ) {
            for ( int c = 0; c < GameScreen.gridColumns; c++ ) {
               int color = randomInRange( 0, colorCount );
               grid[c][l] = (byte) color;
            }
         }
         this.ballsPerRow -= count;
      }

      // Example: level 5 gives 6 * 2 = 12 and level 9 gives 12 too; from level 12 on the previous
      // value is kept.
      if ( level > 0 && level <= 4 ) {
         targetRows = 6 * level;
      }
      else if ( level > 4 && level <= 7 ) {
         targetRows = 6 * ( level - 3 );
      }
      else if ( level > 7 && level <= 11 ) {
         targetRows = 6 * ( level - 7 );
      }
      dropStarted = false;
      activePieces = null;
   }

   /**
    * Checks only the visible columns and rows; the spare ones are ignored.
    */
   public boolean isBoardEmpty() {
      for ( int c = 0; c < GameScreen.gridColumns; c++ ) {
         for ( int r = 0; r < GameScreen.gridRows; r++ ) {
            if ( grid[c][r] != EMPTY_CELL ) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Returns the squared distance from point (px, py) to the centre of cell (col, row), using
    * lineSpacing as row pitch. When the point lies in another row, the centre moves half a cell by
    * row parity. Example: 10-pixel cells with 9-pixel rows put cell (2, 1) at (25, 13), so point
    * (28, 13) gives 9.
    */
   public int distanceToCell( int px, int py, int col, int row ) {
      int rowIndex = py / GameScreen.lineSpacing;
      boolean shifted;
      if ( rowIndex % 2 == 0 ) {
         shifted = staggerOdd;
      }
      else {
         shifted = !staggerOdd;
      }
      int offset;
      if ( rowIndex == row ) {
         offset = 0;
      }
      else if ( shifted ) {
         offset = GameScreen.cellWidth / 2;
      }
      else {
         offset = -GameScreen.cellWidth / 2;
      }
      int cellX = col * GameScreen.cellWidth + GameScreen.cellWidth / 2 + offset;
      int cellY = row * GameScreen.lineSpacing + GameScreen.lineSpacing / 2;
      int dx = px - cellX;
      int dy = py - cellY;
      return dx * dx + dy * dy;
   }

   /**
    * The column rounds to the nearest cell boundary, the row truncates. With 10-pixel cells, x 14
    * gives column 1 and x 15 column 2. Positions are board-relative, with no boardOffsetX.
    */
   public void locateCell( int px, int py ) {
      targetRow = py / GameScreen.cellHeight;
      targetCol = ( px + GameScreen.cellWidth / 2 ) / GameScreen.cellWidth;
   }

   /**
    * Probes each flying ball 3 pixels above its position and sticks the first one that hits, so
    * one call places at most one ball and returns true. Returns false when every ball can keep
    * moving.
    */
   public boolean placePiece( Piece[] pieces ) {
      for ( int i = 0; i < activePieceCount; i++ ) {
    	  if ( activePieces[i].color != EMPTY_CELL ) {
    		  int px = activePieces[i].x;
    		  int py = activePieces[i].y - 3;
    		  locateCell( px, py );

    		  // Piece passed the top edge: stick it into the topmost rows
    		  if ( py < 0 ) {
    			  if ( grid[targetCol][0] != EMPTY_CELL ) {
    				  hitColumn = targetCol;
    				  hitRow = 1;
    			  }
    			  else {
    				  hitColumn = targetCol;
    				  hitRow = 0;
    			  }

    			  // Place the ball into the grid cell
    			  grid[hitColumn][hitRow] = (byte) activePieces[i].color;
    			  lastPlacedIndex = i;
    			  activePieces[i].color = EMPTY_CELL;
    			  activePieces[i].placed = true;
    			  return true;
    		  }
    		  // Off the board the method returns true without writing the grid, so the caller goes
    		  // on with the previous hitColumn and hitRow.
    		  if ( !isInsideBoard( targetCol, targetRow ) ) {
    			  return true;
    		  }
    		  // Target cell is taken: stick the ball to the nearest free cell below it
    		  if ( grid[targetCol][targetRow] != EMPTY_CELL ) {
    			  // The ball's own row is used: it sticks there if free, otherwise one row lower,
    			  // or two if that is taken too. Example with 10-pixel cells: y 41 probes row 3;
    			  // if row 3 is taken and row 4 is free, it sticks in row 4.
    			  int rowAbove = activePieces[i].y / cellHeight;
    			  if ( grid[targetCol][rowAbove] != EMPTY_CELL ) {
    				  if ( isInsideBoard( targetCol, rowAbove + 1 ) ) {
    					  if ( grid[targetCol][rowAbove + 1] != EMPTY_CELL ) {
    						  hitColumn = targetCol;
    						  hitRow = rowAbove + 2;
    					  } else {
    						  hitColumn = targetCol;
    						  hitRow = rowAbove + 1;
    					  }
    				  } else {
    					  hitColumn = targetCol;
    					  hitRow = rowAbove + 1;
    				  }
    			  }
    			  else {
    				  hitColumn = targetCol;
    				  hitRow = rowAbove;
    			  }
    			  grid[hitColumn][hitRow] = (byte) activePieces[i].color;
    			  activePieces[i].color = EMPTY_CELL;
    			  activePieces[i].placed = true;
    			  lastPlacedIndex = i;
    			  remainingPlacements--;
    			  return true;
    		  }
    	  }
      }
      return false;
   }

   /**
    * Needs hitColumn and hitRow from the placement just made. Flying balls of the same colour are
    * first written into the grid, so the flood can join them to the group. If the group is smaller
    * than 3 these writes are undone; otherwise balls inside the group explode with it, and the
    * rest are taken out of the grid again.
    */
   public void collectGroup() {
      cellQueue.clear();
      for ( int c = 0; c < gridColumns; c++ ) {
         for ( int r = 0; r < gridRows; r++ ) {
            markGrid[c][r] = EMPTY_CELL;
         }
      }
      targetColor = grid[hitColumn][hitRow];
      for ( int i = 0; i < activePieceCount; i++ ) {
         // Placed balls hold EMPTY_CELL and never match the stuck colour.
         if ( activePieces[i].color == grid[hitColumn][hitRow] ) {
            locateCell( activePieces[i].x, activePieces[i].y );
            grid[targetCol][targetRow] = (byte) activePieces[i].color;
         }
      }
      if ( floodCount( hitColumn, hitRow ) < 3 ) {
         cellQueue.clear();
         for ( int j = 0; j < activePieceCount; j++ ) {
            locateCell( activePieces[j].x, activePieces[j].y );
            if ( ! activePieces[j].placed && isInsideBoard( targetCol, targetRow ) ) {
               if ( targetCol != hitColumn || targetRow != hitRow ) {
                  if ( grid[targetCol][targetRow] == grid[hitColumn][hitRow] ) {
                     activePieces[j].placed = false;
                     grid[targetCol][targetRow] = EMPTY_CELL;
                  }
               }
            }
         }
      }
      else {
         // Sets the explosion sprite row to the group's colour for drawExplosion.
         explodeColor = grid[hitColumn][hitRow];
         for ( int n = 0; n < activePieceCount; n++ ) {
            locateCell( activePieces[n].x, activePieces[n].y );
            if ( ! activePieces[n].placed ) {
               if ( activePieces[n].color == grid[hitColumn][hitRow] ) {
                  if ( isInsideBoard( targetCol, targetRow ) ) {
                     boolean found = false;
                     cellQueue.rewind();
                     currentCell = cellQueue.next();
                     if ( currentCell != null ) {
                        do {
                           if ( isInsideBoard( currentCell.col, currentCell.row ) ) {
                              if ( currentCell.col == targetCol && currentCell.row == targetRow ) {
                                 found = true;
                              }
                           }
                        } while ( ( currentCell = cellQueue.next() ) != null );
                     }
                     if ( found ) {
                        activePieces[n].placed = true;
                        activePieces[n].color = EMPTY_CELL;
                     } 
                     else {
                        activePieces[n].placed = false;
                        grid[targetCol][targetRow] = EMPTY_CELL;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Depth-first count of connected cells of targetColor, using left, right, up and down
    * neighbours; each counted cell is marked and queued once. Three balls in a row give 3. Both
    * branches visit the same four neighbours, and recursion depth grows with the group size.
    */
   public int floodCount( int col, int row ) {
      if ( !isInsideBoard( col, row ) || markGrid[col][row] == 1 ) {
         return 0;
      }
      else if ( grid[col][row] == targetColor ) {
         boolean shifted;
         if ( row % 2 == 0 ) {
            shifted = staggerOdd;
         } 
         else {
            shifted = !staggerOdd;
         }
         markGrid[col][row] = 1;
         cellQueue.add( new Cell( col, row ) );

         if ( shifted ) {
            return 1 + floodCount( col - 1, row ) + floodCount( col + 1, row ) + floodCount( col, row - 1 ) + floodCount( col, row + 1 );
         }
         return 1 + floodCount( col - 1, row ) + floodCount( col + 1, row ) + floodCount( col, row - 1 ) + floodCount( col, row + 1 );
      }
      else {
         return 0;
      }
   }

   /**
    * Bounds of the visible grid only; the spare column and row count as outside.
    */
   public boolean isInsideBoard( int col, int row ) {
      return ( col >= 0 && col < GameScreen.gridColumns && row >= 0 && row < GameScreen.gridRows );
   }

   /**
    * Moves balls toward row 0 to close gaps: each empty cell pulls the rest of its column up by
    * one. Passes repeat until one pass moves no ball. Example: a column of ball, gap, ball becomes
    * two adjacent balls in rows 0 and 1. The last copy reads the spare row.
    */
   public void compactColumns() {
      cellQueue.clear();
      boolean movedAny = true;
      while ( movedAny ) {
         movedAny = false;
         for ( int c = 0; c < gridColumns; c++ ) {
            for ( int r = gridRows - 1; r >= 0; r-- ) {
               if ( grid[c][r] == EMPTY_CELL ) {
                  for ( int k = r; k < gridRows; k++ ) {
                     if ( grid[c][k + 1] != EMPTY_CELL ) 
                        movedAny = true;

                     grid[c][k] = grid[c][k + 1];
                  }
               }
            }
         }
      }
   }

   public void paint( Graphics g ) {
      // The back buffer is copied whole; flying balls are then drawn straight to the screen, so
      // they never stay in backBuffer.
      g.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );

      if ( state == STATE_FALLING || state == STATE_DROPPING || state == STATE_CHAIN || state == STATE_SETTLING || state == STATE_ROUND_END ) {
         g.setStrokeStyle( 1 );
         g.setColor( 0 );
         g.drawLine( 0, gameHeight, gameWidth, gameHeight );
      }

      if ( state == STATE_DROPPING || state == STATE_SETTLING ) {
         drawFlyingPieces( g, animFrame );
      }
      // Cleared last, releasing the game thread waiting in requestRepaint only after the frame is
      // drawn.
      paintPending = false;
   }

   /**
    * Cells off the board count as taken, so the edges block movement like balls do.
    */
   public boolean isCellFree( int px, int py ) {
      locateCell( px, py );
      if ( isInsideBoard( targetCol, targetRow ) ) {
         if ( grid[targetCol][targetRow] == EMPTY_CELL ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Left has priority over right, and right over soft drop; the first such key also launches the
    * waiting balls. Left and right return early, so rotation and colour cycling wait until no move
    * key is held.
    */
   public void moveActivePiece() {
      if ( movingLeft ) {
         if ( !dropStarted ) {
            dropStarted = true;
            spawnPieces();
         }
         // Steps of 256 in the units Piece.move takes; rotatePieces uses 256 * cellWidth for a
         // whole cell.
         shiftPieces( -256 );
         // Checks the balls from the last down to index 1; the first right half found on a taken
         // cell undoes the step, and setting i to 0 ends the loop.
         for ( int i = activePieceCount - 1; i > 0; i-- ) {
            if ( activePieces[i].color != EMPTY_CELL ) {
               if ( ! activePieces[i].placed ) {
                  if ( !isCellFree( activePieces[i].x + GameScreen.cellWidth / 2, activePieces[i].y ) ) {
                     shiftPieces( 256 );
                     i = 0;
                  }
               }
            }
         }
         return;
      }
      else if ( movingRight ) {
         if ( !dropStarted ) {
            dropStarted = true;
            spawnPieces();
         }
         shiftPieces( 256 );
         for ( int i = activePieceCount - 1; i > 0; i-- ) {
            if ( activePieces[i].color != EMPTY_CELL ) {
               if ( !isCellFree( activePieces[i].x + GameScreen.cellWidth / 2, activePieces[i].y ) ) {
                  shiftPieces( -256 );
                  i = 0;
               }
            }
         }
         return;
      }
      else if ( softDropHeld ) {
         if ( dropStarted ) {
            for ( int i = 0; i < activePieceCount; i++ ) {
               if ( activePieces[i].color != EMPTY_CELL ) {
                  // Flying balls get five times the base step as their speed; before launch the
                  // key launches instead.
                  activePieces[i].speed = 5 * stepSize;
               }
            }
         }
         else {
            dropStarted = true;
            spawnPieces();
         }
      }
      if ( rotateRequested ) {
         rotatePieces();
         rotateRequested = false;
      }
      else if ( cycleRequested ) {
         cycleColors();
         cycleRequested = false;
      }
   }

   public void keyRepeated( int key ) {
   }

   /**
    * Keys do nothing during game over or while the high-score image is still sliding. The left
    * soft key always leads to the splash screen. Other keys act only outside IDLE or while paused,
    * so key 0 can still resume.
    */
   public void keyPressed( int key ) {
      if ( state == STATE_GAME_OVER ) {
         return;
      }
      if ( state == STATE_SCORE_SCROLL && highScoreSlideY > 0 ) {
         return;
      }
      if ( key == KEY_SOFT_LEFT ) {
         midlet.showSplash();
      }
      else if ( state != STATE_IDLE || paused ) {
         if ( state == STATE_GAME_OVER ) {
         }
         else {
            switch ( key ) {
               // Number keys come first; keys not listed here go on to game actions, where up
               // soft-drops, fire cycles colours, left and right move, and down rotates.
               case KEY_POUND:
                  break;
               case KEY_STAR:
                  autoPlay = !autoPlay;
                  break;
               case KEY_NUM0:
            	   paused = !paused;
            	   break;
               case KEY_NUM3:
                  break;
               case KEY_NUM7:
                  break;
               case KEY_NUM1:
                  drawBoard();
                  break;
               case KEY_NUM9:
                  break;
               case KEY_NUM2:
                  softDropHeld = true;
                  break;
               case KEY_NUM4:
                  movingLeft = true;
                  break;
               case KEY_NUM5:
                  cycleRequested = true;
                  break;
               case KEY_NUM6:
                  movingRight = true;
                  break;
               case KEY_NUM8:
                  rotateRequested = true;
                  break;
               default:
                  switch ( getGameAction( key ) ) {
                     case UP: 
                        softDropHeld = true;
                        break;

                     case FIRE: 
                        cycleRequested = true;
                        break;
                     case LEFT: 
                        movingLeft = true;
                        break;
                     case RIGHT: 
                        movingRight = true;
                        break;
                     case DOWN: 
                        rotateRequested = true;
                        break;
                     default:
                        break;
                  }
            }
         }
      }
   }

   /**
    * Releasing a key clears the flag it set; moveActivePiece also clears rotate and cycle requests
    * after using them once.
    */
   public void keyReleased( int key ) {
      switch ( key ) {
         case KEY_NUM4:
            movingLeft = false;
             break;
         case KEY_NUM5:
             cycleRequested = false;
             break;
         case KEY_NUM6:
             movingRight = false;
             break;
         case KEY_NUM8:
             rotateRequested = false;
             break;
         case KEY_NUM2:
             softDropHeld = false;
             break;
         case KEY_NUM7:
             break;
         case KEY_NUM9:
             break;
         default:
            switch ( getGameAction( key ) ) {
               case GameScreen.FIRE: 
                  rotateRequested = false;
                   break;

               case GameScreen.LEFT: 
                   movingLeft = false;
                   break;

               case GameScreen.RIGHT: 
                   movingRight = false;
                   break;

               case GameScreen.DOWN: 
                   rotateRequested = false;
                   break;

               case GameScreen.UP: 
                   softDropHeld = false;
                   break;

               default:
                  break;
            }

            break;
      }
   }

   /**
    * Runs once per launch, because it only acts while activePieces is null. The array always has 4
    * slots, of which only the first activePieceCount are filled.
    */
   public void spawnPieces() {
      if ( activePieces == null ) { 
         activePieces = new Piece[4];
         for ( int i = 0; i < activePieceCount; i++ ) {
            activePieces[i] = new Piece( nextPieces[i].x, nextPieces[i].y, moveSpeed, nextPieces[i].color );
         }
         playSound( 1 );
         rotationPhase = ROTATION_0;
         boolean blocked = false;
         // A launch cell that is already taken ends the game.
         for ( int i = 0; i < activePieceCount; i++ ) {
            int col = activePieces[i].x / GameScreen.cellWidth;
            int row = activePieces[i].y / GameScreen.cellHeight;
            if ( grid[col][row] != EMPTY_CELL ) {
               blocked = true;
            }
         }
         if ( blocked ) {
            state = STATE_GAME_OVER;
         }
         else {
            state = STATE_DROPPING;
            backGraphics.setClip( 0, 0, gameWidth, gameHeight );
            // Erases the waiting balls from the buffer; paint draws the flying ones from now on.
            for ( int i = 0; i < activePieceCount; i++ ) {
               fillRegion( activePieces[i].x, activePieces[i].y, GameScreen.cellWidth, GameScreen.cellHeight );
            }
         }
      }
   }

   /**
    * Shifting right by one clears the sign bit, so the result runs from min to max - 1: (0, 4)
    * gives 0 to 3. Equal bounds return 0, not min.
    */
   public int randomInRange(int min, int max) {
      if ( min != max ) {
         return ( rng.nextInt() >>> 1 ) % ( max - min ) + min;
      }
      return 0;
   }

   /**
    * Sets an absolute translation by cancelling the one already set.
    */
   public void translateGraphics( Graphics g, int x, int y ) {
      g.translate( x - g.getTranslateX(), y - g.getTranslateY() );
   }

   public void onBoardShift() {
   }

   /**
    * Pads with leading zeros: ("7", 2) gives "07"; strings of len or more come back unchanged.
    */
   public String padLeft( String s, int len ) {
      if ( s.length() < len ) {
         while ( s.length() < len ) {
            s = "0".concat( s );
         }
         return s;
      }
      return s;
   }

   /**
    * Draws the two-digit level at the bottom right: with the system font in blue on profile 1,
    * with the bitmap font elsewhere.
    */
   public void drawLevel() {
      String levelText = padLeft( String.valueOf( level ), 2 );
      if ( GameScreen.deviceProfile == 1 ) {
         backGraphics.setClip( 0, 0, gameWidth, gameHeight );
         backGraphics.setColor( 0xff );
         backGraphics.drawString( levelText, gameWidth - font.stringWidth( levelText ), gameHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT );
      }
      else {
         textRenderer.drawText( backGraphics, levelText, gameWidth - levelText.length()*BitmapFont.fontWidth, gameHeight - BitmapFont.fontHeight, 2 );
      }
   }

   /**
    * Draws the score as six digits at the bottom left, for example 150 as "000150". It ends by
    * clipping to floorY, so later drawing stays above the bottom strip until someone resets the
    * clip.
    */
   public void drawScore() {
      String score = padLeft( String.valueOf( this.score ), 6 );
      if( GameScreen.deviceProfile == 1 ) {
         backGraphics.setClip( 0, 0, gameWidth, gameHeight );
         fillRegion( 5, gameHeight - font.getHeight(), font.stringWidth( score ), font.getHeight() );
         backGraphics.setColor( 0xff0000 );
         backGraphics.drawString( score, 5, gameHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT );
      }
      else {
         textRenderer.drawText( backGraphics, score, 5, gameHeight - BitmapFont.fontHeight, 5 );
      }
      backGraphics.setClip( 0, 0, gameWidth, floorY );
   }

   /**
    * Ends the game if the row that the top offset points at holds any ball. On a 128-pixel-high
    * screen with 10-pixel cells, 126 / 10 + 1 gives row 13. Otherwise every row moves one lower
    * and row 0 gets new balls.
    */
   public void pushNewRow() {
      int effectiveTop = this.boardTopY - scrollMin;
      int checkRow = effectiveTop / GameScreen.cellHeight + 1;
      for ( int col = 0; col < GameScreen.gridColumns; col++ ) {
         if ( grid[col][checkRow] != EMPTY_CELL ) {
            state = STATE_GAME_OVER;
         }
      }
      if ( state != STATE_GAME_OVER ) {
         int rowIndex;
         // Copies from the bottom up, starting at gridRows - 2, so no row is overwritten before it
         // has been copied.
         for ( rowIndex = GameScreen.gridRows - 2; rowIndex >= 0; rowIndex-- ) {
            for ( int col = 0; col < GameScreen.gridColumns; col++ ) {
               grid[col][rowIndex + 1] = grid[col][rowIndex];
            }
         }
         // The number of new balls is gameWidth / cellHeight, one fewer when staggerOdd is false:
         // 128 / 10 gives 12, then 11.
         rowIndex = gameWidth / GameScreen.cellHeight;
         if ( !staggerOdd ) {
            rowIndex--;
         }
         for ( int col = 0; col < rowIndex; col++ ) {
            int color = pickNewColor();
            grid[col][0] = (byte) color;
         }
         onBoardShift();
         drawBoard();
      }
   }

   /**
    * Scans from the row at boardTopY down to the spare row. On a 128-pixel screen with 10-pixel
    * cells that is rows 11 to 13.
    */
   public boolean hasBallsInLowerRows() {
      for ( int r = boardTopY / GameScreen.cellHeight; r <= GameScreen.gridRows; r++ ) {
         for ( int c = 0; c < GameScreen.gridColumns; c++ ) {
            if ( grid[c][r] != EMPTY_CELL ) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Draws every ball in the visible grid over whatever is beneath it; empty cells are not erased
    * here.
    */
   public void drawBoard() {
      backGraphics.setClip( 0, 0, gameWidth, gameHeight );
      for ( int row = 0; row < GameScreen.gridRows; row++ ) {
         for ( int col = 0; col < GameScreen.gridColumns; col++ ) {
            if ( grid[col][row] != EMPTY_CELL ) {
               drawCell( col, row );
            }
         }
      }
      backGraphics.setClip( 0, 0, gameWidth, gameHeight );
   }

   /**
    * Erases the cell, clips to it, then shifts the ball strip up by colour * (cellHeight + 1).
    * With 10-pixel cells, colour 2 moves it up 22 pixels to show the third ball.
    */
   public void drawCell( int col, int row ) {
      if ( layoutMode == 0 || layoutMode == 1 || layoutMode == 2 ) {
         fillRegion( boardOffsetX + col * cellWidth, row * cellHeight, cellWidth, cellHeight );
         backGraphics.setClip( boardOffsetX + col * cellWidth, row * cellHeight, cellWidth, cellHeight );
         backGraphics.drawImage( ballsImage, boardOffsetX + col * cellWidth, row * cellHeight - grid[col][row] * ( cellHeight + 1 ), Graphics.TOP | Graphics.LEFT );
      }
   }

   /**
    * Ignores its argument and always clears the whole back buffer to the background.
    */
   public void drawBackground( Graphics g ) {
      fillRegion( 0, 0, GameScreen.gameWidth, GameScreen.gameHeight );
   }

   /**
    * Blocks the calling thread until paint has run and cleared the flag. In the shown code only
    * the game thread calls it, which leaves the UI thread free to paint.
    */
   public void requestRepaint() {
      paintPending = true;
      repaint();
      while ( paintPending ) {
    	  continue;
      } 
   }

   /**
    * An interrupt ends the sleep early without notice.
    */
   public void sleepMillis( long millis ) {
      try {
         Thread.sleep( millis );
      } 
      catch ( InterruptedException e ) {
      };
   }

   public void drawMessageBox( Graphics g, String message ) {
      int lines = 1;
      int maxLen = 0;
      int lineStart = 0;
      int i = 0;
      while ( i < message.length() ) {
         if ( message.charAt( i ) == "\n".charAt( 0 ) ) {
            lines++;
            if ( i - lineStart > maxLen ) {
               maxLen = i - lineStart;
            }
            lineStart = i + 1;
         }
         i++;
      }
      int boxWidth = ( Math.max( maxLen, message.length() - lineStart ) + 2 ) * BitmapFont.fontWidth,
      boxHeight = ( lines + 1 ) * 3 * BitmapFont.fontHeight / 2;
      int startX = ( gameWidth - boxWidth ) / 2,
      startY = ( gameHeight - boxHeight ) / 2;

      g.setColor( 0x0 );
      g.drawRect( startX + 1, startY + 1, boxWidth, boxHeight );
      g.setColor( 0xFCFCFC );
      g.fillRect( startX, startY, boxWidth, boxHeight );
      g.setColor( 0 );
      g.drawRect( startX, startY, boxWidth, boxHeight );
      lineStart = 0;
      int curX = startX + BitmapFont.fontWidth;
      int curY = startY + BitmapFont.fontHeight;
      i = 0;
      while ( i < message.length() ) {
         if ( message.charAt( i ) == "\n".charAt( 0 ) ) {
            textRenderer.drawText( g, message.substring( lineStart, i ), curX, curY, 0 );
            lineStart = i + 1;
            curY += BitmapFont.fontHeight * 3 / 2;
         }
         i++;
      }
      textRenderer.drawText( g, message.substring( lineStart, message.length() ), curX, curY, 0 );
   }

   /**
    * Always returns 0.
    */
   public int getLevelBonus() {
      return 0;
   }

   /**
    * Ids 0 to 4 each build tone data and play it once; ids 0 and 4 use the same data, and other
    * ids do nothing. Any failure is swallowed, so a missing sound never stops the game.
    */
   public static void playSound( int id ) {
      if ( !soundEnabled ) {
    	  return;
      }
      try {
         byte[] tones;
         switch ( id ) {
            default:
               break;

            case 0:
               tones = hexToBytes( "024A3A45D0040013265504584584D045041055059000" );
               Sound sound = new Sound( tones, Sound.FORMAT_TONE );
               sound.init( tones, Sound.FORMAT_TONE );
               sound.play( 1 );
               break;
            
            case 1:
               tones = hexToBytes( "024A3A45D004000728A23000" );
               sound = new Sound( tones, Sound.FORMAT_TONE );
               sound.init( tones, Sound.FORMAT_TONE );
               sound.play( 1 );
               break;

            case 2:
               tones = hexToBytes( "024A3A45D004001328A2302702B02D031035039000" );
               sound = new Sound( tones, Sound.FORMAT_TONE );
               sound.init( tones, Sound.FORMAT_TONE );
               sound.play( 1 );
               break;

            case 3:
               tones = hexToBytes( "024A3A45D0040005284E0000" );
               sound = new Sound( tones, Sound.FORMAT_TONE );
               sound.init( tones, Sound.FORMAT_TONE );
               sound.play( 1 );
               break;

            case 4:
               tones = hexToBytes( "024A3A45D0040013265504584584D045041055059000" );
               sound = new Sound( tones, Sound.FORMAT_TONE );
               sound.init( tones, Sound.FORMAT_TONE );
               sound.play( 1 );
               break;

         }
      } 
      catch ( Exception e ) {
      }
   }

   /**
    * Turns each pair of hex characters into one byte, high digit first: "4A" gives 4 * 16 + 10 =
    * 74. Letters must already be upper case, since the result of toUpperCase is not kept. With an
    * odd length the last character is skipped.
    */
   public static byte[] hexToBytes( String s ) {
      int i = 0;
      s.toUpperCase();
      byte[] retval = new byte[ s.length() / 2 ];
      int pos = 0;
      int remaining = s.length() / 2;
      while ( remaining > 0 ) {
         int value;
         if ( ( s.charAt( pos ) >= '0' ) && ( s.charAt( pos ) <= '9' ) ) {
            value = ( s.charAt( pos ) - '0' );
         }
         else {
            value = ( s.charAt( pos ) - 'A' + 10 );
         }
         value *= 16;
         if ( ( s.charAt( pos + 1 ) >= '0' ) && ( s.charAt( pos + 1 ) <= '9' ) ) {
            value += ( s.charAt( pos + 1 ) - '0' );
         }
         else {
            value += ( s.charAt( pos + 1 ) - 'A' + 10 );
         }
         retval[i] = (byte) value;
         pos += 2;
         i++;
         remaining--;
      }
      return retval;
   }

   /**
    * Returns at once, whatever it is passed.
    */
   public static void ignoreLevel( int level ) {
      return;
   }

   /**
    * The game loop calls this and resumeGame() between passes. The state saved here is what
    * STATE_RESUMING restores.
    */
   public void pauseGame() {
      savedState = state;
      state = STATE_PAUSED;
   }

   /**
    * The next pass of run() redraws the screen and then restores the state saved by pauseGame.
    */
   public void resumeGame() {
      state = STATE_RESUMING;
   }

   /**
    * Any failure is swallowed and leaves the image fields null.
    */
   public void loadImages() {
      try {
         System.gc();
         ballsImage = Image.createImage( resourceFolder.concat("/balls.png") );
         explodeImage = Image.createImage( resourceFolder.concat("/bexplode.png") );
      } 
      catch ( Exception e ) {
      };
   }

   /**
    * Places the waiting balls around the board centre on the bottom visible row. Example: 12
    * columns of 10 pixels put layout 1 at x 50, 60 and 70. Layout 2 adds a second row above,
    * forming a two-by-two block.
    */
   public void prepareNextPieces() {
      remainingPlacements = activePieceCount;
      if ( layoutMode == 0 ) {
         nextPieces[0] = new Ball( 
            GameScreen.cellWidth * GameScreen.gridColumns / 2, ( rowsOnScreen - 1 ) * GameScreen.cellHeight, pickNewColor() );
         nextPieces[1] = new Ball( GameScreen.cellWidth * GameScreen.gridColumns / 2 + GameScreen.cellWidth, ( rowsOnScreen - 1 ) *  GameScreen.cellHeight, pickNewColor() );
      }
      else if ( layoutMode == 1 ) { 
         nextPieces[0] = new Ball( GameScreen.cellWidth * GameScreen.gridColumns / 2 - GameScreen.cellWidth, ( rowsOnScreen - 1 ) * GameScreen.cellHeight, pickNewColor() );
         nextPieces[1] = new Ball( GameScreen.cellWidth * GameScreen.gridColumns / 2, ( rowsOnScreen - 1 ) * GameScreen.cellHeight, pickNewColor() );
         nextPieces[2] = new Ball( GameScreen.cellWidth * GameScreen.gridColumns / 2 + GameScreen.cellWidth, ( rowsOnScreen - 1 ) * GameScreen.cellHeight, pickNewColor() );
      }
      else if ( layoutMode == 2 ) { 
         nextPieces[3] = new Ball( GameScreen.cellWidth * GameScreen.gridColumns / 2, ( rowsOnScreen - 2 ) * GameScreen.cellHeight, pickNewColor() );
         nextPieces[2] = new Ball( GameScreen.cellWidth * GameScreen.gridColumns / 2 + GameScreen.cellWidth, ( rowsOnScreen - 2 ) * GameScreen.cellHeight, pickNewColor() );
         nextPieces[1] = new Ball( GameScreen.cellWidth * GameScreen.gridColumns / 2 + GameScreen.cellWidth, ( rowsOnScreen - 1 ) * GameScreen.cellHeight, pickNewColor() );
         nextPieces[0] = new Ball( GameScreen.cellWidth * GameScreen.gridColumns / 2, ( rowsOnScreen - 1 ) * GameScreen.cellHeight, pickNewColor() );
      }
   }

   /**
    * When row 0 is empty any colour may be drawn. Otherwise colours are redrawn until one still
    * present somewhere in the visible grid comes up, so the method returns only then.
    */
   public int pickNewColor() {
      int color;
      boolean topRowEmpty = true;
      int i = 0;
      do {
         if ( grid[i][0] != EMPTY_CELL ) {
            topRowEmpty = false;
         }
         i++;
      } while ( i < gridColumns && topRowEmpty );
      if ( topRowEmpty ) {
         return randomInRange( 0, colorCount );
      }
      // Only pick colours that are still present on the board
      boolean exists = false;
      do {
         color = randomInRange( 0, colorCount );
         for ( int col = 0; col < GameScreen.gridColumns; col++ ) { 
            for ( int row = 0; row < GameScreen.gridRows; row++ ) {
               if ( color == grid[col][row] ) {
                  exists = true;
               }
            }
         }

         if ( exists ) {
            return color;
         }
      } while ( true );
   }

   /**
    * Erases and redraws each waiting ball at its board-relative position, picking its colour from
    * the ball strip the same way drawCell does.
    */
   public void drawActivePieces() {
      backGraphics.setClip( 0, 0, gameWidth, gameHeight );
      for ( int i = 0; i < activePieceCount; i++ ) {
         fillRegion( nextPieces[i].x, nextPieces[i].y, GameScreen.cellWidth, GameScreen.cellHeight );
         backGraphics.setClip( nextPieces[i].x, nextPieces[i].y, GameScreen.cellWidth, GameScreen.cellHeight );
         backGraphics.drawImage( ballsImage, nextPieces[i].x, nextPieces[i].y - ( GameScreen.cellHeight+1 ) * nextPieces[i].color, Graphics.TOP | Graphics.LEFT );
      }
   }

   /**
    * Calls fall on every piece, including those already stuck.
    */
   public void advancePieces() {
      for ( int i = 0; i < activePieceCount; i++ ) {
         activePieces[i].fall();
      }
   }

   /**
    * Draws onto the screen Graphics passed in by paint, offset by boardOffsetX, and records where
    * each ball was drawn in prevX and prevY.
    */
   public void drawFlyingPieces( Graphics g, int animFrame ) {
      int offset = 0;
      for ( int i = 0; i < activePieceCount; i++ ) {
         if ( activePieces[i].color != EMPTY_CELL ) {
            g.setClip( GameScreen.boardOffsetX + activePieces[i].x, activePieces[i].y, GameScreen.cellWidth, GameScreen.cellHeight );
            g.drawImage( ballsImage, GameScreen.boardOffsetX + activePieces[i].x - offset * ( GameScreen.cellWidth + 1 ), activePieces[i].y - activePieces[i].color * ( GameScreen.cellHeight + 1 ), Graphics.TOP | Graphics.LEFT );
            activePieces[i].prevX = activePieces[i].x;
            activePieces[i].prevY = activePieces[i].y;
         }
      }
   }

   /**
    * Moves the whole group, then undoes the move for all balls if any unplaced ball left the
    * screen width or has its left edge or centre on a taken cell, so the group moves as one or not
    * at all.
    */
   public void shiftPieces( int offsetX ) {
      for ( int i = 0; i < activePieceCount; i++ ) {
         activePieces[i].move( offsetX, 0 );
      }
      boolean fits = true;
      for ( int i = 0; i < activePieceCount; i++ ) {
         if ( activePieces[i].color != EMPTY_CELL ) {
            if ( activePieces[i].x >= 0 && activePieces[i].x <= gameWidth - GameScreen.cellWidth ) {
               if ( !isCellFree( activePieces[i].x, activePieces[i].y ) ) {
                  fits = false;
               }
               if ( !isCellFree( activePieces[i].x + GameScreen.cellWidth / 2, activePieces[i].y ) ) {
                  fits = false;
               }
            }
            else {
               fits = false;
            }
         }
      }
      if ( !fits ) {
         for ( int i = 0; i < activePieceCount; i++ ) {
            activePieces[i].move( -offsetX, 0 );
         }
      }
   }

   /**
    * Before launch it rotates the waiting colours left, [A, B, C] becoming [B, C, A], and redraws
    * them. After launch it only rotates while every ball is still flying.
    */
   public void cycleColors() {
      if ( !dropStarted ) {
         int temp = nextPieces[0].color;
         for ( int i = 0; i < activePieceCount - 1; i++ ) {
            nextPieces[i].color = nextPieces[i + 1].color;
         }
         nextPieces[activePieceCount - 1].color = temp;
         drawActivePieces();
      }
      else if ( activePieceCount > 0 ) { 
         boolean allInPlay = true;
         for ( int i = 0; i < activePieceCount; i++ ) {
            if ( activePieces[i].color == EMPTY_CELL ) {
               allInPlay = false;
            }
         }
         if ( allInPlay ) {
            int temp = activePieces[0].color;
            for ( int i = 0; i < activePieceCount - 1; i++ ) {
               activePieces[i].color = activePieces[i + 1].color;
            }
            activePieces[activePieceCount - 1].color = temp;
         }
      }
   }

   /**
    * Works only before any ball of the launch has stuck. Layout 2 balls do not rotate at all.
    */
   public void rotatePieces() {
   	   if ( activePieces == null ) {
		   return;
	   }
	   if ( remainingPlacements != activePieceCount) { 
            return;
      }
      int localCol = 0,
      localRow = 0,
      lastColStart = 0,
      lastRowStart = 0;
      // Ball 0 moves one cell diagonally each press, circling ball 1: from its left it goes above,
      // right, below and back to the left. A blocked result is undone and the phase steps back.
      if ( layoutMode == 0 ) {
         if ( activePieces != null ) {
            if ( rotationPhase == 0 ) {
               localCol = 256 * GameScreen.cellWidth;
               localRow = -256 * GameScreen.cellHeight;
               rotationPhase = 1;
            }
            else if ( rotationPhase == 1 ) {
               localCol = 256 * GameScreen.cellWidth;
               localRow = 256 * GameScreen.cellHeight;
               rotationPhase = 2;
            }
            else if ( rotationPhase == 2 ) {
               localCol = -256 * GameScreen.cellWidth;
               localRow = 256 * GameScreen.cellHeight;
               rotationPhase = 3;
            }
            else if ( rotationPhase == 3 ) {
               localCol = -256 * GameScreen.cellWidth;
               localRow = -256 * GameScreen.cellHeight;
               rotationPhase = 0;
            }
            activePieces[0].move( localCol, localRow );
            for ( int i = 0; i < activePieceCount; i++ ) {
               if ( !isCellFree( activePieces[i].x, activePieces[i].y ) ) {
                  activePieces[0].move( -localCol, -localRow );
                  activePieces[1].move( -lastColStart, -lastRowStart );
                  i = activePieceCount;
                  rotationPhase--;
                  if ( rotationPhase < 0 ) {
                     rotationPhase = 3;
                  }
               }
            }
         }
      }
      else if ( layoutMode == 1 ) {
         if ( activePieces != null ) {
            if ( rotationPhase == 0 ) {
               localCol = 256 * GameScreen.cellWidth;
               localRow = -256 * GameScreen.cellHeight;
               lastColStart = -256 * GameScreen.cellWidth;
               lastRowStart = 256 * GameScreen.cellHeight;
               rotationPhase = 3;
            }
            else if ( rotationPhase == 3 ) {
               localCol = 256 * GameScreen.cellWidth;
               localRow = 256 * GameScreen.cellHeight;
               lastColStart = -256 * GameScreen.cellWidth;
               lastRowStart = -256 * GameScreen.cellHeight;
               rotationPhase = 2;
            }
            else if ( rotationPhase == 2 ) {
               localCol = -256 * GameScreen.cellWidth;
               localRow = 256 * GameScreen.cellHeight;
               lastColStart = 256 * GameScreen.cellWidth;
               lastRowStart = -256 * GameScreen.cellHeight;
               rotationPhase = 1;
            }
            else if ( rotationPhase == 1 ) {
               localCol = -256 * GameScreen.cellWidth;
               localRow = -256 * GameScreen.cellHeight;
               lastColStart = 256 * GameScreen.cellWidth;
               lastRowStart = 256 * GameScreen.cellHeight;
               rotationPhase = 0;
            }
            activePieces[0].move( localCol, localRow );
            activePieces[2].move( lastColStart, lastRowStart );
            for ( int i = 0; i < activePieceCount; i++ ) {
               if ( !isCellFree( activePieces[i].x, activePieces[i].y ) ) {
                  activePieces[0].move( -localCol, -localRow );
                  activePieces[2].move( -lastColStart, -lastRowStart );
                  i = activePieceCount;
                  switch ( rotationPhase ) {
                     case 0:
                        rotationPhase = 1;
                        break;
                     case 1:
                        rotationPhase = 2;
                        break;
                     case 2:
                        rotationPhase = 3;
                        break;
                     case 3:
                        rotationPhase = 0;
                        break;
                  }
               }
            }
         }
      }
   }

   /**
    * Paints the background only inside the given rectangle by clipping to it and drawing the full
    * image, or a near-white fill on profile 5. The clip stays set to that rectangle afterwards.
    */
   public void fillRegion( int startX, int startY, int width, int height ) {
      backGraphics.setColor( 0xFCFCFC );
      backGraphics.setClip( startX, startY, width, height );
      if ( GameScreen.deviceProfile == 5 ) {
         backGraphics.fillRect( startX, startY, width, height );
      }
      else {
         backGraphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );
      }
   }

   /**
    * Frame 0 or above erases the cell, then draws that column of explodeImage, in the row for
    * explodeColor except on profile 5. With 8-pixel cells, frame 3 shifts the image 27 pixels
    * left. A negative frame only erases the cell.
    */
   public void drawExplosion( int col, int row, int frame ) {
      if ( frame >= 0 ) {
         int px = col * GameScreen.cellWidth + GameScreen.boardOffsetX;
         int py = row * GameScreen.cellHeight;
         fillRegion( px, py, GameScreen.cellWidth, GameScreen.cellHeight );
         backGraphics.setClip( px, py, GameScreen.cellWidth, GameScreen.cellHeight );
         if ( GameScreen.deviceProfile == 5 ) {
            backGraphics.drawImage( explodeImage, px - frame * ( GameScreen.cellWidth + 1 ), py, Graphics.TOP | Graphics.LEFT );
         }
         else {
            backGraphics.drawImage( 
               explodeImage, px - frame * ( GameScreen.cellWidth + 1 ), py - explodeColor * ( GameScreen.cellHeight + 1 ), 
               Graphics.TOP | Graphics.LEFT );
         }
      }
      else {
         fillRegion( boardOffsetX + col * cellWidth, row * cellHeight, cellWidth, cellHeight );
      }
   }

   /**
    * Names are cut to 3 characters, and an empty name adds no score. The name field is emptied
    * once its score is added, so a later call does not add it again. Profiles 2 and 4 draw the
    * table straight into the buffer and go idle. Other profiles render it into an image that
    * STATE_SCORE_SCROLL slides into view.
    */
   public void submitScore() {
      try {
         System.gc();
         // Zero means no slide, unless the image path below sets it to the screen height.
         highScoreSlideY = 0;
         if ( highScores != null ) {
            if ( !nameField.getString().equals( "" ) ) {
               if ( nameField.getString().length()  > 3 ) {
                  highScores.addScore( score, nameField.getString().substring( 0, 3 ) );
               }
               else {
                  highScores.addScore( score, nameField.getString() );
               }
               nameField.setString( "" );
            }
         }
         else {
            highScores = new HighScores();
         }
         if ( GameScreen.deviceProfile != 2 && GameScreen.deviceProfile != 4 ) {
            translateGraphics( backGraphics, hudX, hudY );
            backGraphics.setClip( 0, 0, gameWidth, gameHeight );
            backGraphics.setColor( 0xFCFCFC );
            backGraphics.fillRect( 0, 0, gameWidth, gameHeight );
            highScoreImage = Image.createImage( gameWidth, gameHeight );
            Image highScoreTitle = Image.createImage( resourceFolder.concat("/highscore.png") );
            Graphics g = highScoreImage.getGraphics();
            g.setFont( font );
            g.drawImage( highScoreTitle, ( gameWidth - highScoreTitle.getWidth() ) / 2, 0, Graphics.TOP | Graphics.LEFT );
            g.setColor( 0 );
            for ( int i = 0; i < highScores.names.length; i++ ) {
               // Rows are 6/5 of a font height apart below the title: with a 10-pixel font the
               // third entry sits 24 pixels lower than the first.
               g.drawString( String.valueOf( i + 1 ) + "." + highScores.names[i], 10, ( ( 6 * i ) * font.getHeight() / 5 + highScoreTitle.getHeight() ) + 10, Graphics.TOP | Graphics.LEFT );
               g.drawString( String.valueOf( highScores.scores[i] ), 70, ( ( 6 * i ) * font.getHeight() / 5 + highScoreTitle.getHeight() ) + 10, Graphics.TOP | Graphics.LEFT );
            }
            backGraphics.setColor( 0xFCFCFC );
            translateGraphics( backGraphics, hudX, hudY );
            backGraphics.setClip( 0, 0, gameWidth, gameHeight );
            backGraphics.fillRect( 0, 0, gameWidth, gameHeight );
            // Starts the image one screen height down so STATE_SCORE_SCROLL can slide it up into
            // view.
            highScoreSlideY = canvasHeight;
            backGraphics.drawImage( highScoreImage, 0, highScoreSlideY, Graphics.TOP | Graphics.LEFT );
            state = STATE_SCORE_SCROLL;
         }
         else {
            int currentY = 0;
            try {
               backGraphics.setFont( font );
               backGraphics.setClip( 0, 0, gameWidth, gameHeight );
               backGraphics.setColor( 0xFCFCFC );
               backGraphics.fillRect( 0, 0, gameWidth, gameHeight );
               Image highScoreTitle = null;
               try {
                  highScoreTitle = Image.createImage( resourceFolder.concat("/highscore.png") );
               } 
               catch ( Exception e ) {
               }
               if ( highScoreTitle != null ) {
                  currentY = highScoreTitle.getHeight();
               }
               // If the title failed to load it is null here, so getWidth throws and the catch
               // below draws a text heading instead.
               backGraphics.drawImage( highScoreTitle, ( gameWidth - highScoreTitle.getWidth() ) / 2, 0, Graphics.TOP | Graphics.LEFT );
               backGraphics.setColor( 0 );
            } 
            catch ( Exception e ) {
               currentY = font.getHeight();
               backGraphics.setColor( 0xff );
               backGraphics.drawString( "High Scores", ( gameWidth - font.stringWidth( "High Scores" ) ) / 2, 0, Graphics.TOP | Graphics.LEFT );
            }
            if ( GameScreen.deviceProfile == 2 ) {
               for ( int i = 0; i < highScores.names.length; i++ ) {
                  backGraphics.drawString( String.valueOf( i + 1 ) + "." + highScores.names[i], 10, ( ( 6 * i ) * font.getHeight() / 5 + currentY ) + 10, Graphics.TOP | Graphics.LEFT );
                  backGraphics.drawString( String.valueOf( highScores.scores[i] ), 70, ( ( 6 * i ) * font.getHeight() / 5 + currentY ) + 10, Graphics.TOP | Graphics.LEFT );
               }
            }
            else if ( GameScreen.deviceProfile == 4 ) {
               for ( int i = 0; i < highScores.names.length; i++ ) {
                  backGraphics.drawString( String.valueOf( i + 1 ) + "." + highScores.names[i], 10, i * ( font.getHeight() + 1 ) + currentY, Graphics.TOP | Graphics.LEFT );
                  backGraphics.drawString( String.valueOf( highScores.scores[i] ), 45, i * ( font.getHeight() + 1 ) + currentY, Graphics.TOP | Graphics.LEFT );
               }
            }
            // This path does not use requestRepaint, so serviceRepaints makes the table appear
            // before the state goes idle.
            repaint();
            serviceRepaints();
            state = STATE_IDLE;
         }
      } 
      catch ( Exception e ) {
      };
   }
}
