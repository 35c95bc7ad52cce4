/*
 * Runs the play screen of a three-level shooting gallery on an MIDP Canvas. paint is both the
 * renderer and the game loop: each call advances one tick through a state machine held in
 * gameState, while keyPressed and keyReleased only set shared fields (aim direction, shot and
 * reload phases, pause, menu) that the next paint acts on. A new level passes through states 20,
 * 222 and 21, where a loading bar calls releaseImages and loadAssets at 40 and startLevel at 80
 * before play (state 0) begins. During play each tick draws the enemy slots around a cover image
 * with drawEnemy, which also records which slots lie under the crosshair, resolves any shot
 * against those flags, then advances every slot's state machine in updateEnemies. Reaching the
 * kill target, or losing all health or time, leads through state 200 or 100, which settle the
 * score, to the win or loss scorecard; from there keys start the next level, restart, or hand the
 * display to the MIDlet's other canvas.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class GameCanvas2 extends Canvas {
	/**
	 * The MIDlet that owns this canvas. It supplies the screen size, the display, the text
	 * renderer used for every label, the soundMuted flag the sound code reads, and the other
	 * canvas that state 22 and the Main Menu item switch to.
	 */
	private OneManArmy game;

	private int screenWidth;

	private int screenHeight;

	/**
	 * Points from kills in the level just ended: killCount times 10, computed by state 100/200 and
	 * shown on the win scorecard.
	 */
	private int levelScore;

	/**
	 * Running score across levels. Only a won level adds its levelScore plus timeBonus; New Game
	 * and the loss scorecard's restart reset it to 0 together with level.
	 */
	int totalScore;

	/**
	 * Tick counter that runs 2, 3, ..., 100 and then wraps to 1, advancing only while the play
	 * view is drawn. Its remainders pace slower events: every 2nd tick for reload frames and
	 * muzzle flashes, every 4th for enemy damage, every 10th for the clock.
	 */
	private int frameCounter;

	/**
	 * Current level, 1 to 3. It selects the table set in startLevel, the asset folders in
	 * loadAssets, the layering of enemies and cover in paint, and the kill target through
	 * killTargets[level - 1].
	 */
	int level;

	/**
	 * Screen state read by paint: 0 play, 1 loss scorecard, 2 win scorecard, 20 then 222 then 21
	 * the loading sequence for a level, 22 handing the display away, and 100 or 200 the one-tick
	 * score settlement after a loss or a win. Dividing 100 or 200 by 100 gives the matching
	 * scorecard state.
	 */
	int gameState;

	/**
	 * Level clock, set to 99 by startLevel and counted down by paint. It also feeds timeBonus: 47
	 * left gives 47 / 20 * 10 = 20.
	 */
	private int timeLeft;

	/**
	 * Set to 1 by startLevel; fire, aim and key-release handling during play all require it.
	 */
	private int inPlay;

	/**
	 * Player health, 100 at the start of a level. Each enemy slot in a firing state removes 1 on
	 * every 4th tick while phase is 1, so several firing slots stack; reaching 0 ends the level as
	 * a loss.
	 */
	private int health;

	/**
	 * Highlighted menu row, kept in 0 to menuItems.length - 1 by wrap-around in keyPressed;
	 * opening the menu resets it to 0.
	 */
	private int menuIndex;

	/**
	 * Kills in this level. drawEnemy adds 1 when it draws a slot in state 3000, so a kill is
	 * counted on the tick after the shot resolves.
	 */
	private int killCount;

	/**
	 * 0 during play. The first end-of-level tick makes it nonzero, which stops enemy drawing, hit
	 * checks and the clock; it then counts the ticks of the win or loss screen.
	 */
	private int transitionTimer;

	/**
	 * Ticks since startLevel reset it. While it is below 50 the level banner shows, enemies are
	 * not drawn, and aim, fire and reload keys are ignored.
	 */
	private int timer;

	/**
	 * paused takes priority over menuOpen in paint. The menu opens only when not paused and pause
	 * toggles only while the menu is closed, so the key paths never set both.
	 */
	boolean paused;

	boolean menuOpen;

	private Image goBackground;

	private Image background;

	private Image panelImage;

	private Image crosshairImage;

	/**
	 * Player poses 0 to 10 from /man/. 0 is the idle pose behind cover; 1 to 3 serve the middle
	 * third of the screen, 4 to 6 the right third and 7 to 9 the left third, each triple being
	 * held pose, after-shot pose and shot frame.
	 */
	private Image[] manImages;

	/**
	 * Cover image for the level, a single entry, drawn at coverX[0], coverY[0] between the rear
	 * and front enemy slots.
	 */
	private Image[] levelImages;

	/**
	 * Six reload frames, played in order during phase 2 at the offsets in reloadOffsetX and
	 * reloadOffsetY.
	 */
	private Image[] reloadImages;

	/**
	 * Foreground barrier drawn after the enemies and cover, so it hides whatever lies behind it at
	 * the bottom of the scene.
	 */
	private Image blindageImage;

	/**
	 * Enemy image sets per kind (small, medium, large): roll and run have four frames, die three
	 * and shoot two, each loaded from a kind-specific folder that rotates with the level. The fire
	 * sets hold two muzzle-flash frames alternated by frameCounter parity.
	 */
	private Image[] largeRollImages;

	private Image[] largeRunImages;

	private Image[] largeDieImages;

	private Image[] largeShootImages;

	private Image[] mediumRollImages;

	private Image[] mediumRunImages;

	private Image[] mediumDieImages;

	private Image[] mediumShootImages;

	private Image[] smallRollImages;

	private Image[] smallRunImages;

	private Image[] smallDieImages;

	private Image[] smallShootImages;

	private Image[] largeFireImages;

	private Image[] mediumFireImages;

	private Image[] smallFireImages;

	private Image ammoImage;

	private Image healthImage;

	/**
	 * Ten digit images; the index equals the digit that drawNumber draws.
	 */
	private Image[] digitImages;

	/**
	 * Level banner drawn centred on the screen while timer is below 50.
	 */
	private Image levelImage;

	private Image loseImage;

	private Image winImage;

	/**
	 * Full-screen overlay drawn as a flash while the player is exposed and during the first ticks
	 * of a loss.
	 */
	private Image shotImage;

	/**
	 * Image shown behind the loading bar in state 21. State 222 loads it and state 21 sets it to
	 * null when loading ends, so the next level loads its own.
	 */
	private Image introImage;

	private Random random = new Random();

	/**
	 * Set to 1 once a win or loss screen is showing. It skips the play drawing, blocks the menu
	 * and pause keys and stops hideNotify from pausing; startLevel clears it.
	 */
	private int pendingTransition;

	/**
	 * Menu labels. Index 2 is swapped between Sound On and Sound Off when that row is chosen, and
	 * the same array on the other canvas is kept in step.
	 */
	String[] menuItems = { "Continue", "New Game", "Sound On", "Main Menu",
			"Exit" };

	/**
	 * Sound for a shot that kills nothing (pendingSound 2); recreated by every loadAssets.
	 */
	private Player shootPlayer;

	/**
	 * Sound for a shot that kills (pendingSound 1).
	 */
	private Player hitPlayer;

	/**
	 * Streams behind the two players, held so that the next loadAssets can close them along with
	 * the players.
	 */
	private InputStream shootStream;

	private InputStream hitStream;

	/**
	 * Displayed value of the scorecard count-up, raised by 10 per tick. 10000 marks that the
	 * count-up has reached totalScore, and the win scorecard's select key waits for it on levels 1
	 * and 3.
	 */
	private int scoreTick;

	/**
	 * Sound requested by the shot check: 0 none, 1 a kill, 2 a miss. It is played after the
	 * level's drawing and updates in the same tick.
	 */
	private int pendingSound;

	/**
	 * Base point of the player sprite; every pose adds its own offset from manFrameOffsetX/Y or
	 * reloadOffsetX/Y.
	 */
	private int manOffsetX = 89;

	private int manOffsetY = 227;

	/**
	 * Per-pose draw offsets for manImages, indexed by pose. Pose 3 draws at (89 + 29, 227 - 39) =
	 * (118, 188).
	 */
	private int[] manFrameOffsetX;
	{
		int[] arr = new int[10];
		arr[1] = -1;
		arr[2] = -1;
		arr[3] = 29;
		arr[4] = -5;
		arr[5] = -5;
		arr[6] = 52;
		arr[7] = -6;
		arr[8] = -6;
		arr[9] = -16;
		manFrameOffsetX = arr;
	}

	/**
	 * Entry 0 is 0 in both offset arrays, so the idle pose sits exactly on the base point (89,
	 * 227).
	 */
	private int[] manFrameOffsetY;
	{
		int[] arr = new int[10];

		arr[1] = -19;
		arr[2] = -18;
		arr[3] = -39;
		arr[4] = -21;
		arr[5] = -21;
		arr[6] = -35;
		arr[7] = -20;
		arr[8] = -20;
		arr[9] = -44;
		manFrameOffsetY = arr;
	}

	/**
	 * Offsets for reload frames 0 to 5, indexed by manFrame; frame 5 draws at (89 + 9, 227 + 6).
	 */
	private int[] reloadOffsetX = new int[] { -24, -13, -16, -16, -13, 9 };

	private int[] reloadOffsetY = new int[] { 3, 3, 3, 3, 3, 6 };

	/**
	 * Kills needed to win, read at killTargets[level - 1]: 10 on level 1, 15 on level 2, 20 on
	 * level 3.
	 */
	private int[] killTargets = new int[] { 10, 15, 20, 25, 30, 35 };

	/**
	 * Bonus from remaining time, computed in state 100/200 as timeLeft / 20 * 10, so it rises only
	 * at multiples of 20 seconds.
	 */
	private int timeBonus;

	/**
	 * Muzzle-flash offsets from the shooting sprite's top-left corner: the row is the enemy kind,
	 * column 0 is used with shoot pose 0 and column 2 with shoot pose 1.
	 */
	private int[][] muzzleOffsetX = new int[][] { { 10, 13, 12 },
			{ 14, 20, 17 }, { 18, 26, 23 } };

	private int[][] muzzleOffsetY = new int[][] { { 11, 5, 12 },
			{ 16, 9, 16 }, { 23, 12, 22 } };

	/**
	 * State of each enemy slot, advanced by updateEnemies and drawn by drawEnemy: 0 hidden and
	 * waiting, 4/6 moving left/right with roll frames, 40/60 standing at a fixed x, 41/61 standing
	 * after a burst, 400/600 running left/right, 1000/1001 aiming, 1010/1011 firing, 3000 to 3002
	 * dying.
	 */
	private int[] enemyState;

	/**
	 * Bottom reference x of each slot. For roll, run and shoot states it is the sprite's centre;
	 * state 40/41 draws with its left edge there and 60/61 with its right edge, which is why
	 * entering and leaving fire shifts x by half a shoot-image width.
	 */
	private int[] enemyX;

	/**
	 * Bottom edge y of each slot, copied from the level's Y table by startLevel and not changed
	 * during play.
	 */
	private int[] enemyY;

	/**
	 * Index of the state picked from the slot's stateTable row; the same index picks the start x
	 * from enemyRangeTable.
	 */
	private int[] enemyChoice;

	/**
	 * Image set per slot, 0 small, 1 medium, 2 large; it also selects the roll or run speed.
	 */
	private int[] enemyKind;

	/**
	 * Per-slot countdown in the waiting, aiming, firing, standing and dying states, and the
	 * animation frame cycling 0, 1, 2, 3 while a slot moves.
	 */
	private int[] enemyTimer;

	private int smallRollSpeed = 6;

	private int mediumRollSpeed = 8;

	private int largeRollSpeed = 10;

	/**
	 * Per-slot x values. Index 0 is the right bound where 600 stops and index 1 the left bound
	 * where 400 stops; a one-entry row only gives the fixed spot for 40 or 60.
	 */
	private int[][] enemyRangeTable;

    /**
     * Distance still to cover in state 4 or 6, reduced by the kind's speed each tick.
     */
    private int[] enemyMoveLeft;

    /**
     * State a slot came from before aiming (4, 6, 40 or 60); the end of firing reads it to choose
     * between running off and standing again.
     */
    private int[] previousState;

	/**
	 * Candidate states per slot for the current level, copied from the level's state table by
	 * startLevel.
	 */
	private int[][] stateTable;

	private int spawnCounter;

	/**
	 * Cover position for the current level; paint draws only index 0.
	 */
	private int[] coverX;

	private int[] coverY;

	/**
	 * Whether the crosshair lies over each slot's sprite, rewritten by drawEnemy as it draws and
	 * read only on the tick a shot resolves.
	 */
	private boolean[] enemyHit;

	/**
	 * Level 1 candidate states per slot; updateEnemies picks one entry at random when a slot
	 * leaves state 0.
	 */
	private int[][] stateRanges = { { 40000, 60000 }, { 4, 6 }, { 4, 6 },
			{ 40000, 60000 }, { 4, 6 }, { 40000, 60000 }, { 4, 6 } };

    /**
     * Level 1 x values: every row is {240, 0}, so moving slots travel within 0 to 240.
     */
    private int[][] rangeTable;
	{
		int[][] arr = new int[7][];

        int[] arr_0 = new int[2];
        arr_0[0] = 240;
        arr[0] = arr_0;

        int[] arr_1 = new int[2];
        arr_1[0] = 240;
        arr[1] = arr_1;

        int[] arr_2 = new int[2];
        arr_2[0] = 240;
        arr[2] = arr_2;

        int[] arr_3 = new int[2];
        arr_3[0] = 240;
        arr[3] = arr_3;

        int[] arr_4 = new int[2];
        arr_4[0] = 240;
        arr[4] = arr_4;

        int[] arr_5 = new int[2];
        arr_5[0] = 240;
        arr[5] = arr_5;

        int[] arr_6 = new int[2];
        arr_6[0] = 240;
        arr[6] = arr_6;
        rangeTable = arr;
    }

    /**
     * Level 1 bottom y per slot, growing with the index, so later slots stand lower on screen and
     * are also drawn later, on top.
     */
    private int[] enemyYTable;
	{
		enemyYTable = new int[] { 185, 190, 220, 225, 230, 255, 260 };
    }

    /**
     * Enemy kind per slot: 0 small, 1 medium, 2 large image set.
     */
    private int[] kindTable;
	{
        int[] arr = new int[7];
        arr[2] = 1;
        arr[3] = 1;
        arr[4] = 1;
        arr[5] = 2;
        arr[6] = 2;
        kindTable = arr;
    }

    /**
     * Only its length is read, to size the per-slot timer, distance and previous-state arrays for
     * level 1.
     */
    private int[] timerTable = new int[7];

	/**
	 * Level 1 cover position (0, 199).
	 */
	private int[] coverXTable;

	private int[] coverYTable;
	{
		coverXTable = new int[] { 0 };
		coverYTable = new int[] { 199 };
	}

	/**
	 * Level 2 candidate states: slots 0 to 3 each always take the single state in their row, slot
	 * 5 picks running left or right and slot 6 moving left or right with roll frames.
	 */
	private int[][] levelStateTable;
	{
		int[][] arr = new int[][] { { 40 }, { 60 }, { 40 }, { 60 },
				{ 40000, 60000 }, { 400, 600 }, { 4, 6 } };

		levelStateTable = arr;
    }

    /**
     * Level 2 x values: the standing slots 0 to 3 appear at x 75, 198, 25 and 240, and slots 4 to
     * 6 use 240 and 0 as bounds.
     */
    private int[][] levelRangeTable;
	{
		int[][] arr = new int[7][];

		int[] arr_0 = new int[1];
		arr_0[0] = 75;
		arr[0] = arr_0;

		int[] arr_1 = new int[1];
		arr_1[0] = 198;
		arr[1] = arr_1;

		int[] arr_2 = new int[1];
		arr_2[0] = 25;
		arr[2] = arr_2;

		int[] arr_3 = new int[1];
		arr_3[0] = 240;
		arr[3] = arr_3;

        int[] arr_4 = new int[2];
        arr_4[0] = 240;
        arr[4] = arr_4;

        int[] arr_5 = new int[2];
        arr_5[0] = 240;
        arr[5] = arr_5;

        int[] arr_6 = new int[2];
        arr_6[0] = 240;
        arr[6] = arr_6;
        levelRangeTable = arr;
    }

    /**
     * Level 2 bottom y per slot.
     */
    private int[] levelYTable;
	{
        levelYTable = new int[] { 190, 193, 208, 222, 240, 244, 248 };
	}

	/**
	 * Level 2 kinds: slots 0 and 1 small, 2 and 3 medium, 4 to 6 large.
	 */
	private int[] levelKindTable;
	{
		int[] arr = new int[7];

		arr[2] = 1;
		arr[3] = 1;
		arr[4] = 2;
		arr[5] = 2;
		arr[6] = 2;
		levelKindTable = arr;
	}

	private int[] levelTimerTable = new int[7];

	private int[] levelCoverXTable;

	private int[] levelCoverYTable;
	{
		levelCoverXTable = new int[] { 167 };
		levelCoverYTable = new int[] { 150 };
	}

	/**
	 * Level 3 has eight slots. Standing slots 0, 1, 3, 5 and 6 take their single state, slots 2
	 * and 7 move left or right with roll frames and slot 4 runs left or right.
	 */
	private int[][] stageStateTable;
	{
        stageStateTable = new int[][] { { 40 }, { 60 }, { 4, 6 }, { 60 },
                { 400, 600 }, { 40 }, { 60 }, { 4, 6 } };
    }

    /**
     * Level 3 x values: slot 5 stands with its left edge at x 0, and slots 2, 4 and 7 use 240 and
     * 0 as bounds.
     */
    private int[][] stageRangeTable;
	{
		int[][] arr = new int[8][];

		int[] arr_0 = new int[1];
		arr_0[0] = 115;
		arr[0] = arr_0;

		int[] arr_1 = new int[1];
		arr_1[0] = 176;
		arr[1] = arr_1;

        int[] arr_2 = new int[2];
        arr_2[0] = 240;
        arr[2] = arr_2;

		int[] arr_3 = new int[1];
		arr_3[0] = 240;
		arr[3] = arr_3;

        int[] arr_4 = new int[2];
        arr_4[0] = 240;
        arr[4] = arr_4;

        int[] arr_5 = new int[1];
        arr_5[0] = 0;
        arr[5] = arr_5;

        int[] arr_6 = new int[1];
        arr_6[0] = 240;
        arr[6] = arr_6;

        int[] arr_7 = new int[2];
        arr_7[0] = 240;
        arr[7] = arr_7;
        stageRangeTable = arr;
    }

    /**
     * Level 3 bottom y per slot; slots 5 and 6 share 240.
     */
    private int[] stageYTable;
	{
        stageYTable = new int[] { 178, 195, 210, 214, 235, 240, 240, 250 };
	}

	private int[] stageKindTable;
	{
		int[] arr = new int[8];

		arr[2] = 1;
		arr[3] = 1;
		arr[4] = 2;
		arr[5] = 2;
		arr[6] = 2;
		arr[7] = 2;
		stageKindTable = arr;
    }

    private int[] stageTimerTable = new int[8];

	private int[] stageCoverXTable;

	private int[] stageCoverYTable;
	{
		stageCoverXTable = new int[] { 167 };
		stageCoverYTable = new int[] { 133 };
	}

	/**
	 * Player stance: 0 behind cover, 1 exposed while aiming or shooting, 2 reloading. Enemy fire
	 * costs health only in stance 1.
	 */
	private int phase;

	/**
	 * Shot progress: 0 none, 1 fired this tick, 2 resolving. A new shot or aim move is accepted
	 * only at 0.
	 */
	private int shotPhase;

	/**
	 * Reload frame 0 to 5, indexing reloadImages and the reload offsets.
	 */
	private int manFrame;

	/**
	 * Shells in the magazine, 0 to 10; each shot uses one and a finished reload restores 10.
	 */
	private int shellCount;

	/**
	 * Direction key held: 0 for none, otherwise a keypad digit; cleared when a direction key is
	 * released during play and when a reload starts.
	 */
	private int moveDirection;

	/**
	 * Crosshair step in pixels per tick while a direction key is held.
	 */
	private int moveSpeed;
	{
		moveSpeed = 8;
	}

	/**
	 * Level-specific draw position of blindageImage. blindageY is also the crosshair's lower
	 * limit.
	 */
	private int blindageX;

	private int blindageY;

	/**
	 * Crosshair centre, drawn with a centring anchor and used as the shot point by hitTest.
	 */
	private int aimX;

	private int aimY;

	/**
	 * Width in pixels of the red loading bar, 0 to 120, raised by 4 per tick in state 21.
	 */
	private int loadingProgress;

	/**
	 * Built only when Exit is chosen, then passed with the MIDlet to a manager whose showAtEnd is
	 * called.
	 */
	static Hashtable configHashTable;

	/**
	 * Caches the MIDlet's screen size; images and level data are loaded later, by showNotify or
	 * the loading states.
	 */
	public GameCanvas2(OneManArmy midlet) {
		game = midlet;
		screenWidth = midlet.screenWidth;
		screenHeight = midlet.screenHeight;
	}

	/**
	 * Drops the level image references so they can be collected before the next set loads.
	 * goBackground, introImage, levelImage and shotImage stay set, which state 21 needs because it
	 * keeps drawing goBackground and introImage after calling this at progress 40.
	 */
	public final void releaseImages() {
		try {
			ammoImage = null;
			healthImage = null;
			digitImages = null;
			loseImage = null;
			winImage = null;
            background = null;
			panelImage = null;
			crosshairImage = null;
			manImages = null;
			reloadImages = null;
			blindageImage = null;
			levelImages = null;
            largeRollImages = null;
            largeRunImages = null;
            largeDieImages = null;
            largeShootImages = null;
            mediumRollImages = null;
            mediumRunImages = null;
            mediumDieImages = null;
            mediumShootImages = null;
            smallRollImages = null;
            smallRunImages = null;
            smallDieImages = null;
            smallShootImages = null;
            largeFireImages = null;
            mediumFireImages = null;
            smallFireImages = null;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(
					"Error in image loading").append(e).toString());
		}
	}

	/**
	 * Each time this canvas becomes visible it first calls releaseResources on the MIDlet's other
	 * canvas; in the play state it then reloads every image and sound, since play drawing uses
	 * them all.
	 */
	public final void showNotify() {
		game.gameCanvas.releaseResources();

		if (gameState == 0) {
			loadAssets();
		}
	}

	/**
	 * Losing visibility during play pauses the game, so play resumes only after the pause key is
	 * pressed. Elsewhere the pause key cannot clear it, so loading and scorecards go on.
	 */
	public final void hideNotify() {
		if (gameState == 0 && pendingTransition == 0) {
			paused = true;
		}
		// Repainting lets the PAUSED banner replace the play view at once.
		repaint();
	}

	/**
	 * Tests a 3 px square centred on the shot point against the sprite's box, taking (x, y) as the
	 * sprite's bottom centre. A 20 x 30 sprite at (100, 200) spans x 90 to 110 and y 170 to 200; a
	 * shot at x 111 still hits (110 >= 110) while x 112 misses.
	 */
	private static boolean hitTest(Image sprite, int x, int y, int shotX,
			int shotY) {
		int width = sprite.getWidth();
		int height = sprite.getHeight();
		int screenX = x - width / 2;
		int screenY = y - height;
		// Shifting by 1 makes the shot box run from point - 1 to point + 1, which the +2 terms
		// below rely on.
		shotX -= 1;
		shotY -= 1;

		return screenX + width >= shotX && screenX <= shotX + 2 && shotY + 2
				>= screenY && screenY + height >= shotY;
	}

	/**
	 * Draws and advances the game by one tick per call. Everything in play advances only when
	 * neither paused nor the menu is open, so pausing freezes every counter; the bottom label bar
	 * and the edge masks at the end are handled in every case.
	 */
	public final void paint(Graphics graphics) {
		if (!paused && !menuOpen) {
			System.out.println(new StringBuffer()
					.append("levelchange=").append(gameState).toString());

			switch (gameState) {
                case 0:
                    // While a win or loss screen is showing, the play view is skipped and only the
                    // end-of-level block below draws.
                    if (pendingTransition == 0) {
                        // Raise to 100, then wrap to 1, so the remainders by 2, 4 and 10 below
                        // keep cycling.
                        if (frameCounter < 100) {
                            ++frameCounter;
                        } else {
                            frameCounter = 1;
                        }

                        graphics.drawImage(background, 0, 0, 20);

                        // Layering per level: slots drawn before the cover image appear behind it,
                        // later slots in front. Level 1 puts slots 0 to 4 behind, level 2 slots 0
                        // to 2, level 3 slots 0 and 1.
                        switch (level) {
                            case 1:
                                // Level 1 also advances timer here, so with the increment further
                                // down it grows by 2 per tick and its banner and start delay last
                                // about 25 ticks instead of 50.
                                if (timer++ < 50) {
                                    graphics.drawImage(levelImages[0],
                                            coverX[0], coverY[0], 20);
                                } else if (timer >= 50 && transitionTimer == 0) {
                                    drawEnemy(graphics, enemyState[0],
                                            enemyX[0], enemyY[0],
                                            enemyKind[0], enemyTimer[0], 0);
                                    drawEnemy(graphics, enemyState[1],
                                            enemyX[1], enemyY[1],
                                            enemyKind[1], enemyTimer[1], 1);
                                    drawEnemy(graphics, enemyState[2],
                                            enemyX[2], enemyY[2],
                                            enemyKind[2], enemyTimer[2], 2);
                                    drawEnemy(graphics, enemyState[3],
                                            enemyX[3], enemyY[3],
                                            enemyKind[3], enemyTimer[3], 3);
                                    drawEnemy(graphics, enemyState[4],
                                            enemyX[4], enemyY[4],
                                            enemyKind[4], enemyTimer[4], 4);
                                    graphics.drawImage(levelImages[0],
                                            coverX[0], coverY[0], 20);
                                    drawEnemy(graphics, enemyState[5],
                                            enemyX[5], enemyY[5], enemyKind[5],
                                            enemyTimer[5], 5);
                                    drawEnemy(graphics, enemyState[6],
                                            enemyX[6], enemyY[6],
                                            enemyKind[6], enemyTimer[6], 6);
                                    // The hit check reads enemyHit from the draws just made,
                                    // before updateEnemies moves anything, so a shot is judged
                                    // against what is on screen this tick.
                                    checkEnemyHits();
                                    updateEnemies();
                                }

                                break;
                            case 2:
                                // Level 2 draws the cover on every tick, including before the
                                // enemies appear.
                                if (timer >= 50 && transitionTimer == 0) {
                                    drawEnemy(graphics, enemyState[0],
                                            enemyX[0], enemyY[0],
                                            enemyKind[0], enemyTimer[0], 0);
                                    drawEnemy(graphics, enemyState[1],
                                            enemyX[1], enemyY[1],
                                            enemyKind[1], enemyTimer[1], 1);
                                    drawEnemy(graphics, enemyState[2],
                                            enemyX[2], enemyY[2],
                                            enemyKind[2], enemyTimer[2], 2);
                                }

                                graphics.drawImage(levelImages[0],
                                        coverX[0], coverY[0], 20);

                                if (timer >= 50 && transitionTimer == 0) {
                                    drawEnemy(graphics, enemyState[3],
                                            enemyX[3], enemyY[3],
                                            enemyKind[3], enemyTimer[3], 3);
                                    drawEnemy(graphics, enemyState[4],
                                            enemyX[4], enemyY[4],
                                            enemyKind[4], enemyTimer[4], 4);
                                    drawEnemy(graphics, enemyState[5],
                                            enemyX[5], enemyY[5],
                                            enemyKind[5], enemyTimer[5], 5);
                                    drawEnemy(graphics, enemyState[6],
                                            enemyX[6], enemyY[6],
                                            enemyKind[6], enemyTimer[6], 6);
                                    checkEnemyHits();
                                    updateEnemies();
                                }

                                break;
                            case 3:
                                // Level 3 draws slots 0 and 1 behind the cover and slots 2 to 7 in
                                // front.
                                if (timer >= 50 && transitionTimer == 0) {
                                    drawEnemy(graphics, enemyState[0],
                                            enemyX[0], enemyY[0],
                                            enemyKind[0], enemyTimer[0], 0);
                                    drawEnemy(graphics, enemyState[1],
                                            enemyX[1], enemyY[1],
                                            enemyKind[1], enemyTimer[1], 1);
                                }

                                graphics.drawImage(levelImages[0],
                                        coverX[0], coverY[0], 20);

                                if (timer >= 50 && transitionTimer == 0) {
                                    drawEnemy(graphics, enemyState[2],
                                            enemyX[2], enemyY[2],
                                            enemyKind[2], enemyTimer[2], 2);
                                    drawEnemy(graphics, enemyState[3],
                                            enemyX[3], enemyY[3],
                                            enemyKind[3], enemyTimer[3], 3);
                                    drawEnemy(graphics, enemyState[4],
                                            enemyX[4], enemyY[4],
                                            enemyKind[4], enemyTimer[4], 4);
                                    drawEnemy(graphics, enemyState[5],
                                            enemyX[5], enemyY[5],
                                            enemyKind[5], enemyTimer[5], 5);
                                    drawEnemy(graphics, enemyState[6],
                                            enemyX[6], enemyY[6],
                                            enemyKind[6], enemyTimer[6], 6);
                                    drawEnemy(graphics, enemyState[7],
                                            enemyX[7], enemyY[7],
                                            enemyKind[7], enemyTimer[7], 7);

                                    // Level 3 has eight slots, so the rule of checkEnemyHits is
                                    // written out here for indices 0 to 7: only the highest-index
                                    // slot under the crosshair, the one drawn on top, is killed,
                                    // and the sound is 1 if one was killed and 2 otherwise.
                                    if (shotPhase == 2) {
                                        if (enemyHit[0] && !enemyHit[1]
                                                && !enemyHit[2] && !enemyHit[3]
                                                && !enemyHit[4] && !enemyHit[5]
                                                && !enemyHit[6] && !enemyHit[7]) {
                                            enemyState[0] = 3000;
                                            pendingSound = 1;
                                        } else {
                                            pendingSound = 2;
                                        }

                                        if (enemyHit[1] && !enemyHit[2]
                                                && !enemyHit[3] && !enemyHit[4]
                                                && !enemyHit[5] && !enemyHit[6]
                                                && !enemyHit[7]) {
                                            enemyState[1] = 3000;
                                            pendingSound = 1;
                                        } else if (pendingSound != 1) {
                                            pendingSound = 2;
                                        }

                                        if (enemyHit[2] && !enemyHit[3]
                                                && !enemyHit[4] && !enemyHit[5]
                                                && !enemyHit[6] && !enemyHit[7]) {
                                            enemyState[2] = 3000;
                                            pendingSound = 1;
                                        } else if (pendingSound != 1) {
                                            pendingSound = 2;
                                        }

                                        if (enemyHit[3] && !enemyHit[4]
                                                && !enemyHit[5] && !enemyHit[6]
                                                && !enemyHit[7]) {
                                            enemyState[3] = 3000;
                                            pendingSound = 1;
                                        } else if (pendingSound != 1) {
                                            pendingSound = 2;
                                        }

                                        if (enemyHit[4] && !enemyHit[5]
                                                && !enemyHit[6] && !enemyHit[7]) {
                                            enemyState[4] = 3000;
                                            pendingSound = 1;
                                        } else if (pendingSound != 1) {
                                            pendingSound = 2;
                                        }

                                        if (enemyHit[5] && !enemyHit[6]
                                                && !enemyHit[7]) {
                                            enemyState[5] = 3000;
                                            pendingSound = 1;
                                        } else if (pendingSound != 1) {
                                            pendingSound = 2;
                                        }

                                        if (enemyHit[6] && !enemyHit[7]) {
                                            enemyState[6] = 3000;
                                            pendingSound = 1;
                                        } else if (pendingSound != 1) {
                                            pendingSound = 2;
                                        }

                                        if (enemyHit[7]) {
                                            enemyState[7] = 3000;
                                            pendingSound = 1;
                                        } else if (pendingSound != 1) {
                                            pendingSound = 2;
                                        }
                                    }

                                    updateEnemies();
                                }
                                break;
                            default:
                                break;
                        }

                        try {
                            // Sounds play only when game.soundMuted is 0. pendingSound is cleared
                            // only after a start call succeeds.
                            if (pendingSound == 1 && game.soundMuted == 0) {
                                hitPlayer.start();
                                pendingSound = 0;
                            } else if (pendingSound == 2 && game
                                    .soundMuted == 0) {
                                shootPlayer.start();
                                pendingSound = 0;
                            }
                        } catch (MediaException e) {
                            e.printStackTrace();
                        }

                        // Drawn after every enemy so the barrier covers the lower part of the
                        // scene; the crosshair follows on top.
                        graphics.drawImage(blindageImage, blindageX, blindageY, 20);
                        // Anchor 3 centres the crosshair on (aimX, aimY).
                        graphics.drawImage(crosshairImage, aimX, aimY, 3);

                        // moveDirection follows the keypad digits: 2 up, 4 left, 6 right, 8 down.
                        // Each step is moveSpeed (8 px) and is clamped so the crosshair stays on
                        // screen, below the panel and above blindageY. Example: with a 20 px wide
                        // crosshair, the left limit is 10, and aimX 15 snaps to 10 instead of
                        // going to 7.
                        switch (moveDirection) {
                            case 2:
                                if (aimY > crosshairImage.getHeight()
                                        / 2 + moveSpeed + panelImage.getHeight()) {
                                    aimY -= moveSpeed;
                                } else {
                                    aimY = crosshairImage.getHeight() / 2 + panelImage.getHeight();
                                }
                                break;
                            case 4:
                                if (aimX > crosshairImage.getWidth() / 2 + moveSpeed) {
                                    aimX -= moveSpeed;
                                } else {
                                    aimX = crosshairImage.getWidth() / 2;
                                }
                                break;
                            case 6:
                                if (aimX < screenWidth - crosshairImage.getWidth() / 2 - moveSpeed) {
                                    aimX += moveSpeed;
                                } else {
                                    aimX = screenWidth - crosshairImage.getWidth() / 2;
                                }
                                break;
                            case 8:
                                if (aimY < blindageY - crosshairImage.getHeight() / 2 - moveSpeed) {
                                    aimY += moveSpeed;
                                } else {
                                    aimY = blindageY - crosshairImage.getHeight() / 2;
                                }
                                break;
                            default:
                                break;
                        }

                        // Player drawing by stance. A shot runs over two ticks: with shotPhase 1
                        // the shot frame is drawn under the held pose and shotPhase moves to 2; on
                        // the next tick the hit check resolves, the after-shot pose is drawn and
                        // the stance returns to 0.
                        switch (phase) {
                            case 0:
                                graphics.drawImage(manImages[0],
                                        manOffsetX + manFrameOffsetX[0],
                                        manOffsetY + manFrameOffsetY[0], 20);
                                break;
                            case 1:
                                // The pose set follows the crosshair's third of the screen; on a
                                // 240 px wide screen the left third is aimX below 80 and the right
                                // third aimX above 160.
                                if (aimX < screenWidth / 3) {
                                    switch (shotPhase) {
                                        case 0:
                                            graphics.drawImage(manImages[7],
                                                    manOffsetX + manFrameOffsetX[7],
                                                    manOffsetY + manFrameOffsetY[7], 20);
                                            break;
                                        case 1:
                                            graphics.drawImage(manImages[9],
                                                    manOffsetX + manFrameOffsetX[9],
                                                    manOffsetY + manFrameOffsetY[9], 20);
                                            graphics.drawImage(manImages[7],
                                                    manOffsetX + manFrameOffsetX[7],
                                                    manOffsetY + manFrameOffsetY[7], 20);
                                            // Moving to 2 lets the next tick's hit check resolve
                                            // this shot.
                                            shotPhase = 2;
                                            break;
                                        case 2:
                                            graphics.drawImage(manImages[8],
                                                    manOffsetX + manFrameOffsetX[8],
                                                    manOffsetY + manFrameOffsetY[8], 20);
                                            // After the shot the stance returns to 0 even if a
                                            // direction key is still held, so the player is back
                                            // behind cover until the next key press.
                                            phase = 0;
                                            shotPhase = 0;
                                            break;
                                    }
                                } else if (aimX > 2 * screenWidth / 3) {
                                    switch (shotPhase) {
                                        case 0:
                                            graphics.drawImage(manImages[4],
                                                    manOffsetX + manFrameOffsetX[4],
                                                    manOffsetY + manFrameOffsetY[4], 20);
                                            break;
                                        case 1:
                                            graphics.drawImage(manImages[6],
                                                    manOffsetX + manFrameOffsetX[6],
                                                    manOffsetY + manFrameOffsetY[6], 20);
                                            graphics.drawImage(manImages[4],
                                                    manOffsetX + manFrameOffsetX[4],
                                                    manOffsetY + manFrameOffsetY[4], 20);
                                            shotPhase = 2;
                                            break;
                                        case 2:
                                            graphics.drawImage(manImages[5],
                                                    manOffsetX + manFrameOffsetX[5],
                                                    manOffsetY + manFrameOffsetY[5], 20);
                                            phase = 0;
                                            shotPhase = 0;
                                    }
                                } else {
                                    switch (shotPhase) {
                                        case 0:
                                            graphics.drawImage(manImages[1],
                                                    manOffsetX + manFrameOffsetX[1],
                                                    manOffsetY + manFrameOffsetY[1], 20);
                                            break;
                                        case 1:
                                            graphics.drawImage(manImages[3],
                                                    manOffsetX + manFrameOffsetX[3],
                                                    manOffsetY + manFrameOffsetY[3], 20);
                                            graphics.drawImage(manImages[1],
                                                    manOffsetX + manFrameOffsetX[1],
                                                    manOffsetY + manFrameOffsetY[1], 20);
                                            shotPhase = 2;
                                            break;
                                        case 2:
                                            graphics.drawImage(manImages[2],
                                                    manOffsetX + manFrameOffsetX[2],
                                                    manOffsetY + manFrameOffsetY[2], 20);
                                            phase = 0;
                                            shotPhase = 0;
                                    }
                                }
                                break;
                            case 2:
                                // Reload animation: manFrame advances on even ticks, and one even
                                // tick after it reaches 5 the magazine refills and the stance
                                // returns to 0, about 12 ticks in all.
                                graphics.drawImage(reloadImages[manFrame], manOffsetX + reloadOffsetX[manFrame], manOffsetY + reloadOffsetY[manFrame], 20);
                                if (frameCounter % 2 == 0) {
                                    if (manFrame < 5) {
                                        ++manFrame;
                                    } else {
                                        shellCount = 10;
                                        phase = 0;
                                    }
                                }
                        }

                        // Second timer increment of the tick; the banner shows while the value
                        // read here is below 50.
                        if (timer++ < 50) {
                            graphics.drawImage(levelImage, game.screenWidth / 2, game.screenHeight / 2, 3);
                        }

                        // While exposed, the shot overlay appears on ticks where health is a
                        // multiple of 3, for example at 99 and 96 but not 98, so it flickers as
                        // damage lands.
                        if (phase == 1 && health % 3 == 0) {
                            graphics.drawImage(shotImage, 0, 0, 20);
                        }

                        // The panel is drawn after the scene so the counters stay visible over
                        // everything.
                        this.drawHud(graphics);
                        // timeLeft counts down once play starts. It drops by 1 every 10 ticks, so
                        // 99 lasts about 990 ticks, and reaching 0 loses the level.
                        if (frameCounter % 10 == 0 && timer >= 50 && transitionTimer == 0 && timeLeft > 0) {
                            --timeLeft;
                        }
                    }

                    // The win check comes first, so reaching the kill target on the same tick that
                    // health hits 0 counts as a win.
                    if (killTargets[level - 1] <= killCount) {
                        paused = false;

                        // Only level 3 shows the win screen, for 100 ticks; on levels 1 and 2 the
                        // first check goes straight to state 200.
                        if (transitionTimer++ < 100 && level == 3) {
                            pendingTransition = 1;
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 0, screenWidth, this.screenHeight + 20);
                            graphics.drawImage(goBackground, screenWidth / 2, 0, 17);
                            graphics.drawImage(winImage, game.screenWidth / 2, this.screenHeight, 33);
                        } else {
                            gameState = 200;
                        }
                    } else if (health == 0 || timeLeft <= 0) {
                        paused = false;

                        if (transitionTimer++ < 50) {
                            pendingTransition = 1;

                            if (transitionTimer > 12) {
                                graphics.setColor(0, 0, 0);
                                graphics.fillRect(0, 0, screenWidth, this.screenHeight + 20);
                                graphics.drawImage(goBackground, screenWidth / 2, 0, 17);
                                graphics.drawImage(loseImage, screenWidth / 2, this.screenHeight, 33);
                            } else if (transitionTimer % 3 == 0) {
                                graphics.drawImage(shotImage, 0, 0, 20);
                            }
                        } else {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 0, screenWidth, this.screenHeight + 20);
                            gameState = 100;
                        }
                    }

                    break;

                // Loss scorecard, showing the running total that this level did not add to. Its
                // labels match keyPressed: the menu key restarts at level 1 and the pause key goes
                // to state 22.
                case 1:
                    graphics.drawImage(background, 0, 0, 20);
                    graphics.setColor(116, 0, 0);
                    graphics.fillRect(0, 75, game.screenWidth, 20);
                    game.textRenderer.drawString(graphics, "SCORECARD", screenWidth / 2, 92, 17);
                    game.textRenderer.drawString(graphics, "TOTAL SCORE:", screenWidth / 2 + 50, this.screenHeight / 2 - 10, 24);
                    // Count-up example: with totalScore 35 it shows 10, 20, 30, then 35 with the
                    // sentinel 10000 set.
                    scoreTick += 10;

                    if (scoreTick <= totalScore) {
                        game.textRenderer.drawString(graphics, new StringBuffer().append("  ").append(scoreTick).toString(), screenWidth / 2, this.screenHeight / 2 + 30, 17);
                    } else {
                        game.textRenderer.drawString(graphics, new StringBuffer().append("  ").append(totalScore).toString(), screenWidth / 2, this.screenHeight / 2 + 30, 17);
                        scoreTick = 10000;
                    }

                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, game.screenHeight - 15, game.screenWidth, 45);
                    game.textRenderer.setStyle(1);
                    game.textRenderer.drawString(graphics, "PLAY AGAIN(*)", 5, game.screenHeight - 15 + 3, 20);
                    game.textRenderer.drawString(graphics, "MENU(#)", game.screenWidth - 5, game.screenHeight - 15 + 3, 24);
                    break;

                // Win scorecard. The row labelled KILL SCORE shows the kill count itself and TOTAL
                // SCORE shows levelScore; SCORE counts up to totalScore, which already includes
                // this level.
                case 2: {
                    graphics.drawImage(background, 0, 0, 20);
                    game.textRenderer.drawString(graphics, "SCORECARD", game.screenWidth / 2, 90, 17);
                    graphics.setColor(255, 255, 255);
                    game.textRenderer.drawString(graphics, "KILL SCORE:", screenWidth / 2 + 20, this.screenHeight / 2 - 30, 24);
                    game.textRenderer.drawString(graphics, new StringBuffer().append("  ").append(killCount).toString(), screenWidth / 2 + 30, this.screenHeight / 2 - 30, 20);
                    game.textRenderer.drawString(graphics, "TOTAL SCORE:", screenWidth / 2 + 20, this.screenHeight / 2 - 10, 24);
                    game.textRenderer.drawString(graphics, new StringBuffer().append("  ").append(levelScore).toString(), screenWidth / 2 + 30, this.screenHeight / 2 - 10, 20);
                    game.textRenderer.drawString(graphics, "TIME BONUS:", screenWidth / 2 + 20, this.screenHeight / 2 + 10, 24);
                    game.textRenderer.drawString(graphics, new StringBuffer().append("  ").append(timeBonus).toString(), screenWidth / 2 + 30, this.screenHeight / 2 + 10, 20);
                    // Level score shown here is levelScore plus timeBonus, the same amount state
                    // 200 added to totalScore.
                    int levelTotal = timeBonus + levelScore;
                    game.textRenderer.drawString(graphics, "LEVEL SCORE:", screenWidth / 2 + 20, this.screenHeight / 2 + 30, 24);
                    game.textRenderer.drawString(graphics, new StringBuffer().append("  ").append(levelTotal).toString(), screenWidth / 2 + 30, this.screenHeight / 2 + 30, 20);
                    game.textRenderer.drawString(graphics, "SCORE:", screenWidth / 2 + 20, this.screenHeight / 2 + 50, 24);
                    scoreTick += 10;

                    if (scoreTick <= totalScore) {
                        game.textRenderer.drawString(graphics, new StringBuffer().append("  ").append(scoreTick).toString(), screenWidth / 2 + 30, this.screenHeight / 2 + 50, 20);
                    } else {
                        game.textRenderer.drawString(graphics, new StringBuffer().append("  ").append(totalScore).toString(), screenWidth / 2 + 30, this.screenHeight / 2 + 50, 20);
                        scoreTick = 10000;
                    }

                    game.textRenderer.drawString(graphics, "press 5 or joystick ", screenWidth / 2, this.screenHeight - 40, 17);
                    game.textRenderer.drawString(graphics, "to continue", screenWidth / 2, this.screenHeight - 20, 17);
                    break;
                }

                // Start of the loading sequence: one black tick, then 222 loads the intro art and
                // 21 runs the bar.
                case 20:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 320, 320);
                    gameState = 222;
                    break;

                // Loading bar over the intro image. Because loadingProgress starts at 0 and steps
                // by 4, it lands exactly on 40 and 80, so the two heavy steps run on separate
                // ticks; a step that does not divide 40 would skip them.
                case 21:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, this.screenHeight);
                    graphics.drawImage(goBackground, screenWidth / 2, 0, 17);
                    graphics.drawImage(introImage, screenWidth / 2, this.screenHeight, 33);
                    graphics.setColor(0);
                    graphics.fillRect(game.screenWidth / 2 - 60, game.screenHeight + 4, 120, 12);
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(game.screenWidth / 2 - 60, game.screenHeight + 4, loadingProgress, 12);
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(game.screenWidth / 2 - 60, game.screenHeight + 4, 120, 12);
                    loadingProgress += 4;

                    // 124 is the first value above 120, reached on the 31st tick; the intro image
                    // is released as play starts.
                    if (loadingProgress > 120) {
                        gameState = 0;
                        introImage = null;
                        loadingProgress = 0;
                    } else if (loadingProgress == 40) {
                        releaseImages();
                        loadAssets();
                    } else if (loadingProgress == 80) {
                        // startLevel resets timer, the counters and pendingTransition, so play
                        // starts fresh when the bar completes.
                        startLevel();
                    }
                    break;

                // Hands control back: sets the MIDlet class's static state to 16 and makes the
                // other canvas current.
                case 22:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, this.screenHeight);
                    OneManArmy.state = 16;
                    game.display.setCurrent(game.gameCanvas);
                    break;

                // One tick between a finished level and its scorecard: frees the level images,
                // loads the menu background that the scorecards draw, settles the scores and moves
                // to state 1 or 2.
                case 100:
                case 200:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 320, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("LOADING...", game.screenWidth / 2, this.screenHeight / 2
                            - 15, 17);
                    releaseImages();

                    try {
                        background = Image.createImage("/menu.png");
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append(
                                "Error in image loading").append(e).toString());
                    }

                    // Example: 12 kills and 47 seconds left give 120 and 20; only a win adds the
                    // 140 to totalScore.
                    levelScore = killCount * 10;
                    timeBonus = timeLeft / 20 * 10;

                    if (gameState == 200) {
                        totalScore = totalScore + levelScore + timeBonus;
                    }

                    // 100 becomes 1 (loss scorecard) and 200 becomes 2 (win scorecard).
                    gameState /= 100;
                    break;

                // Loads the loading-screen art: level 1 gets the intro picture, later levels the
                // level-up picture. goBackground is loaded once and kept across levels, since
                // releaseImages never clears it.
                case 222:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 320, 320);

                    try {
                        if (introImage == null) {
                            if (level == 1) {
                                introImage = Image.createImage("/intro.png");
                            } else {
                                introImage = Image.createImage("/level_up.png");
                            }
                        }

                        if (goBackground == null) {
                            goBackground = Image.createImage("/go_bg.png");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The next tick runs the loading bar.
                    gameState = 21;
            }
        } else if (paused) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, this.screenHeight / 2 - 10, screenWidth, 20);
            graphics.setColor(255, 255, 255);
            game.textRenderer.setStyle(1);
            game.textRenderer.drawString(graphics, "PAUSED", screenWidth / 2, this.screenHeight / 2 - 10, 17);
        } else if (menuOpen) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, game.screenHeight - 15, game.screenWidth, 45);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, this.screenHeight - menuItems.length * 20 + 20, 105, menuItems.length * 20);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(0, this.screenHeight - menuItems.length * 20 + 20, 105, menuItems.length * 20);

            for (int item = 0; item < menuItems.length; ++item) {
                if (item % 2 == 0) {
                    graphics.setColor(53, 53, 53);
                } else {
                    graphics.setColor(40, 40, 40);
                }

                if (item == menuIndex) {
                    graphics.setColor(116, 0, 0);
                }

                graphics.fillRect(0, this.screenHeight - menuItems.length * 20 + item * 20 + 20, 105, 20);
                game.textRenderer.drawString(graphics, menuItems[item], 5,
                        this.screenHeight - 7 - menuItems.length * 20 + item * 20 + 4 + 20, 20);
            }
        }

        // Soft-key labels show only during live play, not over the loading screens, end screens or
        // scorecards, which draw their own or none.
        if (gameState == 0 && pendingTransition == 0 && killTargets[level - 1] > killCount && timeLeft > 0) {
            game.textRenderer.setStyle(1);

            if (!paused && !menuOpen) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, game.screenHeight - 15, game.screenWidth, 45);
                game.textRenderer.drawString(graphics, "MENU(*)", 5, game.screenHeight - 15 + 3, 20);
                game.textRenderer.drawString(graphics, "PAUSE(#)", game.screenWidth - 5, game.screenHeight - 15 + 3, 24);
            } else if (paused) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, game.screenHeight - 15, game.screenWidth, 45);
                game.textRenderer.drawString(graphics, "CONTINUE(#)", game.screenWidth - 5, game.screenHeight - 15 + 3, 24);
            }
        }

        // Blacks out everything from y 320 down and right of screenWidth, covering anything drawn
        // outside that area.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 320, screenWidth, 100);
        graphics.fillRect(screenWidth, 0, screenWidth, this.screenHeight);
    }

	/**
	 * Top panel: health pips, shell icons and two two-digit counters, the time at x 15 and the
	 * kills at x 120.
	 */
	private void drawHud(Graphics graphics) {
		graphics.drawImage(panelImage, 0, 0, 20);
		int i;
		// health / 10 is 0 for health 1 to 9, which would draw nothing, so one pip is drawn
		// instead; health 100 draws 10 pips 5 px apart from x 58 and health 0 draws none.
		if (health / 10 == 0 && health > 0) {
			for (i = 0; i < 1; ++i) {
				graphics.drawImage(healthImage, 58, 16, 20);
			}
		} else {
			for (i = 0; i < health / 10; ++i) {
				graphics.drawImage(healthImage, 58 + i * 5, 16, 20);
			}
		}

		// One shell icon per shell, 7 px apart from x 163.
		for (i = 0; i < shellCount; ++i) {
			graphics.drawImage(ammoImage, 163 + i * 7, 15, 20);
		}

		// timeLeft and killCount are shown as two digits each.
		drawNumber(graphics, digitImages, 15, 17, 20, 15, timeLeft, 2);
		drawNumber(graphics, digitImages, 120, 17, 20, 15, killCount, 2);
    }

	/**
	 * The negative codes beside the keypad's KEY_ constants are the handset's own codes for the
	 * same keys and are handled the same way.
	 */
	public final void keyPressed(int keyCode) {
		// Keys only change fields; paint applies them on the next tick. The select key (5 or -5)
		// chooses a menu row, fires, starts a reload or leaves a scorecard; while paused without
		// the menu it does nothing.
		switch (keyCode) {
            case -5:
            case KEY_NUM5:
                if (paused || menuOpen) {
                    if (menuOpen) {
                        // Same actions as choosing a row with the menu key further down.
                        switch (menuIndex) {
                            case 0:
                                menuOpen = false;
                                repaint();
                                return;
                            case 1:
                                // New Game: clears the score, returns to level 1 and runs the
                                // loading sequence from state 20.
                                totalScore = 0;
                                level = 1;
                                gameState = 20;
                                menuOpen = false;
                                return;
                            case 2:
                                // The label is changed on both canvases so both menus agree, and
                                // game.soundMuted is what the sound code actually reads.
                                if (menuItems[2].equals("Sound On")) {
                                    menuItems[2] = "Sound Off";
                                    game.gameCanvas.menuItems[2] = "Sound Off";
                                    game.soundMuted = 1;
                                } else if (menuItems[2].equals("Sound Off")) {
                                    menuItems[2] = "Sound On";
                                    game.gameCanvas.menuItems[2] = "Sound On";
                                    game.soundMuted = 0;
                                }

                                return;
                            // Main Menu: sets the MIDlet class's static state to 15 and shows the
                            // other canvas.
                            case 3:
                                OneManArmy.state = 15;
                                game.display.setCurrent(game.gameCanvas);
                                return;
                            // Exit: the MIDlet is destroyed first, then a table of settings is
                            // built and passed with it to a manager whose showAtEnd runs last.
                            case 4:
                                game.destroyApp(false);
                                configHashTable = new Hashtable();
                                configHashTable.put("staticAdOnlyOnFailure", "false");
                                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                                configHashTable.put("viewMandatory", "true");
                                configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                                configHashTable.put("staticAdPosition", "0");
                                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                                configHashTable.put("showAds", "true");
                                VservManager vservManager = new VservManager(game, configHashTable);
                                vservManager.showAtEnd();
                        }

                        return;
                    }
                } else {
                    switch (gameState) {
                        case 0:
                            // Firing needs play to have started, no end screen, no reload and no
                            // shot in progress. With shells left the shot costs one and exposes
                            // the player; with none a reload begins from frame 0 and crosshair
                            // movement stops.
                            if (timer >= 50 && transitionTimer == 0 && inPlay == 1 && phase <= 1 && shotPhase == 0) {
                                if (shellCount > 0) {
                                    phase = 1;
                                    --shellCount;
                                    shotPhase = 1;
                                    return;
                                }

                                manFrame = 0;
                                moveDirection = 0;
                                phase = 2;
                            }

                            return;
                        // Loss scorecard: the select key leaves through state 22, like the pause
                        // key.
                        case 1:
                            gameState = 22;
                            return;
                        // Win scorecard: on levels 1 and 3 the key waits for the count-up to
                        // finish; levels 1 and 2 advance to the next level through state 20 and
                        // level 3 goes to state 22. On level 2 the key advances at once.
                        case 2:
                            if (level <= 1 || level == 3) {
                                if (scoreTick == 10000) {
                                    if (level < 3) {
                                        ++level;
                                        gameState = 20;
                                    } else {
                                        gameState = 22;
                                    }
                                }
                            } else if (level < 3) {
                                ++level;
                                gameState = 20;
                            }
                            return;
                    }
                }

                return;

            case -4:
            case KEY_NUM6:
                if (!paused && !menuOpen) {
                    switch (gameState) {
                        case 0:
                            // A direction key exposes the player and starts moving the crosshair;
                            // it is refused while reloading or mid-shot. The NUM4, NUM8 and NUM2
                            // cases below work the same way.
                            if (timer >= 50 && transitionTimer == 0 && inPlay == 1 && phase != 2 && shotPhase == 0) {
                                phase = 1;
                                moveDirection = 6;
                            }
                    }
                }

                return;

            case -3:
            case KEY_NUM4:
                if (!paused && !menuOpen) {
                    switch (gameState) {
                        case 0:
                            if (timer >= 50 && transitionTimer == 0 && inPlay == 1 && phase != 2 && shotPhase == 0) {
                                phase = 1;
                                moveDirection = 4;
                            }
                    }
                }

                return;

            case -2:
            case KEY_NUM8:
                if (!paused && !menuOpen) {
                    switch (gameState) {
                        case 0:
                            if (timer >= 50 && transitionTimer == 0 && inPlay == 1 && phase != 2 && shotPhase == 0) {
                                phase = 1;
                                moveDirection = 8;
                            }
                    }
                } else if (menuOpen) {
                    // Down wraps from the last row to row 0.
                    menuIndex = menuIndex >= menuItems.length - 1 ? 0 : menuIndex + 1;
                }

                return;

            case -1:
            case KEY_NUM2:
                if (!paused && !menuOpen) {
                    switch (gameState) {
                        case 0:
                            if (timer >= 50 && transitionTimer == 0 && inPlay == 1 && phase != 2 && shotPhase == 0) {
                                phase = 1;
                                moveDirection = 2;
                            }
                    }
                } else if (menuOpen) {
                    // Up wraps from row 0 to the last row, 0 + 4 with five items.
                    menuIndex = menuIndex <= 0 ? menuIndex + (menuItems.length - 1) : menuIndex - 1;
                }

                return;

            default:
                // -21, KEY_STAR, 21 and -6 act as the menu key. During play it opens the menu with
                // the first item selected, or selects the current item if the menu is already
                // open.
                if (keyCode == -21 || keyCode == KEY_STAR || keyCode == 21 || keyCode == -6) {
                    switch (gameState) {
                        case 0:
                            if (!paused && pendingTransition == 0) {
                                if (!menuOpen) {
                                    menuIndex = 0;
                                    menuOpen = !menuOpen;
                                    repaint();
                                } else {
                                    switch (menuIndex) {
                                        case 0:
                                            menuOpen = false;
                                            repaint();
                                            break;
                                        case 1:
                                            totalScore = 0;
                                            level = 1;
                                            gameState = 20;
                                            menuOpen = false;
                                            break;
                                        case 2:
                                            if (menuItems[2].equals("Sound On")) {
                                                menuItems[2] = "Sound Off";
                                                game.gameCanvas.menuItems[2] = "Sound Off";
                                                game.soundMuted = 1;
                                            } else if (menuItems[2].equals("Sound Off")) {
                                                menuItems[2] = "Sound On";
                                                game.gameCanvas.menuItems[2] = "Sound On";
                                                game.soundMuted = 0;
                                            }
                                            break;
                                        case 3:
                                            OneManArmy.state = 15;
                                            game.display.setCurrent(game.gameCanvas);
                                            break;
                                        case 4:
                                            game.destroyApp(false);
                                            configHashTable = new Hashtable();
                                            configHashTable.put("staticAdOnlyOnFailure", "false");
                                            configHashTable.put("zoneId", "YOUR_ZONE_ID");
                                            configHashTable.put("viewMandatory", "true");
                                            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                                            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                                            configHashTable.put("staticAdPosition", "0");
                                            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                                            configHashTable.put("showAds", "true");
                                            VservManager vservManager = new VservManager(game, configHashTable);
                                            vservManager.showAtEnd();
                                            return;
                                    }
                                }
                            }
                            break;

                        // On the loss scorecard the menu key restarts at level 1, matching its
                        // PLAY AGAIN label.
                        case 1:
                            totalScore = 0;
                            level = 1;
                            gameState = 20;
                            menuOpen = false;
                        default:
                    }
                }

                // -22, KEY_POUND, 22 and -7 act as the pause key. It toggles pause during play,
                // except over the menu or an end screen, and leaves the loss scorecard through
                // state 22.
                if (keyCode != -22 && keyCode != KEY_POUND && keyCode != 22 && keyCode != -7) {
                    return;
                }

                // In play the pause key is ignored while the menu or an end screen is up; on the
                // loss scorecard it leaves through state 22.
                switch (gameState) {
                    case 0:
                        if (!menuOpen && pendingTransition == 0) {
                            paused = !paused;
                            repaint();
                            return;
                        }
                        break;
                    case 1:
                        gameState = 22;
                        break;
                    default:
                        break;
                }
        }
    }

	/**
	 * Releasing any direction key during play stops crosshair movement and, unless a shot is
	 * resolving, puts the player back behind cover; a running reload is left alone.
	 */
	public final void keyReleased(int keyCode) {
		switch (keyCode) {
			case -4:
			case -3:
			case -2:
			case -1:
			case KEY_NUM2:
			case KEY_NUM4:
			case KEY_NUM6:
			case KEY_NUM8:
				if (!paused && !menuOpen) {
					switch (gameState) {
						case 0:
							if (inPlay == 1) {
								if (moveDirection != 0) {
									moveDirection = 0;
								}

								if (phase == 1 && shotPhase == 0) {
									phase = 0;
								}
							}
					}
				}
			default:
		}
    }

    /**
     * Draws an image through a Sprite so a transform can be applied, emulating Graphics anchors,
     * which Sprite painting lacks, by offsetting the top-left corner. For a 30 x 40 image with
     * anchor 33 (HCENTER | BOTTOM) at (100, 200) it paints at (85, 160). Callers pass transform 2,
     * Sprite.TRANS_MIRROR, to draw the image mirrored.
     */
    private static void drawSprite(Graphics graphics, Image image, int x, int y, int anchor, int transform) {
        int offsetX = 0;
        int offsetY = 0;

        // Bit 8 is RIGHT and 1 is HCENTER; bit 32 is BOTTOM and 2 is VCENTER. LEFT and TOP need no
        // offset.
        if ((anchor & 8) != 0) {
            offsetX = -image.getWidth();
        } else if ((anchor & 1) != 0) {
            offsetX = -(image.getWidth() >> 1);
        }

        if ((anchor & 32) != 0) {
            offsetY = -image.getHeight();
        } else if ((anchor & 2) != 0) {
            offsetY = -(image.getHeight() >> 1);
        }

        // A new Sprite is built on every call; mirroring keeps the image's size, so the offset
        // computed above still applies.
        Sprite sprite = new Sprite(image);
        sprite.setTransform(transform);
        sprite.setPosition(x + offsetX, y + offsetY);
        sprite.paint(graphics);
    }

	// Draws one enemy for its current state and records whether the crosshair is over it.
	private void drawEnemy(Graphics graphics, int state, int x, int y, int kind,
			int frame, int index) {
		// States 4, 40/41 and 400 are drawn mirrored, while 6, 60/61 and 600 use the same images
		// unmirrored. Every drawn state refreshes enemyHit[index] except the dying ones, and state
		// 3000 clears it so a dying slot cannot be hit again.
		switch (state) {
			// Moving with roll frames: the frame is enemyTimer, cycling 0 to 3; anything above 2
			// uses image 3, so the index stays within the four-image array.
			case 4:
				switch (kind) {
					case 0:
						if (frame <= 2) {
							drawSprite(graphics, smallRollImages[frame], x,
									y, 33, 2);
							this.enemyHit[index] = hitTest(
									smallRollImages[frame], x, y,
									this.aimX, this.aimY);
						} else {
							drawSprite(graphics, smallRollImages[3], x,
									y, 33, 2);
							this.enemyHit[index] = hitTest(smallRollImages[3],
									x, y, this.aimX, this.aimY);
						}
						break;
					case 1:
						if (frame <= 2) {
							drawSprite(graphics, mediumRollImages[frame], x,
									y, 33, 2);
							this.enemyHit[index] = hitTest(
									mediumRollImages[frame], x, y,
									this.aimX, this.aimY);
						} else {
							drawSprite(graphics, mediumRollImages[3], x,
									y, 33, 2);
							this.enemyHit[index] = hitTest(
									mediumRollImages[3], x, y, this.aimX,
									this.aimY);
						}
						break;
					case 2:
						if (frame <= 2) {
							drawSprite(graphics, largeRollImages[frame], x,
									y, 33, 2);
							this.enemyHit[index] = hitTest(largeRollImages[frame],
									x, y, this.aimX, this.aimY);
						} else {
							drawSprite(graphics, largeRollImages[3], x,
									y, 33, 2);
							this.enemyHit[index] = hitTest(largeRollImages[3],
									x, y, this.aimX, this.aimY);
						}
				}
				break;
			case 6:
				switch (kind) {
					case 0:
						if (frame <= 2) {
							graphics.drawImage(smallRollImages[frame], x, y, 33);
							this.enemyHit[index] = hitTest(smallRollImages[frame],
									x, y, this.aimX, this.aimY);
						} else {
							graphics.drawImage(smallRollImages[3], x, y, 33);
							this.enemyHit[index] = hitTest(smallRollImages[3],
									x, y, this.aimX, this.aimY);
						}
						break;
					case 1:
						if (frame <= 2) {
							graphics.drawImage(mediumRollImages[frame], x,
									y, 33);
							this.enemyHit[index] = hitTest(
									mediumRollImages[frame], x, y,
									this.aimX, this.aimY);
						} else {
							graphics.drawImage(mediumRollImages[3], x, y,
									33);
							this.enemyHit[index] = hitTest(
									mediumRollImages[3], x, y, this.aimX,
									this.aimY);
						}
						break;
					case 2:
						if (frame <= 2) {
							graphics.drawImage(largeRollImages[frame], x, y, 33);
							this.enemyHit[index] = hitTest(largeRollImages[frame],
									x, y, this.aimX, this.aimY);
						} else {
							graphics.drawImage(largeRollImages[3], x, y, 33);
							this.enemyHit[index] = hitTest(largeRollImages[3],
									x, y, this.aimX, this.aimY);
						}
				}
				break;
			// Standing at a fixed x, drawn mirrored with its left edge on x (anchor 36, BOTTOM |
			// LEFT); the hit box uses the run image's size, centred half a roll-image width right
			// of x.
			case 40:
			case 41:
				switch (kind) {
					case 0:
						drawSprite(graphics, smallRunImages[3], x, y, 36,
								2);
						this.enemyHit[index] = hitTest(smallRunImages[3],
								x + this.smallRollImages[3].getWidth()
										/ 2,
								y, this.aimX, this.aimY);
						break;
					case 1:
						drawSprite(graphics, mediumRunImages[3], x, y,
								36, 2);
						this.enemyHit[index] = hitTest(mediumRunImages[3],
								x + this.mediumRollImages[3].getWidth()
										/ 2,
								y, this.aimX, this.aimY);
						break;
					case 2:
						drawSprite(graphics, largeRunImages[3], x, y, 36,
								2);
						this.enemyHit[index] = hitTest(largeRunImages[3],
								x + this.largeRollImages[3].getWidth()
										/ 2,
								y, this.aimX, this.aimY);
				}
				break;
			// Unmirrored counterpart with its right edge on x (anchor 40, BOTTOM | RIGHT); the hit
			// box is centred half a roll-image width left of x.
			case 60:
			case 61:
				switch (kind) {
					case 0:
						graphics.drawImage(smallRunImages[3], x, y, 40);
						this.enemyHit[index] = hitTest(smallRunImages[3],
								x - this.smallRollImages[3].getWidth()
										/ 2,
								y, this.aimX, this.aimY);
						break;
					case 1:
						graphics.drawImage(mediumRunImages[3], x, y, 40);
						this.enemyHit[index] = hitTest(mediumRunImages[3],
								x - this.mediumRollImages[3].getWidth()
										/ 2,
								y, this.aimX, this.aimY);
						break;
					case 2:
						graphics.drawImage(largeRunImages[3], x, y, 40);
						this.enemyHit[index] = hitTest(largeRunImages[3],
								x - this.largeRollImages[3].getWidth()
										/ 2,
								y, this.aimX, this.aimY);
				}
				break;
			// Running left, mirrored; frames 0 to 2 draw their own run image and frame 3 repeats
			// image 1.
			case 400:
				switch (kind) {
					case 0:
						if (frame <= 2) {
							drawSprite(graphics, smallRunImages[frame], x,
									y, 33, 2);
						} else {
							drawSprite(graphics, smallRunImages[1], x, y,
									33, 2);
						}

						this.enemyHit[index] = hitTest(smallRunImages[frame],
								x, y, this.aimX, this.aimY);
						break;
					case 1:
						if (frame <= 2) {
							drawSprite(graphics, mediumRunImages[frame], x,
									y, 33, 2);
						} else {
							drawSprite(graphics, mediumRunImages[1], x, y,
									33, 2);
						}

						this.enemyHit[index] = hitTest(mediumRunImages[frame],
								x, y, this.aimX, this.aimY);
						break;
					case 2:
						if (frame <= 2) {
							drawSprite(graphics, largeRunImages[frame], x,
									y, 33, 2);
						} else {
							drawSprite(graphics, largeRunImages[1], x, y,
									33, 2);
						}

						this.enemyHit[index] = hitTest(largeRunImages[frame],
								x, y, this.aimX, this.aimY);
				}
				break;
			case 600:
				switch (kind) {
					case 0:
						if (frame <= 2) {
							graphics.drawImage(smallRunImages[frame], x, y, 33);
						} else {
							graphics.drawImage(smallRunImages[1], x, y, 33);
						}

						this.enemyHit[index] = hitTest(smallRunImages[frame],
								x, y, this.aimX, this.aimY);
						break;
					case 1:
						if (frame <= 2) {
							graphics.drawImage(mediumRunImages[frame], x, y, 33);
						} else {
							graphics.drawImage(mediumRunImages[1], x, y, 33);
						}

						this.enemyHit[index] = hitTest(mediumRunImages[frame],
								x, y, this.aimX, this.aimY);
						break;
					case 2:
						if (frame <= 2) {
							graphics.drawImage(largeRunImages[frame], x, y, 33);
						} else {
							graphics.drawImage(largeRunImages[1], x, y, 33);
						}

						this.enemyHit[index] = hitTest(largeRunImages[frame],
								x, y, this.aimX, this.aimY);
				}
				break;
			// Aiming poses 0 and 1 draw the shoot images without a flash; 1010 and 1011 reuse them
			// and add the flash.
			case 1000:
				switch (kind) {
					case 0:
						graphics.drawImage(smallShootImages[0], x, y, 33);
						this.enemyHit[index] = hitTest(smallShootImages[0],
								x, y, this.aimX, this.aimY);
						break;
					case 1:
						graphics.drawImage(mediumShootImages[0], x, y, 33);
						this.enemyHit[index] = hitTest(mediumShootImages[0],
								x, y, this.aimX, this.aimY);
						break;
					case 2:
						graphics.drawImage(largeShootImages[0], x, y, 33);
						this.enemyHit[index] = hitTest(largeShootImages[0],
								x, y, this.aimX, this.aimY);
				}
				break;
			case 1001:
				switch (kind) {
					case 0:
						graphics.drawImage(smallShootImages[1], x, y, 33);
						this.enemyHit[index] = hitTest(smallShootImages[1],
								x, y, this.aimX, this.aimY);
						break;
					case 1:
						graphics.drawImage(mediumShootImages[1], x, y, 33);
						this.enemyHit[index] = hitTest(mediumShootImages[1],
								x, y, this.aimX, this.aimY);
						break;
					case 2:
						graphics.drawImage(largeShootImages[1], x, y, 33);
						this.enemyHit[index] = hitTest(largeShootImages[1],
								x, y, this.aimX, this.aimY);
				}
				break;
			case 1010:
				switch (kind) {
					case 0:
						graphics.drawImage(smallShootImages[0], x, y, 33);
						this.enemyHit[index] = hitTest(smallShootImages[0],
								x, y, this.aimX, this.aimY);
						break;
					case 1:
						graphics.drawImage(mediumShootImages[0], x, y, 33);
						this.enemyHit[index] = hitTest(mediumShootImages[0],
								x, y, this.aimX, this.aimY);
						break;
					case 2:
						graphics.drawImage(largeShootImages[0], x, y, 33);
						this.enemyHit[index] = hitTest(largeShootImages[0],
								x, y, this.aimX, this.aimY);
				}

				// The flash frame alternates with tick parity. It is centred on the sprite's
				// top-left corner plus the muzzle offset: a 20 x 40 small pose 0 at (100, 200) has
				// its corner at (90, 160) and the flash centre at (100, 171).
				if (this.frameCounter % 2 == 0) {
					switch (kind) {
						case 0:
							graphics.drawImage(
									smallFireImages[0],
									x
											- this.smallShootImages[0].getWidth()
											/ 2 + this.muzzleOffsetX[0][0],
									y
											- this.smallShootImages[0].getHeight()
											+ this.muzzleOffsetY[0][0], 3);
							break;
						case 1:
							graphics.drawImage(
									mediumFireImages[0],
									x
											- this.mediumShootImages[0].getWidth()
											/ 2 + this.muzzleOffsetX[1][0],
									y
											- this.mediumShootImages[0]
											.getHeight()
											+ this.muzzleOffsetY[1][0], 3);
							break;
						case 2:
							graphics.drawImage(
									largeFireImages[0],
									x
											- this.largeShootImages[0].getWidth()
											/ 2 + this.muzzleOffsetX[2][0],
									y
											- this.largeShootImages[0].getHeight()
											+ this.muzzleOffsetY[2][0], 3);
					}
				} else {
					switch (kind) {
						case 0:
							graphics.drawImage(
									smallFireImages[1],
									x
											- this.smallShootImages[0].getWidth()
											/ 2 + this.muzzleOffsetX[0][0],
									y
											- this.smallShootImages[0].getHeight()
											+ this.muzzleOffsetY[0][0], 3);
							break;
						case 1:
							graphics.drawImage(
									mediumFireImages[1],
									x
											- this.mediumShootImages[0].getWidth()
											/ 2 + this.muzzleOffsetX[1][0],
									y
											- this.mediumShootImages[0]
											.getHeight()
											+ this.muzzleOffsetY[1][0], 3);
							break;
						case 2:
							graphics.drawImage(
									largeFireImages[1],
									x
											- this.largeShootImages[0].getWidth()
											/ 2 + this.muzzleOffsetX[2][0],
									y
											- this.largeShootImages[0].getHeight()
											+ this.muzzleOffsetY[2][0], 3);
					}
				}
				break;
			case 1011:
				switch (kind) {
					case 0:
						graphics.drawImage(smallShootImages[1], x, y, 33);
						this.enemyHit[index] = hitTest(smallShootImages[1],
								x, y, this.aimX, this.aimY);
						break;
					case 1:
						graphics.drawImage(mediumShootImages[1], x, y, 33);
						this.enemyHit[index] = hitTest(mediumShootImages[1],
								x, y, this.aimX, this.aimY);
						break;
					case 2:
						graphics.drawImage(largeShootImages[1], x, y, 33);
						this.enemyHit[index] = hitTest(largeShootImages[1],
								x, y, this.aimX, this.aimY);
				}

				// Pose 1 uses column 2 of the muzzle offsets.
				if (this.frameCounter % 2 == 0) {
					switch (kind) {
						case 0:
							graphics.drawImage(
									smallFireImages[0],
									x
											- this.smallShootImages[1].getWidth()
											/ 2 + this.muzzleOffsetX[0][2],
									y
											- this.smallShootImages[1].getHeight()
											+ this.muzzleOffsetY[0][2], 3);
							break;
						case 1:
							graphics.drawImage(
									mediumFireImages[0],
									x
											- this.mediumShootImages[1].getWidth()
											/ 2 + this.muzzleOffsetX[1][2],
									y
											- this.mediumShootImages[1]
											.getHeight()
											+ this.muzzleOffsetY[1][2], 3);
							break;
						case 2:
							graphics.drawImage(
									largeFireImages[0],
									x
											- this.largeShootImages[1].getWidth()
											/ 2 + this.muzzleOffsetX[2][2],
									y
											- this.largeShootImages[1].getHeight()
											+ this.muzzleOffsetY[2][2], 3);
					}
				} else {
					switch (kind) {
						case 0:
							graphics.drawImage(
									smallFireImages[1],
									x
											- this.smallShootImages[1].getWidth()
											/ 2 + this.muzzleOffsetX[0][2],
									y
											- this.smallShootImages[1].getHeight()
											+ this.muzzleOffsetY[0][2], 3);
							break;
						case 1:
							graphics.drawImage(
									mediumFireImages[1],
									x
											- this.mediumShootImages[1].getWidth()
											/ 2 + this.muzzleOffsetX[1][2],
									y
											- this.mediumShootImages[1]
											.getHeight()
											+ this.muzzleOffsetY[1][2], 3);
							break;
						case 2:
							graphics.drawImage(
									largeFireImages[1],
									x
											- this.largeShootImages[1].getWidth()
											/ 2 + this.muzzleOffsetX[2][2],
									y
											- this.largeShootImages[1].getHeight()
											+ this.muzzleOffsetY[2][2], 3);
					}
				}
				break;
			// First dying tick: draws die frame 0, clears the hit flag, counts the kill and moves
			// to 3001 or 3002 at random with 20 ticks to last. updateEnemies has no case for 3000,
			// so this draw is what advances it.
			case 3000:
				switch (kind) {
					case 0:
						graphics.drawImage(this.smallDieImages[0], x, y, 33);
						break;
					case 1:
						graphics.drawImage(this.mediumDieImages[0], x, y, 33);
						break;
					case 2:
						graphics.drawImage(this.largeDieImages[0], x, y, 33);
				}

				this.enemyHit[index] = false;
				this.enemyTimer[index] = 20;
				++this.killCount;
				this.enemyState[index] = 3001 + Math.abs(this.random.nextInt()
						% 2);
				break;
			// 3001 and 3002 show die frames 1 and 2 until updateEnemies hides the slot.
			case 3001:
				switch (kind) {
					case 0:
						graphics.drawImage(this.smallDieImages[1], x, y, 33);
						break;
					case 1:
						graphics.drawImage(this.mediumDieImages[1], x, y, 33);
						break;
					case 2:
						graphics.drawImage(this.largeDieImages[1], x, y, 33);
				}
				break;
			case 3002:
				switch (kind) {
					case 0:
						graphics.drawImage(this.smallDieImages[2], x, y, 33);
						break;
					case 1:
						graphics.drawImage(this.mediumDieImages[2], x, y, 33);
						break;
					case 2:
						graphics.drawImage(this.largeDieImages[2], x, y, 33);
				}
				break;
			case 3003:
				switch (kind) {
					case 0:
						graphics.drawImage(this.smallDieImages[3], x, y, 33);
						break;
					case 1:
						graphics.drawImage(this.mediumDieImages[3], x, y, 33);
						break;
					case 2:
						graphics.drawImage(this.largeDieImages[3], x, y, 33);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Resolves a shot for slots 0 to 6: a slot is killed only if no higher-index slot is also
	 * under the crosshair, so only the enemy drawn on top dies. With slots 2 and 5 both hit, slot
	 * 2 fails on !enemyHit[5] and slot 5 is killed. pendingSound ends as 1 after a kill and 2
	 * otherwise, since each else-if keeps an earlier 1.
	 */
	private void checkEnemyHits() {
		if (this.shotPhase == 2) {
			if (this.enemyHit[0] && !this.enemyHit[1] && !this.enemyHit[2]
					&& !this.enemyHit[3] && !this.enemyHit[4]
					&& !this.enemyHit[5] && !this.enemyHit[6]) {
				this.enemyState[0] = 3000;
				this.pendingSound = 1;
			} else {
				this.pendingSound = 2;
			}

			if (this.enemyHit[1] && !this.enemyHit[2] && !this.enemyHit[3]
					&& !this.enemyHit[4] && !this.enemyHit[5]
					&& !this.enemyHit[6]) {
				this.enemyState[1] = 3000;
				this.pendingSound = 1;
			} else if (this.pendingSound != 1) {
				this.pendingSound = 2;
			}

			if (this.enemyHit[2] && !this.enemyHit[3] && !this.enemyHit[4]
					&& !this.enemyHit[5] && !this.enemyHit[6]) {
				this.enemyState[2] = 3000;
				this.pendingSound = 1;
			} else if (this.pendingSound != 1) {
				this.pendingSound = 2;
			}

			if (this.enemyHit[3] && !this.enemyHit[4] && !this.enemyHit[5]
					&& !this.enemyHit[6]) {
				this.enemyState[3] = 3000;
				this.pendingSound = 1;
			} else if (this.pendingSound != 1) {
				this.pendingSound = 2;
			}

			if (this.enemyHit[4] && !this.enemyHit[5] && !this.enemyHit[6]) {
				this.enemyState[4] = 3000;
				this.pendingSound = 1;
			} else if (this.pendingSound != 1) {
				this.pendingSound = 2;
			}

			if (this.enemyHit[5] && !this.enemyHit[6]) {
				this.enemyState[5] = 3000;
				this.pendingSound = 1;
			} else if (this.pendingSound != 1) {
				this.pendingSound = 2;
			}

			if (this.enemyHit[6]) {
				this.enemyState[6] = 3000;
				this.pendingSound = 1;
			} else if (this.pendingSound != 1) {
				this.pendingSound = 2;
			}
		}

	}

	/**
	 * Advances every slot once per tick. Waiting states count enemyTimer down, state 0 then picks
	 * a new state, moving states step by the kind's speed, and aiming, firing, standing and dying
	 * states hand over as their timers expire. Math.abs(random.nextInt() % n) yields 0 to n - 1.
	 */
	private void updateEnemies() {
		for (int i = 0; i < this.enemyState.length; ++i) {
			switch (this.enemyState[i]) {
				case 0:
					if (this.enemyTimer[i] > 0) {
						--this.enemyTimer[i];
					} else {
						// enemyChoice[i] is a random index into this slot's stateTable row. It
						// picks the new state and also indexes enemyRangeTable[i] for the start X,
						// so each range row must be at least as long as its state row.
						this.enemyChoice[i] = Math.abs(this.random.nextInt()
								% this.stateTable[i].length);
						this.enemyState[i] = this.stateTable[i][this.enemyChoice[i]];
						if (this.enemyState[i] == 4
								|| this.enemyState[i] == 400
								|| this.enemyState[i] == 40000) {
							// Distance to cover: half the x range times a random tenth. For {240,
							// 0} that is 120 * k / 10 for k from 0 to 10, so 0 to 120 in steps of
							// 12; with k = 0 the slot stops on its next update.
							this.enemyMoveLeft[i] = (this.enemyRangeTable[i][0] - this.enemyRangeTable[i][1])
									/ 2
									* Math.abs(this.random.nextInt() % 11)
									/ 10;
							switch (this.enemyKind[i]) {
								case 0:
									// Moving-left states start at range[choice] minus half the roll
									// image width, because the sprite is anchored at bottom
									// centre. With rows {4, 6} and range {240, 0}, state 4 is
									// index 0 and starts at 240 - w/2, entering from the right.
									this.enemyX[i] = this.enemyRangeTable[i][this.enemyChoice[i]]
											- this.smallRollImages[0].getWidth()
											/ 2;
									break;
								case 1:
									this.enemyX[i] = this.enemyRangeTable[i][this.enemyChoice[i]]
											- this.mediumRollImages[0].getWidth()
											/ 2;
									break;
								case 2:
									this.enemyX[i] = this.enemyRangeTable[i][this.enemyChoice[i]]
											- this.largeRollImages[0].getWidth()
											/ 2;
							}
						} else if (this.enemyState[i] == 6
								|| this.enemyState[i] == 600
								|| this.enemyState[i] == 60000) {
							// Same distance for the right-moving states. The start x is
							// range[choice] plus half the roll width, so with {240, 0} state 6
							// (index 1) starts at 0 + w/2 on the left edge.
							this.enemyMoveLeft[i] = (this.enemyRangeTable[i][0] - this.enemyRangeTable[i][1])
									/ 2
									* Math.abs(this.random.nextInt() % 11)
									/ 10;
							switch (this.enemyKind[i]) {
								case 0:
									this.enemyX[i] = this.enemyRangeTable[i][this.enemyChoice[i]]
											+ this.smallRollImages[0].getWidth()
											/ 2;
									break;
								case 1:
									this.enemyX[i] = this.enemyRangeTable[i][this.enemyChoice[i]]
											+ this.mediumRollImages[0].getWidth()
											/ 2;
									break;
								case 2:
									this.enemyX[i] = this.enemyRangeTable[i][this.enemyChoice[i]]
											+ this.largeRollImages[0].getWidth()
											/ 2;
							}
						} else if (this.enemyState[i] == 60
								|| this.enemyState[i] == 40) {
							// Standing states appear at their fixed x and wait 0 to 49 ticks
							// before aiming.
							this.enemyX[i] = this.enemyRangeTable[i][this.enemyChoice[i]];
							this.enemyTimer[i] = Math.abs(this.random
									.nextInt() % 50);
						}
					}
					break;
				// Moving left until the distance is used up: a small enemy with 84 px left at 6 px
				// per tick moves for 14 ticks. It then records state 4 and aims for 0 to 49 ticks.
				case 4:
					switch (this.enemyKind[i]) {
						case 0:
							if (this.enemyMoveLeft[i] > 0) {
								// Kind 0 moves by smallRollSpeed (6 px), kind 1 by mediumRollSpeed
								// (8 px) and kind 2 by largeRollSpeed (10 px) per tick.
								this.enemyMoveLeft[i] -= this.smallRollSpeed;
								this.enemyX[i] -= this.smallRollSpeed;
								// enemyTimer doubles as the roll frame here, cycling 0, 1, 2, 3.
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.previousState[i] = this.enemyState[i];
								this.enemyState[i] = 1000 + Math.abs(this.random
										.nextInt() % 2);
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
							break;
						case 1:
							if (this.enemyMoveLeft[i] > 0) {
								this.enemyMoveLeft[i] -= this.mediumRollSpeed;
								this.enemyX[i] -= this.mediumRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.previousState[i] = this.enemyState[i];
								this.enemyState[i] = 1000 + Math.abs(this.random
										.nextInt() % 2);
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
							break;
						case 2:
							if (this.enemyMoveLeft[i] > 0) {
								this.enemyMoveLeft[i] -= this.largeRollSpeed;
								this.enemyX[i] -= this.largeRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.previousState[i] = this.enemyState[i];
								this.enemyState[i] = 1000 + Math.abs(this.random
										.nextInt() % 2);
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
					}
					break;
				case 6:
					switch (this.enemyKind[i]) {
						case 0:
							if (this.enemyMoveLeft[i] > 0) {
								this.enemyMoveLeft[i] -= this.smallRollSpeed;
								this.enemyX[i] += this.smallRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.previousState[i] = this.enemyState[i];
								this.enemyState[i] = 1000 + Math.abs(this.random
										.nextInt() % 2);
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
							break;
						case 1:
							if (this.enemyMoveLeft[i] > 0) {
								this.enemyMoveLeft[i] -= this.mediumRollSpeed;
								this.enemyX[i] += this.mediumRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.previousState[i] = this.enemyState[i];
								this.enemyState[i] = 1000 + Math.abs(this.random
										.nextInt() % 2);
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
							break;
						case 2:
							if (this.enemyMoveLeft[i] > 0) {
								this.enemyMoveLeft[i] -= this.largeRollSpeed;
								this.enemyX[i] += this.largeRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.previousState[i] = this.enemyState[i];
								this.enemyState[i] = 1000 + Math.abs(this.random
										.nextInt() % 2);
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
					}
					break;
				// A standing slot waits out its delay, then aims. Shoot images are centred on x
				// while state 40 keeps its left edge there, so x moves right by half the shoot
				// width to keep the sprite in place. enemyTimer is already 0, so the next update
				// moves straight to firing.
				case 40:
					if (this.enemyTimer[i] > 0) {
						--this.enemyTimer[i];
					} else {
						this.previousState[i] = this.enemyState[i];
						this.enemyState[i] = 1000 + Math.abs(this.random
								.nextInt() % 2);
						switch (this.enemyKind[i]) {
							case 0:
								switch (this.enemyState[i]) {
									case 1000:
										this.enemyX[i] += this.smallShootImages[0]
												.getWidth() / 2;
										break;
									case 1001:
										this.enemyX[i] += this.smallShootImages[1]
												.getWidth() / 2;
								}
								break;
							case 1:
								switch (this.enemyState[i]) {
									case 1000:
										this.enemyX[i] += this.mediumShootImages[0]
												.getWidth() / 2;
										break;
									case 1001:
										this.enemyX[i] += this.mediumShootImages[1]
												.getWidth() / 2;
								}
								break;
							case 2:
								switch (this.enemyState[i]) {
									case 1000:
										this.enemyX[i] += this.largeShootImages[0]
												.getWidth() / 2;
										break;
									case 1001:
										this.enemyX[i] += this.largeShootImages[1]
												.getWidth() / 2;
								}
						}
					}
					break;
				// After a burst, once the delay ends the slot returns to 40 or 60, or hides in
				// state 0, at random: 41 gives (41 - 1) * 1 = 40 or (41 - 1) * 0 = 0.
				case 41:
				case 61:
					if (this.enemyTimer[i] > 0) {
						--this.enemyTimer[i];
					} else {
						this.enemyState[i] = (this.enemyState[i] - 1)
								* Math.abs(this.random.nextInt() % 2);
						this.enemyTimer[i] = Math.abs(this.random.nextInt()
								% 50);
					}
					break;
				// Mirror of state 40: the right edge sits on x, so x moves left by half the shoot
				// width.
				case 60:
					if (this.enemyTimer[i] > 0) {
						--this.enemyTimer[i];
					} else {
						this.previousState[i] = this.enemyState[i];
						this.enemyState[i] = 1000 + Math.abs(this.random
								.nextInt() % 2);
						switch (this.enemyKind[i]) {
							case 0:
								switch (this.enemyState[i]) {
									case 1000:
										this.enemyX[i] -= this.smallShootImages[0]
												.getWidth() / 2;
										break;
									case 1001:
										this.enemyX[i] -= this.smallShootImages[1]
												.getWidth() / 2;
								}
								break;
							case 1:
								switch (this.enemyState[i]) {
									case 1000:
										this.enemyX[i] -= this.mediumShootImages[0]
												.getWidth() / 2;
										break;
									case 1001:
										this.enemyX[i] -= this.mediumShootImages[1]
												.getWidth() / 2;
								}
								break;
							case 2:
								switch (this.enemyState[i]) {
									case 1000:
										this.enemyX[i] -= this.largeShootImages[0]
												.getWidth() / 2;
										break;
									case 1001:
										this.enemyX[i] -= this.largeShootImages[1]
												.getWidth() / 2;
								}
						}
					}
					break;
				// Running left until x reaches the row's left bound at index 1, then hiding with a
				// 0 to 49 tick delay. Rows for slots that can reach 400 or 600 therefore need two
				// x values.
				case 400:
					switch (this.enemyKind[i]) {
						case 0:
							if (this.enemyX[i] > this.enemyRangeTable[i][1]) {
								this.enemyX[i] -= this.smallRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.enemyState[i] = 0;
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
							break;
						case 1:
							if (this.enemyX[i] > this.enemyRangeTable[i][1]) {
								this.enemyX[i] -= this.mediumRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.enemyState[i] = 0;
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
							break;
						case 2:
							if (this.enemyX[i] > this.enemyRangeTable[i][1]) {
								this.enemyX[i] -= this.largeRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.enemyState[i] = 0;
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
					}
					break;
				// Running right until x reaches the right bound at index 0, then hiding.
				case 600:
					switch (this.enemyKind[i]) {
						case 0:
							if (this.enemyX[i] < this.enemyRangeTable[i][0]) {
								this.enemyX[i] += this.smallRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.enemyState[i] = 0;
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
							break;
						case 1:
							if (this.enemyX[i] < this.enemyRangeTable[i][0]) {
								this.enemyX[i] += this.mediumRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.enemyState[i] = 0;
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
							break;
						case 2:
							if (this.enemyX[i] < this.enemyRangeTable[i][0]) {
								this.enemyX[i] += this.largeRollSpeed;
								if (this.enemyTimer[i] < 3) {
									++this.enemyTimer[i];
								} else {
									this.enemyTimer[i] = 0;
								}
							} else {
								this.enemyState[i] = 0;
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 50);
							}
					}
					break;
				// Aiming: when the delay ends, adding 10 turns 1000/1001 into the firing state
				// 1010/1011 with the same pose, for 20 ticks.
				case 1000:
				case 1001:
					if (this.enemyTimer[i] > 0) {
						--this.enemyTimer[i];
					} else {
						this.enemyState[i] += 10;
						this.enemyTimer[i] = 20;
					}
					break;
				case 1010:
				case 1011:
					// Damage: 1 health on every 4th tick, only while the player is exposed (phase
					// 1); a 21-tick burst lands 5 or 6 hits.
					if (this.frameCounter % 4 == 0 && this.phase == 1
							&& this.health > 0) {
						--this.health;
					}

					if (this.enemyTimer[i] > 0) {
						--this.enemyTimer[i];
					} else {
						// After firing, the previous state decides: a slot that came in moving
						// runs off left or right at random (400 or 600); a standing slot undoes
						// its half-width shift and goes to 41 or 61 with a 0 to 19 tick delay.
						switch (this.previousState[i]) {
							case 4:
							case 6:
								this.enemyState[i] = 400 + Math
										.abs(this.random.nextInt() % 2) * 200;
								break;
							// Subtracts the same half width that state 40 added, using the image
							// of the same pose, so x returns to the standing left edge.
							case 40:
								switch (this.enemyKind[i]) {
									case 0:
										switch (this.enemyState[i]) {
											case 1010:
												this.enemyX[i] -= this.smallShootImages[0]
														.getWidth() / 2;
												break;
											case 1011:
												this.enemyX[i] -= this.smallShootImages[1]
														.getWidth() / 2;
										}
										break;
									case 1:
										switch (this.enemyState[i]) {
											case 1010:
												this.enemyX[i] -= this.mediumShootImages[0]
														.getWidth() / 2;
												break;
											case 1011:
												this.enemyX[i] -= this.mediumShootImages[1]
														.getWidth() / 2;
										}
										break;
									case 2:
										switch (this.enemyState[i]) {
											case 1010:
												this.enemyX[i] -= this.largeShootImages[0]
														.getWidth() / 2;
												break;
											case 1011:
												this.enemyX[i] -= this.largeShootImages[1]
														.getWidth() / 2;
										}
								}

								this.enemyState[i] = this.previousState[i] + 1;
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 20);
								break;
							case 60:
								switch (this.enemyKind[i]) {
									case 0:
										switch (this.enemyState[i]) {
											case 1010:
												this.enemyX[i] += this.smallShootImages[0]
														.getWidth() / 2;
												break;
											case 1011:
												this.enemyX[i] += this.smallShootImages[1]
														.getWidth() / 2;
										}
										break;
									case 1:
										switch (this.enemyState[i]) {
											case 1010:
												this.enemyX[i] += this.mediumShootImages[0]
														.getWidth() / 2;
												break;
											case 1011:
												this.enemyX[i] += this.mediumShootImages[1]
														.getWidth() / 2;
										}
										break;
									case 2:
										switch (this.enemyState[i]) {
											case 1010:
												this.enemyX[i] += this.largeShootImages[0]
														.getWidth() / 2;
												break;
											case 1011:
												this.enemyX[i] += this.largeShootImages[1]
														.getWidth() / 2;
										}
								}

								this.enemyState[i] = this.previousState[i] + 1;
								this.enemyTimer[i] = Math.abs(this.random
										.nextInt() % 20);
						}
					}
					break;
				// Dying frames last 20 ticks; the slot then hides in state 0 with enemyTimer 0, so
				// it picks a new state on the next update.
				case 3001:
				case 3002:
				case 3003:
					if (this.enemyTimer[i] > 0) {
						--this.enemyTimer[i];
					} else {
						this.enemyState[i] = 0;
					}
			}
		}

	}

	/**
	 * Loads sounds and every image for the current level. All loads share one try, so the first
	 * failure ends the method and leaves the later fields at their earlier values, null after
	 * releaseImages.
	 */
	private void loadAssets() {
		try {
			// The players of the last load are closed first. Only shootPlayer is realized here;
			// hitPlayer is prepared when start() is first called on it.
			try {
				// On the first call these fields are null; the exception stops the closes and is
				// ignored.
				this.shootPlayer.close();
				this.hitPlayer.close();
				this.shootStream.close();
				this.hitStream.close();
			} catch (Exception e) {
			}
			this.shootStream = this.getClass().getResourceAsStream("/shoot.wav");
			this.shootPlayer = Manager.createPlayer(this.shootStream, "audio/x-wav");
			this.hitStream = this.getClass().getResourceAsStream("/hit.wav");
			this.hitPlayer = Manager.createPlayer(this.hitStream, "audio/x-wav");
			this.shootPlayer.realize();
			// Background and barrier come from the level's folder, for example /lv2/bg.png on
			// level 2.
			this.background = Image.createImage(new StringBuffer().append("/lv").append(this.level).append("/bg.png").toString());
			this.blindageImage = Image.createImage(new StringBuffer().append("/lv").append(this.level).append("/blindage.png").toString());
			this.crosshairImage = Image.createImage("/post.png");
			this.panelImage = Image.createImage("/panel/panel.png");
			this.healthImage = Image.createImage("/panel/health.png");
			this.ammoImage = Image.createImage("/panel/ammo.png");
			this.loseImage = Image.createImage("/go_lose.png");
			this.winImage = Image.createImage("/go_win.png");
			this.shotImage = Image.createImage("/shot.png");
			// These sizes fix the frame ranges the drawing code indexes: roll and run 0 to 3, die
			// 0 to 2, shoot and fire 0 to 1, player poses 0 to 10, reload 0 to 5.
			this.digitImages = new Image[10];
			this.manImages = new Image[11];
			this.reloadImages = new Image[6];
            this.largeRollImages = new Image[4];
            this.largeRunImages = new Image[4];
            this.largeDieImages = new Image[3];
            this.largeShootImages = new Image[2];
            this.mediumRollImages = new Image[4];
            this.mediumRunImages = new Image[4];
            this.mediumDieImages = new Image[3];
            this.mediumShootImages = new Image[2];
            this.smallRollImages = new Image[4];
            this.smallRunImages = new Image[4];
            this.smallDieImages = new Image[3];
            this.smallShootImages = new Image[2];
            this.largeFireImages = new Image[2];
            this.mediumFireImages = new Image[2];
            this.smallFireImages = new Image[2];

			for (int i = 0; i < this.digitImages.length; ++i) {
				this.digitImages[i] = Image.createImage(new StringBuffer().append("/panel/").append(i).append(".png").toString());
			}

			for (int i = 0; i < this.largeRollImages.length; ++i) {
				// Each enemy kind takes its images from a different folder, rotating with the
				// level. Small uses the level number, medium level % 3 + 1, large (level + 1) % 3
				// + 1. Level 1 gives folders 1, 2, 3; level 2 gives 2, 3, 1; level 3 gives 3, 1,
				// 2.
				this.largeRollImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append((this.level + 1) % 3 + 1).append("/lroll").append(i).append(".png").toString());
                this.mediumRollImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append(this.level % 3 + 1).append("/mroll").append(i).append(".png").toString());
                this.smallRollImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append(this.level).append("/sroll").append(i).append(".png").toString());
			}

			for (int i = 0; i < this.largeRunImages.length; ++i) {
				this.largeRunImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append((this.level + 1) % 3 + 1).append("/lrun").append(i).append(".png").toString());
                this.mediumRunImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append(this.level % 3 + 1).append("/mrun").append(i).append(".png").toString());
                this.smallRunImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append(this.level).append("/srun").append(i).append(".png").toString());
			}

			for (int i = 0; i < this.largeDieImages.length; ++i) {
				this.largeDieImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append((this.level + 1) % 3 + 1).append("/ldie").append(i).append(".png").toString());
                this.mediumDieImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append(this.level % 3 + 1).append("/mdie").append(i).append(".png").toString());
                this.smallDieImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append(this.level).append("/sdie").append(i).append(".png").toString());
			}

			for (int i = 0; i < this.largeShootImages.length; ++i) {
				this.largeShootImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append((this.level + 1) % 3 + 1).append("/lshoot").append(i).append(".png").toString());
                this.mediumShootImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append(this.level % 3 + 1).append("/mshoot").append(i).append(".png").toString());
                this.smallShootImages[i] = Image.createImage(new StringBuffer().append("/enemy/").append(this.level).append("/sshoot").append(i).append(".png").toString());
			}

			// Muzzle flashes come from one folder shared by all levels.
			for (int i = 0; i < this.largeFireImages.length; ++i) {
				this.largeFireImages[i] = Image.createImage(new StringBuffer().append("/efire/lfire").append(i).append(".png").toString());
                this.mediumFireImages[i] = Image.createImage(new StringBuffer().append("/efire/mfire").append(i).append(".png").toString());
                this.smallFireImages[i] = Image.createImage(new StringBuffer().append("/efire/sfire").append(i).append(".png").toString());
			}

			for (int i = 0; i < this.manImages.length; ++i) {
				this.manImages[i] = Image.createImage(new StringBuffer().append("/man/").append(i).append(".png").toString());
			}

			for (int i = 0; i < this.reloadImages.length; ++i) {
				this.reloadImages[i] = Image.createImage(new StringBuffer().append("/man/reload").append(i).append(".png").toString());
			}

			// Each level loads its banner and its single cover image from its own folder.
			switch (this.level) {
				case 1:
					this.levelImage = Image.createImage("/l1.png");
					this.levelImages = new Image[1];
					for (int i = 0; i < this.levelImages.length; ++i) {
						this.levelImages[i] = Image.createImage(new StringBuffer().append("/lv1/").append(i).append(".png").toString());
					}
					break;
				case 2:
					this.levelImage = Image.createImage("/l2.png");
					this.levelImages = new Image[1];

					for (int i = 0; i < this.levelImages.length; ++i) {
						this.levelImages[i] = Image.createImage(new StringBuffer().append("/lv2/").append(i).append(".png").toString());
					}
					break;
				case 3:
					this.levelImage = Image.createImage("/l3.png");
					this.levelImages = new Image[1];

					for (int i = 0; i < this.levelImages.length; ++i) {
						this.levelImages[i] = Image.createImage(new StringBuffer().append("/lv3/").append(i).append(".png").toString());
					}
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Error in image loading").append(e).toString());
		}

	}

	/**
	 * Resets the per-level counters and builds the working enemy arrays from the current level's
	 * tables, sized by those tables: seven slots on levels 1 and 2, eight on level 3. State 21
	 * calls it at progress 80, after loadAssets at 40.
	 */
	private void startLevel() {
		this.inPlay = 1;
		this.frameCounter = 1;
		this.shotPhase = 0;
		this.manFrame = 0;
		this.shellCount = 10;
		this.moveDirection = 0;
		this.scoreTick = 0;
		this.health = 100;
		this.timeLeft = 99;
		this.killCount = 0;
		this.spawnCounter = 0;
		this.timer = 0;
		this.transitionTimer = 0;
		this.pendingTransition = 0;
		int i;
		int j;
		switch (this.level) {
			case 1:
				this.blindageX = 36;
				this.blindageY = 229;
				this.enemyHit = new boolean[this.enemyYTable.length];
				this.enemyState = new int[this.enemyYTable.length];
				this.enemyX = new int[this.enemyYTable.length];
				this.enemyY = new int[this.enemyYTable.length];
				this.enemyChoice = new int[this.enemyYTable.length];
				this.enemyKind = new int[this.kindTable.length];
				this.enemyTimer = new int[this.timerTable.length];
				this.enemyMoveLeft = new int[this.timerTable.length];
				this.previousState = new int[this.timerTable.length];
				// Rows are copied into fresh arrays, so changes to the working arrays cannot reach
				// the level tables.
				this.enemyRangeTable = new int[this.rangeTable.length][];
				this.stateTable = new int[this.stateRanges.length][];
				this.coverX = new int[this.coverXTable.length];
				this.coverY = new int[this.coverYTable.length];

				for (i = 0; i < this.enemyRangeTable.length; ++i) {
					this.enemyRangeTable[i] = new int[this.rangeTable[i].length];
				}

				for (i = 0; i < this.enemyRangeTable.length; ++i) {
					for (j = 0; j < this.enemyRangeTable[i].length; ++j) {
						this.enemyRangeTable[i][j] = this.rangeTable[i][j];
					}
				}

				for (i = 0; i < this.stateTable.length; ++i) {
					this.stateTable[i] = new int[this.stateRanges[i].length];
				}

				for (i = 0; i < this.stateTable.length; ++i) {
					for (j = 0; j < this.stateTable[i].length; ++j) {
						this.stateTable[i][j] = this.stateRanges[i][j];
					}
				}

				for (i = 0; i < this.enemyState.length; ++i) {
					this.enemyState[i] = 0;
					this.enemyY[i] = this.enemyYTable[i];
					this.enemyKind[i] = this.kindTable[i];
					// Initial delay: the remainder by 7 times 5 gives 0 to 30 in steps of 5, so
					// each slot first appears after 10 to 40 ticks (10 to 45 with eight slots).
					this.enemyTimer[i] = 10 + Math.abs(this.random.nextInt() % this.enemyState.length * 5);
				}

				// Only index 0 of the cover arrays is drawn by paint.
				for (i = 0; i < this.coverX.length; ++i) {
					this.coverX[i] = this.coverXTable[i];
					this.coverY[i] = this.coverYTable[i];
				}
				break;
			// Level 2 repeats the same steps with its own tables, with the barrier at (0, 210).
			case 2:
				this.blindageX = 0;
				this.blindageY = 210;
				this.enemyHit = new boolean[this.levelYTable.length];
				this.enemyState = new int[this.levelYTable.length];
				this.enemyX = new int[this.levelYTable.length];
				this.enemyY = new int[this.levelYTable.length];
				this.enemyChoice = new int[this.levelYTable.length];
				this.enemyKind = new int[this.levelKindTable.length];
				this.enemyTimer = new int[this.levelTimerTable.length];
				this.enemyMoveLeft = new int[this.levelTimerTable.length];
				this.previousState = new int[this.levelTimerTable.length];
				this.enemyRangeTable = new int[this.levelRangeTable.length][];
				this.stateTable = new int[this.levelStateTable.length][];
				this.coverX = new int[this.levelCoverXTable.length];
				this.coverY = new int[this.levelCoverYTable.length];

				for (i = 0; i < this.enemyRangeTable.length; ++i) {
					this.enemyRangeTable[i] = new int[this.levelRangeTable[i].length];
				}

				for (i = 0; i < this.enemyRangeTable.length; ++i) {
					for (j = 0; j < this.enemyRangeTable[i].length; ++j) {
						this.enemyRangeTable[i][j] = this.levelRangeTable[i][j];
					}
				}

				for (i = 0; i < this.stateTable.length; ++i) {
					this.stateTable[i] = new int[this.levelStateTable[i].length];
				}

				for (i = 0; i < this.stateTable.length; ++i) {
					for (j = 0; j < this.stateTable[i].length; ++j) {
						this.stateTable[i][j] = this.levelStateTable[i][j];
					}
				}

				for (i = 0; i < this.enemyState.length; ++i) {
					this.enemyState[i] = 0;
					this.enemyY[i] = this.levelYTable[i];
					this.enemyKind[i] = this.levelKindTable[i];
					this.enemyTimer[i] = 10 + Math.abs(this.random.nextInt() % this.enemyState.length * 5);
				}

				for (i = 0; i < this.coverX.length; ++i) {
					this.coverX[i] = this.levelCoverXTable[i];
					this.coverY[i] = this.levelCoverYTable[i];
				}
				break;
			// Level 3 repeats them with eight slots and the barrier at (0, 218).
			case 3:
				this.blindageX = 0;
				this.blindageY = 218;
				this.enemyHit = new boolean[this.stageYTable.length];
				this.enemyState = new int[this.stageYTable.length];
				this.enemyX = new int[this.stageYTable.length];
				this.enemyY = new int[this.stageYTable.length];
				this.enemyChoice = new int[this.stageYTable.length];
				this.enemyKind = new int[this.stageKindTable.length];
				this.enemyTimer = new int[this.stageTimerTable.length];
				this.enemyMoveLeft = new int[this.stageTimerTable.length];
				this.previousState = new int[this.stageTimerTable.length];
				this.enemyRangeTable = new int[this.stageRangeTable.length][];
				this.stateTable = new int[this.stageStateTable.length][];
				this.coverX = new int[this.stageCoverXTable.length];
				this.coverY = new int[this.stageCoverYTable.length];

				for (i = 0; i < this.enemyRangeTable.length; ++i) {
					this.enemyRangeTable[i] = new int[this.stageRangeTable[i].length];
				}

				for (i = 0; i < this.enemyRangeTable.length; ++i) {
					for (j = 0; j < this.enemyRangeTable[i].length; ++j) {
						this.enemyRangeTable[i][j] = this.stageRangeTable[i][j];
					}
				}

				for (i = 0; i < this.stateTable.length; ++i) {
					this.stateTable[i] = new int[this.stageStateTable[i].length];
				}

				for (i = 0; i < this.stateTable.length; ++i) {
					for (j = 0; j < this.stateTable[i].length; ++j) {
						this.stateTable[i][j] = this.stageStateTable[i][j];
					}
				}

				for (i = 0; i < this.enemyState.length; ++i) {
					this.enemyState[i] = 0;
					this.enemyY[i] = this.stageYTable[i];
					this.enemyKind[i] = this.stageKindTable[i];
					this.enemyTimer[i] = 10 + Math.abs(this.random.nextInt() % this.enemyState.length * 5);
				}

				for (i = 0; i < this.coverX.length; ++i) {
					this.coverX[i] = this.stageCoverXTable[i];
					this.coverY[i] = this.stageCoverYTable[i];
				}
				break;
			default:
				break;
		}
		// The crosshair starts centred horizontally and halfway down to blindageY.
		this.aimX = this.screenWidth / 2;
		this.aimY = this.blindageY / 2;
	}

	/**
	 * Draws a value as two digits, tens at x and units 15 px to the right, at y 17. 57 draws 5 at
	 * x and 7 at x + 15; values of 100 or more show only their last two digits, so 120 shows as
	 * 20.
	 */
	private static void drawNumber(Graphics graphics, Image[] digits, int x, int y,
			int anchor, int digitWidth, int value, int digitCount) {

		for (int i = 0; i < 2; ++i) {
			graphics.drawImage(digits[value % 10], x + (2 - i - 1) * 15, 17, 20);
			value /= 10;
		}

	}
}
