/*
 * Runs one tile-map level as static state: it loads the level in stages, advances actors and
 * scripted actions each tick, and draws the scene with the HUD. Loading is incremental, because
 * each runInitStep call does the work for the current initStep and moves it forward until
 * levelLoaded is set; init must run first so hudHeight and the marker arrays exist. During play,
 * updateState advances actors, fires trigger rectangles into ScriptAction chains (spawnFromData →
 * dispatchAction → pendingActions → activeActions → finishAction) and returns a result code to the
 * caller. drawScene then paints the map through a wrapping tile buffer and draws the sprites
 * collected by addDrawSprite, then the effects and HUD. clearLevel and saveGame release everything
 * that loading created.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game  implements Tickable 
{
	/**
	 * Incremented during map loading for each mob whose translated type is special, 10 or 25.
	 */
	public static int eventCount;
	/**
	 * Value that updateState returns when an overlay message is dismissed; 28 or 18 also set
	 * quitRequested.
	 */
	private static int menuAction;
	public static boolean quitRequested;
	public static boolean pauseRequested;

	/**
	 * Overlay message flags: [0] means any key or timer 0 dismisses it, [1] means only specific
	 * keys do, and [2] marks a message that has just closed so the next tick re-centres the camera
	 * and shows any queued message.
	 */
	private static boolean[] menuFlags;
	private static String currentMessage;
	private static String secondaryMessage;
	/**
	 * Tile images indexed by the non-negative tile byte stored in baseTiles and overlayTiles.
	 */
	private static Screen[] tileSprites;

	/**
	 * Map size in 16-pixel tiles, read as unsigned bytes, so 0..255 each.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * World pixel of the top-left corner of the play area, kept inside the map by scrollCamera.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Tile columns and rows held in mapBuffer: the view's tile count plus one, or plus two when
	 * the view is not a multiple of 16, so a partly scrolled tile still fits.
	 */
	private static int viewTilesX;
	private static int viewTilesY;
	/**
	 * [0] holds the map height and [1] the map width, both in tiles.
	 */
	private static int[] mapSize;
	private static Sprite focusSprite;
	/**
	 * Target of a scripted camera pan (action code 4); centerCamera follows the focus sprite only
	 * while both are -1.
	 */
	public static int pendingTargetX;
	public static int pendingTargetY;
	/**
	 * Extra camera shift added to the focus target, animated by action code 26.
	 */
	public static int offsetX;
	public static int offsetY;

	/**
	 * Per-cell tile index and 3-bit flip code; a negative tile byte marks an empty cell that
	 * renderTiles skips.
	 */
	private static byte[][] baseTiles;
	private static byte[][] baseFlips;
	private static byte[][] overlayTiles;
	private static byte[][] overlayFlips;
	private static boolean hasOverlay;
	/**
	 * Collision grid of 8-pixel cells, two per map tile in each direction; a value of 1 blocks, 0
	 * blocks unless the caller allows unknown cells, and the high nibble 3 marks a solid cell.
	 */
	private static byte[][] collisionMap;
	private static int collisionRows;
	private static int collisionCols;

	public static boolean dialogueOpen;

	/**
	 * Spawn groups loaded by loadSpawnData: the id that starts each group, whether it repeats, the
	 * follow-up group ids, and its encoded action entries.
	 */
	private static int[] spawnIds;
	private static boolean[] spawnRepeat;
	private static int[][] spawnGroups;
	/**
	 * Actions dispatched during a tick wait in pendingActions and join activeActions at the start
	 * of the next action pass; finished ones are collected and removed after the pass, so
	 * activeActions is never resized while it is being walked.
	 */
	public static Vector activeActions;
	private static Vector finishedActions;
	private static Vector pendingActions;
	private static byte[][][] spawnData;
	/**
	 * Mobs advanced each play tick; once one reaches state 14 it goes into deadSprites and is
	 * removed at the start of the following tick.
	 */
	public static Vector deferredSprites;
	private static Vector deadSprites;
	/**
	 * Trigger rectangles in world pixels; objectState is 0 when untouched, 1 while its script runs
	 * and 2 once the script has finished.
	 */
	private static int objectCount;
	private static int[] objectX;
	private static int[] objectY;
	private static int[] objectW;
	private static int[] objectH;
	private static int[] objectState;
	private static int[] objectType;
	public static int[][] objectParams;
	public static boolean timerActive;
	/**
	 * 0 counts timerValue up to maxTimer, 1 counts it down to 0, and -1 is idle; drawScene draws
	 * bands timerValue >> 8 pixels high.
	 */
	private static int timerMode;
	private static int timerValue;
	public static int maxTimer;
	public static int timerStep;
	/**
	 * When set, scrollCamera also clamps the camera to minX..maxX and minY..maxY.
	 */
	public static boolean boundsEnabled;
	public static int minY;
	public static int minX;
	public static int maxX;
	public static int maxY;
	/**
	 * Pixels moved per call by moveCameraX and moveCameraY during a scripted pan.
	 */
	public static int scrollSpeed;

	private static String[] menuLabels;

	public static Player player;
	/**
	 * Actor counts from the level file; actorList has 50 spare slots for actors added later by
	 * spawnActor, and actors is indexed by Mob.index with the player at 0.
	 */
	private static int totalActors;
	private static int fixedActorCount;
	private static int movingActorCount;
	private static int triggerCount;
	private static Sprite[] fixedActors;
	private static Sprite[] actorList;
	private static Sprite[] triggerActors;
	public static Mob[] actors;
	public static Sprite hudSprite;

	private static int viewWidth;
	private static int viewHeight;
	static int level;
	private static int maxLevel;
	private static boolean suppressTriggers;
	public static boolean levelComplete;

	public static Screen bossBarFrame;
	public static Screen bossBarFill;
	private static Screen logoImage;
	public static boolean levelLoaded;
	/**
	 * Loading progress driven by runInitStep: 0, 5, 10 to 60 in tens, 70, 80, 85, 90 and 100, then
	 * finished.
	 */
	public static int initStep;

	/**
	 * Ring buffer of rendered tiles: map cell (col, row) is always drawn at (col % viewTilesX, row
	 * % viewTilesY) in tiles, so scrolling repaints only the new edge.
	 */
	public static Image mapBuffer;
	private static Graphics mapGraphics;
	/**
	 * Tile range currently painted in mapBuffer; drawMapRegion compares it with the camera's range
	 * to find which columns and rows to repaint.
	 */
	private static int bufferLeftTile;
	private static int bufferTopTile;
	private static int bufferWidth;
	private static int bufferHeight;
	private static int bufferRightTile;
	private static int bufferBottomTile;
	/**
	 * Forces drawMapRegion to clear and repaint the whole buffer on its next call.
	 */
	private static boolean redrawAll;

	public static int bossBarWidth;
	public static int bossBarHeight;
	public static int hudPadX;
	public static int hudPadY;
	private static int startTileX;
	private static int startTileY;
	private static boolean hudDirty;

	public static int currentMessageId;
	public static int pendingMessageId;

	/**
	 * Ten reusable projectile mobs created at load; activateActor takes the first inactive one.
	 */
	private static Vector shotPool;
	public static Vector interactables;
	private static Vector decorActors;
	/**
	 * Mobs created by spawnWave, advanced in updateState until they reach state 14.
	 */
	public static Vector spawnQueue;
	/**
	 * In follow mode, scrollCamera clamps only the axes that moved, and centerCamera freezes an
	 * axis whose bounds are narrower than the view.
	 */
	public static boolean cameraFollows;

	public static StatTable stats;
	public static int[] statValues;
	public static byte[] statFlags;

	public static int pauseTimer;
	private static int slotCount;
	public static Screen[] iconImages;
	private static Screen cooldownBg;
	private static Screen selectionFrame;
	/**
	 * Stat slot id shown in each HUD slot, also compared with player.equipped for the selection
	 * frame.
	 */
	private static int[] slotItems;
	private static int slotStartX;
	private static int slotY;
	public static boolean bossLevel;
	public static boolean minimapMode;
	/**
	 * Actor indices marked on the minimap view, -1 for unused; at most six are shown.
	 */
	public static int[] mapMarkers;
	/**
	 * Up to six visible windows, four ints each, filled by drawScene in minimap mode and tested by
	 * drawSprites.
	 */
	private static int[] visibleRects;
	private static int[] viewRect;
	private static int[] viewBounds;
	private static int visibleCount;
	public static Mob bossActor;
	public static boolean bossAlive;
	private static Sprite minimapSprite;
	/**
	 * Cycles 0..5; each spawnWave stamps it on its mobs and then advances it.
	 */
	private static int spawnRotation = 0;
	public static int fadeStep;
	private static int fadeMax;
	private static String[] statNames;
	public static byte[] statMaxLevels;
	/**
	 * Actor templates indexed by translateCode: [0] type key, [1] variant key, then the parameter
	 * shorts that spawnActor reads by position.
	 */
	private static short[][] actorTemplates;
	private static int slotWidth;
	private static int slotHeight;
	/**
	 * Level stream kept open across the loadMapPart stages 10 to 50 and closed at stage 50.
	 */
	private static DataInputStream dataStream;

	/**
	 * Resets per-game state; it must run before runInitStep, whose first stage uses hudHeight to
	 * size the view and writes into viewBounds and mapMarkers.
	 */
	public static void init()
	{
		hudHeight = 20;
		pendingTargetX = -1;
		pendingTargetY = -1;
		offsetX = 0;
		offsetY = 0;
		dialogueOpen = false;
		timerActive = false;
		timerMode = -1;
		timerValue = -1;

		maxTimer = 0;
		timerStep = 0;
		boundsEnabled = false;
		scrollSpeed = 4;
		level = 1;
		maxLevel = 0;
		suppressTriggers = false;
		levelComplete = false;
		levelLoaded = false;
		startTileX = 0;
		startTileY = 0;
		cameraFollows = false;
		minimapMode = false;
		mapMarkers = new int[10];
		visibleRects = new int[24];
		viewRect = new int[6];
		viewBounds = new int[4];
		bossActor = null;
		bossAlive = false;
		minimapSprite = null;
		fadeStep = 0;
		fadeMax = 20;
		bossLevel = false;
	}

	/**
	 * Maps a raw type and variant code from level data to a template slot 0..26; code 13 picks
	 * slot 1 for variant 0 and 2 otherwise, codes 2 and 35 share slot 18, and unknown codes give
	 * -1.
	 */
	public static int translateCode(int code, int variant)
	{
		switch(code)
		{
			case 0:  return 13;
			case 5:  return 12;
			case 2:   return 18;
			case 13: return variant == 0 ? 1 : 2;
			case 14: return 7;
			case 12:  return 0;
			case 8:  return 15;
			case 15: return 3;
			case 16: return 4;
			case 17: return 14;
			case 24: return 26;
			case 25: return 5;
			case 26: return 6;
			case 30: return 16;
			case 34: return 17;
			case 28: return 25;
			case 31: return 19;
			case 32: return 20;
			case 33: return 22;
			case 29: return 21;
			case 35: return 18;
			case 37: return 23;
			case 38: return 24;
			case 39: return 8;
			case 40: return 9;
			case 27: return 10;
		}
		return -1;
	}

	/**
	 * Performs one loading stage per call, chosen by initStep, then flushes keys and refreshes the
	 * screen so progress can be shown between calls; param is the 1-based level number.
	 */
	private static void runInitStep(int param)
	{
		if (initStep == 0)
		{
			Screen.stopSound();
			playSound(184549912);
			// Load the ten slot icon images
			iconImages = new Screen[10];
			for (int idx = 0; idx < 10; idx++)
			{
				iconImages[idx] = new Screen(Screen.loadImage(idx + 33554817));
			}
			Screen.tempImages = null;
			Screen.refresh();
			viewWidth = Screen.screenWidth;
			viewHeight = Screen.screenHeight - hudHeight;
			viewBounds[0] = 0;
			viewBounds[1] = hudHeight;
			viewBounds[2] = viewWidth;
			viewBounds[3] = viewHeight;
			initStep = 5;
			// Example: viewWidth 176 gives 11 + 1 = 12 columns, and viewWidth 170 gives 10 + 2 =
			// 12.
			viewTilesX = viewWidth / 16 + (((viewWidth % 16) == 0) ? 1 : 2);
			viewTilesY = viewHeight / 16 + (((viewHeight % 16) == 0) ? 1 : 2);

			// The buffer is created only once and is reused by later levels.
			if (mapBuffer == null)
			{
				mapBuffer = Image.createImage(viewTilesX << 4, viewTilesY << 4);
				bufferWidth = mapBuffer.getWidth();
				bufferHeight = mapBuffer.getHeight();
				mapGraphics = mapBuffer.getGraphics();
			}
		} else
		if (initStep < 10)
		{
			initStep = 10;
			interactables = new Vector();
			for (int idx = 0; idx < mapMarkers.length; idx++)
			{
				mapMarkers[idx] = -1;
			}
		} else
		if (initStep < 70)
		{
			// Each call runs the loadMapPart stage for the current initStep; stage 50 moves
			// initStep to 70.
			eventCount = 0;
			loadMapPart(param - 1);
		} else
		if (initStep < 80)
		{
			// Mode 1 and 2 load different tile id lists and mode 3 uses list id 0; any other mode
			// leaves tileSprites unchanged.
			int mode = LevelData.loadModes[param - 1];
			if (mode == 1)
			{
				loadTileImages(623182259);
			} else
			if (mode == 2)
			{
				loadTileImages(623182260);
			} else
			if (mode == 3)
			{
				loadTileImages(0);
			}
			Screen.flushKeys();
			Screen.refresh();
			initStep = 80;
		} else
		if (initStep < 85)
		{
			// A param of -1 switches the level into minimap mode.
			if (param == -1)
			{
				minimapMode = true;
			} else
			{
				minimapMode = false;
			}
			loadSpawnData(param - 1);
			initStep = 85;
		} else
		if (initStep < 90)
		{
			if (player == null)
			{
				player = new Player();
			}
			// Levels 4 and up count as boss levels; they, and a loaded type-10 boss, prepare the
			// particle pool used by the death effects.
			bossLevel = param >= 4;
			if ((bossActor != null && bossActor.type == 10) || bossLevel)
			{
				Particles.initPool();
				Particles.reset();
			}
			// Slot 0 of actors was cleared in stage 40 and is reserved for the player.
			actors[0] = player;
			if (minimapMode)
			{
				Screen.loadSpriteSheet(2, 0);
				minimapSprite = new Sprite(2, 0);
				minimapSprite.setPos(95, 95);
				minimapSprite.setAnim(0, false);
				minimapSprite.visible = false;
			}
			Screen.loadSpriteSheet(5, 0);
			Screen.loadSpriteSheet(1, 0);
			new Sprite(5, 0);
			hudSprite = new Sprite(1, 0);
			shotPool = new Vector();
			decorActors = new Vector();
			spawnQueue = new Vector();
			// The player is appended after the level's moving actors, then ten projectile mobs
			// follow it in both actorList and actors and start inactive.
			actorList[movingActorCount++] = player;

			int idx = movingActorCount + objectCount;
			for (int k = 0; k < 10; k++)
			{
				actors[idx] = new Mob(5, 0);
				actorList[movingActorCount] = actors[idx];
				shotPool.addElement(actors[idx]);
				actors[idx].active = false;
				movingActorCount++;
				idx++;
			}

			// Fixed-point copies of the start position with 8 fractional bits.
			player.fixX = startTileX << 8;
			player.fixY = startTileY << 8;
			player.setPos(startTileX, startTileY);
			// Draw list capacity matches actorList, including its 50 spare slots.
			drawList = new Sprite[movingActorCount + 50];
			drawCount = 0;
			drawListDirty = false;
			initStep = 90;
		} else
		if (initStep < 100)
		{
			if (!Screen.assetsLoaded)
			{
				Screen.loadAssets();
			}
			logoImage = new Screen(Screen.loadImage(33554809));
			cooldownBg = new Screen(Screen.loadImage(33554805));
			selectionFrame = new Screen(Screen.loadImage(33554828));
			// Three HUD slots normally and four on boss levels; example: screen 240, slot width 30
			// and 3 slots give slotStartX = (240 - 90 - 4) / 2 = 73.
			slotCount = 4 - (bossLevel ? 0 : 1);
			slotWidth = Screen.slotIcons[0][0].getWidth();
			slotHeight = Screen.slotIcons[0][0].getHeight();
			slotStartX = (Screen.screenWidth - slotWidth * slotCount - 2 * (slotCount - 1)) / 2;
			slotY = Screen.screenHeight - (slotHeight + 3);
			slotItems = new int[4];
			slotItems[0] = 2;
			slotItems[1] = 3;
			slotItems[2] = 4;
			slotItems[3] = 5;
			activeActions = new Vector();
			finishedActions = new Vector();
			pendingActions = new Vector();
			deferredSprites = new Vector();
			deadSprites = new Vector();
			menuFlags = new boolean[3];
			menuLabels = new String[5];
			menuLabels[0] = Screen.getText(570360226);
			menuLabels[1] = Screen.getText(570360278);
			menuLabels[2] = Screen.getText(570360275);
			menuLabels[3] = Screen.getText(570360338);
			menuLabels[4] = Screen.getText(570360295);
			statNames = new String[6];
			for (int idx = 0; idx < 6; idx++)
			{
				statNames[idx] = Screen.getText(idx + 570360212);
			}
			// The first five stats cap at level 3 and the sixth at 2.
			statMaxLevels = new byte[6];
			for (int idx = 0; idx < 5; idx++)
			{
				statMaxLevels[idx] = 3;
			}
			statMaxLevels[5] = 2;
			stats = new StatTable((byte) 6, statNames, statMaxLevels);
			StatTable.rows = LevelData.statRows;
			statValues = new int[6];
			statFlags = new byte[6];
			loadStatsDefault();
			suppressTriggers = false;
			levelComplete = false;
			timerActive = false;
			boundsEnabled = false;
			offsetX = 0;
			offsetY = 0;
			cameraFollows = false;
			initStep = 100;

			// Saved score and stat levels are read from record storage unless screenFlags[2] is
			// set.
			if (!Screen.screenFlags[2])
			{
				loadPlayerStats();
			}
			setFocus(player);
			// Centres the camera on the player using the same formula as centerCamera, so the
			// first play tick does not jump.
			int nx = focusSprite.posX - viewWidth / 2;
			int ny = focusSprite.posY - (viewHeight - hudHeight) / 2;
			scrollCamera(nx - cameraX, ny - cameraY);
		} else
		{
			// Final stage: the full-buffer repaint and HUD redraw are requested, and the draw list
			// is emptied.
			redrawAll = true;
			levelLoaded = true;
			hudDirty = true;
			resetDrawList();
			Screen.bgImage = null;
		}
		Screen.flushKeys();
		Screen.refresh();
	}

	/**
	 * Loads one tile image per id in the list; tile byte n selects tileSprites[n].
	 */
	private static void loadTileImages(int id)
	{
		int[] ids = Screen.getIdList(id);
		tileSprites = new Screen[ids.length];
		for (int idx = 0; idx < tileSprites.length; idx++)
		{
			tileSprites[idx] = new Screen(Screen.loadImage(ids[idx]), 5);
		}
	}

	/**
	 * Reads one section of the level stream per call, chosen by initStep, and advances initStep by
	 * 10. On an IOException it prints the error and leaves initStep unchanged, so the next call
	 * retries the same stage on the already-advanced stream.
	 */
	private static void loadMapPart(int index)
	{
		try
		{
			switch (initStep)
			{
				case 10:
				{
					dataStream = Screen.openStream(Screen.getIdList(623182269)[index]);
					byte count = dataStream.readByte();
					// Each record is a parameter count, type key, variant key and the parameter
					// shorts; a slot stores [type, variant, params...] and is filled only if it is
					// still empty.
					actorTemplates = new short[27][];
					for (int idx = 0; idx < count; idx++)
					{
						byte paramCount = dataStream.readByte();
						short typeKey = dataStream.readShort();
						short variantKey = dataStream.readShort();
						int templateIndex = translateCode(typeKey, variantKey);
						if (templateIndex == -1)
						{
							System.out.println("stop here");
						}
						if (actorTemplates[templateIndex] == null)
						{
							actorTemplates[templateIndex] = new short[paramCount + 2];
							actorTemplates[templateIndex][0] = typeKey;
							actorTemplates[templateIndex][1] = variantKey;
							for (int p = 0; p < paramCount; p++)
							{
								actorTemplates[templateIndex][p + 2] = dataStream.readShort();
							}
						}
					}

					initStep += 10;
					return;
				}

				case 20:
				{
					mapSize = new int[2];
					mapHeight = dataStream.readByte() & 0xff;
					mapWidth = dataStream.readByte() & 0xff;
					mapSize[0] = mapHeight;
					mapSize[1] = mapWidth;
					baseTiles = new byte[mapHeight][mapWidth];
					baseFlips = new byte[mapHeight][mapWidth];
					for (int row = 0; row < mapHeight; row++)
					{
						for (int col = 0; col < mapWidth; col++)
						{
							// Low 12 bits give the tile and bits 12..14 the flip; example: raw
							// 0x2005 gives tile 5 and flip 2, and the byte cast keeps only the low
							// 8 bits of the tile.
							short raw = dataStream.readShort();
							baseTiles[row][col] = (byte)(raw & 0xfff);
							baseFlips[row][col] = (byte)(raw >> 12 & 7);
						}
					}

					// Two bytes are read and ignored; the overlay layer is read with the base
					// layer's dimensions.
					dataStream.readByte();
					dataStream.readByte();
					hasOverlay = true;
					overlayTiles = new byte[mapHeight][mapWidth];
					overlayFlips = new byte[mapHeight][mapWidth];
					for (int row = 0; row < mapHeight; row++)
					{
						for (int col = 0; col < mapWidth; col++)
						{
							short raw = dataStream.readShort();
							overlayTiles[row][col] = (byte)(raw & 0xfff);
							overlayFlips[row][col] = (byte)(raw >> 12 & 7);
						}
					}

					// The collision grid has its own unsigned-byte dimensions, normally twice the
					// map's.
					collisionRows = dataStream.readByte() & 0xff;
					collisionCols = dataStream.readByte() & 0xff;
					collisionMap = new byte[collisionRows][collisionCols];
					for (int row = 0; row < collisionRows; row++)
					{
						for (int col = 0; col < collisionCols; col++)
						{
							collisionMap[row][col] = dataStream.readByte();
						}
					}

					initStep += 10;
					return;
				}
				
				case 30:
				{
					// Records are split by position: the first fixedActorCount are fixed, the next
					// movingActorCount are moving and the rest are triggers.
					fixedActorCount = dataStream.readShort();
					movingActorCount = dataStream.readShort();
					triggerCount = dataStream.readShort();
					totalActors = fixedActorCount + movingActorCount + triggerCount;
					fixedActors = new Sprite[fixedActorCount];
					actorList = new Sprite[movingActorCount + 50];
					triggerActors = new Sprite[triggerCount];
					// Room for the player in slot 0, every level record, and the ten projectile
					// mobs.
					actors = new Mob[totalActors + 10 + 1];
					Mob[] mobs = new Mob[totalActors];
					int mobIdx = 0;
					int fixedIdx = 0;
					int triggerIdx = 0;
					int listIdx = 0;
					objectCount = 0;
					for(int idx = 0; idx < totalActors; idx++)
					{
						// Kind 0 is a plain sprite and kind 1 a mob with a behaviour script; kind
						// 2 only reserves a mob index, and other kinds carry no data and are
						// skipped.
						byte kind = dataStream.readByte();
						if(kind != 0 && kind != 1)
						{
							if(kind == 2)
							{
								mobs[mobIdx] = null;
								mobIdx++;
							}
							continue;
						}
						short posX = dataStream.readShort();
						short posY = dataStream.readShort();
						byte typeA = dataStream.readByte();
						byte typeB = dataStream.readByte();
						byte typeC = dataStream.readByte();
						byte typeD = dataStream.readByte();
						Screen.loadSpriteSheet(typeA, typeC);
						Sprite sprite;
						if(kind == 1)
						{
							mobs[mobIdx] = new Mob(typeA, typeC);
							sprite = mobs[mobIdx];
							sprite.mobile = true;
						} else
						{
							sprite = new Sprite(typeA, typeC);
							sprite.active = true;
						}
						sprite.setPos(posX, posY);
						if(idx < fixedActorCount)
						{
							fixedActors[fixedIdx++] = sprite;
						} else
						if(idx < fixedActorCount + movingActorCount)
						{
							actorList[listIdx++] = sprite;
						} else
						{
							triggerActors[triggerIdx++] = sprite;
						}
						sprite.setState(typeB, true, typeD);
						if(kind == 1)
						{
							// The length byte counts two-byte units, so a value of 5 reads 10
							// script bytes.
							byte[] script = new byte[(dataStream.readByte() & 0xff) << 1];
							dataStream.read(script, 0, script.length);
							ScreenShake.loadBehavior(mobs[mobIdx], script);
							byte extraCount = dataStream.readByte();
							if(extraCount != 0)
							{
								mobs[mobIdx].extraIds = new int[extraCount];
								for(int e2 = 0; e2 < extraCount; e2++)
								{
									mobs[mobIdx].extraIds[e2] = dataStream.readShort();
								}
							}
							mobIdx++;
							int typeId = translateCode(typeA, typeC);
							if(Mob.isSpecialType(typeId) || typeId == 10 || typeId == 25)
							{
								eventCount++;
							}
						} else
						{
							mobs[mobIdx] = null;
							mobIdx++;
						}
					}

					// Mobs are shifted up by one so actors[0] stays free for the player; each mob
					// learns its index, and types 19 and 22 are listed as interactables.
					for (int idx = 0; idx < mobs.length; idx++)
					{
						actors[idx + 1] = mobs[idx];
						if (actors[idx + 1] != null)
						{
							actors[idx + 1].index = idx + 1;
							int typeCode = actors[idx + 1].type;
							if (typeCode == 19 || typeCode == 22)
							{
								interactables.addElement(actors[idx + 1]);
							}
						}
					}

					initStep += 10;
					return;
				}

				case 40:
					actors[0] = null;
					startTileX = dataStream.readShort();
					startTileY = dataStream.readShort();
					// Trigger rectangles are read as type, x, y, width, height and a
					// count-prefixed list of parameter shorts.
					objectX = new int[objectCount = dataStream.readShort()];
					objectY = new int[objectCount];
					objectW = new int[objectCount];
					objectH = new int[objectCount];
					objectType = new int[objectCount];
					objectParams = new int[objectCount][];
					objectState = new int[objectCount];
					for (int idx = 0; idx < objectCount; idx++)
					{
						objectType[idx] = dataStream.readShort();
						objectX[idx] = dataStream.readShort();
						objectY[idx] = dataStream.readShort();
						objectW[idx] = dataStream.readShort();
						objectH[idx] = dataStream.readShort();
						byte paramCount = dataStream.readByte();
						objectParams[idx] = new int[paramCount];
						for (int p = 0; p < paramCount; p++)
						{
							objectParams[idx][p] = dataStream.readShort();
						}

					}

					// The file's moving count includes the objects, so they are subtracted here.
					movingActorCount -= objectCount;
					initStep += 10;
					return;

				// The stream is finished, so loading skips ahead to the tile stage at 70.
				case 50:
					dataStream.close();
					dataStream = null;
					initStep = 70;
					break;

				default:
					return;
			}
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.out.println("initMapDataLvl Error");
			return;
		}
	}

	/**
	 * Releases all level state. It expects the vectors created during loading to exist, so it
	 * belongs after stage 85 and 90 have run; the player is left out of the release loop and only
	 * dropped by reference.
	 */
	public static void clearLevel()
	{
		ScreenShake.active = false;
		shotPool.removeAllElements();
		shotPool = null;
		decorActors.removeAllElements();
		decorActors = null;
		interactables.removeAllElements();
		interactables = null;
		focusSprite = null;
		if (fixedActors != null)
		{
			for (int idx = 0; idx < fixedActors.length; idx++)
			{
				if (fixedActors[idx] != null)
				{
					fixedActors[idx].release();
				}
			}

		}
		if (actorList != null)
		{
			for (int idx = 0; idx < actorList.length; idx++)
			{
				if (actorList[idx] != null && actorList[idx] != player)
				{
					actorList[idx].release();
				}
			}

		}
		if (triggerActors != null)
		{
			for (int idx = 0; idx < triggerActors.length; idx++)
			{
				if (triggerActors[idx] != null)
				{
					triggerActors[idx].release();
				}
			}

		}
		if (player != null)
		{
			player = null;
		}
		if (actors != null)
		{
			for (int idx = 0; idx < actors.length; idx++)
			{
				actors[idx] = null;
			}

		}
		fixedActors = null;
		actorList = null;
		triggerActors = null;
		actors = null;
		hudSprite = null;
		fixedActorCount = 0;
		movingActorCount = 0;
		triggerCount = 0;
		boundsEnabled = false;
		minY = 0;
		maxY = 0;
		maxX = 0;
		minX = 0;
		Screen.flushKeys();
		clearLists();
		activeActions = null;
		finishedActions = null;
		pendingActions = null;
		deferredSprites = null;
		deadSprites = null;
		spawnIds = null;
		spawnRepeat = null;
		spawnGroups = null;
		spawnData = null;
		// Clears these key bits so a key held at level end does not carry into the next screen.
		Screen.clearKey(64);
		Screen.clearKey(32);
		Screen.clearKey(256);
		Screen.clearKey(128);
		Screen.clearKey(0x1000000);
		tileSprites = null;
		baseTiles = null;
		baseFlips = null;
		overlayTiles = null;
		overlayFlips = null;
		collisionMap = null;
		mapHeight = 0;
		mapWidth = 0;
		currentMessage = null;
		secondaryMessage = null;
		quitRequested = false;
		logoImage = null;
		suppressTriggers = false;
		actorTemplates = null;
		bossActor = null;
		statValues = null;
		statFlags = null;
		Screen.refresh();
	}

	/**
	 * Switches Screen.screenState and sets up its softkeys and text. For state 100 it either runs
	 * one more loading stage and moves to 27, or shows a message whose dismissal returns 101 from
	 * updateState.
	 */
	public static void enterState(int state)
	{
		pauseRequested = false;
		int textW = 0;
		switch (state)
		{
			case 100:
				if (!levelLoaded)
				{
					runInitStep(level);
					state = 27;
				} else
				{
					currentMessage = menuLabels[2];
					menuAction = 101;
					levelLoaded = false;
					initStep = 0;
					menuFlags[0] = true;
					Screen.setTimer(0, 3000);
					Screen.setSoftkeys(1);
				}
				break;

			case 101:
				Screen.clearTexts();
				Screen.setSoftkeys(0);
				if (dialogueOpen)
				{
					Screen.setSoftkeys(9);
				} else
				{
					Screen.setSoftkeys(24);
				}
				break;

			case 102:
				currentMessage = menuLabels[1];
				secondaryMessage = menuLabels[4];
				Screen.setSoftkeys(3);
				break;

			case 103:
				Screen.setSoftkeys(1);
				textW = Screen.textWidth(Screen.menuFont, menuLabels[0]);
				Screen.drawMenuText(menuLabels[0], null, Screen.menuFont, 0, Screen.screenHeight >>> 1, Screen.screenWidth, textW, 1);
				break;

			case 105:
			{
				Screen.setSoftkeys(1);
				String text = Screen.getText(570360337);
				Screen.clearTexts();
				int textY = Screen.menuTop + 10;
				int textWidth = Screen.screenWidth - 40;
				int textHeight = (Screen.screenHeight - Screen.menuTop - Screen.cursorSprite.getHeight()) - 20;
				Screen.drawWrappedText(text, Screen.hudFont, 20, textY, textWidth, textHeight);
				break;
			}
		}
		// Shared message display: state 102 draws its two messages in drawScene instead, and state
		// 105 returns before drawing. State 100 arms key-only dismissal, other states arm any-key
		// dismissal.
		if (currentMessage != null)
		{
			if (state != 102)
			{
				if (state == 105)
				{
					return;
				}
				if (state != 100)
				{
					Screen.setSoftkeys(0);
				}
				textW = Screen.textWidth(Screen.menuFont, currentMessage);
				Screen.drawMenuText(currentMessage, null, Screen.menuFont, 0, Screen.screenHeight >>> 1, Screen.screenWidth, textW, 1);
			}
			if (state == 100)
			{
				menuFlags[1] = true;
			} else
			{
				menuFlags[0] = true;
			}
		}
		Screen.screenState = state;
	}

	/**
	 * Negative ids are ignored; otherwise the current sound stops first so only one plays at a
	 * time.
	 */
	public static void playSound(int id)
	{
		if (id >= 0)
		{
			Screen.stopSound();
			Screen.playSound(id, false);
		}
	}

	/**
	 * Moves the camera by a delta, then clamps it to the script bounds when enabled and then to
	 * the map edges. Example: a 40-tile map is 640 px, so with viewWidth 240 cameraX ends within
	 * 0..400.
	 */
	public static void scrollCamera(int dx, int dy)
	{
		cameraX += dx;
		cameraY += dy;
		if (boundsEnabled)
		{
			if (!cameraFollows || dx != 0)
			{
				if (cameraX < minX && ((cameraFollows && (dx + cameraX) > minX) || !cameraFollows))
				{
					cameraX = minX;
				} else
				if ((cameraX + viewWidth) > maxX && !cameraFollows)
				{
					cameraX = maxX - viewWidth;
				}
			}
			if (!cameraFollows || dy != 0)
			{
				if (cameraY < minY && ((cameraFollows && (dy + cameraY) > minY) || !cameraFollows))
				{
					cameraY = minY;
				} else
				if ((cameraY + viewHeight) > maxY && !cameraFollows)
				{
					cameraY = maxY - viewHeight;
				}
			}
		}
		if (!cameraFollows || dx != 0)
		{
			if (cameraX < 0)
			{
				cameraX = 0;
			} else
			if ((cameraX + viewWidth) > (mapWidth << 4))
			{
				cameraX = (mapWidth << 4) - viewWidth;
			}
		}
		if (!cameraFollows || dy != 0)
		{
			if (cameraY < 0)
			{
				cameraY = 0;
				return;
			}
			if ((cameraY + viewHeight) > (mapHeight << 4))
			{
				cameraY = (mapHeight << 4) - viewHeight;
			}
		}
	}

	/**
	 * Aims the camera so the focus sprite sits mid-screen, plus offsetX and offsetY; vertical
	 * centring uses viewHeight minus hudHeight.
	 */
	private static void centerCamera()
	{
		int targetX = focusSprite.posX - (viewWidth / 2);
		int targetY = focusSprite.posY - ((viewHeight - hudHeight) / 2);
		int dx = targetX + offsetX;
		int dy = targetY + offsetY;
		int deltaX = dx - cameraX;
		int deltaY = dy - cameraY;
		if (cameraFollows)
		{
			if ((maxX - minX) < viewWidth)
			{
				deltaX = 0;
			}
			if ((maxY - minY) < viewHeight)
			{
				deltaY = 0;
			}
		}
		// A scripted pan owns the camera until setFocus clears the pending target.
		if (pendingTargetX == -1 && pendingTargetY == -1)
		{
			scrollCamera(deltaX, deltaY);
		}
	}

	/**
	 * Runs one 60 ms game tick and returns a code for the caller: 0 while playing, menuAction
	 * after a message closes, and 29, 44, 103, 105, 27 or 18 for the menu and level transitions
	 * below. Message overlays are handled first and end the tick early.
	 */
	public static int updateState(int param)
	{
		int result = 0;
		if (Screen.isPressed(1024) && Screen.anyKey)
		{
			ScreenShake.shake();
		}
		// The tick after a message closes re-centres the camera and shows the queued message, if
		// there is one, under key-only dismissal.
		if (menuFlags[2])
		{
			centerCamera();
			if (pendingMessageId > 0)
			{
				currentMessageId = pendingMessageId;
				Screen.showMessage(Screen.getText(pendingMessageId), Screen.menuFont);
				menuFlags[1] = true;
				pendingMessageId = 0;
			} else
			{
				Screen.clearTexts();
				currentMessageId = 0;
			}
			menuFlags[2] = false;
		}
		// While an any-key message is up, gameplay is paused until a key press or timer 0 reports
		// 60.
		if (Screen.screenState != 102 && menuFlags[0])
		{
			boolean keyPressed = Screen.pressCount != 0;
			if (keyPressed || Screen.timerElapsed(0, 60))
			{
				if ((result = menuAction) == 28 || result == 18)
				{
					quitRequested = true;
				}
				currentMessage = null;
				menuFlags[0] = false;
				menuFlags[1] = false;
				menuFlags[2] = true;
			}
			return result;
		}
		// While a key-only message is up, 0x1000000 dismisses it and 0x200000 draws the state-101
		// menu and returns 29.
		if (Screen.screenState != 102 && menuFlags[1])
		{
			if (Screen.isPressed(0x1000000))
			{
				if ((result = menuAction) == 28 || result == 18)
				{
					quitRequested = true;
				}
				currentMessage = null;
				menuFlags[0] = false;
				menuFlags[1] = false;
				menuFlags[2] = true;
			}
			if (Screen.isPressed(0x200000))
			{
				setMenuState(101);
				Screen.savedHeight = Screen.cursorSprite.getHeight();
				result = 29;
				hudDirty = true;
				Screen.stopSound();
				menuFlags[0] = false;
				menuFlags[1] = false;
				menuFlags[2] = true;
			}
			return result;
		}
		switch (Screen.screenState)
		{
			case 101:
			{
				boolean fireA = Screen.isPressed(0x200000);
				boolean fireB = Screen.isPressed(0x400000);
				if (levelComplete)
				{
					result = 103;
					break;
				}
				// The play tick runs unless fire A or a pause request arrives; while triggers are
				// suppressed or a dialogue is open, those are ignored and play continues.
				if ((!fireA && !pauseRequested) || suppressTriggers || dialogueOpen)
				{
					// Fire B draws the menu and returns 44, but only while the player is alive and
					// no dialogue is open.
					if (fireB && !dialogueOpen && player != null && !player.dying)
					{
						setMenuState(101);
						hudDirty = true;
						Screen.stopSound();
						result = 44;
					} else
					{
						if (!dialogueOpen)
						{
							resetDrawList();
						}
						// While a dialogue is open, actors, camera and shake are frozen, but the
						// action list below still runs.
						if (!dialogueOpen)
						{
							int actorCount = actors.length;
							// Type 24 is skipped; types 17, 21 and 22 are forced active and 12
							// keeps its own flag; every other mob is active only while
							// isVisibleNow reports it on screen.
							for (int idx = 1; idx < actorCount; idx++)
							{
								if (actors[idx] == null)
								{
									continue;
								}
								int typeCode = actors[idx].type;
								if (typeCode == 24)
								{
									continue;
								}
								if (typeCode == 12 || typeCode == 17 || typeCode == 21 || typeCode == 22)
								{
									if (typeCode != 12)
									{
										actors[idx].active = true;
									}
								} else
								if (!actors[idx].isVisibleNow())
								{
									actors[idx].active = false;
									continue;
								} else
								{
									actors[idx].active = true;
								}
								if (actors[idx].active)
								{
									if (!actors[idx].dying)
									{
										actors[idx].advance(60);
									}
									addDrawSprite(actors[idx]);
								}
							}

							int idx = 0;
							// Mobs in state 14 are removed from actorList and the queue without
							// advancing idx; other dying mobs stay queued but are not advanced or
							// drawn.
							while (idx < spawnQueue.size())
							{
								Mob mob;
								if ((mob = (Mob) spawnQueue.elementAt(idx)) != null && (!mob.dying || mob.state == 14))
								{
									if (mob.state == 14)
									{
										removeActor(mob);
										spawnQueue.removeElementAt(idx);
										continue;
									}
									idx++;
									mob.advance(60);
									addDrawSprite(mob);
									continue;
								}
								idx++;
							}

							centerCamera();
							// Mobs that reached state 14 last tick are removed first, so
							// deferredSprites is never changed while it is walked below.
							if (deadSprites != null)
							{
								if (!deadSprites.isEmpty())
								{
									for (int k = 0; k < deadSprites.size(); k++)
									{
										Mob mob = (Mob) deadSprites.elementAt(k);
										deferredSprites.removeElement(mob);
										removeActor(mob);
									}

									deadSprites.removeAllElements();
								}
							}
							if (deferredSprites != null)
							{
								if (!deferredSprites.isEmpty())
								{
									for (int k = 0; k < deferredSprites.size(); k++)
									{
										Mob mob = (Mob) deferredSprites.elementAt(k);
										mob.advance(60);
										addDrawSprite(mob);
										if (mob.state == 14)
										{
											deadSprites.addElement(mob);
										}
									}

								}
							}
							// Example with limit 100: elapsed reads 60 and then 120, so the second
							// tick applies the shake amount and resets elapsed; other ticks use
							// offset 0. remaining counts down to turn the shake off.
							if (ScreenShake.active)
							{
								ScreenShake.elapsed += 60;
								if (ScreenShake.remaining > 0)
								{
									ScreenShake.remaining -= 60;
								} else
								{
									ScreenShake.active = false;
								}
								if (ScreenShake.elapsed > ScreenShake.limit)
								{
									ScreenShake.elapsed = 0;
									ScreenShake.shakeOffset = ScreenShake.amount;
								} else
								{
									ScreenShake.shakeOffset = 0;
								}
							} else
							{
								ScreenShake.shakeOffset = 0;
							}
							// A dying player only animates through update instead of running its
							// full advance.
							if (player != null && player.visible)
							{
								if (!player.dying)
								{
									player.advance(60);
								} else
								{
									player.update(60);
								}
								addDrawSprite(player);
							}
						}
						// The probe point lies 3 px ahead in the facing direction (0 up, 1 right,
						// 2 down, 3 left); every trigger rectangle containing it, edges included,
						// starts its spawn group.
						int dirX = 0;
						int dirY = 0;
						if (player.facing == 0)
						{
							dirY = -3;
						} else
						if (player.facing == 2)
						{
							dirY = 3;
						} else
						if (player.facing == 3)
						{
							dirX = -3;
						} else
						if (player.facing == 1)
						{
							dirX = 3;
						}
						if (ScreenShake.state() != 2)
						{
							int probeX = player.posX + dirX;
							int probeY = player.posY + dirY;
							for (int idx = 0; idx < objectCount; idx++)
							{
								if (probeX >= objectX[idx] && probeX <= (objectX[idx] + objectW[idx]) && probeY >= objectY[idx] && probeY <= (objectY[idx] + objectH[idx]))
								{
									spawnFromData(objectType[idx], idx);
								}
							}

						}
						// Actions queued since the last pass join now, before the walk begins.
						for (int idx = 0; idx < pendingActions.size(); idx++)
						{
							activeActions.addElement(pendingActions.elementAt(idx));
						}

						pendingActions.removeAllElements();
						// Walking backwards means entries appended during the walk lie beyond idx
						// and wait until the next tick.
						for (int idx = activeActions.size() - 1; idx >= 0; idx--)
						{
							ScriptAction action = (ScriptAction) activeActions.elementAt(idx);
							actionSwitch:
							switch (action.code)
							{
								default:
									break;

								// Codes -17 and -7 complete as soon as they are seen.
								case -17:
									action.done = 1;
									break;

								case -7:
									action.done = 1;
									break;

								// Waits until the target, while moving horizontally, reaches tile
								// column args[0], or while moving vertically reaches row args[1];
								// then it releases the target.
								case 2:
								{
									int tileX = action.target.posX / 16;
									int tileY = action.target.posY / 16;
									if ((action.target.moveX != 0 && action.args[0] == tileX) || (action.target.moveY != 0 && action.args[1] == tileY))
									{
										action.target.frozen = false;
										action.done = 1;
									}
									break;
								}

								// Pans the camera toward the pending target at scrollSpeed; with
								// args[0] of 2 the arrival also hands the camera focus to the
								// action's target.
								case 4:
									if (action.args[0] == 0)
									{
										boolean reachX = moveCameraX(pendingTargetX);
										boolean reachY = moveCameraY(pendingTargetY);
										if (reachX && reachY)
										{
											action.done = 1;
											player.lockedOn = false;
										}
									} else
									if (action.args[0] == 2)
									{
										boolean reachX = moveCameraX(pendingTargetX);
										boolean reachY = moveCameraY(pendingTargetY);
										if (reachX && reachY)
										{
											setFocus(action.target);
											action.done = 1;
											player.lockedOn = false;
										}
									}
									if (action.done == 1)
									{
										Screen.setSoftkeys(24);
									} else
									{
										Screen.setSoftkeys(8);
									}
									break;

								case 20:
									if (action.target.state == action.args[0])
									{
										action.done = 1;
									}
									break;

								// Each key advances the dialogue by scrollStep, capped at
								// scrollMax - scrollStep; a press at the cap closes it. Example:
								// pos 40, step 20, max 80 moves to 60, and the next press closes.
								case 18:
								{
									if (Screen.isPressed(0x400000) || Screen.isPressed(32768) || Screen.isPressed(0x1000000))
									{
										int scrollTarget = Screen.scrollPos + Screen.scrollStep;
										int clamped;
										if ((clamped = Math.min(scrollTarget, Screen.scrollMax - Screen.scrollStep)) == Screen.scrollPos)
										{
											dialogueOpen = false;
											Screen.scrollActive = false;
											action.done = 1;
											Screen.setSoftkeys(24);
										} else
										{
											Screen.scrollPos = clamped;
										}
									}
									break;
								}

								// Completes when the target is gone or its hp has dropped to
								// args[0] or below.
								case 21:
									if (action.target == null || action.target.hp <= action.args[0])
									{
										action.done = 1;
									}
									break;

								// Each tick adds args to the offset until its size reaches the
								// args, then snaps to them. Example: args[0] of 10 goes 0, then
								// 10, and completes on the next tick.
								case 26:
								{
									int doneX = 0;
									int doneY = 0;
									if (Math.abs(offsetX) < Math.abs(action.args[0]))
									{
										offsetX += action.args[0];
									} else
									{
										offsetX = action.args[0];
										doneX = 1;
									}
									if (Math.abs(offsetY) < Math.abs(action.args[1]))
									{
										offsetY += action.args[1];
									} else
									{
										offsetY = action.args[1];
										doneY = 1;
									}
									if (doneX != 0 && doneY != 0)
									{
										action.done = 1;
									}
									break;
								}

								// Waits while any deferred mob has index args[0]; once none does,
								// the action is done and still runs the timer update below.
								case 17:
									if (!deferredSprites.isEmpty())
									{
										int size = deferredSprites.size();
										for (int k = 0; k < size; k++)
										{
											if (((Mob) deferredSprites.elementAt(k)).index == action.args[0])
											{
												break actionSwitch;
											}
										}
									}
									action.done = 1;
									// falls through into the timer update

								case 16: 
									if (timerMode == 0)
									{
										if ((timerValue += timerStep * 60 ) < maxTimer)
										{
											break;
										}
										timerValue = maxTimer;
									} else
									if (timerMode == 1)
									{
										if ((timerValue -= timerStep * 60)> 0)
										{
											break;
										}
										timerValue = 0;
										timerMode = -1;
										timerActive = false;
									} else
									{
										break;
									}
									action.done = 1;
									break;

								// args[0] counts down in milliseconds, 60 per tick.
								case 24:
									action.args[0] -= 60;
									if (action.args[0] <= 0)
									{
										action.done = 1;
									}
									break;
							}
							if (action.done == 1)
							{
								finishAction(action);
							}
						}

						for (int idx = 0; idx < finishedActions.size(); idx++)
						{
							activeActions.removeElement(finishedActions.elementAt(idx));
						}

						finishedActions.removeAllElements();
						result = 0;
					}
					// Non-mobile moving actors are animated and queued for drawing; animation 22
					// always animates, while others animate only when on screen.
					for (int idx = 0; idx < movingActorCount; idx++)
					{
						if (actorList[idx] != null && !actorList[idx].mobile)
						{
							if (actorList[idx].animId == 22)
							{
								actorList[idx].update(60);
							} else
							if (actorList[idx].isVisibleNow())
							{
								actorList[idx].update(60);
							}
							addDrawSprite(actorList[idx]);
						}
					}

					break;
				}
				// Reached on fire A or a pause request outside dialogue: the state-101 menu is
				// drawn once and 29 is returned.
				setMenuState(101);
				Screen.savedHeight = Screen.cursorSprite.getHeight();
				result = 29;
				hudDirty = true;
				Screen.stopSound();
				break;
			}

			// In the end screen, 0x200000 quits with 18, while 0x1000000 clears the level, runs a
			// loading step, re-enters state 100 and returns 27.
			case 102:
				player.update(60);
				if(Screen.isPressed(0x200000))
				{
					quitRequested = true;
					currentMessage = null;
					menuFlags[0] = false;
					menuFlags[1] = false;
					menuFlags[2] = true;
					Screen.savedHeight = Screen.cursorSprite.getHeight();
					result = 18;
				} else
				if(Screen.isPressed(0x1000000))
				{
					clearLevel();
					currentMessage = null;
					menuFlags[0] = false;
					menuFlags[1] = false;
					menuFlags[2] = true;
					runInitStep(level);
					enterState(100);
					Screen.setLevelIndex(level);
					result = 27;
				}
				break;

			case 103:
				if(Screen.isPressed(0x1000000) || Screen.isPressed(0x400000))
				{
					// After level 6 the result is 105; otherwise the state-103 screen is drawn and
					// 44 is returned.
					if(level == 6)
					{
						result = 105;
						break;
					}
					setMenuState(103);
					Screen.clearKey(0x1000000);
					result = 44;
				}
				break;

			case 105:
				if(Screen.isPressed(0x1000000) || Screen.isPressed(0x400000))
				{
					quitRequested = true;
					result = 18;
				}
				break;
		}
		return result;
	}

	/**
	 * Renders another state's screen once while keeping screenState unchanged.
	 */
	private static void setMenuState(int param)
	{
		int prevState = Screen.screenState;
		Screen.screenState = param;
		Screen.renderState();
		Screen.screenState = prevState;
	}

	// Redraws a range of tiles into the wrapping map buffer
	private static void renderTiles(int fromCol, int fromRow, int toCol, int toRow)
	{
		// Example: with viewTilesX 12, column 25 lands at buffer x (25 % 12) * 16 = 16; cells
		// outside the map are left as painted.
		mapGraphics.setColor(0);
		for (int col = fromCol; col <= toCol; col++)
		{
			if (col >= 0 && col < mapWidth)
			{
				int drawX = col % viewTilesX << 4;
				for (int row = fromRow; row <= toRow; row++)
				{
					if (row >= 0 && row < mapHeight)
					{
						int mapCol;
						if ((mapCol = col - mapSize[1]) < 0)
						{
							mapCol += mapSize[1];
						}
						int drawY = row % viewTilesY << 4;
						if (baseTiles[row][mapCol] >= 0)
						{
							tileSprites[(baseTiles[row][mapCol] + 256) % 256].drawFlipped(mapGraphics, drawX, drawY, baseFlips[row][mapCol]);
						}
						if (hasOverlay && overlayTiles[row][mapCol] >= 0)
						{
							tileSprites[(overlayTiles[row][mapCol] + 256) % 256].drawFlipped(mapGraphics, drawX, drawY, overlayFlips[row][mapCol]);
						}
					}
				}
			}
		}
	}

	/**
	 * Repaints only the buffer columns and rows that entered the view since the last call, then
	 * copies the ring buffer to the screen in up to four clipped pieces where it wraps.
	 */
	private static void drawMapRegion(Graphics graphics, int x1, int y1, int x2, int y2)
	{
		if (minimapMode)
		{
			graphics.setClip(x1, y1, x2 - x1, y2 - y1);
		}
		int startCol = (cameraX + x1) / 16;
		int startRow = (cameraY + y1) / 16;
		int endCol = (startCol + bufferWidth / 16) - 1;
		int endRow = (startRow + bufferHeight / 16) - 1;
		if (redrawAll)
		{
			redrawAll = false;
			mapGraphics.setColor(0, 0, 0);
			mapGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
			renderTiles(startCol, startRow, endCol, endRow);
			bufferLeftTile = startCol;
			bufferRightTile = endCol;
			bufferTopTile = startRow;
			bufferBottomTile = endRow;
		}
		// Scrolling left paints from the new start up to the old left edge; scrolling right paints
		// past the old right edge up to the new end; both are limited to the new range, so a jump
		// larger than the buffer repaints it all.
		if (bufferLeftTile != startCol)
		{
			int fromCol;
			int toCol;
			if (startCol < bufferLeftTile)
			{
				fromCol = startCol;
				if ((toCol = bufferLeftTile - 1) > endCol)
				{
					toCol = endCol;
				}
			} else
			{
				fromCol = bufferRightTile + 1;
				toCol = endCol;
				if (fromCol < startCol)
				{
					fromCol = startCol;
				}
			}
			renderTiles(fromCol, bufferTopTile, toCol, bufferBottomTile);
			bufferLeftTile = startCol;
			bufferRightTile = endCol;
		}
		// Rows are repainted across the already updated column range.
		if (bufferTopTile != startRow)
		{
			int fromRow;
			int toRow;
			if (startRow < bufferTopTile)
			{
				fromRow = startRow;
				if ((toRow = bufferTopTile - 1) > endRow)
				{
					toRow = endRow;
				}
			} else
			{
				fromRow = bufferBottomTile + 1;
				toRow = endRow;
				if (fromRow < startRow)
				{
					fromRow = startRow;
				}
			}
			renderTiles(bufferLeftTile, fromRow, bufferRightTile, toRow);
			bufferTopTile = startRow;
			bufferBottomTile = endRow;
		}
		// Example: bufferWidth 192 and view 176 at cameraX 100 give srcX1 100 and srcX2 84, so the
		// view wraps into pieces 92 and 84 px wide.
		int srcX1 = cameraX % bufferWidth;
		int srcX2 = (cameraX + x2) % bufferWidth;
		int srcY1 = cameraY % bufferHeight;
		int srcY2 = (cameraY + y2) % bufferHeight;
		// The map is drawn below the HUD strip and shifted by the current shake offset.
		int baseY = hudHeight + ScreenShake.shakeOffset;
		if (srcX2 > srcX1)
		{
			if (srcY2 > srcY1)
			{
				graphics.drawImage(mapBuffer, -srcX1, -srcY1 + baseY, 0);
				return;
			}
			graphics.setClip(0, baseY, viewWidth, bufferHeight - srcY1);
			graphics.drawImage(mapBuffer, -srcX1, -srcY1 + baseY, 0);
			graphics.setClip(0, bufferHeight - srcY1 + baseY, viewWidth, srcY2);
			graphics.drawImage(mapBuffer, -srcX1, bufferHeight - srcY1 + baseY, 0);
			return;
		}
		if (srcY2 > srcY1)
		{
			graphics.setClip(0, baseY, bufferWidth - srcX1, viewHeight);
			graphics.drawImage(mapBuffer, -srcX1, -srcY1 + baseY, 0);
			graphics.setClip(bufferWidth - srcX1, baseY, srcX2, viewHeight);
			graphics.drawImage(mapBuffer, bufferWidth - srcX1, -srcY1 + baseY, 0);
			return;
		}
		graphics.setClip(0, baseY, bufferWidth - srcX1, bufferHeight - srcY1);
		graphics.drawImage(mapBuffer, -srcX1, -srcY1 + baseY, 0);
		graphics.setClip(bufferWidth - srcX1, baseY, srcX2, bufferHeight - srcY1);
		graphics.drawImage(mapBuffer, bufferWidth - srcX1, -srcY1 + baseY, 0);
		graphics.setClip(0, bufferHeight - srcY1 + baseY, bufferWidth - srcX1, srcY2);
		graphics.drawImage(mapBuffer, -srcX1, bufferHeight - srcY1 + baseY, 0);
		graphics.setClip(bufferWidth - srcX1, bufferHeight - srcY1 + baseY, srcX2, srcY2);
		graphics.drawImage(mapBuffer, bufferWidth - srcX1, bufferHeight - srcY1 + baseY, 0);
	}

	/**
	 * Draws the sorted draw list clipped to the play area. In minimap mode only sprites inside a
	 * visible window are drawn, except mob types 18 and 0, and inactive sprites appear only while
	 * actions are running.
	 */
	private static void drawSprites(Graphics graphics)
	{
		graphics.setClip(0, hudHeight, viewWidth, viewHeight);
		// In state 100 no play tick has built the list, so it is filled here from the visible
		// moving actors.
		if (Screen.screenState == 100 && !drawListDirty)
		{
			for (int idx = 0; idx < movingActorCount; idx++)
			{
				if (actorList[idx] != null && actorList[idx].visible && actorList[idx].isVisibleNow())
				{
					addDrawSprite(actorList[idx]);
				}
			}

		}
		for (int idx = 0; idx < drawCount; idx++)
		{
			Sprite sprite = drawList[idx];
			boolean inView = false;
			if (minimapMode)
			{
				for (int r = 0; r < visibleCount; r++)
				{
					if (ScreenShake.inBounds(sprite.posX - cameraX, sprite.posY - cameraY, visibleRects, r << 2))
					{
						inView = true;
					}
				}

			} else
			{
				inView = true;
			}
			if (!activeActions.isEmpty() || !pendingActions.isEmpty() || sprite.active)
			{
				if (sprite.mobile)
				{
					Mob mob = (Mob) sprite;
					if ((inView || mob.type == 18 || mob.type == 0) && mob.isVisibleFlag())
					{
						mob.render(graphics, -cameraX, -cameraY);
					}
				} else
				if (inView)
				{
					sprite.draw(graphics, -cameraX, -cameraY);
				}
			}
		}

		// Blocks further additions until resetDrawList runs at the next play tick.
		drawListDirty = true;
	}

	/**
	 * Paints the frame in layers: map, sprites, boss or player death effects, flash rings, stat
	 * slots, HUD bar, then the boss health bar; states 102 and 105 draw their own screens and
	 * return early.
	 */
	public static void drawScene(Graphics graphics)
	{
		int p;
		int idx;
		int flashAlpha;
		if (Screen.screenState == 102)
		{
			Screen.drawBackground(graphics, 0);
			if (player != null)
			{
				player.drawPlayer(graphics);
			}
			if (currentMessage != null && secondaryMessage != null)
			{
				Screen.menuFont.drawString(graphics, currentMessage, Screen.screenWidth / 2, Screen.screenHeight / 5, 17);
				Screen.hudFont.drawString(graphics, secondaryMessage, Screen.screenWidth / 2, (Screen.screenHeight << 2) / 5, 17);
				return;
			}
			return;
		}
		if (Screen.screenState == 105)
		{
			Screen.drawBackground(graphics, 0);
			Screen.drawMessage(graphics, Screen.getText(570360334));
			return;
		}
		// Up to six marked actors each get a window fitted around them; windows that meet the view
		// get a map region and a marker, and are stored in visibleRects for drawSprites.
		if (minimapMode)
		{
			Screen.drawBackground(graphics, 0);
			minimapSprite.visible = true;
			int count = 0;
			for (int idx2 = 0; idx2 < mapMarkers.length; idx2++)
			{
				if (mapMarkers[idx2] == -1)
				{
					continue;
				}
				if (count < 6)
				{
					ScreenShake.fitRect(viewRect, minimapSprite, actors[mapMarkers[idx2]].posX, actors[mapMarkers[idx2]].posY);
					if (ScreenShake.intersects(viewRect, viewBounds, visibleRects, count << 2))
					{
						drawMapRegion(graphics, viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
						minimapSprite.setPos(actors[mapMarkers[idx2]].posX, actors[mapMarkers[idx2]].posY);
						minimapSprite.draw(graphics, -cameraX, -cameraY);
						count++;
					}
					continue;
				}
				// Setting idx2 to the array length ends the loop once six windows exist.
				idx2 = mapMarkers.length;
			}

			visibleCount = count;
			if (minimapSprite.isFinished())
			{
				minimapSprite.setAnim(0, false);
			}
			minimapSprite.update(60);
			drawSprites(graphics);
		} else
		{
			drawMapRegion(graphics, 0, 0, viewWidth, viewHeight);
			drawSprites(graphics);
			// Boss death effect: a small shake near the end of state 17; in state 7 a white
			// overlay fades in while particle bursts and flashing circles mark the boss.
			if (bossActor != null && bossActor.type == 10)
			{
				if (bossActor.state == 17 && bossActor.lifeTimer < 1000)
				{
					if (!ScreenShake.active && ScreenShake.shakeOffset == 0)
					{
						ScreenShake.start(1);
					}
				} else
				if (bossActor.state == 7)
				{
					if (!ScreenShake.active && ScreenShake.shakeOffset == 0 && bossActor.lifeTimer > 100)
					{
						ScreenShake.start(2);
					}
					// On a 0..255 range this interpolation gives a plain alpha; example: fadeStep
					// 10 of 20 gives 127, drawn as white at that alpha.
					flashAlpha = interpolateColor(0, 255, fadeStep, fadeMax);
					if (fadeStep < fadeMax)
					{
						fadeStep++;
					}
					drawColorBlock(graphics, (flashAlpha << 24) + 16777215, 0, 0, Screen.screenWidth, Screen.screenHeight);
					Particles.update();
					graphics.setColor(-1);
					// A four-frame cycle varies the burst size and circle diameter (9, 5, 3, 7);
					// the full-screen white fill flashes on fadeStep 1, 6 and 11.
					if (fadeStep % 4 == 1)
					{
						for (p = 0; p < 5; p++)
						{
							Particles.spawn(fadeStep * Screen.screenWidth / fadeMax, fadeStep * Screen.screenHeight / fadeMax, 2, 4);
						}
						graphics.fillArc(bossActor.posX - cameraX - 4, (bossActor.posY - cameraY - 4) + ScreenShake.shakeOffset, 9, 9, 0, 360);
					} else
					if (fadeStep % 4 == 2)
					{
						for (p = 0; p < 10; p++)
						{
							Particles.spawn(fadeStep * Screen.screenWidth / fadeMax, fadeStep * Screen.screenHeight / fadeMax, 2, 4);
						}
						graphics.fillArc(bossActor.posX - cameraX - 2, (bossActor.posY - cameraY - 2) + ScreenShake.shakeOffset, 5, 5, 0, 360);
					} else
					if (fadeStep % 4 == 3)
					{
						for (p = 0; p < 2; p++)
						{
							Particles.spawn(fadeStep * Screen.screenWidth / fadeMax, fadeStep * Screen.screenHeight / fadeMax, 2, 4);
						}
						graphics.fillArc(bossActor.posX - cameraX - 1, (bossActor.posY - cameraY - 1) + ScreenShake.shakeOffset, 3, 3, 0, 360);
					} else
					{
						for (p = 0; p < 4; p++)
						{
							Particles.spawn(fadeStep * Screen.screenWidth / fadeMax, fadeStep * Screen.screenHeight / fadeMax, 2, 4);
						}
						graphics.fillArc(bossActor.posX - cameraX - 3, (bossActor.posY - cameraY - 3) + ScreenShake.shakeOffset, 7, 7, 0, 360);
					}
					Particles.render(graphics, bossActor.posX - cameraX, (bossActor.posY - cameraY) + ScreenShake.shakeOffset);
					if (fadeStep % 5 == 1 && fadeStep < 15)
					{
						graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
					}
				}
			}
			// Player death repeats the boss effect, centred on posX2 and posY2.
			if (player.state == 31)
			{
				if (!ScreenShake.active && ScreenShake.shakeOffset == 0)
				{
					ScreenShake.start(1);
				}
			} else
			if (player.state == 32)
			{
				if (!ScreenShake.active && ScreenShake.shakeOffset == 0 && player.lifeTimer > 100)
				{
					ScreenShake.start(2);
				}
				flashAlpha = interpolateColor(0, 255, fadeStep, fadeMax);
				if (fadeStep < fadeMax)
				{
					fadeStep++;
				}
				drawColorBlock(graphics, (flashAlpha << 24) + 16777215, 0, 0, Screen.screenWidth, Screen.screenHeight);
				Particles.update();
				graphics.setColor(-1);
				if (fadeStep % 4 == 1)
				{
					for (p = 0; p < 5; p++)
					{
						Particles.spawn(fadeStep * Screen.screenWidth / fadeMax, fadeStep * Screen.screenHeight / fadeMax, 2, 4);
					}
					graphics.fillArc(player.posX2 - cameraX - 4, (player.posY2 - cameraY - 4) + ScreenShake.shakeOffset, 9, 9, 0, 360);
				} else
				if (fadeStep % 4 == 2)
				{
					for (p = 0; p < 10; p++)
					{
						Particles.spawn(fadeStep * Screen.screenWidth / fadeMax, fadeStep * Screen.screenHeight / fadeMax, 2, 4);
					}
					graphics.fillArc(player.posX2 - cameraX - 2, (player.posY2 - cameraY - 2) + ScreenShake.shakeOffset, 5, 5, 0, 360);
				} else
				if (fadeStep % 4 == 3)
				{
					for (p = 0; p < 2; p++)
					{
						Particles.spawn(fadeStep * Screen.screenWidth / fadeMax, fadeStep * Screen.screenHeight / fadeMax, 2, 4);
					}
					graphics.fillArc(player.posX2 - cameraX - 1, (player.posY2 - cameraY - 1) + ScreenShake.shakeOffset, 3, 3, 0, 360);
				} else
				{
					for (p = 0; p < 4; p++)
					{
						Particles.spawn(fadeStep * Screen.screenWidth / fadeMax, fadeStep * Screen.screenHeight / fadeMax, 2, 4);
					}
					graphics.fillArc(player.posX2 - cameraX - 3, (player.posY2 - cameraY - 3) + ScreenShake.shakeOffset, 7, 7, 0, 360);
				}
				Particles.render(graphics, player.posX2 - cameraX, (player.posY2 - cameraY) + ScreenShake.shakeOffset);
				if (fadeStep % 5 == 1 && fadeStep < 15)
				{
					graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
				}
			}
		}
		// Ring flash: the timer grows by 20 plus a third of itself each frame, so rings speed up;
		// flashShift rings use radius (timer >> idx) / 2 and shade from flashFrom to flashTo. It
		// ends once timer >> flashShift reaches flashMax.
		if (flashActive)
		{
			Screen.beginFrame(graphics);
			if ((flashTimer += 20 + flashTimer / 3) >> flashShift >= flashMax)
			{
				flashColor = flashFrom;
				flashTimer = 0;
				flashActive = false;
			}
			for (idx = 0; idx < flashShift; idx++)
			{
				int radiusShift;
				if ((radiusShift = flashTimer >> idx) > flashMax)
				{
					continue;
				}
				int radius = radiusShift >> 1;
				flashColor = interpolateColor(flashFrom, flashTo, radius, flashMax);
				graphics.setColor(flashColor);
				// Each ring is an ellipse twice as wide as it is tall, centred on flashX and
				// flashY in screen pixels.
				graphics.drawArc(flashX - radius, flashY - (radius >> 1), radius << 1, radius, 0, 360);
			}

		}
		for (idx = 0; idx < slotCount; idx++)
		{
			int slotX = slotStartX + (slotWidth + 2) * idx;
			int iconIdx;
			// Icons come in threes per slot, one per stat level, and the fourth slot uses icon 9.
			// Example: slot 1 at level 2 uses icon 1*3 + 2 - 1 = 4.
			if (idx < 3)
			{
				iconIdx = idx * 3 + stats.getLevel((byte) slotItems[idx]) - 1;
			} else
			{
				iconIdx = idx * 3;
			}
			iconImages[iconIdx].draw(graphics, slotX, slotY);
			if (!player.hasStat(slotItems[idx]))
			{
				int cdX = slotX + 2;
				int cdY = slotY + 2;
				cooldownBg.draw(graphics, cdX, cdY);
				int pct;
				// The swept angle is negative and proportional to the stat's points over its
				// maximum, starting from -pct - 270.
				int startAngle = -(pct = (-player.statPoints[slotItems[idx]] * 360) / player.statMax(slotItems[idx])) - 270;
				int diam = slotWidth - 4;
				// The pie is 1.414 times the inner square and clipped to it so its edge reaches
				// the corners. Example: diam 26 gives an arc of 36 set 5 px outside.
				int arcSize = (diam * 1414) / 1000;
				int arcX = cdX - ((arcSize - diam) / 2);
				int arcY = cdY - ((arcSize - diam) / 2);
				Screen.pushClip(graphics);
				graphics.setClip(cdX, cdY, diam, diam);
				graphics.setColor(0);
				graphics.fillArc(arcX, arcY, arcSize, arcSize, startAngle, pct);
				Screen.popClip(graphics);
			}
			if (slotItems[idx] == player.equipped)
			{
				selectionFrame.draw(graphics, slotX - 1, slotY - 1);
			}
		}

		// The flag is set again while a player exists, so the bar is repainted every frame during
		// play.
		if (hudDirty)
		{
			hudDirty = false;
			Screen.beginFrame(graphics);
			int barH = hudHeight;
			graphics.setColor(9467432);
			graphics.drawRect(1, 1, Screen.screenWidth - 3, barH - 2);
			graphics.setColor(10255145);
			graphics.fillRect(2, 2, Screen.screenWidth - 4, (barH - 4) + 1);
			logoImage.draw(graphics, 0, 0);
			graphics.setColor(13808996);
			graphics.drawRect(0, 0, Screen.screenWidth - 1, barH);
			graphics.setColor(0xffffff);
			if (player != null)
			{
				graphics.setColor(10430464);
				graphics.drawLine(34, 6, 133, 6);
				graphics.setColor(14496256);
				graphics.fillRect(34, 7, 100, 2);
				graphics.setColor(4819968);
				graphics.drawLine(34, 12, 133, 12);
				graphics.setColor(7191810);
				graphics.fillRect(34, 13, 100, 2);
				graphics.setColor(0);
				// Bars are 100 px wide from x 34, and black covers the missing share. Example: hp
				// 50 of 100 blacks out from x 84 for 50 px. A non-zero lag value steps 10 per
				// frame toward hp and drops to 0 when it passes it.
				if (player.hpLag != 0)
				{
					graphics.fillRect(34 + ((player.hpLag * 100) / player.maxHp), 6, 100 - ((player.hpLag * 100) / player.maxHp), 3);
					if (player.hpLag > player.hp)
					{
						player.hpLag -= 10;
						if (player.hpLag < player.hp)
						{
							player.hpLag = 0;
						}
					} else
					{
						player.hpLag += 10;
						if (player.hpLag > player.hp)
						{
							player.hpLag = 0;
						}
					}
				} else
				{
					graphics.fillRect(34 + ((player.hp * 100) / player.maxHp), 6, 100 - ((player.hp * 100) / player.maxHp), 3);
				}
				Screen.hudFont.drawString(graphics, "" + player.score, Screen.screenWidth - (Screen.screenWidth >> 6), 10, 10);
				// The mp bar works like the hp bar, with its lag stepping 6 per frame.
				if (player.mpLag != 0)
				{
					graphics.setColor(0);
					graphics.fillRect(34 + ((player.mpLag * 100) / player.maxMp), 12, 100 - ((player.mpLag * 100) / player.maxMp), 3);
					if (player.mpLag > player.mp)
					{
						player.mpLag -= 6;
						if (player.mpLag < player.mp)
						{
							player.mpLag = 0;
						}
					} else
					{
						player.mpLag += 6;
						if (player.mpLag > player.mp)
						{
							player.mpLag = 0;
						}
					}
				} else
				{
					graphics.fillRect(34 + ((player.mp * 100) / player.maxMp), 12, 100 - ((player.mp * 100) / player.maxMp), 3);
				}
				hudDirty = true;
			}
			if (timerActive)
			{
				if (timerValue > 0)
				{
					// Letterbox bands at top and bottom; example: timerValue 5120 gives 20 px
					// bands.
					int bar = timerValue >> 8;
					graphics.setColor(0);
					graphics.fillRect(0, 0, Screen.screenWidth, bar);
					graphics.fillRect(0, Screen.screenHeight - bar, Screen.screenWidth, bar);
				}
			}
		}
		// Boss bar fill is proportional to hp over maxHp, drawn just above the stat slots.
		if (bossActor != null && (bossActor.type == 10 || bossActor.type == 25) && bossActor.hp > 0 && bossActor.state != -1)
		{
			int barX = (Screen.screenWidth - bossBarWidth) / 2;
			int barY = (slotY - bossBarHeight) - 5;
			bossBarFrame.draw(graphics, barX, barY);
			bossBarFill.drawBar(graphics, 0, (bossActor.hp * bossBarWidth) / bossActor.maxHp, bossBarHeight, barX, barY, 20);
		}
	}

	public static void drawBossBarFrame(Graphics graphics, int x, int y)
	{
		bossBarFrame.drawFrame(graphics, x, y, 6, 0);
	}

	public static void drawBossBarFill(Graphics graphics, int x, int y, int w, int h)
	{
		bossBarFill.drawBar(graphics, 0, x, y, w, h, 6);
	}

	/**
	 * Moves the camera one pixel at a time, up to scrollSpeed per call, and returns true once the
	 * target is reached. Example: at 10 with target 3 and speed 4, the first call reaches 6 and
	 * the second reaches 3.
	 */
	private static boolean moveCameraY(int target)
	{
		if (cameraY == target)
		{
			return true;
		}
		if (cameraY > target)
		{
			for (int idx = 0; idx < scrollSpeed; idx++)
			{
				if (--cameraY <= target)
				{
					return true;
				}
			}

		} else
		if (cameraY < target)
		{
			for (int idx = 0; idx < scrollSpeed; idx++)
			{
				if (++cameraY >= target)
				{
					return true;
				}
			}

		}
		return false;
	}

	private static boolean moveCameraX(int target)
	{
		if (cameraX == target)
		{
			return true;
		}
		if (cameraX > target)
		{
			for (int idx = 0; idx < scrollSpeed; idx++)
			{
				if (--cameraX <= target)
				{
					return true;
				}
			}

		} else
		if (cameraX < target)
		{
			for (int idx = 0; idx < scrollSpeed; idx++)
			{
				if (++cameraX >= target)
				{
					return true;
				}
			}

		}
		return false;
	}

	public static boolean isWalkable(boolean tileMode, int x, int y, int size)
	{
		return isWalkableEx(tileMode, x, y, size, false);
	}

	/**
	 * With size 16, x and y are map tiles and all four 8-px collision cells under the tile must
	 * pass; with size 8 they are cell coordinates; other sizes always pass. Without tileMode,
	 * pixels are divided first. Example: pixel (40, 20) at size 8 checks cell (5, 2).
	 */
	public static boolean isWalkableEx(boolean tileMode, int x, int y, int size, boolean allowUnknown)
	{
		if (size == 16)
		{
			if (tileMode)
			{
				byte cell;
				if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
				{
					return false;
				}
				for (int dy = 0; dy < 2; dy++)
				{
					for (int dx = 0; dx < 2; dx++)
					{
						if ((cell = collisionMap[(y << 1) + dx][(x << 1) + dy]) == 1)
						{
							return false;
						}
						if (cell == 0 && !allowUnknown)
						{
							return false;
						}
					}

				}

				return true;
			} else
			{
				return isWalkableEx(true, x / 16, y / 16, 16, allowUnknown);
			}
		}
		if (size == 8)
		{
			if (tileMode)
			{
				byte cell;
				if (x < 0 || x >= mapWidth << 1 || y < 0 || y >= mapHeight << 1)
				{
					return false;
				}
				if ((cell = collisionMap[y][x]) == 1)
				{
					return false;
				}
				if (cell == 0 && !allowUnknown)
				{
					return false;
				}
				return true;
			} else
			{
				return isWalkableEx(true, x / 8, y / 8, 8, allowUnknown);
			}
		} else
		{
			return true;
		}
	}

	/**
	 * Tests whether one 8-px collision cell equals value; coordinates outside the grid give false.
	 */
	public static boolean hasTileValue(boolean tileMode, int x, int y, int value)
	{
		if (tileMode)
		{
			if (x < 0 || x >= mapWidth << 1 || y < 0 || y >= mapHeight << 1)
			{
				return false;
			}
			if (collisionMap[y][x] == value)
			{
				return true;
			}
		} else
		{
			return hasTileValue(true, x / 8, y / 8, value);
		}
		return false;
	}

	/**
	 * Cell coordinates must lie inside collisionMap. A negative byte shifts to a negative value,
	 * so only non-negative cells with high nibble 3 count, as in 0x31.
	 */
	public static boolean isSolidTile(int x, int y)
	{
		if(collisionMap[y][x] >> 4 == 3)
		{
			return true;
		}
		return false;
	}

	/**
	 * Converts a pixel coordinate to an 8-px collision cell.
	 */
	public static int toTileIndex(int x)
	{
		return x / 8;
	}

	public static int toTileCoord(int x)
	{
		return x / 8;
	}

	/**
	 * Removes the mob from actorList and shifts later entries down one, so the first
	 * movingActorCount slots stay filled; a mob that is not found is left alone.
	 */
	private static void removeActor(Mob mob)
	{
		if (mob == null)
		{
			return;
		}
		for (int idx = 0; idx < movingActorCount; idx++)
		{
			if (mob == actorList[idx])
			{
				actorList[idx] = null;
				if (idx < actorList.length - 1)
				{
					for (; idx < movingActorCount - 1; idx++)
					{
						actorList[idx] = actorList[idx + 1];
					}

				}
				movingActorCount--;
				return;
			}
		}

	}

	/**
	 * Skipped while the shake state is 3. Otherwise it puts the player at screen centre with the
	 * camera at the origin, turns on follow mode, suppresses the fire-button menu, and drops every
	 * queued action.
	 */
	public static void resetCamera()
	{
		if (ScreenShake.state() == 3)
		{
			return;
		}
		if (player != null)
		{
			player.state = 9;
			suppressTriggers = true;
			cameraX = 0;
			cameraY = 0;
			player.setPos(Screen.screenWidth >> 1, Screen.screenHeight >> 1);
			offsetX = 0;
			offsetY = 0;
			cameraFollows = true;
			player.visible = true;
		}
		clearLists();
	}

	/**
	 * Fires the first inactive projectile from source toward target; when all ten are active
	 * nothing happens. Speed and flight settings depend on source.type, and velocity comes from
	 * spawnArg scaled by flySpeed.
	 */
	public static void activateActor(Mob source, Mob target)
	{
		for (int idx = 0; idx < shotPool.size(); idx++)
		{
			Mob mob = (Mob) shotPool.elementAt(idx);
			if (!mob.active)
			{
				mob.setPos(source.posX + source.offX, source.posY + source.offY);
				mob.subX = source.fixX;
				mob.subY = source.fixY;
				mob.range = 0x19000;
				mob.owner = source;
				mob.target = target;
				mob.stateCounts = new int[1];
				mob.stateCounts[0] = 0;
				mob.stateTimers = new int[1];
				mob.stateParams = new int[1];
				mob.stateParams[0] = 0;
				int initAnim = 0;
				mob.minSpeed = source.minSpeed;
				mob.maxSpeed = source.maxSpeed;
				mob.flySpeed = 1066;
				mob.walkSpeed = 1066;
				mob.lifeTimer = 65535;
				mob.radius = 0;
				if (source.type == 5)
				{
					mob.stateTimers[0] = 1;
					mob.kind = 5;
				} else
				if (source.type == 4)
				{
					int dir = ScreenShake.direction(source.spawnArg);
					playSound(0);
					int timerVal;
					// Directions are mirrored around 12 to set the state timer; example: dir 8
					// gives 12 - 8 + 5 = 9 with animation 2, while dir 15 gives 15 - 12 + 5 = 8.
					if (dir < 12)
					{
						timerVal = (12 - dir) + 5;
						initAnim = 2;
					} else
					{
						timerVal = (dir - 12) + 5;
					}
					mob.stateTimers[0] = timerVal;
					mob.kind = 7;
				} else
				if (source.type == 10)
				{
					int dir = ScreenShake.direction(source.spawnArg);
					mob.minSpeed = 30;
					mob.maxSpeed = 50;
					int timerVal;
					if (dir < 12)
					{
						timerVal = (12 - dir) + 18;
						initAnim = 2;
					} else
					{
						timerVal = (dir - 12) + 18;
					}
					mob.stateTimers[0] = timerVal;
					mob.kind = 8;
				} else
				if (source.type == 9)
				{
					mob.stateTimers[0] = 31;
					mob.flySpeed = 666;
					mob.walkSpeed = 666;
					mob.radius = 2;
					mob.hitBox = 1;
					mob.stateParams[0] = 1;
					mob.lifeTimer = 3000;
					mob.kind = 2;
				} else
				{
					mob.stateTimers[0] = 0;
				}
				mob.state = 0;
				mob.active = true;
				mob.mobile = true;
				mob.visible = true;
				mob.initState(mob.stateTimers[0], true, true, initAnim);
				mob.moveY = (mob.flySpeed * Screen.sin(source.spawnArg)) >> 8;
				mob.moveX = (mob.flySpeed * Screen.cos(source.spawnArg)) >> 8;
				mob.setMode(2);
				return;
			}
		}

	}

	/**
	 * Fills a rectangle with one ARGB color by repeating a single row, since a scan length of 0
	 * reuses the same w pixels for all h rows; the row buffer only grows.
	 */
	public static void drawColorBlock(Graphics graphics, int color, int x, int y, int w, int h)
	{
		if (fillRow == null)
		{
			fillRow = new int[w];
		}
		if (fillRow.length < w)
		{
			fillRow = new int[w];
		}
		for (int idx = 0; idx < w; idx++)
		{
			fillRow[idx] = color;
		}

		graphics.drawRGB(fillRow, 0, 0, x, y, w, h, true);
	}

	/**
	 * Linear blend per RGB channel with alpha dropped; example: 0x000000 to 0xFF0000 at step 5 of
	 * 20 gives 0x3F0000.
	 */
	private static int interpolateColor(int from, int to, int step, int max)
	{
		if (step <= 0)
		{
			return from;
		}
		if (step >= max)
		{
			return to;
		}
		int fromR = from >> 16 & 0xff;
		int fromG = from >> 8 & 0xff;
		int fromB = from & 0xff;
		return (((to >> 16 & 0xff) - fromR) * step / max + fromR) << 16 | (((to >> 8 & 0xff) - fromG) * step / max + fromG) << 8 | ((to & 0xff) - fromB) * step / max + fromB;
	}

	/**
	 * For the player, type 0 adds score, 1 adds a percentage of maxHp and any other type adds a
	 * percentage of maxMp. Old values are captured so the HUD bar animates from them. Example:
	 * maxHp 200 and amount 25 add 50.
	 */
	private static void applyStat(Mob mob, int amount, int type)
	{
		if (amount <= 0)
		{
			return;
		}
		if (mob.type == 0)
		{
			if (type == 0)
			{
				player.score += amount;
			} else
			if (type == 1)
			{
				if (player.hpLag == 0)
				{
					player.hpLag = player.hp;
				}
				player.hp += player.maxHp * amount / 100;
				if (player.hp > player.maxHp)
				{
					player.hp = player.maxHp;
				}
			} else
			{
				if (player.mpStart == 0)
				{
					player.mpStart = player.mpLag = player.mp;
				}
				player.mp += player.maxMp * amount / 100;
				if (player.mp > player.maxMp)
				{
					player.mp = player.maxMp;
				}
			}
		} else
		{
			// Other mobs heal 0.75 percent of maxHp per unit; example: maxHp 400 and amount 20 add
			// 60.
			mob.hp += mob.maxHp * amount * 75 / 10000;
			if (mob.hp > mob.maxHp)
			{
				mob.hp = mob.maxHp;
			}
		}
		hudDirty = true;
	}

	/**
	 * The argument order differs from the type order: amount1 is score, amount3 is mp and amount2
	 * is hp.
	 */
	public static void applyStats(Mob mob, int amount1, int amount2, int amount3)
	{
		applyStat(mob, amount1, 0);
		applyStat(mob, amount3, 2);
		applyStat(mob, amount2, 1);
	}

	/**
	 * Record layout: the score read by Screen.readScore, then from byte 9 six entries of a level
	 * byte and a big-endian count short, matching saveGame.
	 */
	private static void loadPlayerStats()
	{
		byte[] bytes;
		if ((bytes = Screen.readRecord(1, 1)) != null)
		{
			player.score = Screen.readScore(bytes);
			int offset = 9;
			for (byte slot = 0; slot < 6; slot++)
			{
				stats.setLevel(slot, bytes[offset++]);
				stats.setCount(slot, Screen.readShort(bytes, offset));
				offset += 2;
			}
		}
	}

	public static void loadStatsDefault()
	{
		if(statValues != null && statFlags != null)
		{
			for(byte slot = 0; slot < 6; slot++)
			{
				statValues[slot] = 0;
				statFlags[slot] = 1;
			}
		}
	}

	/**
	 * Advances to the next level, wrapping after 6 back to 1, and saves the level, score and stat
	 * table. A fresh 512-byte record starts each stat at level 1; the level is then cleared.
	 */
	public static void saveGame()
	{
		if(++level > 6)
		{
			level = 1;
		}
		Screen.setLevelIndex(level);
		if(maxLevel < level - 1)
		{
			maxLevel = level - 1;
		}
		if(!Screen.hasSave(0))
		{
			Screen.initStorage();
		}
		byte[] bytes;
		if((bytes = Screen.readRecord(1, 1)) == null)
		{
			bytes = new byte[512];
			for(int idx = 0; idx < 512; idx++)
			{
				bytes[idx] = 0;
			}
			for(int idx = 0; idx < 6; idx++)
			{
				bytes[9 + idx * 3] = 1;
			}
		}
		bytes[0] = (byte) level;
		Screen.writeProgress(bytes, player.score);
		int offset = 9;
		for(byte slot = 0; slot < 6; slot++)
		{
			bytes[offset++] = stats.getLevel(slot);
			bytes[offset++] = (byte)(stats.getCount(slot) >> 8);
			bytes[offset++] = (byte) stats.getCount(slot);
		}
		Screen.writeRecord(1, 1, bytes);
		clearLevel();
	}

	/**
	 * Builds a mob from a template slot, where entries [2] onward are parameters in fixed
	 * positions, and appends it to actorList using the spare slots. An empty slot gives null.
	 */
	public static Mob spawnActor(int templateIndex, int x, int y, int group)
	{
		if (actorTemplates[templateIndex] == null || actorTemplates[templateIndex].length == 0)
		{
			return null;
		}
		Mob mob = new Mob(actorTemplates[templateIndex][0], actorTemplates[templateIndex][1]);
		mob.setPos(x, y);
		mob.subX = mob.fixX;
		mob.subY = mob.fixY;
		short[] template = actorTemplates[templateIndex];
		mob.hitBox = template[2];
		mob.frameSpeed = template[3] << 8;
		mob.radius = template[4];
		mob.shotInterval = template[6];
		mob.maxSpeed = template[7];
		mob.minSpeed = template[8];
		// Percent values become fixed point with 12 fractional bits; example: 50 gives (50 << 12)
		// / 100 = 2048.
		mob.speedX = ((template[9] << 8) << 4) / 100;
		mob.speedY = ((template[10] << 8) << 4) / 100;
		mob.equipped = template[11];
		mob.scoreGain = template[12];
		mob.hpGain = template[13];
		mob.mpGain = template[14];
		mob.fixedE = template[15];
		mob.dropNone = template[16];
		mob.fixedG = template[17];
		mob.dropScore = template[19];
		mob.dropHp = template[20];
		mob.dropTotal = template[21];
		mob.dropMp = template[22];
		mob.bonusF = template[23];
		mob.bonusG = template[24];
		mob.hp = template[25];
		mob.visible = template[27] == 1;
		mob.walkSpeed = ((template[28] << 4) << 8) / 100;
		mob.flySpeed = ((template[29] << 4) << 8) / 100;
		mob.range = template[30] << 8;
		mob.rangeB = template[31] << 8;
		mob.shotTimer = template[32];
		mob.state = template[33];
		// Drop weights become cumulative thresholds. Example: none 10, score 20, hp 30, mp 5 and
		// total 35 become 10, 30, 60, 65 and 100.
		mob.dropScore += mob.dropNone;
		mob.dropHp += mob.dropScore;
		mob.dropMp += mob.dropHp;
		mob.dropTotal += mob.dropMp;
		mob.maxHp = mob.hp;
		// A zero speed range defaults to 50..100.
		if (mob.minSpeed == mob.maxSpeed && mob.minSpeed == 0)
		{
			mob.minSpeed = 50;
			mob.maxSpeed = 100;
		}
		mob.setMode(mob.state);
		mob.moveX = 0;
		mob.moveY = 0;
		mob.active = true;
		mob.speedScale = mob.speedY;
		mob.shotTimer = 0;
		mob.contactTimer = -1;
		if (mob.type == 17)
		{
			mob.shotTimer = 3000;
			mob.shotInterval = 3500;
			mob.ammo = 600;
			mob.ammoMax = 1000;
			mob.extraIds = new int[1];
			mob.extraIds[0] = 0;
		} else
		if (mob.type == 25 && mob.shotTimer <= 0)
		{
			mob.shotTimer = 2000;
			mob.timerStart = mob.shotTimer;
		}
		if (Mob.isSpecialType(mob.type))
		{
			mob.initSpecial();
		}
		mob.visible = true;
		mob.index = group;
		actorList[movingActorCount++] = mob;
		return mob;
	}

	/**
	 * Reads the spawn table for a level: a count byte, then per group an id short, a repeat flag,
	 * a count-prefixed list of follow-up id shorts, and a count-prefixed list of length-prefixed
	 * action entries. An index past the list keeps the previous table.
	 */
	private static void loadSpawnData(int index)
	{
		try
		{
			int[] ids = Screen.getIdList(623182268);
			if(index >= ids.length)
			{
				return;
			}
			DataInputStream stream = new DataInputStream(Screen.openStream(ids[index]));
			int count;
			spawnData = new byte[count = stream.read()][][];
			spawnGroups = new int[count][];
			spawnIds = new int[count];
			spawnRepeat = new boolean[count];
			for(int idx = 0; idx < count; idx++)
			{
				spawnIds[idx] = stream.readShort();
				spawnRepeat[idx] = stream.readBoolean();
				int groupCount = stream.read();
				spawnGroups[idx] = new int[groupCount];
				for(int g = 0; g < groupCount; g++)
				{
					spawnGroups[idx][g] = stream.readShort();
				}
				int entryCount = stream.read();
				spawnData[idx] = new byte[entryCount][];
				for(int e = 0; e < entryCount; e++)
				{
					int entryLen = stream.read();
					spawnData[idx][e] = new byte[entryLen];
					stream.readFully(spawnData[idx][e]);
				}
			}
			stream.close();
			return;
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			return;
		}
	}

	/**
	 * Starts the spawn group for id. With index -1 it is not tied to a trigger object; otherwise
	 * it starts only while that object's state is 0 and marks it 1, so a trigger fires at most
	 * once at a time.
	 */
	public static void spawnFromData(int id, int index)
	{
		if(index == -1)
		{
			int groupIdx;
			if((groupIdx = findSpawnIndex(id)) != -1)
			{
				ScriptAction action = new ScriptAction(spawnData[groupIdx][0], 0, index);
				action.script = spawnData[groupIdx];
				action.spawnIndex = (byte) groupIdx;
				dispatchAction(action);
			}
			return;
		}
		int groupIdx;
		if(objectState[index] == 0 && (groupIdx = findSpawnIndex(id)) != -1)
		{
			ScriptAction action = new ScriptAction(spawnData[groupIdx][0], 0, index);
			action.script = spawnData[groupIdx];
			action.spawnIndex = (byte) groupIdx;
			objectState[action.id] = 1;
			dispatchAction(action);
		}
	}

	/**
	 * Returns the first group with this id, or -1 when none matches.
	 */
	private static int findSpawnIndex(int id)
	{
		for(int idx = 0; idx < spawnIds.length; idx++)
		{
			if(spawnIds[idx] == id)
			{
				return idx;
			}
		}
		return -1;
	}

	/**
	 * An action done at creation finishes at once and chains to its next entry. Done 2 also
	 * chains, but stays in activeActions with its script detached so it cannot chain twice.
	 * Anything else waits in pendingActions.
	 */
	private static void dispatchAction(ScriptAction action)
	{
		if(action.done == 1)
		{
			finishAction(action);
			return;
		}
		if(action.done == 2)
		{
			finishAction(action);
			activeActions.addElement(action);
			action.script = null;
			action.spawnIndex = -1;
			return;
		}
		pendingActions.addElement(action);
	}

	/**
	 * Queues the action for removal, then starts the script's next entry. After the last entry, a
	 * repeating group restarts through spawnFromData; otherwise each follow-up group starts and
	 * the trigger object is marked finished.
	 */
	private static void finishAction(ScriptAction action)
	{
		finishedActions.addElement(action);
		if(action.script != null)
		{
			if(action.index < action.script.length - 1)
			{
				int nextIdx = action.index + 1;
				ScriptAction next = new ScriptAction(action.script[nextIdx], nextIdx, action.id);
				next.script = action.script;
				next.spawnIndex = action.spawnIndex;
				dispatchAction(next);
				return;
			}
			if(action.spawnIndex != -1)
			{
				if(spawnRepeat[action.spawnIndex])
				{
					spawnFromData(spawnIds[action.spawnIndex], action.id);
					return;
				}
				for(int idx = 0; idx < spawnGroups[action.spawnIndex].length; idx++)
				{
					spawnFromData(spawnGroups[action.spawnIndex][idx], action.id);
				}
				if(action.id >= 0)
				{
					objectState[action.id] = 2;
				}
			}
		}
	}

	private static void clearLists()
	{
		activeActions.removeAllElements();
		finishedActions.removeAllElements();
		deferredSprites.removeAllElements();
		deadSprites.removeAllElements();
		pendingActions.removeAllElements();
	}

	/**
	 * Changing focus also cancels any pending pan target, so centerCamera resumes at once.
	 */
	public static void setFocus(Sprite focus)
	{
		focusSprite = focus;
		pendingTargetX = -1;
		pendingTargetY = -1;
	}

	public static void setTimerMode(int mode)
	{
		timerMode = mode;
	}

	/**
	 * Spawns one template-24 mob per tile column across minX..maxX, centred in each column near
	 * the top of the view. Example: minX 32 and maxX 95 give 6 - 2 = 4 mobs starting at x 40.
	 */
	public static void spawnWave()
	{
		int count = ((maxX / 16 + 1) - minX / 16);
		int startX = (minX / 16) << 4;
		int spawnY = ((cameraY / 16) << 4) + Screen.screenHeight / 5;
		for(int idx = 0; idx < count; idx++)
		{
			Mob mob = spawnActor(24, startX + (idx << 4) + 8, spawnY, -1);
			mob.stateParams[0] = spawnRotation;
			mob.visible = true;
			mob.fixedFlag = true;
			mob.depth = 1;
			mob.dying = false;
			mob.facing = 2;
			mob.setMode(12);
			spawnQueue.addElement(mob);
		}
		spawnRotation = spawnRotation + 1 > 5 ? 0 : spawnRotation + 1;
		playSound(0);
	}

	/**
	 * Starts the ring flash; the coordinates are used directly as screen pixels.
	 */
	public static void startFlash(int tileX, int tileY)
	{
		flashColor = flashFrom;
		flashTimer = 0;
		flashActive = true;
		flashX = tileX;
		flashY = tileY;
	}

	/**
	 * Inserts the sprite keeping the list ordered by depth, highest first, then by ascending posY
	 * within a depth; later entries draw on top. Example: depths [2, 1 at y 50] take depth 1 at y
	 * 30 at index 1. Sprites are ignored after the list is drawn or when invisible.
	 */
	private static void addDrawSprite(Sprite sprite)
	{
		if (drawListDirty)
		{
			return;
		}
		if (!sprite.visible)
		{
			return;
		}
		if (drawCount == 0)
		{
			drawList[drawCount++] = sprite;
			return;
		}
		int insertAt = -1;
		for (int idx = 0; idx < drawCount; idx++)
		{
			if (sprite.depth > drawList[idx].depth)
			{
				insertAt = idx;
				break;
			}
			if (sprite.depth == drawList[idx].depth && sprite.posY < drawList[idx].posY)
			{
				insertAt = idx;
				break;
			}
		}

		if (insertAt == -1)
		{
			drawList[drawCount++] = sprite;
			return;
		}
		System.arraycopy(drawList, insertAt, drawList, insertAt + 1, drawCount - insertAt);
		drawList[insertAt] = sprite;
		drawCount++;
	}

	private static void resetDrawList()
	{
		drawListDirty = false;
		drawCount = 0;
	}

	/**
	 * Height of the HUD strip at the top of the screen; init sets it to 20 and the map area starts
	 * below it.
	 */
	public static int hudHeight = 0;
	private static int drawCount = 0;
	private static Sprite[] drawList;
	private static boolean drawListDirty = false;
	private static int[] fillRow;
	/**
	 * Colors at which ring flashes start and end as their radius grows.
	 */
	private static int flashFrom = 12048876;
	private static int flashTo = 1340845;
	/**
	 * Ring radius limit, set from the screen width when the class initialises.
	 */
	private static int flashMax = Screen.screenWidth;
	private static int flashColor = flashFrom;
	private static int flashTimer = 0;
	private static boolean flashActive = false;
	/**
	 * Number of rings drawn per flash, each using the timer shifted right by its index.
	 */
	private static int flashShift = 3;
	private static int flashX = 0;
	private static int flashY = 0;

}
