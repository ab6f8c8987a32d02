/*
 * Runs a MIDP game on one Canvas. A worker thread, started in the constructor, repeats
 * serviceRepaints, dispatchMode, pollInput and repaint, each tick lasting at least frameDelay
 * milliseconds, and paint calls drawMode, so every screen is an update and draw pair selected by
 * the static byte state, which only setMode assigns. A separate int, mode, gates a line-based
 * script: stepScript runs the next line only while mode is 3, and commands that open a screen or
 * load something set it to 4 until that screen sets it back to 3, while 5 means no script is
 * running. Script lines come from StringResources paks and drive ten named integer variables,
 * per-dialog flag bits, walking figures, sliding actors, dialogs, choices, a photo-focus minigame
 * and the unlock slots that writeSave keeps in a record store. Screen taps are turned into the
 * same key codes that key presses deliver.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * entryLabels, entryDetails and eventLabels are not declared in this class, so they come from the
 * ChapterText interface; their lengths fix the size of the two unlock tables and so the layout of
 * the saved record.
 */
public final class GameCanvas extends Canvas
  implements Runnable, ChapterText {
  /**
   * Shared tick counter: tickActions, the 12-tick sway timer in updatePhoto and drawFrame all
   * increment it, and startTitle resets it to 0.
   */
  private int frameCounter = 0;

  /**
   * Current screen. dispatchMode and drawMode switch on it, and any value from 3 to 99 also lets
   * stepScript advance the script on each tick.
   */
  static byte state = 1;

  static byte prevState = 0;
  /**
   * Counts completed logo animations in tickLogo; the title state also touches it, but only to
   * move it from 1 to 2.
   */
  private int introTicks = 0;
  /**
   * Chooses the prompt drawQuit shows and the branch updateQuit takes: true when the quit screen
   * was opened from the title menu, false when it came from the in-game pause menu.
   */
  boolean exitConfirm;
  /**
   * Resources of the currently loaded level pak; loadPak replaces it, and loadScript falls back to
   * basePak when a script name is not found here.
   */
  static StringResources levelPak;
  /**
   * Loaded once in the constructor from /co.pak and never replaced; resetSession reads /start.s
   * from it.
   */
  static StringResources basePak;
  /**
   * Unlock table with one slot per eventLabels entry: -1 means locked and a slot holding its own
   * index means unlocked, as unlockPhoto writes it. writeSave stores it after the variables and
   * before entrySlots.
   */
  private int[] photoSlots;
  /**
   * Same scheme as photoSlots but sized from entryLabels; selectOption with kind 0 unlocks a slot.
   */
  private int[] entrySlots;
  private Random random = new Random();

  static volatile boolean paused;
  /**
   * Key code synthesized by the last tap, kept so pointerReleased releases the same code; it is 0
   * when the tap hit no zone.
   */
  private int tapKey;
  static MusicPlayer soundPlayer;
  /**
   * List state shared by the menu, the select screen and the photo list: itemCount rows,
   * visibleRows shown at once, scrollTop as the first row shown and cursor as the selected row.
   */
  private int itemCount;
  private int visibleRows;
  private int pageCount;
  private int scrollTop;
  private int cursor = 0;
  /**
   * initList is the only writer and always sets 1, so pageCount equals itemCount and each step of
   * moveCursor moves one row.
   */
  private int pageStep;
  /**
   * Position and width of the choice box; showChoices sets them to 10, 89 and 220, and initList
   * zeroes them.
   */
  private int listX;
  private int listY;
  private int listZ;
  private String caption;
  /**
   * True after loadMap, so dialog states 6 and 14 draw the walking map under the text; loadNewPak
   * clears it so those states draw the scrolling scene instead.
   */
  private boolean needsReload;
  /**
   * Hero figures of the map. loadMap adds the player first, so index 0 is the player and every
   * loop that starts at 1 touches only NPCs added by addSprite.
   */
  private Vector layers = new Vector();

  /**
   * Sprites loaded by the '<' command. loadMap builds the player from element 0, so a '<' line has
   * to run before a '4' line.
   */
  private Vector moveSprites = new Vector();
  /**
   * On the select screen, 0 lists entrySlots with entry texts and 1 lists photoSlots with photo
   * images.
   */
  private int menuMode;
  private static boolean inputLocked;
  /**
   * Set when the menu is opened from title item 3, so the 131072 key returns to the title instead
   * of to dialog state 6.
   */
  private static boolean pendingReturn;
  /**
   * Horizontal slide of the select screen. slideX eases toward slideTarget through lerpToward, and
   * slideState (0 browsing, 1 detail shown, 2 leaving) is acted on only once the two match.
   */
  private int slideX;
  private int slideTarget;
  private int slideState = 0;
  private int listFrame;
  private int detailFrame;
  private Sprite photoSprite;
  /**
   * Marquee offset for the highlighted label: it drops by one per update from 50 and wraps back to
   * 50 after passing -120, and it is reset to 0 when the cursor moves.
   */
  private static int shakeTick;
  private static boolean selected;
  private static int scrollPos;
  /**
   * Current y of the scrolling detail text; it starts at detailStartY, rises one pixel per draw
   * and wraps once it passes -detailHeight.
   */
  private int detailY;
  private int detailHeight;
  private int detailStartY;
  private boolean detailInit;
  private Sprite loadingSprite;
  /**
   * Intro step: 0 waits, 1 waits for the sound choice, 2 plays the intro animation to its end.
   */
  private int phase = 0;
  public static MapLayer map;
  public static Hero hero;
  static Sprite gameDoSprite;
  /**
   * Horizontal scroll of the map in pixels, eased by clampCamera toward the player.
   */
  public static int cameraX;
  private Sprite filmSprite;
  /**
   * Opacity of the black overlay that drawTint paints from alpha << 24: near 255 hides the screen
   * and 0 shows it fully. Each fade method steps it by 5 per tick.
   */
  private int alpha;
  private boolean fadeOut = false;
  private Sprite fadeSprite;
  /**
   * BannerSprite actors added by command 'F' kind 1 and drawn over the background by drawActors.
   */
  private Vector actors = new Vector();

  /**
   * Last kind passed to handleAction; tickActions animates actors only while it is 4.
   */
  private int actionMode = 0;
  /**
   * int[5] records of {id, transform, x, targetX, anim} queued by command 'D' and applied by
   * handleAction kinds 4 and 8, which then empty the queue.
   */
  private Vector actionQueue = new Vector();
  private Sprite photoFrame;
  private Sprite photoBg;
  private int aimDX;
  /**
   * Focus error kept in -10..10 by the two held keys. The two copies of the photo are drawn
   * aimError pixels to either side, so only 0 lines them up.
   */
  private int aimError = 10;
  private int swayIndex = 0;
  private int swayTick = 0;
  /**
   * Viewfinder colour; drawPhoto switches it between two values depending on whether the shot is
   * aligned or taken.
   */
  private int aimColor = 16711680;

  /**
   * Sway pattern applied to aimDX, one entry every 12 ticks while no focus key is held. Entries 3
   * and 7 are 0, which are the only windows in which isAligned can hold.
   */
  private final int[] swayOffsets = { -1, -2, -1, 0, 1, 2, 1, 0 };
  private boolean captured = false;
  private Sprite aimSprite;
  /**
   * Queue of texts for the photo screen: updatePhoto shows the first one through showText, and
   * updateText removes it once it is dismissed.
   */
  private Vector messages = new Vector();

  /**
   * Guards the session start so it happens once per visit to the title; while it is true drawTitle
   * shows only black. startTitle clears it.
   */
  private boolean showTitle = true;
  /**
   * True on the press-any-key page of the title, before the menu is shown.
   */
  private boolean titleScreen = true;
  private Sprite splashSprite;
  private Sprite menuSprite;
  private static boolean blinkOn;
  long lastBlink;
  /**
   * Set by command 'H' and saved; when true the title menu has eight items instead of six.
   */
  private boolean unlocked;
  private static int menuCursor;
  private String[] textLines;
  private int textHeight;
  private int textScroll;
  private Image overlayImage;
  private Sprite textBg;
  private Sprite bgSprite;
  private static int chapterSel;
  private static boolean fadeIn = true;
  private static boolean fadeDirIn = true;
  /**
   * Static x of the chapter banner, so its position carries over from one chapter screen to the
   * next.
   */
  static int bannerX = 120;
  private int photoId;
  private int photoStep = 0;
  private int photoX = 0;
  private int photoTargetX = 0;
  private String nextPak;
  private String lastPak;
  private Image bgImage;
  private String pendingPak = null;

  /**
   * Name of the pak held in levelPak. resetGame and finishScene set it to a single space so the
   * next '0' line always reloads.
   */
  private String currentPak = null;
  ScrollingBackground background;
  /**
   * Off-screen 240x320 image. drawBackBuffer draws into it and tintShared reads it back for the
   * desaturated effects of flags 5 and 6.
   */
  Image backBuffer;
  Graphics backGraphics;
  /**
   * Source and target of the static tintShared; drawScene sets both just before each call.
   */
  static Image sharedBuffer;
  static Graphics sharedGraphics;
  private static boolean blackout;
  /**
   * Set by startScroll so that updateStep resumes the script once the background finishes
   * scrolling.
   */
  private boolean waitDone = false;

  private int textPixelHeight;
  private String[] wrappedLines;

  /**
   * Auto-dismiss time in milliseconds for showText and showDialog; 0 or less waits for a key.
   * updateText and updateDialog add frameDelay per tick, so 2000 lasts 40 ticks.
   */
  private long textDuration;

  private int textElapsed;
  private boolean textFast;
  private String dialogText = null;
  private String dialogSpeaker = null;
  /**
   * Effect values from the fifth argument of the '@' command. flags[i] holds the value of bit i
   * (1, 2, 4, 8 and so on), not 0 or 1, which is why drawFrame compares flags[1] with 2 and
   * flags[2] with 4.
   */
  private static int[] flags = new int[8];

  private int bubbleX;
  private int bubbleY;
  /**
   * Typewriter state of the dialog: charCount characters of dialogText are shown, and the current
   * page runs from lineStart to lineEnd, where -1 means the last page.
   */
  int charCount;
  int lineStart;
  int lineEnd;
  private static String typedText;

  /**
   * Colours selected by '[' followed by a digit 0 to 5 in drawRichText; ']' goes back to white.
   */
  private final int[] colorTable = { 16711680, 65280, 255, 16711935, 65535, 255 };

  /**
   * Script gate: 3 lets stepScript run the next line, 4 holds it while a command's screen or load
   * is busy, and 5 means no script is active. checkConfirm only starts an NPC script while it is
   * 5.
   */
  private int mode = 0;

  /**
   * Index of the next script line. Commands that replace the script set it to -1 because
   * stepScript adds one after each line.
   */
  private int scriptLine;
  private static byte resumeMode;
  private boolean editable;
  private String varName;
  private String[] choices;
  private String scriptName;
  private Vector script = null;

  private int scriptLength = 0;
  /**
   * Paint count since the last setMode; drawFrame paces its slower typing speeds with it.
   */
  static int frame;
  boolean running;
  /**
   * Minimum length of a tick in milliseconds, also used as the time step of text timers.
   */
  private int frameDelay = 50;

  private boolean choiceActive;
  private int choiceIndex;

  int shakeAmount;

  boolean shaking;

  /**
   * Script variable names, matched without regard to case; their positions index varValues, and
   * that order is what writeSave stores. evalOperand handles indexes 0, 1 and 2 in its own way.
   */
  public String[] varNames = { "s", "gs", "dlg", "js1", "zx", "bs", "die", "zx1", "zx2", "p" };
  private int varCount = varNames.length;
  public int[] varValues = new int[this.varCount];

  /**
   * 2 while a dialog page is typing or waiting, 3 once the last page is dismissed; updateScriptEnd
   * then clears the dialog and resumes the script.
   */
  private int textState = 0;

  /**
   * Colours selected by '@' followed by a digit 0 to 4 in drawMarkupText; '#' restores the base
   * colour.
   */
  private static int[] colorPalette = { 16711680, 65280, 255, 16777215, 0 };

  /**
   * Font.getFont(0, 0, 8) is the system face, plain style, small size; lineHeight adds 3 pixels of
   * spacing to its height and sets the row pitch of every text layout.
   */
  public static final Font font = Font.getFont(0, 0, 8);
  public static final int lineHeight = font.getHeight() + 3;
  private Sprite bgAlt;
  long startTime;
  static boolean endFlag;
  static boolean startFlag;
  private static int titleOffset;
  private static int logoTick;
  private static int loadingTick;
  private static boolean loadDone;
  private Sprite loadBarSprite;
  /**
   * Labels drawn by drawCredits: index 0 while soundOn is set, index 1 otherwise.
   */
  static String[] labels = { "\u58f0\u97f3\uff1a\u5f00", "\u58f0\u97f3\uff1a\u5173" };
  private static boolean soundOn;
  private static int menuIndex;
  private static int helpY = 25;
  private String[] helpLines;
  private int helpHeight;
  private int helpStartY;
  /**
   * Set when the exit screen opens, so drawGplus loads its sprite and mutes sound on the first
   * draw only.
   */
  boolean returnToMenu;
  /**
   * Set by hideNotify. While it is true drawMode shows only drawAbout and dispatchMode skips state
   * updates, though stepScript still runs.
   */
  boolean inTransition = false;

  /**
   * Order matters: the unlock tables and the script vector exist before anything reads them, and
   * basePak is loaded before the worker thread starts. setMode(1) then runs restartGame, whose
   * loadIntro may fill the tables from a save.
   */
  public GameCanvas()
  {
    this.backBuffer = Image.createImage(240, 320);

    initPhotos();

    this.script = new Vector();
    setFullScreenMode(true);

    currentPak = " ";
    basePak = new StringResources("/co.pak");
    lastPak = "/0.pak";
    nextPak = "/0_1.s";
    running = true;
    new Thread(this).start();
    paused = false;
    soundPlayer = MusicPlayer.getInstance();
    soundPlayer.setVolume(0);
    setMode((byte) 1);
  }

  /**
   * Requests a paint and blocks until it has run, so a frame appears before a long step such as
   * reading the save or waiting in pauseGame.
   */
  private void repaintNow() {
    repaint();
    serviceRepaints();
  }

  /**
   * Drops the level pak before loading the intro, so a restart from handleAlertResult starts from
   * the intro screen with no level in memory.
   */
  private void restartGame()
  {
    levelPak = null;
    System.gc();
    loadIntro();
  }

  /**
   * Resets the list to its top. With pageStep fixed at 1, seven items give pageCount 7; the
   * rounding step only matters for a larger step. The spare argument is not read.
   */
  private void initList(int[] items, int listXArg, int listYArg, int listZArg, int spare, int visible) {
    itemCount = items.length;
    visibleRows = visible;
    pageStep = 1;
    pageCount = itemCount / pageStep;
    if (pageCount * pageStep < itemCount) {
      pageCount++;
    }
    scrollTop = 0;
    cursor = 0;

    listX = listXArg;
    listY = listYArg;
    listZ = listZArg;
  }

  private void clearCaption()
  {
    caption = null;
    System.gc();
  }

  /**
   * Direction 0 moves down and any other value moves up; with a single item nothing moves. For
   * example, with 8 items and 5 rows, cursor 4 at scrollTop 0 moving down sets scrollTop to 1 and
   * cursor to 5. Moving down from the last item wraps to item 0 with scrollTop 0.
   */
  private void moveCursor(int direction) {
    if (direction == 0) {
      if (pageCount > 1) {
        if ((pageCount - scrollTop > visibleRows) && (cursor / pageStep - scrollTop >= visibleRows - 1))
        {
          scrollTop += 1;
        }

        cursor += pageStep;
        if (cursor > itemCount - 1) {
          scrollTop = 0;

          cursor %= pageStep;
          return;
        }
      }
    }
    else if (pageCount > 1) {
      if ((scrollTop > 0) && (cursor / pageStep - scrollTop <= 0)) {
        scrollTop -= 1;
      }
      if (cursor >= pageStep) {
        cursor-=pageStep;
        return;
      }

      // Wrapping upward from the first row jumps to the last item; with pageStep 1 both remainders
      // are 0, so cursor becomes itemCount - 1.
      int rem = cursor % pageStep;
      int lastRem = (itemCount - 1) % pageStep;
      if (rem >= lastRem)
        cursor=(itemCount-1);
      else {
        cursor=(itemCount - 1 + rem - lastRem);
      }
      // After the wrap, the view shows the last visibleRows items, or starts at 0 when they all
      // fit; for example, 8 items and 5 rows give scrollTop 3.
      if (visibleRows > pageCount) {
        scrollTop = 0;
        return;
      }

      scrollTop = (pageCount - visibleRows);
    }
  }

  /**
   * Command 'J'. Opens the select screen at one row, with choiceActive set so the player can only
   * confirm. Kind 0 first unlocks that entry, clamping it into range, and -1 counts as 0. mode
   * stays 4 until updateSelect sets it back to 3 on leaving.
   */
  private void selectOption(int entry, int kind)
  {
    mode = 4;
    choiceActive = true;

    if (entry == -1) {
      entry = 0;
    }
    if (kind == 0) {
      if (entry >= entrySlots.length) {
        entry = entrySlots.length - 1;
      }
      entrySlots[entry] = entry;

      menuMode = 0;
    }

    choiceIndex = entry;
    setMode((byte) 24);
  }

  /**
   * Command '4'. Clears the scrolling scene and builds a MapLayer with the player made from
   * moveSprites element 0. nextPak records the running script so a save resumes it, and
   * needsReload makes the dialog states draw this map.
   */
  private void loadMap(int mapId) {
    mode = 4;
    nextPak = scriptName;
    background = null;
    cameraX = 0;
    actionQueue.removeAllElements();
    actors.removeAllElements();
    layers.removeAllElements();
    map = null;
    needsReload = true;
    mode = 4;
    map = new MapLayer(mapId);
    hero = new Hero((Sprite) moveSprites.elementAt(0), 0);
    layers.addElement(hero);
    mode = 3;
  }

  /**
   * Command 'E' places the player. An x at or beyond the map width becomes a point 10 to 49 pixels
   * inside the right edge, and a y at or beyond 320 becomes 300.
   */
  private void scrollCamera(int facing, int x, int y) {
    mode = 4;
    hero.setFacing(facing);
    if (x >= map.width) {
      x = map.width - randomRange(10, 50);
    }
    if (y >= 320) {
      y = 300;
    }
    hero.setPosition(x, y);
    mode = 3;
  }

  /**
   * Command 'A' adds an NPC. Its label is the script name checkConfirm loads when the player talks
   * to it. Out-of-range x lands 30 to 59 pixels inside the map edge, and out-of-range y lands 10
   * to 29 pixels above the bottom.
   */
  private Hero addSprite(int spriteIndex, int x, int y, int facing, String label) {
    mode = 4;
    Hero npc = new Hero((Sprite) moveSprites.elementAt(spriteIndex), 1);
    if (x >= map.width) {
      x = map.width - randomRange(30, 60);
    }
    if (y >= 320) {
      y = 320 - randomRange(10, 30);
    }
    npc.setPosition(x, y);
    npc.setFacing(facing);
    npc.label = label;
    layers.addElement(npc);
    mode = 3;
    return npc;
  }

  /**
   * Command 'G': result 2 tears the game down and restarts from the intro, and any other value
   * resumes the script in map-walking state 16.
   */
  private void handleAlertResult(int result) {
    if (result == 2) {
      resetSplash(1);
      resetGame();
      setMode((byte) 1);
      return;
    }
    mode = 3;
    setMode((byte) 16);
  }

  /**
   * Two-item list with both rows visible. The menu sprite is loaded only once and kept for the
   * later screens.
   */
  private void initMenu() {
    clearCaption();
    initList(new int[] { 0, 1 }, 0, 0, 0, 0, 2);

    if (menuSprite == null) {
      menuSprite = loadSprite("/menu");
      menuSprite.setBounds(0, 0, -1, -1);
      menuSprite.load();
    }

    choiceActive = false;
    menuMode = 0;
  }

  /**
   * Menu input: 4100 and 8448 move the cursor, 327712 opens the select screen with the entry list
   * (row 0) or the photo list (row 1), and 131072 leaves to the title or to dialog state 6.
   */
  private void handleMenuInput() {
    inputLocked = true;

    if (menuSprite == null) {
      return;
    }
    if (KeyState.wasPressed(4100)) {
      moveCursor(1);
      return;
    }if (KeyState.wasPressed(8448)) {
      moveCursor(0);
      return;
    }if (KeyState.wasPressed(327712)) {
      switch (cursor) {
      case 0:
        menuMode = 0;
        setMode((byte) 24);
        return;
      case 1:
        menuMode = 1;
        setMode((byte) 24);
        break;
      default:
        break;
      }

      return;
    }

    if (KeyState.wasPressed(131072)) {
      inputLocked = false;
      if (pendingReturn) {
        setMode((byte) 3);
        pendingReturn = false;
        return;
      }
      setMode((byte) 6);
    }
  }

  private void drawMenu(Graphics graphics) {
    clearScreen(graphics);

    bgSprite.draw(graphics, 13, 0, 0, 0, 0, 0);
    // Frames 8 and 9 of the menu sprite are the menu drawn with row 0 or row 1 highlighted.
    menuSprite.draw(graphics, 8 + cursor - scrollTop, 120, 160, 0, 0, 0);

    bgSprite.draw(graphics, 11, 20, 302, 0, 0, 0);
    bgSprite.draw(graphics, 12, 220, 302, 0, 0, 0);
  }

  /**
   * Chooses which unlock table the list shows and the first sprite frames of its list and detail
   * panels, then starts the panel 480 pixels to the right so it slides in to x 120. When opened by
   * a script, the cursor jumps to choiceIndex.
   */
  private void enterSelect()
  {
    clearCaption();

    if (menuSprite == null) {
      menuSprite = loadSprite("/menu");
      menuSprite.setBounds(0, 0, -1, -1);
      menuSprite.load();
    }
    switch (menuMode) {
    case 0:
      initList(entrySlots, 0, 0, 0, 0, 5);
      listFrame = 15;
      detailFrame = 20;
      break;
    case 1:
      initList(photoSlots, 0, 0, 0, 0, 5);
      listFrame = 21;
      detailFrame = 26;
      break;
    default:
      break;
    }

    if (choiceActive) {
      setCursorPos(choiceIndex);
    }
    slideX = 480;
    slideTarget = 120;
    slideState = 0;
  }

  /**
   * Input is read only after the slide has settled on its target; until then each tick moves
   * slideX one lerpToward step.
   */
  private void updateSelect() {
    if (menuSprite == null) {
      return;
    }
    if (slideX == slideTarget) {
      switch (slideState) {
      case 0:
        shakeTick -= 1;
        if (shakeTick < -120) {
          shakeTick = 50;
        }

        // Opened by a script: the cursor is fixed and only the 327712 key works, opening the
        // detail of an unlocked row.
        if (choiceActive) {
          inputLocked = false;
          shakeTick -= 1;
          if (shakeTick < -120) {
            shakeTick = 50;
          }

          if (KeyState.wasPressed(327712)) {
            selected = true;
            detailInit = true;
            switch (menuMode) {
            case 0:
              if (entrySlots[cursor] != -1) {
                slideTarget = -120;
                slideState = 1;
              }
              return;
            case 1:
              if (photoSlots[cursor] != -1) {
                slideTarget = -120;
                slideState = 1;
              }
              return;
            default:
              break;
            }
          }
          return;
        }
        inputLocked = true;
        if (KeyState.wasPressed(4100)) {
          moveCursor(1);
          shakeTick = 0;
          return;
        }
        if (KeyState.wasPressed(8448)) {
          moveCursor(0);
          shakeTick = 0;
          return;
        }
        // Locked rows (-1) ignore the 327712 key. On the photo list, the chosen photo is loaded
        // here as /photo_0 followed by its number, for example /photo_03.
        if (KeyState.wasPressed(327712)) {
          detailInit = true;
          switch (menuMode) {
          case 0:
            if (entrySlots[cursor] != -1) {
              slideTarget = -120;
              slideState = 1;
              selected = true;
            }
            return;
          case 1:
            if (photoSlots[cursor] != -1) {
              int photoNo = photoSlots[cursor];

              this.photoSprite = loadSprite(new StringBuffer().append("/photo_0").append(photoNo).toString());
              this.photoSprite.setBounds(0, 0, -1, -1);
              this.photoSprite.load();
              slideTarget = -120;
              slideState = 1;
              selected = true;
            }
            return;
          default:
            return;
          }
        }
        // Slides the panel back out to the right; slideState 2 then returns to the menu once the
        // slide finishes.
        if (KeyState.wasPressed(131072)) {
          slideTarget = 480;
          slideState = 2;
          return;
        }
        break;
      // Detail shown: scrollPos counts down and wraps, and the 131072 key slides back to the list,
      // or out to the left when a script opened this screen.
      case 1:
        scrollPos -= 1;
        if (scrollPos < -200) {
          scrollPos = 141;
        }

        if (KeyState.wasPressed(131072)) {
          shakeTick = 0;
          scrollPos = 0;
          selected = false;
          inputLocked = true;
          if (choiceActive) {
            slideTarget = -480;
            slideState = 2;
            return;
          }
          slideTarget = 120;
          slideState = 0;
        }
        return;
      // Leaving: a script-opened screen just resumes the script and keeps the state as it is,
      // while a menu-opened one frees the photo and goes back to the menu.
      case 2:
        if (choiceActive) {
          mode = 3;
          return;
        }
        photoSprite = null;

        collectGarbage();
        setMode((byte) 23);
        break;
      default:
        break;
      }
      return;
    }
    slideX = lerpToward(slideX, slideTarget);
  }

  /**
   * Rows sit 25 pixels apart starting 45 above the centre line, so with five visible rows they
   * land at y 115, 140, 165, 190 and 215. Locked slots show a placeholder, and the highlighted
   * label is clipped to 65x20 and shifted by shakeTick as a marquee.
   */
  private void drawSelect(Graphics graphics)
  {
    clearScreen(graphics);

    if (bgSprite == null) {
      return;
    }
    bgSprite.draw(graphics, 13, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, listFrame + cursor - scrollTop, slideX, 160, 0, 0, 0);
    for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
      if (i >= itemCount)
        continue;
      graphics.setColor(16711680);
      if (i == cursor) {
        graphics.setColor(65280);
      }
      switch (menuMode) {
      case 0:
        if (entrySlots[i] == -1) {
          graphics.drawString("??", slideX + 3, 160 + 25 * (i - scrollTop) - 45, 0);
        }
        else
        {
          graphics.setClip(slideX - 15 - 3, 160 + 25 * (i - scrollTop) - 45, 65, 20);
          if (cursor == i) {
            graphics.drawString(entryLabels[entrySlots[cursor]], slideX + shakeTick, 160 + 25 * (i - scrollTop) - 45, 0);
          }
          else
          {
            graphics.drawString(entryLabels[entrySlots[i]], slideX - 15, 160 + 25 * (i - scrollTop) - 45, 0);
          }
          graphics.setClip(0, 0, 240, 320);
          if (i != cursor) {
            graphics.setColor(16777215);
            // Other rows also get their 1-based row number to the left of the label.
            graphics.drawString(new StringBuffer().append(i + 1).append("").toString(), slideX - 49, 160 + 25 * (i - scrollTop) - 35 - 10, 0);
          }
        }
        break;
      case 1:
        if (photoSlots[i] == -1) {
          graphics.drawString("??", slideX, 160 + 25 * (i - scrollTop) - 45, 0);
        }
        else
        {
          graphics.setClip(slideX - 15 - 3, 160 + 25 * (i - scrollTop) - 45, 65, 20);
          if (cursor == i) {
            graphics.drawString(eventLabels[photoSlots[i]], slideX + shakeTick, 160 + 25 * (i - scrollTop) - 45, 0);
          }
          else
          {
            graphics.drawString(eventLabels[photoSlots[i]], slideX - 15, 160 + 25 * (i - scrollTop) - 45, 0);
          }
          graphics.setClip(0, 0, 240, 320);
          if (i != cursor) {
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append(i + 1).append("").toString(), slideX - 49, 160 + 25 * (i - scrollTop) - 35 - 10, 0);
          }
        }
        break;
      default:
        break;
      }
    }

    // The detail panel is drawn 240 pixels right of the list, so it appears when slideX eases to
    // -120.
    menuSprite.draw(graphics, detailFrame, slideX + 240, 160, 0, 0, 0);
    switch (menuMode) {
    case 0:
      if (entrySlots[cursor] != -1) {
        // The first draw after a selection only measures the text and returns early, so the
        // soft-key icons are skipped for that one frame.
        if (detailInit) {
          // If the text wraps to 12 lines at a lineHeight of 15, detailHeight is 180 - 106 = 74,
          // so detailY rises from 247 and restarts once it passes -74.
          detailHeight = splitWrappedLines(entryDetails[cursor], font, 120).length * lineHeight - 106;
          detailStartY = 247;
          detailY = detailStartY;
          detailInit = false;
          return;
        }
        graphics.setClip(55, 106, 128, 141);
        drawMarkupText(graphics, entryDetails[cursor], 120, 240 + (slideX - 120) + 60, detailY, 16777215);
        graphics.setClip(0, 0, 240, 320);
        detailY -= 1;
        if (detailY < -detailHeight)
          detailY = detailStartY;
      }
      break;
    case 1:
      if (photoSprite != null) {
        graphics.setClip(54 + (slideX + 120), 105, 130, 136);
        photoSprite.drawAnimated(graphics, 0, 10 + (slideX + 120), 50, 0, 0, 0, true);
        graphics.setClip(0, 0, 240, 320);
      }
      break;
    default:
      break;
    }
    // Soft-key icons show the confirm position while browsing and the back position once a row has
    // been opened or input is locked.
    if (!selected) {
      bgSprite.draw(graphics, 11, 20, 302, 0, 0, 0);
    }
    else {
      bgSprite.draw(graphics, 12, 220, 302, 0, 0, 0);
    }
    if (inputLocked)
      bgSprite.draw(graphics, 12, 220, 302, 0, 0, 0);
  }

  /**
   * readSave(true) restores only the unlock flag, the variables and the slot tables, not the
   * script, so the title can offer the extra items.
   */
  private void loadIntro()
  {
    loadingSprite = loadSprite("/gplus");
    loadingSprite.setBounds(0, 0, -1, -1);
    loadingSprite.load();
    scriptLine = 0;
    if (loadFlag(0)) {
      readSave(true);
    }
    phase = 0;
    System.currentTimeMillis();
  }

  /**
   * Phase 0 sleeps 2 s on the game thread. In phase 1 the 131072 key mutes sound and the 65536 key
   * sets volume 40 and plays the intro music; both move to phase 2, which drawIntro plays out.
   */
  private void updateIntro() {
    switch (phase) {
    case 0:
      sleep(2000L);
      phase = 1;
      return;
    case 1:
      if (KeyState.wasPressed(131072)) {
        soundPlayer.setVolume(0);
        phase = 2;
        soundOn = false;
        return;
      }
      if (KeyState.wasPressed(65536)) {
        soundPlayer.setVolume(40);
        soundOn = true;
        phase = 2;

        soundPlayer.play("/gplus.mid", 1);
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * drawAnimated's boolean result is used as the end of the animation; once phase 2 ends, the logo
   * screen takes over and the sprite is released.
   */
  private void drawIntro(Graphics graphics) {
    clearScreen(graphics);

    graphics.drawRect(105, 145, 30, 30);
    if (loadingSprite != null) {
      boolean done = loadingSprite.drawAnimated(graphics, phase, 0, 0, 0, 0, 0, false);

      if ((phase == 2) && (done)) {
        showLogo();
        this.loadingSprite = null;
        return;
      }
    }
  }

  /**
   * Loads its sprite on first use and moves to the logo screen once the animation reports done.
   */
  private void drawGameDo(Graphics graphics) {
    if (gameDoSprite == null) {
      gameDoSprite = loadSprite("/gamedo");
      gameDoSprite.setBounds(0, 0, -1, -1);
      gameDoSprite.load();
    }
    graphics.setColor(255, 105, 44);
    graphics.fillRect(0, 0, 240, 320);
    if (gameDoSprite.drawAnimated(graphics, 0, 120, 160, 0, 0, 0, false)) {
      showLogo();
    }
  }

  // Orders layer indices by their foot line so nearer figures are drawn last.
  private int[] sortLayerOrder() {
    // The key is each figure's posY plus 16, sorted ascending, so figures lower on screen are
    // drawn later. For example, posY 100 and 40 give keys 116 and 56, so order becomes [1, 0].
    int size;
    int[] order = new int[size = layers.size()];

    int[] keys = new int[size];

    for (int i = 0; i < size; i++)
    {
      order[i] = i;

      keys[i] = (((Hero)layers.elementAt(i)).posY + 16);
    }

    for (int i = 0; i < size; i++)
    {
      for (int j = i + 1; j < size; j++) {
        if ((keys[order[j]] < keys[order[i]]) || (keys[order[j]] == keys[order[i]]))
        {
          int swap = order[j];
          order[j] = order[i];
          order[i] = swap;
        }
      }
    }
    return order;
  }

  /**
   * Draws every figure in the order sortLayerOrder returns, so overlaps follow the figures'
   * vertical positions.
   */
  private void drawLayers(Graphics graphics) {
    int[] order = sortLayerOrder();

    for (int i = 0; i < layers.size(); i++) {
      int index = order[i];

      Hero layer = (Hero)layers.elementAt(index);
      layer.draw(graphics);
    }
  }

  /**
   * Eases the camera so the player sits at the centre of the 240-pixel view, then clamps it to the
   * map. For example, with a 480-pixel map and the player at 400, the target 280 is clamped to
   * 240.
   */
  private void clampCamera() {
    if ((hero == null) || (map == null)) {
      return;
    }
    cameraX = lerpToward(cameraX, hero.posX - 120);
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraX > map.width - 240)
      cameraX = (map.width - 240);
  }

  /**
   * The player updates first, and checkConfirm runs right after it so a talk starts on the same
   * tick; NPCs follow from index 1.
   */
  private void updateLayers()
  {
    if (hero != null) {
      hero.update();

      checkConfirm();
    }

    for (int i = 1; i < layers.size(); i++) {
      ((Hero)layers.elementAt(i)).update();
    }
  }

  private void drawWorld(Graphics graphics)
  {
    if (map != null) {
      map.draw(graphics);
    }
    drawLayers(graphics);

    // The camera is adjusted after drawing, so a move shows up on the next frame.
    clampCamera();
  }

  /**
   * Starts a conversation only while the player is on frame 0 and no script is running (mode 5).
   * It loads the label script of the first NPC with mode 1 and nextState other than -1, looking in
   * levelPak first.
   */
  private void checkConfirm()
  {
    if (hero.frame != 0) {
      return;
    }
    if ((KeyState.wasPressed(262176)) && (mode == 5) && (layers.size() != 0)) {
      for (int i = 1; i < layers.size(); i++)
        if ((((Hero)layers.elementAt(i)).mode == 1) && (((Hero)layers.elementAt(i)).nextState != -1))
        {
          loadScript(levelPak, ((Hero)layers.elementAt(i)).label);
          mode = 3;
          return;
        }
    }
  }

  /**
   * Switches to state 2 before loading the film sprite; drawLogo skips drawing while the sprite is
   * still null.
   */
  private void showLogo()
  {
    setMode((byte) 2);

    filmSprite = loadSprite("/logo_film");
    filmSprite.setBounds(0, 0, -1, -1);
    filmSprite.load();
    introTicks = 0;
  }

  /**
   * Called from drawLogo each time the logo animation reports completion. It sleeps 500 ms inside
   * paint, and on the second completion it moves to the flame splash.
   */
  private void tickLogo()
  {
    sleep(500L);

    introTicks += 1;
    if (introTicks == 2) {
      filmSprite = null;

      startSplash();
    }
  }

  private void drawLogo(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 240, 320);
    if (filmSprite != null && filmSprite.drawAnimated(graphics, 0, 120, 160, 0, 0, 0, true)) {
      tickLogo();
    }
  }

  private void startSplash()
  {
    fadeSprite = loadSprite("/huoyan");
    fadeSprite.setBounds(0, 0, -1, -1);
    fadeSprite.load();

    alpha = 255;
    fadeOut = false;
    setMode((byte) 15);
  }

  /**
   * The overlay clears from 255 to 0 in 51 ticks, then darkens back to 255 in 51 more before the
   * title is set up.
   */
  private void fadeSplash() {
    if (!fadeOut) {
      alpha -= 5;
      if (alpha <= 0) {
        alpha = 0;
        fadeOut = true;
      }
    }
    else {
      alpha += 5;
      if (alpha >= 255) {
        alpha = 255;
        fadeSprite = null;

        startTitle();
        setMode((byte) 3);
      }
    }
  }

  private void drawSplash(Graphics graphics) {
    clearScreen(graphics);
    if (fadeSprite == null) {
      return;
    }
    fadeSprite.draw(graphics, 4, 120, 140, 0, 0, 0);
    fadeSprite.drawAnimated(graphics, 0, 0, 220, 0, 0, 0, true);
    // alpha << 24 makes an ARGB black with that opacity over the whole screen.
    drawTint(graphics, alpha << 24, 0, 0, 240, 320);
  }

  /**
   * Command 'D' queues one actor move; nothing changes until an 'F' line with kind 4 or 8 applies
   * the queue.
   */
  private void queueAction(int id, int transform, int x, int targetX, int anim) {
    mode = 4;
    if (actionQueue == null) {
      actionQueue = new Vector();
    }
    int[] action = { id, transform, x, targetX, anim };
    actionQueue.addElement(action);
    mode = 3;
  }

  /**
   * Command 'F'. Kind 1 adds an actor from /npc_<id>, parked at -480; kind 2 removes the first
   * actor with that id, or all of them for -1; kind 4 applies every queued move and leaves mode at
   * 4 for tickActions to finish; kind 8 applies only the queued animations and resumes at once.
   */
  private void handleAction(int entryId, int actionKind) {
    mode = 4;

    actionMode = actionKind;

    int size = actors.size();

    switch (actionKind) {
    case 1: {
      if (entryId == -1) {
        entryId = 0;
      }
      BannerSprite actor = new BannerSprite(new StringBuffer().append("/npc_").append(entryId).toString());
      actor.xOffset = -480;
      actor.targetX = -480;
      actor.transform = 0;
      actor.id = entryId;

      actors.addElement(actor);
      collectGarbage();
      mode = 3;
      return;
    }
    case 2:
      if (entryId == -1) {
        actors.removeAllElements();
      }
      else
      {
        if (size != 0) {
          for (int i = 0; i < size; i++) {
            BannerSprite actor;
            if ((actor = (BannerSprite)actors.elementAt(i)).id == entryId) {
              actors.removeElement(actor);
              break;
            }
          }
        }
      }
      mode = 3;
      return;
    case 4:
      if (size != 0)
      {
        for (int i = 0; i < size; i++) {
          BannerSprite actor = (BannerSprite)actors.elementAt(i);
          int queued;
          if ((queued = actionQueue.size()) != 0)
          {
            for (int j = 0; j < queued; j++)
            {
              int[] action = (int[])actionQueue.elementAt(j);

              if (actor.id == action[0])
              {
                actor.transform = action[1];
                actor.xOffset = action[2];
                actor.targetX = action[3];
                actor.anim = action[4];

                actor.setAnimation(actor.anim);
              }
            }
          }
        }
        actionQueue.removeAllElements();
        return;
      }
      break;
    case 8:
      if (size != 0) {
        for (int i = 0; i < size; i++) {
          BannerSprite actor = (BannerSprite)actors.elementAt(i);
          int queued;
          if ((queued = actionQueue.size()) != 0) {
            for (int j = 0; j < queued; j++) {
              int[] action = (int[])actionQueue.elementAt(j);

              if (actor.id == action[0]) {
                actor.anim = action[4];

                actor.setAnimation(actor.anim);
              }
            }
          }
        }
      }
      actionQueue.removeAllElements();
      mode = 3;
      break;
    default:
      break;
    }
  }

  /**
   * Eases every actor's xOffset toward its target while a kind-4 action runs, then resumes the
   * script once all have arrived. It is called only from updateStep, so such a move completes only
   * in state 5.
   */
  private void tickActions() {
    frameCounter += 1;
    switch (actionMode) {
    case 4:
      if (allActorsDone()) {
        actionMode = 0;
        mode = 3;
        return;
      }
      if (actors.size() != 0)
        for (int i = 0; i < actors.size(); i++) {
          BannerSprite actor = (BannerSprite)actors.elementAt(i);
          actor.xOffset = lerpToward(actor.xOffset, actor.targetX);
        }
      break;
    default:
      break;
    }
  }

  /**
   * Returns true for an empty list, so a kind-4 action with no actors resumes on its first tick.
   */
  private boolean allActorsDone()
  {
    boolean result = true;
    if (actors.size() != 0) {
      for (int i = 0; i < actors.size(); i++) {
        BannerSprite actor;
        if ((actor = (BannerSprite)actors.elementAt(i)).xOffset != actor.targetX) {
          result = false;
        }
      }
    }
    return result;
  }

  private void drawActors(Graphics graphics, int x, int y) {
    if (actors.size() != 0)
      for (int i = 0; i < actors.size(); i++) {
        ((BannerSprite)actors.elementAt(i)).draw(graphics, x, y);
      }
  }

  /**
   * Command 'C'. photoBg is masked with /photo_01_ALPHA for every photo number, while photoFrame
   * is the plain image. Focus starts at the far error of 10 and a first message is queued, so the
   * first update shows it.
   */
  private void startPhoto(int photo)
  {
    mode = 4;

    aimSprite = loadSprite("/jiantou");
    aimSprite.setBounds(0, 0, -1, -1);
    aimSprite.load();

    photoId = photo;
    photoBg = loadSprite(new StringBuffer().append("/photo_0").append(photo).toString());
    Sprite alphaSprite = loadSprite("/photo_01_ALPHA");
    photoBg.setMask(0, 0, -1, alphaSprite);
    photoBg.load();

    photoFrame = loadSprite(new StringBuffer().append("/photo_0").append(photo).toString());
    photoFrame.setBounds(0, 0, -1, -1);
    photoFrame.load();

    aimError = 10;
    swayIndex = 0;
    swayTick = 0;
    aimColor = 16711680;
    captured = false;
    setMode((byte) 13);
    messages.addElement("\u62cd\u7167\u5f00\u59cb\uff0c\u8bf7\u805a\u7126");
  }

  /**
   * Queued messages take priority over input. Holding 16400 lowers aimError and holding 32832
   * raises it, each forcing aimDX to 0; with neither held, aimDX follows swayOffsets. A 262176
   * press on an aligned frame queues two success messages, otherwise one failure message.
   */
  private void updatePhoto() {
    if (messages.size() != 0) {
      showText((String)messages.elementAt(0), 2000);
      return;
    }if (KeyState.isHeld(16400)) {
      aimError -= 1;
      if (aimError < -10)
        aimError = -10;
      aimDX = 0;
    }
    else if (KeyState.isHeld(32832)) {
      aimError += 1;
      if (aimError > 10)
        aimError = 10;
      aimDX = 0;
    }
    else {
      frameCounter += 1;
      if (frameCounter % 12 == 0) {
        aimDX = swayOffsets[swayIndex]; swayIndex += 1;
        if (swayIndex > swayOffsets.length - 1)
          swayIndex = 0;
      }
    }
    if (KeyState.wasPressed(262176)) {
      if (isAligned()) {
        captured = true;
        messages.addElement("\u62cd\u7167\u6210\u529f");
        messages.addElement("\u83b7\u5f97\u7167\u7247");
        return;
      }
      captured = false;
      messages.addElement("\u62cd\u7167\u5931\u8d25");
    }
  }

  /**
   * Needs both no sway and no focus error. Since holding a focus key moves aimError, a shot
   * succeeds only with the error already at 0, during the two zero entries of the sway pattern.
   */
  private boolean isAligned() {
    if (aimDX == 0 && aimError == 0) {
      return true;
    }
    return false;
  }

  /**
   * Once captured, only the sharp frame and the status icon are drawn. Otherwise two masked copies
   * are offset by 2*aimDX and spread apart by aimError, and they coincide at 0.
   */
  private void drawPhoto(Graphics graphics) {
    clearScreen(graphics);
    if (this.photoFrame == null) {
      return;
    }
    this.photoFrame.drawAnimated(graphics, 0, 10, 50, 0, 0, 0, true);
    if ((isAligned()) || (captured)) {
      aimColor = 65280;
      aimSprite.draw(graphics, 2, 120, 290, 0, 0, 0);
    } else {
      aimColor = 16711680;
      aimSprite.draw(graphics, 3, 120, 290, 0, 0, 0);
    }
    if (this.captured) {
      return;
    }
    this.photoBg.drawAnimated(graphics, 0, 10 + (aimDX << 1) - aimError, 50 + (aimDX << 1), 0, 0, 0, true);

    this.photoBg.drawAnimated(graphics, 0, 10 + (aimDX << 1) + aimError, 50 - (aimDX << 1), 0, 0, 0, true);

    // The arrow frame hints at the direction of the remaining error: frame 0 for a positive error
    // and frame 1 for a negative one.
    if ((aimError <= 10) && (aimError > 0)) {
      this.aimSprite.drawAnimated(graphics, 0, 120, 160, 0, 0, 0, true);
    } else if (aimError != 0) {
      this.aimSprite.drawAnimated(graphics, 1, 120, 160, 0, 0, 0, true);
    }
    // grow pulses the viewfinder through 0 to 11 pixels, and -20 shrinks it while aligned.
    int grow = swayTick % 12;
    if (isAligned()) {
      grow = -20;
    }

    drawViewfinder(graphics, aimColor, grow, grow);

    swayTick += 1;
  }

  /**
   * Each rectangle is centred by halving the leftover space; with grow 0 the outer 220x200
   * brackets start at x 10 and y 60.
   */
  private void drawViewfinder(Graphics graphics, int color, int growWidth, int growHeight) {
    graphics.setColor(color);

    int w1 = 220 + growWidth;
    int h1 = 200 + growHeight;

    int w2 = 100 + growWidth;
    int h2 = 80 + growHeight;
    int w3 = 120 + (growWidth >> 1);

    drawCorners(graphics, 240 - w1 >> 1, 320 - h1 >> 1, w1, h1);

    drawCorners(graphics, 240 - w2 >> 1, 320 - h2 >> 1, w2, h2);

    drawCross(graphics, 240 - w3 >> 1, 320 - w3 >> 1, w3, w3);
  }

  private void drawCorners(Graphics graphics, int x, int y, int w, int h) {
    graphics.fillRect(x, y, 25, 3);
    graphics.fillRect(x, y, 3, 25);

    graphics.fillRect(x + w - 25, y, 25, 3);
    graphics.fillRect(x + w - 3, y, 3, 25);

    graphics.fillRect(x, y + h - 25, 3, 25);
    graphics.fillRect(x, y + h, 25, 3);

    graphics.fillRect(x + w - 25, y + h, 25, 3);
    graphics.fillRect(x + w - 3, y + h - 25, 3, 25);
  }

  private void drawCross(Graphics graphics, int x, int y, int w, int h) {
    graphics.drawLine(120, y, 120, y + h);

    graphics.drawLine(x, 160, x + w, 160);
  }

  /**
   * Wraps to 220 pixels and switches to state 10, which draws the photo screen with this text over
   * it.
   */
  private void showText(String text, int duration)
  {
    wrappedLines = splitWrappedLines(text, font, 220);
    textPixelHeight = (wrappedLines.length * lineHeight);

    textDuration = duration;

    textElapsed = 0;
    setMode((byte) 10);
  }

  /**
   * A 262176 press or the timeout drops the shown message. After a capture, the last dismissal
   * unlocks the photo and opens the photo list; otherwise focus resets and the photo screen
   * returns, which shows the next queued message if one is left.
   */
  private void updateText() {
    if (wrappedLines == null) {
      return;
    }

    textElapsed += frameDelay;

    sleep(20L);
    if ((KeyState.wasPressed(262176)) || ((textDuration > 0L) && (textElapsed >= textDuration)))
    {
      wrappedLines = null;

      if ((messages != null) && (messages.size() != 0)) {
        messages.removeElementAt(0);
      }

      if ((captured) && (messages.size() == 0)) {
        photoBg = null;

        unlockPhoto(photoId);
        enterPhotoMode();
        return;
      }

      aimError = 10;
      swayIndex = 0;
      swayTick = 0;

      aimColor = 16711680;
      setMode((byte) 13);
      return;
    }
  }

  private void drawTextOverlay(Graphics graphics) {
    drawPhoto(graphics);
    drawDialog(graphics);
  }

  /**
   * Absolute paths resolve from the jar root. The stream is read byte by byte into memory, and any
   * exception gives null.
   */
  public static final byte[] readResource(String path)
  {
    try {
      DataInputStream stream = 
        new DataInputStream(path.getClass().getResourceAsStream(path));

      ByteArrayOutputStream stream1 = new ByteArrayOutputStream();

      int read;
      while ((read = stream.read()) != -1) {
        stream1.write(read);
      }
      byte[] bytes = stream1.toByteArray();
      stream.close();
      return bytes;
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Wraps the resource bytes in a new Sprite; every caller then runs setBounds and load before
   * drawing.
   */
  public static final Sprite loadSprite(String path)
  {
    Sprite sprite;
    (sprite = new Sprite()).setFrames(readResource(path), 0);

    return sprite;
  }

  /**
   * Loads the title, menu and chapter sprites and starts the looping title music. It clears
   * showTitle so a session can be started from this visit.
   */
  private void startTitle()
  {
    clearCaption();
    if (splashSprite == null) {
      splashSprite = loadSprite("/splash");
      splashSprite.setBounds(0, 0, -1, -1);
      splashSprite.load();
    }
    soundPlayer.play("/main.mid", -1);
    this.menuSprite = loadSprite("/menu");
    this.menuSprite.setBounds(0, 0, -1, -1);
    this.menuSprite.load();
    this.bgSprite = loadSprite("/chapter-2");
    this.bgSprite.setBounds(0, 0, -1, -1);
    this.bgSprite.load();
    cursor = 0;
    showTitle = false;
    titleScreen = true;
    frameCounter = 0;
  }

  /**
   * Stage 1 also drops the title splash; any other stage only clears the caption.
   */
  private void resetSplash(int stage)
  {
    clearCaption();
    if (stage == 1) {
      splashSprite = null;
    }
    System.gc();
  }

  /**
   * The press-any-key page toggles its line every 500 ms. In the menu, the frame index is remapped
   * when locked so the same images as the unlocked menu are used.
   */
  private void drawTitle(Graphics graphics) {
    clearScreen(graphics);
    if (showTitle)
      return;
    if (splashSprite != null) {
      splashSprite.drawAnimated(graphics, 0, 0, 0, 0, 0, 0, true);
    }
    if (titleScreen) {
      if (System.currentTimeMillis() - lastBlink > 500L) {
        blinkOn = !blinkOn;
        lastBlink = System.currentTimeMillis();
      }
      if (blinkOn)
        drawShadowText(graphics, 0, "www.share.example\u5206\u4eab", 120, 290, 17);

      return;
    }
    // Locked items 0 to 5 use frames 0, 2, 4, 5, 6 and 7, skipping the continue and menu images
    // that only the unlocked menu has.
    if (unlocked) {
      menuSprite.draw(graphics, menuCursor, 115, 290, 0, 0, 0);
    }
    else if (menuCursor > 1)
      menuSprite.draw(graphics, menuCursor + 2, 115, 290, 0, 0, 0);
    else if (menuCursor == 1)
      menuSprite.draw(graphics, menuCursor + 1, 115, 290, 0, 0, 0);
    else {
      menuSprite.draw(graphics, menuCursor, 115, 290, 0, 0, 0);
    }
    menuSprite.drawAnimated(graphics, 0, 120, 290, 0, 0, 0, true);
  }

  /**
   * Menu items wrap through 0 to 7 when unlocked and 0 to 5 otherwise. The unlocked menu adds
   * continue (item 1) and the menu screen (item 3), so later items sit two places lower than in
   * the locked menu.
   */
  private void updateTitle()
  {
    if (titleScreen) {
      if (KeyState.wasPressed(-1)) {
        titleScreen = false;
      }
      return;
    }
    if (KeyState.wasPressed(16400)) {
      if (unlocked) {
        menuCursor -= 1;
        if (menuCursor < 0) {
          menuCursor = 7;
        }
      }
      else {
        menuCursor -= 1;
        if (menuCursor < 0) {
          menuCursor = 5;
        }
      }
    }
    else if (KeyState.wasPressed(32832)) {
      if (unlocked) {
        menuCursor += 1;
        if (menuCursor > 7)
          menuCursor = 0;
      }
      else {
        menuCursor += 1;
        if (menuCursor > 5)
          menuCursor = 0;
      }
    }
    else if (KeyState.wasPressed(262176))
      if (unlocked) {
        switch (menuCursor) {
        case 0:
          loadCornerSprite();
          alpha = 250;
          setMode((byte) 28);
          break;
        case 1:
          if (!showTitle) {
            // Continue reads the save and resumes it as a script; showTitle stops a second press
            // from starting it again.
            loadOrResetSession(true, 0);
            showTitle = true;
            collectGarbage();
          }
          break;
        case 2:
          openPlatformLink();
          running = false;
          break;
        case 3:
          pendingReturn = true;
          setMode((byte) 23);
          break;
        case 4:
          setMode((byte) 20);
          break;
        case 5:
          loadHelp();
          setMode((byte) 21);
          break;
        case 6:
          loadCreditsText();
          setMode((byte) 22);
          break;
        case 7:
          exitConfirm = true;
          setMode((byte) 33);
          break;
        default:
          break;
        }

      }
      else
        switch (menuCursor) {
        case 0:
          loadCornerSprite();
          alpha = 250;
          setMode((byte) 28);
          break;
        case 1:
          openPlatformLink();
          running = false;
          break;
        case 2:
          setMode((byte) 20);
          break;
        case 3:
          loadHelp();
          setMode((byte) 21);
          break;
        case 4:
          loadCreditsText();
          setMode((byte) 22);
          break;
        case 5:
          exitConfirm = true;
          setMode((byte) 33);
          break;
        default:
          break;
        }
  }

  /**
   * Drops the map, actors, script and pak name and sets mode to 5, so no script runs until a new
   * one is loaded.
   */
  private void resetGame()
  {
    mode = 5;

    background = null;
    map = null;
    hero = null;
    cameraX = 0;

    actionQueue.removeAllElements();
    actors.removeAllElements();
    layers.removeAllElements();

    currentPak = " ";
    clearCaption();
    script.removeAllElements();
    scriptLine = -1;

    System.gc();
  }

  /**
   * Command '>'. Text is split at '|' and wrapped to 230 pixels. textHeight adds 200 so the text
   * scrolls fully through the 200-pixel window before the screen finishes.
   */
  private void showPreload(int i1, String text) {
    mode = 4;

    textBg = loadSprite("/pre_bg");
    textBg.setBounds(0, 0, -1, -1);
    textBg.load();
    overlayImage = ImageLoader.loadImage("/zhezhao.png");

    textLines = splitWrapped(text, font, 230);
    textHeight = (textLines.length * lineHeight + 200);
    textScroll = 0;

    setMode((byte) 9);
  }

  /**
   * The fade-in and scroll run together at 4 pixels per tick, plus 12 while 327712 is held.
   * Reaching textHeight frees the resources and resumes the script; the state stays 9 until a
   * later line changes it.
   */
  private void updatePreload()
  {
    if (alpha > 0)
      alpha -= 5;
    else {
      alpha = 0;
    }
    textScroll += 4;
    if (textScroll >= textHeight) {
      alpha = 250;
      textLines = null;
      textBg = null;
      overlayImage = null;
      textScroll = 0;
      textHeight = 0;
      mode = 3;
    }

    if (KeyState.isHeld(327712)) {
      textScroll += 12;
      if (textScroll >= textHeight) {
        alpha = 250;
        textLines = null;
        textBg = null;
        overlayImage = null;
        textScroll = 0;
        textHeight = 0;
        mode = 3;
      }
    } else if (isPreloadDone()) {
      textScroll = textHeight;
      if (KeyState.wasPressed(-1)) {
        alpha = 250;
        textLines = null;
        textBg = null;
        textScroll = 0;
        textHeight = 0;
        mode = 3;
      }
    }
  }

  private boolean isPreloadDone() {
    if (textScroll >= textHeight) {
      return true;
    }
    return false;
  }

  /**
   * Text starts just below the window at y 260 and moves up by textScroll, clipped to the band
   * between the two 60-pixel black bars.
   */
  private void drawPreload(Graphics graphics)
  {
    if (textLines == null)
      return;
    if (textBg != null) {
      textBg.draw(graphics, 0, 0, 0, 0, 0, 0);
    }

    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 60);
    graphics.fillRect(0, 260, 240, 60);

    graphics.setClip(0, 60, 240, 200);
    for (int i = 0; i < textLines.length; i++) {
      drawMarkupText(graphics, textLines[i], 230, 5, 260 + i * lineHeight - textScroll, 15776512);
    }

    if (overlayImage != null) {
      graphics.drawImage(overlayImage, 0, 40, 0);
    }

    if (overlayImage != null) {
      graphics.drawRegion(overlayImage, 0, 0, 240, 60, 1, 0, 240, 0);
    }

    graphics.setClip(0, 0, 240, 320);
    drawTint(graphics, alpha << 24, 0, 0, 240, 320);
  }

  /**
   * Command 'B'. Loads the chapter sprite if needed and fades the chapter screen in from black.
   */
  private void startChapter(int chapter)
  {
    mode = 4;

    if (bgSprite == null) {
      bgSprite = loadSprite("/chapter-2");
      bgSprite.setBounds(0, 0, -1, -1);
      bgSprite.load();
    }

    chapterSel = chapter;

    alpha = 255;
    fadeIn = true;
    setMode((byte) 8);
  }

  private void drawText(Graphics graphics, String text, int color, int x, int y, int anchor)
  {
    graphics.setColor(color);

    graphics.drawString(text, x, y, anchor);
  }

  /**
   * After the fade-in, the banner slides left 10 pixels per tick toward a stop set by the chapter:
   * 10 for chapter 1 and -150 for chapter 2, so from 120 chapter 1 takes 11 ticks. Either the
   * 65536 or the 327712 key starts the fade-out, which resumes the script at 250.
   */
  private void updateFade()
  {
    if (fadeIn) {
      if (alpha > 0)
        alpha -= 5;
      else {
        alpha = 0;
      }
    }
    else {
      if (alpha < 250)
        alpha += 5;
      else {
        alpha = 250;
      }
      if (this.alpha == 250) {
        mode = 3;
        return;
      }
    }

    if (alpha == 0) {
      if (fadeDirIn) {
        if ((chapterSel == 1) && (bannerX > 10)) {
          bannerX -= 10;
        }
        if ((chapterSel == 2) && (bannerX > -150))
          bannerX -= 10;
      }
      else {
        if ((chapterSel == 0) && (bannerX < 120)) {
          bannerX += 10;
        }
        if ((chapterSel == 1) && (bannerX < 10)) {
          bannerX += 10;
        }
      }

      if (KeyState.wasPressed(65536)) {
        fadeIn = false;
      }

      if (KeyState.wasPressed(327712))
        fadeIn = false;
    }
  }

  /**
   * Frames 8+chapterSel and 5+chapterSel pick the chapter's title and picture.
   */
  private void drawChapter(Graphics graphics) {
    clearScreen(graphics);
    if (bgSprite == null)
      return;
    bgSprite.draw(graphics, 13, 0, 0, 0, 0, 0);
    bgSprite.draw(graphics, 3, 120, 105, 0, 0, 0);
    if (chapterSel == 0) {
      bgSprite.draw(graphics, 0, bannerX, 270, 0, 0, 0);
    } else if (chapterSel == 1) {
      bgSprite.draw(graphics, 0, bannerX, 270, 0, 0, 0);
    } else if (chapterSel == 2) {
      bgSprite.draw(graphics, 0, bannerX, 270, 0, 0, 0);
    }bgSprite.draw(graphics, 8 + chapterSel, 120, 61, 0, 0, 0);

    bgSprite.draw(graphics, 4, 120, 106, 0, 0, 0);
    bgSprite.draw(graphics, 5 + chapterSel, 120, 106, 0, 0, 0);

    bgSprite.draw(graphics, 11, 20, 302, 0, 0, 0);
    drawTint(graphics, alpha << 24, 0, 0, 240, 320);
  }

  /**
   * Ignores a missing table and out-of-range numbers; the slot then holds its own index, which is
   * what marks it unlocked.
   */
  private void unlockPhoto(int index)
  {
    if (photoSlots == null) {
      return;
    }
    if ((index < 0) || (index >= photoSlots.length))
    {
      return;
    }
    photoSlots[index] = index;
  }

  /**
   * Rows 0 to 4 fit with the list at the top. Further down, the chosen row becomes the bottom row;
   * for example, cursor 7 with 5 rows gives scrollTop 3.
   */
  private void setCursorPos(int index) {
    cursor = index;
    if (cursor <= 4) {
      scrollTop = 0;

      return;
    }
    scrollTop = (cursor - visibleRows + 1);
  }

  /**
   * Shown after a successful shot, with the new photo highlighted.
   */
  private void enterPhotoMode() {
    setMode((byte) 7);
    initList(photoSlots, 0, 0, 0, 0, 5);
    if (menuSprite == null) {
      menuSprite = loadSprite("/menu");
      menuSprite.setBounds(0, 0, -1, -1);
      menuSprite.load();
    }

    photoX = 120;
    photoTargetX = 120;
    photoStep = 0;
    setCursorPos(this.photoId);
  }

  /**
   * 327712 slides the list left to show the photo, 131072 slides it off screen, and when the exit
   * slide ends the script resumes.
   */
  private void updatePhotoMode()
  {
    if (photoX == photoTargetX) {
      switch (photoStep) {
      case 0:
        if (KeyState.wasPressed(327712)) {
          selected = true;
          photoTargetX = -120;
          photoStep = 1;
          return;
        }break;
      case 1:
        if (KeyState.wasPressed(131072)) {
          selected = false;
          photoTargetX = -480;
          photoStep = 2;
          return;
        }break;
      case 2:
        photoFrame = null;
        mode = 3;
        return;
      default:
        break;
      }
      return;
    }
    photoX = lerpToward(photoX, photoTargetX);
  }

  /**
   * Row layout matches drawSelect; the marquee offset advances here in the draw, since this state
   * has no other place that moves it.
   */
  private void drawPhotoList(Graphics graphics)
  {
    bgSprite.draw(graphics, 13, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, 21 + cursor - scrollTop, photoX, 160, 0, 0, 0);
    for (int i = scrollTop; i < scrollTop + visibleRows; i++) {
      if (i >= itemCount)
        continue;
      graphics.setColor(16711680);
      if (i == cursor) {
        graphics.setColor(65280);
      }
      if (photoSlots[i] == -1) {
        graphics.drawString("??", photoX, 160 + 25 * (i - scrollTop) - 45, 0);
      }
      else
      {
        graphics.setClip(photoX - 15 - 3, 160 + 25 * (i - scrollTop) - 45, 65, 20);
        if (cursor == i) {
          graphics.drawString(eventLabels[photoSlots[i]], photoX + shakeTick, 160 + 25 * (i - scrollTop) - 45, 0);
        }
        else
        {
          graphics.drawString(eventLabels[photoSlots[i]], photoX - 15, 160 + 25 * (i - scrollTop) - 45, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        if (i != cursor) {
          graphics.setColor(16777215);
          graphics.drawString(new StringBuffer().append(i + 1).append("").toString(), photoX - 49, 160 + 25 * (i - scrollTop) - 35 - 10, 0);
        }
      }
    }shakeTick -= 1;
    if (shakeTick < -120) {
      shakeTick = 50;
    }
    if (photoFrame != null) {
      photoFrame.drawAnimated(graphics, 0, photoX + 129, 50, 0, 0, 0, true);
    }
    if (!selected)
      bgSprite.draw(graphics, 11, 20, 302, 0, 0, 0);
    else
      bgSprite.draw(graphics, 12, 220, 302, 0, 0, 0);
  }

  /**
   * Returns true if the store holds any record; opening with true creates an empty store on first
   * run, and any error counts as no save.
   */
  private boolean loadFlag(int slot)
  {
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("/JDWY_RMS_1", true)).getNumRecords() > 0) {
        store.closeRecordStore();

        return true;
      }
      store.closeRecordStore();

      return false;
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Record layout: the unlock flag, varCount ints, the photoSlots ints, the entrySlots ints, then
   * lastPak and nextPak as UTF strings. It overwrites record 1 when a record exists and adds it
   * otherwise.
   */
  private boolean writeSave()
  {
    try
    {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream stream1;
      (stream1 = new DataOutputStream(stream)).writeBoolean(this.unlocked);
      for (int i = 0; i < this.varCount; i++) {
        stream1.writeInt(this.varValues[i]);
      }
      for (int i = 0; i < this.photoSlots.length; i++) {
        stream1.writeInt(this.photoSlots[i]);
      }
      for (int i = 0; i < this.entrySlots.length; i++) {
        stream1.writeInt(this.entrySlots[i]);
      }
      stream1.writeUTF(this.lastPak);
      stream1.writeUTF(this.nextPak);

      RecordStore store1 = RecordStore.openRecordStore("/JDWY_RMS_1", true);

      byte[] bytes = stream.toByteArray();

      if (store1.getNumRecords() > 0)
        store1.setRecord(1, bytes, 0, bytes.length);
      else
        store1.addRecord(bytes, 0, bytes.length);

      store1.closeRecordStore();

      stream.close();
      stream1.close();

      return true;
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Reads the layout writeSave wrote. With loadOnly it stops before the two strings. Otherwise it
   * rebuilds the script as a '0' line loading lastPak and a '1' line running nextPak, so resuming
   * reloads the pak and reruns that script from its start.
   */
  private void readSave(boolean loadOnly)
  {
    try {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("/JDWY_RMS_1", true)).getNumRecords() <= 0) {
        if (!loadOnly) {
          mode = 3;
        }
        store.closeRecordStore();

        return;
      }
      mode = 5;
      script.removeAllElements();
      scriptLength = 0;

      currentPak = " ";

      repaintNow();

      byte[] record = store.getRecord(1);

      ByteArrayInputStream stream = new ByteArrayInputStream(record);

      DataInputStream stream1 = new DataInputStream(stream);

      this.unlocked = stream1.readBoolean();

      for (int i = 0; i < this.varCount; i++) {
        this.varValues[i] = stream1.readInt();
      }
      for (int i = 0; i < this.photoSlots.length; i++) {
        this.photoSlots[i] = stream1.readInt();
      }
      for (int i = 0; i < this.entrySlots.length; i++) {
        this.entrySlots[i] = stream1.readInt();
      }
      if (loadOnly) {
        stream1.close();
        store.closeRecordStore();

        System.gc();
        return;
      }

      lastPak = stream1.readUTF();
      String nextName = stream1.readUTF();
      scriptLine = 0;
      System.out.println(new StringBuffer().append(lastPak).append("||").append(nextName).toString());
      script.addElement(new StringBuffer().append("0").append(lastPak).toString());
      script.addElement(new StringBuffer().append("1").append(nextName).toString());

      stream1.close();
      store.closeRecordStore();

      System.gc();
      mode = 3;
    }
    catch (Exception e) {
    }
  }

  /**
   * Copies only an 80-row band starting at y, whatever h is, optionally desaturating it on the
   * way.
   */
  private void drawImageStrip(Graphics graphics, Image image, int x, int y, int w, int h, int amount, boolean tint)
  {
    try {
      int[] pixels = new int[76800];

      int count = w * 80;
      if (tint) {
        image.getRGB(pixels, 0, w, x, y + 0, w, 80);
        tintPixels(count, pixels, amount);
      }
      graphics.drawRGB(pixels, 0, w, x, y + 0, w, 80, false);
    } catch (Exception e) {
    }
  }

  /**
   * Moves each channel toward (r+g+b+16)/4 by amount/128 and forces full alpha. For example, pixel
   * (200,100,40) has average 89, and with amount 120 it becomes (95, 89, 85).
   */
  private void tintPixels(int count, int[] pixels, int amount) {
    for (int i = 0; i < count; i++) {
      int px;
      int r = (px = pixels[i]) & 0xFF0000;
      int g = px & 0xFF00;
      int b = px & 0xFF;

      int avg = (r >> 16) + (g >> 8) + b;
      avg += 16; avg >>= 2;
      pixels[i] = (r + (((avg << 16) - r) * amount >> 7) & 0xFF0000 | g + (((avg << 8) - g) * amount >> 7) & 0xFF00 | b + ((avg - b) * amount >> 7) | 0xFF000000);
    }
  }

  /**
   * Uses Nokia DirectGraphics so the polygon is filled with an ARGB colour, which lets the fades
   * paint translucent black.
   */
  private void drawTint(Graphics graphics, int color, int x, int y, int w, int h)
  {
    graphics.setClip(x, y, w, h);

    DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] { x, x + w, x + w, x }, 0, new int[] { y, y, y + h, y + h }, 0, 4, color);
  }

  public final String[] splitWrapped(String text, Font font, int width)
  {
    return splitWrappedAt(text, font, '|', width);
  }

  /**
   * Breaks a line at the delimiter, which is dropped, or before a character that would bring the
   * width to the limit. For example, "ab|cd" gives ["ab", "cd"]. The last piece is always added,
   * so an empty text gives one empty line.
   */
  public final String[] splitWrappedAt(String text, Font font, char delim, int width)
  {
    Vector parts = new Vector();
    int length = text.length();
    int lineWidth = 0;
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < length; i++) {
      char ch = text.charAt(i);
      int charWidth = font.charWidth(ch);

      if (lineWidth + charWidth >= width || ch == delim) {
        lineWidth = 0;
        parts.addElement(buffer.toString());
        buffer = new StringBuffer();
      }

      if (ch != delim) {
        buffer.append(ch);
        lineWidth += charWidth;
      }
    }
    parts.addElement(buffer.toString());

    String[] result = new String[parts.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((String)parts.elementAt(i));
    }
    return result;
  }

  /**
   * Skips the load when the same pak is already current. Otherwise it frees the old pak first and
   * sets mode to 4 while constructing the new one.
   */
  private boolean loadPak(String name)
  {
    pendingPak = name;

    if (currentPak.compareTo(pendingPak) == 0) {
      return true;
    }

    levelPak = null;
    System.gc();
    currentPak = pendingPak;

    mode = 4;

    levelPak = new StringResources(pendingPak);

    mode = 3;
    return true;
  }

  public static final void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
    }
  }

  private void runScriptPak(String name)
  {
    lastPak = pendingPak;

    mode = 5;

    loadScript(levelPak, name);

    scriptLine = -1;
  }

  /**
   * Command '2'. Switches to the loading bar and releases the sound player; the loading screen
   * resumes the script once pauseGame has set loadDone.
   */
  private void runEvent(String name)
  {
    setMode((byte) 4);

    mode = 4;
    soundPlayer.release();
    mode = 3;

    randomRange(0, entryDetails.length - 1);
  }

  /**
   * Command '8'. Clears the map scene and builds a ScrollingBackground; clearing needsReload makes
   * the dialog states draw this scene instead of a map.
   */
  private void loadNewPak(int index)
  {
    mode = 4;

    nextPak = this.scriptName;

    background = null;

    cameraX = 0;

    hero = null;

    actionQueue.removeAllElements();
    actors.removeAllElements();
    layers.removeAllElements();
    map = null;
    needsReload = false;
    background = new ScrollingBackground(index);
    mode = 3;
  }

  /**
   * Command '3'. Holds the script and sets loadDone so updateLoad resumes it once the bar reaches
   * full width.
   */
  private void pauseGame()
  {
    mode = 4;

    repaintNow();

    loadDone = true;
  }

  /**
   * Resumes the script once the background reports its scroll done, but only after a '9' command
   * set waitDone.
   */
  private void updateStep()
  {
    tickActions();
    if ((background != null) && (background.scroll()) && (waitDone)) {
      waitDone = false;
      mode = 3;
      return;
    }
    if (mode != 5) {
      return;
    }
  }

  /**
   * Shake offsets decay by one per frame until shaking stops. The panel is drawn at y 240 in the
   * off-screen buffer.
   */
  private void drawBackBuffer(Graphics graphics)
  {
    int dx = 0;
    int dy = 0;
    if (shaking) {
      if (shakeAmount > 0) {
        dx = random.nextInt() % shakeAmount;
        dy = random.nextInt() % shakeAmount;
        shakeAmount--;
      } else {
        shaking = false;
      }
    }
    if (background != null) {
      if (blackout) {
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 240, 320);
      } else {
        background.draw(backGraphics);
      }
    }
    drawActors(backGraphics, dx, dy);
    if (flags[6] != 0) {
      System.out.println("dfadsfasddfa");
    }
    drawPanel(backGraphics, dx, 240 + dy, 240, 80);
  }

  /**
   * Desaturates the whole given area of sharedBuffer onto sharedGraphics; exceptions are printed
   * rather than thrown.
   */
  static final void tintShared(int x, int y, int w, int h, int amount, boolean tint)
  {
    try {
      int[] pixels = new int[76800];
      int rows = h - 0;
      int count = w * rows;
      if (tint) {
        sharedBuffer.getRGB(pixels, 0, w, x, y + 0, w, rows);
        tintBuffer(count, pixels, amount);
      }
      sharedGraphics.drawRGB(pixels, 0, w, x, y + 0, w, rows, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same per-pixel blend as tintPixels, static so tintShared can use it.
   */
  static final void tintBuffer(int count, int[] pixels, int amount) {
    for (int i = 0; i < count; i++) {
      int px;
      int r = (px = pixels[i]) & 0xFF0000;
      int g = px & 0xFF00;
      int b = px & 0xFF;

      int avg = (r >> 16) + (g >> 8) + b;
      avg += 16; avg >>= 2;
      pixels[i] = (r + (((avg << 16) - r) * amount >> 7) & 0xFF0000 | g + (((avg << 8) - g) * amount >> 7) & 0xFF00 | b + ((avg - b) * amount >> 7) | 0xFF000000);
    }
  }

  /**
   * Flag 3 blacks out the background. Flags 5 and 6 render the scene again into backBuffer and
   * paint a desaturated copy on top, and flag 5 also blacks out its background first. The bottom
   * frame is drawn last.
   */
  private void drawScene(Graphics graphics, int x, int y) {
    int dx = 0;
    int dy = 0;
    if (shaking) {
      if (shakeAmount > 0) {
        dx = random.nextInt() % shakeAmount;
        dy = random.nextInt() % shakeAmount;
        shakeAmount--;
      } else {
        shaking = false;
      }
    }
    if (background != null) {
      background.draw(graphics);
    }
    if (flags[3] != 0) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
    }
    drawActors(graphics, dx, dy);
    if (flags[5] != 0) {
      blackout = true;
      drawBackBuffer(graphics);
      blackout = false;
      sharedGraphics = graphics;
      sharedBuffer = backBuffer;
      tintShared(0, 0, 240, 320, 120, true);
    }
    if (flags[6] != 0) {
      drawBackBuffer(graphics);
      sharedGraphics = graphics;
      sharedBuffer = backBuffer;
      tintShared(0, 0, 240, 320, 120, true);
    }
    menuSprite.draw(graphics, 54, dx + 114, 320, 0, 0, 0);
  }

  private void repaintView()
  {
    repaintNow();
  }

  /**
   * Command '9'. Sets the scroll direction and waits in state 5 until updateStep sees the scroll
   * finish.
   */
  private void startScroll(boolean reverse)
  {
    mode = 4;
    waitDone = true;
    if (background != null) {
      background.reverse = reverse;
    }
    setMode((byte) 5);
  }

  /**
   * Command ';'. Wraps to 220 pixels; fast mode draws the text on plain black instead of the
   * scene.
   */
  private void showDialog(String text, int duration, boolean fast)
  {
    mode = 4;
    wrappedLines = splitWrappedLines(text, font, 220);
    textPixelHeight = (wrappedLines.length * lineHeight);
    textDuration = duration;
    textElapsed = 0;
    textFast = fast;
    setMode((byte) 14);
  }

  /**
   * A 262176 press, or the timeout when duration is positive, ends the text and resumes the
   * script; otherwise it waits.
   */
  private void updateDialog()
  {
    if (wrappedLines == null) {
      return;
    }
    textElapsed += frameDelay;
    if (!KeyState.wasPressed(262176) && ((textDuration <= 0L) || (textElapsed < textDuration))) {
      return;
    }
    wrappedLines = null;
    mode = 3;
  }

  /**
   * The panel is centred vertically: for example, 3 lines at a lineHeight of 15 give height 45 and
   * top (320 - 45) >> 1 = 137.
   */
  private void drawDialog(Graphics graphics)
  {
    if (textFast) {
      clearScreen(graphics);
    }
    if (wrappedLines == null) {
      return;
    }
    int top = 320 - textPixelHeight >> 1;
    drawPanel(graphics, 0, top, 240, textPixelHeight);
    for (int i = 0; i < wrappedLines.length; i++) {
      drawMarkupText(graphics, wrappedLines[i], 220, 0, top + i * lineHeight, 16777215);
    }
  }

  // Handles "name=value" and "name=a op b" assignments to script variables.
  private void runCommand(String s) {
    // The first operator found in the order + - * / % is used, whatever its position. For example,
    // "7s=s-1" with s at 4 stores 3, and "7s=-1" reads an empty left side as 0 and stores -1.
    // Division by zero leaves 0.
    String[] ops = { "+", "-", "*", "/", "%" };
    String s1 = s.substring(1, s.length());

    int target = indexOfVar(splitField(s1, 1, "=").trim());

    int eq = s1.indexOf(61);
    int op = -1;
    int opPos = 0;

    for (int i = 0; i < ops.length; i++) {
      if ((opPos = s1.indexOf(ops[i])) >= 0) {
        op = i;

        break;
      }
    }
    if (op >= 0) {
      String left = s1.substring(eq + 1, opPos).trim();

      String right = s1.substring(opPos + 1, s1.length()).trim();
      int lv;
      // A variable whose value is 0 and an unknown name both fall through to parseInt, which still
      // yields 0 for a name.
      if ((lv = getVarValue(left)) == 0) {
        lv = parseInt(left);
      }
      int rv;
      if ((rv = getVarValue(right)) == 0) {
        rv = parseInt(right);
      }

      int result = 0;

      switch (op) {
      case 0:
        result = lv + rv;
        break;
      case 1:
        result = lv - rv;
        break;
      case 2:
        result = lv * rv;
        break;
      case 3:
        if (rv != 0) {
          result = lv / rv;
        }
        break;
      case 4:
        result = lv % rv;
        break;
      default:
        break;
      }

      setVariable(this.varNames[target], result);
      return;
    }

    // Without an operator, the right side is copied from a variable when it names one and parsed
    // as a number otherwise.
    String value = s1.substring(eq + 1, s1.length()).trim();

    if (indexOfVar(value) >= 0) {
      setVariable(this.varNames[target], getVarValue(value));

      return;
    }
    setVariable(this.varNames[target], parseInt(value));
  }

  /**
   * Command '@' continuation: sets the animation of the first actor with this id, starts a shake
   * of half of flag 4's value, lays out the first page and switches to dialog state 6.
   */
  private void setPhotoText(String speaker, String text, int index, int frameIndex)
  {
    mode = 4;
    if (actors.size() != 0) {
      for (int i = 0; i < actors.size(); i++) {
        if (((BannerSprite)actors.elementAt(i)).id == index) {
          ((BannerSprite)actors.elementAt(i)).anim = frameIndex;
          ((BannerSprite)actors.elementAt(i)).setAnimation(frameIndex);
          break;
        }
      }

    }

    dialogSpeaker = speaker;
    dialogText = text;
    shake(flags[4] >> 1);
    layoutDialogLines();
    resumeMode = 0;
    setMode((byte) 6);
  }

  /**
   * Also clears every effect flag, so a dialog's flags end with it.
   */
  private void clearDialogText()
  {
    dialogText = null;
    dialogSpeaker = null;

    for (int i = 0; i < flags.length; i++)
      flags[i] = 0;
    System.gc();
  }

  /**
   * Pages are 3 rows of at most 160 pixels; lineEnd marks where the second page starts, or -1 if
   * the text fits one page.
   */
  private void layoutDialogLines()
  {
    textState = 2;
    bubbleX = 0;
    bubbleY = 240;

    charCount = 0;
    lineStart = 0;

    lineEnd = findMarker(dialogText, 160, 3, lineStart);
  }

  /**
   * Once the last page is dismissed, it clears the dialog, pauses 500 ms and resumes the script.
   * The 65536 key opens the menu and the 131072 key the pause menu.
   */
  private void updateScriptEnd(int i1) {
    switch (textState) {
    case 3:
      clearDialogText();
      sleep(500L);
      mode = 3;
      break;
    default:
      break;
    }

    if (KeyState.wasPressed(65536)) {
      setMode((byte) 23);
    }
    if (KeyState.wasPressed(131072))
      setMode((byte) 29);
  }

  /**
   * Style 1 gives three 1-pixel rings inside one another, followed by a vertical gradient filling
   * the interior.
   */
  private void drawPanel(Graphics graphics, int x, int y, int w, int h)
  {
    drawRings(graphics, x, y, w, h, 1);
    drawGradient(graphics, 3217664, 8352325, x + 3, y + 3, w - 6, h - 6 - 1);
  }

  /**
   * Typing pace comes from the flag values: one character per paint with flag 0, every third paint
   * with flag 1, every fourth with flag 2, and no automatic typing with none. While waiting it
   * shows the prompt icon; a 262176 or 8448 press completes the page, moves to the next page or,
   * after the last, sets textState 3.
   */
  private void drawFrame(Graphics graphics) {
    if (textState == 3) {
      return;
    }
    frameCounter += 1;

    if (this.bgImage != null) {
      drawImageStrip(graphics, this.bgImage, 0, 0, 240, 320, 120, true);
    }

    if (textState != -1) {
      graphics.setColor(16777215);

      if (lineEnd == -1) {
        if (charCount < dialogText.length()) {
          if (flags[0] == 1) {
            charCount += 1;
          }
          else if ((flags[1] == 2) && (frame % 3 == 0)) {
            charCount += 1;
          }
          else if ((flags[2] == 4) && (frame % 4 == 0)) {
            charCount += 1; } 
        }
        else { menuSprite.drawAnimated(graphics, 1, 210, 302, 0, 0, 0, true);
        }
      }

      else if (charCount < lineEnd) {
        if (flags[0] == 1) {
          charCount += 1;
        }
        else if ((flags[1] == 2) && (frame % 3 == 0)) {
          charCount += 1;
        }
        else if ((flags[2] == 4) && (frame % 4 == 0)) {
          charCount += 1; } 
      }
      else { menuSprite.drawAnimated(graphics, 1, 210, 302, 0, 0, 0, true);
      }

      typedText = dialogText.substring(0, charCount);
      drawRichText(graphics, typedText, 40, bubbleY + 6 - 0, 0, 160, 3, lineStart);

      if (KeyState.wasPressed(262176) || KeyState.wasPressed(8448))
      {
        if (lineEnd >= 0) {
          if (charCount >= lineEnd) {
            lineStart = lineEnd;
            lineEnd = findMarker(dialogText, 160, 3, lineStart);
          }
          else {
            charCount = lineEnd;
          }
        }

        else if (charCount < dialogText.length())
          charCount = dialogText.length();
        else {
          textState = 3;
        }
      }
      graphics.setClip(0, 0, 240, 320);

      if ((dialogSpeaker == null) || (dialogSpeaker.trim().length() == 0))
      {
        return;
      }
      // The speaker box is three nested rectangles sized to the name and placed just above the
      // text.
      int speakerWidth = font.stringWidth(dialogSpeaker);
      int lineH = lineHeight;
      int boxY = bubbleY - lineH - 5;
      int boxX = bubbleX;
      graphics.setColor(8077832);
      graphics.fillRect(boxX, boxY, speakerWidth + 5, lineH + 5);

      graphics.setColor(15440139);
      graphics.fillRect(boxX + 1, boxY + 1, speakerWidth + 3, lineH + 3);

      graphics.setColor(3086592);
      graphics.fillRect(boxX + 2, boxY + 2, speakerWidth + 1, lineH + 1);

      drawShadowText(graphics, 0, dialogSpeaker, boxX + 3, boxY + 3, 20);
    }
  }

  // Returns the index where the text following "lines" rows starts, or -1 at the end.
  private int findMarker(String s, int width, int lines, int start)
  {
    // Character widths add up until a row reaches width; '[' and its digit and ']' take no width.
    // With 10-pixel characters and no markers, width 160 and 3 lines, rows hold 16 characters
    // each, so a longer text returns 48 and a text of 48 or fewer returns -1.
    int pos = start;
    int length = s.length();

    int lineWidth = 0;

    for (int lineIndex = 0; lineIndex < lines; ) {
      while ((pos < length) && (s.charAt(pos) != '[') && (s.charAt(pos) != ']') && (lineWidth < width))
      {
        lineWidth += font.charWidth(s.charAt(pos));
        pos++;
      }

      if (pos >= length) {
        return -1;
      }
      if (s.charAt(pos) == '[') {
        if (pos == s.length() - 1) {
          return start;
        }
        pos += 2;
      }
      else if (s.charAt(pos) == ']') {
        pos++;
      }
      if (lineWidth >= width) {
        lineWidth = 0;
        lineIndex++;
      }
      start = pos;
    }

    return start;
  }

  /**
   * Walks the same rows as findMarker while drawing each run with an outline and advancing x by
   * its width. It stops with -1 when the possibly partly typed text runs out, which is how partial
   * typing shows.
   */
  private int drawRichText(Graphics graphics, String s, int x, int y, int anchor, int width, int lines, int start)
  {
    if (start < 0) {
      start = 0;
    }
    int pos = start;
    int length = s.length();

    int lineWidth = 0;
    int lineIndex = 0;
    int curX = x;

    while (lineIndex < lines) {
      while ((pos < length) && (s.charAt(pos) != '[') && (s.charAt(pos) != ']') && (lineWidth < width))
      {
        lineWidth += font.charWidth(s.charAt(pos));
        pos++;
      }

      drawStringStyled(graphics, s.substring(start, pos), curX, y + lineIndex * lineHeight, graphics.getColor(), 0, anchor);

      curX += measureText(s.substring(start, pos));
      if (pos >= length) {
        return -1;
      }
      if (s.charAt(pos) == '[') {
        if (pos == s.length() - 1) {
          return pos;
        }
        char next = s.charAt(pos + 1);

        // The digit after '[' indexes colorTable, so '[2' selects the third colour; the two
        // characters are skipped.
        graphics.setColor(colorTable[(next - '0')]);
        pos += 2;
      }
      else if (s.charAt(pos) == ']') {
        graphics.setColor(16777215);
        pos++;
      }
      if (lineWidth >= width) {
        lineWidth = 0;
        lineIndex++;
        curX = x;
      }
      start = pos;
    }
    return pos;
  }

  /**
   * Draws the text in the outline colour at four 1-pixel offsets, then in the fill colour on top.
   */
  private void drawStringStyled(Graphics graphics, String s, int x, int y, int color, int outline, int anchor)
  {
    graphics.setColor(outline);

    drawStringAt(graphics, s, x, y + 1, anchor);

    drawStringAt(graphics, s, x, y - 1, anchor);

    drawStringAt(graphics, s, x + 1, y, anchor);

    drawStringAt(graphics, s, x - 1, y, anchor);

    graphics.setColor(color);

    drawStringAt(graphics, s, x, y, anchor);
  }

  /**
   * drawString does not accept VCENTER (2), so that bit is swapped for TOP (16) and the text is
   * raised by half a line.
   */
  private void drawStringAt(Graphics graphics, String s, int x, int y, int anchor)
  {
    if ((anchor & 0x2) != 0) {
      anchor = (anchor & ~0x2) | 0x10;

      y -= (lineHeight >> 1);
    }

    graphics.drawString(s, x, y, anchor);
  }

  private int measureText(String s)
  {
    int width = 0;
    for (int i = 0; i < s.length(); i++) {
      width += font.charWidth(s.charAt(i));
    }
    return width;
  }

  /**
   * Black copies at the four neighbouring pixels outline white text; the color argument is not
   * read.
   */
  public static final void drawShadowText(Graphics graphics, int color, String s, int x, int y, int anchor)
  {
    graphics.setColor(0);

    graphics.drawString(s, x - 1, y, anchor);

    graphics.drawString(s, x + 1, y, anchor);

    graphics.drawString(s, x, y + 1, anchor);

    graphics.drawString(s, x, y - 1, anchor);

    graphics.setColor(16777215);

    graphics.drawString(s, x, y, anchor);
  }

  /**
   * Command '?'. Moves past the end of the script so the next stepScript ends it with mode 5.
   */
  private void markReady()
  {
    mode = 3;

    scriptLine = script.size();
  }

  /**
   * Every slot starts at -1, locked; resetSession calls this again before a new game or a load.
   */
  private void initPhotos()
  {
    photoSlots = new int[eventLabels.length];
    for (int i = 0; i < eventLabels.length; i++)
      photoSlots[i] = -1;
    entrySlots = new int[entryLabels.length];
    for (int i = 0; i < entryLabels.length; i++)
      entrySlots[i] = -1;
  }

  /**
   * Fresh reads the whole save and continues from it; otherwise all variables and unlocks are
   * zeroed and /start.s from basePak starts.
   */
  private void resetSession(boolean fresh, int i1) {
    resumeMode = 0;
    script = new Vector();
    for (int i = 0; i < this.varValues.length; i++) {
      this.varValues[i] = 0;
    }
    initPhotos();
    levelPak = null;
    System.gc();
    if (!fresh) {
      loadScript(basePak, "/start.s");

      this.mode = 3;
      return;
    }

    readSave(false);
  }

  private void loadOrResetSession(boolean fresh, int i1) {
    if (fresh) {
      resetSession(true, i1);
      return;
    }

    script = new Vector();
    introTicks = 0;

    resetSession(false, 0);
  }

  /**
   * The name must be one of varNames.
   */
  private void setVariable(String name, int value) {
    varValues[indexOfVar(name)] = value;
  }

  // The first character of a script line selects the command.
  private void runScriptLine(String s)
  {
    // Label lines end in ':' and do nothing here, so seekLabel can move onto them and execution
    // continues after them.
    if (s.charAt(s.length() - 1) == ':') {
      return;
    }
    switch (s.charAt(0)) {
    case '0':
      loadPak(getSplitArg(s, 1));

      return;
    case '1':
      runScriptPak(getSplitArg(s, 1));
      return;
    case '2':
      runEvent(getSplitArg(s, 1));
      return;
    case '3':
      pauseGame();
      return;
    case '4':
      loadMap(evalOperand(s, 1));
      return;
    case '5':
      // Command '5' is a conditional. When the condition holds it jumps to the label in the second
      // field. When it fails with a label given it does nothing, and without a label it skips
      // forward to the next line that is exactly "6", which stepScript then steps past.
      if (evalLogic(getSplitArg(s, 1))) {
        seekLabel(getSplitArg(s, 2));
        return;
      }
      if (getSplitArg(s, 2).length() > 0) {
        return;
      }
      for (int line = scriptLine; line < script.size(); line++) {
        String entry;
        if ((entry = (String)script.elementAt(line)).compareTo("6") == 0) {
          return;
        }
        scriptLine += 1;
      }

      break;
    case '6':
      return;
    case '7':
      runCommand(s);
      return;
    case '8':
      loadNewPak(evalOperand(s, 1));
      return;
    case '9':
      startScroll(parseBool(s, 1));
      return;
    case ':':
      seekLabel(getSplitArg(s, 1));
      return;
    case ';':
      showDialog(getSplitArg(s, 1), evalOperand(s, 2), parseBool(s, 3));
      return;
    // Replaces the walk sprites with the listed ones: "<2,3,5" loads /move_3 and /move_5.
    case '<': {
      moveSprites.removeAllElements();
      int count = evalOperand(s, 1);
      for (int i = 0; i < count; i++) {
        int spriteId = evalOperand(s, 2 + i);
        Sprite sprite;
        (sprite = loadSprite(new StringBuffer().append("/move_").append(spriteId).toString())).setBounds(0, 0, -1, -1);
        sprite.load();
        moveSprites.addElement(sprite);
      }
      break;
    }
    case '=':
      repaintView();
      return;
    case '>':
      showPreload(evalOperand(s, 1), getSplitArg(s, 2));

      return;
    case '?':
      markReady();
      return;
    // "@name,text,id,anim,17" sets flags[0] to 1 and flags[4] to 16, so the text types one
    // character per frame and the screen shakes for 8 frames.
    case '@': {
      String speaker = getSplitArg(s, 1);
      String text = getSplitArg(s, 2);
      int arg3 = evalOperand(s, 3);
      int arg4 = evalOperand(s, 4);
      int arg5 = evalOperand(s, 5);
      for (int i = 0; i < flags.length; i++) {
        flags[i] = (arg5 & 0xFF & 1 << i);
      }
      setPhotoText(speaker, text, arg3, arg4);
      return;
    }
    case 'A':
      addSprite(evalOperand(s, 1), evalOperand(s, 2), evalOperand(s, 3), evalOperand(s, 4), getSplitArg(s, 5));

      return;
    case 'B':
      startChapter(evalOperand(s, 1));

      return;
    case 'C':
      startPhoto(evalOperand(s, 1));

      return;
    case 'D':
      queueAction(evalOperand(s, 1), evalOperand(s, 2), evalOperand(s, 3), evalOperand(s, 4), evalOperand(s, 5));

      return;
    case 'E':
      scrollCamera(evalOperand(s, 1), evalOperand(s, 2), evalOperand(s, 3));

      return;
    case 'F':
      handleAction(evalOperand(s, 1), evalOperand(s, 2));

      return;
    case 'G':
      handleAlertResult(evalOperand(s, 1));
      return;
    case 'H':
      unlockAndSave();
      return;
    case 'I':
      playSound(getSplitArg(s, 1), evalOperand(s, 2));

      return;
    case 'J':
      selectOption(evalOperand(s, 1), evalOperand(s, 2));

      return;
    case 'K':
      return;
    case 'L':
      return;
    case 'M':
      return;
    case 'N':
      return;
    // "Otitle,s,2,yes,no,false" shows two options, stores the chosen index in variable s, and
    // reads the editable flag from field count + 4, here 6.
    case 'O': {
      String title = getSplitArg(s, 1);

      this.varName = getSplitArg(s, 2);
      int count = evalOperand(s, 3);
      this.choices = new String[count];
      for (int i = 0; i < count; i++) {
        this.choices[i] = getSplitArg(s, i + 4);
      }
      boolean editableFlag = parseBool(s, count + 4);

      showChoices(title, count, this.choices, editableFlag);

      return;
    }
    case 'P':
      return;
    case 'Q':
      return;
    // Stores a value from 0 to modulus - 1 in the named variable; unknown names are ignored.
    case 'R': {
      String name = getSplitArg(s, 1);
      int modulus = evalOperand(s, 2);
      if (indexOfVar(name) == -1) {
        return;
      }
      this.varValues[indexOfVar(name)] = Math.abs(this.random.nextInt() % modulus);

      return;
    }
    case 'S':
    case 'T':
    case 'U':
    case 'V':
    case 'W':
    case 'X':
    case 'Y':
    case 'Z':
    case '[':
    case '\\':
    case ']':
    case '^':
    case '_':
    case '`':
    case 'a':
    case 'b':
      return;
    case 'c':
      finishScene(evalOperand(s, 1));
      break;
    default:
      break;
    }
  }

  /**
   * Code 0 returns to the title; any other code only clears the script and waits in the current
   * state.
   */
  private void finishScene(int code)
  {
    currentPak = " ";
    clearCaption();

    script.removeAllElements();

    scriptLine = -1;
    System.gc();
    if (code == 0) {
      startTitle();
      setMode((byte) 3);
    }
  }

  /**
   * Holds the script (mode 4) until updateChoices stores an answer.
   */
  private void showChoices(String title, int count, String[] options, boolean editableFlag)
  {
    clearCaption();

    editable = editableFlag;
    cursor = 0;
    itemCount = count;
    caption = title;
    listX = 10;
    listY = 89;
    listZ = 220;
    mode = 4;
    setMode((byte) 11);
  }

  /**
   * Up and down wrap around. Confirm stores the cursor index in varName. The 131072 key, allowed
   * only when editable, stores the last option's index.
   */
  private void updateChoices()
  {
    if (KeyState.wasPressed(4100)) {
      cursor = ((cursor - 1 + itemCount) % itemCount);
    }
    if (KeyState.wasPressed(8448)) {
      cursor = ((cursor + 1 + itemCount) % itemCount);
    }
    if (KeyState.wasPressed(262176)) {
      if (indexOfVar(varName) != -1) {
        varValues[indexOfVar(varName)] = cursor;
      }
      mode = 3;
      return;
    }
    if ((KeyState.wasPressed(131072)) && (editable)) {
      varValues[indexOfVar(varName)] = (itemCount - 1);
      mode = 3;
      return;
    }
  }

  /**
   * The highlighted row is filled with two gradients, one for each half of its height.
   */
  private void drawChoices(Graphics graphics) {
    int x = listX;
    int y = listY;
    int w = listZ;
    int rowH = lineHeight + 5;

    drawPanel(graphics, 0, 199, 240, 121);

    drawPanel(graphics, x, y, w, rowH * itemCount);

    drawMarkupText(graphics, caption, 230, 5, 204, 16777215);

    for (int i = 0; i < itemCount; i++) {
      if (i == cursor) {
        drawGradient(graphics, 5848857, 15966997, x + 2, y + cursor * rowH + 2, w - 5, (rowH >> 1) - 3);

        drawGradient(graphics, 15966997, 3681308, x + 2, y + cursor * rowH + (rowH >> 1), w - 5, (rowH >> 1) - 3);
      }

      drawMarkupText(graphics, choices[i], 220, 0, y + i * rowH + 5, 16777215);
    }
  }

  private boolean loadScript(StringResources resources, String name)
  {
    scriptLength = 0;
    mode = 4;
    if (resources.indexOf(name) < 0) {
      resources = basePak;
    }
    if (name == null) {
      return false;
    }if (name.trim().length() <= 0) {
      return false;
    }
    scriptName = name;
    String text = resources.lookup(name);

    int lineStartIndex = 0;
    scriptLine = 0;
    script.removeAllElements();
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == '\n') {
        String line = new String(text.substring(lineStartIndex, i).trim());

        lineStartIndex = i;

        if (line.trim().length() > 0) {
          script.addElement(line);
        }
      }
    }
    if (scriptLength == 0) {
      scriptLength = script.size();
    }
    mode = 3;
    return true;
  }

  /**
   * Runs one line per tick, only while mode is 3. When the index passes the end, the script is
   * cleared and mode becomes 5.
   */
  private void stepScript() {
    if (mode == 3)
      if (scriptLine < script.size()) {
        runScriptLine((String)script.elementAt(scriptLine));

        scriptLine += 1;
      }
      else {
        mode = 5;
        script.removeAllElements();
        scriptLength = 0;
        System.gc();
      }
  }

  /**
   * The back buffer's graphics are created on the first paint. The screen is cleared before each
   * draw, and frame counts paints for drawFrame's pacing.
   */
  protected final void paint(Graphics graphics)
  {
    if (backGraphics == null) {
      backGraphics = backBuffer.getGraphics();
    }
    graphics.setColor(0);

    graphics.setFont(Font.getFont(0, 0, 8));

    graphics.fillRect(0, 0, 240, 320);
    drawMode(graphics);

    graphics.setClip(0, 0, 240, 320);
    frame++;
  }

  /**
   * serviceRepaints first waits for the previous frame's paint, so updates never overlap drawing.
   * The tick then spins with Thread.yield until frameDelay has passed. When running goes false the
   * loop ends and the MIDlet quits.
   */
  public final void run() { while (running) {
      if (!paused) {
        long started = System.currentTimeMillis();

        serviceRepaints();

        dispatchMode();

        pollInput();

        repaint();

        while (System.currentTimeMillis() - started < frameDelay)
          Thread.yield();
      }
    }
    GameDoMidlet.quit();
  }

  private void pollInput() {
    if (KeyState.enabled) {
      KeyState.latchFrame();
      return;
    }
    KeyState.clearAccumulators();
  }

  protected final void keyPressed(int keyCode)
  {
    KeyState.onKeyDown(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    KeyState.onKeyUp(keyCode);
  }

  /**
   * States 1, 23 and 24 run their setup before the switch. frame resets so typing pace restarts
   * with the new state.
   */
  private void setMode(byte newMode) {
    switch (newMode) {
    case 1:
      restartGame();
      break;
    case 23:
      initMenu();
      break;
    case 24:
      enterSelect();
      break;
    default:
      break;
    }
    prevState = newMode;
    state = prevState;
    frame = 0;
  }

  /**
   * Command 'H'. Sets the unlocked flag and writes the whole save at that moment.
   */
  private void unlockAndSave() {
    unlocked = true;
    mode = 4;
    writeSave();
    mode = 3;
  }

  private void playSound(String name, int volume)
  {
    mode = 4;

    soundPlayer.play(name, volume);

    mode = 3;
  }

  /**
   * stepScript runs before the state update and ahead of the inTransition check, so a script line
   * can change the state on the same tick. Both 23 and 32 use the menu handler.
   */
  private void dispatchMode()
  {
    if ((state >= 3) && (state < 100)) {
      stepScript();
    }
    if (inTransition) {
      return;
    }
    switch (state) {
    case 1:
      updateIntro();
      return;
    case 2:
      return;
    case 3:
      this.introTicks += 1;
      if (this.introTicks == 1) {
        this.introTicks = 2;
      }
      updateTitle();
      return;
    case 4:
      updateLoad();
      return;
    case 5:
      updateStep();
      return;
    case 6:
      loadingTick = 0;
      updateScriptEnd(resumeMode);
      return;
    case 7:
      updatePhotoMode();
      return;
    case 8:
      updateFade();
      return;
    case 9:
      updatePreload();
      return;
    case 10:
      updateText();
      return;
    case 11:
      updateChoices();
      return;
    case 12:
      return;
    case 13:
      updatePhoto();
      return;
    case 14:
      updateDialog();
      return;
    case 15:
      fadeSplash();
      return;
    case 16:
      loadingTick = 0;
      updateLayers();
      return;
    case 20:
      updateCredits(true);
      return;
    case 21:
      updateHelpLines(true);
      return;
    case 22:
      updateCreditsText(true);
      return;
    case 23:
      handleMenuInput();
      return;
    case 24:
      updateSelect();
      return;
    case 27:
      return;
    case 28:
      updateSplashFade();
      return;
    case 29:
      updateHelp();
      return;
    case 30:
      updateCredits(false);
      return;
    case 31:
      updateHelpLines(false);
      return;
    case 32:
      handleMenuInput();
      return;
    case 33:
      updateQuit(this.exitConfirm);
      break;
    case 34:
      updateExit();
      return;
    default:
      break;
    }
  }

  private void clearScreen(Graphics graphics) {
    graphics.setColor(0);

    graphics.fillRect(0, 0, 240, 320);
  }

  /**
   * The first switch draws the intro-side screens and the second the script-driven ones, so each
   * state is drawn by only one of them.
   */
  private void drawMode(Graphics graphics)
  {
    clearScreen(graphics);

    if (inTransition) {
      drawAbout(graphics);
      return;
    }
    switch (state) {
    case 1:
      drawIntro(graphics);
      break;
    case 2:
      drawLogo(graphics);
      break;
    case 3:
      drawTitle(graphics);
      break;
    case 4:
      drawLoad(graphics);
      drawLoading(graphics);
      break;
    case 8:
      drawChapter(graphics);
      break;
    case 13:
      drawPhoto(graphics);
      break;
    case 15:
      drawSplash(graphics);
      break;
    case 34:
      drawGplus(graphics);
      break;
    case 100:
      drawGameDo(graphics);
      break;
    default:
      break;
    }
    switch (state) {
    case 5:
      drawScene(graphics, 0, 0);

      return;
    case 6:
      if (needsReload) {
        drawWorld(graphics);
      }
      drawScene(graphics, 0, 0);
      if (flags[4] != 0) {
        sleep(50L);
        flags[4] = 0;
      }
      drawFrame(graphics);

      return;
    case 7:
      drawPhotoList(graphics);
      return;
    case 9:
      drawPreload(graphics);
      return;
    case 10:
      drawTextOverlay(graphics);
      return;
    case 11:
      drawScene(graphics, 0, 0);

      drawChoices(graphics);
      return;
    case 12:
      return;
    case 14:
      if (!needsReload) {
        if (!textFast) {
          drawScene(graphics, 0, 0);
        }
      }
      else {
        drawWorld(graphics);
      }
      drawDialog(graphics);

      return;
    case 16:
      drawWorld(graphics);

      return;
    case 20:
      drawCredits(graphics);
      return;
    case 21:
      drawHelpLines(graphics);

      return;
    case 22:
      drawCreditsText(graphics);

      return;
    case 23:
      drawMenu(graphics);
      return;
    case 24:
      drawSelect(graphics);
      return;
    case 27:
      return;
    case 28:
      drawSplashFade(graphics);
      return;
    case 29:
      drawHelp(graphics);

      return;
    case 30:
      drawCredits(graphics);
      return;
    case 31:
      drawHelpLines(graphics);

      return;
    case 33:
      drawQuit(graphics);
      break;
    default:
      break;
    }
  }

  /**
   * An amount of 0 is ignored. Otherwise the screen jitters by up to amount - 1 pixels, shrinking
   * by one each frame, so shake(8) lasts 8 frames.
   */
  final void shake(int amount)
  {
    if (amount == 0) {
      return;
    }
    shaking = true;

    shakeAmount = amount;
  }

  /**
   * Ring i is inset by i pixels on every side, so each colour shows as a 1-pixel border around the
   * next.
   */
  private void drawRings(Graphics graphics, int x, int y, int w, int h, int style) {
    int[] ring = ringColors(style);
    for (int i = 0; i < ring.length; i++)
      fillRing(graphics, x + i, y + i, w - (i << 1), h - (i << 1), ring[i]);
  }

  /**
   * Unknown indexes, and index 1, get the three-ring c1 set.
   */
  private int[] ringColors(int index)
  {
    int[] c0 = { 14126879, 5910025, 0 };

    int[] c1 = { 65792, 14126879, 5910025 };

    int[] c2 = { 6106632, 14126879, 100647192, 6106632 };

    int[] c3 = { 4663826, 1116418 };

    int[] c4 = { 16263231, 16226923 };

    int[] c5 = { 3517685, 3468788 };

    int[] c6 = { 6106632, 14126879, 100647192, 6106632, 2758665 };

    int[] c7 = { 5910025, 9526797, 14126879, 16769346, 5910025 };

    int[] c8 = { 9526797, 14126879, 16769346 };

    int[] c9 = { 14126879, 16769346 };

    int[] c10 = { 5910025, 3218186, 65792 };

    int[] c11 = { 0, 0, 0 };
    if (index == 0)
      return c0;
    if (index == 2)
      return c2;
    if (index == 3)
      return c3;
    if (index == 4)
      return c4;
    if (index == 5)
      return c5;
    if (index == 6)
      return c6;
    if (index == 7)
      return c7;
    if (index == 8)
      return c8;
    if (index == 9)
      return c9;
    if (index == 10)
      return c10;
    if (index == 11) {
      return c11;
    }
    return c1;
  }

  /**
   * Two overlapping rectangles leave the four corner pixels out, which rounds the corners.
   */
  private void fillRing(Graphics graphics, int x, int y, int w, int h, int color) {
    graphics.setColor(color);

    graphics.fillRect(x + 1, y, w - 2, h);

    graphics.fillRect(x, y + 1, w, h - 2);
  }

  /**
   * Drops the command character and trims, then appends a comma so the last field has a
   * terminator. For example, "Ahero,10" with index 2 gives "10". Any error gives null.
   */
  public final String getSplitArg(String s, int index)
  {
    try
    {
      String trimmed;
      if ((trimmed = new String(s.substring(1, s.length()).trim())).length() <= 0) {
        return null;
      }

      String padded = new StringBuffer().append(trimmed).append(",").toString();

      return splitField(padded, index, ","); } catch (Exception e) {
    }
    return null;
  }

  /**
   * Fields are counted from 1; for "a,b,c," index 2 runs from the first comma + 1 to the second
   * comma, giving "b".
   */
  private static String splitField(String s, int index, String sep)
  {
    int start = splitStart(s, index, sep);
    int end = splitEnd(s, index, sep);

    return new String(s.substring(start, end));
  }

  private static int splitStart(String s, int index, String sep)
  {
    if (index == 1) {
      return 0;
    }
    int pos = 0;

    for (int count = 1; ; ) {
      int found = s.indexOf(sep, pos);

      count++;
      if (found == -1) {
        return -1;
      }
      pos = found + sep.length();

      if (count == index) {
        return pos;
      }
    }
  }

  private static int splitEnd(String s, int index, String sep) {
    int count = 0;
    int pos = 0;

    while (true) {
      int found = s.indexOf(sep, pos);

      count++;
      if (found == -1) {
        return s.length();
      }
      if (count == index) {
        return found;
      }
      pos = found + sep.length();
    }
  }

  /**
   * Only a field equal to "true", ignoring case, is true; a missing field is false.
   */
  private final boolean parseBool(String s, int index)
  {
    try {
      if (getSplitArg(s, index).toLowerCase().compareTo("true") != 0) {
        return false;
      }
      return true;
    }
    catch (Exception e) {
    }
    return false;
  }

  /**
   * Operators "<", "=", ">", "!", "]" and "[" mean <, ==, >, !=, >= and <=, tried in that order.
   * The left side is always a variable (unknown names give 0) and the right side is a variable or
   * a number. For example, "s]3" with s at 5 is true.
   */
  private final boolean evalCompare(String s)
  {
    String[] ops = { "<", "=", ">", "!", "]", "[" };

    int op = 0;
    int opPos = 0;

    for (int i = 0; i < ops.length; i++) {
      if ((opPos = s.indexOf(ops[i])) >= 0) {
        op = i;

        break;
      }
    }
    int left = getVarValue(s.substring(0, opPos));

    String right = s.substring(opPos + 1, s.length());
    int rightValue;
    if (indexOfVar(right) == -1) {
      rightValue = parseInt(s.substring(opPos + 1, s.length()));
    }
    else {
      rightValue = getVarValue(right);
    }
    if (opPos < 0) {
      return false;
    }
    switch (op) {
    case 0:
      if (left < rightValue) {
        return true;
      }
      
      return false;
    case 1:
      if (left == rightValue) {
        return true;
      }
      
      return false;
    case 2:
      if (left > rightValue) {
        return true;
      }
      
      return false;
    case 3:
      if (left != rightValue) {
        return true;
      }
      
      return false;
    case 4:
      if (left >= rightValue) {
        return true;
      }
      
      return false;
    case 5:
      if (left <= rightValue) {
        return true;
      }

      return false;
    default:
      return true;
    }
  }

  /**
   * "&&" is checked before "||", so "a||b&&c" is evaluated as (a||b) && c; each side is split
   * again recursively.
   */
  private final boolean evalLogic(String s)
  {
    int andPos = s.indexOf("&&");
    int orPos = s.indexOf("||");
    if ((andPos < 0) && (orPos < 0)) {
      return evalCompare(s);
    }
    if (andPos > 0) {
      String left = s.substring(0, andPos).trim();

      String right = s.substring(andPos + 2, s.length()).trim();
      if ((evalLogic(left)) && (evalLogic(right))) {
        return true;
      }
      return false;
    }
    if (orPos > 0) {
      String left = s.substring(0, orPos).trim();

      String right = s.substring(orPos + 2, s.length()).trim();
      if (!evalLogic(left) && !evalLogic(right)) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Unknown names read as 0.
   */
  private final int getVarValue(String name)
  {
    for (int i = 0; i < this.varCount; i++) {
      if (this.varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
        return this.varValues[i];
      }
    }
    return 0;
  }

  private final int indexOfVar(String name)
  {
    for (int i = 0; i < this.varCount; i++) {
      if (this.varNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Any text that is not a number gives 0.
   */
  private static int parseInt(String s)
  {
    try
    {
      return Integer.valueOf(s); } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Only the variable at index 0 is read by name. The names at indexes 1 and 2 switch the state to
   * 16 or 22 and give 0, and anything else is parsed as a number, so other names give 0.
   */
  private final int evalOperand(String s, int index)
  {
    try {
      String operand = getSplitArg(s, index).trim();

      if (indexOfVar(operand) == 1) {
        setMode((byte) 16);
        return 0;
      }if (indexOfVar(operand) == 2) {
        setMode((byte) 22);
        return 0;
      }if (indexOfVar(operand) == 0) {
        return getVarValue(operand);
      }return parseInt(getSplitArg(s, index)); } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Compares without regard to case against "label:" lines; when no label matches, scriptLine
   * stays unchanged.
   */
  private final void seekLabel(String label)
  {
    for (int i = 0; i < this.script.size(); i++) {
      String entry;
      String lower = (entry = (String)this.script.elementAt(i)).toLowerCase();
      label = label.toLowerCase();
      if (lower.compareTo(new StringBuffer().append(label).append(":").toString()) == 0)
      {
        this.scriptLine = i;
        return;
      }
    }
  }

  /**
   * Returns a value from min up to max - 1, and min when the range is empty.
   */
  private int randomRange(int min, int max)
  {
    if (max - min <= 0) {
      return min;
    }
    return min + Math.abs(this.random.nextInt()) % (max - min);
  }

  /**
   * Each channel's step per row is its difference divided by steps, at least 1 in size. For
   * example, red from 10 to 40 over 10 steps rises by 3 per row, and values are clamped to 0..255
   * over the steps + 1 lines drawn.
   */
  private void drawGradient(Graphics graphics, int c1, int c2, int x, int y, int w, int steps)
  {
    int r1 = c1 >> 16 & 0xFF;
    int g1 = c1 >> 8 & 0xFF;
    int b1 = c1 & 0xFF;
    int r2 = c2 >> 16 & 0xFF;
    int g2 = c2 >> 8 & 0xFF;
    int b2 = c2 & 0xFF;
    int rStep;
    if ((rStep = (r2 - r1) / steps) == 0) {
      rStep = r2 > r1 ? 1 : -1;
    }
    int gStep;
    if ((gStep = (g2 - g1) / steps) == 0) {
      gStep = g2 > g1 ? 1 : -1;
    }
    int bStep;
    if ((bStep = (b2 - b1) / steps) == 0) {
      bStep = b2 > b1 ? 1 : -1;
    }
    for (int step = 0; step <= steps; step++) {
      graphics.setColor(c1);

      graphics.drawLine(x, y + step, x + w, y + step);
      if (c1 != c2) {
        int rv;
        if ((rv = r1 + step * rStep) > 255) {
          rv = 255;
        }
        else if (rv < 0)
          rv = 0;
        int gv;
        if ((gv = g1 + step * gStep) > 255) {
          gv = 255;
        }
        else if (gv < 0)
          gv = 0;
        int bv;
        if ((bv = b1 + step * bStep) > 255) {
          bv = 255;
        }
        else if (bv < 0)
          bv = 0;
        c1 = rv << 16 | gv << 8 | bv;
      }
    }
  }

  private void collectGarbage()
  {
    System.gc();
  }

  // Removes "@<digit>" colour codes and "#" colour resets.
  public static final String stripMarkup(String s)
  {
    // Only digits that index colorPalette are removed with their '@', so "@7" stays in the text.
    if (s == null) {
      return null;
    }
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char ch;
      if ((ch = s.charAt(i)) == '@' && i + 1 < s.length()) {
        char next;
        if ((next = s.charAt(i + 1)) >= '0' && next <= '9' && next - 48 < colorPalette.length) {
          i++;
          continue;
        }
      }
      else if (ch == '#') {
        continue;
      }
      buffer.append(ch);
    }

    return buffer.toString();
  }

  /**
   * Centres the text when its plain width fits. A character that would overflow starts a new row
   * at x. Returns the number of rows used, or -1 for null.
   */
  public static final int drawMarkupText(Graphics graphics, String s, int width, int x, int y, int color)
  {
    if (s == null) {
      return -1;
    }
    String plain = stripMarkup(s);
    if (font.stringWidth(plain) < width) {
      x = x + width / 2 - font.stringWidth(plain) / 2;
    }
    int lineIndex = 0;
    int colX = 0;
    graphics.setColor(color);
    for (int i = 0; i < s.length(); i++) {
      char ch;
      if ((ch = s.charAt(i)) == '@' && i + 1 < s.length()) {
        char next;
        if ((next = s.charAt(i + 1)) >= '0' && next <= '9' && next - 48 < colorPalette.length) {
          graphics.setColor(colorPalette[(next - '0')]);
          i++;
          continue;
        }
      }
      else if (ch == '#') {
        graphics.setColor(color);
        continue;
      }
      if (ch == '\n') {
        colX = 0;
        lineIndex++;
      }
      else {
        if (colX + font.charWidth(ch) > width) {
          colX = 0;
          lineIndex++;

          graphics.drawChar(ch, x, y + lineHeight * lineIndex, 20);
        }
        else
        {
          graphics.drawChar(ch, x + colX, y + lineHeight * lineIndex, 20);
        }

        colX += font.charWidth(ch);
      }
    }
    return lineIndex + 1;
  }

  /**
   * Each character counts its width plus 1. A '\n' goes before the character that overflows, and a
   * final '\n' lets splitLines take exactly lineCount pieces. Null text gives a one-line marker
   * text.
   */
  private String[] splitWrappedLines(String s, Font f, int width)
  {
    if ((s == null) || (f == null)) {
      return new String[] { new StringBuffer().append("BUG split: ").append(s).toString() };
    }

    StringBuffer buffer = new StringBuffer(s);
    char[] chars;
    int length = (chars = s.toCharArray()).length;
    int lineWidth = 0;
    int lineCount = 0;
    int inserted = 0;
    for (int i = 0; i < length; i++) {
      if (chars[i] == '\n') {
        lineCount++;
        lineWidth = 0;
      }
      else {
        lineWidth += f.charWidth(chars[i]) + 1;
        if (lineWidth > width) {
          buffer.insert(i + inserted, '\n');
          lineCount++;
          inserted++;
          lineWidth = f.charWidth(chars[i]) + 1;
        }
      }
    }
    lineCount++;
    buffer.append('\n');
    return splitLines(buffer.toString(), '\n', lineCount);
  }

  /**
   * Takes count pieces at successive '\n'; the loop that counts newlines runs only when count is
   * not positive.
   */
  private String[] splitLines(String s, char sep, int count)
  {
    if (count <= 0) {
      count = 1;
      char pos = '\uffff';
      while ((pos = (char) s.indexOf(10, pos + 1)) >= '\0') {
        count++;
      }
      if (count < 0) {
        return new String[] { s };
      }
    }

    String[] lines = new String[count];
    for (int i = 0; i < count; i++) {
      int nl;
      if ((nl = s.indexOf(10)) == -1) {
        lines[i] = s;
      }
      else {
        lines[i] = s.substring(0, nl);
        s = s.substring(nl + 1);
      }
    }
    return lines;
  }

  /**
   * Halves the distance each call and snaps once within 2. For example, 480 toward 120 goes 300,
   * 210, 165, 143, 132, 126, 123, 122, 120.
   */
  public final int lerpToward(int current, int target) {
    int result = target;
    if (current != target)
    {
      int delta;
      if (Math.abs(delta = target - current) <= 2) {
        result = target;
      }
      else
        result = current + delta / 2;
    }
    return result;
  }

  /**
   * Errors from the platform request are ignored; callers stop the game loop right after.
   */
  static final void openPlatformLink()
  {
    try {
      GameDoMidlet.instance.platformRequest("http://portal.example/go/game");

      return;
    }
    catch (Exception e) {
    }
  }

  private void loadCornerSprite() {
    if (bgAlt == null) {
      bgAlt = loadSprite("/pre_bg");
      bgAlt.setBounds(0, 0, -1, -1);
      bgAlt.load();
    }
    overlayImage = ImageLoader.loadImage("/zhezhao.png");
  }

  /**
   * Fades in, then logoTick counts down one per tick to drive the parallax. Past -880 it fades to
   * black and starts a new game from /start.s once, guarded by showTitle.
   */
  private void updateSplashFade() {
    if (!startFlag) {
      if (alpha > 0)
        alpha -= 5;
      else {
        alpha = 0;
        startFlag = true;
      }
    }

    if (System.currentTimeMillis() - startTime > 2000L) {
      if (titleOffset > -42)
        titleOffset -= 1;
      startTime = System.currentTimeMillis();
    }
    logoTick -= 1;
    if (logoTick < -880) {
      endFlag = true;
    }
    if (endFlag)
      if (alpha < 250) {
        alpha += 5;
      }
      else {
        alpha = 250;

        if (!showTitle) {
          resetSplash(1);
          loadOrResetSession(false, 0);
          showTitle = true;

          resetSplashFade();
          collectGarbage();
        }
      }
  }

  private void resetSplashFade()
  {
    logoTick = 0;
    endFlag = false;
    startFlag = false;
    bgAlt = null;
  }

  /**
   * Layers are offset from logoTick by 0, 580 and 780 pixels, so they pass across the screen one
   * after another.
   */
  private void drawSplashFade(Graphics graphics)
  {
    if (bgAlt == null) {
      return;
    }
    bgAlt.draw(graphics, 2, 0, 0, 0, 0, 0);
    bgAlt.draw(graphics, 1, logoTick, 220, 0, 0, 0);

    bgAlt.draw(graphics, 3, logoTick + 580, 60, 0, 0, 0);

    bgAlt.draw(graphics, 4, logoTick + 780, 60, 0, 0, 0);

    if (overlayImage != null) {
      graphics.drawImage(overlayImage, 0, 0, 0);
    }

    if (overlayImage != null) {
      graphics.drawRegion(overlayImage, 0, 0, 240, 60, 1, 0, 260, 0);
    }

    drawTint(graphics, alpha << 24, 0, 0, 240, 320);
  }

  /**
   * The bar grows 5 pixels per tick up to 240, so it fills in 49 ticks, and the script resumes
   * only once the full bar and loadDone are both reached.
   */
  private void updateLoad() {
    if (loadBarSprite == null) {
      loadBarSprite = loadSprite("/load");
      loadBarSprite.setBounds(0, 0, -1, -1);
      loadBarSprite.load();
    }
    loadingTick += 5;
    if (loadingTick > 240) {
      loadingTick = 240;
      if ((loadDone) && (loadingTick == 240)) {
        mode = 3;
        loadDone = false;
      }
    }
  }

  private void drawLoad(Graphics graphics) {
    loadBarSprite.draw(graphics, 0, loadingTick - 120, 320, 0, 0, 0);
  }

  /**
   * Volume is applied while drawing, so a toggle takes effect on the next paint.
   */
  private void drawCredits(Graphics graphics) {
    if (bgSprite != null) {
      bgSprite.draw(graphics, 13, 0, 0, 0, 0, 0);
    }
    bgSprite.draw(graphics, 11, 20, 302, 0, 0, 0);

    bgSprite.draw(graphics, 12, 220, 302, 0, 0, 0);

    graphics.setColor(15776512);
    if (soundOn) {
      soundPlayer.setVolume(40);
      graphics.drawString(labels[0], 120, 140, 17);
    }
    else
    {
      soundPlayer.setVolume(0);
      graphics.drawString(labels[1], 120, 140, 17);
    }
  }

  /**
   * fromMenu picks the screen the 131072 key returns to: the title, or the pause menu.
   */
  private void updateCredits(boolean fromMenu)
  {
    if (KeyState.wasPressed(131072)) {
      if (fromMenu) {
        setMode((byte) 3);
      }
      else {
        setMode((byte) 29);
      }
      return;
    }
    if (KeyState.wasPressed(327712)) {
      soundOn = !soundOn;

      return;
    }
  }

  /**
   * Four rows wrap around: 0 resumes the dialog, 1 asks to return to the title, 2 opens the sound
   * setting and 3 opens help. The 131072 key also resumes.
   */
  private void updateHelp() {
    if (KeyState.wasPressed(4100)) {
      menuIndex -= 1;
      if (menuIndex < 0) {
        menuIndex = 3;
      }
    }
    else if (KeyState.wasPressed(8448)) {
      menuIndex += 1;
      if (menuIndex > 3) {
        menuIndex = 0;
      }
    }
    else if (KeyState.wasPressed(327712)) {
      if (menuIndex == 0)
        setMode((byte) 6);
      else if (menuIndex == 1) {
        exitConfirm = false;
        setMode((byte) 33);
        showTitle = false;
      }
      else if (menuIndex == 2) {
        setMode((byte) 30);
      }
      else if (menuIndex == 3) {
        loadHelp();
        setMode((byte) 31);
      }
    }
    else if (KeyState.wasPressed(131072))
      setMode((byte) 6);
  }

  private void drawHelp(Graphics graphics) {
    bgSprite.draw(graphics, 13, 0, 0, 0, 0, 0);
    menuSprite.draw(graphics, 11 + menuIndex, 120, 160, 0, 0, 0);

    bgSprite.draw(graphics, 11, 20, 302, 0, 0, 0);

    bgSprite.draw(graphics, 12, 220, 302, 0, 0, 0);
  }

  /**
   * Wrapped to the full 240-pixel width, and scrolling starts at y 285, just above the bottom
   * icons.
   */
  private void loadHelp()
  {
    helpLines = splitWrappedLines("@0--\u91c7\u8bbf\u6a21\u5f0f--#\n5\u952e/\u5bfc\u822a\u786e\u8ba4\u952e\n@0\u91c7\u8bbf\u5bf9\u8bdd#\n\u5728\u91c7\u8bbf\u4e2d\u5224\u65ad\u662f\u5426\u8fdb\u884c\u8ffd\u95ee\uff0c\u4ece\u800c\u83b7\u5f97\u5386\u53f2\u4fe1\u606f\u3002\n@0--\u5730\u56fe\u6a21\u5f0f--#\n2-4-6-8\u952e/\u5bfc\u822a\u952e\n@0\u4eba\u7269\u884c\u8d70#\n5\u952e/\u5bfc\u822a\u786e\u8ba4\u952e\n\u8fdb\u884c\u5bf9\u8bdd\n@0--\u6444\u5f71\u6a21\u5f0f--#\n4-6\u952e/\u5bfc\u822a\u5de6\u53f3\u952e\n@0\u805a\u7126#\n5\u952e/\u5bfc\u822a\u786e\u8ba4\u952e\n\u6309\u4e0b\u5feb\u95e8\n\u5de6\u53f3\u8c03\u8282\u7126\u8ddd\uff0c\u5f85\u53d6\u666f\u6846\u53d8\u4e3a\u7eff\u8272\u5219\u805a\u7126\u51c6\u786e\u3002",
      font, 240);

    helpHeight = (this.helpLines.length * lineHeight);
    helpStartY = 285;
    helpY = helpStartY;
  }

  private void drawHelpLines(Graphics graphics) {
    if (bgSprite != null) {
      bgSprite.draw(graphics, 13, 0, 0, 0, 0, 0);
    }
    if (helpLines == null) {
      return;
    }
    graphics.setClip(0, 0, 240, 290);
    for (int i = 0; i < helpLines.length; i++) {
      drawMarkupText(graphics, helpLines[i], 240, 0, i * lineHeight + helpY, 16777215);
    }

    graphics.setClip(0, 0, 240, 320);

    bgSprite.draw(graphics, 12, 220, 302, 0, 0, 0);
  }

  /**
   * Scrolls up 3 pixels per tick and restarts once the text has passed the top.
   */
  private void updateHelpLines(boolean fromMenu)
  {
    helpY -= 3;
    if (helpY < -helpHeight) {
      helpY = helpStartY;
    }
    if (KeyState.wasPressed(131072)) {
      helpY = helpStartY;
      helpLines = null;
      if (fromMenu) {
        setMode((byte) 3);
      }
      else {
        setMode((byte) 29);
      }
      return;
    }
  }

  /**
   * Replaces only the first occurrence and returns the text unchanged when target is absent.
   */
  static final String replaceFirst(String s, String target, String replacement)
  {
    int index;
    if ((index = s.indexOf(target)) >= 0) {
      s = new StringBuffer().append(s.substring(0, index)).append("").append(replacement).append(s.substring(index + target.length())).toString();
    }

    return s;
  }

  private void loadCreditsText() {
    helpLines = splitWrappedLines("\u5efa\u515a\u4f1f\u4e1a\uff08\u7535\u5f71\u6b63\u7248\uff09\n@0\u7248\u672c#\n x.x.x\n@0-\u53d1\u884c\u4ee3\u7406-#\n\u793a\u4f8b\u53d1\u884c\u5546\n@0-\u5185\u5bb9\u63d0\u4f9b-#\n\u793a\u4f8b\u5185\u5bb9\u5de5\u4f5c\u5ba4\n@0-\u5ba2\u670d\u7535\u8bdd-#\n4000000000\n@0-\u5ba2\u670d\u90ae\u7bb1-#\nsupport@mail.example",
      font, 240);

    // The first line containing the x.x.x placeholder gets the MIDlet-Version property.
    String version = GameDoMidlet.instance.getAppProperty("MIDlet-Version");
    for (int i = 0; i < helpLines.length; i++) {
      if (helpLines[i].indexOf("x.x.x") >= 0) {
        helpLines[i] = replaceFirst(helpLines[i], "x.x.x", version);
        break;
      }
    }
    helpHeight = (helpLines.length * lineHeight);
    helpStartY = 285;
    helpY = helpStartY;
  }

  private void drawCreditsText(Graphics graphics) {
    if (bgSprite != null) {
      bgSprite.draw(graphics, 13, 0, 0, 0, 0, 0);
    }
    if (helpLines == null) {
      return;
    }
    graphics.setClip(0, 0, 240, 290);
    for (int i = 0; i < helpLines.length; i++) {
      drawMarkupText(graphics, helpLines[i], 240, 0, i * lineHeight + helpY, 16777215);
    }

    graphics.setClip(0, 0, 240, 320);

    bgSprite.draw(graphics, 12, 220, 302, 0, 0, 0);
  }

  private void updateCreditsText(boolean fromMenu)
  {
    helpY -= 3;
    if (helpY < -helpHeight) {
      helpY = helpStartY;
    }
    if (KeyState.wasPressed(131072)) {
      helpY = helpStartY;
      helpLines = null;
      if (fromMenu) {
        setMode((byte) 3);
      }
      else {
        setMode((byte) 29);
      }
      return;
    }
  }

  // Maps touch areas onto the equivalent soft keys and navigation keys.
  protected final void pointerPressed(int x, int y)
  {
    // Only zones used by the current state fire. Each tap calls keyPressed with a fixed negative
    // code and stores it in tapKey. States 6, 23, 24 and 29 can match in both switches, and tapKey
    // keeps the later code.
    tapKey = 0;
    switch (state) {
    case 1:
    case 6:
    case 7:
    case 8:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 29:
    case 30:
    case 31:
    case 33:
    case 34:
      if (inRect(x, y, 0, 290, 30, 30)) {
        keyPressed(tapKey = -6);
        break;
      }
      if (inRect(x, y, 210, 290, 30, 30)) {
        keyPressed(tapKey = -7);
      }
      break;
    case 3:
      if (titleScreen) {
        if (inRect(x, y, 0, 0, 240, 320)) {
          titleScreen = false;
        }
        return;
      }
      if (inRect(x, y, 0, 290, 30, 30))
        keyPressed(tapKey = -3);
      else if (inRect(x, y, 210, 290, 30, 30))
        keyPressed(tapKey = -4);
      else if (inRect(x, y, 90, 290, 60, 30))
        keyPressed(tapKey = -5);
      break;
    case 10:
    case 13:
    case 14:
      if (inRect(x, y, 0, 0, 240, 320))
        keyPressed(tapKey = -5);
      break;
    default:
      break;
    }
    switch (state) {
    case 6:
      if (inRect(x, y, 40, 240, 160, 80))
        keyPressed(tapKey = -5);
      break;
    case 11:
    case 23:
    case 24:
    case 29:
      if (inRect(x, y, 90, 0, 60, 30)) {
        keyPressed(tapKey = -1);

        return;
      }

      if (inRect(x, y, 90, 290, 60, 30)) {
        keyPressed(tapKey = -2);

        return;
      }if (inRect(x, y, 0, 30, 240, 260)) {
        keyPressed(tapKey = -5);

        return;
      }
      break;
    default:
      break;
    }
  }

  // A tap ends as a key does: what it pressed is released.
  protected final void pointerReleased(int x, int y)
  {
    keyReleased(tapKey);
  }

  /**
   * Both edges are included, so a 30-pixel zone at 0 accepts x from 0 to 30.
   */
  static final boolean inRect(int x, int y, int left, int top, int width, int height)
  {
    if (x < left) {
      return false;
    }
    if (x > left + width) {
      return false;
    }
    if (y < top) {
      return false;
    }
    if (y > top + height) {
      return false;
    }
    return true;
  }

  private void drawLoading(Graphics graphics) {
    drawText(graphics, "\u8d44\u6e90\u52a0\u8f7d\u4e2d...", 16777215, 120, 160, 17);
  }

  private void drawQuit(Graphics graphics) {
    bgSprite.draw(graphics, 13, 0, 0, 0, 0, 0);
    String prompt = "\u662f\u5426\u56de\u5230\u83dc\u5355?";
    if (exitConfirm) {
      prompt = "\u662f\u5426\u9000\u51fa\u6e38\u620f?";
    }
    graphics.setColor(16777215);

    graphics.drawString(prompt, 120, 160, 17);

    bgSprite.draw(graphics, 11, 20, 302, 0, 0, 0);

    bgSprite.draw(graphics, 12, 220, 302, 0, 0, 0);
  }

  /**
   * From the title, yes opens the exit screen and no returns. From the pause menu, yes tears the
   * game down to the title and no goes back to the pause menu.
   */
  private void updateQuit(boolean fromMenu) {
    if (fromMenu) {
      if (KeyState.wasPressed(65536)) {
        setMode((byte) 34);
        returnToMenu = true;
        return;
      }
      if (KeyState.wasPressed(131072)) {
        setMode((byte) 3);
        return;
      }
      return;
    }
    if (KeyState.wasPressed(65536)) {
      resetSplash(1);
      resetGame();
      startTitle();
      setMode((byte) 3);
      return;
    }
    if (KeyState.wasPressed(131072)) {
      setMode((byte) 29);
      return;
    }
  }

  /**
   * Either answer ends the game loop; the 65536 key also opens the platform link first.
   */
  private void updateExit() { int answered = 0;
    if (KeyState.wasPressed(65536)) {
      openPlatformLink();
      answered = 1;
    }
    if (KeyState.wasPressed(131072))
      answered = 1;
    if (answered == 0)
      return;
    loadingSprite = null;
    running = false;
  }

  /**
   * The first draw after opening loads the exit sprite, mutes sound and drops the player
   * reference; later draws show it.
   */
  private void drawGplus(Graphics graphics) {
    if (returnToMenu) {
      loadingSprite = loadSprite("/gplus");
      loadingSprite.setBounds(0, 0, -1, -1);
      loadingSprite.load();
      returnToMenu = false;
      soundPlayer.setVolume(0);
      soundPlayer = null;
      return;
    }
    if (loadingSprite != null) {
      loadingSprite.drawAnimated(graphics, 3, 0, 0, 0, 0, 0, true);
    }
  }

  /**
   * Shown after the app returns from the background; any key clears it and restores volume if
   * sound is on.
   */
  private void drawAbout(Graphics graphics)
  {
    clearScreen(graphics);

    drawMarkupText(graphics, "www.share.example\u5206\u4eab", 240, 0, 160, 16777215);
    if (KeyState.wasPressed(-1)) {
      KeyState.clearFrame();

      inTransition = false;
      if (soundOn && soundPlayer != null)
        soundPlayer.setVolume(40);
    }
  }

  /**
   * Pauses the loop, stops the player's walk, mutes sound and arms the resume screen.
   */
  protected final void hideNotify()
  {
    paused = true;

    inTransition = true;
    if (hero != null) {
      hero.halt();
    }
    if (soundPlayer != null)
      soundPlayer.setVolume(0);
    System.out.println("hid");
  }

  /**
   * Only unpauses; the resume screen stays until a key is pressed.
   */
  protected final void showNotify() {
    paused = false;
    System.out.println("show");
  }
}
