import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules that the jobs rest on: the hit test, the text pages, the score table and its store,
 * the shot and reload phases, and the keys that the game refuses.
 */
public class RulesTest {
    private static int num(OneManArmy game, String field) {
        return Phone.num(game.gameCanvas2, field);
    }

    @Test
    public void hitTestCountsTouchingEdges() throws Exception {
        Phone.start();
        Method hitTest = GameCanvas2.class.getDeclaredMethod("hitTest", Image.class, int.class, int.class, int.class, int.class);
        hitTest.setAccessible(true);
        Image sprite = Image.createImage(20, 30);
        // The sprite, anchored at bottom centre (100, 200), spans x 90 to 110 and y 170 to 200.
        int[][] shots = {{111, 185}, {89, 185}, {100, 169}, {100, 201}, {112, 185}, {88, 185}, {100, 168}, {100, 202}};
        for (int i = 0; i < shots.length; i++) {
            boolean hit = (Boolean) hitTest.invoke(null, sprite, 100, 200, shots[i][0], shots[i][1]);
            assertEquals("shot at " + shots[i][0] + "," + shots[i][1], i < 4, hit);
        }
    }

    @Test
    public void textPagesClampAndShowTheirArrows() {
        OneManArmy game = Phone.toMainMenu(false);
        // The story: 15 lines at 13 a page. "}" stands below y 288 when a later page exists, "{"
        // above it when an earlier one does.
        OneManArmy.state = 20;
        Phone.pause(150);
        assertEquals(1, Phone.num(game.gameCanvas, "page"));
        assertTrue(Phone.white(110, 289, 130, 300));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.pause(100);
        assertEquals(2, Phone.num(game.gameCanvas, "page"));
        assertFalse(Phone.white(110, 289, 130, 300));
        assertTrue(Phone.white(110, 275, 130, 288));
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.pause(100);
        assertEquals(1, Phone.num(game.gameCanvas, "page"));

        // The instructions fit one page: no arrow.
        OneManArmy.state = 21;
        Phone.pause(150);
        assertFalse(Phone.white(110, 275, 130, 300));
    }

    @Test
    public void scoreTableEntersSortsAndReplacesItsRecord() throws Exception {
        OneManArmy game = Phone.toMainMenu(false);
        // A total enters when it reaches any listed score; the lowest listed one is dropped.
        for (int total : new int[] {10, 30, 50, 20, 40, 35, 20, 5}) {
            game.gameCanvas2.totalScore = total;
            OneManArmy.state = 16;
            Phone.await("the main menu", () -> OneManArmy.state == 2);
        }
        int[] expected = {50, 40, 35, 30, 20};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], game.gameCanvas.scores[i]);
        }
        RecordStore store = RecordStore.openRecordStore(game.scoreKey, false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        assertTrue(new String(record), new String(record).matches("\\w@50/\\w\\*40~\\w\\^35\\(\\w\\)30!\\w#20%\\w&\\d+"));
        store.closeRecordStore();

        ScoreStore.save("A@1/B*0~C^0(D)0!E#0%F&0$other");
        ScoreStore.save("A@2/B*1~C^0(D)0!E#0%F&0$other");
        store = RecordStore.openRecordStore("other", false);
        assertEquals(1, store.getNumRecords());
        assertEquals("A@2/B*1~C^0(D)0!E#0%F&0", new String(store.enumerateRecords(null, null, false).nextRecord()));
        store.closeRecordStore();
    }

    @Test
    public void shotAndReloadRefuseKeysUntilTheyEnd() {
        OneManArmy game = Phone.toMainMenu(false);
        Phone.press(Phone.FIRE);
        Phone.await("the intro", () -> game.canvasMode == 2 && game.gameCanvas2.gameState == 0);
        Phone.press(Phone.FIRE);
        assertEquals("no shot during the intro", 10, num(game, "shellCount"));
        Phone.await("play", () -> num(game, "timer") >= 50);

        // A shot: flash, then the hit frame, then ready; a second fire or a move meanwhile is lost.
        int aimX = num(game, "aimX");
        Phone.hold(Phone.FIRE);
        Phone.hold(Phone.FIRE);
        Phone.hold(Phone.LEFT);
        Phone.release(Phone.LEFT);
        Phone.await("the hit frame", () -> num(game, "shotPhase") == 2);
        Phone.await("the end of the shot", () -> num(game, "shotPhase") == 0);
        assertEquals(9, num(game, "shellCount"));
        assertEquals(aimX, num(game, "aimX"));

        while (num(game, "shellCount") > 0) {
            Phone.press(Phone.FIRE);
            Phone.await("the end of the shot", () -> num(game, "shotPhase") == 0);
        }
        Phone.hold(Phone.FIRE);
        Phone.hold(Phone.LEFT);
        Phone.release(Phone.LEFT);
        Phone.await("the reload", () -> num(game, "phase") == 2);
        assertEquals(0, num(game, "moveDirection"));
        Phone.await("the reload", () -> num(game, "phase") == 0);
        assertEquals(10, num(game, "shellCount"));
        assertEquals(aimX, num(game, "aimX"));
    }

    @Test
    public void pauseMenuAndScorecardsRefuseKeysOutOfTurn() {
        OneManArmy game = Phone.toMainMenu(false);
        GameCanvas2 canvas = game.gameCanvas2;
        Phone.startGame(game);
        Phone.press(Phone.POUND);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.STAR);
        assertEquals(10, num(game, "shellCount"));
        assertFalse(canvas.menuOpen);
        Phone.press(Phone.POUND);
        Phone.press(Phone.STAR);
        Phone.press(Phone.POUND);
        assertFalse(canvas.paused);
        assertTrue(canvas.menuOpen);
        Phone.press(Phone.FIRE);

        // Level 1's scorecard waits for its count-up; level 2's goes on at once.
        canvas.totalScore = 1000000;
        canvas.gameState = 200;
        Phone.await("the win scorecard", () -> canvas.gameState == 2);
        Phone.press(Phone.FIRE);
        Phone.pause(100);
        assertEquals(2, canvas.gameState);
        assertEquals(1, canvas.level);
        canvas.level = 2;
        Phone.press(Phone.FIRE);
        assertEquals(3, canvas.level);
    }
}
