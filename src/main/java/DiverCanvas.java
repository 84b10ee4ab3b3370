/*
 * Runs a lane-based catching game inside a 128x128 play area centered on the canvas, through five
 * screens: staged loading, menu, help, play and game over. tick is the per-frame step. It advances
 * the active screen, moving bubbles and falling objects, draining oxygen and toggling blink flags
 * on millisecond timers, then repaints synchronously. paint draws that same state, into a back
 * buffer when the platform does not double buffer. Key events change the lane, the menu choice or
 * the help page, and call cambioPantalla to switch screens, which on game over also saves the best
 * score. Sprites and glyphs are cut from sheet images by clipping to a rectangle and drawing the
 * whole sheet shifted through difference, and the best score and a flag live as records 1 and 2 of
 * the RMS store "diver".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class DiverCanvas extends ScreenBase {
	
	// General constants
	private static final int MAX_NUM_BUBBLES = 5, MAX_NUM_TOOLS = 10, MAX_NUM_ROWS = 3, MAX_NUM_COLUMNS = 5;
	/**
	 * Compared with points after every increment in avanceDificultad.
	 */
	private static final int MAX_SCORE = 30000 ;
	
	// Font dimentions
	private byte [] BYTES_FONT_GAP = { 0, 2, 1, 0, 0, 1, 1, 2, 2, 1, 0, 0, 1, 0, 2, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 2, 2, 1, 0, 1, 0,
								  0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 1, 0,
								  2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 0 };
	/**
	 * Proportional advance width per glyph, indexed by character code minus 32. BYTES_FONT_GAP
	 * above gives the matching x offset inside each 7-pixel glyph cell. Both tables need an entry
	 * for every index 0..94 that measureText and pintaTextoFont accept.
	 */
	private byte [] BYTES_FONT_WIDTH = {  3, 3, 5, 7, 7, 5, 6, 3, 4, 4, 7, 7, 4, 7, 3, 6, 7, 5, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 5, 7, 5, 7,
							      7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 5, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 7, 4, 5, 7,
							      4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 5, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 3, 5, 6 };
	private byte BYTES_FONT_CHAR_WIDTH = 7;
	private byte BYTES_FONT_LINE_HEIGHT = 7;
	
	/**
	 * X of each glyph in the one-row font strip: index i starts at i * 7, so 'A' (65 - 32 = 33)
	 * starts at 231. Filled before any text is drawn.
	 */
	private int [] INTS_CHAR_FONT_X = new int [95];
	private int INT_CHAR_FONT_Y = 0;
	
	// Sprite origins
	private int [] INTS_ITEM_X = { 0, 19, 38, 0, 19, 38 };
	/**
	 * Item sprites form a 3x2 grid of 19x23 cells in the sprite sheet, indexed by the object type
	 * 0..5 held in typeOfTool.
	 */
	private int [] INTS_ITEM_Y = { 0, 0, 0, 23, 23, 23 };
	private int INT_ITEM_WIDTH = 19 ;
	private int INT_ITEM_HEIGHT = 23 ;
	
	private int INT_MARKER_X = 57 ;
	private int INT_MARKER_Y = 0 ;
	private int INT_MARKER_WIDTH = 21 ;
	private int INT_MARKER_HEIGHT = 5 ;
	
	private int INT_DIVER_X = 0 ;
	/**
	 * Indexed by numColumn + diverFrameOffset: entries 0..2 are the lane poses and 3..5 the poses
	 * shown while an object is held (offset 3).
	 */
	private int [] INTS_DIVER_Y = { 275, 385, 165, 220, 330, 110 } ;
	private int INT_DIVER_WIDTH = 42 ;
	private int INT_DIVER_HEIGHT = 55 ;
	
	private int INT_DIVER_FRAME_X = 0 ;
	/**
	 * Two frames that posActSecuencia alternates on the game-over screen reached by running out of
	 * oxygen.
	 */
	private int [] INTS_DIVER_FRAME_Y = { 0, 55 } ;
	
	private int INT_OXYGEN_X = 78 ;
	private int INT_OXYGEN_Y = 0 ;
	private int INT_OXYGEN_WIDTH = 80 ;
	private int INT_OXYGEN_HEIGHT = 70 ;
	
	private int INT_TITLE_X = 0 ;
	private int INT_TITLE_Y = 128 ;
	private int INT_TITLE_MENU_X = 0 ;
	private int INT_TITLE_MENU_Y = 0 ;
	
	private int INT_LIFE_X = 57 ;
	private int INT_LIFE_Y = 5 ;
	private int INT_LIFE_WIDTH = 12 ;
	private int INT_LIFE_HEIGHT = 10 ;
	
	/**
	 * Indices 0..3 are the small sprites that bubbles pick by getLevel; index 4 is the larger
	 * sprite that help-screen tools carry a letter on.
	 */
	private int [] INTS_TOOL_X = { 57, 57, 57, 57, 66 } ;
	private int [] INTS_TOOL_Y = { 15, 24, 30, 35, 15 } ;
	private int [] INTS_TOOL_WIDTH = { 9, 6, 5, 3, 11 } ;
	private int [] INTS_TOOL_HEIGHT = { 9, 6, 5, 3, 11 } ;
	
	private int INT_BUTTON_X = 0 ;
	/**
	 * Row 0 is the normal menu button and row 1 the one drawn for optionClicked.
	 */
	private int [] INTS_BUTTON_Y = { 46, 57 } ;
	private int INT_BUTTON_WIDTH = 66 ;
	private int INT_BUTTON_HEIGHT = 11 ;
	
	// Screen dimentions
	private int INT_IMAGE_INITIAL_X = 0 ;
	private int INT_IMAGE_INITIAL_Y = 0 ;
	private int INT_IMAGE_WIDTH = 128 ;
	/**
	 * Art is laid out for a 128x128 area. INT_IMAGE_INITIAL_X/Y center that area in the canvas,
	 * and the absolute positions below get the offset added once, in initLayout.
	 */
	private int INT_IMAGE_HEIGHT = 128 ;
	private int INT_SCREEN_WIDTH = 0 ;
	private int INT_SCREEN_HEIGHT = 0 ;
	
	// Object coords
	private int [] INTS_DIVER_INITIAL_X = { 0, 33, 63 } ;
	/**
	 * Diver top-left per lane 0..2, relative to the play area until initLayout adds the offset.
	 */
	private int [] INTS_DIVER_INITIAL_Y = { 73, 73, 73 } ;
	private int [] INTS_BUBBLE_SPAWN_X = { 22, 45, 77 } ;
	private int [] INTS_BUBBLE_SPAWN_Y = { 68, 70, 68 } ;
	
	/**
	 * First index is the lane, bounded by MAX_NUM_ROWS (3). Second index is a slot in that lane,
	 * bounded by MAX_NUM_COLUMNS (5), so each lane holds up to five objects at once.
	 */
	private int [][] X_OBJECT = new int [MAX_NUM_ROWS][MAX_NUM_COLUMNS] ;
	private int [][] Y_OBJECT = new int [MAX_NUM_ROWS][MAX_NUM_COLUMNS] ;
	
	/**
	 * X of each lane's falling objects; every slot in a lane shares it.
	 */
	private int [] INTS_X_OBJECT_CONFIG = { 0, 45, 81 } ;
	/**
	 * Start y of new objects. initLayout sets it to one item height above the play area, so
	 * objects slide in from the top.
	 */
	private int INT_INITIAL_Y_OBJECT_CONFIG = 0 ;
	
	/**
	 * Lane markers sit along the bottom edge of the play area.
	 */
	private int [] INTS_MARKER_SCREEN_X = { 3, 44, 84 } ;
	private int INT_MARKER_SCREEN_Y = 122 ;
	
	private int INT_MENU_X = 62 ;
	private int INT_MENU_Y = 40 ;
	
	/**
	 * Top-left of the two-bottle oxygen gauge drawn in paint.
	 */
	private int INT_OXYGEN_GAUGE_X = 108 ;
	private int INT_OXYGEN_GAUGE_Y = 90 ;
	
	private int INT_OXYGEN_SCREEN_X = 20 ;
	private int INT_OXYGEN_SCREEN_Y = 51 ;
	
	// MIDlet
	private DiverMIDlet midlet = null ;
	
	// Game objects
	private Random randomGen = new Random() ;
	/**
	 * Reused as rising bubbles while playing and on game over; oxygen drains as they respawn.
	 */
	private Diver [] bubbles = new Diver [MAX_NUM_BUBBLES] ;
	/**
	 * Floating objects on the help screen, spawned at the bottom of the play area.
	 */
	private Diver [] tools = new Diver [MAX_NUM_TOOLS] ;
	
	// Stream variables
	private byte [] record = new byte [4] ;
	/**
	 * Writes go through dataStoreO into bStoreO, which must be reset after each record or the next
	 * record would carry the old bytes. Both input streams wrap the original 4-byte record array,
	 * so each can read once from byte 0: dataStoreI reads the score int and dataStoreI2 reads the
	 * flag after the same array is refilled with record 2.
	 */
	private ByteArrayOutputStream bStoreO = new ByteArrayOutputStream() ;
	private DataOutputStream dataStoreO = new DataOutputStream(bStoreO) ;
	private ByteArrayInputStream bStoreI = new ByteArrayInputStream(record) ;
	private DataInputStream dataStoreI = new DataInputStream(bStoreI) ;
	private ByteArrayInputStream bStoreI2 = new ByteArrayInputStream(record) ;
	private DataInputStream dataStoreI2 = new DataInputStream(bStoreI2) ;
	/**
	 * Opened in loadBestScore and closed in cierraDatos just before the MIDlet exits.
	 */
	private RecordStore recordStore = null ;
	
	// Strings menu
	private String[] strings_menu = { "CONTINUE", "NEW GAME", "HELP" };
	/**
	 * 0 loading, 1 menu, 2 help, 3 playing, 4 game over. tick, paint and the key handlers all
	 * branch on it, and after loading only cambioPantalla changes it.
	 */
	private int screen = 0;
	
	// Int variables
	private int fallDelay = 0, moveDelay = 0, numColumn = 0, 
		currentHelpScreen = 0 ;
		
	/**
	 * -1 marks an empty slot. Types 0..3 are tools that score, 4 ends the game when caught, and 5
	 * refills oxygen when caught.
	 */
	private int [][] typeOfTool = new int [MAX_NUM_ROWS][MAX_NUM_COLUMNS];
	
	/**
	 * Labels for help-screen tools whose getLevel is 4..13; the index is getLevel - 4.
	 */
	private String [] TOOL_LETTERS = {"P", "H", "E", "E", "R", "A", "P", "H", "A", "T"} ;
	
	/**
	 * posRow/posColumn name the slot of the object being held, or -1. oxygenLevel runs from 54
	 * down to 0, drawn across two 27-unit bottles. oxygenCounter counts bubble respawns per oxygen
	 * unit. blinkingLives is how many of the newest life icons blink while blinkTimer counts down.
	 */
	private int lives = 0, points = 0, bestPoints = 0, storedBestPoints = 0,
			diverFrameOffset = 0, oxygenCounter = 0, oxygenLevel = 0, posActSecuencia = 0,
			textBlink = 0, levelProbability = 0, latencyTime = 0,
			posRow = 0, posColumn = 0, fallenObjectSpeed = 0,
			optionClicked = 0, oxygenTanksFalling = 0, blinkingLives = 0, blinkTimer = 0,
			numOptions = 0 ;
	
	// secuencia de teclas en la pantalla de ayuda
	private byte levelInit = 0 ;
	
	// Boolean flags
	private boolean lockRepaint = false ;
	/**
	 * Freezes play logic; it also makes cambioPantalla give the menu a third option, CONTINUE.
	 */
	private boolean gamePaused = false ;
	/**
	 * Persisted as record 2 of the store.
	 */
	private boolean firstRun = true ;
	/**
	 * When true, paint overlays DEMO VERSION on every screen except loading and help.
	 */
	private boolean DEMO_VERSION = false ;
	
	// Timing
	private long lastTime = 0 ;
	/**
	 * Blink and fall steps compare currentTime - lastTime against moveDelay or fallDelay, so they
	 * advance at a wall-clock rate however often tick is called.
	 */
	private long currentTime = 0 ;
	
	// Images
	private Image imgHeader ;
	private Image imgSprites ;
	private Image imgTitle ;
	private Image imgDiver ;
	private Image imgFont ;
	private Image imgBackBuffer = null ;
	/**
	 * Used only when isDoubleBuffered is false: paint draws into imgBackBuffer and copies it to
	 * the screen with one drawImage.
	 */
	private Graphics grBackBuffer ;
	
	// Loading bar
	private int x = 28 ;
	private int y = 75 ;
	/**
	 * Loading bar frame, 71x8 pixels, drawn with a 2-pixel border.
	 */
	private byte taskbarHeight = 8 ;
	private byte taskbarWidth = 71 ;
	/**
	 * Percent filled, 0..100, raised by the image-loading stages.
	 */
	private byte taskbarProgress = 0 ;
	/**
	 * Index of the next loading stage that tick runs on screen 0.
	 */
	private byte stepInitLoading = 0; 
	
	/**
	 * Example: on a 176x208 canvas the play area starts at (24, 40), so the loading bar moves from
	 * (28, 75) to (52, 115).
	 */
	public DiverCanvas(DiverMIDlet midlet) {
		screen = 0;
		this.midlet = midlet;
		INT_SCREEN_HEIGHT = getHeight();
		INT_SCREEN_WIDTH = getWidth();
		INT_IMAGE_INITIAL_X = (INT_SCREEN_WIDTH - INT_IMAGE_WIDTH) / 2;
		INT_IMAGE_INITIAL_Y = (INT_SCREEN_HEIGHT - INT_IMAGE_HEIGHT) / 2;
		x = x + INT_IMAGE_INITIAL_X;
		y = y + INT_IMAGE_INITIAL_Y;
		taskbarProgress = 0;
		stepInitLoading = 0;
		// Without platform double buffering, frames are composed off screen to avoid drawing
		// half-finished screens.
		if (!isDoubleBuffered()) {
			imgBackBuffer = Image.createImage(INT_SCREEN_WIDTH, INT_SCREEN_HEIGHT);
			grBackBuffer = imgBackBuffer.getGraphics();
		}
		// imgHeader must exist before the first paint of screen 0, so it is loaded here rather
		// than in a tick stage; this call does not advance stepInitLoading.
		loadLogoAndFont() ;
	}
	
	/**
	 * Loading stage 3: opens or creates the store and reads the best score and the flag.
	 */
	private void loadBestScore() {
		try {
			recordStore = RecordStore.openRecordStore("diver", true);
			// getRecord copies into record, the array dataStoreI wraps, so readInt decodes the
			// four bytes just loaded.
			recordStore.getRecord(1, record, 0);
			bestPoints = dataStoreI.readInt();
			storedBestPoints = bestPoints;
			// dataStoreI has already consumed its four bytes, so the flag is read through
			// dataStoreI2, which still sits at byte 0 of the same array.
			recordStore.getRecord(2, record, 0);
			firstRun = dataStoreI2.readBoolean();
			// Writes the flag just read back to record 2 through guardaFlag.
			checkFlags();
		} catch(Exception e) {
			// Any failure lands here, such as a new store that has no record 1. The handler writes
			// a 0 score and a true flag as two new records; on an empty store these get IDs 1 and
			// 2, the IDs that guardaPuntuacion and guardaFlag later overwrite.
			try {
				bestPoints = 0;
				storedBestPoints = 0;
				dataStoreO.writeInt(bestPoints);
				dataStoreO.flush();
				record = bStoreO.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				// Empties the buffer so the boolean record holds only its own byte.
				bStoreO.reset();
				firstRun = true; 
				dataStoreO.writeBoolean(firstRun);
				dataStoreO.flush();
				record = bStoreO.toByteArray();
				recordStore.addRecord(record, 0, record.length);
				bStoreO.reset();
			} catch (Exception e2) {
				System.out.println("DiverMIDPCanvas: Could not add record.");
			}
		}
		// Advances even after a failure, so loading moves on to the next stage.
		stepInitLoading++;
	}
	
	/**
	 * Loading stage 4. Adds the play-area offset to the layout coordinates in place, so it must
	 * run exactly once; a second call would shift everything again.
	 */
	private void initLayout() {
		INT_OXYGEN_GAUGE_X = INT_OXYGEN_GAUGE_X + INT_IMAGE_INITIAL_X;
		INT_OXYGEN_GAUGE_Y = INT_OXYGEN_GAUGE_Y + INT_IMAGE_INITIAL_Y;
		optionClicked = 0;
		gamePaused = false;
		numOptions = 2;
		for (int i = 0; i < 95; i++) {
			INTS_CHAR_FONT_X[i] = i * BYTES_FONT_CHAR_WIDTH;
		}
		for (byte i = 0; i < MAX_NUM_BUBBLES; i++) {
			bubbles[i] = new Diver(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y);
			spawnBubble(i);
			// randomInt(100) < 10 marks roughly one bubble in ten as finished from the start.
			if (randomInt(100) < 10) {
				bubbles[i].setFinished(true);
			}
		}
		for (byte i = 0; i < MAX_NUM_TOOLS; i++) {
			tools[i] = new Diver(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y);
			spawnTool(i);
		}
		for (int i = 0; i < MAX_NUM_ROWS; i++) {
			INTS_DIVER_INITIAL_X[i] = INTS_DIVER_INITIAL_X[i] + INT_IMAGE_INITIAL_X;
			INTS_DIVER_INITIAL_Y[i] = INTS_DIVER_INITIAL_Y[i] + INT_IMAGE_INITIAL_Y;
			INTS_BUBBLE_SPAWN_X[i] = INTS_BUBBLE_SPAWN_X[i] + INT_IMAGE_INITIAL_X;
			INTS_BUBBLE_SPAWN_Y[i] = INTS_BUBBLE_SPAWN_Y[i] + INT_IMAGE_INITIAL_Y;
			INTS_MARKER_SCREEN_X[i] = INTS_MARKER_SCREEN_X[i] + INT_IMAGE_INITIAL_X;
			INTS_X_OBJECT_CONFIG[i] = INTS_X_OBJECT_CONFIG[i] + INT_IMAGE_INITIAL_X;
		}
		INT_OXYGEN_SCREEN_X = INT_OXYGEN_SCREEN_X + INT_IMAGE_INITIAL_X;
		INT_OXYGEN_SCREEN_Y = INT_OXYGEN_SCREEN_Y + INT_IMAGE_INITIAL_Y;
		INT_MENU_X = INT_MENU_X + INT_IMAGE_INITIAL_X;
		INT_MENU_Y = INT_MENU_Y + INT_IMAGE_INITIAL_Y;
		INT_MARKER_SCREEN_Y = INT_MARKER_SCREEN_Y + INT_IMAGE_INITIAL_Y;
		// Example: with the play area at y 40, new objects start at 17, fully above it.
		INT_INITIAL_Y_OBJECT_CONFIG = INT_IMAGE_INITIAL_Y - INT_ITEM_HEIGHT;
		stepInitLoading++;
	}
	
	/**
	 * Loading stage 0: the sprite sheet. A load failure only logs, and the stage still advances.
	 */
	private void loadImgRes() {
	    // Try to load an Image by its file name
	    try {
	      imgSprites = Image.createImage("/item.png"); 
	    }
	    // Could not find the image file
	    catch (IOException ex) {
	      System.out.println("DiverMIDPCanvas: Could not load items.");
	    }
	    stepInitLoading++;
	    // Stages 0 to 2 add 40, 30 and 30, so the bar reads 100 before the score is loaded.
	    taskbarProgress += 40;
	}
	
	/**
	 * Loading stage 1: the diver sheet, which holds the lane poses and the two game-over frames.
	 */
	private void loadSpriteImg() {
		try {
		  imgDiver = Image.createImage("/diver.png"); 
		}
		// Could not find the image file
		catch (IOException ex) {
		  System.out.println("DiverMIDPCanvas: Could not load diver.");
		}
		stepInitLoading++;
		taskbarProgress += 30;
	}
	
	/**
	 * Loads the logo shown by screen 0 and the 7x7 font strip used by all text drawing.
	 */
	private void loadLogoAndFont() {
	    // Try to load an Image by its file name
	    try {
	      imgHeader = Image.createImage("/logo.png");
	      imgFont = Image.createImage("/font7x7.png");
	      for (int i = 0; i < 95; i++) {
				INTS_CHAR_FONT_X[i] = i * BYTES_FONT_CHAR_WIDTH;
	      }
	    }
	    // Could not find the image file
	    catch (IOException ex) {
	      System.out.println("DiverMIDPCanvas: Could not load logo.");
	    } 
	}
	
	/**
	 * Loading stage 2: the title image. Its top part backs the menu and the part from y 128 down
	 * backs the help, play and game-over screens.
	 */
	private void loadBckgImg() {
		try {
		  imgTitle = Image.createImage("/title.png");
		}
		// Could not find the image file
		catch (IOException ex) {
		  System.out.println("DiverMIDPCanvas: Could not load title.");
		}
		stepInitLoading++;
		taskbarProgress += 30;
	}
	
	/**
	 * Resets every per-run value. It runs at loading stage 5 and when NEW GAME is chosen.
	 * bestPoints returns to storedBestPoints, so a best reached in a run that never saved it is
	 * dropped. numColumn 1 starts the diver in the middle lane, and 54/3 is a full gauge.
	 */
	private void initGame() {
		optionClicked = 0;
		numColumn = 1;
		lives = 3;
		blinkingLives = 0;
		blinkTimer = 0;
		diverFrameOffset = 0;
		points = 0;
		posRow = -1;
		posColumn = -1;
		fallDelay = 120;
		moveDelay = 120;
		levelProbability = 10;
		latencyTime = 0;
		oxygenTanksFalling = 0;
		oxygenCounter = 3;
		oxygenLevel = 54;
		fallenObjectSpeed = 3;
		posActSecuencia = 0;
		textBlink = 0;
		currentHelpScreen = 0;
		lastTime = System.currentTimeMillis();
		currentTime = lastTime;
		bestPoints = storedBestPoints;
		for (byte i = 0; i < MAX_NUM_BUBBLES; i++) {
			bubbles[i].restart();
			spawnBubble(i);
		}
		// Clears any objects left from a previous run.
		initConfigObjectFalling();
	}
	
	/**
	 * Empties every slot and parks it at its lane x and the start y. Called from initGame and on
	 * game over, so no object is left falling.
	 */
	private void initConfigObjectFalling() {
		for (int i = 0; i < MAX_NUM_ROWS; i++) {
			for (int j = 0; j < MAX_NUM_COLUMNS; j++) {
				X_OBJECT[i][j] = INTS_X_OBJECT_CONFIG[i];
				Y_OBJECT[i][j] = INT_INITIAL_Y_OBJECT_CONFIG;
				typeOfTool[i][j] = -1;
			}
		}
	}
	
	/***************************************************************************************************
	 * 
	 *  Juego commands
	 * 
	 *
	 ***************************************************************************************************/
	
	public void tick() {
		// paint holds lockRepaint for its whole run, so state is never advanced halfway through a
		// frame.
		if (!lockRepaint) {
			if (screen == 0) {
				// One loading stage runs per tick, so the repaint between stages shows the bar
				// moving. Stage 5 opens the menu and drops the logo, which only screen 0 draws,
				// and moves stepInitLoading past the last case.
				switch (stepInitLoading) {
					case 0: 
						loadImgRes(); 
						break;
					case 1: 
						loadSpriteImg(); 
						break;
					case 2: 
						loadBckgImg(); 
						break;
					case 3: 
						loadBestScore();
						break;
					case 4: 
						initLayout();
						break;
					case 5: 
						screen = 1; 
						initGame();
						stepInitLoading++;
						imgHeader = null;
						break;
					default: 
						break; 
				}
			} else if (screen == 2) {
				// Outside levelInit 3, each finished tool respawns at the bottom with a 10% chance
				// per tick.
				for (byte i = 0; i < MAX_NUM_TOOLS; i++) {
					tools[i].update();
					// At levelInit 3, each tool is rerolled as a letter once, and again when it
					// finishes. All copy tools[0]'s frame, so they move together.
					if ((tools[i].isFinished() && (levelInit != 3 && randomInt(100) < 10)) 
								|| (levelInit == 3 && (tools[i].isFinished() || tools[i].getLevel() < 4))) {
						spawnTool(i);
						if (levelInit == 3 && i > 0) tools[i].frame = tools[0].frame;
					}
				}
			} else if (screen == 3) {
				// While paused only the GAME PAUSED text blinks, at moveDelay intervals; objects
				// and oxygen stay frozen.
				if (gamePaused) {
					currentTime = System.currentTimeMillis();
					if (currentTime - lastTime >= moveDelay) {
						lastTime = currentTime;
						textBlink = 1 - textBlink;
					}
				} else {
					// blinkTimer drops once per tick; when it reaches 0 no life icon blinks.
					if (blinkTimer > 0) {
						blinkTimer--;
					} else {
						blinkingLives = 0;
					}
					updateBubbles();
					currentTime = System.currentTimeMillis();
					// One fall step every fallDelay ms: 120 ms at the start of each 100-point
					// cycle, down to 5 ms at the fastest level.
					if (currentTime - lastTime >= fallDelay) {
						lastTime = currentTime;
						// An object caught on the previous step is applied now, so the holding
						// pose shows for one fall step.
						releaseObjectCaught();
						for (int i = 0; i < MAX_NUM_ROWS; i++) {
							for (int j = 0; j < MAX_NUM_COLUMNS; j++) {
								if (typeOfTool[i][j] != -1) {
									// el buzo atrapa el objeto que llega a su altura
									if (numColumn == i && Y_OBJECT[i][j] >= INT_IMAGE_INITIAL_Y + 66 
											&& Y_OBJECT[i][j] <= INT_IMAGE_INITIAL_Y + 76) {
										// The window base+66..base+76 is 11 pixels tall and a step
										// is 3 or 5 pixels, so an object falling in the diver's
										// lane cannot jump over it. The object snaps to base+76
										// and is remembered in posRow/posColumn for
										// releaseObjectCaught.
										diverFrameOffset = 3;
										Y_OBJECT[i][j] = INT_IMAGE_INITIAL_Y + 76;
										posRow = i;
										posColumn = j;
									} else {
										Y_OBJECT[i][j] = Y_OBJECT[i][j] + fallenObjectSpeed;
										// Past base + 105 the object has reached the bottom. A
										// missed tool (0..3) costs a life, a missed tank frees the
										// one-tank allowance, and a bomb just disappears; the slot
										// is then emptied.
										if (Y_OBJECT[i][j] > INT_IMAGE_INITIAL_Y + INT_IMAGE_WIDTH - INT_ITEM_HEIGHT) {
											if (typeOfTool[i][j] <= 3) {
												lives--;
												blinkingLives = 0;
												blinkTimer = 0;
												if (lives <= 0) cambioPantalla(4, false); //si ha fallado tres herramientas, acaba juego.
											} else if (typeOfTool[i][j] == 5 && oxygenTanksFalling > 0) {
												oxygenTanksFalling--;
											}
											Y_OBJECT[i][j] = INT_INITIAL_Y_OBJECT_CONFIG;
											typeOfTool[i][j] = -1;
										}
									}
								}
							}
						}
						// latencyTime counts fall steps between spawns; each spawn sets it to 8.
						if (latencyTime > 0) {
							latencyTime--;
						} else {
							int caida = randomInt(MAX_NUM_ROWS);
							if (caida >= MAX_NUM_ROWS) {
								caida = 1;
							}
							// Finds the highest object in the lane, starting from base + 115 so an
							// empty lane passes. A new object is added only once that highest one
							// is fully inside the area (y >= base), which keeps objects in a lane
							// apart: at speed 3 it takes 8 steps to move from the start row, 23
							// pixels above base, to base + 1.
							int menor_coord_y = INT_IMAGE_INITIAL_Y + INT_ITEM_HEIGHT * MAX_NUM_COLUMNS;
							for (int i = 0; i < MAX_NUM_COLUMNS; i++) {
								if (typeOfTool[caida][i] != -1 && Y_OBJECT[caida][i] < menor_coord_y) {
									menor_coord_y = Y_OBJECT[caida][i];
								}
							}
							if (menor_coord_y >= INT_IMAGE_INITIAL_Y) {
								boolean enableObject = false;
								int objects = 0;
								// busca un hueco libre en la fila
								while ((objects < MAX_NUM_COLUMNS) && (enableObject == false)) {
									if (typeOfTool[caida][objects] == -1) {
										enableObject = true;
										objects--;
									}
									objects++;
								}
								// <= gives levelProbability + 1 chances in 100, e.g. 41% at 40.
								if (enableObject && randomInt(100) <= levelProbability) {
									Y_OBJECT[caida][objects] = INT_INITIAL_Y_OBJECT_CONFIG;
									// At most one oxygen tank falls at a time: while one is in the
									// air only types 0..4 are drawn, and otherwise a 5 is counted
									// when it comes up.
									if (oxygenTanksFalling == 1) {
										typeOfTool[caida][objects] = randomInt(5);
									} else {
										typeOfTool[caida][objects] = randomInt(6);
										if (typeOfTool[caida][objects] == 5) {
											oxygenTanksFalling++;
										}
									}
									latencyTime = 8;
								}
							}
						}
					}
				}
			} else if (screen == 4) {
				// Three game-over variants share this screen. Out of oxygen swaps between two
				// diver frames, out of lives keeps the bubbles rising, and a caught bomb only
				// blinks the text.
				currentTime = System.currentTimeMillis();
				if (oxygenLevel <= 0) {
					if (currentTime - lastTime >= moveDelay) {
						lastTime = currentTime;
						textBlink = 1 - textBlink;
						posActSecuencia++;
						if (posActSecuencia > 1) posActSecuencia = 0;
					}
				} else if (lives <= 0) {
					if (currentTime - lastTime >= moveDelay) {
						lastTime = currentTime;
						textBlink = 1 - textBlink;
					}
					updateBubbles();
				} else {
					if (currentTime - lastTime >= moveDelay) {
						lastTime = currentTime;
						textBlink = 1 - textBlink;
					}
				}
			}
			// serviceRepaints makes paint finish before tick returns, so the next tick finds
			// lockRepaint cleared.
			repaint();
	        serviceRepaints();
		}
	}
	
	/**
	 * Draws the active screen, then blacks out the canvas outside the 128x128 area. The caller's g
	 * is used directly unless a back buffer exists.
	 */
	public void paint(Graphics g) {
		Graphics b = g;
		lockRepaint = true;
		if (imgBackBuffer != null) b = grBackBuffer;
		if (screen == 0) {
			b.setClip(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y, INT_IMAGE_WIDTH, INT_IMAGE_HEIGHT);
			b.setColor(0x000000);
			b.fillRect(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y, INT_IMAGE_WIDTH, INT_IMAGE_HEIGHT);
			// Centers the logo in the play area; difference with a sprite origin of 0 returns the
			// coordinate unchanged.
			b.drawImage(imgHeader, difference(0, INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - imgHeader.getWidth()) / 2)), difference(0, INT_IMAGE_INITIAL_Y + ((INT_IMAGE_HEIGHT - imgHeader.getHeight()) / 2)), Graphics.TOP | Graphics.LEFT);
			b.setClip(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y, INT_IMAGE_WIDTH, INT_IMAGE_HEIGHT);
			b.setColor(0x8aad);
			b.fillRect(x, y, taskbarWidth, 2);
			b.fillRect(x, y + taskbarHeight - 2, taskbarWidth, 2);
			b.fillRect(x, y, 2, taskbarHeight);
			b.fillRect(x + taskbarWidth - 2, y, 2, taskbarHeight);
			b.setColor(0xcfff);
			// The fill scales progress 0..100 to the 67-pixel interior, e.g. 40 * 67 / 100 = 26
			// pixels.
			b.fillRect(x + 2, y + 2, (taskbarProgress * (taskbarWidth - 4) / 100), taskbarHeight - 4);
		} else if (screen == 1) {
			b.setClip(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y, INT_IMAGE_WIDTH, INT_IMAGE_HEIGHT);
			pintaImg(b, imgTitle, difference(INT_TITLE_MENU_X, INT_IMAGE_INITIAL_X), difference(INT_TITLE_MENU_Y, INT_IMAGE_INITIAL_Y));
			// With 2 options stringsPos is 1, listing NEW GAME and HELP. With 3 (paused) it is 0
			// and CONTINUE comes first, matching the indices keyPressed acts on.
			int stringsPos = 3 - numOptions;
			for (int i = 0; i < numOptions; i++) {
				b.setClip(INT_MENU_X, INT_MENU_Y + i * (INT_BUTTON_HEIGHT + 2), INT_BUTTON_WIDTH, INT_BUTTON_HEIGHT);
				// Buttons stack 13 pixels apart (11 high plus a 2-pixel gap), and each is clipped
				// to its own rectangle so only one button cell of the sheet shows.
				pintaImg(b, imgSprites, difference(INT_BUTTON_X, INT_MENU_X), difference(INTS_BUTTON_Y[i == optionClicked ? 1 : 0], INT_MENU_Y + i * (INT_BUTTON_HEIGHT + 2)));
				pintaTextoFont(b, INT_MENU_X + 1 + ((INT_BUTTON_WIDTH - measureText(strings_menu[i + stringsPos], false)) / 2), INT_MENU_Y + 2 + (i * (INT_BUTTON_HEIGHT + 2)), strings_menu[i + stringsPos], false);
			}
			// Bottom text row: y = base + 128 + 1 - 7 - 1 = base + 121.
			pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT + 1- BYTES_FONT_LINE_HEIGHT - 1, "SELECT", false);
			pintaTextoFont(b, INT_IMAGE_INITIAL_X + INT_IMAGE_WIDTH - measureText("EXIT", false), INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT + 1 - BYTES_FONT_LINE_HEIGHT - 1, "EXIT", false);
		} else if (screen == 2) {
			b.setClip(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y, INT_IMAGE_WIDTH, INT_IMAGE_HEIGHT);
			// Shifting the title image up by INT_TITLE_Y shows its part from y 128 down as the
			// background.
			pintaImg(b, imgTitle, difference(INT_TITLE_X, INT_IMAGE_INITIAL_X), difference(INT_TITLE_Y, INT_IMAGE_INITIAL_Y));			
			for (byte i = 0; i < MAX_NUM_TOOLS; i++) {
				if (!tools[i].isFinished()) {
					// getLevel 0..3 picks its own tool sprite. Higher values share sprite 4 and
					// get a label.
					if (tools[i].getLevel() < 4) {
						b.setClip(tools[i].getPosX(), tools[i].getPosY(), INTS_TOOL_WIDTH[tools[i].getLevel()], INTS_TOOL_HEIGHT[tools[i].getLevel()]);
						pintaImg(b, imgSprites, difference(INTS_TOOL_X[tools[i].getLevel()], tools[i].getPosX()), difference(INTS_TOOL_Y[tools[i].getLevel()], tools[i].getPosY()));
					} else {
						b.setClip(tools[i].getPosX(), tools[i].getPosY(), INTS_TOOL_WIDTH[4], INTS_TOOL_HEIGHT[4]);
						pintaImg(b, imgSprites, difference(INTS_TOOL_X[4], tools[i].getPosX()), difference(INTS_TOOL_Y[4], tools[i].getPosY()));
						pintaTextoFont(b, tools[i].getPosX() + 2, tools[i].getPosY() + 2, TOOL_LETTERS[tools[i].getLevel()- 4], false);
					}
				}
			}
			
			// Each help page draws its lines at fixed offsets; currentHelpScreen 0..2 picks the
			// page.
			pintaTextoFont(b, INT_IMAGE_INITIAL_X + 50, INT_IMAGE_INITIAL_Y, "HELP", false);
			if (currentHelpScreen == 0) {
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 6, INT_IMAGE_INITIAL_Y + 0 + (BYTES_FONT_LINE_HEIGHT * 2) - 2, "YOU CONTROL A DIVER", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 3, INT_IMAGE_INITIAL_Y + 1 + (BYTES_FONT_LINE_HEIGHT * 3) - 2, "WHO WORKS UNDER THE", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 5, INT_IMAGE_INITIAL_Y + 2 + (BYTES_FONT_LINE_HEIGHT * 4) - 2, "SEA AND YOU HAVE TO", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 12, INT_IMAGE_INITIAL_Y + 3 + (BYTES_FONT_LINE_HEIGHT * 5) - 2, "COLECT ALL OF THE", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 8, INT_IMAGE_INITIAL_Y + 4 + (BYTES_FONT_LINE_HEIGHT * 6) - 2, "FALLING TOOLS FROM", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 15, INT_IMAGE_INITIAL_Y + 5 + (BYTES_FONT_LINE_HEIGHT * 7) - 2, "THE SEA SURFACE", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 13, INT_IMAGE_INITIAL_Y + 6 + (BYTES_FONT_LINE_HEIGHT * 8) - 2, "BEFORE THEY FALL", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 21, INT_IMAGE_INITIAL_Y + 7 + (BYTES_FONT_LINE_HEIGHT * 9) - 2, "TO THE GROUND.", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 8, INT_IMAGE_INITIAL_Y + 8 + (BYTES_FONT_LINE_HEIGHT * 10) - 2, "HOWEVER, THE DIVER", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 5, INT_IMAGE_INITIAL_Y + 9 + (BYTES_FONT_LINE_HEIGHT * 11) - 2, "MUST AVOID CATCHING", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 13, INT_IMAGE_INITIAL_Y + 10 + (BYTES_FONT_LINE_HEIGHT * 12) - 2, "THE FALLING BOMB.", false);
			} else if (currentHelpScreen == 1) {
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 0 + (BYTES_FONT_LINE_HEIGHT * 2) - 2, "SCORING:", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 1 + (BYTES_FONT_LINE_HEIGHT * 3) - 2, "-GET ONE TOOL YOU", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 7, INT_IMAGE_INITIAL_Y + 2 + (BYTES_FONT_LINE_HEIGHT * 4) - 2, "SCORE 1 POINT", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 3 + (BYTES_FONT_LINE_HEIGHT * 5) + 2, "DIRECTION CONTROL:", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 4 + (BYTES_FONT_LINE_HEIGHT * 6) + 2, "[LEFT]", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 5 + (BYTES_FONT_LINE_HEIGHT * 7) + 2, "[RIGHT]", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 42, INT_IMAGE_INITIAL_Y + 4 + (BYTES_FONT_LINE_HEIGHT * 6) + 2, "MOVE LEFT", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 42, INT_IMAGE_INITIAL_Y + 5 + (BYTES_FONT_LINE_HEIGHT * 7) + 2, "MOVE RIGHT", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 6 + (BYTES_FONT_LINE_HEIGHT * 8) + 6, "GAME OVER:", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 7 + (BYTES_FONT_LINE_HEIGHT * 9) + 6, "-MISS THREE TOOLS", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 8 + (BYTES_FONT_LINE_HEIGHT * 10) + 6, "-CATCH A BOMB", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 9 + (BYTES_FONT_LINE_HEIGHT * 11) + 6, "-OXYGEN SUPPLY RUNS", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 7, INT_IMAGE_INITIAL_Y + 10 + (BYTES_FONT_LINE_HEIGHT * 12) + 6, "OUT", false);
			} else if (currentHelpScreen == 2) {
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + 0 + (BYTES_FONT_LINE_HEIGHT * 2) - 2, "ITEMS:", false);
				for (byte i = 0; i < 3; i++) {
					// Item rows are 19 pixels apart (23 - 4), starting at base + 16. The left
					// column shows items 0..2 and the right column items 3..5.
					b.setClip(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + (BYTES_FONT_LINE_HEIGHT + 2) + 7 + (i * (INT_ITEM_HEIGHT - 4)), INT_ITEM_WIDTH, INT_ITEM_HEIGHT);
					pintaImg(b, imgSprites, difference(INTS_ITEM_X[i], INT_IMAGE_INITIAL_X), difference(INTS_ITEM_Y[i], INT_IMAGE_INITIAL_Y + (BYTES_FONT_LINE_HEIGHT + 2) + 7 + (i * (INT_ITEM_HEIGHT - 4))));
					pintaTextoFont(b, INT_IMAGE_INITIAL_X + INT_ITEM_WIDTH + 2, INT_IMAGE_INITIAL_Y + (BYTES_FONT_LINE_HEIGHT + 2) + 7 + (i * (INT_ITEM_HEIGHT - 4)) + ((INT_ITEM_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2), "TOOL", false);
					b.setClip(INT_IMAGE_INITIAL_X + (INT_IMAGE_WIDTH / 2), INT_IMAGE_INITIAL_Y + (BYTES_FONT_LINE_HEIGHT + 2) + 7 + (i * (INT_ITEM_HEIGHT - 4)), INT_ITEM_WIDTH, INT_ITEM_HEIGHT);
					pintaImg(b, imgSprites, difference(INTS_ITEM_X[i + 3], INT_IMAGE_INITIAL_X + (INT_IMAGE_WIDTH / 2)), difference(INTS_ITEM_Y[3], INT_IMAGE_INITIAL_Y + (BYTES_FONT_LINE_HEIGHT + 2) + 7 + (i * (INT_ITEM_HEIGHT - 4))));
					if (i == 0) {
						pintaTextoFont(b, INT_IMAGE_INITIAL_X + (INT_IMAGE_WIDTH / 2) + INT_ITEM_WIDTH + 2, INT_IMAGE_INITIAL_Y + (BYTES_FONT_LINE_HEIGHT + 2) + 7 + (i * (INT_ITEM_HEIGHT - 4)) + ((INT_ITEM_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2), "TOOL", false);
					} else if (i == 1) {
						pintaTextoFont(b, INT_IMAGE_INITIAL_X + (INT_IMAGE_WIDTH / 2) + INT_ITEM_WIDTH + 2, INT_IMAGE_INITIAL_Y + (BYTES_FONT_LINE_HEIGHT + 2) + 7 + (i * (INT_ITEM_HEIGHT - 4)) + ((INT_ITEM_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2), "BOMB", false);
					} else {
						pintaTextoFont(b, INT_IMAGE_INITIAL_X + (INT_IMAGE_WIDTH / 2) + INT_ITEM_WIDTH + 2, INT_IMAGE_INITIAL_Y + 3 + (BYTES_FONT_LINE_HEIGHT + 2) + 7 + (i * (INT_ITEM_HEIGHT - 4)) + ((INT_ITEM_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2) - 5, "OXYGEN", false);
						pintaTextoFont(b, INT_IMAGE_INITIAL_X + (INT_IMAGE_WIDTH / 2) + INT_ITEM_WIDTH + 2, INT_IMAGE_INITIAL_Y + 4 + (BYTES_FONT_LINE_HEIGHT + 2) + 7 + (i * (INT_ITEM_HEIGHT - 4)) + ((INT_ITEM_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2) + BYTES_FONT_LINE_HEIGHT - 5, "TANK", false);
					}
				}
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 3, INT_IMAGE_INITIAL_Y + 0 + (BYTES_FONT_LINE_HEIGHT * 2) + 64, "REMEMBER!, THE DIVER", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 3, INT_IMAGE_INITIAL_Y + 1 + (BYTES_FONT_LINE_HEIGHT * 3) + 64, "MUST GET THE OXYGEN", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 20, INT_IMAGE_INITIAL_Y + 2 + (BYTES_FONT_LINE_HEIGHT * 4) + 64, "TANK TO FILL UP", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 8, INT_IMAGE_INITIAL_Y + 3 + (BYTES_FONT_LINE_HEIGHT * 5) + 64, "BEFORE THE OXYGEN", false);
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + 11, INT_IMAGE_INITIAL_Y + 4 + (BYTES_FONT_LINE_HEIGHT * 6) + 64, "SUPPLY IS USED UP.", false);
			}
			pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT + 1 - BYTES_FONT_LINE_HEIGHT - 1, "NEXT", false);
			// The counter is centered as five fixed 7-pixel cells: x = base + (128 - 35) / 2 =
			// base + 46.
			pintaTextoFont(b, INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (5 * BYTES_FONT_CHAR_WIDTH)) / 2), INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT + 1 - BYTES_FONT_LINE_HEIGHT - 1, "(" + (currentHelpScreen + 1) + "/3)", true);
			pintaTextoFont(b, INT_IMAGE_INITIAL_X + INT_IMAGE_WIDTH - measureText("MENU", false), INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT + 1 - BYTES_FONT_LINE_HEIGHT - 1, "MENU", false);
		} else if ((screen == 3) || (screen == 4)) {
			b.setClip(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y, INT_IMAGE_WIDTH, INT_IMAGE_HEIGHT);
			pintaImg(b, imgTitle, difference(INT_TITLE_X, INT_IMAGE_INITIAL_X), difference(INT_TITLE_Y, INT_IMAGE_INITIAL_Y));
			// marca las otras columnas donde caen objetos
			for (int col = 0; col < MAX_NUM_ROWS; col++) {
				// Marks every other lane that has an object in it, so objects outside the diver's
				// lane are flagged.
				if (col != numColumn && isColumnFalling(col)) {
					b.setClip(INTS_MARKER_SCREEN_X[col], INT_MARKER_SCREEN_Y, INT_MARKER_WIDTH, INT_MARKER_HEIGHT);
					pintaImg(b, imgSprites, difference(INT_MARKER_X, INTS_MARKER_SCREEN_X[col]), difference(INT_MARKER_Y, INT_MARKER_SCREEN_Y));
				}
			}
			// The diver is drawn while playing and on the out-of-lives ending. The oxygen ending
			// draws its own frames below and the bomb ending draws no diver.
			if (screen == 3 || (screen == 4 && oxygenLevel > 0 && lives <= 0)) {
				b.setClip(INTS_DIVER_INITIAL_X[numColumn], INTS_DIVER_INITIAL_Y[numColumn], INT_DIVER_WIDTH, INT_DIVER_HEIGHT);
				pintaImg(b, imgDiver, difference(INT_DIVER_X, INTS_DIVER_INITIAL_X[numColumn]), difference(INTS_DIVER_Y[numColumn + diverFrameOffset], INTS_DIVER_INITIAL_Y[numColumn]));
			}
			if (screen == 3 || (screen == 4 && oxygenLevel > 0)) {	
				for (byte i = 0; i < MAX_NUM_BUBBLES; i++) {
					if (!bubbles[i].isFinished()) {
						// Bubble size and sprite both come from getLevel, through INTS_TOOL_*.
						b.setClip(bubbles[i].getPosX(), bubbles[i].getPosY(), INTS_TOOL_WIDTH[bubbles[i].getLevel()], INTS_TOOL_HEIGHT[bubbles[i].getLevel()]);
						pintaImg(b, imgSprites, difference(INTS_TOOL_X[bubbles[i].getLevel()], bubbles[i].getPosX()), difference(INTS_TOOL_Y[bubbles[i].getLevel()], bubbles[i].getPosY()));
					}
				}
			}
			// Objects are drawn only while playing; on game over the grid has already been
			// emptied.
			if (screen == 3) {
				for (int i = 0;i < MAX_NUM_ROWS; i++) {
					for (int j = 0; j < MAX_NUM_COLUMNS; j++) {
						if (typeOfTool[i][j] != -1) {
							b.setClip(X_OBJECT[i][j], Y_OBJECT[i][j], INT_ITEM_WIDTH, INT_ITEM_HEIGHT);
							pintaImg(b, imgSprites, difference(INTS_ITEM_X[typeOfTool[i][j]], X_OBJECT[i][j]), difference(INTS_ITEM_Y[typeOfTool[i][j]], Y_OBJECT[i][j]));
						}
					}
				}
			}
			if (screen == 4) {
				if (oxygenLevel <= 0) {
					b.setClip(INTS_DIVER_INITIAL_X[numColumn], INTS_DIVER_INITIAL_Y[numColumn], INT_DIVER_WIDTH, INT_DIVER_HEIGHT);
					pintaImg(b, imgDiver, difference(INT_DIVER_FRAME_X, INTS_DIVER_INITIAL_X[numColumn]), difference(INTS_DIVER_FRAME_Y[posActSecuencia], INTS_DIVER_INITIAL_Y[numColumn]));
				} else {
					if (lives > 0) {
						// Bomb ending (lives and oxygen left): draws the 80x70 region of the
						// sprite sheet named OXYGEN.
						b.setClip(INT_OXYGEN_SCREEN_X, INT_OXYGEN_SCREEN_Y, INT_OXYGEN_WIDTH, INT_OXYGEN_HEIGHT);
						pintaImg(b, imgSprites, difference(INT_OXYGEN_X, INT_OXYGEN_SCREEN_X), difference(INT_OXYGEN_Y, INT_OXYGEN_SCREEN_Y));
					}
				}
				// The box is 8 fixed cells of 7 pixels (56 wide), centered at base + 36 with
				// 1-pixel bars at each side.
				if (textBlink > 0) {
					b.setClip(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y, INT_IMAGE_WIDTH, INT_IMAGE_HEIGHT);
					b.setColor(0x852525);
					b.fillRect(INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 8)) / 2), INT_IMAGE_INITIAL_Y + ((INT_IMAGE_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2) - 1, BYTES_FONT_CHAR_WIDTH * 8, BYTES_FONT_LINE_HEIGHT + 2);
					b.fillRect(INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 8)) / 2) - 1, INT_IMAGE_INITIAL_Y + ((INT_IMAGE_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2), 1, BYTES_FONT_LINE_HEIGHT);
					b.fillRect(INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 8)) / 2) + (BYTES_FONT_CHAR_WIDTH * 8), INT_IMAGE_INITIAL_Y + ((INT_IMAGE_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2), 1, BYTES_FONT_LINE_HEIGHT);
					pintaTextoFont(b, INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 8)) / 2), INT_IMAGE_INITIAL_Y + ((INT_IMAGE_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2), "GAMEOVER", true);
				}
				pintaTextoFont(b, INT_IMAGE_INITIAL_X + INT_IMAGE_WIDTH - measureText("MENU", false), INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT + 1 - BYTES_FONT_LINE_HEIGHT - 1, "MENU", false);
			}
			// vidas; las recien ganadas parpadean
			for (int i = 0; i < lives; i++) {
				// Icons run right to left, so the newest lives have the highest i. Example: lives
				// 3 with blinkingLives 2 always shows i = 0, while i = 1 and 2 show only when
				// blinkTimer % 4 is 0 or 1, flashing every two ticks.
				if (blinkingLives <= 0 || blinkTimer % 4 < 2 || i < lives - blinkingLives) {
					b.setClip(INT_IMAGE_INITIAL_X + INT_IMAGE_WIDTH - (INT_LIFE_WIDTH * (i + 1)), INT_IMAGE_INITIAL_Y + 1, INT_LIFE_WIDTH, INT_LIFE_HEIGHT);
					pintaImg(b, imgSprites, difference(INT_LIFE_X, INT_IMAGE_INITIAL_X + INT_IMAGE_WIDTH - (INT_LIFE_WIDTH * (i + 1))), difference(INT_LIFE_Y , INT_IMAGE_INITIAL_Y + 1));
				}
			}
			// Score and best are drawn in fixed-width cells as points/best.
			pintaTextoFont(b, INT_IMAGE_INITIAL_X + 1, INT_IMAGE_INITIAL_Y + 1, Integer.toString(points) + "/" + Integer.toString(bestPoints), true);
			b.setClip(0, 0, INT_SCREEN_WIDTH, INT_SCREEN_HEIGHT);
			if (oxygenLevel > 0) {
				b.setColor(0xff8000);
				// The gauge fills the right bottle first. Example: oxygenLevel 40 gives right 27
				// and left 13, and the left fill starts 14 pixels down (27 - 13) so it rises from
				// the bottom.
				int leftBottleLevel = (oxygenLevel > 27 ? (oxygenLevel - 27) : 0);
				int rightBottleLevel = (oxygenLevel > 27 ? 27 : oxygenLevel);
				if (leftBottleLevel > 0) b.fillRect(INT_OXYGEN_GAUGE_X + 1, INT_OXYGEN_GAUGE_Y + 1 + (27 - leftBottleLevel), 7, leftBottleLevel);
				if (rightBottleLevel > 0) b.fillRect(INT_OXYGEN_GAUGE_X + 11, INT_OXYGEN_GAUGE_Y + 1 + (27 - rightBottleLevel), 7, rightBottleLevel);
			}
			// Outlines and highlights for both bottles, drawn each frame over the fill; the second
			// bottle is 10 pixels to the right.
			for (byte i = 0; i < 2; i++) {
				//Dibuja las botellas de oxigeno.
				b.setColor(0xff0000);
				b.fillRect(INT_OXYGEN_GAUGE_X + 2 + (i * 10), INT_OXYGEN_GAUGE_Y + 0, 5, 1);
				b.fillRect(INT_OXYGEN_GAUGE_X + 1 + (i * 10), INT_OXYGEN_GAUGE_Y + 1, 1, 1);
				b.fillRect(INT_OXYGEN_GAUGE_X + 7 + (i * 10), INT_OXYGEN_GAUGE_Y + 1, 1, 1);
				b.fillRect(INT_OXYGEN_GAUGE_X + 0 + (i * 10), INT_OXYGEN_GAUGE_Y + 2, 1, 25);
				b.fillRect(INT_OXYGEN_GAUGE_X + 8 + (i * 10), INT_OXYGEN_GAUGE_Y + 2, 1, 25);
				b.fillRect(INT_OXYGEN_GAUGE_X + 1 + (i * 10), INT_OXYGEN_GAUGE_Y + 5, 7, 1);
				b.fillRect(INT_OXYGEN_GAUGE_X + 1 + (i * 10), INT_OXYGEN_GAUGE_Y + 1 + (27 - 4), 7, 1);
				b.fillRect(INT_OXYGEN_GAUGE_X + 7 + (i * 10), INT_OXYGEN_GAUGE_Y + 1 + (27 - 1), 1, 1);
				b.fillRect(INT_OXYGEN_GAUGE_X + 1 + (i * 10), INT_OXYGEN_GAUGE_Y + 1 + (27 - 1), 1, 1);
				b.fillRect(INT_OXYGEN_GAUGE_X + 2 + (i * 10), INT_OXYGEN_GAUGE_Y + 1 + 27, 5, 1);
				b.setColor(0xffff00);
				b.fillRect(INT_OXYGEN_GAUGE_X + 2 + (i * 10), INT_OXYGEN_GAUGE_Y + 2, 1, 1);
				b.fillRect(INT_OXYGEN_GAUGE_X + 2 + (i * 10), INT_OXYGEN_GAUGE_Y + 27 - 1, 1, 1);
			}
			pintaTextoFont(b, INT_IMAGE_INITIAL_X + INT_IMAGE_WIDTH - measureText("MENU", false), INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT + 1 - BYTES_FONT_LINE_HEIGHT - 1, "MENU", false);
			b.setClip(INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y, INT_IMAGE_WIDTH, INT_IMAGE_HEIGHT);
			if (gamePaused) {
				if (textBlink > 0) {
					b.setColor(0x852525);
					// The box is 11 cells of 7 pixels (77 wide), centered at base + 25.
					b.fillRect(INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 11)) / 2), INT_IMAGE_INITIAL_Y + ((INT_IMAGE_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2) - 1, BYTES_FONT_CHAR_WIDTH * 11, BYTES_FONT_LINE_HEIGHT + 2);
					b.fillRect(INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 11)) / 2) - 1, INT_IMAGE_INITIAL_Y + ((INT_IMAGE_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2), 1, BYTES_FONT_LINE_HEIGHT);
					b.fillRect(INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 11)) / 2) + (BYTES_FONT_CHAR_WIDTH * 11), INT_IMAGE_INITIAL_Y + ((INT_IMAGE_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2), 1, BYTES_FONT_LINE_HEIGHT);
					pintaTextoFont(b, INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 11)) / 2), INT_IMAGE_INITIAL_Y + ((INT_IMAGE_HEIGHT - BYTES_FONT_LINE_HEIGHT) / 2), "GAME PAUSED", true);
				}
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT + 1 - BYTES_FONT_LINE_HEIGHT - 1, "CONTINUE", true);
			} else if (screen == 3) {
				pintaTextoFont(b, INT_IMAGE_INITIAL_X, INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT + 1- BYTES_FONT_LINE_HEIGHT - 1, "PAUSE", true);
			}
		}
		//DIBUJA EL CARTEL DE DEMO
		if (DEMO_VERSION && (screen != 0 && screen != 2)) {
			// Both words are centered as fixed-width cells: 4 and 7 characters.
			pintaTextoFont(b, INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 4)) / 2), INT_IMAGE_INITIAL_Y, "DEMO", true);
			pintaTextoFont(b, INT_IMAGE_INITIAL_X + ((INT_IMAGE_WIDTH - (BYTES_FONT_CHAR_WIDTH * 7)) / 2), INT_IMAGE_INITIAL_Y + BYTES_FONT_LINE_HEIGHT, "VERSION", true);
		}
		b.setClip(0, 0, INT_SCREEN_WIDTH, INT_SCREEN_HEIGHT);
		b.setColor(0x000000);
		// Letterbox bands cover whatever sprites drew outside the play area.
		if (INT_IMAGE_INITIAL_Y > 0) {
			b.fillRect(0, 0, INT_SCREEN_WIDTH, INT_IMAGE_INITIAL_Y);
			b.fillRect(0, INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT, INT_SCREEN_WIDTH, INT_SCREEN_HEIGHT - INT_IMAGE_INITIAL_Y + INT_IMAGE_HEIGHT);
		}
		if (INT_IMAGE_INITIAL_X > 0) {
			b.fillRect(0, INT_IMAGE_INITIAL_Y, INT_IMAGE_INITIAL_X, INT_IMAGE_HEIGHT);
			b.fillRect(INT_IMAGE_INITIAL_X + INT_IMAGE_WIDTH, INT_IMAGE_INITIAL_Y, INT_SCREEN_WIDTH - INT_IMAGE_INITIAL_X + INT_IMAGE_WIDTH, INT_IMAGE_HEIGHT);
		}
		// Copies the composed frame to the screen only when drawing went to the back buffer.
		if (b != g) g.drawImage(imgBackBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		lockRepaint = false;
	}
	
	/*******************************************************************************
	 * 
	 * 	Eventos de entrada del teclado y pointer.
	 * 
	 ********************************************************************************/
	
	protected void keyPressed(int keyCode) {
		// getGameAction lets the arrow keys and the number keys 2/4/6/8/5 act the same.
		int game = getGameAction(keyCode);
		if (screen == 1) {
			if (keyCode == KEY_NUM2 || game == UP) {
				optionClicked--;
				if (optionClicked < 0) optionClicked = numOptions - 1;
				repaint();
				serviceRepaints();
			} else if (keyCode == KEY_NUM8 || game == DOWN) {
				optionClicked++;
				if (optionClicked >= numOptions) optionClicked = 0;
				repaint();
				serviceRepaints();
			} else if (keyCode == -7) {
				cierraDatos();
				midlet.salir();
			} else if ((keyCode == KEY_NUM5) || (game == FIRE) || (keyCode == -6)) {
				if (gamePaused) {
					if (optionClicked == 0) cambioPantalla(3, false);
					else if (optionClicked == 1) cambioPantalla(3, true);
					else if (optionClicked == 2) cambioPantalla(2, false);
				} else {
					if (optionClicked == 0) cambioPantalla(3, true);
					else if (optionClicked == 1) cambioPantalla(2, false);
				}
			}
		} else if (screen == 2) {
			// levelInit tracks a key sequence. From 0, STAR gives 1, POUND gives 2, and STAR gives
			// 3. A STAR at 1, a POUND anywhere but 1, or a STAR at 3 drops it back to 0.
			if (keyCode == KEY_STAR) {
				if (levelInit != 1) {
					levelInit++;
					if (levelInit > 3) {
						levelInit = 0;
					}
				} else {
					levelInit = 0;
				}
			} else if (keyCode == KEY_POUND) {
				if (levelInit == 1) {
					levelInit++;
				} else {
					levelInit = 0;
				}
			} else {
				// Any other key cancels a partial sequence, but a completed one (3) stays while
				// the help pages are browsed.
				if (levelInit != 3) {
					levelInit = 0;
				}
				if (keyCode == -7) {
					cambioPantalla(1, false);
				} else if (
						(keyCode == KEY_NUM5) || (game == FIRE)
						|| (keyCode == -6)
						|| (keyCode == KEY_NUM6) || (game == RIGHT)
						|| (keyCode == KEY_NUM8) || (game == DOWN)
						) {	
					// Forward keys move through pages 0..2 and wrap; the back keys below wrap the
					// other way.
					currentHelpScreen++;
					if (currentHelpScreen > 2){
						currentHelpScreen = 0;
					}
				} else if (
						(keyCode == KEY_NUM4) || (game == LEFT)
						|| (keyCode == KEY_NUM2) || (game == UP)
						) {	
					currentHelpScreen--;
					if (currentHelpScreen < 0){
						currentHelpScreen = 2;
					}
				}
			}
		} else if (screen == 3) {
			// Key code -6 toggles pause; -7 pauses first so the menu offers CONTINUE.
			if (keyCode == -6) { //cuando se pulsa el menu se pausa el juego.
				gamePaused = !gamePaused;
				repaint();
				serviceRepaints();
			} else if (keyCode == -7) { //menu con pausa
				gamePaused = true;
				cambioPantalla(1, false);
			} else if (!gamePaused && (keyCode == KEY_NUM4 || game == LEFT)) {
				moveLeft();
				repaint();  
				serviceRepaints();
			} else if (!gamePaused && (keyCode == KEY_NUM6 || game == RIGHT)) {
				moveRight();
				repaint();  
				serviceRepaints();
			}
		} else if (screen == 4) {
			// On game over only key code -7 responds, returning to the menu.
			if (keyCode == -7) { cambioPantalla(1, false); }
		}
	}
	
	protected void keyReleased(int keyCode) {}
	
	/**
	 * Held keys repeat menu navigation and lane moves, but never selection, pause or screen
	 * changes.
	 */
	protected void keyRepeated(int keyCode) {
		int game = getGameAction(keyCode);
		if (screen == 1) {
			if (keyCode == KEY_NUM2 || game == UP) {
				optionClicked--;
				if (optionClicked < 0) optionClicked = numOptions - 1;
				repaint();
				serviceRepaints();
			} else if (keyCode == KEY_NUM8 || game == DOWN) {
				optionClicked++;
				if (optionClicked >= numOptions) optionClicked = 0;
				repaint();
				serviceRepaints();
			}
		} else if (screen == 3 && !gamePaused) {
			if (keyCode == KEY_NUM4 || game == LEFT) {
				moveLeft();
				repaint();  
				serviceRepaints();
			} else if (keyCode == KEY_NUM6 || game == RIGHT) {
				moveRight();
				repaint();  
				serviceRepaints();
			}
		}
	}
	
	protected void pointerPressed(int x, int y) {}
	
	/**
	 * Reduces nextInt with abs and % range, e.g. randomInt(3) picks a lane and randomInt(100) a
	 * percent.
	 */
	private int randomInt(int range) {
		return Math.abs(randomGen.nextInt()) % range;
	}

	/**
	 * Bubbles rise from the diver's current lane spawn point, with 0..2 pixels of random x jitter.
	 */
	private void spawnBubble(int bubble) {
		if (bubble < MAX_NUM_BUBBLES) {
			bubbles[bubble].configure(randomInt(3) + INTS_BUBBLE_SPAWN_X[numColumn], INTS_BUBBLE_SPAWN_Y[numColumn], randomInt(4), randomInt(3) + 4, randomInt(4));
		}
	}

	/**
	 * Example: tool 2 starts at x base + 2 + (128 / 11) * 3 = base + 35, at the bottom edge (base
	 * + 128).
	 */
	private void spawnTool(int cual) {
		if (cual < MAX_NUM_TOOLS) {
			if (levelInit != 3) {
				tools[cual].configure(INT_IMAGE_INITIAL_X + cual + ((INT_IMAGE_WIDTH / (MAX_NUM_TOOLS + 1)) * (cual + 1)), INT_IMAGE_INITIAL_Y + INT_IMAGE_WIDTH, randomInt(4), randomInt(3) + 4, randomInt(4));
			} else {
				// Example: tool i is placed at x offset 13 * i and given getLevel i + 4, so paint
				// shows TOOL_LETTERS[i] on it.
				tools[cual].configure(INT_IMAGE_INITIAL_X + cual + ((INTS_TOOL_WIDTH[4] + 1) * cual), INT_IMAGE_INITIAL_Y + INT_IMAGE_WIDTH, cual + 4, 1, randomInt(4));
			}
		}
	}
	
	/**
	 * Lanes run 0..2. Moving releases a held object at once, scoring or applying it before the
	 * next fall step would.
	 */
	private void moveLeft() {
		if (numColumn > 0) {
			numColumn--;
			releaseObjectCaught();
		}
	}
	
	private void moveRight() {
		if (numColumn < 2) {
			numColumn++;
			releaseObjectCaught();
		}
	}
	
	/**
	 * Applies a held object's effect, then empties its slot. Called on every fall step and every
	 * lane move. Tools score through avanceDificultad, a tank refills oxygen to full and frees the
	 * one-tank allowance, and a bomb ends the game.
	 */
	private void releaseObjectCaught() {
		diverFrameOffset = 0;
		if (posRow != -1 && posColumn != -1) {
			if (typeOfTool[posRow][posColumn] <= 3) {
				avanceDificultad() ;
			} else if (typeOfTool[posRow][posColumn] == 5) {
				oxygenCounter = 3;
				oxygenLevel = 54;
				if (oxygenTanksFalling > 0) {
					oxygenTanksFalling--;
				}
			} else if (typeOfTool[posRow][posColumn] == 4) {
				// The game-over switch clears the grid, and the lines below still reset the held
				// slot and posRow/posColumn.
				cambioPantalla(4, false);
			}
			Y_OBJECT[posRow][posColumn] = INT_INITIAL_Y_OBJECT_CONFIG;
			typeOfTool[posRow][posColumn] = -1;
			posRow = -1;
			posColumn = -1;
		}
	}

	/**
	 * Each tool caught scores one point. Past MAX_SCORE, the 30001 is saved as the best and points
	 * restart at 0. Lives: a points % 1000 of 100 or 500 adds one; a multiple of 1000 refills to 3
	 * and blinks every life gained.
	 */
	private void avanceDificultad() {
		int difficultyStep;
		++points;
		if (points > MAX_SCORE) {
			bestPoints = points;
			points = 0;
			guardaPuntuacion();
		} else if (points > bestPoints) {
			bestPoints = points;
		}
		// Example: at points 1000 with one life, blinkingLives becomes 2 and lives 3, so both
		// restored icons flash for 40 ticks.
		if (lives < 3) {
			if ((points % 1000 == 100) || (points % 1000 == 500)) {
				if (lives < 3) {
					blinkingLives = 1;
					blinkTimer = 40;
					lives++ ;
				}
			} else if (points % 1000 == 0) {
				blinkingLives = 3 - lives; 
				blinkTimer = 40;
				lives = 3;
			}
		}
		// Difficulty cycles every 100 points. Example: 135 gives step 35, so a 30 ms fall delay
		// and a 70% spawn chance. 190..199 also fall 5 pixels per step, and 200 drops back to the
		// first set.
		difficultyStep = points % 100;
		if (difficultyStep >= 0 && difficultyStep < 10) {
			fallenObjectSpeed = 3;
			fallDelay = 120;
			levelProbability = 40;
		} else if (difficultyStep < 30) {
			fallenObjectSpeed = 3;
			fallDelay = 90;
			levelProbability = 60;
		} else if (difficultyStep < 50) {
			fallenObjectSpeed = 3;
			fallDelay = 30;
			levelProbability = 70;
		} else if (difficultyStep < 90) {
			fallenObjectSpeed = 3;
			fallDelay = 5;
			levelProbability = 80;
		} else if (difficultyStep < 100) {
			fallenObjectSpeed = 5;
			fallDelay = 5;
			levelProbability = 95;
		}
	}
	
	// mueve las burbujas y gasta oxigeno durante la partida
	private void updateBubbles() {
		// Each entry that reports isFinished respawns with a 10% chance per tick, at the
		// diver's current lane. During play every respawn costs one oxygenCounter unit. Every 3
		// units take one level off, so a full 54 lasts 162 respawns. At 0 the game ends.
		for (byte i = 0; i < MAX_NUM_BUBBLES; i++) {
			// Update runs for every bubble, so those in flight keep moving even once oxygen is
			// gone.
			bubbles[i].update();
			// Finished bubbles stop respawning when oxygen reaches 0. The oxygen cost applies only
			// while playing, so the out-of-lives ending animates bubbles without draining the
			// gauge.
			if (oxygenLevel > 0 && bubbles[i].isFinished() && randomInt(100) < 10) {
				spawnBubble(i);
				if (screen == 3) {
					oxygenCounter--;
					if (oxygenCounter <= 0) { 
						oxygenCounter = 3;
						oxygenLevel--;
						if (oxygenLevel <= 0) {
							cambioPantalla(4, false); 
						}
					}
				}
			}
		}
	}
	
	// cambia la pantalla
	private void cambioPantalla(int sc, boolean loadGame) {
		// Switches screens and repaints at once.
		switch (sc) {
			case 1: 
				screen = 1;
				// A paused game adds CONTINUE to the menu.
				if (gamePaused) numOptions = 3;
				else numOptions = 2;
				repaint();
				serviceRepaints();
				break;
			case 2: 
				screen = 2;
				// Help always opens on its first page.
				currentHelpScreen = 0;
				repaint();
				serviceRepaints();
				break;
			case 3: 
				// loadGame true starts a fresh run; false resumes the current one, as CONTINUE
				// does.
				if (loadGame) {
					initGame();
				}
				gamePaused = false;
				screen = 3;
				repaint();
				serviceRepaints();
				break;
			case 4: 
				// The best score is written only when this run reached it. storedBestPoints then
				// follows, so initGame's reset of bestPoints keeps the stored value.
				if (points == bestPoints) {
					guardaPuntuacion();
				}
				// Empties the grid so play objects stop drawing on the game-over screen.
				initConfigObjectFalling();
				screen = 4;
				posActSecuencia = 0;
				textBlink = 0;
				blinkingLives = 0;
				blinkTimer = 0;
				fallDelay = 200;
				repaint();
				serviceRepaints();
				break;
			default:
				break;
		}
	}
	
	// comprueba si caen objetos en la columna
	private boolean isColumnFalling(int col){
		// True when any slot of lane col holds an object; a lane outside 0..2 gives false.
		boolean caida = false ;
		int num = 0 ;
		if (col >= 0 && col < MAX_NUM_ROWS) { 
			while (num < MAX_NUM_COLUMNS && !caida) {
				if (typeOfTool[col][num] != -1) caida = true;
				num++;
			}
		}
		return caida;
	}
	
	// pausa el juego al ocultarse
	protected void hideNotify() {
		// MIDP calls this when the canvas leaves the screen; during play it pauses the game so it
		// does not run unseen.
		if (screen == 3) {
			gamePaused = true;
		}
	}
	
	// guarda la flag leida
	private void checkFlags() {
		// Writes the current firstRun back to record 2.
		guardaFlag();
	}
	
	// guardo la flag (firstRun)
	private void guardaFlag() {
		// Overwrites record 2 with the one-byte boolean, then resets the buffer for the next
		// write.
		try {
			dataStoreO.writeBoolean(firstRun);
			dataStoreO.flush();
			record = bStoreO.toByteArray();
			recordStore.setRecord(2, record, 0, record.length);
			bStoreO.reset();
		} catch (Exception e) {
			System.out.println("DiverMIDPCanvas: Could not update record.");
		}
	}
	
	// guardo la mejor puntuacion
	private void guardaPuntuacion() {
		// Overwrites record 1. storedBestPoints follows, so the reset in initGame keeps the saved
		// value.
		try {
			dataStoreO.writeInt(bestPoints);
			storedBestPoints = bestPoints;
			dataStoreO.flush();
			record = bStoreO.toByteArray();
			recordStore.setRecord(1, record, 0, record.length);
			bStoreO.reset();
		} catch (Exception e) {
			System.out.println("DiverMIDPCanvas: Could not update record.");
		}
	}
	
	// cierra el record store
	private void cierraDatos() {
		// Called only on exit from the menu; a failure just logs.
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("DiverMIDPCanvas: Could not close record.");
		}
	}
	
	//pinta una imagen
	private void pintaImg(Graphics g, Image img, int x, int y) {
		// All sprite drawing goes through here with a top-left anchor; the clip set by the caller
		// limits which part of the sheet shows.
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT) ;
	}
	
	/**
	 * Sums character widths. Fixed mode (shadowEffect) counts 7 per character, so "MENU" is 28.
	 * Proportional mode uses BYTES_FONT_WIDTH. Characters outside codes 32..126 add nothing.
	 */
	private int measureText(String str, boolean shadowEffect) {
		int realWidth = 0;
		int strLength = str.length();
		int indexCharFont;
		// Starting at 7 makes fixed mode use the full cell width.
		byte charOffset = BYTES_FONT_CHAR_WIDTH;
		for (int i = 0; i < strLength; i++) {
			indexCharFont = str.charAt(i) - 32;
			if ((indexCharFont >= 0) && (indexCharFont < 95)) {
				if (!shadowEffect) {
					charOffset = BYTES_FONT_WIDTH[indexCharFont];
				}
				realWidth = realWidth + charOffset;
			}
		}
		return realWidth;
	}
	
	// pinta texto con la fuente
	private void pintaTextoFont(Graphics g, int coordX, int coordY, String str, boolean shadowEffect) {
		// Draws glyph by glyph from coordX. Fixed mode keeps offset 0 and width 7 for every glyph.
		// Proportional mode shifts into the cell by BYTES_FONT_GAP and advances by
		// BYTES_FONT_WIDTH. Characters outside 32..126 are skipped without advancing.
		int initialCoordX = coordX;
		int strLength = str.length();
		int indexCharFont;
		byte charOffset = 0 ;
		byte fontSpace = BYTES_FONT_CHAR_WIDTH ;
		for (int i = 0; i < strLength; i++) {
			indexCharFont = str.charAt(i) - 32;
			if ((indexCharFont >= 0) && (indexCharFont < 95)) {
				if (!shadowEffect) { 
					charOffset = BYTES_FONT_GAP[indexCharFont];
					fontSpace = BYTES_FONT_WIDTH[indexCharFont];
				}
				// The clip is the glyph's width at the pen position, so drawing the whole strip
				// shifted shows only that glyph.
				g.setClip(initialCoordX, coordY, fontSpace, BYTES_FONT_LINE_HEIGHT);
				pintaImg(g, imgFont, difference(INTS_CHAR_FONT_X[indexCharFont] + charOffset, initialCoordX), difference(INT_CHAR_FONT_Y, coordY));
				initialCoordX = initialCoordX + fontSpace;
			}
		}
	}
	
	// calcula la coordenada en funcion de su sprite y las coordenadas iniciales
	private int difference(int destSprite, int initialCoord) {
		// Gives where to draw a whole sheet so that the part at destSprite lands at initialCoord.
		// Example: the tool sprite at sheet x 57 placed at screen x 100 draws the sheet at x 43.
		return initialCoord - destSprite ;
	}
	
}
