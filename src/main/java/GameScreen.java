/*
 * Runs the whole game on one full-screen canvas. A background thread repaints about every 90 ms,
 * and paint picks a painter from the screen byte: splash, menu, options, loading, game, help,
 * about or the exit and sound prompts. Inside the game screen a second byte, state, selects the
 * room view, the trap cursor, the dialogs, the map, the inventory, game over and the story pages.
 * Key events set bits in keysHeld, copy them into keysPressed and go to one handler per screen;
 * handlers read keys through checkKey and change screen or state, and paint zeroes keysPressed
 * after every frame. Loading is spread over frames: each paint raises loadProgress, loads one
 * group of images, and at steps 80 to 100 runs newGameStep or loadSaveStep. Room, door, object and
 * chapter progress lives in the static GameData tables, which enterRoom, the key handlers and the
 * save loader all read and write.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable only drives repaints; the thread field tells run whether to keep going, so start and
 * stop coordinate through it and nothing else.
 */
final class GameScreen extends FullCanvas implements Runnable {

	public static final int SLOT_LIMIT = 14, PAGE_SIZE = 12;
	private static final byte NO_ITEM = 0;
	static final int WAIT_MAX = 0x5A;
	static final byte PHASE_OFF = 0, PHASE_ON = 1, PHASE_DONE = 2;
	final int BOX_H, BOX_PAD, ROW_H, TEXT_Y, BOX_W;
	static final byte SIDE_LEFT = 1, SIDE_RIGHT = 2;
	byte optionCursor;
	public MainMidlet app = null;
	Graphics lastGraphics;
	ByteArrayInputStream byteIn;
	int introIndex;
	boolean introDone;
	int choiceX;
	/**
	 * Spent by firing the cursor at an unrevealed safe cell; dropping below 0 ends the game, and
	 * enterRoom and both load paths reset it to 3.
	 */
	byte lockpicks;
	/**
	 * Indexed by wipeType, which runs from 1 to 4, so the wipes never touch slot 0; enterRoom
	 * zeroes only the slot of the wipe it picks.
	 */
	int[] wipeProgress;
	byte wipeType;
	/**
	 * First wrapped line shown in dialogs and tab pages; the fire handler moves it in steps of 3
	 * to page a dialog, while tab pages move it one line at a time.
	 */
	int textScroll;
	byte soundCursor;
	/**
	 * One timestamp slot, written by markTime and tested by elapsed; only the splash timing uses
	 * it.
	 */
	private long[] times;
	/**
	 * While above 0 it holds the player still; paintGame counts it up each frame and at 6 applies
	 * the damage and clears it.
	 */
	byte hurtTimer;
	DirectGraphics directGraphics;
	/**
	 * Percentage of a room's cells that become traps, before the 4 to 40 clamp; static, so it
	 * survives between screens.
	 */
	public static byte difficulty = 2;
	DataInputStream saveReader;
	byte storyPage;
	/**
	 * Frames left in the alarm blink after a wasted lockpick; paintStatusBar lowers it only on the
	 * even frames on which it draws the alarm, so a value of 6 lasts about 12 frames.
	 */
	byte flashTimer;
	/**
	 * Cell last fired on in cursor mode; after a found trap's animation the cursor goes back to
	 * it.
	 */
	int lastCellX;
	int lastCellY;
	public int lineHeight;
	/**
	 * The Graphics that paint last received. Key handlers draw into it at once when they open a
	 * follow-up dialog outside paint.
	 */
	Graphics bufGraphics;
	// true in task mode (chapters, story and saving), false in free mode
	boolean taskMode;
	/**
	 * Frames elapsed in the game-over fade; the fade ends once it reaches the length of
	 * GameData.fadeColors.
	 */
	byte introStep;
	/**
	 * Pixel offset of the sliding game-over title; at 40 or more the title has settled, choices
	 * become active, and the value then cycles 40, 41, 42.
	 */
	byte menuSlide;
	/**
	 * Game-over choice: 0 returns to the main menu, 1 loads the saved record.
	 */
	byte continueSel;
	/**
	 * Set when setScreen switches to the game screen and cleared when a game ends, so the menu's
	 * continue entry only works after a game has been shown.
	 */
	private boolean menuOpened;
	/**
	 * Game sub-state on screen 5: 1 walking with traps left, 3 walking with none to find, 4 trap
	 * cursor, 5 hurt, 6 trap animation, 2 dialog or item box, 8 inventory, 9 wait screen, 11 game
	 * over, 12 story pages, 13 map, 23 trap legend, 24 room wipe. States 15 to 22 and 25 are steps
	 * of dialog chains; 18 is a one-off tutorial dialog that returns to returnState.
	 */
	byte state;
	/**
	 * Raised once per paint and set back to 1 after 1024. Blinking and cycling effects take it
	 * modulo 2, 4 or 8.
	 */
	int frameCounter;
	/**
	 * The help bubble over the player shows during the first 30 frames of state 1; a loaded game
	 * sets 31 so it never shows.
	 */
	byte helpTimer;
	/**
	 * One flag per music player, set by hideNotify for the players it stopped so that showNotify
	 * restarts only those.
	 */
	boolean[] musicPaused;
	/**
	 * Greys the menu's load entry when false and, together with taskMode, gates the load choice at
	 * game over.
	 */
	boolean hasSaveData;
	public static final boolean DEBUG = false;
	/**
	 * Guards the one-time dialog 14; a loaded game sets it when item 3 is already held.
	 */
	boolean specialShown;
	/**
	 * Chooses loadSaveStep over newGameStep during the loading screen.
	 */
	boolean fromSave;
	static Image tipImage, chaImage;
	static Sprite deadSprite;
	static Image doorImage, overImage, handImage;
	static Sprite headSprite;
	static Image helpImage, upArrow, bottomBar, loadingImage;
	static Sprite loadingSprite;
	static Image bgLeft, bgFull;
	static Sprite menuSprite;
	static Image titleImage, bottomHint;
	static Sprite walkSprite, markSprite;
	static Image[] legendIcons;
	static Sprite cursorSprite, objectSprite;
	static Image arrowImage;
	static Image[] optionImages;
	static Image alarmImage, statusBar;
	static Sprite[] trapSprites;
	static Sprite womanSprite;
	static Image[] healthImages;
	/**
	 * inventoryFresh makes the first inventory opening jump to the newest item. piecesCombined
	 * becomes true once items 13 to 17 have merged into one item 13, which from then on is drawn
	 * and described as a single combined item.
	 */
	boolean inventoryFresh, piecesCombined;
	// bit per key: 0-9 digits, 10 left, 11 up, 12 right, 13 down, 14 fire, 15 '*', 16 '#', 17/18 soft keys
	int keysHeld, keysPressed;
	byte chapter, health;
	int spare;
	private int splashDelay;
	byte menuIndex;
	/**
	 * Progress counters for the title animation, one per phase; paintMenu runs phase n only after
	 * phase n-1 has reached its limit.
	 */
	int[] animOffsets;
	GridUnit player;
	/**
	 * Static, so the Level of the current room stays reachable between screens.
	 */
	static Level level;
	int hoverRoom;
	/**
	 * Created with 84 slots on the first loading step; paintLoading fills slot 80, which the trap
	 * legend draws.
	 */
	static Sprite[] tileSprites;
	/**
	 * Room picked on the map and waiting for yes or no; 0 means no room is picked.
	 */
	int selectedRoom;
	/**
	 * False while the title animation runs; menu keys other than fire are ignored until it becomes
	 * true.
	 */
	boolean titleReady;
	/**
	 * menuCursor is the frame, 0 to 2, of the animated menu arrow. textPos indexes the lines of
	 * the current dialog script.
	 */
	byte menuCursor, dialogId, textPos;
	String dialogTitle, dialogText;
	/**
	 * 0 shows an item box (dialogTitle and dialogText), 1 a scripted dialog (dialogId and
	 * textPos), 2 a single hint line (hintId).
	 */
	byte dialogMode;
	/**
	 * Read as cells[tileX][tileY]; each cell carries mine, flagged and trapType.
	 */
	Cell[][] cells;
	/**
	 * Traps not yet found in this room; the status bar shows maxBudget minus this as the found
	 * count.
	 */
	int trapsLeft;
	/**
	 * Trap total for the room after the 4 to 40 clamp.
	 */
	int maxBudget;
	/**
	 * Invisible grid actor that becomes level.focus in cursor mode, so the view follows it while
	 * the player stands still.
	 */
	GridUnit cursorActor;
	final int START_LIVES;
	int textLines;
	byte waveAmplitude;
	int lineChars;
	/**
	 * Index into GameData.hints of the hint being shown in dialogMode 2.
	 */
	int hintId;
	/**
	 * Advanced by drawWave for every image row and never reset, so each call starts where the last
	 * one stopped and the ripple appears to travel.
	 */
	int wavePhase;
	/**
	 * State to restore when the inventory closes.
	 */
	byte savedState;
	/**
	 * State to restore when a dialog or item box closes; showDialog, showHint and showItem set it
	 * from the state current at the time of the call.
	 */
	byte returnState;
	int waveX;
	/**
	 * Set when the game screen hands over to the menu mid-game; the exit prompt saves only while
	 * it is true.
	 */
	boolean gameInProgress;
	/**
	 * targetRoom is the room whose entry can advance the chapter, and the map marks it in task
	 * mode. currentRoom indexes every per-room GameData table.
	 */
	byte targetRoom, currentRoom;
	RecordStore recordStore;
	/**
	 * volatile because stop writes it from the caller's thread while run reads it on the game
	 * thread.
	 */
	private volatile Thread thread;
	int walkFrame;
	/**
	 * floor is the map floor being shown, 0 to 2; lastFloor keeps the floor the map opened on.
	 */
	byte floor, lastFloor;
	/**
	 * Pixel centre of the target room on the map, where the chapter marker is drawn.
	 */
	int markX, markY;
	/**
	 * 1 when the map was opened from state 1 and 2 when opened from state 3; only mode 2 lets the
	 * hand move, switch floors and travel.
	 */
	byte mapMode;
	/**
	 * Pixel position of the map hand cursor, clamped so the hand image stays on screen.
	 */
	int cursorX, cursorY;
	private Image[] splashImages;
	/**
	 * splashIndex starts at -1 so that the first splash frame steps to logo 0. screen selects the
	 * painter in paint and the key handler in keyPressed.
	 */
	private byte splashIndex, screen = 0;
	/**
	 * iconOffset is the vertical offset of the health image; stripScroll is the sweep position of
	 * the moving strip over it, wrapped at 71.
	 */
	int iconOffset;
	int stripScroll;
	static Image statusFx;
	/**
	 * Progress of the options-screen intro: [0] slides the panel in, [1] moves the title up and
	 * left.
	 */
	int[] introOffsets;
	boolean introFinished;
	byte spareByte;
	/**
	 * One animation actor per trap type 0 to 4, chosen by a cell's trapType; they are recreated
	 * for every level because each is built on that level.
	 */
	GridUnit[] guards;
	/**
	 * Ten one-shot flags, mostly for tutorial dialogs; they are written to and read back from the
	 * save record.
	 */
	boolean[] flags;
	/**
	 * Raised once per loading frame; steps 1 to 75 load images, 80 to 100 build the game, and past
	 * 100 the game screen starts.
	 */
	int loadProgress;
	/**
	 * Held items stored from index 1; index 0 is never filled, and itemCount is the last used
	 * index.
	 */
	byte[] items;
	byte itemCount;
	byte itemSel;
	long frameTime;
	/**
	 * Selected tab in the help and about pages.
	 */
	int listSel;
	/**
	 * Index, in the current room's object table, of the object last interacted with; the item box
	 * and the follow-up dialog read it.
	 */
	byte intIndex;
	/**
	 * Non-player character shown only in task mode: in the first room at a new game, in room 9
	 * during chapter 22 and in room 14 during chapter 23.
	 */
	GridUnit womanActor;

	/**
	 * Loads the splash logos and menu art, then drops the e package and its buffer once those
	 * images exist. A failure in the record-store check or the music setup is ignored, leaving
	 * hasSaveData false.
	 */
	public GameScreen(MainMidlet midlet) {
		keysHeld = 0;
		keysPressed = 0;
		times = new long[1];
		splashImages = null;
		// -1 lets paintSplash's first check pass at once, because times[0] is 0 and splashDelay is
		// 0, and step to logo 0.
		splashIndex = -1;
		menuOpened = false;
		menuIndex = 0;
		spare = 0;
		gameInProgress = false;
		animOffsets = new int[5];
		itemCount = 0;
		state = 0;
		returnState = 0;
		frameCounter = 0;
		taskMode = true;
		chapter = 1;
		currentRoom = 0;
		targetRoom = 0;
		trapsLeft = 0;
		maxBudget = 0;
		health = 3;
		lockpicks = 3;
		dialogTitle = "";
		dialogText = "";
		intIndex = 0;
		hurtTimer = 0;
		stripScroll = 0;
		iconOffset = 0;
		storyPage = 0;
		flashTimer = 0;
		wipeType = 0;
		wipeProgress = new int[5];
		helpTimer = 0;
		introStep = 0;
		menuSlide = 0;
		continueSel = 0;
		waveAmplitude = 10;
		floor = 0;
		cursorX = 0;
		cursorY = 0;
		markX = 0;
		markY = 0;
		mapMode = 0;
		walkFrame = 0;
		selectedRoom = 0;
		hoverRoom = -1;
		choiceX = 52;
		itemSel = 0;
		inventoryFresh = true;
		lastCellX = 0;
		lastCellY = 0;
		spareByte = 0;
		optionCursor = 0;
		introOffsets = new int[2];
		musicPaused = new boolean[3];
		soundCursor = 0;
		listSel = 0;
		textScroll = 0;
		BOX_W = 156;
		BOX_H = 58;
		BOX_PAD = 14;
		ROW_H = 15;
		TEXT_Y = 144;
		START_LIVES = 3;
		textLines = 0;
		lineChars = 12;
		recordStore = null;
		saveReader = null;
		byteIn = null;
		app = midlet;
		// The same font that paint sets each frame.
		lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		// Resources must be initialised before any image or package load below.
		Resources.init();
		splashImages = new Image[2];
		splashImages[0] = Resources.loadImage("/logo_0.png");
		splashImages[1] = Resources.loadImage("/logo_1.png");
		// The menu images below are read from this package, so it must be loaded first; it is
		// dropped again right after the last of them.
		Resources.ePackage = Resources.loadPackage("/e.pkg", 2);
		loadingImage = Resources.packImage("/e/load1.png");
		loadingSprite = new Sprite("/e/load2.png", 25, 21, this, true);
		bgLeft = Resources.packImage("/e/a1.png");
		bgFull = Resources.packImage("/e/a2.png");
		titleImage = Resources.packImage("/e/z.png");
		menuSprite = new Sprite("/e/ms.png", 6, 7, this, true);
		bottomHint = Resources.packImage("/e/m.png");
		upArrow = Resources.packImage("/e/up.png");
		Resources.ePackage = null;
		Resources.menuImageNames = null;
		try {
			// hasSaveData is true only when the record store already holds records; it enables the
			// load entry.
			recordStore = RecordStore.openRecordStore(Resources.SAVE_STORE_NAME, true);
			if (recordStore.getNumRecords() != 0) {
				hasSaveData = true;
			}
			recordStore.closeRecordStore();
			recordStore = null;
			titleReady = false;
			// Each of the three tracks is realized and prefetched now, so later starts need no
			// loading; a failure here skips the remaining tracks.
			Resources.players[0] = Resources.createPlayer("/0.mid");
			Resources.players[0].realize();
			Resources.players[0].prefetch();
			Resources.players[1] = Resources.createPlayer("/1.mid");
			Resources.players[1].realize();
			Resources.players[1].prefetch();
			Resources.players[2] = Resources.createPlayer("/2.mid");
			Resources.players[2].realize();
			Resources.players[2].prefetch();
		} catch (Exception e) {}
		// Screen 3 is the splash, which hands over to the sound prompt, screen 12.
		setScreen((byte) 3);
	}

	public synchronized void start() {
		// A new Thread replaces the field, so any earlier loop sees a different thread and exits.
		thread = new Thread(this);
		thread.start();
	}

	private final void markTime(byte slot) {
		times[slot] = System.currentTimeMillis();
	}

	/**
	 * Shows the wait screen with a synchronous repaint, rebuilds the level and actors for the
	 * room, advances the chapter, places traps, autosaves in task mode, and finally starts a wipe
	 * in state 24. Synchronized so the build does not interleave with other synchronized calls
	 * such as start, stop or the run loop's wait.
	 */
	synchronized void enterRoom(byte room, int x, int y, byte direction) {
		state = 9;
		repaint();
		serviceRepaints();
		// Marks the room being left as visited; the map lets the player travel only to visited
		// rooms.
		GameData.rooms[currentRoom][1] = 1;
		selectedRoom = 0;
		choiceX = 52;
		level = null;
		level = new Level(this, "/r" + room + ".dat", 176, 168);
		player = null;
		player = new GridUnit(level, walkSprite, 8, 34);
		// Health and lockpicks refill at every room entry.
		health = 3;
		lockpicks = 3;
		player.setDirection(direction);
		// Direction 1 to 4 selects the left, right, up or down walking frames; any other value
		// leaves an empty four-byte array.
		byte[] frames = new byte[4];
		switch (direction) {
			case 1:
				frames = GridUnit.dirFramesLeft;
				break;
			case 2:
				frames = GridUnit.dirFramesRight;
				break;
			case 3:
				frames = GridUnit.dirFramesUp;
				break;
			case 4:
				frames = GridUnit.dirFramesDown;
				break;
			default:
				break;
		}
		player.setFrames(frames);
		player.pathStep = 1;
		player.frameIndex = player.moveFrames[player.pathStep];
		player.state = 1;
		level.addActor(player);
		player.setCell(x, y);
		player.setVisible(true);
		level.focus = player;
		// Trap actors are rebuilt because each one is bound to the level it was created with.
		guards = new GridUnit[5];
		guards[0] = new GridUnit(level, trapSprites[0], 14, 44);
		guards[1] = new GridUnit(level, trapSprites[1], 14, 38);
		guards[2] = new GridUnit(level, trapSprites[2], 14, 53);
		guards[3] = new GridUnit(level, trapSprites[3], 14, 21);
		guards[4] = new GridUnit(level, trapSprites[4], 14, 53);
		guards[0].setVisible(false);
		guards[1].setVisible(false);
		guards[2].setVisible(false);
		guards[3].setVisible(false);
		guards[4].setVisible(false);
		currentRoom = room;
		if (taskMode) {
			// The woman stays only in room 9 during chapter 22 and in room 14 during chapter 23;
			// everywhere else she is taken off the level.
			if ((chapter != 22 || currentRoom != 9) && (chapter != 23 || currentRoom != 14) && womanActor != null) {
				level.removeActor(womanActor);
				womanActor.visible = false;
			}
			if (chapter < 22) {
				// The chapter advances when the player reaches targetRoom and the next chapter
				// either needs no item (column 6 is 0) or needs one that is held. Example: chapter
				// 5 with chapters[6][6] = 0 moves to chapter 6 on arrival, and the new target
				// becomes chapters[7][0].
				if (targetRoom == currentRoom && (GameData.chapters[chapter + 1][6] != 0 && holdsItem(GameData.chapters[chapter + 1][6]) || GameData.chapters[chapter + 1][6] == 0)) {
					chapter++;
				}
				if (chapter < 22) {
					targetRoom = GameData.chapters[chapter + 1][0];
				} else if (!piecesCombined) {
					targetRoom = 9;
				} else {
					targetRoom = 14;
				}
			} else if (chapter == 22) {
				if (!piecesCombined) {
					targetRoom = 9;
				} else {
					chapter = 23;
					targetRoom = 14;
				}
			} else if (chapter == 23) {
				targetRoom = 14;
			}
			// At chapters 17, 18, 19 and 21 one object each gets state 1, making it usable;
			// newGameStep sets exactly these four objects to 0.
			if (chapter == 17) {
				GameData.objects[5][1][3] = 1;
			} else if (chapter == 18) {
				GameData.objects[11][1][3] = 1;
			} else if (chapter == 19) {
				GameData.objects[8][1][3] = 1;
			} else if (chapter == 21) {
				GameData.objects[3][0][3] = 1;
			} else if (chapter == 22) {
				// Column 6 of a door is its open flag; opening the doors of rooms 9 and 14 lets
				// the player pass once the pieces are combined.
				if (piecesCombined) {
					GameData.doors[9][1][6] = 1;
					GameData.doors[14][1][6] = 1;
				} else if (currentRoom == 9) {
					womanActor = null;
					womanActor = new GridUnit(level, womanSprite, 7, 34);
					level.addActor(womanActor);
					womanActor.state = 3;
					womanActor.setCell(GameData.womanSpots[1][0], GameData.womanSpots[1][1]);
					womanActor.setVisible(true);
				}
			} else if (chapter == 23) {
				GameData.doors[9][1][6] = 1;
				GameData.doors[14][1][6] = 1;
				if (currentRoom == 14) {
					womanActor = null;
					womanActor = new GridUnit(level, womanSprite, 7, 34);
					level.addActor(womanActor);
					womanActor.state = 3;
					womanActor.setCell(GameData.womanSpots[2][0], GameData.womanSpots[2][1]);
					womanActor.setVisible(true);
				}
			}
		}
		cursorActor = null;
		cursorActor = new GridUnit(level, cursorSprite, 9, 6);
		cursorActor.state = 2;
		cursorActor.setCell(x, y);
		cursorActor.setVisible(false);
		// Column 0 of a room row is its floor, which the map uses as the floor to show.
		floor = (byte) GameData.rooms[currentRoom][0];
		// Worked example: a 20x15 room at difficulty 4 gives 20*15*4/100 = 12 traps. With taskMode
		// difficulty is 2 + chapter/3, so chapter 1 gives 2 and chapter 21 gives 9. Otherwise it
		// is random()%8 + 2.
		if (room != 2 && room != 1) {
			if (taskMode) {
				difficulty = (byte) (2 + chapter / 3);
			} else {
				difficulty = (byte) (Resources.random() % 8 + 2);
			}
			maxBudget = trapsLeft = level.rows * level.cols * difficulty / 100;
		} else {
			trapsLeft = 0;
			maxBudget = 0;
		}
		// Clamp example: a 10x10 room at difficulty 2 gives 100*2/100 = 2, which is raised to 4; a
		// 30x30 room at difficulty 9 gives 81, which is cut to 40. Rooms 1 and 2 start at 0 and
		// are also raised to 4.
		if (maxBudget > 40) {
			trapsLeft = 40;
			maxBudget = 40;
		} else if (maxBudget < 4) {
			trapsLeft = 4;
			maxBudget = 4;
		}
		// Traps are placed only after maxBudget has been clamped.
		Cell.placeTraps(this, level.rows, level.cols, maxBudget);
		if (taskMode) {
			// The save happens after the chapter has advanced, so it records the new chapter and
			// room.
			Resources.saveGame(this);
		}
		// A random wipe effect from 1 to 4 is chosen; state 24 plays it over the new room before
		// control returns.
		wipeType = (byte) (Resources.random() % 4 + 1);
		wipeProgress[wipeType] = 0;
		state = 24;
		repaint();
		serviceRepaints();
	}

	private final void paintAbout(Graphics graphics) {
		// Soft key 18 goes back to the menu; the tab is reset first so the next help or about page
		// opens on the first tab.
		if (checkKey((byte) 18)) {
			listSel = 0;
			setScreen((byte) 4);
		}
		paintTabs(graphics, new String[]{Resources.text(Resources.STR_ABOUT)}, new String[]{Resources.text(Resources.STR_ABOUT_TEXT)});
		graphics.setColor(11772783);
		graphics.drawString("\u8fd4\u56de", 174, 208, 40);
	}

	/**
	 * 176 by 208 is the screen size that every painter here assumes.
	 */
	static final void clearScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * dialogMode selects the box: an item box over the status bar, a scripted speech box or a
	 * single hint line.
	 */
	void paintDialog(Graphics graphics) {
		String label = "";
		String speaker = "";
		int portrait = 0;
		if (dialogMode == 0) {
			paintStatusBar(graphics);
			paintItemBox(graphics, dialogTitle, dialogText);
		} else if (dialogMode == 1) {
			// Each script entry indexes dialogLines; column 0 is a speaker code, where codes 3, 4
			// and 5 select portrait frames 0, 1 and 2 and codes 1 and 2 show none.
			String line = GameData.dialogLines[GameData.dialogScripts[dialogId][textPos]][1];
			if (GameData.dialogLines[GameData.dialogScripts[dialogId][textPos]][0].equals("1")) {
				speaker = "";
			} else if (GameData.dialogLines[GameData.dialogScripts[dialogId][textPos]][0].equals("2")) {
				speaker = "";
			} else if (GameData.dialogLines[GameData.dialogScripts[dialogId][textPos]][0].equals("3")) {
				portrait = 1;
			} else if (GameData.dialogLines[GameData.dialogScripts[dialogId][textPos]][0].equals("4")) {
				portrait = 2;
			} else if (GameData.dialogLines[GameData.dialogScripts[dialogId][textPos]][0].equals("5")) {
				portrait = 3;
			}
			// Dialog 6 is shown from cursor mode, so the cursor marker stays visible beneath the
			// box.
			if (dialogId == 6) {
				cursorActor.drawMarker(graphics);
			}
			paintSpeech(graphics, speaker, line, (byte) portrait);
		} else if (dialogMode == 2) {
			paintHint(graphics, "", GameData.hints[hintId], (byte) 0);
		}
	}

	private final void paintItemBox(Graphics graphics, String name, String description) {
		int leftShift = 0;
		int rightShift = 0;
		graphics.setColor(3419673);
		graphics.drawRect(48, 36, 79, 59);
		graphics.drawRect(48, 36, 78, 58);
		graphics.drawRect(48, 36, 77, 57);
		graphics.drawRect(50, 38, 77, 57);
		graphics.setColor(5721385);
		graphics.drawRect(48, 36, 78, 58);
		graphics.drawRect(49, 37, 77, 57);
		graphics.setColor(11442769);
		graphics.drawRect(48, 36, 77, 57);
		graphics.setColor(0);
		graphics.fillRect(51, 39, 74, 54);
		// In the inventory the side arrows jump 5 px toward a held direction key, or jiggle 1 px
		// on even frames.
		if (state == 8) {
			if (checkKey((byte) 12)) {
				rightShift = 5;
			} else if (checkKey((byte) 10)) {
				leftShift = 5;
			} else if (frameCounter % 2 == 0) {
				rightShift = 1;
				leftShift = 1;
			}
			// The right arrow is the left one mirrored.
			directGraphics.drawImage(arrowImage, 133 + rightShift, 60, 20, DirectGraphics.FLIP_HORIZONTAL);
			graphics.drawImage(arrowImage, 27 - leftShift, 60, 20);
		}
		if (state == 8) {
			// Before combining, every piece 13 to 17 shows icon frame 12; once combined, item 13
			// shows frame 13; any other item shows frame item - 1.
			if (items[itemSel] >= 13 && items[itemSel] <= 17 && !piecesCombined) {
				objectSprite.drawFrame(graphics, 68, 46, 12, false);
			} else if (piecesCombined && items[itemSel] == 13) {
				objectSprite.drawFrame(graphics, 68, 46, 13, false);
			} else {
				objectSprite.drawFrame(graphics, 68, 46, items[itemSel] - 1, false);
			}
		} else if (state == 2) {
			if (GameData.objects[currentRoom][intIndex][6] >= 13 && GameData.objects[currentRoom][intIndex][6] <= 17 && !piecesCombined) {
				objectSprite.drawFrame(graphics, 68, 46, 12, false);
			} else {
				objectSprite.drawFrame(graphics, 68, 46, GameData.objects[currentRoom][intIndex][6] - 1, false);
			}
		}
		graphics.setColor(65280);
		if (state == 8) {
			graphics.drawString(name, 88, 109, 17);
		} else if (state == 2) {
			graphics.drawString("\u5f97\u5230" + name, 88, 109, 17);
		}
		int x = 12;
		int y = 131;
		// The text is wrapped to 130 px and three lines are shown from textScroll; a textScroll
		// past the last line is reset to 0.
		String wrapped = wrapText(description, 130);
		textLines = countLines(wrapped);
		if (textScroll > textLines) {
			textScroll = 0;
		}
		for (int row = 0; row < 3; row++) {
			int line = row + textScroll;
			if (line < textLines) {
				// Four black copies offset by one pixel form an outline, and the white copy drawn
				// last sits on top.
				graphics.setColor(0);
				graphics.drawString(getLine(wrapped, line), x + 9, y + 2 + row * 14, 20);
				graphics.drawString(getLine(wrapped, line), x + 11, y + 2 + row * 14, 20);
				graphics.drawString(getLine(wrapped, line), x + 10, y + 1 + row * 14, 20);
				graphics.drawString(getLine(wrapped, line), x + 10, y + 3 + row * 14, 20);
				graphics.setColor(16777215);
				graphics.drawString(getLine(wrapped, line), x + 10, y + 2 + row * 14, 20);
			}
		}
	}

	/**
	 * Draws the dialog box with an optional portrait and three lines of wrapped text from
	 * textScroll; the fire handler moves textScroll in steps of 3 so that each press shows the
	 * next three lines.
	 */
	void paintSpeech(Graphics graphics, String speaker, String text, byte portrait) {
		int x = 9;
		int y = 138;
		graphics.setColor(3880728);
		graphics.drawRect(x + 1, y + 1, 156, 58);
		graphics.setColor(11314547);
		graphics.drawRect(x, y, 156, 58);
		int[] xs = {x + 2, x + 156 - 1, x + 156 - 1, x + 2};
		int[] ys = {y + 2, y + 2, y + 58 - 1, y + 58 - 1};
		// The box interior is filled through DirectGraphics with an ARGB colour, so the room stays
		// visible through it.
		directGraphics.fillPolygon(xs, 0, ys, 0, 4, -2013265920);
		if (portrait == 1) {
			headSprite.drawFrame(graphics, 10, 88, 0, false);
		} else if (portrait == 2) {
			headSprite.drawFrame(graphics, 116, 88, 1, false);
		} else if (portrait == 3) {
			headSprite.drawFrame(graphics, 116, 88, 2, false);
		}
		graphics.setColor(16777215);
		String wrapped = wrapText(text, 153);
		textLines = countLines(wrapped);
		if (textScroll >= textLines) {
			textScroll = 0;
		}
		graphics.setColor(13158600);
		for (int row = 0; row < 3; row++) {
			int line = row + textScroll;
			if (line < textLines) {
				graphics.drawString(getLine(wrapped, line), 16, 144 + row * 14, 20);
			}
		}
		// The continue marker bobs one pixel on even frames.
		int bob = 0;
		if (frameCounter % 2 == 0) {
			bob = 1;
		}
		graphics.drawImage(tipImage, x + 78 - 6, y + 58 - 3 + bob, 20);
	}

	/**
	 * Uses the same frame as paintSpeech but draws the text as one fixed line around the hint,
	 * with no wrapping or paging.
	 */
	void paintHint(Graphics graphics, String title, String text, byte portrait) {
		int x = 9;
		int y = 138;
		graphics.setColor(3880728);
		graphics.drawRect(x + 1, y + 1, 156, 58);
		graphics.setColor(11314547);
		graphics.drawRect(x, y, 156, 58);
		int[] xs = {x + 2, x + 156 - 1, x + 156 - 1, x + 2};
		int[] ys = {y + 2, y + 2, y + 58 - 1, y + 58 - 1};
		directGraphics.fillPolygon(xs, 0, ys, 0, 4, -2013265920);
		graphics.setColor(16777215);
		graphics.drawString("\u8fd9\u662f" + text + "\u3002", 16, 144, 20);
		int bob = 0;
		if (frameCounter % 2 == 0) {
			bob = 1;
		}
		graphics.drawImage(tipImage, x + 78 - 6, y + 58 - 3 + bob, 20);
	}

	/**
	 * Projects a grid cell to screen with the isometric formula x = tileWidth*(col-row)/2 +
	 * originX - scrollX and y = tileHeight*(col+row)/2 + tileHeight/2 - scrollY, then plots four
	 * dots that wander randomly from there. Example: tileWidth 32, tileHeight 16, col 3, row 1,
	 * originX 80, scroll 0 gives x = 32 + 80 - 12 = 100 and y = 32 + 8 - 37 = 3.
	 */
	void paintSparkle(Graphics graphics, int col, int row) {
		int x = (level.tileWidth * (col - row) >> 1) + level.originX - level.scrollX - 12;
		int y = (level.tileHeight * (col + row) >> 1) + (level.tileHeight >> 1) - level.scrollY - 37;
		graphics.setColor(10393195);
		for (int i = 0; i < 4; i++) {
			x += Resources.random() % 5;
			y += Resources.random() % 4;
			graphics.drawLine(x, y, x, y);
		}
	}

	private final void paintGame(Graphics graphics) {
		// Chain dialog states and tutorial state 18 draw the level behind the dialog; states 25,
		// 16, 20 and 22 draw their dialog on black; every other state has its own branch below.
		if (state != 15 && state != 17 && state != 19 && state != 21 && state != 18) {
			if (state != 25 && state != 16 && state != 20 && state != 22) {
				// State 24 plays the room-entry wipe. Wipe 1 narrows eight 22 px columns by 4 px a
				// frame and ends after 6 frames; wipe 3 shrinks four arcs by 15 degrees and ends
				// after 7; wipe 4 slides the quadrants 15 px outward and ends after 6; wipe 2
				// steps through fadeColors.
				if (state == 24) {
					int finished = 0;
					level.paint(graphics);
					paintStatusBar(graphics);
					if (wipeType == 1) {
						graphics.setColor(0);
						for (int i = 0; i < 8; i++) {
							graphics.fillRect(i * 22, 0, 22 - wipeProgress[wipeType], 208);
						}
						wipeProgress[wipeType] += 4;
						if (wipeProgress[wipeType] >= 22) {
							finished = 1;
						}
					} else if (wipeType == 2) {
						int[] xs = {0, 176, 176, 0};
						int[] ys = {0, 0, 208, 208};
						directGraphics.fillPolygon(xs, 0, ys, 0, 4, GameData.fadeColors[wipeProgress[wipeType]]);
						wipeProgress[wipeType]++;
						if (wipeProgress[wipeType] > GameData.fadeColors.length - 1) {
							finished = 1;
						}
					} else if (wipeType == 3) {
						graphics.setColor(0);
						int size = 270;
						graphics.fillArc(88 - (size >> 1), 104 - (size >> 1), size, size, 0 + wipeProgress[wipeType], 90 - wipeProgress[wipeType]);
						graphics.fillArc(88 - (size >> 1), 104 - (size >> 1), size, size, 90 + wipeProgress[wipeType], 90 - wipeProgress[wipeType]);
						graphics.fillArc(88 - (size >> 1), 104 - (size >> 1), size, size, 270 + wipeProgress[wipeType], 90 - wipeProgress[wipeType]);
						graphics.fillArc(88 - (size >> 1), 104 - (size >> 1), size, size, 180 + wipeProgress[wipeType], 90 - wipeProgress[wipeType]);
						wipeProgress[wipeType] += 15;
						if (wipeProgress[wipeType] > 90) {
							finished = 1;
						}
					} else if (wipeType == 4) {
						graphics.setColor(0);
						graphics.fillRect(88 + wipeProgress[wipeType], 0 - wipeProgress[wipeType], 88, 104);
						graphics.fillRect(0 - wipeProgress[wipeType], 0 - wipeProgress[wipeType], 88, 104);
						graphics.fillRect(88 + wipeProgress[wipeType], 104 + wipeProgress[wipeType], 88, 104);
						graphics.fillRect(0 - wipeProgress[wipeType], 104 + wipeProgress[wipeType], 88, 104);
						wipeProgress[wipeType] += 15;
						if (wipeProgress[wipeType] >= 88) {
							finished = 1;
						}
					}
					// Rooms 1 and 2 have no traps to find, so they start in state 3; every other
					// room starts in state 1.
					if (finished != 0) {
						if (currentRoom != 1 && currentRoom != 2) {
							state = 1;
						} else {
							state = 3;
						}
						clearKeys();
						repaint();
						serviceRepaints();
					}
				} else if (state == 6) {
					level.paint(graphics);
					paintStatusBar(graphics);
					guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].advanceFrame();
					if (guards[cells[cursorActor.tileX][cursorActor.tileY].trapType] != null
							&& guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].pathStep >= GridUnit.attackFrames[cells[cursorActor.tileX][cursorActor.tileY].trapType]) {
						if (trapsLeft <= 0) {
							level.removeActor(guards[cells[cursorActor.tileX][cursorActor.tileY].trapType]);
							player.setCell(player.tileX, player.tileY);
							cursorActor.setVisible(false);
							level.focus = player;
							cursorActor.setCell(lastCellX, lastCellY);
							cursorActor.setVisible(false);
							for (int i = 0; i < level.rows; i++) {
								for (int j = 0; j < level.cols; j++) {
									cells[i][j].flagged = false;
								}
							}
							state = 3;
						} else {
							level.removeActor(guards[cells[cursorActor.tileX][cursorActor.tileY].trapType]);
							cursorActor.setFrames(GridUnit.cursorFrames);
							cursorActor.frameIndex = 0;
							cursorActor.setVisible(false);
							level.focus = player;
							state = 1;
							// The first trap found opens tutorial dialog 10 once, with taskMode
							// only.
							if (!flags[6] && taskMode) {
								flags[6] = true;
								showDialog((byte) 10);
								state = 18;
								return;
							}
						}
					}
					graphics.drawImage(bottomBar, 0, 201, 20);
				} else if (state == 1) {
					// The first frame of state 1 shows the opening dialog once: 4 with taskMode, 45
					// otherwise. Without taskMode the intro fade is advanced here too, since this
					// path returns before the fade at the end of paintGame.
					if (!flags[0]) {
						flags[0] = true;
						if (taskMode) {
							showDialog((byte) 4);
						} else {
							showDialog((byte) 45);
						}
						state = 18;
						level.paint(graphics);
						paintDialog(graphics);
						clearKeys();
						if (!taskMode) {
							int[] xs = {0, 176, 176, 0};
							int[] ys = {0, 0, 208, 208};
							directGraphics.fillPolygon(xs, 0, ys, 0, 4, GameData.introColors[introIndex]);
							introIndex++;
							if (introIndex > GameData.introColors.length - 1) {
								introDone = true;
							}
						}
						return;
					}
					level.paint(graphics);
					if (helpTimer < 30) {
						helpTimer++;
						graphics.drawImage(helpImage, player.pixelX - level.scrollX - 16, player.pixelY - level.scrollY - 42, 20);
					}
					// Walking is updated only while the player is not hurt.
					if (hurtTimer == 0) {
						level.focus.updateWalk();
					}
					if (state == 1) {
						paintStatusBar(graphics);
					}
					graphics.drawImage(bottomBar, 0, 201, 20);
					// While hurtTimer is above 0 the player does not walk. It counts up one per
					// frame, and at 6 costs one health and one from trapsLeft, then plays the hurt
					// animation in state 5.
					if (hurtTimer > 0) {
						if (hurtTimer < 6) {
							hurtTimer++;
						} else {
							health--;
							trapsLeft--;
							state = 5;
							// The hurt animation starts from the idle frames for the player's
							// current direction.
							if (player.dir == 3) {
								player.setCellFrames(GridUnit.idleFramesUp);
							} else if (player.dir == 4) {
								player.setCellFrames(GridUnit.idleFramesDown);
							} else if (player.dir == 1) {
								player.setCellFrames(GridUnit.idleFramesLeft);
							} else if (player.dir == 2) {
								player.setCellFrames(GridUnit.idleFramesRight);
							}
							player.pathStep = 0;
							player.setCellFrame(player.moveFrames[player.pathStep]);
							hurtTimer = 0;
						}
						return;
					}
				} else if (state == 5) {
					level.paint(graphics);
					paintStatusBar(graphics);
					graphics.drawImage(bottomBar, 0, 201, 20);
				} else if (state == 23) {
					level.paint(graphics);
					paintStatusBar(graphics);
					int[] xs = {5, 95, 95, 5};
					int[] ys = {10, 10, 184, 184};
					directGraphics.fillPolygon(xs, 0, ys, 0, 4, -2008670947);
					graphics.setColor(171191833);
					graphics.drawRect(4, 9, 91, 175);
					graphics.setColor(11442769);
					graphics.drawRect(3, 8, 91, 175);
					graphics.setColor(16773231);
					graphics.drawString("\u5371\u9669\u7cfb\u6570", 25, 14, 20);
					for (int i = 0; i < 8; i++) {
						if (i < 7) {
							graphics.drawImage(legendIcons[i], 7, 36 + i * 16, 20);
						} else if (i == 7) {
							graphics.drawImage(tileSprites[80].image, 7, 36 + i * 16, 20);
						}
					}
					graphics.setColor(16777215);
					for (int i = 0; i < 8; i++) {
						graphics.drawLine(8, 42 + i * 16, 20, 48 + i * 16);
						graphics.drawLine(33, 42 + i * 16, 21, 48 + i * 16);
					}
					graphics.setColor(16773231);
					graphics.drawString("\u5b89\u5168\u533a\u57df", 40, 36, 20);
					for (int i = 1; i < 6; i++) {
						graphics.drawString("" + i + "\u4e2a\u9677\u9631", 40, 36 + i * 16, 20);
					}
					graphics.drawString("\u9677\u9631\u533a\u57df", 40, 132, 20);
					graphics.drawString("\u4e0d\u53ef\u901a\u8fc7", 40, 148, 20);
					graphics.drawString("\u63091\u952e\u8fd4\u56de", 23, 167, 20);
					graphics.drawImage(bottomBar, 0, 201, 20);
				} else if (state == 4) {
					// The first time cursor mode is used with the player standing still, tutorial
					// dialog 6 opens instead.
					if (!flags[2] && player.turnsLeft == 0) {
						flags[2] = true;
						showDialog((byte) 6);
						state = 18;
						level.paint(graphics);
						cursorActor.drawMarker(graphics);
						paintDialog(graphics);
						return;
					}
					level.paint(graphics);
					paintStatusBar(graphics);
					cursorActor.drawMarker(graphics);
					// steerTowardTarget moves the focused actor, which in this state is the
					// cursor.
					level.focus.steerTowardTarget();
					graphics.drawImage(bottomBar, 0, 201, 20);
				} else if (state == 3) {
					level.focus.updateWalk();
					level.paint(graphics);
					paintStatusBar(graphics);
					if (currentRoom != 1 && (currentRoom == 4 || currentRoom == 6) && taskMode && (!flags[4] && player.turnsLeft == 0)) {
						flags[4] = true;
						showDialog((byte) 8);
						state = 18;
						paintDialog(graphics);
						return;
					}
					// In task mode a chapter's column 2 dialog is shown once, then zeroed; if
					// column 3 is nonzero, that door group also opens.
					if (GameData.chapters[chapter][2] != 0 && taskMode) {
						showDialog(GameData.chapters[chapter][2]);
						GameData.chapters[chapter][2] = 0;
						if (GameData.chapters[chapter][3] != 0) {
							openDoors(GameData.chapters[chapter][3], (byte) 0, (byte) 0);
						}
					} else if (player.turnsLeft == 0) {
						// The player stands on either end of a door (columns 1-2 or 3-4) and holds
						// the key named in column 5 (1 key 11, 2 key 13, 3 key 10, 4 key 12). An
						// open door (column 6 = 1) leads to room column 8 at cell 9-10 facing
						// column 11; a closed one turns the player toward it and shows dialog
						// column 7.
						for (int i = 0; i < GameData.doors[currentRoom].length; i++) {
							if (GameData.doors[currentRoom][i][1] == player.tileX && GameData.doors[currentRoom][i][2] == player.tileY
									|| GameData.doors[currentRoom][i][3] == player.tileX && GameData.doors[currentRoom][i][4] == player.tileY) {
								boolean pushing = false;
								switch (GameData.doors[currentRoom][i][5]) {
									case 1:
										pushing = checkKey((byte) 11);
										break;
									case 2:
										pushing = checkKey((byte) 13);
										break;
									case 3:
										pushing = checkKey((byte) 10);
										break;
									case 4:
										pushing = checkKey((byte) 12);
										break;
									default:
										break;
								}
								if (pushing) {
									if (GameData.doors[currentRoom][i][6] == 1) {
										enterRoom(GameData.doors[currentRoom][i][8], GameData.doors[currentRoom][i][9], GameData.doors[currentRoom][i][10],
												GameData.doors[currentRoom][i][11]);
										return;
									}
									switch (GameData.doors[currentRoom][i][5]) {
										case 1:
											player.setDirection((byte) 1);
											player.setFrames(GridUnit.dirFramesLeft);
											break;
										case 2:
											player.setDirection((byte) 2);
											player.setFrames(GridUnit.dirFramesRight);
											break;
										case 3:
											player.setDirection((byte) 3);
											player.setFrames(GridUnit.dirFramesUp);
											break;
										case 4:
											player.setDirection((byte) 4);
											player.setFrames(GridUnit.dirFramesDown);
											break;
										default:
											break;
									}
									player.pathStep = 1;
									player.frameIndex = player.moveFrames[player.pathStep];
									showDialog(GameData.doors[currentRoom][i][7]);
								}
							}
						}
					}
					graphics.drawImage(bottomBar, 0, 201, 20);
				} else if (state == 8) {
					level.paint(graphics);
					paintStatusBar(graphics);
					// itemSel 0 means nothing is held, so a message box is drawn instead of an
					// item box.
					if (itemSel == 0) {
						int x = 9;
						int y = 72;
						graphics.setColor(3880728);
						graphics.drawRect(x + 1, y + 1, 156, 58);
						graphics.setColor(11314547);
						graphics.drawRect(x, y, 156, 58);
						int[] xs = {x + 2, x + 156 - 1, x + 156 - 1, x + 2};
						int[] ys = {y + 2, y + 2, y + 58 - 1, y + 58 - 1};
						directGraphics.fillPolygon(xs, 0, ys, 0, 4, -2013265920);
						graphics.setColor(16777215);
						graphics.drawString("\u8eab\u4e0a\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 88, 85, 17);
						graphics.drawString("\u6309#\u952e\u8fd4\u56de", 88, 103, 17);
					} else {
						String description = GameData.itemTexts[items[itemSel]][1];
						String name = GameData.itemTexts[items[itemSel]][0];
						// Once the pieces are combined, item 13 uses the text of entry 18.
						if (items[itemSel] == 13 && piecesCombined) {
							description = GameData.itemTexts[18][1];
							name = GameData.itemTexts[18][0];
						}
						paintItemBox(graphics, name, description);
					}
					graphics.drawImage(bottomBar, 0, 201, 20);
				} else if (state == 13) {
					// State 13 draws the floor map: visited rooms filled, the current room
					// blinking four frames on and four off, stair squares, room outlines, the
					// player marker and three floor tabs. top moves the whole map down 5 px.
					int top = 5;
					clearScreen(graphics);
					graphics.setColor(65280);
					switch (floor) {
						case 0:
							graphics.drawRect(21, 19 + top, 62, 89);
							break;
						case 1:
							graphics.drawRect(10, 9 + top, 91, 112);
							break;
						case 2:
							graphics.drawRect(16, 19 + top, 76, 89);
							break;
						default:
							break;
					}
					graphics.setColor(541960);
					for (int i = 1; i < GameData.rooms.length; i++) {
						if (GameData.rooms[i][1] == 1 && floor == GameData.rooms[i][0] && i != currentRoom) {
							graphics.fillRect(GameData.rooms[i][2], GameData.rooms[i][3] + top, GameData.rooms[i][4], GameData.rooms[i][5]);
						}
					}
					if (frameCounter % 8 < 4) {
						graphics.setColor(3238348);
						for (int i = 1; i < GameData.rooms.length; i++) {
							if (i == currentRoom && floor == GameData.rooms[i][0]) {
								graphics.fillRect(GameData.rooms[i][2], GameData.rooms[i][3] + top, GameData.rooms[i][4], GameData.rooms[i][5]);
							}
						}
					}
					graphics.setColor(65280);
					for (int i = 1; i < GameData.rooms.length; i++) {
						if (floor == GameData.rooms[i][0]) {
							graphics.drawRect(GameData.rooms[i][2], GameData.rooms[i][3] + top, GameData.rooms[i][4], GameData.rooms[i][5]);
						}
					}
					graphics.setColor(12033792);
					for (int i = 0; i < GameData.stairs[floor].length; i++) {
						graphics.fillRect(GameData.stairs[floor][i][0], GameData.stairs[floor][i][1] + top, 8, 8);
					}
					// A stair name under the cursor blocks the room-name lookup, so stairs win
					// where they overlap a room.
					int onStairs = 0;
					graphics.setColor(16777215);
					for (int i = 0; i < GameData.stairs[floor].length; i++) {
						if (cursorX > GameData.stairs[floor][i][0] && cursorX < GameData.stairs[floor][i][0] + 8 && cursorY > GameData.stairs[floor][i][1]
								&& cursorY < GameData.stairs[floor][i][1] + 8) {
							onStairs = 1;
							graphics.drawString(GameData.stairNames[GameData.stairs[floor][i][2]], 115, 10 + top, 20);
						}
					}
					String roomName = "";
					for (int i = 1; i < GameData.rooms.length; i++) {
						if (floor == GameData.rooms[i][0] && cursorX > GameData.rooms[i][2] && cursorX < GameData.rooms[i][2] + GameData.rooms[i][4]
								&& cursorY > GameData.rooms[i][3] && cursorY < GameData.rooms[i][3] + GameData.rooms[i][5] && onStairs == 0) {
							roomName = GameData.roomNames[i];
							graphics.drawString(GameData.roomNames[i], 117, 10 + top, 20);
						}
					}
					// On floor 2 or in room 14 the marker frames are remapped (1 to 3, 2 to 2, 3
					// to 0, 4 to 1); elsewhere the frame is dir - 1.
					int heading = 0;
					if (floor != 2 && currentRoom != 14) {
						heading = player.dir - 1;
					} else {
						switch (player.dir) {
							case 1:
								heading = 3;
								break;
							case 2:
								heading = 2;
								break;
							case 3:
								heading = 0;
								break;
							case 4:
								heading = 1;
								break;
							default:
								break;
						}
					}
					for (int i = 1; i < GameData.rooms.length; i++) {
						if (i == currentRoom && floor == GameData.rooms[i][0]) {
							markSprite.drawFrame(graphics, GameData.rooms[i][2] + GameData.rooms[i][4] / 2 - 3,
									GameData.rooms[i][3] + GameData.rooms[i][5] / 2 - 3 + top, heading, false);
						}
					}
					if (taskMode && (GameData.rooms[targetRoom][0] == floor && chaImage != null && mapMode == 2)) {
						graphics.drawImage(chaImage, markX, markY + top, 3);
					}
					int[] upperShadowXs = {118, 150, 158, 118};
					int[] upperShadowYs = {40 + top, 40 + top, 57 + top, 57 + top};
					directGraphics.drawPolygon(upperShadowXs, 0, upperShadowYs, 0, 4, -16776099);
					int[] upperFillXs = {119, 150, 157, 119};
					int[] upperFillYs = {41 + top, 41 + top, 56 + top, 56 + top};
					directGraphics.fillPolygon(upperFillXs, 0, upperFillYs, 0, 4, -14859903);
					int[] upperEdgeXs = {117, 149, 157, 117};
					int[] upperEdgeYs = {39 + top, 39 + top, 56 + top, 56 + top};
					directGraphics.drawPolygon(upperEdgeXs, 0, upperEdgeYs, 0, 4, -9199895);
					graphics.drawString("\u4e8c\u697c", 123, 42 + top, 20);
					int[] groundShadowXs = {118, 150, 158, 118};
					int[] groundShadowYs = {64 + top, 64 + top, 81 + top, 81 + top};
					directGraphics.drawPolygon(groundShadowXs, 0, groundShadowYs, 0, 4, -16776099);
					int[] groundFillXs = {119, 150, 157, 119};
					int[] groundFillYs = {65 + top, 65 + top, 80 + top, 80 + top};
					directGraphics.fillPolygon(groundFillXs, 0, groundFillYs, 0, 4, -14859903);
					int[] groundEdgeXs = {117, 149, 157, 117};
					int[] groundEdgeYs = {63 + top, 63 + top, 80 + top, 80 + top};
					directGraphics.drawPolygon(groundEdgeXs, 0, groundEdgeYs, 0, 4, -9199895);
					graphics.drawString("\u4e00\u697c", 123, 66 + top, 20);
					int[] basementShadowXs = {118, 162, 170, 118};
					int[] basementShadowYs = {88 + top, 88 + top, 105 + top, 105 + top};
					directGraphics.drawPolygon(basementShadowXs, 0, basementShadowYs, 0, 4, -16776099);
					int[] basementFillXs = {119, 162, 169, 119};
					int[] basementFillYs = {89 + top, 89 + top, 104 + top, 104 + top};
					directGraphics.fillPolygon(basementFillXs, 0, basementFillYs, 0, 4, -14859903);
					int[] basementEdgeXs = {117, 161, 169, 117};
					int[] basementEdgeYs = {87 + top, 87 + top, 104 + top, 104 + top};
					directGraphics.drawPolygon(basementEdgeXs, 0, basementEdgeYs, 0, 4, -9199895);
					graphics.drawString("\u5730\u4e0b\u5ba4", 123, 90 + top, 20);
					// Tab row i belongs to floor 2 - i, so only the current floor's tab is left
					// unshaded.
					for (int i = 0; i < 3; i++) {
						if (i != 2 - floor) {
							int[] shadeXs = {116, 171, 171, 116};
							int[] shadeYs = {38 + i * 24 + top, 38 + i * 24 + top, 58 + i * 24 + top, 58 + i * 24 + top};
							directGraphics.fillPolygon(shadeXs, 0, shadeYs, 0, 4, -2013265920);
						}
					}
					graphics.setColor(2841779);
					graphics.fillRect(82, 130 + top, 11, 11);
					graphics.setColor(12033792);
					graphics.fillRect(127, 115 + top, 11, 11);
					if (taskMode) {
						graphics.drawImage(chaImage, 81, 145 + top, 20);
					}
					graphics.setColor(11772783);
					graphics.drawString("\u697c\u68af", 168, 115 + top, 24);
					graphics.drawString("\u5f53\u524d\u6240\u5728\u623f\u95f4", 168, 130 + top, 24);
					if (taskMode) {
						graphics.drawString("\u89e6\u53d1\u5267\u60c5\u623f\u95f4", 168, 145 + top, 24);
					}
					graphics.drawString("\u63095\u952e\u8fdb\u5165\u9009\u62e9\u7684\u623f\u95f4", 168,
							taskMode ? 160 + top : 145 + top, 24);
					graphics.drawString("\u6309*\u952e\u8fd4\u56de\u6e38\u620f", 168, taskMode ? 175 + top : 160 + top, 24);
					graphics.drawImage(legendIcons[0], 29, 172 + top, 3);
					// The legend's walking figure steps through the down frames, advancing every
					// fourth frame and looping to 0.
					if (walkFrame >= 0 && walkFrame < GridUnit.dirFramesDown.length - 1 && frameCounter % 4 == 0) {
						walkFrame++;
					} else if (frameCounter % 4 == 0) {
						walkFrame = 0;
					}
					walkSprite.drawFrame(graphics, 22, 137 + top, GridUnit.dirFramesDown[walkFrame], false);
					graphics.setColor(0);
					for (int i = 0; i < GameData.mapLines[floor].length; i++) {
						graphics.drawLine(GameData.mapLines[floor][i][0], GameData.mapLines[floor][i][1] + top, GameData.mapLines[floor][i][2],
								GameData.mapLines[floor][i][3] + top);
					}
					if (mapMode == 2 && handImage != null) {
						graphics.drawImage(handImage, cursorX, cursorY + top, 20);
					}
					// choiceX is both the pending answer and the x of its highlight square: 52
					// frames the first option, 107 the second.
					if (selectedRoom != 0 && mapMode == 2) {
						int[] dimXs = {0, 176, 176, 0};
						int[] dimYs = {0, 0, 208, 208};
						directGraphics.fillPolygon(dimXs, 0, dimYs, 0, 4, -1442840576);
						int x = 9;
						int y = 72;
						graphics.setColor(3880728);
						graphics.drawRect(x + 1, y + 1, 156, 58);
						graphics.setColor(11314547);
						graphics.drawRect(x, y, 156, 58);
						int[] boxXs = {x + 2, x + 156 - 1, x + 156 - 1, x + 2};
						int[] boxYs = {y + 2, y + 2, y + 58 - 1, y + 58 - 1};
						directGraphics.fillPolygon(boxXs, 0, boxYs, 0, 4, -2013265920);
						graphics.setColor(11772783);
						graphics.drawString("\u662f\u5426\u8fdb\u5165" + roomName + "?", 88, 77, 17);
						graphics.drawString("\u662f", 55, 94, 20);
						graphics.drawString("\u5426", 110, 94, 20);
						graphics.drawString("\u63095\u952e\u786e\u8ba4", 88, 114, 17);
						graphics.setColor(65280);
						graphics.drawRect(choiceX, 92, 16, 16);
					} else if (checkKey((byte) 10) && mapMode == 2) {
						cursorX -= 6;
						if (cursorX <= 0) {
							cursorX = 0;
						}
					} else if (checkKey((byte) 12) && mapMode == 2) {
						cursorX += 6;
						if (cursorX >= 176 - handImage.getWidth()) {
							cursorX = 176 - handImage.getWidth();
						}
					} else if (checkKey((byte) 11) && mapMode == 2) {
						cursorY -= 6;
						if (cursorY <= 0) {
							cursorY = 0;
						}
					} else if (checkKey((byte) 13) && mapMode == 2) {
						cursorY += 6;
						if (cursorY >= 208 - handImage.getHeight()) {
							cursorY = 208 - handImage.getHeight();
						}
					}
					graphics.drawImage(bottomBar, 0, 201, 20);
				} else if (state == 2) {
					level.paint(graphics);
					paintDialog(graphics);
					graphics.drawImage(bottomBar, 0, 201, 20);
				} else if (state == 9) {
					paintWait(graphics);
				} else if (state == 11) {
					// Game over first fades in over fadeColors, then ripples the title for ten
					// frames while waveAmplitude falls, then slides it up 5 px per frame; 8 frames
					// take menuSlide from 0 to 40, which lands the title at y 20.
					if (introStep < GameData.fadeColors.length) {
						introStep++;
						level.paint(graphics);
						paintStatusBar(graphics);
						int[] xs = {0, 176, 176, 0};
						int[] ys = {0, 0, 208, 208};
						directGraphics.fillPolygon(xs, 0, ys, 0, 4, GameData.fadeColors[GameData.fadeColors.length - introStep]);
					} else {
						clearScreen(graphics);
						if (waveAmplitude > 0) {
							drawWave(graphics, 20, 60, waveAmplitude, 2, overImage, 20);
							waveAmplitude--;
						} else if (menuSlide >= 40) {
							graphics.drawImage(overImage, 20, 20, 20);
							graphics.setColor(16763904);
							graphics.drawString("\u56de\u4e3b\u83dc\u5355", 88, 100, 17);
							if (hasSaveData && taskMode) {
								graphics.setColor(16763904);
								graphics.drawString("\u8bfb\u53d6\u8fdb\u5ea6", 88, 118, 17);
							}
							if (frameCounter % 2 == 0) {
								menuCursor++;
								if (menuCursor > 2) {
									menuCursor = 0;
								}
							}
							// The arrow sits 18 px lower when the second choice is selected.
							menuSprite.drawFrame(graphics, 36, 102 + continueSel * 18, menuCursor, true);
							menuSlide++;
							if (menuSlide >= 43) {
								menuSlide = 40;
							}
						} else {
							menuSlide += 5;
							graphics.drawImage(overImage, 20, 60 - menuSlide, 20);
						}
					}
				} else if (state == 12) {
					clearScreen(graphics);
					graphics.setColor(11772783);
					for (int i = 0; i < GameData.storyPages[storyPage].length; i++) {
						graphics.drawString(GameData.storyPages[storyPage][i], 10, 10 + i * 16, 20);
					}
					graphics.setColor(16763904);
					graphics.drawString("\u7ee7\u7eed", 5, 190, 20);
				}
			} else {
				clearScreen(graphics);
				paintDialog(graphics);
				graphics.drawImage(bottomBar, 0, 201, 20);
			}
		} else {
			level.paint(graphics);
			if (state == 18 && dialogId == 4) {
				player.stop();
				cells[player.tileX][player.tileY].flagged = true;
				graphics.drawImage(helpImage, player.pixelX - level.scrollX - 16, player.pixelY - level.scrollY - 42, 20);
			}
			paintDialog(graphics);
			graphics.drawImage(bottomBar, 0, 201, 20);
		}
		// The intro fade overlays every game frame until introIndex passes the last introColors
		// entry; the key handler ignores input until then.
		if (!introDone) {
			int[] xs = {0, 176, 176, 0};
			int[] ys = {0, 0, 208, 208};
			directGraphics.fillPolygon(xs, 0, ys, 0, 4, GameData.introColors[introIndex]);
			introIndex++;
			if (introIndex > GameData.introColors.length - 1) {
				introDone = true;
			}
		}
	}

	private final void paintHelp(Graphics graphics) {
		// Soft key 18 goes back to the menu; listSel is not reset here, unlike in paintAbout.
		if (checkKey((byte) 18)) {
			setScreen((byte) 4);
		}
		paintTabs(graphics, Resources.text(Resources.helpTitle), Resources.text(Resources.helpText));
		graphics.setColor(11772783);
		graphics.drawString("\u8fd4\u56de", 174, 208, 40);
	}

	void paintWait(Graphics graphics) {
		clearScreen(graphics);
		graphics.setColor(16777215);
		graphics.drawString("\u8bf7\u7a0d\u5019... ", 100, 183, 20);
		graphics.drawImage(loadingImage, 107, 141, 20);
	}

	void paintLoading(Graphics graphics) {
		// Loading advances one step per painted frame, so at about 90 ms a frame it takes roughly
		// 101 frames. Image groups load only at multiples of 5 up to 75, and the null checks keep
		// static images from an earlier load.
		loadProgress++;
		switch (loadProgress) {
			case 1:
				if (tileSprites == null) {
					tileSprites = new Sprite[84];
				}
				break;
			case 5:
				if (walkSprite == null) {
					if (Resources.oPackage == null) {
						Resources.oPackage = Resources.loadPackage("/o.pkg", 1);
					}
					walkSprite = new Sprite("/o/walk.png", 17, 38, this, true);
				}
				break;
			case 10:
				if (deadSprite == null) {
					deadSprite = new Sprite("/o/dead.png", 32, 49, this, true);
				}
				if (womanSprite == null) {
					womanSprite = new Sprite("/o/woman.png", 10, 33, this, true);
				}
				break;
			case 15:
				if (legendIcons == null) {
					legendIcons = new Image[7];
					for (int i = 0; i < legendIcons.length; i++) {
						legendIcons[i] = Resources.packImage("/o/m" + i + ".png");
					}
				}
				break;
			case 20:
				if (cursorSprite == null) {
					cursorSprite = new Sprite("/o/mou.png", 18, 13, this, true);
				}
				break;
			case 25:
				if (bottomBar == null) {
					bottomBar = Resources.packImage("/o/l.png");
				}
				break;
			case 30:
				if (objectSprite == null) {
					objectSprite = new Sprite("/o/obj.png", 40, 40, this, true);
				}
				arrowImage = Resources.packImage("/o/tou.png");
				break;
			case 35:
				if (optionImages == null) {
					optionImages = new Image[2];
					optionImages[0] = Resources.packImage("/o/o1.png");
					optionImages[1] = Resources.packImage("/o/o2.png");
				}
				break;
			case 40:
				if (handImage == null) {
					handImage = Resources.packImage("/o/hand.png");
				}
				if (tipImage == null) {
					tipImage = Resources.packImage("/o/dioTiShi.png");
				}
				if (chaImage == null) {
					chaImage = Resources.packImage("/o/cha.png");
				}
				if (markSprite == null) {
					markSprite = new Sprite("/o/mt.png", 7, 7, this, true);
				}
				break;
			case 45:
				if (headSprite == null) {
					headSprite = new Sprite("/o/head.png", 50, 50, this, true);
				}
				break;
			case 50:
				if (helpImage == null) {
					helpImage = Resources.packImage("/o/help.png");
				}
				break;
			case 55:
				if (overImage == null) {
					overImage = Resources.packImage("/o/over.png");
				}
				break;
			case 60:
				if (healthImages == null) {
					healthImages = new Image[4];
					healthImages[0] = Resources.packImage("/o/sdliu.png");
					healthImages[1] = Resources.packImage("/o/sdhuang.png");
					healthImages[2] = Resources.packImage("/o/sdcheng.png");
					healthImages[3] = Resources.packImage("/o/sdhong.png");
				}
				break;
			case 65:
				if (statusFx == null) {
					statusFx = Resources.packImage("/o/sb.png");
				}
				if (alarmImage == null) {
					alarmImage = Resources.packImage("/o/salarm.png");
				}
				if (statusBar == null) {
					statusBar = Resources.packImage("/o/statebar.png");
				}
				break;
			case 70:
				if (trapSprites == null) {
					trapSprites = new Sprite[5];
					trapSprites[0] = new Sprite("/o/t1.png", 28, 50, this, true);
					trapSprites[1] = new Sprite("/o/t2.png", 28, 45, this, true);
					trapSprites[2] = new Sprite("/o/t3.png", 28, 60, this, true);
					trapSprites[3] = new Sprite("/o/t4.png", 28, 28, this, true);
					trapSprites[4] = new Sprite("/o/t5.png", 28, 60, this, true);
				}
				break;
			case 75:
				if (doorImage == null) {
					doorImage = Resources.packImage("/o/door.png");
				}
				break;
			default:
				break;
		}
		// Steps 80 to 100 build the game from the save record or from scratch.
		if (fromSave) {
			loadSaveStep();
		} else {
			newGameStep();
		}
		// Runs every loading frame, but loads once; tileSprites already exists because step 1 runs
		// on the first frame.
		if (tileSprites[80] == null) {
			if (Resources.mPackage == null) {
				Resources.mPackage = Resources.loadPackage("/m.pkg", 0);
			}
			tileSprites[80] = new Sprite("/m/f-80.png", this, true);
		}
		// Keys are dropped during loading so presses do not reach the game.
		clearKeys();
		clearScreen(graphics);
		graphics.setColor(16777215);
		graphics.drawString("\u8bfb\u53d6\u4e2d... " + (loadProgress < 100 ? loadProgress : 100) + "%", 88, 183, 20);
		graphics.drawImage(loadingImage, 107, 141, 20);
		if (loadProgress == 97) {
			loadingSprite.drawFrame(graphics, 129, 144, 0, false);
		} else if (loadProgress == 98) {
			loadingSprite.drawFrame(graphics, 129, 144, 1, false);
		} else if (loadProgress > 98) {
			loadingSprite.drawFrame(graphics, 129, 144, 2, false);
		}
		graphics.setColor(7228383);
		// The progress line spans 176*loadProgress/100 px; at 50 it is 88 px long.
		graphics.drawLine(0, 205, 176 * loadProgress / 100, 205);
		// The switch happens at 101, one frame after step 100 has run.
		if (loadProgress > 100) {
			setScreen((byte) 5);
		}
	}

	private final void paintMenu(Graphics graphics) {
		clearScreen(graphics);
		graphics.drawImage(bgFull, 0, 0, 20);
		// The right half is bgLeft mirrored.
		directGraphics.drawImage(bgLeft, 88, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
		if (!titleReady) {
			if (animOffsets[0] < 88) {
				animOffsets[0] += 2;
				graphics.drawImage(bgLeft, 0 - animOffsets[0], 0, 20);
				int[] xs = {0, 88 - animOffsets[0], 88 - animOffsets[0], 0};
				int[] ys = {0, 0, 208, 208};
				// The fade index steps down one entry for every 20 px of slide: at offset 40 it is
				// fadeColors.length - 3.
				directGraphics.fillPolygon(xs, 0, ys, 0, 4, GameData.fadeColors[GameData.fadeColors.length - 1 - animOffsets[0] / 20]);
			} else if (animOffsets[1] < 160) {
				animOffsets[1] += 8;
				graphics.setColor(12587281);
				graphics.drawLine(88, 0, 88, animOffsets[1]);
				graphics.setColor(9505033);
				graphics.drawLine(89, animOffsets[1], 89, animOffsets[1] - 3);
				graphics.drawLine(88, animOffsets[1], 88, animOffsets[1]);
			} else if (animOffsets[2] < 88) {
				graphics.setColor(12587281);
				graphics.drawLine(88, 0, 88, animOffsets[1]);
				if (animOffsets[2] < 8) {
					graphics.drawLine(88, 0, 88, animOffsets[1]);
				}
				animOffsets[2] += 8;
				graphics.drawLine(88, animOffsets[1], 88 - animOffsets[2], animOffsets[1]);
				graphics.drawLine(88, animOffsets[1], 88 + animOffsets[2], animOffsets[1]);
			} else if (animOffsets[3] < 82) {
				animOffsets[3] += 5;
				graphics.setClip(82, 0, 89, 160);
				graphics.drawImage(titleImage, 82, 161 - animOffsets[3], 20);
				graphics.setClip(0, 0, 176, 208);
				graphics.setColor(12587281);
				if (animOffsets[3] * 2 < 130) {
					graphics.drawLine(130, animOffsets[1], 0 + animOffsets[3] * 2, animOffsets[1]);
				}
				if (176 - animOffsets[3] > 130) {
					graphics.drawLine(130, animOffsets[1], 176 - animOffsets[3], animOffsets[1]);
				}
				if (animOffsets[3] * 3 < animOffsets[1]) {
					graphics.drawLine(88, animOffsets[3] * 3, 88, animOffsets[1]);
				}
			} else {
				Resources.startMusic();
				titleReady = true;
			}
		}
		if (titleReady) {
			if (frameCounter % 2 == 0) {
				menuCursor++;
				if (menuCursor > 2) {
					menuCursor = 0;
				}
			}
			graphics.drawImage(titleImage, 82, 76, 20);
			graphics.setColor(12587281);
			// The continue entry is greyed until a game has been shown, and the load entry until a
			// save exists.
			if (!menuOpened && menuIndex == 1) {
				graphics.setColor(9671571);
			}
			if (menuIndex == 2 && !hasSaveData) {
				graphics.setColor(9671571);
			}
			graphics.drawString(Resources.text(Resources.menuItems[menuIndex]), 130, 165, Graphics.TOP | Graphics.HCENTER);
			menuSprite.drawFrame(graphics, 90, 167, menuCursor, false);
			menuSprite.drawFrame(graphics, 163, 167, menuCursor, true);
		}
		graphics.drawImage(bottomHint, 88, 200, Graphics.TOP | Graphics.HCENTER);
	}

	// draws the image one row at a time, each row shifted along a sine wave
	public void drawWave(Graphics graphics, int x, int y, byte amplitude, int speed, Image image, int anchor) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (amplitude != 0) {
			for (int row = 0; row < height; row++) {
				// Each row is shifted by amplitude * sin(((row + wavePhase) * 2 % 360) degrees),
				// computed in FixedMath. Example: amplitude 10 with row + wavePhase = 45 gives sin
				// 90 degrees = 1, a 10 px shift.
				wavePhase += speed;
				waveX = FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(amplitude),
						FixedMath.sin(FixedMath.div(FixedMath.mul(FixedMath.toFixed((row + wavePhase) * 2 % 360), FixedMath.PI), FixedMath.toFixed(180)))));
				// A one-pixel-high clip shows only this row of the image drawn at the shifted x.
				graphics.setClip(waveX + x, row + y, width, 1);
				graphics.drawImage(image, waveX + x, y, anchor);
			}
		} else {
			graphics.drawImage(image, x, y, anchor);
		}
		graphics.setClip(0, 0, 176, 208);
	}

	private final void paintSplash(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 176, 208);
		// Example: on the first frame times[0] and splashDelay are 0, so the check passes and logo
		// 0 shows for 1000 ms, then logo 1 for 2720 ms, then the sound prompt. Any key jumps
		// straight to the prompt.
		if (elapsed(splashDelay, (byte) 0) || keysPressed != 0 || keysHeld != 0) {
			if (splashIndex < 1 && keysPressed == 0 && keysHeld == 0) {
				markTime((byte) 0);
				splashIndex++;
				splashDelay = splashIndex == 0 ? 1000 : 2720;
			} else {
				splashImages = null;
				splashIndex = 0;
				setScreen((byte) 12);
			}
			clearKeys();
		}
		if (splashImages != null) {
			graphics.drawImage(splashImages[splashIndex], 88, 104, 3);
		}
	}

	private final void paintStatusBar(Graphics graphics) {
		int barW = 71;
		int barH = 27;
		int barX = 33;
		int barY = 174;
		graphics.drawImage(statusBar, 0, 208 - statusBar.getHeight(), 20);
		// The alarm icon blinks while no lockpicks remain or while flashTimer runs.
		if ((lockpicks == 0 || flashTimer > 0) && frameCounter % 2 == 0) {
			graphics.drawImage(alarmImage, 145, 175, 20);
			if (flashTimer > 0) {
				flashTimer--;
			}
		}
		graphics.setColor(16773231);
		graphics.drawString(Integer.toString(health > 0 ? health : 0), 21, 191, 20);
		graphics.drawString(Integer.toString(lockpicks > 0 ? lockpicks : 0), 134, 176, 20);
		// The found/total counter is shown only in states where traps are in play, such as "3/12"
		// for maxBudget 12 with trapsLeft 9; other states show "0/0".
		if (state != 1 && state != 4 && state != 5 && state != 6 && state != 8 && state != 11) {
			graphics.drawString("0/0", 142, 191, 20);
		} else {
			graphics.drawString(Integer.toString(maxBudget - trapsLeft) + "/" + maxBudget, 142, 191, 20);
		}
		graphics.setColor(0);
		Image image;
		// Health 3 to 0 selects the image, its vertical offset and the strip speed: 6, 5, 4 and 4
		// px per frame.
		switch (health) {
			case 0:
				image = healthImages[3];
				iconOffset = 9;
				stripScroll += 4;
				break;
			case 1:
				image = healthImages[2];
				iconOffset = 7;
				stripScroll += 4;
				break;
			case 2:
				image = healthImages[1];
				iconOffset = 4;
				stripScroll += 5;
				break;
			case 3:
				image = healthImages[0];
				iconOffset = 1;
				stripScroll += 6;
				break;
			default:
				image = null;
				break;
		}
		if (image != null) {
			// Inside the clip, two black bands 71 px apart move with stripScroll and the effect
			// image rides between them, so a lit window sweeps across the health image.
			graphics.setClip(barX, barY, barW, barH);
			graphics.drawImage(image, barX, barY + iconOffset, 20);
			if (stripScroll >= 71) {
				stripScroll = 0;
			}
			graphics.fillRect(barX + stripScroll, 208 - statusBar.getHeight() + 6, 71, 27);
			graphics.fillRect(-54 + stripScroll, 208 - statusBar.getHeight() + 6, 71, 27);
			graphics.drawImage(statusFx, barX - 16 + stripScroll, 208 - statusBar.getHeight() + 6, 20);
		}
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Shared by the mode menu and the sound menu. The panel first slides in 4 px a frame (22
	 * frames), then the title moves up and left 5 px a frame until its offset reaches 40, and then
	 * the choices appear; input is ignored until introFinished.
	 */
	private void paintOptions(Graphics graphics, boolean modeMenu) {
		clearScreen(graphics);
		if (!introFinished) {
			if (introOffsets[0] < 88) {
				introOffsets[0] += 4;
				graphics.drawImage(bgFull, 0, 0, 20);
				directGraphics.drawImage(bgLeft, 88, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
				graphics.drawImage(bgLeft, -88 + introOffsets[0], 0, 20);
				graphics.drawImage(titleImage, 82, 76, 20);
			} else if (82 - introOffsets[1] > 45) {
				introOffsets[1] += 5;
				directGraphics.drawImage(bgLeft, 88, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
				graphics.drawImage(bgLeft, 0, 0, 20);
				graphics.drawImage(titleImage, 82 - introOffsets[1], 76 - introOffsets[1], 20);
			} else {
				directGraphics.drawImage(bgLeft, 88, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
				graphics.drawImage(bgLeft, 0, 0, 20);
				graphics.drawImage(titleImage, 42, 36, 20);
				introFinished = true;
			}
		} else {
			if (frameCounter % 2 == 0) {
				menuCursor++;
				if (menuCursor > 2) {
					menuCursor = 0;
				}
			}
			directGraphics.drawImage(bgLeft, 88, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
			graphics.drawImage(bgLeft, 0, 0, 20);
			graphics.drawImage(titleImage, 42, 36, 20);
			if (modeMenu) {
				graphics.setColor(16763904);
				graphics.drawString("\u8bf7\u9009\u62e9\u6e38\u620f\u6a21\u5f0f", 88, 131, 17);
				graphics.setColor(11442769);
				graphics.drawString("\u4efb\u52a1\u6a21\u5f0f", 88, 150, 17);
				graphics.drawString("\u81ea\u7531\u6a21\u5f0f", 88, 168, 17);
				menuSprite.drawFrame(graphics, 45, 152 + optionCursor * 18, menuCursor, true);
			} else {
				graphics.setColor(16763904);
				graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 88, 131, 17);
				graphics.setColor(11442769);
				graphics.drawString("\u58f0\u97f3\u5f00\u542f", 88, 150, 17);
				graphics.drawString("\u58f0\u97f3\u5173\u95ed", 88, 168, 17);
				menuSprite.drawFrame(graphics, 45, 152 + soundCursor * 18, menuCursor, true);
			}
			graphics.setColor(11772783);
			graphics.drawString("\u786e\u5b9a", 4, 208, 36);
			graphics.drawString("\u53d6\u6d88", 174, 208, 40);
		}
	}

	/**
	 * Draws a tab strip and a scrolling page, and reads keys itself: left and right change tab and
	 * reset scroll, up and down scroll one line. Only arrays of equal, nonzero length are drawn.
	 */
	private final void paintTabs(Graphics graphics, String[] tabs, String[] pages) {
		if (tabs != null && pages != null && tabs.length == pages.length && tabs.length != 0) {
			if (listSel > tabs.length) {
				listSel = 0;
			}
			String page = pages[listSel];
			int maxLength = 0;
			for (int i = 0; i < tabs.length; i++) {
				if (tabs[i].length() > maxLength) {
					maxLength = tabs[i].length();
				}
			}
			// Tabs are sized at 12 px per character of the longest title; with a 4-character
			// longest title each tab steps 55 px.
			int tabStep = 12 * maxLength + 7;
			for (int i = tabs.length - 1; i >= 0; i--) {
				if (i != listSel) {
					graphics.setColor(5721385);
					graphics.drawRect(6 + i * tabStep, 6, 12 * maxLength + 2, 15);
					graphics.setColor(3419673);
					graphics.fillRect(6 + i * tabStep + 1, 7, 12 * maxLength - 1 + 2, 14);
					graphics.setColor(9203712);
					graphics.drawString(tabs[i], 6 + i * tabStep + 12 * maxLength / 2 + 1 + 1, 8, Graphics.TOP | Graphics.HCENTER);
				}
			}
			graphics.setColor(11442769);
			graphics.drawRect(6 + listSel * tabStep, 6, 12 * maxLength + 2, 15);
			graphics.setColor(5721385);
			graphics.fillRect(6 + listSel * tabStep + 1, 7, 12 * maxLength - 1 + 2, 14);
			graphics.setColor(16763904);
			graphics.drawString(tabs[listSel], 6 + listSel * tabStep + 12 * maxLength / 2 + 1 + 1, 8, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(16777215);
			int boxX = 3;
			int boxY = 21;
			int boxW = 167;
			int boxH = 172;
			graphics.setColor(3419673);
			graphics.drawRect(boxX, boxY, boxW + 2, boxH + 2);
			graphics.drawRect(boxX, boxY, boxW + 1, boxH + 1);
			graphics.drawRect(boxX, boxY, boxW, boxH);
			graphics.drawRect(boxX + 2, boxY + 2, boxW, boxH);
			graphics.setColor(5721385);
			graphics.drawRect(boxX, boxY, boxW + 1, boxH + 1);
			graphics.drawRect(boxX + 1, boxY + 1, boxW, boxH);
			graphics.setColor(11442769);
			graphics.drawRect(boxX, boxY, boxW, boxH);
			graphics.setColor(1507328);
			graphics.fillRect(boxX + 3, boxY + 3, boxW - 3, boxH - 3);
			int barX = 159;
			int barY = 31;
			int barW = 11;
			int barH = 162;
			graphics.setColor(3419673);
			graphics.drawRect(barX, barY, barW + 2, barH + 2);
			graphics.drawRect(barX, barY, barW + 1, barH + 1);
			graphics.drawRect(barX, barY, barW, barH);
			graphics.drawRect(barX + 2, barY + 2, barW, barH);
			graphics.setColor(5721385);
			graphics.drawRect(barX, barY, barW + 1, barH + 1);
			graphics.drawRect(barX + 1, barY + 1, barW, barH);
			graphics.setColor(11442769);
			graphics.drawRect(barX, barY, barW, barH);
			graphics.setColor(1507328);
			graphics.fillRect(barX + 3, barY + 3, barW - 3, barH - 3);
			int upX = 161;
			int upY = 23;
			int upW = 9;
			int upH = 8;
			graphics.setColor(2169868);
			graphics.drawRect(upX - 1, upY - 1, upW, upH);
			graphics.setColor(11442769);
			graphics.drawRect(upX - 2, upY - 2, upW + 2, upH + 2);
			graphics.setColor(5721385);
			graphics.fillRect(upX, upY, upW, upH);
			graphics.drawImage(upArrow, 162, 24, 20);
			int downX = 161;
			int downY = 185;
			int downW = 9;
			int downH = 8;
			graphics.setColor(2169868);
			graphics.drawRect(downX - 1, downY - 1, downW, downH);
			graphics.setColor(11442769);
			graphics.drawRect(downX - 2, downY - 2, downW + 2, downH + 2);
			graphics.setColor(5721385);
			graphics.fillRect(downX, downY, downW, downH);
			// Flipping the up arrow vertically gives the down arrow.
			directGraphics.drawImage(upArrow, 162, 187, 20, DirectGraphics.FLIP_VERTICAL);
			graphics.setColor(16777215);
			String wrapped = wrapText(page, 142);
			int visibleLines = 11;
			int lineCount = countLines(wrapped);
			if (textScroll >= lineCount) {
				textScroll = 0;
			}
			try {
				// The thumb moves over 149 px of track. Example: 20 lines with 11 visible give a
				// range of 9, so textScroll 9 puts the thumb 149 px down the track. With 11 lines
				// or fewer the range is forced to 1.
				int scrollRange = lineCount - visibleLines;
				if (scrollRange <= 0) {
					scrollRange = 1;
				}
				int thumbW = 11;
				int thumbH = 3;
				int trackH = 148;
				graphics.setColor(11442769);
				graphics.drawRect(barX, barY + (trackH + 1) * textScroll / scrollRange, thumbW, thumbH);
				graphics.setColor(5721385);
				graphics.fillRect(barX + 1, barY + 1 + (trackH + 1) * textScroll / scrollRange, thumbW - 1, thumbH - 1);
				graphics.setColor(11772783);
				graphics.setClip(10, 28, 145, 160);
				for (int i = 0; i < visibleLines; i++) {
					int line = i + textScroll;
					if (line < lineCount) {
						graphics.drawString(getLine(wrapped, line), 10, 30 + i * 14, 20);
					}
				}
			} catch (Exception e) {}
			graphics.setClip(0, 0, 176, 208);
			if (checkKey((byte) 10)) {
				textScroll = 0;
				listSel--;
				if (listSel < 0) {
					listSel = tabs.length - 1;
				}
				// Left and right clear both key masks, so a held key changes tab once instead of
				// every frame; up and down leave them set, so holding scrolls every frame.
				keysPressed = 0;
				keysHeld = 0;
			} else if (checkKey((byte) 12)) {
				textScroll = 0;
				listSel++;
				if (listSel >= tabs.length) {
					listSel = 0;
				}
				keysPressed = 0;
				keysHeld = 0;
			} else if (checkKey((byte) 11)) {
				if (textScroll > 0) {
					textScroll--;
				}
			} else if (checkKey((byte) 13) && textScroll + visibleLines < lineCount) {
				textScroll++;
			}
			return;
		}
	}

	public final byte getScreen() {
		return screen;
	}

	/**
	 * When the canvas is hidden mid-game (not at game over), the menu opens with continue
	 * selected. Players in STARTED state are stopped and flagged, so showNotify restarts
	 * only those.
	 */
	protected void hideNotify() {
		if (getScreen() == 5 && state != 11) {
			menuIndex = 1;
			gameInProgress = true;
			setScreen((byte) 4);
		}
		try {
			if (Resources.soundEnabled) {
				for (int i = 0; i < 3; i++) {
					if (Resources.players[i].getState() == Player.STARTED) {
						musicPaused[i] = true;
						Resources.players[i].stop();
					}
				}
				return;
			}
		} catch (Exception e) {}
	}

	boolean hasItem(byte item) {
		// Scans items 1 to itemCount; returns false when items has not been created.
		for (int i = 1; i <= itemCount; i++) {
			if (items != null && items[i] == item) {
				return true;
			}
		}
		return false;
	}

	private final boolean elapsed(int delay, byte slot) {
		// True once delay ms have passed since times[slot]. It then zeroes the slot, so later
		// calls on that slot pass at once until markTime runs again.
		if (times[slot] + delay > System.currentTimeMillis()) {
			return false;
		}
		times[slot] = 0L;
		return true;
	}

	public boolean holdsItem(byte item) {
		// Same scan as hasItem, without the null check on items.
		for (int i = 1; i <= itemCount; i++) {
			if (items[i] == item) {
				return true;
			}
		}
		return false;
	}

	// a fresh press is consumed once; a key still held keeps answering true
	public boolean checkKey(byte bit) {
		// paint zeroes keysPressed after each frame, so a fresh press lasts one frame, while a
		// held key answers true on every frame until it is released.
		if ((keysPressed >>> bit & 1) == 1) {
			keysPressed &= ~(1 << bit);
			return true;
		}
		if ((keysHeld >>> bit & 1) == 1) {
			return true;
		}
		return false;
	}

	private final boolean isPunctuation(char c) {
		// ASCII space and punctuation; wrapText may break after these.
		if (c >= ' ' && c <= '/' || c >= ':' && c <= '@' || c >= '[' && c <= '`' || c >= '{' && c <= '~') {
			return true;
		}
		return false;
	}

	private final void handleGameKeys() {
		try {
			// Input is dropped until the intro fade has finished.
			if (!introDone) {
				clearKeys();
				return;
			}
			// Soft key 17 opens the menu with continue selected, except during story, game over,
			// wipe and wait.
			if (checkKey((byte) 17) && state != 12 && state != 11 && state != 24 && state != 9) {
				menuIndex = 1;
				setScreen((byte) 4);
				gameInProgress = true;
				return;
			}
			// In chain states, fire first pages the dialog three lines at a time, then moves to
			// the next script line. At the end of a script the chain advances: 25 to dialog 1 and
			// state 15, then dialog 2 and 16, then dialog 3 and 17, then state 1; 19 and 21 lead
			// to dialogs 33 and 34, which end in the story pages; 18 returns to returnState.
			// showDialog sets state 2, so each branch overwrites it with the chain state.
			if (state == 25 || state == 15 || state == 17 || state == 19 || state == 21 || state == 16 || state == 20 || state == 22 || state == 18) {
				if (checkKey((byte) 14) && dialogMode == 1) {
					if (textScroll + 3 < textLines) {
						textScroll += 3;
						return;
					}
					if (textPos >= GameData.dialogScripts[dialogId].length - 1) {
						if (state == 25) {
							showDialog((byte) 1);
							state = 15;
							return;
						}
						if (state == 15) {
							showDialog((byte) 2);
							state = 16;
							// The woman actor is removed here only with taskMode, the only case in
							// which she is created.
							if (taskMode) {
								level.removeActor(womanActor);
								womanActor.visible = false;
							}
							return;
						}
						if (state == 16) {
							showDialog((byte) 3);
							state = 17;
							return;
						}
						if (state == 17) {
							state = 1;
							return;
						}
						if (state == 18) {
							state = returnState;
							return;
						}
						if (state == 19) {
							showDialog((byte) 33);
							state = 20;
							return;
						}
						if (state == 21) {
							showDialog((byte) 34);
							state = 22;
							return;
						}
						if (state != 22 && state != 20) {
							return;
						}
						storyPage = 0;
						state = 12;
						return;
					}
					textPos++;
				}
				return;
			}
			if (state == 1) {
				// Key 3 enters cursor mode only while the player stands still and is not hurt.
				if (checkKey((byte) 3) && player.turnsLeft == 0 && hurtTimer == 0) {
					state = 4;
					cursorActor.setCell(level.focus.tileX, level.focus.tileY);
					cursorActor.setVisible(true);
					cursorActor.setFrames(GridUnit.cursorFrames);
					level.focus = cursorActor;
				}
				// '*' opens the map in mode 1, key 1 opens the trap legend and '#' opens the
				// inventory in task mode, each only while the player is not turning.
				if (checkKey((byte) 15) && player.turnsLeft == 0) {
					openMap(currentRoom, (byte) 1);
					return;
				}
				if (checkKey((byte) 1) && player.turnsLeft == 0) {
					state = 23;
					return;
				}
				if (checkKey((byte) 16) && taskMode && player.turnsLeft == 0) {
					savedState = state;
					state = 8;
					// On the first opening the selection jumps to the newest item.
					if (inventoryFresh && itemCount > 0) {
						itemSel = itemCount;
						inventoryFresh = false;
					}
					return;
				}
				return;
			}
			if (state == 4) {
				if (checkKey((byte) 3)) {
					state = 1;
					player.setCell(player.tileX, player.tileY);
					cursorActor.setVisible(false);
					level.focus = player;
					return;
				}
				// Fire on an unrevealed trap cell counts it as found and plays its animation in
				// state 6; the cell is kept in lastCellX/lastCellY. Fire on an unrevealed safe floor
				// cell costs one lockpick and starts the alarm blink. Going below 0 ends the game
				// (state 11) with the game-over animation reset.
				if (checkKey((byte) 14)) {
					if (cells[cursorActor.tileX][cursorActor.tileY].mine && !cells[cursorActor.tileX][cursorActor.tileY].flagged) {
						Resources.playSound(1);
						trapsLeft--;
						cells[cursorActor.tileX][cursorActor.tileY].flagged = true;
						state = 6;
						lastCellX = cursorActor.tileX;
						lastCellY = cursorActor.tileY;
						level.addActor(guards[cells[cursorActor.tileX][cursorActor.tileY].trapType]);
						switch (cells[cursorActor.tileX][cursorActor.tileY].trapType) {
							case 0:
								guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].setFrames(GridUnit.bounceFrames);
								break;
							case 1:
								guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].setFrames(GridUnit.sweepFrames);
								break;
							case 2:
								guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].setFrames(GridUnit.pulseFrames);
								break;
							case 3:
								guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].setFrames(GridUnit.waveFrames);
								break;
							case 4:
								guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].setFrames(GridUnit.blinkFrames);
								break;
							default:
								break;
						}
						guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].frameIndex = 0;
						guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].setCell(lastCellX, lastCellY);
						guards[cells[cursorActor.tileX][cursorActor.tileY].trapType].setVisible(true);
						return;
					}
					if (!cells[cursorActor.tileX][cursorActor.tileY].mine && !cells[cursorActor.tileX][cursorActor.tileY].flagged
							&& level.isWalkable(cursorActor.tileX, cursorActor.tileY)) {
						Resources.playSound(2);
						lastCellX = cursorActor.tileX;
						lastCellY = cursorActor.tileY;
						lockpicks--;
						flashTimer = 6;
						if (lockpicks < 0) {
							state = 11;
							introStep = 0;
							menuSlide = 0;
							waveAmplitude = 10;
							lockpicks = 0;
							continueSel = 0;
						}
						return;
					}
				}
				return;
			}
			if (state == 3) {
				int handled = 0;
				// Fire in state 3 searches the room's objects for one on the player's cell or the
				// next cell in the facing direction (3: x-1, 4: x+1, 1: y-1, 2: y+1). When several
				// match, the last one wins.
				if (checkKey((byte) 14)) {
					if (taskMode) {
						intIndex = 0;
						int found = 0;
						for (int i = 0; i < GameData.objects[currentRoom].length; i++) {
							if (player.tileX == GameData.objects[currentRoom][i][1] && player.tileY == GameData.objects[currentRoom][i][2]) {
								intIndex = (byte) i;
								found = 1;
							} else if (player.dir == 3 && player.tileX - 1 == GameData.objects[currentRoom][i][1] && player.tileY == GameData.objects[currentRoom][i][2]) {
								intIndex = (byte) i;
								found = 1;
							} else if (player.dir == 4 && player.tileX + 1 == GameData.objects[currentRoom][i][1] && player.tileY == GameData.objects[currentRoom][i][2]) {
								intIndex = (byte) i;
								found = 1;
							} else if (player.dir == 1 && player.tileX == GameData.objects[currentRoom][i][1] && player.tileY - 1 == GameData.objects[currentRoom][i][2]) {
								intIndex = (byte) i;
								found = 1;
							} else if (player.dir == 2 && player.tileX == GameData.objects[currentRoom][i][1] && player.tileY + 1 == GameData.objects[currentRoom][i][2]) {
								intIndex = (byte) i;
								found = 1;
							}
						}
						// An object is skipped when column 3 is 0, or when it is 2 and its item
						// (column 6) is already held or the pieces are combined.
						if (found != 0 && (GameData.objects[currentRoom][intIndex][3] == 0
								|| GameData.objects[currentRoom][intIndex][3] == 2 && (holdsItem(GameData.objects[currentRoom][intIndex][6]) || piecesCombined))) {
							intIndex = 0;
							found = 0;
						}
						if (found != 0) {
							// Object item 3, when the key item in column 5 is held, gives dialog
							// 14 once; the item is handed over when that dialog ends.
							if (GameData.objects[currentRoom][intIndex][6] == 3 && !specialShown && hasItem(GameData.objects[currentRoom][intIndex][5])) {
								showDialog((byte) 14);
								specialShown = true;
								return;
							}
							// Column 4 = 0 marks a talk-only object with dialog column 11.
							// Otherwise column 5 = 0 is a free pickup, a held column 5 item
							// unlocks the pickup, and without it dialog 11 is shown. Door group
							// ids sit in columns 7 to 9.
							if (GameData.objects[currentRoom][intIndex][4] == 0) {
								showDialog(GameData.objects[currentRoom][intIndex][11]);
								handled = 1;
								if (GameData.objects[currentRoom][intIndex][7] != 0 || GameData.objects[currentRoom][intIndex][8] != 0 || GameData.objects[currentRoom][intIndex][9] != 0) {
									openDoors(GameData.objects[currentRoom][intIndex][7], GameData.objects[currentRoom][intIndex][8], GameData.objects[currentRoom][intIndex][9]);
									GameData.objects[currentRoom][intIndex][3] = 0;
								}
							} else if (GameData.objects[currentRoom][intIndex][5] == 0) {
								itemCount++;
								items[itemCount] = GameData.objects[currentRoom][intIndex][6];
								if (GameData.objects[currentRoom][intIndex][3] != 2) {
									GameData.objects[currentRoom][intIndex][3] = 0;
								}
								if (GameData.objects[currentRoom][intIndex][7] != 0 || GameData.objects[currentRoom][intIndex][8] != 0 || GameData.objects[currentRoom][intIndex][9] != 0) {
									openDoors(GameData.objects[currentRoom][intIndex][7], GameData.objects[currentRoom][intIndex][8], GameData.objects[currentRoom][intIndex][9]);
								}
								showItem(GameData.itemTexts[GameData.objects[currentRoom][intIndex][6]][0], GameData.itemTexts[GameData.objects[currentRoom][intIndex][6]][1]);
								handled = 1;
							} else if (hasItem(GameData.objects[currentRoom][intIndex][5])) {
								itemCount++;
								items[itemCount] = GameData.objects[currentRoom][intIndex][6];
								GameData.objects[currentRoom][intIndex][3] = 0;
								if (GameData.objects[currentRoom][intIndex][7] != 0 || GameData.objects[currentRoom][intIndex][8] != 0 || GameData.objects[currentRoom][intIndex][9] != 0) {
									openDoors(GameData.objects[currentRoom][intIndex][7], GameData.objects[currentRoom][intIndex][8], GameData.objects[currentRoom][intIndex][9]);
								}
								showItem(GameData.itemTexts[GameData.objects[currentRoom][intIndex][6]][0], GameData.itemTexts[GameData.objects[currentRoom][intIndex][6]][1]);
								handled = 1;
							} else {
								showDialog(GameData.objects[currentRoom][intIndex][11]);
								handled = 1;
							}
						}
						// While the woman is present, facing her cell starts the closing chain:
						// dialog 31 and state 19 in chapter 22, dialog 32 and state 21 in chapter
						// 23.
						if (chapter == 22 && currentRoom == 9 || chapter == 23 && currentRoom == 14) {
							int spot = 1;
							if (chapter == 23) {
								spot = 2;
							}
							int facing = 0;
							if (player.dir == 3 && player.tileX - 1 == GameData.womanSpots[spot][0] && player.tileY == GameData.womanSpots[spot][1]) {
								facing = 1;
							} else if (player.dir == 4 && player.tileX + 1 == GameData.womanSpots[spot][0] && player.tileY == GameData.womanSpots[spot][1]) {
								facing = 1;
							} else if (player.dir == 1 && player.tileX == GameData.womanSpots[spot][0] && player.tileY - 1 == GameData.womanSpots[spot][1]) {
								facing = 1;
							} else if (player.dir == 2 && player.tileX == GameData.womanSpots[spot][0] && player.tileY + 1 == GameData.womanSpots[spot][1]) {
								facing = 1;
							}
							if (facing != 0) {
								if (chapter == 22) {
									showDialog((byte) 31);
									state = 19;
									handled = 1;
								} else if (chapter == 23) {
									showDialog((byte) 32);
									state = 21;
									handled = 1;
								}
							}
						}
					}
					// When nothing else answered, a blocking tile in the facing direction with an
					// id from 1 to 83 shows its hint.
					if (handled == 0) {
						if (player.dir == 3 && !level.isWalkable(player.tileX - 1, player.tileY) && level.tiles[player.tileX - 1][player.tileY] > 0
								&& level.tiles[player.tileX - 1][player.tileY] < 84) {
							showHint(level.tiles[player.tileX - 1][player.tileY]);
							return;
						}
						if (player.dir == 4 && !level.isWalkable(player.tileX + 1, player.tileY) && level.tiles[player.tileX + 1][player.tileY] > 0
								&& level.tiles[player.tileX + 1][player.tileY] < 84) {
							showHint(level.tiles[player.tileX + 1][player.tileY]);
							return;
						}
						if (player.dir == 1 && !level.isWalkable(player.tileX, player.tileY - 1) && level.tiles[player.tileX][player.tileY - 1] > 0
								&& level.tiles[player.tileX][player.tileY - 1] < 84) {
							showHint(level.tiles[player.tileX][player.tileY - 1]);
							return;
						}
						if (player.dir == 2 && !level.isWalkable(player.tileX, player.tileY + 1) && level.tiles[player.tileX][player.tileY + 1] > 0
								&& level.tiles[player.tileX][player.tileY + 1] < 84) {
							showHint(level.tiles[player.tileX][player.tileY + 1]);
							return;
						}
					}
					return;
				}
				if (checkKey((byte) 15) && player.turnsLeft == 0) {
					// In chapter 22 with the pieces combined, the map target becomes room 14.
					if (piecesCombined && chapter == 22) {
						targetRoom = 14;
					}
					openMap(currentRoom, (byte) 2);
					return;
				}
				if (checkKey((byte) 16) && taskMode && player.turnsLeft == 0) {
					savedState = state;
					state = 8;
					if (inventoryFresh && itemCount > 0) {
						itemSel = itemCount;
						inventoryFresh = false;
						return;
					}
				}
				return;
			}
			if (state == 13) {
				// Outside a pending room choice, '*' or soft key 18 closes the map back to the
				// state it came from; with a choice pending, soft key 18 only cancels the choice.
				if (!checkKey((byte) 15) && !checkKey((byte) 18) || selectedRoom != 0) {
					if (checkKey((byte) 18) && mapMode == 2 && selectedRoom != 0) {
						selectedRoom = 0;
						choiceX = 52;
						return;
					}
					if (checkKey((byte) 14)) {
						if (mapMode == 2) {
							// Fire on a floor tab area other than the current one switches the map
							// to that floor.
							for (int i = 0; i < GameData.floorAreas.length; i++) {
								if (cursorX > GameData.floorAreas[i][0] && cursorX < GameData.floorAreas[i][2] && cursorY > GameData.floorAreas[i][1] && cursorY < GameData.floorAreas[i][5] && i != floor) {
									hoverRoom = i;
									if (hoverRoom >= 0) {
										floor = (byte) hoverRoom;
									}
								}
							}
							// A pending choice is resolved first: the first option travels through
							// enterRoom, the second cancels. Otherwise a visited room under the
							// cursor, other than the current one, becomes the pending choice.
							if (choiceX == 52 && selectedRoom != 0) {
								enterRoom((byte) selectedRoom, GameData.roomEntries[selectedRoom][0], GameData.roomEntries[selectedRoom][1], (byte) GameData.roomEntries[selectedRoom][2]);
							} else if (choiceX == 107 && selectedRoom != 0) {
								selectedRoom = 0;
								choiceX = 52;
								return;
							}
							for (int i = 1; i < GameData.rooms.length; i++) {
								if (floor == GameData.rooms[i][0] && selectedRoom == 0 && cursorX > GameData.rooms[i][2]
										&& cursorX < GameData.rooms[i][2] + GameData.rooms[i][4] && cursorY > GameData.rooms[i][3]
										&& cursorY < GameData.rooms[i][3] + GameData.rooms[i][5] && (GameData.rooms[i][1] == 1 && i != currentRoom)) {
									selectedRoom = i;
								}
							}
							return;
						}
						return;
					}
					if (checkKey((byte) 10) && selectedRoom != 0 && mapMode == 2) {
						choiceX = 52;
						return;
					}
					if (checkKey((byte) 12) && selectedRoom != 0 && mapMode == 2) {
						choiceX = 107;
					}
					return;
				}
				if (mapMode == 1) {
					state = 1;
					return;
				}
				if (mapMode == 2) {
					state = 3;
				}
				return;
			}
			if (state == 8) {
				// '#' or soft key 18 closes the inventory; left and right cycle through items 1 to
				// itemCount with wrap-around, and do nothing while itemSel is 0.
				if (!checkKey((byte) 16) && !checkKey((byte) 18)) {
					if (checkKey((byte) 12) && itemSel > 0) {
						if (itemSel < itemCount) {
							itemSel++;
							return;
						}
						itemSel = 1;
						return;
					}
					if (checkKey((byte) 10) && itemSel > 0) {
						if (itemSel > 1) {
							itemSel--;
							return;
						}
						itemSel = itemCount;
					}
					return;
				}
				state = savedState;
				return;
			}
			if (state == 23) {
				if (checkKey((byte) 1)) {
					state = 1;
				}
				return;
			}
			if (state != 2) {
				if (state == 9) {
					clearKeys();
					return;
				}
				if (state == 11) {
					// Choices respond only once the game-over title has settled. The load option
					// needs a saved record and taskMode.
					if (menuSlide >= 40) {
						if (!checkKey((byte) 14) && !checkKey((byte) 17)) {
							if (checkKey((byte) 11) && hasSaveData && taskMode) {
								continueSel = 0;
								return;
							}
							if (checkKey((byte) 13) && hasSaveData && taskMode) {
								continueSel = 1;
							}
							return;
						}
						// Choice 0 resets the game flags and shows the menu; choice 1 reloads the
						// save through the loading screen.
						if (continueSel == 0) {
							menuIndex = 0;
							setScreen((byte) 4);
							gameInProgress = false;
							menuOpened = false;
							return;
						}
						if (continueSel == 1 && hasSaveData && taskMode) {
							fromSave = true;
							loadProgress = 0;
							introIndex = 0;
							introDone = false;
							setScreen((byte) 2);
							return;
						}
					}
					return;
				}
				// Soft key 17 turns the story page; after the last page the game ends and the menu
				// returns.
				if (state == 12 && checkKey((byte) 17)) {
					storyPage++;
					if (storyPage >= GameData.storyPages.length) {
						menuIndex = 0;
						setScreen((byte) 4);
						gameInProgress = false;
						menuOpened = false;
						return;
					}
				}
				return;
			}
			if (!checkKey((byte) 14)) {
				return;
			}
			// Fire closes an item box and returns to returnState; the steps below may replace it
			// with a further dialog.
			if (dialogMode == 0) {
				state = returnState;
				// The first item box is followed once by tutorial dialog 9 in task mode. It is
				// drawn at once into the last Graphics.
				if (!flags[5] && taskMode) {
					flags[5] = true;
					showDialog((byte) 9);
					state = 18;
					paintDialog(bufGraphics);
					return;
				}
				// Column 10 of the object just taken names a follow-up dialog.
				if (GameData.objects[currentRoom][intIndex][10] != 0) {
					showDialog(GameData.objects[currentRoom][intIndex][10]);
					return;
				}
				if (!piecesCombined) {
					int pieces = 0;
					for (int i = 1; i <= itemCount; i++) {
						if (items[i] >= 13 && items[i] <= 17) {
							pieces++;
						}
					}
					// Worked example: items 13, 5, 14, 15, 16, 17 with itemCount 6. Removing the
					// pieces leaves 5 at index 1; itemCount becomes 6 - 4 = 2 and items[2] = 13,
					// the combined item.
					if (pieces == 5) {
						// remove the five pieces, then put the combined item in their place
						for (int i = 1; i <= itemCount; i++) {
							if (items[i] >= 13 && items[i] <= 17) {
								int j;
								for (j = i + 1; j <= itemCount; j++) {
									items[j - 1] = items[j];
								}
								items[j - 1] = 0;
								i--;
							}
						}
						itemCount -= 4;
						itemSel = itemCount;
						items[itemCount] = 13;
						piecesCombined = true;
						// Combining during chapter 22 moves the story to chapter 23 and targets
						// room 14.
						if (chapter == 22) {
							chapter = 23;
							targetRoom = 14;
						}
						return;
					}
					return;
				}
				return;
			}
			if (dialogMode != 1) {
				if (dialogMode == 2) {
					// The status bar is redrawn into the last frame's Graphics at once.
					state = returnState;
					paintStatusBar(bufGraphics);
				}
				return;
			}
			if (textScroll + 3 < textLines) {
				textScroll += 3;
				return;
			}
			if (textPos < GameData.dialogScripts[dialogId].length - 1) {
				textPos++;
				return;
			}
			state = returnState;
			// Dialog 14 ends by granting item 3, opening door 1 of room 1 and disabling object 0
			// of room 6.
			if (dialogId == 14) {
				itemCount++;
				items[itemCount] = 3;
				GameData.doors[1][1][6] = 1;
				GameData.objects[6][0][3] = 0;
				showItem(GameData.itemTexts[3][0], GameData.itemTexts[3][1]);
			}
			// Dialog 41 is followed, once, by tutorial dialog 7.
			if (dialogId != 41 || flags[3]) {
				return;
			}
			flags[3] = true;
			showDialog((byte) 7);
			state = 18;
			paintDialog(bufGraphics);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void handleMenuKeys() {
		// While the title animates, fire only jumps to the finished menu.
		if (!titleReady) {
			if (checkKey((byte) 14)) {
				titleReady = true;
			}
			return;
		}
		// Left and right cycle through Resources.menuItems with wrap-around; fire or soft key 17
		// picks the current entry.
		if (!checkKey((byte) 14) && !checkKey((byte) 17)) {
			if (checkKey((byte) 10)) {
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = (byte) (Resources.menuItems.length - 1);
				}
			} else if (checkKey((byte) 12)) {
				menuIndex++;
				if (menuIndex == Resources.menuItems.length) {
					menuIndex = 0;
				}
			}
		} else {
			selectMenuItem();
		}
		repaint();
		serviceRepaints();
	}

	private void handleSoundKeys() {
		if (!introFinished) {
			clearKeys();
			return;
		}
		// Up and down select on or off; fire or soft key 17 applies it and returns to the menu,
		// soft key 18 returns without change.
		if (checkKey((byte) 11)) {
			soundCursor = 0;
		} else if (checkKey((byte) 13)) {
			soundCursor = 1;
		} else if (!checkKey((byte) 14) && !checkKey((byte) 17)) {
			if (checkKey((byte) 18)) {
				setScreen((byte) 4);
			}
		} else {
			if (soundCursor == 0) {
				Resources.soundEnabled = true;
			} else {
				// Music is stopped while sound is still enabled, before the flag is cleared.
				Resources.stopMusic();
				Resources.soundEnabled = false;
			}
			Resources.startMusic();
			setScreen((byte) 4);
		}
	}

	/**
	 * Option 0 sets taskMode and option 1 clears it. Confirming starts a fresh load (fromSave
	 * false) and re-arms the intro fade.
	 */
	private void handleModeKeys() {
		if (!introFinished) {
			clearKeys();
			return;
		}
		if (!checkKey((byte) 14) && !checkKey((byte) 17)) {
			if (checkKey((byte) 11)) {
				optionCursor--;
				if (optionCursor < 0) {
					optionCursor = 1;
				}
			} else if (checkKey((byte) 13)) {
				optionCursor++;
				if (optionCursor == 2) {
					optionCursor = 0;
				}
			} else if (checkKey((byte) 18)) {
				setScreen((byte) 4);
			}
		} else {
			Resources.stopMusic();
			switch (optionCursor) {
				case 0:
					taskMode = true;
					break;
				case 1:
					taskMode = false;
					break;
				default:
					break;
			}
			loadProgress = 0;
			fromSave = false;
			setScreen((byte) 2);
			introIndex = 0;
			introDone = false;
		}
	}

	protected void keyPressed(int keyCode) {
		// Keys are ignored on the wait state and the loading screen.
		if (state != 9 && screen != 2) {
			switch (keyCode) {
				// -6 and -7 are the soft keys, bits 17 and 18; digits take bits 0 to 9.
				case -7:
					keysHeld |= 0x40000;
					break;
				case -6:
					keysHeld |= 0x20000;
					break;
				case KEY_POUND:
					keysHeld |= 0x10000;
					break;
				case KEY_STAR:
					keysHeld |= 0x8000;
					break;
				case KEY_NUM0:
					keysHeld |= 1;
					break;
				case KEY_NUM1:
					keysHeld |= 2;
					break;
				case KEY_NUM2:
					keysHeld |= 4;
					break;
				case KEY_NUM3:
					keysHeld |= 8;
					break;
				case KEY_NUM4:
					keysHeld |= 0x10;
					break;
				case KEY_NUM5:
					keysHeld |= 0x20;
					break;
				case KEY_NUM6:
					keysHeld |= 0x40;
					break;
				case KEY_NUM7:
					keysHeld |= 0x80;
					break;
				case KEY_NUM8:
					keysHeld |= 0x100;
					break;
				case KEY_NUM9:
					keysHeld |= 0x200;
					break;
				default:
					break;
			}
			// A key can set both a digit bit and a direction bit when getGameAction maps it to a
			// game action.
			switch (getGameAction(keyCode)) {
				case UP:
					keysHeld |= 0x800;
					break;
				case LEFT:
					keysHeld |= 0x400;
					break;
				case RIGHT:
					keysHeld |= 0x1000;
					break;
				case DOWN:
					keysHeld |= 0x2000;
					break;
				case FIRE:
					keysHeld |= 0x4000;
					break;
				default:
					break;
			}
			// Every currently held bit is copied as a fresh press, so a new key press also re-arms
			// any key still held.
			keysPressed = keysHeld;
			switch (getScreen()) {
				case 2:
					clearKeys();
					break;
				case 4:
					handleMenuKeys();
					break;
				case 5:
					handleGameKeys();
					break;
				case 7:
					// Soft key 17 on the exit prompt saves when a game is in progress past chapter
					// 1 with no traps left, then stops music and the thread and hands over to the
					// midlet.
					if (checkKey((byte) 17)) {
						if (gameInProgress && chapter > 1 && trapsLeft == 0) {
							Resources.saveGame(this);
						}
						Resources.stopMusic();
						stop();
						app.showPromo();
						break;
					}
					if (checkKey((byte) 18)) {
						setScreen((byte) 4);
					}
					break;
				case 9:
					handleSoundKeys();
					break;
				case 11:
					handleModeKeys();
					break;
				case 12:
					// Soft key 17 on the sound prompt turns sound on and plays sound 0 if the
					// canvas is shown; soft key 18 turns it off.
					if (checkKey((byte) 17)) {
						Resources.soundEnabled = true;
						if (Resources.soundEnabled && isShown()) {
							Resources.playSound(0);
						}
						setScreen((byte) 4);
						repaint();
						serviceRepaints();
						break;
					}
					if (checkKey((byte) 18)) {
						Resources.soundEnabled = false;
						if (Resources.soundEnabled) {
							Resources.playSound(0);
						}
						setScreen((byte) 4);
						repaint();
						serviceRepaints();
					}
					break;
				default:
					break;
			}
			return;
		}
	}

	protected void keyReleased(int keyCode) {
		// Release only clears bits; no handler runs, so actions happen on press.
		if (state != 9 && screen != 2) {
			switch (keyCode) {
				case -7:
					keysHeld &= ~0x40000;
					break;
				case -6:
					keysHeld &= ~0x20000;
					break;
				case KEY_POUND:
					keysHeld &= ~0x10000;
					break;
				case KEY_STAR:
					keysHeld &= ~0x8000;
					break;
				case KEY_NUM0:
					keysHeld &= ~1;
					break;
				case KEY_NUM1:
					keysHeld &= ~2;
					break;
				case KEY_NUM2:
					keysHeld &= ~4;
					break;
				case KEY_NUM3:
					keysHeld &= ~8;
					break;
				case KEY_NUM4:
					keysHeld &= ~0x10;
					break;
				case KEY_NUM5:
					keysHeld &= ~0x20;
					break;
				case KEY_NUM6:
					keysHeld &= ~0x40;
					break;
				case KEY_NUM7:
					keysHeld &= ~0x80;
					break;
				case KEY_NUM8:
					keysHeld &= ~0x100;
					break;
				case KEY_NUM9:
					keysHeld &= ~0x200;
					break;
				default:
					break;
			}
			switch (getGameAction(keyCode)) {
				case UP:
					keysHeld &= ~0x800;
					break;
				case LEFT:
					keysHeld &= ~0x400;
					break;
				case RIGHT:
					keysHeld &= ~0x1000;
					break;
				case DOWN:
					keysHeld &= ~0x2000;
					break;
				case FIRE:
					keysHeld &= ~0x4000;
					break;
				default:
					break;
			}
			return;
		}
	}

	/**
	 * Reads the save record across loading steps 80 to 100, keeping the stream open in saveReader
	 * between frames. Order: chapter, room, 19 item bytes, the open flag of every door, column 3
	 * of every object, column 2 of chapters 1 up, 10 flags, cell x and y, direction, the visited
	 * flag of rooms 1 up, piecesCombined and a cleared flag. An exception ends the current step
	 * where it occurs.
	 */
	void loadSaveStep() {
		try {
			switch (loadProgress) {
				case 80:
					{
						// A loaded game always resumes with taskMode.
						taskMode = true;
						recordStore = RecordStore.openRecordStore(Resources.SAVE_STORE_NAME, true);
						byte[] record = recordStore.getRecord(1);
						byteIn = new ByteArrayInputStream(record);
						saveReader = new DataInputStream(byteIn);
						health = 3;
						lockpicks = 3;
						hurtTimer = 0;
						helpTimer = 31;
						flashTimer = 0;
						chapter = saveReader.readByte();
						currentRoom = saveReader.readByte();
						break;
					}
				case 85:
					itemCount = 0;
					items = null;
					items = new byte[20];
					// itemCount counts the nonzero bytes read into slots 1 to 19.
					for (int i = 1; i < items.length; i++) {
						items[i] = saveReader.readByte();
						if (items[i] != 0) {
							itemCount++;
						}
					}
					if (holdsItem((byte) 3)) {
						specialShown = true;
					} else {
						specialShown = false;
					}
					for (int i = 0; i < GameData.doors.length; i++) {
						for (int j = 0; j < GameData.doors[i].length; j++) {
							GameData.doors[i][j][6] = saveReader.readByte();
						}
					}
					for (int i = 0; i < GameData.objects.length; i++) {
						for (int j = 0; j < GameData.objects[i].length; j++) {
							GameData.objects[i][j][3] = saveReader.readByte();
						}
					}
					break;
				case 90:
					{
						for (int i = 1; i < GameData.chapters.length; i++) {
							GameData.chapters[i][2] = saveReader.readByte();
						}
						flags = null;
						flags = new boolean[10];
						for (int i = 0; i < flags.length; i++) {
							flags[i] = saveReader.readBoolean();
						}
						level = null;
						level = new Level(this, "/r" + currentRoom + ".dat", 176, 168);
						player = null;
						player = new GridUnit(level, walkSprite, 8, 34);
						byte cellX = saveReader.readByte();
						byte cellY = saveReader.readByte();
						byte direction = saveReader.readByte();
						byte[] frames = new byte[4];
						switch (direction) {
							case 1:
								frames = GridUnit.dirFramesLeft;
								break;
							case 2:
								frames = GridUnit.dirFramesRight;
								break;
							case 3:
								frames = GridUnit.dirFramesUp;
								break;
							case 4:
								frames = GridUnit.dirFramesDown;
								break;
							default:
								break;
						}
						player.setDirection(direction);
						player.setFrames(frames);
						player.pathStep = 1;
						player.frameIndex = player.moveFrames[player.pathStep];
						level.addActor(player);
						player.setCell(cellX, cellY);
						player.state = 1;
						player.setVisible(true);
						level.focus = player;
						break;
					}
				case 95:
					cursorActor = new GridUnit(level, cursorSprite, 9, 6);
					cursorActor.state = 2;
					cursorActor.setCell(player.tileX, player.tileY);
					cursorActor.setVisible(false);
					// The record holds no trap layout, so traps are counted again with 2 +
					// chapter/3 and placed afresh.
					if (currentRoom != 2 && currentRoom != 1) {
						difficulty = (byte) (2 + chapter / 3);
						maxBudget = trapsLeft = level.rows * level.cols * difficulty / 100;
					} else {
						trapsLeft = 0;
						maxBudget = 0;
					}
					if (maxBudget > 40) {
						trapsLeft = 40;
						maxBudget = 40;
					} else if (maxBudget < 4) {
						trapsLeft = 4;
						maxBudget = 4;
					}
					Cell.placeTraps(this, level.rows, level.cols, maxBudget);
					guards = null;
					guards = new GridUnit[5];
					guards[0] = new GridUnit(level, trapSprites[0], 14, 44);
					guards[1] = new GridUnit(level, trapSprites[1], 14, 38);
					guards[2] = new GridUnit(level, trapSprites[2], 14, 53);
					guards[3] = new GridUnit(level, trapSprites[3], 14, 21);
					guards[4] = new GridUnit(level, trapSprites[4], 14, 53);
					guards[0].setVisible(false);
					guards[1].setVisible(false);
					guards[2].setVisible(false);
					guards[3].setVisible(false);
					guards[4].setVisible(false);
					for (int i = 1; i < GameData.rooms.length; i++) {
						GameData.rooms[i][1] = saveReader.readByte();
					}
					piecesCombined = saveReader.readBoolean();
					// The woman is rebuilt only where the chapter places her; otherwise any
					// earlier instance is taken off the level.
					if (taskMode && (chapter == 22 && currentRoom == 9 && !piecesCombined || chapter == 23 && currentRoom == 14)) {
						womanActor = null;
						womanActor = new GridUnit(level, womanSprite, 7, 34);
						level.addActor(womanActor);
						womanActor.state = 3;
						if (chapter == 22) {
							womanActor.setCell(GameData.womanSpots[1][0], GameData.womanSpots[1][1]);
						} else if (chapter == 23) {
							womanActor.setCell(GameData.womanSpots[2][0], GameData.womanSpots[2][1]);
						}
						womanActor.setVisible(true);
					} else if (womanActor != null) {
						level.removeActor(womanActor);
						womanActor.visible = false;
					}
					if (chapter < 22) {
						targetRoom = GameData.chapters[chapter + 1][0];
						break;
					}
					if (chapter == 22 && !piecesCombined) {
						targetRoom = 9;
						break;
					}
					targetRoom = 14;
					break;
				case 100:
					{
						// The cleared flag marks a room with nothing left to find, which resumes
						// in state 3 with zero counts; rooms 1 and 2 always resume in state 3.
						boolean cleared = saveReader.readBoolean();
						saveReader.close();
						byteIn.close();
						recordStore.closeRecordStore();
						recordStore = null;
						if (currentRoom != 1 && currentRoom != 2) {
							if (cleared) {
								trapsLeft = 0;
								maxBudget = 0;
								state = 3;
								break;
							}
							state = 1;
							break;
						}
						state = 3;
						break;
					}
				default:
					break;
			}
		} catch (Exception e) {}
	}

	/**
	 * Builds a fresh game across loading steps 80 to 100: reset counters and load room 3, then add
	 * the player (and the woman in task mode), then the cursor and traps, then reset the GameData
	 * progress tables, and finally open doors for free mode.
	 */
	void newGameStep() {
		switch (loadProgress) {
			case 80:
				health = 3;
				lockpicks = 3;
				currentRoom = 3;
				targetRoom = 4;
				helpTimer = 0;
				difficulty = 2;
				chapter = 1;
				hurtTimer = 0;
				piecesCombined = false;
				specialShown = false;
				flashTimer = 0;
				level = new Level(this, "/r3.dat", 176, 168);
				break;
			case 85:
				player = new GridUnit(level, walkSprite, 8, 34);
				player.setDirection((byte) 3);
				player.setFrames(GridUnit.dirFramesUp);
				player.frameIndex = 6;
				player.state = 1;
				level.addActor(player);
				// The player starts at cell 14,9 facing direction 3.
				player.setCell(14, 9);
				player.setVisible(true);
				level.focus = player;
				if (taskMode) {
					womanActor = new GridUnit(level, womanSprite, 7, 34);
					level.addActor(womanActor);
					womanActor.state = 3;
					womanActor.setCell(GameData.womanSpots[0][0], GameData.womanSpots[0][1]);
					womanActor.setVisible(true);
					break;
				}
				if (womanActor != null) {
					level.removeActor(womanActor);
					womanActor.setVisible(false);
				}
				break;
			case 90:
				cursorActor = new GridUnit(level, cursorSprite, 9, 6);
				cursorActor.state = 2;
				cursorActor.setCell(20, 9);
				cursorActor.setVisible(false);
				// Difficulty 2 applies here: a 20x15 room would give 300*2/100 = 6 traps.
				maxBudget = trapsLeft = level.rows * level.cols * difficulty / 100;
				if (maxBudget > 40) {
					trapsLeft = 40;
					maxBudget = 40;
				} else if (maxBudget < 4) {
					trapsLeft = 4;
					maxBudget = 4;
				}
				Cell.placeTraps(this, level.rows, level.cols, maxBudget);
				break;
			case 95:
				guards = new GridUnit[5];
				guards[0] = new GridUnit(level, trapSprites[0], 14, 44);
				guards[1] = new GridUnit(level, trapSprites[1], 14, 38);
				guards[2] = new GridUnit(level, trapSprites[2], 14, 53);
				guards[3] = new GridUnit(level, trapSprites[3], 14, 21);
				guards[4] = new GridUnit(level, trapSprites[4], 14, 53);
				guards[0].setVisible(false);
				guards[1].setVisible(false);
				guards[2].setVisible(false);
				guards[3].setVisible(false);
				guards[4].setVisible(false);
				flags = null;
				flags = new boolean[10];
				items = null;
				items = new byte[20];
				itemCount = 0;
				// Every door opens first, then the listed doors close again.
				for (int i = 0; i < GameData.doors.length; i++) {
					for (int j = 0; j < GameData.doors[i].length; j++) {
						GameData.doors[i][j][6] = 1;
					}
				}
				GameData.doors[1][0][6] = 0;
				GameData.doors[1][1][6] = 0;
				GameData.doors[1][4][6] = 0;
				GameData.doors[2][0][6] = 0;
				GameData.doors[2][1][6] = 0;
				GameData.doors[2][2][6] = 0;
				GameData.doors[3][0][6] = 0;
				GameData.doors[3][3][6] = 0;
				GameData.doors[4][1][6] = 0;
				GameData.doors[9][1][6] = 0;
				GameData.doors[13][1][6] = 0;
				GameData.doors[14][1][6] = 0;
				for (int i = 0; i < GameData.objects.length; i++) {
					for (int j = 0; j < GameData.objects[i].length; j++) {
						if (GameData.objects[i][j][3] == 0) {
							GameData.objects[i][j][3] = 1;
						}
					}
				}
				// These four objects stay unavailable until enterRoom enables them at chapters 17,
				// 18, 19 and 21.
				GameData.objects[3][0][3] = 0;
				GameData.objects[5][1][3] = 0;
				GameData.objects[8][1][3] = 0;
				GameData.objects[11][1][3] = 0;
				for (int i = 1; i < GameData.rooms.length; i++) {
					GameData.rooms[i][1] = 0;
				}
				GameData.rooms[3][1] = 1;
				// Chapters 1, 9, 12, 14 and 15 get their one-time entry dialogs again.
				GameData.chapters[1][2] = 41;
				GameData.chapters[9][2] = 35;
				GameData.chapters[12][2] = 37;
				GameData.chapters[14][2] = 38;
				GameData.chapters[15][2] = 39;
				clearKeys();
				// With taskMode the game opens on dialog 44 in chain state 25. returnState 1 is
				// where the chain ends.
				if (taskMode) {
					showDialog((byte) 44);
					state = 25;
					returnState = 1;
					break;
				}
				returnState = 1;
				state = 1;
				break;
			case 100:
				// Without taskMode every door from room 1 up is opened. Door 3 of room 3 stays
				// closed in both cases.
				if (!taskMode) {
					for (int i = 1; i < GameData.doors.length; i++) {
						for (int j = 0; j < GameData.doors[i].length; j++) {
							GameData.doors[i][j][6] = 1;
						}
					}
				}
				GameData.doors[3][3][6] = 0;
				break;
			default:
				break;
		}
	}

	private void selectMenuItem() {
		switch (menuIndex) {
			// Entry 0 goes to the mode menu, 1 resumes the game, 2 loads the save, 3 opens sound
			// settings with the current setting selected, 4 and 5 open the tabbed help and about
			// pages, and 6 asks to exit.
			case 0:
				optionCursor = 0;
				introOffsets[0] = 0;
				introOffsets[1] = 0;
				introFinished = false;
				setScreen((byte) 11);
				break;
			case 1:
				clearKeys();
				// Resuming needs a game to have been shown since the last game ended.
				if (menuOpened) {
					setScreen((byte) 5);
				}
				break;
			case 2:
				if (hasSaveData) {
					Resources.stopMusic();
					loadProgress = 0;
					fromSave = true;
					setScreen((byte) 2);
					introIndex = 0;
					introDone = false;
				}
				break;
			case 3:
				introOffsets[0] = 0;
				introOffsets[1] = 0;
				introFinished = false;
				soundCursor = (byte) (Resources.soundEnabled ? 0 : 1);
				setScreen((byte) 9);
				break;
			case 4:
				Resources.stopMusic();
				textScroll = 0;
				listSel = 0;
				setScreen((byte) 8);
				break;
			case 5:
				Resources.stopMusic();
				textScroll = 0;
				listSel = 0;
				setScreen((byte) 10);
				break;
			case 6:
				setScreen((byte) 7);
				break;
			default:
				break;
		}
	}

	/**
	 * Opens, in every room, each door whose group id (column 0) equals any of the three values.
	 */
	void openDoors(byte first, byte second, byte third) {
		for (int i = 0; i < GameData.doors.length; i++) {
			for (int j = 0; j < GameData.doors[i].length; j++) {
				if (GameData.doors[i][j][0] == first || GameData.doors[i][j][0] == second || GameData.doors[i][j][0] == third) {
					GameData.doors[i][j][6] = 1;
				}
			}
		}
	}

	public void paint(Graphics graphics) {
		try {
			frameCounter++;
			// Wrapping at 1024 keeps the modulo blinks steady, since 1024 is a multiple of 2, 4
			// and 8.
			if (frameCounter > 1024) {
				frameCounter = 1;
			}
			clearScreen(graphics);
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// The DirectGraphics wrapper is fetched again only when paint receives a different
			// Graphics object.
			if (bufGraphics != graphics) {
				bufGraphics = graphics;
				directGraphics = DirectUtils.getDirectGraphics(graphics);
			}
			switch (getScreen()) {
				case 2:
					paintLoading(graphics);
					break;
				case 3:
					paintSplash(graphics);
					break;
				case 4:
					paintMenu(graphics);
					break;
				case 5:
					paintGame(graphics);
					break;
				case 7:
					{
						graphics.drawImage(bgFull, 0, 0, 20);
						directGraphics.drawImage(bgLeft, 88, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
						graphics.setColor(16763904);
						graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", 88, 86, Graphics.TOP | Graphics.HCENTER);
						graphics.setColor(11442769);
						graphics.drawString("\u662f", 5, 190, 20);
						graphics.drawString("\u5426", 159, 190, 20);
						break;
					}
				case 8:
					paintHelp(graphics);
					break;
				case 9:
					paintOptions(graphics, false);
					break;
				case 10:
					paintAbout(graphics);
					break;
				case 11:
					paintOptions(graphics, true);
					break;
				case 12:
					graphics.setColor(16763904);
					graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 88, 86, Graphics.TOP | Graphics.HCENTER);
					graphics.setColor(11442769);
					graphics.drawString("\u662f", 5, 190, 20);
					graphics.drawString("\u5426", 159, 190, 20);
					break;
				default:
					graphics.setColor(16777215);
					graphics.drawString(Resources.text(Resources.STR_PLEASE_WAIT), 88, 104, Graphics.TOP | Graphics.HCENTER);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// Runs after every frame, even a failed one, so a fresh press is seen by at most one
			// frame of painting.
			keysPressed = 0;
		}
	}

	// breaks text into '\n'-separated lines that fit the given pixel width
	private final String wrapText(String text, int width) {
		StringBuffer buffer = new StringBuffer();
		int end;
		for (int start = 0; start < text.length(); start = end, start++) {
			StringBuffer line = new StringBuffer();
			end = start;
			for (int i = start; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\n') {
					line.append(' ');
					end = i;
					break;
				}
				line.append(c);
				// Break points are punctuation, characters above 0x7f and the end of the text. At
				// each one the line is measured: characters below 0xff count as half, and the line
				// may hold (width - 10)/12 + 1 units. For width 130 that is 11 units, so 10 wide
				// characters plus 4 narrow ones (14 - 2 = 12) overflow and the line ends at the
				// previous break point.
				if (isPunctuation(c) || i == text.length() - 1 || c > '\u007f') {
					int narrow = 0;
					for (int j = 0; j < line.length(); j++) {
						if (line.charAt(j) < '\u00ff') {
							narrow++;
						}
					}
					if (line.length() - (narrow >> 1) > (width - 10) / 12 + 1) {
						// When no earlier break point fits, the line breaks at the current
						// character.
						if (end == start) {
							end = i;
						}
						break;
					}
					end = i;
				}
			}
			// The line is cut back to the last accepted break, and the next line starts right
			// after it.
			line.setLength(end - start + 1);
			line.append('\n');
			buffer.append(line.toString());
		}
		return buffer.toString();
	}

	public static final String getLine(String text, int index) {
		StringBuffer buffer = new StringBuffer();
		if (text != null) {
			try {
				StringBuffer source = new StringBuffer(text);
				int line = 0;
				// Counts newlines to find the requested line and stops at the first character of
				// the line after it; an index past the end gives an empty string.
				for (int i = 0; i < source.length(); i++) {
					char c = source.charAt(i);
					if (c == '\n') {
						line++;
					} else {
						if (index == line) {
							buffer.append(c);
						}
						if (index == line - 1) {
							break;
						}
					}
				}
			} catch (Exception e) {}
		}
		return buffer.toString();
	}

	public final void clearKeys() {
		keysPressed = 0;
		keysHeld = 0;
	}

	public void run() {
		Thread current = Thread.currentThread();
		// Paces frames at 90 ms. Example: a frame that takes 30 ms is followed by a 60 ms wait; a
		// frame of 90 ms or more only yields. The loop ends once stop or start changes the thread
		// field.
		while (current == thread) {
			try {
				long startTime = System.currentTimeMillis();
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
				frameTime = System.currentTimeMillis() - startTime;
				if (frameTime < 90L) {
					synchronized (this) {
						// wait releases this object's monitor while sleeping, so synchronized
						// methods such as enterRoom can run meanwhile.
						wait(90L - frameTime);
						continue;
					}
				}
				Thread.yield();
			} catch (Exception e) {}
		}
	}

	public final void setScreen(byte screen) {
		this.screen = screen;
		// Showing the game screen arms the menu's continue entry.
		if (this.screen == 5) {
			menuOpened = true;
		}
	}

	/**
	 * Opens a scripted dialog from its first line and remembers the current state, so a caller
	 * that then sets a chain state keeps the earlier state in returnState.
	 */
	void showDialog(byte id) {
		this.dialogId = id;
		textScroll = 0;
		textPos = 0;
		dialogMode = 1;
		returnState = state;
		state = 2;
	}

	void showHint(byte id) {
		// Hints that are empty after trimming are not shown at all.
		if (GameData.hints[id].trim().equals("")) {
			return;
		}
		this.hintId = id;
		textScroll = 0;
		textPos = 0;
		dialogMode = 2;
		returnState = state;
		state = 2;
	}

	void showItem(String title, String text) {
		this.dialogTitle = title;
		this.dialogText = text;
		dialogMode = 0;
		returnState = state;
		state = 2;
	}

	/**
	 * Restarts only the players that hideNotify stopped, and only while sound is enabled.
	 */
	protected void showNotify() {
		try {
			if (Resources.soundEnabled) {
				for (int i = 0; i < 3; i++) {
					if (musicPaused[i]) {
						Resources.players[i].start();
						musicPaused[i] = false;
					}
				}
				return;
			}
		} catch (Exception e) {}
	}

	void openMap(byte room, byte mode) {
		// Centres the hand on the room rectangle: a room at x 20 with width 30 gives cursorX 35.
		// The target marker is centred the same way on targetRoom.
		cursorX = GameData.rooms[room][2] + (GameData.rooms[room][4] >> 1);
		cursorY = GameData.rooms[room][3] + (GameData.rooms[room][5] >> 1);
		markX = GameData.rooms[targetRoom][2] + (GameData.rooms[targetRoom][4] >> 1);
		markY = GameData.rooms[targetRoom][3] + (GameData.rooms[targetRoom][5] >> 1);
		mapMode = mode;
		floor = (byte) GameData.rooms[room][0];
		lastFloor = floor;
		state = 13;
	}

	public synchronized void stop() {
		thread = null;
	}

	private final int countLines(String text) {
		// Counts newlines; wrapText ends every line with one, so this is the line count, and empty
		// text gives 0.
		StringBuffer buffer = new StringBuffer(text);
		int count = 0;
		for (int i = 0; i < buffer.length(); i++) {
			if (buffer.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}
}
