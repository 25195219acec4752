package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends Canvas {
	private static String[] vehicleFiles = {"car_traffic.ajo", "police.ajo", "jeep.ajo"};
	private static int trackIndex = 0;
	private static final int TILE_SIZE = 384;
	/**
	 * One entry per track: tile count times TILE_SIZE, so 4 columns give 4 * 384 = 1536 pixels.
	 */
	private static int[] laneOffsetsA = new int[] {mapColumns[0] * TILE_SIZE, mapColumns[1] * TILE_SIZE, mapColumns[2] * TILE_SIZE, mapColumns[3] * TILE_SIZE};
	private static int[] mapHeightPx = new int[] {mapRows[0] * TILE_SIZE, mapRows[1] * TILE_SIZE, mapRows[2] * TILE_SIZE, mapRows[3] * TILE_SIZE};
	private static int colorBlack = 0xFF000000;
	private static int colorGreen = 0xFF95ED03;
	private static int layoutOffset = 43;
	private static Trig bigFontWhite;
	private static Image gameOverImage;
	private static Image backgroundImage4 = null; 	 private static Graphics backBuffer = null;
	private static int frameCounter2 = 0;
	private static Image spriteSheet = null;
	private static Sprite carSprites = null; 		 public static Sprite carSprite = null; 		 private static Sprite countdownSprite = null; 	 public static Sprite bonusSprites = null; 	 private static Sprite effectSprite = null; 	 private static Sprite hudSprite = null; 		 private static Image hudImage = null; 			 private static Image fuelBar = null; 			 private static Sprite mapChangeSprite = null; 	 private static Sprite[] sprites = null; 		 private static Sprite bossSprite = null; 		 private static Sprite gameOverSprite = null; 	 private static byte loseSound, missSound, effectId;
	private static int loadProgress, loadTotal; 	 private static boolean loading; 				 public static int levelIndex; 					 private static int credits; 					 private int gameState = 0; 						 private int speed = 0;
	private int bonusTimer = 0; 					 private static int[] levelTrackIds;		 private boolean initialized = false; 			 private boolean gameOverLoaded = false;
	public static long gameTime; 		 private int currentRoute; 						 private int lineIndex = 0;

	/**
	 * Drops menu and game-over graphics first, collecting garbage between releases. The heavy
	 * loading runs only once; later calls go straight to startRace.
	 */
	private void loadResources() {
		releaseMenuAssets();
		
		gameOverSprite = null;
		gameOverLoaded = false;
		Display.collectGarbage();
		gameOverImage = null;
		Display.collectGarbage();
		int loadStep = 0;
		if (!initialized) {
			loading = true;
			loadTotal = 18;
			loadProgress = 0;
			tickRepaint();
			// A value of -1 means the sound is not loaded yet, so each sound is requested only
			// once.
			if (loseSound == -1) {
				loseSound = Profile.getInstance().loadSound("lose.mid");
				ResourceLoader.getInstance();
			}
			tickRepaint();
			if (missSound == -1) {
				missSound = Profile.getInstance().loadSound("missCom.mid");
				ResourceLoader.getInstance();
			}
			tickRepaint();
			if (effectId == -1) {
				effectId = Profile.getInstance().loadSound("pickUp.mid");
				ResourceLoader.getInstance();
			}
			tickRepaint();
			// levelIndex must be a valid index into levelTrackIds.
			loadLevel(levelTrackIds[levelIndex]);
			tickRepaint();
			backgroundImage4 = Image.createImage(192, 192);
			backBuffer = backgroundImage4.getGraphics();
			tickRepaint();
			ResourceLoader.getInstance();
			spriteSheet = ResourceLoader.loadImage("decor_tiles.png");
			tickRepaint();
			carSprites = new Sprite(ResourceLoader.getInstance().loadBytes("obstacles.ajo"), 0);
			tickRepaint();
			carSprite = new Sprite(ResourceLoader.getInstance().loadBytes("cabrio.ajo"), 0);
			tickRepaint();
			effectSprite = new Sprite(ResourceLoader.getInstance().loadBytes("car_rival.ajo"), 0);
			tickRepaint();
			hudSprite = new Sprite(ResourceLoader.getInstance().loadBytes("jeep_rival.ajo"), 0);
			tickRepaint();
			bossSprite = new Sprite(ResourceLoader.getInstance().loadBytes("gear.ajo"), 0);
			tickRepaint();
			countdownSprite = new Sprite(ResourceLoader.getInstance().loadBytes("countdown.ajo"), 0);
			tickRepaint();
			bonusSprites = new Sprite(ResourceLoader.getInstance().loadBytes("crash.ajo"), 0);
			tickRepaint();
			ResourceLoader.getInstance();
			hudImage = ResourceLoader.loadImage("hud.png");
			ResourceLoader.getInstance();
			fuelBar = ResourceLoader.loadImage("life_image.png");
			tickRepaint();
			byte[] fontData;
			bigFontWhite = Trig.load(fontData = ResourceLoader.getInstance().loadBytes("hud_numbers.ajofont"));
			bigFontWhite.spacing = 1;
			tickRepaint();
			// The array is sized from vehicleFiles, so adding a file name also adds a sprite slot.
			sprites = new Sprite[vehicleFiles.length];
			loadStep = 0;
			while (loadStep < sprites.length) {
				sprites[loadStep] = new Sprite(ResourceLoader.getInstance().loadBytes(vehicleFiles[loadStep]), 0);
				tickRepaint();
				loadStep++;
			}
			mapChangeSprite = new Sprite(ResourceLoader.getInstance().loadBytes("map_change.ajo"), 0);
			tickRepaint();
			initialized = true;
			loading = false;
		}
		// Credits restart only on the first level; later levels keep the running count.
		if (levelIndex == 0) {
			credits = 0;
		}
		startRace();
	}

	private void endLevel() {
		tickThrottled(loseSound, 0);
		// gameTime is handed to menu state 2 before it is cleared, so that state receives the
		// elapsed time; swapping these lines would pass 0.
		setMenuState((byte) 2, gameTime);
		gameTime = 0L;
		speed = 50;
		bonusTimer = speed;
	}

	private void startLevel() {
		tickThrottled(missSound, 1000);
		// Unlike endLevel, this keeps gameTime as it is and passes it on to menu state 3.
		credits = gameState;
		setRoute(GameData.levelRoutes[levelIndex]);
		bonusTimer = 50;
		setMenuState((byte) 3, gameTime);
	}

	private void setRoute(int route) {
		// Clearing lineIndex makes the new route start from its first entry.
		this.currentRoute = route;
		lineIndex = 0;
	}

}
