/*
 * Drives the menu side of the game as a state machine on the shared static OneManArmy.state. paint
 * picks the screen to draw from that value, and keyPressed and handleSelect change the value in
 * response to keys, so the next repaint shows the new screen. Several states are transient:
 * painting them reloads resources, updates the score table, sets the midlet's canvasMode and then
 * moves to another state or gives the display to gameCanvas or gameCanvas2. The MIDI player and
 * the menu images are shared between paint and the key handlers, and releaseResources drops them
 * before loadGameResources creates new ones. submitScores keeps scores and ranks sorted
 * highest-first and passes a packed string of the table to ScoreStore.save.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas {
    /**
     * Owning midlet; it supplies screen size, font, text renderer, the soundMuted flag, the
     * display and both canvases that this class switches between.
     */
    OneManArmy midlet;
    /**
     * Read in submitScores, where it is appended to the storage key written to midlet.scoreKey.
     */
    int mode;
    /**
     * Recomputed by drawTextPage on every call from the line count, then used to clamp page and
     * choose the arrow hints.
     */
    private int pageCount;
    private Image loadingImage;
    private Image logoImage;
    private Image introImage;
    private Image menuImage;
    private Image soundImage;
    private Image selectedButton;
    private Image button;
    /**
     * Current 1-based page for drawTextPage. keyPressed moves it by one in the paged states, and
     * handleSelect resets it to 0, which the next draw raises to 1.
     */
    private int page;
    /**
     * Loading-bar width in pixels, advanced by 5 per paint and reset at 120, so a byte holds it
     * without overflow. Example: 24 paints take it from 0 to 120.
     */
    private byte progress;
    private boolean gameStarted;
    /**
     * Parallel to scores: ranks[i] belongs to scores[i], and submitScores swaps both together to
     * keep the pairs aligned.
     */
    String[] ranks;
    /**
     * Six slots starting at zero. The Top Score screen shows only the first five, and slot 5 takes
     * a new score in states 18 and 19 before sorting.
     */
    int[] scores;
    /**
     * Entry 0 switches between "Start Game" and "Continue" and entry 2 between "Sound On" and
     * "Sound Off". handleSelect compares these texts with equals to decide what to do, so the
     * labels act as state.
     */
    String[] menuItems;
    private String[] pauseItems;
    private String[] textLines;
    /**
     * Index into menuItems for the main menu; keyPressed wraps it at both ends.
     */
    private int selectedItem;
    /**
     * Index into pauseItems for the pause menu (state 100); it wraps like selectedItem.
     */
    private int pauseSelection;
    /**
     * Cycles through 0, 1 and 2 in state 7777 under up and down keys.
     */
    private int highlight;
    private Player player;
    private InputStream midiStream;
    /**
     * Kept between 0 and 5 in state 255 by keyPressed. It decides which scroll arrows are drawn,
     * and handleSelect resets it to 0.
     */
    private int rowIndex;
    /**
     * Number of swaps in the current bubble-sort pass. A pass with zero swaps lets submitScores
     * stop early.
     */
    private int swapCount;
    /**
     * Static settings table, rebuilt in state 25 and passed to the ad manager shown at exit.
     */
    static Hashtable configHashTable;

    /**
     * Sets up the default menus and score table, then loads the intro images and realizes the MIDI
     * player. Any failure is printed and leaves the fields that come after it null. menuImage and
     * the buttons are not loaded here; they come from loadGameResources.
     */
    public GameCanvas(OneManArmy midlet) {
        this.ranks = new String[]{"A", "B", "C", "D", "E", "F"};
        // All zeros at start, so the first totalScore of zero or more passes the table checks in
        // states 16, 18 and 19.
        this.scores = new int[6];
        this.menuItems = new String[]{"Start Game", "Instructions", "Sound On", "Top Score", "About", "Exit"};
        this.pauseItems = new String[]{"Continue", "New Game", "Main Menu", "Exit"};
        this.midlet = midlet;

        try {
            this.loadingImage = Image.createImage("/loading.png");
            this.logoImage = Image.createImage("/fugulogo.png");
            this.introImage = Image.createImage("/intro.png");
            this.soundImage = Image.createImage("/sound.png");
            Image.createImage("/vol0.png");
            Image.createImage("/vol1.png");
            this.midiStream = this.getClass().getResourceAsStream("/intro.mid");
            this.player = Manager.createPlayer(this.midiStream, "audio/midi");
            // Realizing now means the start calls in paint act on a player that has already
            // fetched its data.
            this.player.realize();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops every image and the player so that loadGameResources can load a new set. If player is
     * already null, close throws a NullPointerException that the empty catch swallows. In that
     * case the stream close is skipped, and the fields are still set to null.
     */
    public final void releaseResources() {
        this.loadingImage = null;
        this.logoImage = null;
        this.introImage = null;
        this.menuImage = null;
        try {
            // The old player and its stream are closed before they are dropped, so each return to
            // the menu does not leave another one open.
            this.player.close();
            this.midiStream.close();
        } catch (Exception e) {
        }
        this.midiStream = null;
        this.player = null;
        this.soundImage = null;
        this.selectedButton = null;
        this.button = null;
        // Requests collection after the references are cleared so the memory can be reused by the
        // images loaded next.
        System.gc();
    }

    /**
     * Frees gameCanvas2's images first, then pauses the game and loads a new player and the three
     * menu images. The screens that draw menuImage or the buttons depend on this call. Example:
     * select on the intro goes through state 11112, which calls this before state 2 draws the
     * menu.
     */
    private void loadGameResources() {
        GameCanvas2 gameCanvas2 = this.midlet.gameCanvas2;

        try {
            gameCanvas2.releaseImages();
            System.gc();
        } catch (Exception e) {
            System.out.println((new StringBuffer("Error in image loading")).append(e).toString());
        }

        // Marks the game canvas paused while the menu is active. Select on "Start Game" or
        // "Continue" clears the flag again.
        gameCanvas2.paused = true;

        try {
            // A new stream and player are created on every call. releaseResources closes the old
            // ones.
            this.midiStream = this.getClass().getResourceAsStream("/intro.mid");
            this.player = Manager.createPlayer(this.midiStream, "audio/midi");
            this.player.realize();
            this.player.getControl("VolumeControl");
            this.menuImage = Image.createImage("/menu.png");
            this.selectedButton = Image.createImage("/btn_2.png");
            this.button = Image.createImage("/btn_1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stops the music when the canvas leaves the screen, but only with sound on (soundMuted 0).
     * The menu states restart it with start on their next paint.
     */
    public final void hideNotify() {
        if (this.midlet.soundMuted == 0) {
            try {
                this.player.stop();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Clears the screen and draws the screen selected by OneManArmy.state. Some cases also change
     * state or the current display, so a single repaint can advance the flow by one step. Anchors
     * follow MIDP Graphics: 20 is TOP|LEFT, 24 TOP|RIGHT, 17 TOP|HCENTER, 33 BOTTOM|HCENTER and 3
     * the centre.
     */
    public final void paint(Graphics gfx) {
        gfx.setFont(this.midlet.font);
        gfx.setColor(0, 0, 0);
        // Fixed 320 by 320 clear before each screen; the strip below 320 is blacked out after the
        // switch.
        gfx.fillRect(0, 0, 320, 320);
        switch (OneManArmy.state) {
            // Splash with a loading bar. The bar is drawn at the current progress, and progress
            // then grows by 5. Example: the first paint draws 0 px and the 24th draws 115 px and
            // brings progress to 120. progress then resets and state becomes 101, the sound
            // prompt, so the bar only advances when paint runs again.
            case 0:
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, this.midlet.screenWidth, 320);
                gfx.drawImage(this.loadingImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 3);
                this.midlet.textRenderer.setStyle(3);
                this.midlet.textRenderer.drawString(gfx, "Loading...", this.midlet.screenWidth / 2, this.midlet.screenHeight - 5, 33);
                gfx.setColor(255, 255, 255);
                // The bar sits at y = screenHeight, in the strip below the text area, centred with
                // a 60 px half-width.
                gfx.fillRect(this.midlet.screenWidth / 2 - 60, this.midlet.screenHeight, 120, 10);
                gfx.setColor(255, 0, 0);
                gfx.fillRect(this.midlet.screenWidth / 2 - 60, this.midlet.screenHeight, this.progress, 10);
                gfx.setColor(0, 0, 0);
                gfx.drawRect(this.midlet.screenWidth / 2 - 60, this.midlet.screenHeight, 120, 10);
                this.progress += 5;
                if (this.progress >= 120) {
                    this.progress = 0;
                    OneManArmy.state = 101;
                }
                break;
            // Intro picture with the music playing when sound is on. Select here moves to 11112,
            // which loads the menu.
            case 1:
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.start();
                    } catch (Exception e) {
                    }
                }

                gfx.drawImage(this.introImage, 0, 0, 20);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "press 5 or joystick ", this.midlet.screenWidth / 2, this.midlet.screenHeight - 25, 33);
                this.midlet.textRenderer.drawString(gfx, "to continue", this.midlet.screenWidth / 2, this.midlet.screenHeight - 5, 33);
                break;
            // Main menu. Buttons stack from y 100 in 30 px steps, and the selected index gets
            // selectedButton. Example: item 3 is drawn at y 190 and its text at 192.
            case 2:
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.start();
                    } catch (Exception e) {
                    }
                }

                gfx.drawImage(this.menuImage, 0, 0, 20);

                for (int i = 0; i < this.menuItems.length; ++i) {
                    if (i != this.selectedItem) {
                        gfx.drawImage(this.button, this.midlet.screenWidth / 2, 100 + i * 30, 17);
                    } else {
                        this.midlet.textRenderer.setStyle(1);
                        gfx.drawImage(this.selectedButton, this.midlet.screenWidth / 2, 100 + i * 30, 17);
                    }

                    this.midlet.textRenderer.drawString(gfx, this.menuItems[i], this.midlet.screenWidth / 2, 100 + i * 30 + 2, 17);
                }
                break;
            // Shows only the menu background. Fire in this state moves on to the submit prompt,
            // state 13.
            case 9:
                gfx.drawImage(this.menuImage, 0, 0, 20);
                break;
            // Same timed bar as state 0 with the logo image; it also ends in state 101.
            case 10:
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, this.midlet.screenWidth, 320);
                gfx.drawImage(this.logoImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 3);
                this.midlet.textRenderer.setStyle(3);
                this.midlet.textRenderer.drawString(gfx, "Loading...", this.midlet.screenWidth / 2, this.midlet.screenHeight - 5, 33);
                gfx.setColor(255, 255, 255);
                gfx.fillRect(this.midlet.screenWidth / 2 - 60, this.midlet.screenHeight, 120, 10);
                gfx.setColor(255, 0, 0);
                gfx.fillRect(this.midlet.screenWidth / 2 - 60, this.midlet.screenHeight, this.progress, 10);
                gfx.setColor(0, 0, 0);
                gfx.drawRect(this.midlet.screenWidth / 2 - 60, this.midlet.screenHeight, 120, 10);
                this.progress += 5;
                if (this.progress >= 120) {
                    this.progress = 0;
                    OneManArmy.state = 101;
                }
                break;
            // Submit-score prompt. Nine lines at nine per page give one page, so drawTextPage
            // draws no arrows.
            case 13:
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                gfx.drawImage(this.menuImage, 0, 0, 20);
                this.textLines = new String[]{"Submit your score", "to compete with", "gamers from all", "around the globe", "(This feature", "will depend on", "carrier networks", "and handset", "compatibility.)"};
                this.drawTextPage(gfx, this.textLines, 100, 9, 15, 1);
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, this.midlet.screenHeight + 20 - 15, this.midlet.screenWidth, 15);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "Yes(*)", 5, this.midlet.screenHeight - 15 + 3, 20);
                this.midlet.textRenderer.drawString(gfx, "No(#)", this.midlet.screenWidth - 5, this.midlet.screenHeight - 15 + 3, 24);
                break;
            // Transient: loads menu resources, relabels the first item "Continue" and marks a game
            // as started. It then returns to the main menu on this canvas with canvasMode 0.
            case 15:
                this.drawLoading(gfx);
                this.loadGameResources();
                this.menuItems[0] = "Continue";
                this.gameStarted = true;
                this.pauseSelection = 0;
                OneManArmy.state = 2;
                this.midlet.canvasMode = 0;
                this.midlet.display.setCurrent(this.midlet.gameCanvas);
                break;
            // Transient return to the menu after a game. It reloads resources and then adds the
            // game's totalScore to the table if the score qualifies.
            case 16:
                this.drawLoading(gfx);
                this.releaseResources();
                this.loadGameResources();
                OneManArmy.state = 2;
                this.midlet.canvasMode = 0;
                this.menuItems[0] = "Start Game";
                // With the table sorted highest-first, these five checks reduce to totalScore >=
                // scores[4]. Example: {50,40,30,20,10,0} with total 25 puts 25 in slot 4, and
                // sorting gives {50,40,30,25,20,0}.
                if (this.midlet.gameCanvas2.totalScore >= this.scores[0] || this.midlet.gameCanvas2.totalScore >= this.scores[1] || this.midlet.gameCanvas2.totalScore >= this.scores[2] || this.midlet.gameCanvas2.totalScore >= this.scores[3] || this.midlet.gameCanvas2.totalScore >= this.scores[4]) {
                    this.scores[4] = this.midlet.gameCanvas2.totalScore;
                    this.ranks[4] = "E";
                    this.submitScores();
                }
                this.midlet.display.setCurrent(this.midlet.gameCanvas);
                break;
            // Transient: reloads resources and lands on the bare background (state 9), where fire
            // opens the submit prompt.
            case 17:
                this.releaseResources();
                this.loadGameResources();
                this.drawLoading(gfx);
                this.menuItems[0] = "Start Game";
                this.midlet.canvasMode = 0;
                OneManArmy.state = 9;
                this.midlet.display.setCurrent(this.midlet.gameCanvas);
                break;
            // Like 16, but the new score goes into slot 5 and the sort moves it up. Example:
            // {50,40,30,20,10,0} with total 25 sorts to {50,40,30,25,20,10}, so the old fifth
            // score stays in slot 5.
            case 18:
                this.drawLoading(gfx);
                this.releaseResources();
                this.loadGameResources();
                if (this.midlet.gameCanvas2.totalScore >= this.scores[0] || this.midlet.gameCanvas2.totalScore >= this.scores[1] || this.midlet.gameCanvas2.totalScore >= this.scores[2] || this.midlet.gameCanvas2.totalScore >= this.scores[3] || this.midlet.gameCanvas2.totalScore >= this.scores[4]) {
                    this.scores[5] = this.midlet.gameCanvas2.totalScore;
                    this.ranks[5] = "E";
                    this.submitScores();
                }
                this.menuItems[0] = "Continue";
                this.midlet.canvasMode = 0;
                OneManArmy.state = 2;
                this.midlet.display.setCurrent(this.midlet.gameCanvas);
                break;
            // Same score handling as 18, but the first menu item becomes "Start Game" instead of
            // "Continue".
            case 19:
                this.drawLoading(gfx);
                this.releaseResources();
                this.loadGameResources();
                if (this.midlet.gameCanvas2.totalScore >= this.scores[0] || this.midlet.gameCanvas2.totalScore >= this.scores[1] || this.midlet.gameCanvas2.totalScore >= this.scores[2] || this.midlet.gameCanvas2.totalScore >= this.scores[3] || this.midlet.gameCanvas2.totalScore >= this.scores[4]) {
                    this.scores[5] = this.midlet.gameCanvas2.totalScore;
                    this.ranks[5] = "E";
                    this.submitScores();
                }
                this.menuItems[0] = "Start Game";
                this.midlet.canvasMode = 0;
                OneManArmy.state = 2;
                this.midlet.display.setCurrent(this.midlet.gameCanvas);
                break;
            case 20:
                if (!this.gameStarted) {
                    if (this.midlet.soundMuted == 0) {
                        try {
                            this.player.start();
                        } catch (Exception e) {
                        }
                    }

                    gfx.drawImage(this.menuImage, 0, 0, 20);
                    this.textLines = new String[]{"You are Dhada (Fear), ", "an invisible hero, ", "sent to kill the villain. ",
                            "The villain is unaware ", "of who you are. Enter ", "the villain's hideout ",
                            "secretly, and hunt down ", "his henchmen. Avoid being ", "discovered by your brother, ",
                            "who is the villain's aide, ", "someone who has been ", "ordered to kill you. ",
                            "Remember, your brother ", "also does not know that ", "YOU are Dhada..."};
                    this.drawTextPage(gfx, this.textLines, 90, 13, 15, 1);
                    break;
                }
                this.midlet.canvasMode = 2;
                this.midlet.display.setCurrent(this.midlet.gameCanvas2);
                break;
            // Instructions, reached as menu item 1 plus 20. Its nine lines fit on one page of 13.
            case 21:
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.start();
                    } catch (Exception e) {
                    }
                }

                gfx.drawImage(this.menuImage, 0, 0, 20);
                this.midlet.textRenderer.setStyle(1);
                gfx.drawImage(this.button, this.midlet.screenWidth / 2, 90, 17);
                this.midlet.textRenderer.drawString(gfx, this.menuItems[1], this.midlet.screenWidth / 2, 92, 17);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "Back(#)", this.midlet.screenWidth, this.midlet.screenHeight, 24);
                this.textLines = new String[]{"Key 2 / up: - Move the ", "crosshair aim up", "Key 8 / down: - Move the ", "crosshair aim down", "Key 4 / left: - Move the ", "crosshair aim left", "Key 6 / right: - Move the ", "crosshair aim right", "Key 5 / select: - To shoot"};
                this.drawTextPage(gfx, this.textLines, 120, 13, 17, 1);
                break;
            // Top Score, reached as item 3 plus 20. Black and grey 22 px bands alternate from y
            // 120 to 252 to form a header row and five score rows.
            case 23: {
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.start();
                    } catch (Exception e) {
                    }
                }

                gfx.drawImage(this.menuImage, 0, 0, 20);
                gfx.drawImage(this.button, this.midlet.screenWidth / 2, 90, 17);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, this.menuItems[3], this.midlet.screenWidth / 2, 92, 17);

                for (int i = 0; i < 3; ++i) {
                    gfx.setColor(0, 0, 0);
                    gfx.fillRect(35, 120 + i * 44, 170, 22);
                }

                for (int i = 0; i < 3; ++i) {
                    gfx.setColor(91, 91, 91);
                    gfx.fillRect(35, 120 + i * 44 + 22, 170, 22);
                }

                int rowY = 146;
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "Rank", 40, 120, 20);
                this.midlet.textRenderer.drawString(gfx, "Score", this.midlet.screenWidth / 2, 120, 20);

                // The loop stops at scores.length - 1, so only the top five of the six slots are
                // listed, from y 143 in 22 px steps.
                for (int rank = 0; rank < this.scores.length - 1; ++rank) {
                    this.midlet.textRenderer.drawString(gfx, (new StringBuffer()).append(rank + 1).toString(), 50, rowY - 3, 20);
                    this.midlet.textRenderer.drawString(gfx, (new StringBuffer()).append(this.scores[rank]).toString(), this.midlet.screenWidth / 2 + 10, rowY - 3, 20);
                    rowY += 22;
                }

                gfx.setColor(255, 255, 255);
                gfx.fillRect(this.midlet.screenWidth / 2 - 20, this.midlet.screenHeight / 2 - 40 + 10, 2, 130);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "Back(#)", this.midlet.screenWidth, this.midlet.screenHeight, 24);
                break;
            }
            case 24:
                gfx.drawImage(this.menuImage, 0, 0, 20);
                gfx.drawImage(this.button, this.midlet.screenWidth / 2, 90, 17);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, this.menuItems[4], this.midlet.screenWidth / 2, 92, 17);
                this.textLines = new String[]{"Example Play Works, a part ", "of Sample Media Group ", "Holdings Co, is ", "India's first gaming studio ", "which aggregates, develops ", "and publishes gaming content ", "across multiple digital ", "screens- Mobile, PC and ", "Television. ", "www.studio.example"};
                this.drawTextPage(gfx, this.textLines, 120, 11, 17, 1);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "Back(#)", this.midlet.screenWidth, this.midlet.screenHeight, 24);
                break;
            // Exit, reached as item 5 plus 20. It stops the music, calls destroyApp and shows the
            // end-of-app ad configured by the table below. Its return skips the bottom strip fill
            // at the end of paint.
            case 25: {
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.stop();
                    } catch (Exception e) {
                    }
                }
                this.midlet.destroyApp(false);
                configHashTable = new Hashtable();
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                configHashTable.put("viewMandatory", "true");
                configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                configHashTable.put("showAds", "true");

                VservManager vservManager = new VservManager(this.midlet, configHashTable);
                vservManager.showAtEnd();
                return;
            }
            // Pause menu: four items from y 130 in 30 px steps. The selected item uses style 0 and
            // the others style 1, with left-anchored text at x 17.
            case 100:
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.start();
                    } catch (Exception e) {
                    }
                }

                gfx.drawImage(this.menuImage, 0, 0, 20);

                for (int i = 0; i < this.pauseItems.length; ++i) {
                    if (i != this.pauseSelection) {
                        gfx.drawImage(this.button, this.midlet.screenWidth / 2, 130 + i * 30, 17);
                        this.midlet.textRenderer.setStyle(1);
                    } else {
                        gfx.drawImage(this.selectedButton, this.midlet.screenWidth / 2, 130 + i * 30, 17);
                        this.midlet.textRenderer.setStyle(0);
                    }

                    this.midlet.textRenderer.drawString(gfx, this.pauseItems[i], 17, 130 + i * 30 + 2, 20);
                }
                break;
            // Sound prompt. Yes(*) goes through handleSelect to the intro with sound left as is.
            // No(#) is handled in keyPressed, which mutes and also goes to the intro.
            case 101:
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, this.midlet.screenWidth, 320);
                gfx.drawImage(this.soundImage, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 3);
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, this.midlet.screenHeight, this.midlet.screenWidth, 20);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "Yes(*)", 5, this.midlet.screenHeight, 20);
                this.midlet.textRenderer.drawString(gfx, "No(#)", this.midlet.screenWidth - 5, this.midlet.screenHeight, 24);
                break;
            // Draws one "Loading..." frame and then moves to 223. The switch to the game therefore
            // happens on the following paint, after this frame has been drawn.
            case 222:
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "Loading...", this.midlet.screenWidth / 2, this.midlet.screenHeight - 20, 33);
                OneManArmy.state = 223;
                break;
            // Resumes the game: stops the menu music, closes the game's menu and gives the display
            // to gameCanvas2 in canvasMode 2.
            case 223:
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "Loading...", this.midlet.screenWidth / 2, this.midlet.screenHeight - 20, 33);
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.stop();
                    } catch (Exception e) {
                    }
                }
                this.midlet.gameCanvas2.menuOpen = false;
                this.midlet.canvasMode = 2;
                this.midlet.display.setCurrent(this.midlet.gameCanvas2);
                break;
            // Table-style screen whose arrow hints follow rowIndex. Up and down keys move rowIndex
            // between 0 and 5, and back returns to the main menu.
            case 255: {
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.start();
                    } catch (Exception e) {
                    }
                }

                gfx.drawImage(this.menuImage, 0, 0, 20);
                gfx.drawImage(this.button, this.midlet.screenWidth / 2, 90, 17);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, this.menuItems[4], this.midlet.screenWidth / 2, 92, 17);
                gfx.setColor(153, 153, 153);
                gfx.fillRect(25, 105, 190, 150);

                for (int i = 0; i < 2; ++i) {
                    gfx.setColor(0, 0, 0);
                    gfx.fillRect(35, 110 + i * 44 + 44, 170, 22);
                }

                for (int i = 0; i < 3; ++i) {
                    gfx.setColor(91, 91, 91);
                    gfx.fillRect(35, 110 + i * 44 + 22, 170, 22);
                }

                int rowY = 122;
                int column = 0;
                this.midlet.textRenderer.setStyle(1);

                for (int row = 0; row < 5; ++row) {
                    this.midlet.textRenderer.drawString(gfx, (new StringBuffer()).append(((StringBuffer) null).toString()).toString(), 40, rowY + 8, 20);
                    this.midlet.textRenderer.drawString(gfx, (new StringBuffer()).append(((StringBuffer) null).toString()).toString(), 200, rowY + 8, 24);
                    rowY += 22;
                }

                // "{" marks rows above and "}" rows below, using the same 0 and 5 limits that
                // keyPressed enforces on rowIndex.
                if (this.rowIndex > 0) {
                    this.midlet.textRenderer.drawString(gfx, "{", 130, this.midlet.screenHeight - 12, 33);
                }

                if (this.rowIndex < 5) {
                    this.midlet.textRenderer.drawString(gfx, "}", 130, this.midlet.screenHeight - 12, 17);
                }

                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, this.midlet.screenHeight - 15, this.midlet.screenWidth, 15);
                this.midlet.textRenderer.setStyle(1);
                this.midlet.textRenderer.drawString(gfx, "Back(#)", this.midlet.screenWidth - 5, this.midlet.screenHeight + 1, 24);
                break;
            }
            // Shows only the background. Select here goes to the submit prompt (13) through
            // handleSelect.
            case 910:
                gfx.drawImage(this.menuImage, 0, 0, 20);
                break;
            case 999:
                this.drawLoading(gfx);
                break;
            // Starts a new game: resets gameCanvas2 to level 1, score 0 and gameState 20, clears
            // its pause and menu flags, then shows it in canvasMode 2.
            case 7778:
                gfx.setColor(0, 0, 0);
                gfx.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.stop();
                    } catch (Exception e) {
                    }
                }
                this.midlet.gameCanvas2.paused = false;
                this.midlet.gameCanvas2.menuOpen = false;
                gfx.setColor(255, 255, 255);
                gfx.drawString("LOADING...", this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 15, 17);
                this.midlet.gameCanvas2.level = 1;
                this.midlet.gameCanvas2.totalScore = 0;
                this.midlet.gameCanvas2.gameState = 20;
                this.midlet.gameCanvas2.menuOpen = false;
                this.midlet.gameCanvas2.paused = false;
                this.midlet.canvasMode = 2;
                this.midlet.display.setCurrent(this.midlet.gameCanvas2);
                break;
            // Timed like state 0, 24 paints in steps of 5, but it ends on the intro, state 1.
            case 8888:
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                gfx.drawImage(null, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 3);
                this.progress += 5;
                if (this.progress >= 120) {
                    this.progress = 0;
                    OneManArmy.state = 1;
                }
                break;
            // Transient: reloads resources and lands on state 910 with the first item reset to
            // "Start Game".
            case 9999:
                this.drawLoading(gfx);
                this.releaseResources();
                this.loadGameResources();
                this.menuItems[0] = "Start Game";
                this.midlet.canvasMode = 0;
                OneManArmy.state = 910;
                this.midlet.display.setCurrent(this.midlet.gameCanvas);
                break;
            // Stops the intro music and swaps in a new player and the menu images, then enters the
            // main menu. With sound on, the menu music therefore starts from the beginning.
            case 11112:
                if (this.midlet.soundMuted == 0) {
                    try {
                        this.player.stop();
                    } catch (Exception e) {
                    }
                }
                this.progress = 0;
                this.releaseResources();
                this.loadGameResources();
                OneManArmy.state = 2;
                break;
            // Same 24-paint timer, ending on the story screen, state 20.
            case 88888:
                gfx.setColor(255, 255, 255);
                gfx.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
                gfx.drawImage(null, this.midlet.screenWidth / 2, this.midlet.screenHeight / 2, 3);
                this.progress += 5;
                if (this.progress >= 120) {
                    this.progress = 0;
                    OneManArmy.state = 20;
                }
                break;
            default:
                break;
        }

        // Blacks out the 50 px strip below y 320, which covers the loading-bar area in states 0
        // and 10 whenever screenHeight is 320 or more.
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 320, 240, 50);
    }

    /**
     * Maps each key to a state change. Fire and 5 select, 8 and 2 move down and up, 4 and 6 do
     * nothing, and the remaining codes are tested as select or back soft keys. paint shows the new
     * state on its next call.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -5:
            // The negative codes share each case as the handset's directional and fire keys.
            case KEY_NUM5:
                // States 7, 9, 10, 11 and 13 ignore fire. Of these, only 9 reacts, by opening the
                // submit prompt.
                if (OneManArmy.state != 10 && OneManArmy.state != 7 && OneManArmy.state != 13 && OneManArmy.state != 11
                        && OneManArmy.state != 9) {
                    this.handleSelect();
                    return;
                }
                if (OneManArmy.state == 9) {
                    OneManArmy.state = 13;
                    this.midlet.display.setCurrent(this.midlet.gameCanvas);
                    return;
                }
                break;
            // Left and right are consumed with no effect on any state here.
            case -4:
            case KEY_NUM6:
                return;
            case -3:
            case KEY_NUM4:
                return;
            case -2:
            case KEY_NUM8:
                if (OneManArmy.state == 2) {
                    // Wraps forward. Example: with six items, 5 becomes 0.
                    this.selectedItem = this.selectedItem >= this.menuItems.length - 1 ? 0 : this.selectedItem + 1;
                    return;
                }
                if (OneManArmy.state == 100) {
                    this.pauseSelection = this.pauseSelection >= this.pauseItems.length - 1 ? 0 : this.pauseSelection + 1;
                    return;
                }
                if (OneManArmy.state == 255) {
                    // rowIndex stops at 5 rather than wrapping; at 5 the key falls through with no
                    // change.
                    if (this.rowIndex < 5) {
                        ++this.rowIndex;
                        return;
                    }
                    break;
                }
                if (OneManArmy.state != 99999) {
                    if (OneManArmy.state == 7777) {
                        // highlight cycles 0, 1, 2 and back to 0.
                        if (this.highlight < 2) {
                            ++this.highlight;
                            return;
                        }
                        this.highlight = 0;
                        return;
                    }
                    if (OneManArmy.state != 210 && OneManArmy.state != 20 && OneManArmy.state != 21 && OneManArmy.state != 212
                            && OneManArmy.state != 213 && OneManArmy.state != 214) {
                        break;
                    }
                    // Paged text states only bump page. drawTextPage clamps it to the last page on
                    // the next paint.
                    ++this.page;
                    return;
                }
                break;
            case -1:
            case KEY_NUM2:
                if (OneManArmy.state == 2) {
                    // Wraps backward. Example: 0 becomes 0 + 5 = 5, the last of six items.
                    this.selectedItem = this.selectedItem <= 0 ? this.selectedItem + (this.menuItems.length - 1) : this.selectedItem - 1;
                    return;
                }
                if (OneManArmy.state == 100) {
                    this.pauseSelection = this.pauseSelection <= 0 ? this.pauseSelection + (this.pauseItems.length - 1) : this.pauseSelection - 1;
                    return;
                }
                if (OneManArmy.state != 99999) {
                    if (OneManArmy.state == 255) {
                        if (this.rowIndex > 0) {
                            --this.rowIndex;
                            return;
                        }
                        break;
                    }
                    if (OneManArmy.state == 7777) {
                        if (this.highlight > 0) {
                            --this.highlight;
                            return;
                        }
                        this.highlight = 2;
                        return;
                    }
                    if (OneManArmy.state != 210 && OneManArmy.state != 20 && OneManArmy.state != 21 && OneManArmy.state != 212
                            && OneManArmy.state != 213 && OneManArmy.state != 214) {
                        break;
                    }
                    // Going below page 1 is undone by drawTextPage, which raises page back to 1.
                    --this.page;
                    return;
                }
                break;
            default:
                // KEY_STAR and the listed soft-key codes act as select or "Yes", except in the same
                // states excluded from fire above.
                if ((keyCode == -21 || keyCode == KEY_STAR || keyCode == 21 || keyCode == -6) && OneManArmy.state != 10 && OneManArmy.state != 7
                        && OneManArmy.state != 13 && OneManArmy.state != 11) {
                    this.handleSelect();
                }
                // KEY_POUND and the listed soft-key codes act as "Back" or "No". Anything else ends
                // here.
                if (keyCode != -22 && keyCode != KEY_POUND && keyCode != 22 && keyCode != -7) {
                    break;
                }
                // From the info screens (About, Instructions, Top Score, Exit and 255) and the
                // submit-score prompt (13) back returns to the main menu.
                if (OneManArmy.state != 24 && OneManArmy.state != 21 && OneManArmy.state != 23 && OneManArmy.state != 25
                        && OneManArmy.state != 255 && OneManArmy.state != 13) {
                    // "No" on the sound prompt mutes sound, sets the sound label to "Sound Off" in
                    // both this menu and the game's menu, and goes to the intro.
                    if (OneManArmy.state == 101) {
                        this.menuItems[2] = "Sound Off";
                        this.midlet.gameCanvas2.menuItems[2] = "Sound Off";
                        this.midlet.soundMuted = 1;
                        OneManArmy.state = 1;
                    }
                    break;
                }
                // Back from the listed screens always lands on the main menu.
                OneManArmy.state = 2;
                return;
        }
    }

    /**
     * Carries out "select" for the current state. On the info screens it returns to the main menu.
     * On the splash prompts it advances the flow, on the menus it acts on the highlighted entry,
     * and at the end it resets the paging and row position.
     */
    private void handleSelect() {
        // States 21, 23, 24, 211 to 214 and 255 are read-only screens, where select means back to
        // state 2.
        if (OneManArmy.state != 23 && OneManArmy.state != 21 && OneManArmy.state != 24 && OneManArmy.state != 211
                && OneManArmy.state != 212 && OneManArmy.state != 213 && OneManArmy.state != 214 && OneManArmy.state != 255) {
            if (OneManArmy.state == 101) {
                OneManArmy.state = 1;
            } else if (OneManArmy.state == 1) {
                OneManArmy.state = 11112;
            } else if (OneManArmy.state == 20) {
                OneManArmy.state = 7778;
            } else if (OneManArmy.state == 2) {
                // Entry 0 starts or resumes the game; the other entries either toggle sound or
                // open a screen.
                if (this.selectedItem > 0) {
                    // The sound toggle is decided by the label text. It updates both menus, stops
                    // or starts the player and sets soundMuted to 1 or 0 to match.
                    if (this.selectedItem == 2) {
                        if (this.menuItems[2].equals("Sound On")) {
                            this.menuItems[2] = "Sound Off";
                            this.midlet.gameCanvas2.menuItems[2] = "Sound Off";

                            try {
                                this.player.stop();
                            } catch (Exception e) {
                            }

                            this.midlet.soundMuted = 1;
                        } else if (this.menuItems[2].equals("Sound Off")) {
                            this.menuItems[2] = "Sound On";
                            this.midlet.gameCanvas2.menuItems[2] = "Sound On";

                            try {
                                this.player.start();
                            } catch (Exception e) {
                            }

                            this.midlet.soundMuted = 0;
                        }
                    } else {
                        // Screens are numbered as item index plus 20: 1 gives 21 (Instructions), 3
                        // gives 23 (Top Score), 4 gives 24 (About) and 5 gives 25 (Exit).
                        OneManArmy.state = this.selectedItem + 20;
                    }
                } else {
                    this.midlet.gameCanvas2.paused = false;
                    this.midlet.gameCanvas2.menuOpen = false;
                    // "Start Game" begins a new game through 7778 with gameStarted cleared.
                    // "Continue" resumes through 222, the loading frame followed by the switch.
                    if (this.menuItems[0].equals("Start Game")) {
                        this.gameStarted = false;
                        OneManArmy.state = 7778;
                    }

                    if (this.menuItems[0].equals("Continue")) {
                        OneManArmy.state = 222;
                    }
                }
            } else if (OneManArmy.state == 100) {
                // The pause selection maps to resume (222), new game (7778), main menu (2) and
                // state 26.
                switch (this.pauseSelection) {
                    case 0:
                        OneManArmy.state = 222;
                        break;
                    case 1:
                        this.gameStarted = false;
                        OneManArmy.state = 7778;
                        break;
                    case 2:
                        OneManArmy.state = 2;
                        this.midlet.display.setCurrent(this.midlet.gameCanvas);
                        break;
                    case 3:
                        OneManArmy.state = 26;
                        break;
                    default:
                        break;
                }
            } else if (OneManArmy.state == 910) {
                OneManArmy.state = 13;
                this.midlet.display.setCurrent(this.midlet.gameCanvas);
            }
        } else {
            OneManArmy.state = 2;
        }

        // Resetting here makes the next paged or scrolled screen start at its top. page 0 becomes
        // 1 in drawTextPage.
        this.rowIndex = 0;
        this.page = 0;
    }

    /**
     * Full-screen black with centred white "LOADING..." text, drawn with the plain Graphics font
     * rather than the text renderer.
     */
    private void drawLoading(Graphics gfx) {
        gfx.setColor(0, 0, 0);
        gfx.fillRect(0, 0, this.midlet.screenWidth, this.midlet.screenHeight);
        gfx.setColor(255, 255, 255);
        gfx.drawString("LOADING...", this.midlet.screenWidth / 2, this.midlet.screenHeight / 2 - 15, 17);
    }

    /**
     * Draws one page of lines, centred, starting at top with lineHeight spacing, plus arrow hints
     * for the other pages. It updates pageCount and clamps the shared page field as it goes. The
     * style argument is not read; style 1 is set instead.
     */
    private void drawTextPage(Graphics gfx, String[] lines, int top, int linesPerPage, int lineHeight, int style) {
        // Ceiling division. Example: 15 lines at 13 per page leave 2 over, giving 1 + 1 = 2 pages,
        // while 9 lines at 9 per page give exactly 1.
        if (lines.length % linesPerPage == 0) {
            this.pageCount = lines.length / linesPerPage;
        } else {
            this.pageCount = lines.length / linesPerPage + 1;
        }

        // Clamping to 1 first and then to pageCount leaves page between 1 and pageCount whenever
        // there is at least one page.
        if (this.page < 1) {
            this.page = 1;
        }

        if (this.page > this.pageCount) {
            this.page = this.pageCount;
        }

        this.midlet.textRenderer.setStyle(1);

        for (int line = this.page * linesPerPage - linesPerPage; line < this.page * linesPerPage; ++line) {
            this.midlet.textRenderer.drawString(gfx, lines[line], this.midlet.screenWidth / 2, top + (line - this.page * linesPerPage + linesPerPage) * lineHeight, 17);
            // stop after the last line of a partial page
            if (line == lines.length - 1) {
                line = 100;
            }
        }

        // The first page shows only "}" (more below), the last shows only "{" and middle pages
        // show both. The anchors place "}" under and "{" above the same point.
        if (this.page == 1 && this.pageCount != 1) {
            this.midlet.textRenderer.drawString(gfx, "}", this.midlet.screenWidth / 2, this.midlet.screenHeight - 12, 17);
            return;
        }
        if (this.page == this.pageCount && this.pageCount != 1) {
            this.midlet.textRenderer.drawString(gfx, "{", this.midlet.screenWidth / 2, this.midlet.screenHeight - 12, 33);
            return;
        }
        if (this.pageCount > 1) {
            this.midlet.textRenderer.drawString(gfx, "}", this.midlet.screenWidth / 2, this.midlet.screenHeight - 12, 17);
            this.midlet.textRenderer.drawString(gfx, "{", this.midlet.screenWidth / 2, this.midlet.screenHeight - 12, 33);
        }
    }

    /**
     * Sorts the six score slots highest-first, then saves the whole table under a key built from
     * mode. States 16, 18 and 19 call it after they place the new score.
     */
    private void submitScores() {
        // bubble sort of the score table, highest first
        for (int pass = 0; pass < this.scores.length; ++pass) {
            // Counting swaps per pass lets a pass with none end the sort. Example: a new score
            // placed in order already stops the sort after the first pass.
            this.swapCount = 0;

            for (int j = 0; j < this.scores.length - pass - 1; ++j) {
                // The strict comparison leaves equal scores in place, so a new score that ties an
                // existing one stays below it.
                if (this.scores[j] < this.scores[j + 1]) {
                    // The rank moves with its score so that ranks[i] keeps describing scores[i].
                    int score = this.scores[j];
                    String rank = this.ranks[j];
                    this.scores[j] = this.scores[j + 1];
                    this.ranks[j] = this.ranks[j + 1];
                    this.scores[j + 1] = score;
                    this.ranks[j + 1] = rank;
                    ++this.swapCount;
                }
            }

            if (this.swapCount == 0) {
                break;
            }
        }

        // Packs all six rank and score pairs, in sorted order, into one string, with a different
        // separator character after each field.
        String table = (new StringBuffer(String.valueOf(this.ranks[0]))).append("@").append(this.scores[0]).append("/").append(this.ranks[1]).append("*").append(this.scores[1]).append("~").append(this.ranks[2]).append("^").append(this.scores[2]).append("(").append(this.ranks[3]).append(")").append(this.scores[3]).append("!").append(this.ranks[4]).append("#").append(this.scores[4]).append("%").append(this.ranks[5]).append("&").append(this.scores[5]).toString();
        // The key is kept on the midlet and appended after "$", so the saved value holds both the
        // table and its key.
        this.midlet.scoreKey = (new StringBuffer("Dhada::fugumobile::::lv")).append(this.mode).toString();
        ScoreStore.save((new StringBuffer(String.valueOf(table))).append("$").append(this.midlet.scoreKey).toString());
    }
}
