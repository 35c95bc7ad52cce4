/*
 * Drives the game end to end on the emulated phone. Each test starts a fresh run through Phone,
 * which constructs a new OneManArmy, sends key presses and polls with Phone.await until the
 * MIDlet's own repaint loop has moved the game on. Screen state is read from the static
 * OneManArmy.state and from fields of the two canvases, with private ones read by reflection.
 * Several tests write gameState, totalScore, level or state directly to jump to a win, a loss or a
 * score screen instead of playing there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each of the player's jobs, through the running MIDlet and its keys.
 */
public class GameTest {
    /**
     * Reads one of gameCanvas2's private int fields by reflection; the Integer cast means the
     * field must hold an int.
     */
    private static int num(OneManArmy game, String field) {
        return Phone.num(game.gameCanvas2, field);
    }

    private static int selected(OneManArmy game) {
        return Phone.num(game.gameCanvas, "selectedItem");
    }

    /** Moves the main menu's selection to an item with the down key. */
    private static void select(OneManArmy game, int item) {
        // Has no step limit, so it relies on the selection wrapping round to reach any item from 0
        // to 5.
        while (selected(game) != item) {
            Phone.press(-2);
        }
    }

    private static void fire(OneManArmy game) {
        // The shell count is taken before the press, so the wait can tell that this shot has
        // ended: shotPhase is back to 0 and exactly one shell is gone, for example 10 becoming 9.
        // With no shells left, fire starts a reload (see the loop at the reload step), so the
        // caller must keep shellCount above 0.
        int shells = num(game, "shellCount");
        Phone.press(Phone.FIRE);
        Phone.await("the shot", () -> num(game, "shotPhase") == 0 && num(game, "shellCount") == shells - 1);
    }

    @Test
    public void startAsksForSoundThenOpensTheMainMenu() {
        OneManArmy game = Phone.start();
        // The constructor resets the static state to 0, so this holds whatever screen an earlier
        // test left behind.
        assertEquals(0, OneManArmy.state);
        // Star answers Yes at the sound prompt, which leaves soundMuted at 0.
        Phone.await("the sound prompt after the loading bar", () -> OneManArmy.state == 101);
        Phone.press(Phone.STAR);
        Phone.await("the intro", () -> OneManArmy.state == 1);
        assertEquals(0, game.soundMuted);
        assertEquals("Sound On", game.gameCanvas.menuItems[2]);
        Phone.press(Phone.FIRE);
        Phone.await("the main menu", () -> OneManArmy.state == 2);

        // A second run on the same emulator, this time answering No with pound; both canvases then
        // label menu item 2 Sound Off.
        game = Phone.start();
        Phone.await("the sound prompt", () -> OneManArmy.state == 101);
        Phone.press(Phone.POUND);
        Phone.await("the intro", () -> OneManArmy.state == 1);
        assertEquals(1, game.soundMuted);
        assertEquals("Sound Off", game.gameCanvas.menuItems[2]);
        assertEquals("Sound Off", game.gameCanvas2.menuItems[2]);
    }

    @Test
    public void mainMenuSelectionMovesAndWraps() {
        OneManArmy game = Phone.toMainMenu(true);
        assertEquals(0, selected(game));
        // The selection starts at 0, and five presses of -2 reach 5, so the menu has six items.
        // DOWN from 5 wraps to 0, -1 from 0 wraps to 5, and UP takes 5 to 4.
        for (int i = 1; i <= 5; i++) {
            Phone.press(-2);
            assertEquals(i, selected(game));
        }
        Phone.press(Phone.DOWN);
        assertEquals(0, selected(game));
        Phone.press(-1);
        assertEquals(5, selected(game));
        Phone.press(Phone.UP);
        assertEquals(4, selected(game));
    }

    @Test
    public void startGameLoadsLevelOne() {
        OneManArmy game = Phone.toMainMenu(true);
        Phone.startGame(game);
        // Starting play hands the display to gameCanvas2. Level 1 has ten shells and seven enemy
        // slots.
        assertEquals(game.gameCanvas2, game.display.getCurrent());
        assertEquals(1, game.gameCanvas2.level);
        assertEquals(10, num(game, "shellCount"));
        assertEquals(7, ((int[]) Phone.get(game.gameCanvas2, "enemyState")).length);
        assertNotNull(Phone.get(game.gameCanvas2, "background"));
        int frame = num(game, "frameCounter");
        // A changing frameCounter shows that the loop is repainting gameCanvas2.
        Phone.await("ticks", () -> num(game, "frameCounter") != frame);
    }

    @Test
    public void playMovesTheCrosshairShootsKillsAndReloads() {
        OneManArmy game = Phone.toMainMenu(false);
        Phone.startGame(game);
        GameCanvas2 canvas = game.gameCanvas2;

        // Chases a standing enemy with the crosshair and shoots it.
        long end = System.currentTimeMillis() + 40000;
        // Bounded by its own 40-second limit, because this loop calls no await until the shot
        // step.
        while (num(game, "killCount") == 0 && System.currentTimeMillis() < end) {
            int[] state = (int[]) Phone.get(canvas, "enemyState");
            int[] x = (int[]) Phone.get(canvas, "enemyX");
            int[] y = (int[]) Phone.get(canvas, "enemyY");
            boolean[] hit = (boolean[]) Phone.get(canvas, "enemyHit");
            int target = -1;
            for (int i = 0; i < state.length; i++) {
                // The test treats enemy states 1000 to 1011 as a standing enemy. If any of them
                // already has its hit flag set, target -2 stops the search and that enemy is shot
                // at once.
                if (state[i] >= 1000 && state[i] <= 1011) {
                    if (hit[i]) {
                        target = -2;
                        break;
                    }
                    // Otherwise the last standing enemy in slot order becomes the target.
                    target = i;
                }
            }
            if (target == -2) {
                // An empty magazine is reloaded first, because a shot can only be waited for while
                // shellCount is above 0.
                if (num(game, "shellCount") == 0) {
                    Phone.press(Phone.FIRE);
                    Phone.await("the reload", () -> num(game, "shellCount") == 10);
                }
                fire(game);
            } else if (target >= 0) {
                int dx = x[target] - num(game, "aimX");
                // The aim point is 15 pixels above enemyY. Horizontal distance is closed first,
                // down to 6 pixels or less, then vertical: dx 20 gives RIGHT, while dx 3 with dy
                // -8 gives UP.
                int dy = y[target] - 15 - num(game, "aimY");
                int key = Math.abs(dx) > 6 ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : dy > 0 ? Phone.DOWN : Phone.UP;
                // Holding the key for 40 ms moves the crosshair a short step, so it can close in
                // without overshooting by much.
                Phone.hold(key);
                Phone.pause(40);
                Phone.release(key);
            }
            Phone.pause(20);
        }
        assertEquals(1, num(game, "killCount"));

        Phone.hold(Phone.LEFT);
        Phone.await("the left limit", () -> num(game, "aimX") == 10);
        // The key stays held 150 ms past the limit to show that aimX stays at 10 and goes no
        // further.
        Phone.pause(150);
        Phone.release(Phone.LEFT);
        assertEquals(10, num(game, "aimX"));
        Phone.hold(Phone.UP);
        // The crosshair clamps to x 10 to 230 and y 45 to 219; these waits expect -4 to move it
        // right and -2 to move it down.
        Phone.await("the top limit, below the panel", () -> num(game, "aimY") == 45);
        Phone.release(Phone.UP);
        Phone.hold(-4);
        Phone.await("the right limit", () -> num(game, "aimX") == 230);
        Phone.release(-4);
        Phone.hold(-2);
        Phone.await("the lower limit", () -> num(game, "aimY") == 219);
        Phone.release(-2);

        while (num(game, "shellCount") > 0) {
            fire(game);
        }
        // Fire with no shells starts the reload, and phase is already 2 when press returns 60 ms
        // later.
        Phone.press(Phone.FIRE);
        assertEquals(2, num(game, "phase"));
        // The reload ends with phase back at 0 and a full ten shells.
        Phone.await("ten shells again", () -> num(game, "shellCount") == 10 && num(game, "phase") == 0);
    }

    @Test
    public void poundPausesAndResumesPlay() {
        OneManArmy game = Phone.toMainMenu(false);
        Phone.startGame(game);
        Phone.press(Phone.POUND);
        assertTrue(game.gameCanvas2.paused);
        int frame = num(game, "frameCounter");
        // About six 50 ms ticks pass while paused, and frameCounter must not change during them.
        Phone.pause(300);
        assertEquals(frame, num(game, "frameCounter"));
        Phone.press(Phone.POUND);
        assertFalse(game.gameCanvas2.paused);
        Phone.await("play again", () -> num(game, "frameCounter") != frame);
    }

    @Test
    public void inGameMenuContinuesRestartsTogglesSoundAndLeavesForTheMainMenu() {
        OneManArmy game = Phone.toMainMenu(false);
        GameCanvas2 canvas = game.gameCanvas2;
        Phone.startGame(game);
        // Star opens the in-game menu, and fire on its first entry closes it again.
        Phone.press(Phone.STAR);
        assertTrue(canvas.menuOpen);
        Phone.press(Phone.FIRE);
        assertFalse(canvas.menuOpen);

        Phone.press(Phone.STAR);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The test expects fire on the third entry to leave sound on, and a further star to turn
        // it off.
        assertEquals(0, game.soundMuted);
        assertEquals("Sound On", game.gameCanvas.menuItems[2]);
        Phone.press(Phone.STAR);
        assertEquals(1, game.soundMuted);
        assertEquals("Sound Off", canvas.menuItems[2]);

        // A non-zero total is set so the restart below can be seen to zero it.
        canvas.totalScore = 120;
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // gameState 21 marks the new game. The wait after it uses the same play condition as
        // Phone.startGame.
        Phone.await("a new game", () -> canvas.gameState == 21);
        assertEquals(0, canvas.totalScore);
        Phone.await("play", () -> canvas.gameState == 0 && num(game, "timer") >= 50);

        // Spending one shell marks this game, so 9 shells after Continue show that the same game
        // resumed.
        fire(game);
        Phone.press(Phone.STAR);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await("the main menu", () -> OneManArmy.state == 2 && game.canvasMode == 0);
        // A game left from the in-game menu is kept, so the main menu's first item reads Continue.
        assertEquals("Continue", game.gameCanvas.menuItems[0]);
        Phone.press(Phone.FIRE);
        Phone.await("the same game", () -> game.canvasMode == 2 && !canvas.paused && num(game, "frameCounter") > 0);
        assertEquals(0, canvas.gameState);
        assertEquals(1, canvas.level);
        assertEquals(9, num(game, "shellCount"));
    }

    @Test
    public void wonLevelsLeadToTheNextAndTheLastToTopScore() {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output and error output are captured so the end can check that nothing printed Error or
        // Exception. ScoreStore.save prints a stack trace when it fails, so a failed store write
        // would fail this test.
        System.setOut(new PrintStream(printed, true));
        System.setErr(System.out);
        OneManArmy game = Phone.toMainMenu(true);
        GameCanvas2 canvas = game.gameCanvas2;
        try {
            Phone.startGame(game);
            for (int level = 1; level <= 3; level++) {
                int lv = level;
                int before = canvas.totalScore;
                // gameState 200 jumps straight to the win path. The scorecard is ready once
                // gameState is 2 and scoreTick reaches 10000.
                canvas.gameState = 200;
                Phone.await("the win scorecard", () -> canvas.gameState == 2 && num(game, "scoreTick") == 10000);
                assertTrue(canvas.totalScore > before);
                Phone.press(Phone.FIRE);
                if (level < 3) {
                    // lv is a copy of level, because the lambda needs a variable that is
                    // effectively final.
                    Phone.await("the next level", () -> canvas.level == lv + 1 && canvas.gameState == 0 && num(game, "timer") >= 50);
                    assertNotNull(Phone.get(canvas, "background"));
                    // Level 2 has seven enemy slots and level 3 has eight.
                    assertEquals(lv == 1 ? 7 : 8, ((int[]) Phone.get(canvas, "enemyState")).length);
                }
            }
            // Fire on the third level's scorecard ends the game and goes back to the main menu.
            Phone.await("the main menu", () -> OneManArmy.state == 2 && game.canvasMode == 0);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("Error"));
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
        // After the last level the game is over, so the first item is Start Game again and the
        // run's total heads the score table.
        assertEquals("Start Game", game.gameCanvas.menuItems[0]);
        assertEquals(canvas.totalScore, game.gameCanvas.scores[0]);
    }

    @Test
    public void lostLevelStartsOverOrReturnsToTheMainMenu() {
        OneManArmy game = Phone.toMainMenu(false);
        GameCanvas2 canvas = game.gameCanvas2;
        Phone.startGame(game);
        canvas.totalScore = 250;
        // gameState 100 jumps to the loss path. The scorecard keeps the total of 250, and star
        // starts over on level 1 with the score cleared.
        canvas.gameState = 100;
        Phone.await("the loss scorecard", () -> canvas.gameState == 1);
        assertEquals(250, canvas.totalScore);
        Phone.press(Phone.STAR);
        Phone.await("level 1 again", () -> canvas.gameState == 0 && num(game, "timer") >= 50);
        assertEquals(1, canvas.level);
        assertEquals(0, canvas.totalScore);

        canvas.totalScore = 250;
        canvas.gameState = 100;
        Phone.await("the loss scorecard", () -> canvas.gameState == 1);
        // Pound on the loss scorecard leaves for the main menu, and the 250 enters the table at
        // the top.
        Phone.press(Phone.POUND);
        Phone.await("the main menu", () -> OneManArmy.state == 2 && game.canvasMode == 0);
        assertEquals(250, game.gameCanvas.scores[0]);
    }

    @Test
    public void instructionsAndAboutGoBack() {
        OneManArmy game = Phone.toMainMenu(false);
        // Item 1 opens the instructions (state 21). They fit one page, so page stays 1 after both
        // DOWN and UP.
        select(game, 1);
        Phone.press(Phone.FIRE);
        assertEquals(21, OneManArmy.state);
        Phone.press(Phone.DOWN);
        Phone.await("the page clamped", () -> Phone.num(game.gameCanvas, "page") == 1);
        Phone.press(Phone.UP);
        Phone.await("the page clamped", () -> Phone.num(game.gameCanvas, "page") == 1);
        Phone.press(Phone.POUND);
        assertEquals(2, OneManArmy.state);

        // Item 4 opens state 24, and pound returns from it to the main menu as well.
        select(game, 4);
        Phone.press(Phone.FIRE);
        assertEquals(24, OneManArmy.state);
        Phone.press(Phone.POUND);
        assertEquals(2, OneManArmy.state);
    }

    @Test
    public void topScoreIsSortedAndKeptInTheRecordStore() throws Exception {
        OneManArmy game = Phone.toMainMenu(false);
        GameCanvas2 canvas = game.gameCanvas2;
        // Two lost games, with totals 300 then 500, must come out sorted as 500 then 300.
        for (int total : new int[] {300, 500}) {
            Phone.startGame(game);
            canvas.totalScore = total;
            canvas.gameState = 100;
            Phone.await("the loss scorecard", () -> canvas.gameState == 1);
            Phone.press(Phone.FIRE);
            Phone.await("the main menu", () -> OneManArmy.state == 2 && game.canvasMode == 0);
        }
        select(game, 3);
        Phone.press(Phone.FIRE);
        assertEquals(23, OneManArmy.state);
        assertEquals(500, game.gameCanvas.scores[0]);
        assertEquals(300, game.gameCanvas.scores[1]);
        RecordStore store = RecordStore.openRecordStore(game.scoreKey, false);
        // ScoreStore.save replaces the table record rather than adding one, so the store under
        // scoreKey holds exactly one record.
        assertEquals(1, store.getNumRecords());
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        assertEquals("E@500/E*300~A^0(B)0!C#0%F&0", new String(record));
        store.closeRecordStore();
        Phone.press(Phone.POUND);
        assertEquals(2, OneManArmy.state);

        // State 17 leads to the submit-score prompt on fire, and No (#) leaves it for the menu.
        OneManArmy.state = 17;
        Phone.await("the menu background", () -> OneManArmy.state == 9);
        Phone.press(Phone.FIRE);
        assertEquals(13, OneManArmy.state);
        Phone.press(Phone.POUND);
        assertEquals(2, OneManArmy.state);
    }

    @Test
    public void mainMenuSoundToggleSilencesMusicAndGameSounds() {
        OneManArmy game = Phone.toMainMenu(true);
        // With sound on, the menu music player reaches STARTED.
        Phone.await("the music", () -> ((Player) Phone.get(game.gameCanvas, "player")).getState() == Player.STARTED);
        select(game, 2);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.soundMuted);
        assertEquals("Sound Off", game.gameCanvas.menuItems[2]);
        assertEquals("Sound Off", game.gameCanvas2.menuItems[2]);
        assertNotEquals(Player.STARTED, ((Player) Phone.get(game.gameCanvas, "player")).getState());

        // Two UPs from item 2 bring the selection back to Start Game.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.startGame(game);
        fire(game);
        Phone.pause(200);
        // While muted, the shot's sound stays pending and pendingSound stays non-zero.
        assertNotEquals(0, num(game, "pendingSound"));

        Phone.press(Phone.STAR);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await("the main menu", () -> OneManArmy.state == 2 && game.canvasMode == 0);
        select(game, 2);
        Phone.press(Phone.FIRE);
        // Unmuting starts the music again. Continuing the game then plays the pending shot sound,
        // and pendingSound falls to 0.
        assertEquals(0, game.soundMuted);
        Phone.await("the music", () -> ((Player) Phone.get(game.gameCanvas, "player")).getState() == Player.STARTED);
        select(game, 0);
        Phone.press(Phone.FIRE);
        Phone.await("the shot sound played", () -> game.canvasMode == 2 && num(game, "pendingSound") == 0);
    }

    @Test
    public void exitEndsTheGameFromBothMenus() {
        OneManArmy game = Phone.toMainMenu(false);
        // Item 5 ends the game. Phone.ended waits until the host no longer holds a OneManArmy and
        // no run loop is alive.
        select(game, 5);
        Phone.press(Phone.FIRE);
        Phone.await("the end of the game", Phone::ended);

        OneManArmy second = Phone.toMainMenu(false);
        Phone.startGame(second);
        // From the in-game menu, one UP from where it opens and then fire ends the game too.
        Phone.press(Phone.STAR);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.await("the end of the game", Phone::ended);
    }

    @Test
    public void hidingTheGamePausesPlay() throws Exception {
        OneManArmy game = Phone.toMainMenu(false);
        Phone.startGame(game);
        // Showing another screen over the game pauses play by itself.
        game.display.setCurrent(new Form("Incoming call"));
        Phone.await("the pause", () -> game.gameCanvas2.paused);
        game.display.setCurrent(game.gameCanvas2);
        Phone.await("the game shown", () -> game.display.getCurrent() == game.gameCanvas2);
        int frame = num(game, "frameCounter");
        Phone.pause(300);
        // The game stays paused after it is shown again, and only pound resumes it.
        assertTrue(game.gameCanvas2.paused);
        assertEquals(frame, num(game, "frameCounter"));
        Phone.press(Phone.POUND);
        Phone.await("play again", () -> num(game, "frameCounter") != frame);

        // The host pauses the MIDlet and starts it again: the same game goes on.
        GameCanvas2 canvas = game.gameCanvas2;
        // pauseApp clears the loop thread so run returns. startApp then keeps the existing
        // canvases, because gameCanvas is already set, and starts a new loop.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.await("the loop stopped", () -> !Phone.looping());
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(canvas, game.gameCanvas2);
        Phone.await("the game shown and played", () -> game.display.getCurrent() == canvas && Phone.looping());

        // Hidden on a scorecard, the game is not paused there, and the scorecard still leads on.
        Phone.press(Phone.POUND);
        assertFalse(canvas.paused);
        // On the loss scorecard, hiding does not pause the game, and pound still leads on to the
        // main menu.
        canvas.gameState = 100;
        Phone.await("the loss scorecard", () -> canvas.gameState == 1);
        game.display.setCurrent(new Form("Incoming call"));
        game.display.setCurrent(canvas);
        Phone.await("the game shown", () -> game.display.getCurrent() == canvas);
        Phone.press(Phone.POUND);
        Phone.await("the main menu", () -> OneManArmy.state == 2 && game.canvasMode == 0);
    }
}
