/*
 * Runs a racing game's menus, races and network play on one full-screen canvas as a state machine.
 * Each call to run() does one tick for the current stateId, reading the key and pointer flags that
 * the event callbacks collected, and calls switchState to build the next screen from pooled
 * sprites, menus and tile layers. Preferences (guarded by a checksum byte), best laps, cup scores,
 * finishing places and recorded trial laps live in RMS record stores; the constructor loads them
 * and saveState and saveTrial write them. Frontend and race data load lazily in states 3 and 4,
 * after which RaceController moves the cars using per-car key masks built here. With Bluetooth,
 * handleHostPacket serves a device that joined a host and syncClients serves the hosting device,
 * and byte 0 of every packet holds its type.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The key and pointer callbacks only record input flags and hit-test the scene, and hideNotify
 * forces racing states into pause state 30; every other screen change happens inside run().
 */
public final class GameScreen extends FullScreenForm implements Runnable {
   private final MIDlet midlet;
   /**
    * True when the constructor was given a width of 96 or more; sizeChanged then keeps screenWidth
    * at that value instead of deriving it from the canvas and the margin option.
    */
   private final boolean fixedWidth;
   /**
    * Same rule for the height, with 54 as the limit.
    */
   private final boolean fixedHeight;
   private int width;
   private int height;
   /**
    * Logical play area, centred in the canvas; paint() fills whatever border remains with black.
    */
   private int screenWidth;
   private int screenHeight;
   /**
    * centerX, centerY, quarterY and threeQuarterY are derived from the play area in sizeChanged
    * and anchor most sprites.
    */
   private int centerX;
   private int centerY;
   private int quarterY;
   private int threeQuarterY;
   /**
    * Play height minus one medium-font line, set in loadFrontend; menuTop is half of it and
    * anchors several text boxes.
    */
   private int menuAreaHeight;
   private int menuTop;
   /**
    * Height handed to LevelFactory, computed in sizeChanged and reduced by the track-height
    * option.
    */
   private int trackHeight;
   public boolean running;
   /**
    * Held-key mask maintained by handleKey and the pointer callbacks; its flags field is the live
    * mask, and during a time trial writeNext also logs one mask per tick for saving as a ghost.
    */
   private final FlagBuffer keyState;
   /**
    * Key log of the saved trial, read with readNext once per tick to drive the ghost car in slot
    * 1.
    */
   private final FlagBuffer trialLog;
   /**
    * Trial record layout: byte 0 car, byte 1 lap count, bytes 2 to 7 three running lap totals as
    * shorts, key log from byte 8.
    */
   private final byte[] recordBuffer;
   /**
    * One flag per track (10 tracks) telling whether a trial record is stored under trial-<track>.
    */
   private boolean[] trialsDone;
   /**
    * Soft key codes, overridable by settings; the alias is the absolute value so both signs of a
    * code are accepted.
    */
   private final int leftSoftKeyCode;
   private final int rightSoftKeyCode;
   private final int leftKeyAlias;
   private final int rightKeyAlias;
   /**
    * Set by the left and right soft keys or the matching bottom-corner sprites, and cleared by
    * clearKeys once acted upon.
    */
   private boolean selectPressed;
   private boolean backPressed;
   /**
    * Key mask per race slot handed to engine.tickCars; setCarKeys writes -1 once a car has done
    * three laps, and replays write -1 for the player's car.
    */
   private final int[] carKeys;
   /**
    * Latest packet from each connected client; entry 0 is the clientPacket array itself.
    */
   private final byte[][] clientPackets;
   /**
    * Every entry is the same hostPacket array, so one write to hostPacket is what each client is
    * sent.
    */
   private final byte[][] hostPackets;
   /**
    * 78-byte host packet: type at 0, target player at 2, payload from 4 (car choices, player
    * entries, cup and track, or countdown plus engine state from 5).
    */
   private final byte[] hostPacket;
   /**
    * 5-byte client packet: type at 0, this device's player index at 2, one payload byte (keys or
    * car) at 4.
    */
   private final byte[] clientPacket;
   private Scene screen;
   private TileLayer map;
   private TileMapLayer layerA;
   private TileMapLayer layerB;
   private TileMapLayer layerC;
   private TileMapLayer layerD;
   private BitmapFont fontMedium;
   private BitmapFont fontIcons;
   private BitmapFont fontCommon;
   private int iconHeight;
   private int lineHeight;
   /**
    * Eight reusable medium-font sprites handed out in order through spritePoolACount; resetScreen
    * returns them all, so screen builders take sprites only after a reset.
    */
   private final Sprite2[] spritePoolA;
   private int spritePoolACount;
   /**
    * Same pool in the icon font, counted by spritePoolBCount.
    */
   private final Sprite2[] spritePoolB;
   private int spritePoolBCount;
   private ScrollableTextMenu menuMain;
   private ScrollableTextMenu menuOptions;
   private GridMenu slider;
   private TextPager textBoxA;
   private TextPager textBoxB;
   /**
    * Four intro drop sprites; slotSpeeds holds each one's pixels per tick and slotIndex the next
    * character offset.
    */
   private final Sprite2[] spriteSlots;
   private final int[] slotSpeeds;
   private int slotIndex;
   private boolean slotsActive;
   /**
    * Shared animation styles; one update per tick moves every sprite that uses a style in step, so
    * each state that shows them must call update on them (updateSlots does it for three).
    */
   private final ItemRenderer defaultStyle;
   private final ItemRenderer focusStyle;
   private final ItemRenderer selectedStyle;
   private final ItemRenderer dimStyle;
   private final ItemRenderer highlightStyle;
   private final ItemRenderer accentStyle;
   private Backdrop darkBackdrop;
   private Backdrop lightBackdrop;
   private Sprite2 labelA;
   private Sprite2 labelB;
   /**
    * Three stat-bar sprites on the car-selection screen, built from statBarsA to statBarsC.
    */
   private final Sprite2[] statSprites;
   /**
    * Sub-scenes grouping labels on the car, track and record screens; cleared by resetScreen.
    */
   private final Scene spriteTableA;
   private final Scene spriteTableB;
   private Sprite2 backButton;
   private Sprite2 nextButton;
   private Sprite2 helpButton;
   private Sprite2 menuButton;
   private Sprite2 playButton;
   private Sprite2 titleIcon;
   /**
    * game is the renderer chosen in loadKsb; engine wraps it and runs the race, and stays null
    * until state 4 loads ksb.dat.
    */
   private GameCanvas game;
   private RaceController engine;
   /**
    * State run() dispatches on; it starts at 2 and is set by switchState after a successful build,
    * or directly when a paused race resumes.
    */
   private int stateId;
   /**
    * Race state entered after the pre-race screens: 27 single race, 28 three-race cup, 29 trial
    * against the saved ghost, 39 network race as a client, 40 network race as host; pause and
    * result states also read it to pick their exits.
    */
   private int targetState;
   /**
    * Cup 0 to 3; levelIndex is the track 0 to 9, starting at cup * 3 so cups 0 to 2 hold three
    * tracks each and cup 3 holds track 9.
    */
   private int selectedCup;
   private int levelIndex;
   /**
    * Start countdown in ticks: 48 at race start, decremented by tickCountdown while above -16.
    */
   private int countdown;
   private int selectedIndex;
   /**
    * Cars with an index below this can be chosen: 8 at start, 9 or 10 once unlocked.
    */
   private int maxUnlocked;
   /**
    * Enables the fourth cup, set by updateUnlocks for difficulty 2 or by the key sequence in
    * pollAction.
    */
   private boolean hardMode;
   /**
    * players[i] describes race slot i, with value as its car model (negative when no car is
    * chosen, as refreshLabels treats it); playerSlots holds the same objects re-sorted by score
    * after each cup race.
    */
   private final ScoreEntry[] players;
   private final ScoreEntry[] playerSlots;
   /**
    * Fourteen-character result rows; state 35 rewrites the rows already added to textBoxB by state
    * 34 in place.
    */
   private final char[][] rowTexts;
   /**
    * Lap split lines for the finish screen: three laps and the total.
    */
   private final char[][] lapTexts;
   private DateTimeField textWriter;
   private boolean vibrateEnabled;
   private boolean vibrateOnHit;
   private long splashStart;
   /**
    * Counts down from 80 in result states and drives the reveal of one result row every second
    * tick; it also times lobby waits and the startup delay.
    */
   private int transitionTimer;
   private int lastDigit;
   /**
    * Per race slot: a key was held at the start moment, so that car gets a zero key mask until the
    * penalty ends in setCarKeys.
    */
   private boolean[] falseStart;
   /**
    * Number of finishers already listed in textBoxB on the results screen.
    */
   private int listedFinishers;
   /**
    * Filled by engine.getCarState for the active car: index 2 is laps done, 5 the event bits, 6 to
    * 8 the tempo trigger test.
    */
   private final int[] carState;
   /**
    * Ten parameter bytes per car from ksb.dat; bytes 7 to 9 give the stat-bar lengths in
    * updateCarLabel.
    */
   private final byte[][] carParams;
   private final BluetoothServer bluetoothServer;
   private final AudioSequencer bluetoothHost;
   /**
    * Latest key mask per networked player, index 0 being the host; -1 after a player quits or
    * before any keys arrive.
    */
   private int[] playerKeys;
   private final SoundPlayer soundPlayer;
   /**
    * Demo mode: when replayPending is set the menus pick randomly, races run with no player keys
    * and replayCounter times each phase.
    */
   private boolean replayPending;
   private int replayCounter;
   /**
    * Preferences: 0 checksum, 1 difficulty 0 to 2, 2 sound bits, 3 vibration, 4 language, 5
    * renderer, 6 map variant, 7 screen margin in tenths, 8 track height reduction in tenths.
    */
   private final byte[] prefsBlock;
   private final StringTable strings;
   /**
    * Next expected key mask of the hidden sequence, doubling from 1 on each match.
    */
   private int keyStep;
   private boolean testMenu;
   /**
    * Points per finishing position, built in the constructor as 9, 6, 4, 2, 1, 0, 0, 0.
    */
   private final int[] rankPoints;
   private final char[][] percentLabels;
   private char[] versionText;
   private int labelWidth;
   private int labelY;
   private final char[] resultChars;
   /**
    * Sum of best cup scores needed to unlock cars, read from frontend.dat (45 until then); 0 or
    * below hides the score displays.
    */
   private int unlockThreshold;
   /**
    * Cup total for the active player, increased by the engine's stat 4 after each race and reset
    * at the first race of a cup.
    */
   private int lastScore;
   /**
    * Best cup total per [difficulty][cup]; -1 means no result, and updateUnlocks sums these rows.
    */
   private final int[][] bestCupScores;
   /**
    * Best finishing place per [difficulty][track], stored as place + 1 so 0 means no result.
    */
   private final int[][] bestPlaces;
   private Sprite2 lineSprite;
   private Sprite2 arrowSprite;
   private final char[] statusChars;
   private int lastResult;
   /**
    * Best single lap per track; 0 means none yet.
    */
   private final int[] bestTimes;
   private int lastLap;
   private Throwable lastError;
   private int failedSends;
   /**
    * Connected clients, not counting the host; race slots 0 to playerCount are human.
    */
   private int playerCount;
   /**
    * This device's race slot: 0 locally and when hosting, the index sent by the host in a type-1
    * packet when joined.
    */
   private int activePlayer;
   private boolean carRequested;
   private final char[] connectionChars;
   private Sprite2 connectionSprite;
   /**
    * Result of the network readiness check, computed each tick in states 9, 10 and 31.
    */
   private boolean allowed;
   private final char[] scoreChars;
   private final char[] rankChars;
   private final int[] rankSlots;
   private final char[] trackChars;
   private Sprite2 scoreSprite;
   private Sprite2 headerSprite;
   private final char[] newlineChars;
   /**
    * Border geometry from sizeChanged; paint() fills the right and bottom panels when the play
    * area is centred.
    */
   private int offsetX;
   private int offsetY;
   private int rightPanelX;
   private int rightPanelWidth;
   private int bottomPanelY;
   private int bottomPanelHeight;
   private final int languageCount;
   private char[] distributorText;
   /**
    * Splash text drawn with the default font while the scene does not exist yet.
    */
   private final String[] splashLines;
   private final int lineHeightFont;
   private final int splashX;
   private final int splashY;
   /**
    * Set by probing for optional API classes in the constructor.
    */
   private final boolean hasBluetooth;
   private final boolean has3D;
   /**
    * Presentation flags read from frontend.dat: drop movement, drop draw order, label animation
    * and label characters.
    */
   private boolean roundMode;
   private boolean introFirst;
   private boolean labelsAnimated;
   private char leftLabelChar;
   private char rightLabelChar;
   private boolean musicPerTrack;
   /**
    * Press position and drag vector in 16.16 fixed point.
    */
   private final Vector2 pointerStart;
   private final Vector2 dragDelta;
   /**
    * No valid preferences were found, so the splash leads to the language menu and that menu
    * cannot be backed out of.
    */
   private boolean firstRun;
   /**
    * Serialises the lazy loads in states 3, 4 and 32.
    */
   private Object lock;
   /**
    * Flags for the two lazy loads; loadRaceNeeded is first consumed by the ksb.dat load in state 4
    * and then set by state 31 before each track load.
    */
   private boolean loadResourcesNeeded;
   private DataInputStream frontendStream;
   private boolean loadRaceNeeded;
   private DataInputStream ksbStream;
   /**
    * Set when the start moment is reached and cleared when the active car finishes or a mode is
    * picked; while set, the main menu offers to resume.
    */
   private boolean raceInProgress;
   /**
    * Set when a paused race resumes from state 54 so that tick skips its repaint.
    */
   private boolean restarting;
   private boolean thumbwheel;
   /**
    * Lookup table for checksum, filled once in the static block.
    */
   private static final byte[] checksumTable = new byte[256];
   private static final char[] statBarsA;
   private static final char[] statBarsB;
   private static final char[] statBarsC;

   static {
      // Each entry is i*i*i + i*i + i + 1 truncated to a byte, e.g. i = 2 gives 15.
      for(int i = 0; i < 256; ++i) {
         checksumTable[i] = (byte)(i * i * i + i * i + i + 1);
      }

      // Each bar text is a per-bar header character, a space and five segment characters;
      // updateCarLabel shows a prefix of it.
      statBarsA = new char[7];
      statBarsB = new char[7];
      statBarsC = new char[7];
      statBarsA[0] = '\u2401';
      statBarsB[0] = '\u2402';
      statBarsC[0] = '\u2403';
      statBarsA[1] = statBarsB[1] = statBarsC[1] = ' ';

      for(int i = 0; i < 5; ++i) {
         statBarsA[i + 2] = statBarsB[i + 2] = statBarsC[i + 2] = '\u2404';
      }

   }

   /**
    * Reads preferences and records before any graphics exist; fonts, layers and race data load
    * later in states 3 and 4. A width of 96 or more (height 54 or more) pins that dimension of the
    * play area, smaller values leave it to sizeChanged.
    */
   public GameScreen(int width, int height, MIDlet midlet) throws IOException {
      super(midlet, true);
      this.running = true;
      this.keyState = new FlagBuffer(2880);
      this.trialLog = new FlagBuffer(2880);
      this.recordBuffer = new byte[2890];
      this.trialsDone = new boolean[10];
      this.selectPressed = false;
      this.backPressed = false;
      this.carKeys = new int[8];
      this.clientPackets = new byte[7][];
      this.hostPackets = new byte[7][];
      this.spritePoolA = new Sprite2[8];
      this.spritePoolACount = 0;
      this.spritePoolB = new Sprite2[8];
      this.spritePoolBCount = 0;
      this.spriteSlots = new Sprite2[4];
      this.slotSpeeds = new int[4];
      this.slotIndex = 0;
      this.slotsActive = false;
      this.defaultStyle = new ShakeAnimation(0);
      this.focusStyle = new ShakeAnimation(0, 1);
      this.selectedStyle = new ShakeAnimation(1);
      this.dimStyle = new Blinker(1);
      this.highlightStyle = new ScrollAnimation(0, 1, 2);
      this.accentStyle = new ScrollAnimation(0, 1, 1);
      this.labelA = null;
      this.labelB = null;
      this.statSprites = new Sprite2[3];
      this.spriteTableA = new Scene(16);
      this.spriteTableB = new Scene(16);
      this.game = null;
      this.engine = null;
      // State 2 is the first one run() executes; it sizes the layout for a few ticks before
      // loading starts.
      this.stateId = 2;
      this.targetState = 0;
      this.selectedCup = 0;
      this.levelIndex = 0;
      this.countdown = 0;
      this.selectedIndex = 0;
      this.maxUnlocked = 8;
      this.hardMode = false;
      this.players = new ScoreEntry[8];
      this.playerSlots = new ScoreEntry[8];
      this.rowTexts = new char[8][14];
      this.lapTexts = new char[4][];
      this.vibrateEnabled = false;
      this.vibrateOnHit = false;
      this.lastDigit = 0;
      this.falseStart = new boolean[8];
      this.listedFinishers = 0;
      this.carState = new int[10];
      this.carParams = new byte[10][10];
      this.playerKeys = new int[8];
      this.replayPending = false;
      this.replayCounter = 0;
      this.prefsBlock = new byte[9];
      this.keyStep = 1;
      this.testMenu = false;
      this.rankPoints = new int[8];
      this.percentLabels = new char[9][];
      this.resultChars = new char[2];
      this.unlockThreshold = 45;
      this.lastScore = 0;
      this.bestCupScores = new int[3][4];
      this.bestPlaces = new int[3][10];
      this.lineSprite = null;
      this.arrowSprite = null;
      this.statusChars = new char[12];
      this.bestTimes = new int[10];
      this.lastLap = 0;
      this.lastError = null;
      this.failedSends = 0;
      this.playerCount = 0;
      this.activePlayer = 0;
      this.carRequested = false;
      this.connectionChars = new char[6];
      this.scoreChars = new char[4];
      this.rankChars = new char[5];
      this.rankSlots = new int[3];
      this.trackChars = new char[8];
      this.offsetX = 0;
      this.offsetY = 0;
      this.roundMode = false;
      this.introFirst = true;
      this.labelsAnimated = true;
      this.leftLabelChar = '\u00bc';
      this.rightLabelChar = '\u00bc';
      this.musicPerTrack = true;
      this.firstRun = false;
      this.lock = new Object();
      this.loadResourcesNeeded = true;
      this.loadRaceNeeded = true;
      this.raceInProgress = false;
      this.restarting = false;
      this.thumbwheel = false;
      this.midlet = midlet;
      // When the store is missing or unreadable loadRecord leaves the array as allocated; the
      // checksum test below decides whether the contents are used.
      loadRecord("prefs", this.prefsBlock);
      this.strings = new StringTable("/st.dat");
      this.languageCount = this.strings.languageCount;
      // On a checksum mismatch the language is matched from the locale and firstRun is set,
      // otherwise the saved language index is loaded.
      if (this.prefsBlock[0] != checksum(this.prefsBlock)) {
         this.prefsBlock[4] = (byte)this.strings.findLanguage(this.getLocale());
         this.firstRun = true;
      } else {
         this.strings.loadLanguage(this.prefsBlock[4]);
      }

      // Needs the string table, since the version and distributor lines start with localised
      // strings 82 and 83.
      this.loadVersionText();
      // Runs the same checksum test and, on mismatch, fills the render options from the
      // Render-Defaults setting.
      this.loadRenderDefaults(false);
      this.fixedWidth = width >= 96;
      this.fixedHeight = height >= 54;
      if (this.fixedWidth) {
         this.screenWidth = width;
      }

      if (this.fixedHeight) {
         this.screenHeight = height;
      }

      // paint() draws string 93 centred with the default font until the scene exists, so the first
      // line's y is half the height minus half the text block, e.g. 3 lines of 16 pixels on a
      // 208-pixel canvas start at 104 - 24 = 80.
      this.splashLines = this.strings.splitLines(93);
      this.lineHeightFont = Font.getDefaultFont().getHeight();
      this.splashX = this.getWidth() / 2;
      this.splashY = this.getHeight() / 2 - this.splashLines.length * this.lineHeightFont / 2;
      // handleKey also accepts the absolute value, so a device reporting 6 instead of -6 still
      // works as the left soft key.
      this.leftSoftKeyCode = this.getIntSetting("LSK-Override", -6);
      this.leftKeyAlias = FixedMath.abs(this.leftSoftKeyCode);
      this.rightSoftKeyCode = this.getIntSetting("RSK-Override", -7);
      this.rightKeyAlias = FixedMath.abs(this.rightSoftKeyCode);
      Class bluetoothClass = null;

      // A missing optional API shows up as a Throwable from Class.forName, which leaves the class
      // null.
      try {
         bluetoothClass = Class.forName("javax.bluetooth.LocalDevice");
      } catch (Throwable e) {
      }

      this.hasBluetooth = bluetoothClass != null;
      Class graphics3dClass = null;

      try {
         graphics3dClass = Class.forName("javax.microedition.m3g.Graphics3D");
      } catch (Throwable e) {
      }

      this.has3D = graphics3dClass != null;
      // Packet buffers exist only with Bluetooth, and state 7 only offers the network menu item
      // when hasBluetooth is true.
      if (this.hasBluetooth) {
         this.clientPacket = new byte[5];
         this.hostPacket = new byte[78];

         for(int i = 0; i < 7; ++i) {
            // Slot 0 reuses clientPacket and the other six get their own buffers, while every
            // hostPackets entry aliases hostPacket.
            this.clientPackets[i] = i > 0 ? new byte[5] : this.clientPacket;
            this.hostPackets[i] = this.hostPacket;
         }

         this.bluetoothServer = new BluetoothServer(this.clientPacket, this.hostPacket);
         this.bluetoothHost = new AudioSequencer(this.hostPackets, this.clientPackets);
      } else {
         this.clientPacket = null;
         this.hostPacket = null;
         this.bluetoothServer = null;
         this.bluetoothHost = null;
      }

      Class mediaClass = null;

      try {
         mediaClass = Class.forName("javax.microedition.media.Manager");
      } catch (Throwable e) {
      }

      // Sound exists only when the MMAPI Manager class loads; each sound call checks soundPlayer
      // for null.
      if (mediaClass != null) {
         this.soundPlayer = SoundPlayer.getInstance();
      } else {
         this.soundPlayer = null;
      }

      // Both tables start with the same objects in slot order; only playerSlots is later
      // re-sorted.
      for(int i = 0; i < 8; ++i) {
         this.players[i] = new ScoreEntry(i);
         this.playerSlots[i] = this.players[i];
      }

      // Default for the record named keys, read into bestCupScores: each group of four bytes is
      // -1, -1, -1, 0.
      byte[] defaultKeys = new byte[12];

      for(int i = 0; i < 12; i += 4) {
         defaultKeys[i] = -1;
         defaultKeys[i + 1] = -1;
         defaultKeys[i + 2] = -1;
         defaultKeys[i + 3] = 0;
      }

      // Each record falls back to its default array when it cannot be read, so every table starts
      // filled.
      ByteCodec.readBooleans(loadRecord("trials", new byte[10]), 0, this.trialsDone, 10);
      ByteCodec.readShorts(loadRecord("best", new byte[20]), 0, this.bestTimes, 10);
      ByteCodec.readByteGrid(loadRecord("keys", defaultKeys), 0, this.bestCupScores, 3, 4);
      ByteCodec.readByteGrid(loadRecord("finish", new byte[30]), 0, this.bestPlaces, 3, 10);

      // Result rows start as spaces so cells never written show blank.
      for(int row = 0; row < 8; ++row) {
         for(int col = 0; col < 14; ++col) {
            this.rowTexts[row][col] = ' ';
         }
      }

      // Each step keeps two thirds of the previous value with integer division: 9, 6, 4, 2 (8/3),
      // 1, 0, 0, 0.
      int points = 9;

      for(int i = 0; i < 8; ++i) {
         this.rankPoints[i] = points;
         if ((points = points * 2 / 3) < 0) {
            points = 0;
         }
      }

      // Labels 10% to 90%, listed after one extra item in the margin and track-height menus of
      // states 23 and 24.
      for(int i = 0; i < 9; ++i) {
         this.percentLabels[i] = (new StringBuffer(String.valueOf((i + 1) * 10))).append("%").toString().toCharArray();
      }

      this.newlineChars = "\n".toCharArray();
      this.pointerStart = new Vector2();
      this.dragDelta = new Vector2();
   }

   /**
    * Looks the key up as a system property first and then as a MIDlet application property; errors
    * from the first lookup are ignored, and null means neither defines it.
    */
   private String getSetting(String key) {
      String value = null;

      try {
         value = System.getProperty(key);
      } catch (Exception e) {
      }

      if (value == null) {
         value = this.midlet.getAppProperty(key);
      }

      return value;
   }

   /**
    * A missing key (null) or a non-numeric value returns defaultValue, e.g. an LSK-Override of "x"
    * yields -6.
    */
   private int getIntSetting(String key, int defaultValue) {
      int value = defaultValue;

      try {
         value = Integer.parseInt(this.getSetting(key));
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Prefers Default-Locale over microedition.locale, falls back to en_UK and lower-cases the
    * result for findLanguage, e.g. "de_DE" becomes "de_de".
    */
   private char[] getLocale() {
      String locale;
      if ((locale = this.getSetting("Default-Locale")) == null && (locale = this.getSetting("microedition.locale")) == null) {
         locale = "en_UK";
      }

      return locale.toLowerCase().toCharArray();
   }

   /**
    * Must run again after a language change, as state 18 does; a missing MIDlet-Version or
    * Distributed-By leaves that line null and state 13 skips it.
    */
   private void loadVersionText() {
      String version;
      if ((version = this.getSetting("MIDlet-Version")) != null) {
         this.versionText = (new StringBuffer()).append(this.strings.getString(82)).append(' ').append(version).toString().toCharArray();
      } else {
         this.versionText = null;
      }

      String distributor;
      if ((distributor = this.getSetting("Distributed-By")) != null) {
         this.distributorText = (new StringBuffer()).append(this.strings.getString(83)).append(' ').append(distributor).toString().toCharArray();
      } else {
         this.distributorText = null;
      }

   }

   /**
    * run() calls this every tick in state 2, so all geometry exists before loadFrontend. Example:
    * a 176x208 canvas with margin option 1 gives a 159x188 play area, offsets 8 and 10, and
    * trackHeight (188 - 128) / 5 + 64 = 76.
    */
   protected final void sizeChanged(int width, int height) {
      this.width = width;
      this.height = height;
      if (!this.fixedWidth) {
         // The margin option removes 10 percent per step, rounded down: 176 * 1 * 10 / 100 = 17.
         this.screenWidth = width - width * this.prefsBlock[7] * 10 / 100;
      }

      if (!this.fixedHeight) {
         this.screenHeight = height - height * this.prefsBlock[7] * 10 / 100;
      }

      // 96x54 is the floor; on a smaller canvas the offsets below turn negative and the area stays
      // centred over it.
      if (this.screenWidth < 96) {
         this.screenWidth = 96;
      }

      if (this.screenHeight < 54) {
         this.screenHeight = 54;
      }

      // Offsets centre the play area; the panel values cover the black strips that paint() fills
      // to the right and below.
      this.offsetX = (this.width - this.screenWidth) / 2;
      this.offsetY = (this.height - this.screenHeight) / 2;
      this.bottomPanelY = this.screenHeight + this.offsetY;
      this.bottomPanelHeight = this.height - this.screenHeight - this.offsetY;
      this.rightPanelX = this.screenWidth + this.offsetX;
      this.rightPanelWidth = this.width - this.screenWidth - this.offsetX;
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
      this.quarterY = this.screenHeight / 4;
      this.threeQuarterY = this.quarterY * 3;
      // Under 256 pixels the track view is 64 plus a fifth of the height above 128 (188 gives 76);
      // from 256 up it is two fifths (320 gives 128).
      if (this.screenHeight < 256) {
         this.trackHeight = (this.screenHeight - 128) / 5 + 64;
      } else {
         this.trackHeight = this.screenHeight * 2 / 5;
      }

      // Leaves at most 248 pixels above the track on tall screens, e.g. 500 would give 200 but
      // becomes 252.
      if (248 + this.trackHeight < this.screenHeight) {
         this.trackHeight = this.screenHeight - 248;
      }

      // The track-height option then removes 10 percent per step, e.g. option 2 turns 76 into 76 -
      // 15 = 61.
      this.trackHeight -= this.trackHeight * this.prefsBlock[8] * 10 / 100;
   }

   /**
    * A short string or a non-hex character returns defaultValue, so "10" yields 0 for indexes 2
    * and 3.
    */
   private static byte parseHexNibble(String text, int index, byte defaultValue) {
      try {
         defaultValue = (byte)Integer.parseInt(text.substring(index, index + 1), 16);
      } catch (Exception e) {
      }

      return defaultValue;
   }

   /**
    * Restores preference bytes 1 to 3 and 5 to 8 when forced or when the checksum does not match;
    * byte 4, the language, is kept. The four hex digits of Render-Defaults set bytes 5 to 8, so
    * the built-in "1000" gives renderer 1 and 0 for the rest.
    */
   private void loadRenderDefaults(boolean force) {
      if (force | this.prefsBlock[0] != checksum(this.prefsBlock)) {
         try {
            String defaults;
            if ((defaults = this.getSetting("Render-Defaults")) == null) {
               defaults = "1000";
            }

            // Defaults are difficulty 1, both sound bits clear and vibration option 0.
            this.prefsBlock[1] = 1;
            this.prefsBlock[2] = 0;
            this.prefsBlock[3] = 0;
            this.prefsBlock[5] = parseHexNibble(defaults, 0, (byte)0);
            this.prefsBlock[6] = parseHexNibble(defaults, 1, (byte)0);
            this.prefsBlock[7] = parseHexNibble(defaults, 2, (byte)0);
            this.prefsBlock[8] = parseHexNibble(defaults, 3, (byte)0);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Called after the race data loads and after each option change, so changes apply without a
    * restart. Bits 0 and 1 of byte 2 become the two setOptions flags, so the sound menu's ids 0
    * and 3 clear or set both.
    */
   private void applySettings() {
      if (this.soundPlayer != null) {
         this.soundPlayer.setOptions((this.prefsBlock[2] & 1) != 0, (this.prefsBlock[2] & 2) != 0);
      }

      if (this.engine != null) {
         // The first range argument halves per difficulty step (262144, 131072, 65536) while the
         // second goes 8, 6, 4; other values leave the range unchanged.
         switch(this.prefsBlock[1]) {
         case 0:
            this.engine.setRange(262144, 8);
            break;
         case 1:
            this.engine.setRange(131072, 6);
            break;
         case 2:
            this.engine.setRange(65536, 4);
            break;
         default:
            break;
         }
      }

      // Vibration on impact needs device support and option 1.
      this.vibrateOnHit = this.vibrateEnabled && this.prefsBlock[3] == 1;
   }

   /**
    * Returns null, without trying fallbackPath, when the play area is smaller than minWidth x
    * minHeight; fallbackPath is used only when loading path throws. A 128x160 area therefore skips
    * the medium font and loadFrontend retries with the small one as main path.
    */
   private BitmapFont loadFont(int minWidth, int minHeight, String path, String fallbackPath) throws IOException {
      BitmapFont font = null;

      try {
         if (this.screenWidth >= minWidth && this.screenHeight >= minHeight) {
            font = new BitmapFont(path);
         }
      } catch (Exception e) {
         if (fallbackPath != null) {
            font = new BitmapFont(fallbackPath);
         }
      }

      return font;
   }

   /**
    * Builds every frontend object sized from the play area, so sizeChanged must have run first.
    * frontend.dat is read strictly in order: three flags, two label characters, layer margin,
    * unlock threshold, music flag, tiles, tile image, layer format, then map and layer data.
    */
   private void loadFrontend() throws IOException {
      this.screen = new Scene(this.screenWidth, this.screenHeight, 18);
      this.fontMedium = this.loadFont(132, 164, "/font-m.bmf", "/font-s.bmf");
      if (this.fontMedium == null) {
         this.fontMedium = this.loadFont(0, 0, "/font-s.bmf", "/font-m.bmf");
      }

      this.fontIcons = this.loadFont(164, 164, "/icons-m.bmf", "/icons-s.bmf");
      if (this.fontIcons == null) {
         this.fontIcons = this.loadFont(0, 0, "/icons-s.bmf", "/icons-m.bmf");
      }

      this.fontCommon = new BitmapFont("/common.bmf");
      this.lineHeight = this.fontMedium.lineHeight;
      this.iconHeight = this.fontIcons.lineHeight;
      // One medium-font line is kept off the menu area; menuTop is its middle.
      this.menuAreaHeight = this.screenHeight - this.lineHeight;
      this.menuTop = this.menuAreaHeight / 2;

      // Four drop sprites, then pool B in the icon font and pool A in the medium font, each as
      // wide as the screen.
      for(int i = 0; i < 4; ++i) {
         this.spriteSlots[i] = new Sprite2(this.fontIcons, 1);
      }

      for(int i = 0; i < 8; ++i) {
         this.spritePoolB[i] = Sprite2.create(this.fontIcons, this.screenWidth);
      }

      for(int i = 0; i < 8; ++i) {
         this.spritePoolA[i] = Sprite2.create(this.fontMedium, this.screenWidth);
      }

      // menuMain holds up to 8 items and menuOptions up to 16; both share one set of styles so
      // they animate together.
      this.menuMain = new ScrollableTextMenu(this.fontMedium, 8, this.screenWidth, this.centerY - this.fontMedium.ascent, false, 0);
      this.menuMain.setAnimations(this.defaultStyle, this.selectedStyle, this.focusStyle);
      this.menuOptions = new ScrollableTextMenu(this.fontMedium, 16, this.screenWidth, this.screenHeight - this.lineHeight * 2, false, 0);
      this.menuOptions.setAnimations(this.defaultStyle, this.selectedStyle, this.focusStyle);
      // The car-selection grid; showMainMenu tags its cells 8 to 11.
      this.slider = GridMenu.create(this.fontIcons, 4, 3, 'y', this.screenWidth - 32, this.centerY - 8);
      this.slider.setListeners(new ScrollAnimation(2, 1, 1), this.focusStyle);
      this.textBoxA = new TextPager(this.fontMedium, 96, this.screenWidth - this.screenWidth / 7, this.menuAreaHeight - 16, false, -1);
      this.textBoxA.callback = this.focusStyle;
      this.textBoxB = new TextPager(this.fontMedium, 8, this.screenWidth - this.screenWidth / 7, this.menuAreaHeight - 16, false, -1);
      this.textBoxB.callback = this.focusStyle;
      // 0 and 16777215 (0xFFFFFF) are black and white RGB.
      this.darkBackdrop = new Backdrop(0, this.screenWidth, this.screenHeight);
      this.lightBackdrop = new Backdrop(16777215, this.screenWidth, this.screenHeight);
      // Corner sprites: in pointerReleased the bottom-left one acts as the left soft key and the
      // bottom-right ones as the right soft key.
      this.backButton = (new Sprite2(this.fontMedium, 1)).setChar('\u2406');
      this.backButton.setPosition(2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
      this.nextButton = (new Sprite2(this.fontMedium, 1)).setChar('\u2415');
      this.nextButton.setPosition(this.screenWidth - 2, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
      this.helpButton = (new Sprite2(this.fontMedium, 1)).setChar('\u2416');
      this.helpButton.setPosition(this.screenWidth, this.screenHeight + 1, Graphics.BASELINE | Graphics.RIGHT);
      this.menuButton = (new Sprite2(this.fontMedium, 1)).setChar('\u2400').setAnimation(this.dimStyle);
      this.menuButton.setPosition(this.centerX, this.threeQuarterY, Graphics.BASELINE | Graphics.HCENTER);
      this.playButton = (new Sprite2(this.fontIcons, 1)).setChar('[').setAnimation(this.highlightStyle);
      this.playButton.setPosition(this.centerX, this.threeQuarterY, Graphics.BOTTOM | Graphics.HCENTER);
      // A previous stream is closed before opening a new one.
      if (this.frontendStream != null) {
         try {
            this.frontendStream.close();
         } catch (Exception e) {
         }
      }

      this.frontendStream = new DataInputStream(this.getClass().getResourceAsStream("/frontend.dat"));
      this.roundMode = this.frontendStream.readBoolean();
      this.introFirst = this.frontendStream.readBoolean();
      this.labelsAnimated = this.frontendStream.readBoolean();
      this.leftLabelChar = this.frontendStream.readChar();
      this.rightLabelChar = this.frontendStream.readChar();
      byte layerMargin = this.frontendStream.readByte();
      // The threshold must be read before the unlock check below, which compares saved cup totals
      // for all three difficulties against it.
      this.unlockThreshold = this.frontendStream.readShort();

      for(int i = 0; i < 3; ++i) {
         this.updateUnlocks(i);
      }

      this.musicPerTrack = this.frontendStream.readBoolean();
      TileDef[] tiles = TileDef.readArray(this.frontendStream, false);
      Image tileImage = GameCanvas.readImage(this.frontendStream);
      byte layerFormat = this.frontendStream.readByte();
      // Map variant 2 and 3 select the two alternative layer classes, any other value the default
      // TileMap.
      switch(this.prefsBlock[6]) {
      case 2:
         this.map = new TileMapLayer(8, 8, this.screenWidth, this.screenHeight, tileImage, tiles, null, 0);
         break;
      case 3:
         this.map = new GridLayer(8, 8, this.screenWidth, this.screenHeight, tileImage, tiles, null);
         break;
      default:
         this.map = new TileMap(8, 8, this.screenWidth, this.screenHeight, tileImage, tiles, false, null, false);
         break;
      }

      // Side columns A and B, title strip C and strip D share the tiles and take the map as their
      // last argument.
      this.layerA = new TileMapLayer(2, 2, 16, this.screenHeight, tileImage, tiles, this.map, 0);
      this.layerB = new TileMapLayer(2, 2, 16, this.screenHeight, tileImage, tiles, this.map, 0);
      this.layerC = new TileMapLayer(1, 1, this.screenWidth, 8, tileImage, tiles, this.map, 0);
      // Format 4 reuses strip C as strip D and reads no data for it; formats above 4 build a
      // separate strip inset by layerMargin on each side and load it.
      if (layerFormat == 4) {
         this.layerD = this.layerC;
      } else {
         this.layerD = new TileMapLayer(2, 2, this.screenWidth - layerMargin * 2, 16, tileImage, tiles, this.map, 0);
      }

      // Load calls must follow the file order: map, A, B, C, then D only for formats above 4.
      this.map.load(this.frontendStream);
      this.layerA.load(this.frontendStream);
      this.layerB.load(this.frontendStream);
      this.layerC.load(this.frontendStream);
      if (layerFormat > 4) {
         this.layerD.load(this.frontendStream);
      }

      this.frontendStream.close();
      // A hugs the left edge, B the right, C ends one line below the top and D half a line lower.
      this.layerA.setPosition(0, 0, Graphics.TOP | Graphics.LEFT);
      this.layerB.setPosition(this.screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
      this.layerC.setPosition(0, this.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
      if (layerFormat > 4) {
         this.layerD.setPosition(layerMargin, this.lineHeight + this.lineHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
      }

      this.titleIcon = (new Sprite2(this.fontCommon, 1)).setChar('3');
      this.titleIcon.setPosition(this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
      this.arrowSprite = (new Sprite2(this.fontCommon, 1)).setChar(':');
      this.textWriter = new DateTimeField(this.fontMedium, this.fontCommon, this.screenWidth, this.screenHeight);
      this.headerSprite = new Sprite2(this.fontCommon, 2);
      this.headerSprite.setAnimation(this.defaultStyle);

      for(int i = 0; i < 4; ++i) {
         this.lapTexts[i] = this.textWriter.formatDigits(null, 3, 65296);
         if (i < 3) {
            this.lapTexts[i][0] = '\uff2c';
            this.lapTexts[i][1] = (char)(65326 + i);
         } else {
            this.lapTexts[3][0] = '\uff1d';
            this.lapTexts[3][1] = '\u2002';
         }

         this.lapTexts[i][2] = ' ';
      }

      // Record line layout: 0 place marker, 1 space, time digits from 2, 10 space, 11 trial
      // marker; showTrackRecord fills the varying parts.
      this.statusChars[0] = '\u2003';
      this.statusChars[1] = ' ';
      this.statusChars[10] = ' ';
      this.statusChars[11] = '\u2003';
      this.textWriter.formatDigits(this.statusChars, 2, 65296);
      // scoreChars and rankChars keep fixed prefixes; formatTwoDigits fills their last two cells.
      this.scoreChars[0] = '\uff4b';
      this.scoreChars[1] = ' ';
      this.rankChars[0] = '\uff1d';
      this.rankChars[1] = '\u2002';
      this.rankChars[2] = ' ';

      // trackChars holds three groups starting at 0, 3 and 6 with separators at 2 and 5; state 37
      // writes the three race places at 1, 4 and 7.
      for(int i = 0; i < 3; ++i) {
         this.trackChars[i * 3] = '\u2007';
         if (i < 2) {
            this.trackChars[i * 3 + 2] = '\u2002';
         }
      }

      // connectionChars reads as count, separator at 3, maximum: digits at 1-2 and 4-5.
      this.connectionChars[0] = '\uff37';
      this.connectionChars[3] = '\uff0f';
      // vibrate(0) serves as a support probe unless Disable-Vibrate is set; Test-Menu adds the
      // extra options item and Use-Thumbwheel rotates steering keys and drag directions.
      this.vibrateEnabled = this.getIntSetting("Disable-Vibrate", 0) == 0 && this.vibrate(0);
      this.testMenu = this.getIntSetting("Test-Menu", 0) == 1;
      this.thumbwheel = this.getIntSetting("Use-Thumbwheel", 0) == 1;
   }

   /**
    * ksb.dat starts with two bytes that must both be 10, then ten 10-byte car rows, and the rest
    * goes to the renderer chosen by byte 5 of prefsBlock. A wrong header throws IOException, which
    * run() turns into error state 1.
    */
   private void loadKsb() throws IOException {
      if (this.ksbStream != null) {
         try {
            this.ksbStream.close();
         } catch (Exception e) {
         }
      }

      this.ksbStream = new DataInputStream(this.getClass().getResourceAsStream("/ksb.dat"));
      if (this.ksbStream.readByte() == 10 && this.ksbStream.readByte() == 10) {
         for(int i = 0; i < 10; ++i) {
            this.ksbStream.readFully(this.carParams[i]);
         }

         // 0 builds GameEngine, 1 and 2 LevelFactory (2 sets its flag), 3 to 6 MazeRenderer with
         // mode 0 to 3; state 21 offers 3 to 6 only when the 3D API exists.
         switch(this.prefsBlock[5]) {
         case 0:
            this.game = new GameEngine(this.screenWidth, this.screenHeight, this.prefsBlock[6], this.ksbStream, true);
            break;
         case 1:
         case 2:
            this.game = new LevelFactory(this.screenWidth, this.screenHeight, this.trackHeight, this.prefsBlock[5] == 2, this.prefsBlock[6], this.ksbStream, true);
            break;
         case 3:
         case 4:
         case 5:
         case 6:
            this.game = new MazeRenderer(this.screenWidth, this.screenHeight, this.prefsBlock[5] - 3, this.prefsBlock[6], this.ksbStream, true);
            break;
         default:
            break;
         }

         // The renderer received the stream, so the field is just dropped; RaceController then
         // wraps renderer, HUD and car parameters.
         this.ksbStream = null;
         this.engine = new RaceController(this.game, this.textWriter, this.carParams);
      } else {
         throw new IOException();
      }
   }

   /**
    * Empties the scene, both sub-scenes, every menu and text box, and returns all taken pool
    * sprites with text and animation cleared. Builders call it first and then take sprites from
    * index 0 again.
    */
   private void resetScreen() {
      this.screen.clear();
      this.spriteTableA.clear();
      this.spriteTableB.clear();

      for(int i = 0; i < this.spritePoolACount; ++i) {
         this.spritePoolA[i].clear();
         this.spritePoolA[i].setAnimation(null);
      }

      this.spritePoolACount = 0;

      for(int i = 0; i < this.spritePoolBCount; ++i) {
         this.spritePoolB[i].clear();
         this.spritePoolB[i].setAnimation(null);
      }

      this.spritePoolBCount = 0;
      this.menuMain.clear();
      this.menuOptions.clear();
      this.slider.clear();
      this.textBoxA.clear();
      this.textBoxB.clear();
      this.slotsActive = false;
   }

   /**
    * Scrolls the map up one pixel and the title strip left one pixel, redraws the side columns and
    * steps three shared styles; states that skip this (and skip pollKeys with animate) freeze
    * those animations.
    */
   private void updateSlots() {
      if (this.map != null) {
         this.map.move(0, -1);
         this.map.refresh();
         this.layerA.refresh();
         this.layerB.refresh();
         this.layerC.move(-1, 0);
      }

      this.highlightStyle.update();
      this.accentStyle.update();
      this.dimStyle.update();
      if (this.slotsActive) {
         for(int i = 0; i < 4; ++i) {
            // A drop moves left by its speed and respawns past -32; in round mode it also falls at
            // half speed and respawns below the screen, e.g. speed 6 moves 6 left and 3 down per
            // tick.
            if ((this.spriteSlots[i].posX -= this.slotSpeeds[i]) < -32) {
               this.spawnDrop(i);
            } else if (this.roundMode && (this.spriteSlots[i].posY += this.slotSpeeds[i] / 2) > this.screenHeight + 32) {
               this.spawnDrop(i);
            }
         }
      }

   }

   /**
    * Turns on drop movement in updateSlots and adds all four drops with fresh positions.
    */
   private void startIntro() {
      this.slotsActive = true;

      for(int i = 0; i < 4; ++i) {
         this.screen.add(this.spawnDrop(i));
      }

   }

   /**
    * Reuses the slot's sprite with the next character counted from 'K', a start right of the
    * screen and speed 4 plus a random part. Rows follow the slot: slot 2 on a 188-pixel screen
    * starts at 47 * 2 + 16 = 110 plus a random offset.
    */
   private Sprite2 spawnDrop(int slot) {
      Sprite2 sprite;
      (sprite = this.spriteSlots[slot]).setChar((char)('K' + this.slotIndex));
      sprite.posX = this.screenWidth + FixedMath.randomFixed(32);
      sprite.posY = this.screenHeight / 4 * slot + FixedMath.randomFixed(32) + 16;
      if (this.roundMode) {
         // Round mode starts drops higher, since they also fall.
         sprite.posY -= this.screenWidth / 4;
      }

      this.slotSpeeds[slot] = 4 + FixedMath.randomFixed(4);
      ++this.slotIndex;
      // The index wraps at 10 when randomFixed(4) returns 0 and at 8 otherwise, so 'S' and 'T'
      // appear only now and then.
      if (this.slotIndex >= (FixedMath.randomFixed(4) == 0 ? 10 : 8)) {
         this.slotIndex = 0;
      }

      return sprite;
   }

   // Title text flanked by the two label characters; sprites come from pool A.
   private void drawLabel(char[] text, int y) {
      // Takes three pool-A sprites; the title is measured first so each flank character sits 4
      // pixels beyond its end, e.g. a 60-pixel title at centerX 88 puts the flanks at 54 and 122.
      SizedDrawable title = (this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(text).setPosition(this.centerX, y, Graphics.TOP | Graphics.HCENTER);
      int titleWidth = title.getWidth();
      this.screen.add((this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setChar(this.leftLabelChar).setAnimation(this.labelsAnimated ? this.highlightStyle : null).setPosition(this.centerX - titleWidth / 2 - 4, y, Graphics.TOP | Graphics.HCENTER));
      this.screen.add((this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setChar(this.rightLabelChar).setAnimation(this.labelsAnimated ? this.highlightStyle : null).setPosition(this.centerX + titleWidth / 2 + 4, y, Graphics.TOP | Graphics.HCENTER));
      this.screen.add(title);
   }

   /**
    * Draws the splash text until loadFrontend creates the scene, otherwise the scene at the
    * play-area offset, then blacks out any border around a centred area.
    */
   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, this.width, this.height);
      if (this.screen == null) {
         graphics.setColor(0);
         graphics.fillRect(this.offsetX, this.offsetY, this.screenWidth, this.screenHeight);
         graphics.setColor(16777215);

         for(int i = 0; i < this.splashLines.length; ++i) {
            graphics.drawString(this.splashLines[i], this.splashX, this.splashY + i * this.lineHeightFont, Graphics.TOP | Graphics.HCENTER);
         }
      } else {
         this.screen.paint(graphics, this.offsetX, this.offsetY);
      }

      if (this.offsetX != 0 || this.offsetY != 0) {
         graphics.setColor(0);
         if (this.offsetX != 0) {
            graphics.fillRect(0, this.offsetY, this.offsetX, this.screenHeight);
            graphics.fillRect(this.rightPanelX, this.offsetY, this.rightPanelWidth, this.screenHeight);
         }

         if (this.offsetY != 0) {
            graphics.fillRect(0, 0, this.width, this.offsetY);
            graphics.fillRect(0, this.bottomPanelY, this.width, this.bottomPanelHeight);
         }
      }

   }

   /**
    * Drops select, back and all held keys so one press is not handled again by the next state.
    */
   private void clearKeys() {
      this.selectPressed = false;
      this.backPressed = false;
      this.keyState.clear();
   }

   /**
    * Soft keys, matched with either sign, set the select or back flag directly; any other key is
    * stored in keyState under its game action, which is 0 when getGameAction rejects the code.
    */
   private void handleKey(int keyCode, boolean pressed) {
      if (keyCode != this.leftSoftKeyCode && keyCode != this.leftKeyAlias) {
         if (keyCode != this.rightSoftKeyCode && keyCode != this.rightKeyAlias) {
            int action = 0;

            try {
               action = this.getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }

            this.keyState.setKey(action, keyCode, pressed);
         } else {
            this.backPressed = pressed;
         }
      } else {
         this.selectPressed = pressed;
      }

   }

   protected final void KEYPRESSED(int keyCode) {
      this.handleKey(keyCode, true);
   }

   protected final void KEYRELEASED(int keyCode) {
      this.handleKey(keyCode, false);
   }

   /**
    * Hit-tests only inside the play area, but always stores the start point in 16.16 fixed point
    * for the drag logic.
    */
   protected final void pointerPressed(int x, int y) {
      int localX = x - this.offsetX;
      int localY = y - this.offsetY;
      if (this.screen != null && localX >= 0 && localY >= 0 && localX < this.screenWidth && localY < this.screenHeight) {
         this.screen.hitTest(localX, localY, true);
      }

      this.pointerStart.set(localX << 16, localY << 16);
   }

   /**
    * A drag over a menu or grid counts as a fresh press for that widget; elsewhere the vector from
    * the press point sets direction flags in keyState with key code 0.
    */
   protected final void pointerDragged(int x, int y) {
      int localX = x - this.offsetX;
      int localY = y - this.offsetY;
      SizedDrawable target;
      if (this.screen != null && !((target = this.screen.hitTest(localX, localY, false)) instanceof ScrollableTextMenu) && !(target instanceof GridMenu)) {
         this.dragDelta.copyFrom(this.pointerStart);
         this.dragDelta.subtract(localX << 16, localY << 16);
         // Within the dead zone (squared length, fraction dropped, at most 4) all four directions
         // are released.
         if (this.dragDelta.lengthSquared() >> 16 > 4) {
            int direction;
            // direction is the angle divided by 32, truncated toward zero: 1 and 2 press LEFT, -1
            // and -2 press RIGHT, 0 presses UP and 3 or more either way press DOWN, with axes
            // swapped for thumbwheel; each branch leaves the other pair untouched.
            if ((direction = this.dragDelta.angle() / 32) > 0 && direction < 3) {
               this.keyState.setKey(this.thumbwheel ? Canvas.UP : Canvas.LEFT, 0, true);
               this.keyState.setKey(this.thumbwheel ? Canvas.DOWN : Canvas.RIGHT, 0, false);
            } else if (direction < 0 && direction > -3) {
               this.keyState.setKey(this.thumbwheel ? Canvas.UP : Canvas.LEFT, 0, false);
               this.keyState.setKey(this.thumbwheel ? Canvas.DOWN : Canvas.RIGHT, 0, true);
            }

            if (direction == 0) {
               this.keyState.setKey(this.thumbwheel ? Canvas.LEFT : Canvas.UP, 0, true);
               this.keyState.setKey(this.thumbwheel ? Canvas.RIGHT : Canvas.DOWN, 0, false);
            } else if (direction <= -3 || direction >= 3) {
               this.keyState.setKey(this.thumbwheel ? Canvas.LEFT : Canvas.UP, 0, false);
               this.keyState.setKey(this.thumbwheel ? Canvas.RIGHT : Canvas.DOWN, 0, true);
            }
         } else {
            this.keyState.setKey(Canvas.LEFT, 0, false);
            this.keyState.setKey(Canvas.RIGHT, 0, false);
            this.keyState.setKey(Canvas.UP, 0, false);
            this.keyState.setKey(Canvas.DOWN, 0, false);
         }
      } else {
         this.pointerPressed(x, y);
      }

   }

   /**
    * Taps act on release: the bottom-left sprite sets select, the right-corner sprites set back,
    * and releasing over a menu or the car grid selects its item. All drag directions are released
    * afterwards.
    */
   protected final void pointerReleased(int x, int y) {
      int localX = x - this.offsetX;
      int localY = y - this.offsetY;
      if (this.screen != null && localX >= 0 && localY >= 0 && localX < this.screenWidth && localY < this.screenHeight) {
         SizedDrawable target;
         if ((target = this.screen.hitTest(localX, localY, false)) == this.backButton) {
            this.selectPressed = true;
         } else if (target == this.nextButton || target == this.helpButton) {
            this.backPressed = true;
         }

         if (target == this.menuMain || target == this.menuOptions || target == this.slider) {
            this.selectPressed = true;
         }
      }

      this.keyState.setKey(Canvas.LEFT, 0, false);
      this.keyState.setKey(Canvas.RIGHT, 0, false);
      this.keyState.setKey(Canvas.UP, 0, false);
      this.keyState.setKey(Canvas.DOWN, 0, false);
   }

   /**
    * Common screen skeleton: background, optional title strip, side columns, optional drops and
    * title label, then corner sprites. The map keeps its scroll position if it was already on
    * screen and is reset only when it returns after a screen without it, such as a race.
    */
   private void showScreen(char[] title, boolean intro, boolean withBack, boolean withNext) {
      boolean mapWasHidden = !this.screen.contains(this.map, false);
      this.resetScreen();
      if (this.map != null) {
         this.screen.add(this.map);
         if (mapWasHidden) {
            this.map.reset();
         }
      } else {
         this.screen.add(this.darkBackdrop);
      }

      if (title != null) {
         this.screen.add(this.layerC);
      }

      // introFirst decides whether the drops are added before or after the side columns.
      if (!this.introFirst && intro) {
         this.startIntro();
      }

      this.screen.add(this.layerA);
      this.screen.add(this.layerB);
      if (this.introFirst && intro) {
         this.startIntro();
      }

      if (title != null) {
         this.drawLabel(title, 0);
      }

      if (withBack) {
         this.screen.add(this.backButton);
      }

      if (withNext) {
         this.screen.add(this.nextButton);
      }

   }

   /**
    * Builds the car-selection screen: a sub-scene with car name, three stat bars and car icon
    * above the car grid. It takes four pool-A and one pool-B sprite after the three showScreen
    * used for the title.
    */
   private void showMainMenu() {
      this.showScreen(this.strings.getString(15), false, true, true);
      this.labelA = this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null;
      this.statSprites[0] = (this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(statBarsA);
      this.statSprites[1] = (this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(statBarsB);
      this.statSprites[2] = (this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(statBarsC);
      this.labelB = (this.spritePoolBCount < 8 ? this.spritePoolB[this.spritePoolBCount++] : null).setChar('K');
      // Width is the full bar text plus the icon plus one icon-font space, measured before
      // updateCarLabel shortens the bars.
      this.labelWidth = this.statSprites[0].cursorX + this.labelB.cursorX + this.fontIcons.charWidth(' ');
      // One name line plus three bar rows spaced lineHeight - 3 apart, e.g. lineHeight 14 gives 3
      // * 11 + 14 = 47.
      this.labelY = 3 * (this.lineHeight - 3) + this.lineHeight;
      this.spriteTableA.setSize(this.labelWidth, this.labelY);
      this.spriteTableA.add(this.labelA);

      for(int i = 0; i < 3; ++i) {
         this.spriteTableA.add(this.statSprites[i].setPosition(0, this.labelY - i * (this.lineHeight - 3), Graphics.BOTTOM | Graphics.LEFT));
      }

      this.spriteTableA.add(this.labelB.setPosition(this.labelWidth, (this.labelY + this.lineHeight) / 2, Graphics.VCENTER | Graphics.RIGHT));
      this.spriteTableA.setPosition(this.centerX, this.menuAreaHeight / 4 - this.fontMedium.ascent, Graphics.VCENTER | Graphics.HCENTER);
      this.screen.add(this.spriteTableA);
      this.slider.setText(this.strings.getString(16));
      // Case 8 has no break and also runs case 9: with 8 cars unlocked cells 9 and 10 show '?',
      // with 9 only cell 10, with 10 neither.
      switch(this.maxUnlocked) {
      case 8:
         this.slider.setCell(9, '?', 8);
      case 9:
         this.slider.setCell(10, '?', 9);
         break;
      default:
         break;
      }

      // Cells 9 and 10 carry cars 8 and 9 and cells 8 and 11 are tagged -1; run() reads the tag
      // under the cursor as the chosen car.
      this.slider.setTag(8, -1).setTag(9, 8).setTag(10, 9).setTag(11, -1);
      this.slider.setPosition(this.centerX, this.centerY + 4, Graphics.TOP | Graphics.HCENTER);
      this.slider.reset();
      // The label sprites must exist before updateCarLabel, and the cursor returns to the
      // previously chosen car.
      this.updateCarLabel(this.selectedIndex);
      this.slider.selectTag(this.selectedIndex).scrollIntoView();
      this.screen.add(this.slider);
   }

   /**
    * The race screen shows only the renderer; showScoreMenu adds the HUD.
    */
   private void showGameScreen() {
      this.resetScreen();
      this.screen.add(this.game);
   }

   /**
    * Titled screen with the drop intro and a text page a quarter down; the optional blinking menu
    * sprite sits at three-quarter height.
    */
   private void showTitledMenu(int titleId, int textId, boolean withBack, boolean withNext, boolean withMenuButton) {
      this.showScreen(this.strings.getString(titleId), true, withBack, withNext);
      this.textBoxA.append(this.strings.getString(textId));
      this.textBoxA.setPosition(this.centerX, this.quarterY, Graphics.BASELINE | Graphics.HCENTER);
      this.textBoxA.reset();
      this.screen.add(this.textBoxA);
      if (withMenuButton) {
         this.screen.add(this.menuButton);
      }

   }

   /**
    * Centres menuOptions and, when selectedId is not negative, preselects the item with that id,
    * so option screens open on the stored value.
    */
   private void showOptionsMenu(int selectedId) {
      this.menuOptions.setPosition(this.centerX, this.centerY + this.lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
      this.menuOptions.reset();
      if (selectedId >= 0) {
         this.menuOptions.selectById(selectedId);
      }

      this.screen.add(this.menuOptions);
   }

   /**
    * titleIcon also shows the countdown digits; callers add and remove it.
    */
   private void showLabel(char c, ItemRenderer style) {
      this.titleIcon.setChar(c).setAnimation(style).setPosition(this.centerX, this.centerY, Graphics.VCENTER | Graphics.HCENTER);
   }

   /**
    * Places 0 to 2 get their own marker character; any other value, including -1 for no place,
    * gets the blank filler.
    */
   private static void setStatusDigit(char[] chars, int index, int place) {
      switch(place) {
      case 0:
         chars[index] = '\u00b9';
         return;
      case 1:
         chars[index] = '\u00b2';
         return;
      case 2:
         chars[index] = '\u00b3';
         return;
      default:
         chars[index] = '\u2003';
         return;
      }
   }

   /**
    * Fills a result row: position character at 0, car character at 2, place marker at 4 when
    * showPlace is set, time from 6. Positions and cars are added to fixed base codes, so
    * consecutive values give consecutive characters.
    */
   private char[] formatStatus(char[] chars, int position, int car, boolean showPlace, int time) {
      chars[0] = (char)(8321 + position);
      chars[2] = (char)(65313 + car);
      setStatusDigit(chars, 4, showPlace ? position : -1);
      this.textWriter.formatTime(chars, 6, time, 65296);
      // The separators at 8 and 11 are written after formatTime, so they replace whatever it put
      // there.
      chars[11] = '\uff1a';
      chars[8] = '\uff1a';
      return chars;
   }

   /**
    * Same prefix as formatStatus, then the total as two digits at 9-10 and an optional one-digit
    * bonus at 12-13, e.g. score 23 with bonus 6 ends in 23, a plus sign and 6; bonus 0 blanks both
    * cells.
    */
   private char[] formatResult(char[] chars, int position, int car, boolean showPlace, int score, int bonus) {
      chars[0] = (char)(8321 + position);
      chars[2] = (char)(65313 + car);
      setStatusDigit(chars, 4, showPlace ? position : -1);
      chars[7] = '\u2002';
      chars[6] = '\u2002';
      chars[11] = '\u2009';
      chars[8] = '\u2009';
      formatTwoDigits(chars, 9, score);
      if (bonus > 0) {
         chars[12] = '\uff0b';
         chars[13] = (char)(65296 + bonus % 10);
      } else {
         chars[12] = '\u2002';
         chars[13] = '\u2002';
      }

      return chars;
   }

   /**
    * Writes only the last two decimal digits, each added to base 65296, e.g. 7 gives 0 then 7 and
    * 123 gives 2 then 3.
    */
   private static char[] formatTwoDigits(char[] chars, int index, int value) {
      chars[index + 1] = (char)(65296 + value % 10);
      chars[index] = (char)(65296 + value / 10 % 10);
      return chars;
   }

   /**
    * Starts the engine race with the players table and activePlayer, resets the HUD for the
    * current track with its best lap, then adds the HUD.
    */
   private void showScore(boolean flickerOthers, int carCount, boolean withAi, boolean withRecord) throws IOException {
      this.engine.flickerOthers = flickerOthers;
      this.engine.startRace(carCount, this.players, this.activePlayer, 3, withAi, withRecord);
      this.textWriter.reset();
      this.textWriter.setRace(3, this.levelIndex, this.activePlayer);
      this.textWriter.setLowerValue(this.bestTimes[this.levelIndex]);
      this.showScoreMenu();
   }

   /**
    * menuMain gets items with ids 0 and 3, which state 30 reads to resume or quit, but it is only
    * added to the scene when pausing.
    */
   private void showScoreMenu() {
      this.screen.add(this.helpButton);
      this.screen.add(this.textWriter);
      // The countdown label appears only while the countdown is above -16, so resuming late in a
      // race does not show it.
      if (this.countdown > -16) {
         this.showLabel('3', null);
         this.screen.add(this.titleIcon);
      }

      this.menuMain.addItem(this.strings.getString(89), 0);
      this.menuMain.addItem(this.strings.getString(92), 3);
      this.menuMain.setPosition(this.centerX, this.centerY, Graphics.BASELINE | Graphics.HCENTER);
      this.menuMain.reset();
   }

   /**
    * Place is stored 1-based, so 0 becomes -1 and shows the blank marker; the arrow animates only
    * when a best lap exists.
    */
   private void showTrackRecord(int track) {
      setStatusDigit(this.statusChars, 0, this.bestPlaces[this.prefsBlock[1]][track] - 1);
      this.statusChars[11] = this.trialsDone[track] ? '\uff4c' : '\u2003';
      this.lineSprite.setText(this.textWriter.formatTime(this.statusChars, 2, this.bestTimes[track], 65296));
      this.arrowSprite.setAnimation(this.bestTimes[track] > 0 ? this.accentStyle : null);
   }

   /**
    * Uses the current difficulty's row and shows -1, never finished, as 0.
    */
   private void showBestRow(int cup) {
      int best;
      if ((best = this.bestCupScores[this.prefsBlock[1]][cup]) < 0) {
         best = 0;
      }

      this.scoreSprite.setText(formatTwoDigits(this.scoreChars, 2, best));
   }

   /**
    * Per-track music plays /<levelIndex>.mid, e.g. /4.mid on track 4; otherwise /0.mid loops for
    * every track.
    */
   private void playMusic() {
      if (this.soundPlayer != null) {
         if (this.musicPerTrack) {
            this.soundPlayer.play((new StringBuffer("/")).append(this.levelIndex).append(".mid").toString(), true);
         } else {
            this.soundPlayer.play("/0.mid", true);
         }
      }

   }

   /**
    * Builds the screen for state and starts its side effects; stateId changes only after the build
    * succeeds. Any exception records lastError and shows error state 1, which is not retried if
    * state 1 itself fails; states without a case only update stateId.
    */
   private void switchState(int state) {
      try {
         switch(state) {
         // Error screen: string 108 when memory ran out before the renderer or engine existed,
         // otherwise string 87 and the exception text after its last dot, e.g. java.io.IOException
         // becomes IOException.
         case 1:
            if (this.hasBluetooth) {
               this.bluetoothServer.stop();
               this.bluetoothHost.stop();
            }

            if (this.soundPlayer != null) {
               this.soundPlayer.stop(true);
            }

            this.showScreen(this.strings.getString(86), false, true, false);
            if (this.lastError instanceof OutOfMemoryError && (this.game == null || this.engine == null)) {
               this.textBoxA.append(this.strings.getString(108));
            } else {
               this.textBoxA.append(this.strings.getString(87));
               if (this.lastError != null) {
                  String message;
                  int dot;
                  if ((dot = (message = this.lastError.toString()).lastIndexOf('.')) > 0) {
                     message = message.substring(dot + 1);
                  }

                  this.textBoxA.append(message.toCharArray());
               }
            }

            this.textBoxA.setPosition(this.centerX, this.menuTop + this.lineHeight, Graphics.VCENTER | Graphics.HCENTER);
            this.textBoxA.reset();
            this.screen.add(this.textBoxA);
            break;
         case 3:
            if (this.soundPlayer != null) {
               this.soundPlayer.play("/d.mid", false);
            }
            break;
         // Splash screen; state 5 waits 1500 ms from splashStart.
         case 4:
            this.resetScreen();
            this.screen.add(this.lightBackdrop);
            this.screen.add((this.spritePoolBCount < 8 ? this.spritePoolB[this.spritePoolBCount++] : null).setText(this.strings.getString(0)).setPosition(this.centerX, this.centerY, Graphics.BASELINE | Graphics.HCENTER));
            this.splashStart = System.currentTimeMillis();
            break;
         // Main menu with ids 0 to 4, mapped in run() state 6; any network link is stopped.
         case 6:
            if (this.hasBluetooth) {
               this.bluetoothServer.stop();
               this.bluetoothHost.stop();
            }

            this.firstRun = false;
            this.showScreen(null, true, true, false);
            this.screen.add((this.spritePoolBCount < 8 ? this.spritePoolB[this.spritePoolBCount++] : null).setText(this.strings.getString(1)).setPosition(this.centerX, this.quarterY, Graphics.VCENTER | Graphics.HCENTER));
            this.menuMain.addItem(this.strings.getString(2), 0);
            this.menuMain.addItem(this.strings.getString(3), 1);
            this.menuMain.addItem(this.strings.getString(4), 2);
            this.menuMain.addItem(this.strings.getString(5), 3);
            this.menuMain.addItem(this.strings.getString(6), 4);
            this.menuMain.setPosition(this.centerX, this.centerY, Graphics.BASELINE | Graphics.HCENTER);
            this.menuMain.reset();
            this.screen.add(this.menuMain);
            if (this.soundPlayer != null) {
               this.soundPlayer.play("/a.mid", true);
            }
            break;
         // Mode menu; id 3 leads to the network lobby and exists only with Bluetooth, and local
         // races always use slot 0.
         case 7:
            this.showScreen(this.strings.getString(10), true, true, true);
            this.menuMain.addItem(this.strings.getString(11), 0);
            this.menuMain.addItem(this.strings.getString(12), 1);
            this.menuMain.addItem(this.strings.getString(13), 2);
            if (this.hasBluetooth) {
               this.menuMain.addItem(this.strings.getString(14), 3);
            }

            this.menuMain.setPosition(this.centerX, this.centerY, Graphics.BASELINE | Graphics.HCENTER);
            this.menuMain.reset();
            this.screen.add(this.menuMain);
            this.activePlayer = 0;
            break;
         case 8:
            this.showMainMenu();
            break;
         // Cup menu: run() reads the selected id as the cup number, and the fourth entry shows the
         // locked text unless hard mode is on.
         case 9:
            this.showScreen(this.strings.getString(28), true, true, true);

            for(int i = 0; i < 3; ++i) {
               this.menuMain.addItem(this.strings.getString(29 + i));
            }

            if (this.hardMode) {
               this.menuMain.addItem(this.strings.getString(32));
            } else {
               this.menuMain.addItem(this.strings.getString(27));
            }

            this.menuMain.setPosition(this.centerX, this.centerY, Graphics.BASELINE | Graphics.HCENTER);
            this.menuMain.reset();
            this.screen.add(this.menuMain);
            this.selectedCup = 0;
            this.levelIndex = 0;
            // The best cup score sits left of the next button only when unlocking is in use.
            if (this.unlockThreshold > 0) {
               this.scoreSprite = this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null;
               this.showBestRow(this.selectedCup);
               this.scoreSprite.setPosition(this.screenWidth - this.nextButton.cursorX - 6, this.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
               this.screen.add(this.scoreSprite);
            }
            break;
         // Track menu for the selected cup, with labels on top and the record line of the
         // highlighted track in the middle; run() updates that line as the cursor moves.
         case 10: {
            this.showScreen(this.strings.getString(33), true, true, true);
            this.labelA = (this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(this.strings.getString(29 + this.selectedCup));
            this.labelB = (this.spritePoolBCount < 8 ? this.spritePoolB[this.spritePoolBCount++] : null).setText(this.strings.getString(34 + this.selectedCup));

            for(int i = 0; i < 3; ++i) {
               this.menuMain.addItem(this.strings.getString(37 + i + this.selectedCup * 3));
            }

            this.labelWidth = this.labelB.cursorX;
            this.labelY = this.labelB.getFontHeight() + this.lineHeight;
            int tableY = this.menuAreaHeight / 4 - this.fontMedium.ascent;
            this.spriteTableA.setSize(this.labelWidth, this.labelY);
            this.spriteTableA.add(this.labelA.setPosition(this.labelWidth / 2, 0, Graphics.TOP | Graphics.HCENTER));
            this.spriteTableA.add(this.labelB.setPosition(this.labelWidth / 2, this.labelY, Graphics.BOTTOM | Graphics.HCENTER));
            this.spriteTableA.setPosition(this.centerX, tableY, Graphics.VCENTER | Graphics.HCENTER);
            this.screen.add(this.spriteTableA);
            this.lineSprite = this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null;
            this.showTrackRecord(this.levelIndex);
            this.spriteTableB.setSize(this.screenWidth, this.lineHeight * 2);
            this.spriteTableB.add(this.arrowSprite.setPosition(this.centerX, this.lineHeight, Graphics.BOTTOM | Graphics.HCENTER));
            this.spriteTableB.add(this.lineSprite.setPosition(this.centerX, this.lineHeight * 2, Graphics.BOTTOM | Graphics.HCENTER));
            this.spriteTableB.setPosition(this.centerX, this.menuTop + this.lineHeight, Graphics.VCENTER | Graphics.HCENTER);
            this.screen.add(this.spriteTableB);
            this.menuMain.setPosition(this.centerX, this.threeQuarterY, Graphics.BASELINE | Graphics.HCENTER);
            this.menuMain.reset();
            this.screen.add(this.menuMain);
            break;
         }
         // Option ids stay fixed even when items are hidden, so run() state 11 maps them the same
         // way on every device.
         case 11:
            this.showScreen(this.strings.getString(3), true, true, true);
            this.menuOptions.addItem(this.strings.getString(47), 0);
            if (this.soundPlayer != null) {
               this.menuOptions.addItem(this.strings.getString(48), 1);
            }

            if (this.vibrateEnabled) {
               this.menuOptions.addItem(this.strings.getString(49), 2);
            }

            if (this.languageCount > 1) {
               this.menuOptions.addItem(this.strings.getString(50), 3);
            }

            this.menuOptions.addItem(this.strings.getString(51), 4);
            this.menuOptions.addItem(this.strings.getString(52), 5);
            if (this.testMenu) {
               this.menuOptions.addItem(this.strings.getString(53), 6);
            }

            this.showOptionsMenu(-1);
            break;
         case 12:
            this.showScreen(this.strings.getString(4), false, true, false);
            this.textBoxA.append(this.strings.getString(78));
            this.textBoxA.setPosition(this.centerX, this.centerY + this.lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            this.textBoxA.reset();
            this.screen.add(this.textBoxA);
            break;
         // About screen; free heap after a gc is shown in kilobytes.
         case 13:
            this.showScreen(this.strings.getString(5), false, true, false);
            this.textBoxA.append(this.strings.getString(80));
            this.textBoxA.append(this.strings.getString(81));
            if (this.versionText != null) {
               this.textBoxA.append(this.versionText);
            }

            if (this.distributorText != null) {
               this.textBoxA.append(this.newlineChars);
               this.textBoxA.append(this.distributorText);
            }

            this.textBoxA.append(this.newlineChars);
            this.textBoxA.append(this.strings.getString(84));
            this.textBoxA.append(this.newlineChars);
            System.gc();
            this.textBoxA.append((new StringBuffer(32)).append(Runtime.getRuntime().freeMemory() / 1024L).append(this.strings.getString(85)).toString().toCharArray());
            this.textBoxA.setPosition(this.centerX, this.centerY + this.lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            this.textBoxA.reset();
            this.screen.add(this.textBoxA);
            break;
         case 14:
            this.showTitledMenu(6, 60, true, true, true);
            break;
         // Difficulty menu, ids 0 to 2, opened on the stored value.
         case 15:
            this.showScreen(this.strings.getString(47), true, true, true);

            for(int i = 0; i < 3; ++i) {
               this.menuOptions.addItem(this.strings.getString(54 + i), i);
            }

            this.showOptionsMenu(this.prefsBlock[1]);
            break;
         // Sound menu: id 0 clears and id 3 sets both sound bits.
         case 16:
            this.showScreen(this.strings.getString(48), true, true, true);
            this.menuOptions.addItem(this.strings.getString(57), 0);
            this.menuOptions.addItem(this.strings.getString(58), 3);
            this.showOptionsMenu(this.prefsBlock[2]);
            break;
         case 17:
            this.showScreen(this.strings.getString(49), true, true, true);
            this.menuOptions.addItem(this.strings.getString(57), 0);
            this.menuOptions.addItem(this.strings.getString(58), 1);
            this.showOptionsMenu(this.prefsBlock[3]);
            break;
         // Language menu; on first run the next button is removed and state 18 passes back state
         // 0, so a language must be chosen.
         case 18:
            this.showScreen(this.strings.getString(50), true, true, true);
            if (this.firstRun) {
               this.screen.remove(this.nextButton);
            }

            for(int i = 0; i < this.languageCount; ++i) {
               this.menuOptions.addItem(this.strings.getLanguageName(i));
            }

            this.showOptionsMenu(this.prefsBlock[4]);
            break;
         case 19:
            this.showTitledMenu(51, 60, true, true, true);
            break;
         // Render options menu; ids 0 to 4 lead to states 21 to 25.
         case 20:
            this.showScreen(this.strings.getString(52), true, true, true);
            this.menuOptions.addItem(this.strings.getString(63), 0);
            this.menuOptions.addItem(this.strings.getString(64), 1);
            this.menuOptions.addItem(this.strings.getString(65), 2);
            this.menuOptions.addItem(this.strings.getString(66), 3);
            this.menuOptions.addItem(this.strings.getString(67), 4);
            this.showOptionsMenu(-1);
            break;
         // Renderer menu: ids 0 to 2 always, 3 to 6 only with the 3D API, matching the
         // MazeRenderer cases in loadKsb.
         case 21:
            this.showScreen(this.strings.getString(63), true, true, true);
            this.menuOptions.addItem(this.strings.getString(68), 0);
            this.menuOptions.addItem(this.strings.getString(69), 1);
            this.menuOptions.addItem(this.strings.getString(70), 2);
            if (this.has3D) {
               this.menuOptions.addItem(this.strings.getString(71), 3);
               this.menuOptions.addItem(this.strings.getString(72), 4);
               this.menuOptions.addItem(this.strings.getString(106), 5);
               this.menuOptions.addItem(this.strings.getString(107), 6);
            }

            this.showOptionsMenu(this.prefsBlock[5]);
            break;
         case 22:
            this.showScreen(this.strings.getString(64), true, true, true);
            this.menuOptions.addItem(this.strings.getString(73), 0);
            this.menuOptions.addItem(this.strings.getString(74), 1);
            this.menuOptions.addItem(this.strings.getString(75), 2);
            this.menuOptions.addItem(this.strings.getString(76), 3);
            this.showOptionsMenu(this.prefsBlock[6]);
            break;
         case 23:
            this.showScreen(this.strings.getString(65), true, true, true);
            this.menuOptions.addItem(this.strings.getString(57));

            for(int i = 0; i < 9; ++i) {
               this.menuOptions.addItem(this.percentLabels[i]);
            }

            this.showOptionsMenu(this.prefsBlock[7]);
            break;
         case 24:
            this.showScreen(this.strings.getString(66), true, true, true);
            this.menuOptions.addItem(this.strings.getString(57));

            for(int i = 0; i < 9; ++i) {
               this.menuOptions.addItem(this.percentLabels[i]);
            }

            this.showOptionsMenu(this.prefsBlock[8]);
            break;
         case 25:
            this.showTitledMenu(67, 77, true, true, true);
            break;
         case 26:
            this.showTitledMenu(52, 59, true, false, false);
            break;
         // Single race: slot 0 gets the chosen car and resetAndAssign fills the entries from slot
         // 1.
         case 27:
            this.showGameScreen();
            this.resetRound();
            this.players[0].assign(this.selectedIndex, true, 7);
            ScoreEntry.resetAndAssign(this.players, 1, this.maxUnlocked, 8);
            this.showScore(false, 8, true, true);
            break;
         // Only the first race of a cup (levelIndex a multiple of 3) reassigns cars and clears
         // lastScore; later races keep cars and totals and just restore each playerSlots entry's
         // index to its position.
         case 28:
            this.showGameScreen();
            this.resetRound();
            if (this.levelIndex % 3 != 0) {
               for(int i = 0; i < 8; ++i) {
                  this.playerSlots[i].index = i;
               }
            } else {
               this.players[0].assign(this.selectedIndex, true, 7);
               ScoreEntry.resetAndAssign(this.players, 1, this.maxUnlocked, 8);
               this.lastScore = 0;
            }

            this.showScore(false, 8, true, true);
            break;
         // Trial: the player races alone unless a record exists, in which case slot 1 gets the
         // recorded car as ghost.
         case 29:
            this.showGameScreen();
            this.resetRound();
            this.players[0].assign(this.selectedIndex, true, -1);
            if (this.trialsDone[this.levelIndex]) {
               loadRecord((new StringBuffer("trial-")).append(this.levelIndex).toString(), this.recordBuffer);
               // A stored lap count of 0 marks the record as unusable and the trial flag is
               // cleared.
               if (this.recordBuffer[1] > 0) {
                  this.players[1].assign(this.recordBuffer[0], true, -1);
                  this.trialLog.readFrom(this.recordBuffer, 8);
               } else {
                  this.trialsDone[this.levelIndex] = false;
               }
            }

            // Recording and playback logs are rewound so both start at their first entry in the
            // same tick.
            this.showScore(this.trialsDone[this.levelIndex], this.trialsDone[this.levelIndex] ? 2 : 1, false, false);
            this.keyState.rewind();
            this.trialLog.rewind();
            break;
         case 30:
            this.menuMain.reset();
            this.screen.add(this.menuMain);
            if (this.soundPlayer != null) {
               this.soundPlayer.stop(true);
            }
            break;
         // Pre-race screen; when hosting, slots 0 to playerCount keep each human's chosen car and
         // resetAndAssign fills the rest from slot playerCount + 1.
         case 31:
            this.resetScreen();
            this.screen.add(this.darkBackdrop);
            this.screen.add((this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(this.strings.getString(93)).setPosition(this.centerX, this.centerY, Graphics.BASELINE | Graphics.HCENTER));
            this.screen.add(this.playButton);
            if (this.hasBluetooth && this.targetState == 40) {
               for(int i = 0; i <= this.playerCount; ++i) {
                  this.players[i].assign(this.players[i].value, true, 7 - i);
               }

               ScoreEntry.resetAndAssign(this.players, this.playerCount + 1, this.maxUnlocked, 8);
            }
            break;
         case 32:
            synchronized(this.lock) {
               // Set in state 31 before each race, so /<levelIndex>.trk is loaded once per pass,
               // e.g. /5.trk for track 5.
               if (this.loadRaceNeeded) {
                  this.engine.loadTrack((new StringBuffer("/")).append(this.levelIndex).append(".trk").toString());
                  this.loadRaceNeeded = false;
               }

               this.playMusic();
               System.gc();
               this.resetScreen();
               this.screen.add(this.darkBackdrop);
               this.screen.add((this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(this.strings.getString(37 + this.levelIndex)).setPosition(this.centerX, this.centerY, Graphics.BASELINE | Graphics.HCENTER));
               this.screen.add(this.backButton);
               break;
            }
         // Lap times are running totals, so each line shows the difference from the previous one,
         // e.g. 3100, 6350, 9500 give 3100, 3250, 3150, and the last line shows the total 9500.
         case 33: {
            this.screen.remove(this.helpButton);
            this.screen.remove(this.textWriter);
            this.screen.add(this.layerD);
            this.drawLabel(this.strings.getString(94), 0);
            this.textBoxB.clear();
            this.textBoxB.setPosition(this.centerX, this.menuTop + this.lineHeight * 2, Graphics.VCENTER | Graphics.HCENTER);
            this.screen.add(this.textBoxB);
            int previousTime = 0;

            for(int lap = 0; lap < 3; ++lap) {
               int lapTime = this.engine.getLapTime(this.activePlayer, lap);
               this.textBoxB.append(this.textWriter.formatTime(this.lapTexts[lap], 3, lapTime - previousTime, 65296));
               previousTime = lapTime;
            }

            this.textBoxB.append(this.newlineChars);
            this.textBoxB.append(this.textWriter.formatTime(this.lapTexts[3], 3, previousTime, 65296));
            this.textBoxB.reset();
            this.screen.add(this.backButton);
            break;
         }
         case 34: {
            this.screen.remove(this.helpButton);
            this.screen.remove(this.textWriter);
            this.screen.add(this.layerD);
            this.drawLabel(this.strings.getString(94), 0);
            // Network races show the next sprite instead of back, since only back leaves their
            // results.
            if (this.targetState != 40 && this.targetState != 39) {
               this.screen.add(this.backButton);
            } else {
               this.screen.remove(this.backButton);
               this.screen.add(this.nextButton);
            }

            this.textBoxB.clear();
            this.textBoxB.setPosition(this.centerX, this.menuTop + this.lineHeight, Graphics.VCENTER | Graphics.HCENTER);
            this.textBoxB.reset();
            this.screen.add(this.textBoxB);
            // The engine's stat 1 is stored plus one in bestPlaces when no place exists yet or it
            // is not worse, and values under 4 pick b.mid.
            this.lastResult = this.engine.getCarStat(1, this.activePlayer);
            int bestFinish;
            if ((bestFinish = this.bestPlaces[this.prefsBlock[1]][this.levelIndex]) == 0 || bestFinish > this.lastResult) {
               this.bestPlaces[this.prefsBlock[1]][this.levelIndex] = this.lastResult + 1;
            }

            if (this.soundPlayer != null) {
               if (this.lastResult < 4) {
                  this.soundPlayer.play("/b.mid", false);
               } else {
                  this.soundPlayer.play("/c.mid", false);
               }
            }

            this.transitionTimer = 80;
            break;
         }
         case 35:
            this.transitionTimer = 80;
            break;
         // Awards rank points by finishing order once per race, then re-sorts playerSlots by
         // score; state 36 rebuilds the list from that order.
         case 36:
            for(int i = 0; i < 8; ++i) {
               this.players[this.engine.getRankedCar(i)].addScore(this.rankPoints[i]);
            }

            Sorter.sort(this.playerSlots);
            this.textBoxB.clear();
            this.lastScore += this.engine.getCarStat(4, this.activePlayer);
            this.transitionTimer = 80;
            break;
         // Cup summary: the active player's overall rank, its total and, for cups 0 to 2, its
         // place in each of the three races.
         case 37: {
            this.resetScreen();
            this.screen.add(this.darkBackdrop);
            this.screen.add(this.backButton);
            int rank = 0;

            // playerSlots is sorted, so the index of the entry whose type is the active slot is
            // the overall rank.
            for(int i = 0; i < 8; ++i) {
               if (this.playerSlots[i].type == this.activePlayer) {
                  rank = i;
                  break;
               }
            }

            this.screen.add((this.spritePoolBCount < 8 ? this.spritePoolB[this.spritePoolBCount++] : null).setText(this.strings.getString(1)).setPosition(this.centerX, this.quarterY, Graphics.VCENTER | Graphics.HCENTER));
            this.drawLabel(this.strings.getString(94), this.quarterY + this.lineHeight - 2);
            // Rank character counted from '1', e.g. rank 2 gives '3'; ranks 0 to 2 get their own
            // second character.
            this.resultChars[0] = (char)('1' + rank);
            if (rank < 3) {
               this.resultChars[1] = (char)(35 + rank);
            } else {
               this.resultChars[1] = '&';
            }

            int rowY = this.centerY + this.lineHeight + 1;
            formatTwoDigits(this.rankChars, 3, this.playerSlots[rank].score);
            Sprite2 rankSprite;
            (rankSprite = (this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(this.rankChars)).setPosition(this.centerX + 2, rowY - 2, Graphics.BOTTOM | Graphics.LEFT);
            this.screen.add(rankSprite);
            if (this.unlockThreshold > 0) {
               this.scoreSprite = this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null;
               this.scoreSprite.setText(formatTwoDigits(this.scoreChars, 2, this.lastScore)).setPosition(this.centerX + 2, rowY - 2, Graphics.TOP | Graphics.LEFT);
               this.screen.add(this.scoreSprite);
            }

            this.headerSprite.setChar('0');
            this.headerSprite.setPosition(this.centerX - rankSprite.cursorX, rowY, Graphics.VCENTER | Graphics.HCENTER);
            this.headerSprite.setText(this.resultChars);
            this.screen.add(this.headerSprite);
            if (this.selectedCup < 3) {
               this.screen.add((this.spritePoolBCount < 8 ? this.spritePoolB[this.spritePoolBCount++] : null).setText(this.strings.getString(34 + this.selectedCup)).setPosition(this.centerX, this.threeQuarterY, Graphics.TOP | Graphics.HCENTER));

               for(int i = 0; i < 3; ++i) {
                  this.trackChars[i * 3 + 1] = (char)(8321 + this.rankSlots[i]);
               }

               this.screen.add((this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(this.trackChars).setPosition(this.centerX + 8, this.threeQuarterY + this.iconHeight, Graphics.BASELINE | Graphics.HCENTER));
            }

            // Only a cup winner can raise the best cup score and trigger unlocks.
            if (rank == 0) {
               if (this.bestCupScores[this.prefsBlock[1]][this.selectedCup] < this.lastScore) {
                  this.bestCupScores[this.prefsBlock[1]][this.selectedCup] = this.lastScore;
               }

               this.updateUnlocks(this.prefsBlock[1]);
            }

            this.transitionTimer = 80;
            break;
         }
         // Network lobby: packet types are cleared and each client slot's player index is set to
         // -1, so state 42 can count clients that echoed their index.
         case 38:
            this.bluetoothServer.stop();
            this.bluetoothHost.stop();
            this.failedSends = 0;
            this.activePlayer = 0;
            this.clientPacket[0] = 0;
            this.hostPacket[0] = 0;

            for(int i = 0; i < 7; ++i) {
               this.clientPackets[i][0] = 0;
               this.clientPackets[i][2] = -1;
            }

            ScoreEntry.resetFrom(this.players, 0);

            for(int i = 0; i < 8; ++i) {
               this.playerKeys[i] = -1;
            }

            this.showScreen(this.strings.getString(14), true, true, true);
            this.menuMain.addItem(this.strings.getString(95), 0);
            this.menuMain.addItem(this.strings.getString(96), 1);
            this.menuMain.addItem(this.strings.getString(97), 2);
            this.menuMain.setPosition(this.centerX, this.centerY, Graphics.BASELINE | Graphics.HCENTER);
            this.menuMain.reset();
            this.screen.add(this.menuMain);
            break;
         case 39:
            this.showGameScreen();
            this.resetRound();
            this.showScore(false, 8, false, true);
            break;
         case 40:
            this.showGameScreen();
            this.resetRound();
            this.showScore(false, 8, false, true);
            break;
         // Join: waits for a host with the play sprite and an 80-tick timeout; a link that fails
         // to start goes to state 46 and returns, since that call already set stateId.
         case 41:
            this.showTitledMenu(95, 98, false, true, false);
            this.screen.add(this.playButton);
            this.transitionTimer = 80;
            if (!this.bluetoothServer.start()) {
               this.switchState(46);
               return;
            }
            break;
         // Host: shows connected/maximum devices, starts the link and times out the same way.
         case 42:
            this.showTitledMenu(96, 99, false, true, false);
            this.screen.add(this.playButton);
            formatTwoDigits(this.connectionChars, 1, 0);
            formatTwoDigits(this.connectionChars, 4, this.bluetoothHost.maxDevices);
            this.connectionSprite = (this.spritePoolACount < 8 ? this.spritePoolA[this.spritePoolACount++] : null).setText(this.connectionChars);
            this.screen.add(this.connectionSprite.setPosition(18, this.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT));
            this.transitionTimer = 80;
            if (!this.bluetoothHost.start()) {
               this.switchState(46);
               return;
            }
            break;
         case 43:
            this.showMainMenu();
            this.carRequested = false;
            break;
         case 44:
            this.showMainMenu();
            break;
         case 45:
            this.screen.add(this.menuButton);
            break;
         case 46:
            this.bluetoothServer.stop();
            this.bluetoothHost.stop();
            if (this.soundPlayer != null) {
               this.soundPlayer.stop(true);
            }

            this.showTitledMenu(100, 101, true, false, false);
            this.map.reset();
            break;
         case 47:
            this.bluetoothServer.stop();
            this.bluetoothHost.stop();
            if (this.soundPlayer != null) {
               this.soundPlayer.stop(true);
            }

            this.showTitledMenu(102, 103, true, false, false);
            this.map.reset();
            break;
         case 48:
            this.showScreen(this.strings.getString(97), false, true, false);
            this.textBoxA.append(this.strings.getString(104));
            this.textBoxA.setPosition(this.centerX, this.centerY + this.lineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            this.textBoxA.reset();
            this.screen.add(this.textBoxA);
            break;
         case 49:
         case 50:
            this.showTitledMenu(14, 105, false, true, false);
            break;
         // Resume prompt offered when the main menu is used during a race; id 0 resumes and id 1
         // goes to the mode menu.
         case 54:
            this.showTitledMenu(2, 7, true, true, false);
            this.menuMain.addItem(this.strings.getString(8), 0);
            this.menuMain.addItem(this.strings.getString(9), 1);
            this.menuMain.setPosition(this.centerX, this.centerY + this.lineHeight, Graphics.TOP | Graphics.HCENTER);
            this.menuMain.reset();
            this.screen.add(this.menuMain);
            break;
         default:
            break;
         }

         this.stateId = state;
      } catch (Exception e) {
         // The error screen is built only once; a failure while building it leaves stateId
         // unchanged.
         this.lastError = e;
         if (state != 1) {
            this.switchState(1);
         }
      }

   }

   // Returns true on select; on back switches to backState unless it is 0.
   // Also tracks the hidden key sequence that unlocks the extra options.
   private boolean pollAction(int backState, boolean withSound) {
      // Each item must be pressed alone in order 1, 2, 4, ... 64; holding the previous key or
      // releasing all keeps progress, any other mask restarts. E.g. 1 then 2 moves keyStep to 4,
      // but 8 next resets it to 1.
      if (this.keyState.flags == this.keyStep) {
         if (this.keyStep == 64) {
            this.testMenu = true;
            this.hardMode = true;
            this.maxUnlocked = 10;
         }

         this.keyStep <<= 1;
      } else if (this.keyState.flags != this.keyStep >> 1 && this.keyState.flags != 0) {
         this.keyStep = 1;
      }

      // Select is the mask 48 or the left soft key and back is 64 or the right soft key; both
      // clear the keys so one press acts once.
      if (!this.keyState.isPressed(48) && !this.selectPressed) {
         if (this.keyState.isPressed(64) || this.backPressed) {
            if (this.soundPlayer != null && withSound && backState != 0) {
               this.soundPlayer.playClick();
            }

            this.clearKeys();
            if (backState != 0) {
               this.switchState(backState);
            }
         }

         return false;
      } else {
         if (this.soundPlayer != null && withSound) {
            this.soundPlayer.playClick();
         }

         this.clearKeys();
         return true;
      }
   }

   /**
    * Passes flag bits 4, 8, 1 and 2 to the list's key handler, ticks it and reports whether select
    * is held without consuming it; pollAction consumes.
    */
   private boolean pollKeys(ScrollList list, boolean animate) {
      if (animate) {
         this.updateSlots();
      }

      list.handleKeyInput(this.keyState.isPressed(4), this.keyState.isPressed(8), this.keyState.isPressed(1), this.keyState.isPressed(2));
      list.tick();
      return this.keyState.isPressed(48) || this.selectPressed;
   }

   /**
    * On select the selected id goes straight into prefsBlock, which changes its checksum, so
    * saveState later rewrites the prefs record.
    */
   private boolean pollMenu(ScrollableTextMenu menu, int prefIndex, int backState) {
      this.pollKeys(menu, true);
      if (this.pollAction(backState, true)) {
         this.prefsBlock[prefIndex] = (byte)menu.getSelectedId();
         return true;
      } else {
         return false;
      }
   }

   /**
    * 48 ticks show 3, 2 and 1 for 16 ticks each; lastDigit is set to a value no digit can equal,
    * so the first tick always shows a label.
    */
   private void resetRound() {
      this.countdown = 48;
      this.lastDigit = Integer.MAX_VALUE;
      this.listedFinishers = 0;
      this.lastLap = 0;

      for(int i = 0; i < 8; ++i) {
         this.falseStart[i] = false;
      }

   }

   /**
    * Locked cars show string 27 and '*'. Bars show car bytes 9, 8 and 7 as segment counts: the
    * text length is the value plus the 2 leading characters, e.g. 3 shows 5 of the 7.
    */
   private void updateCarLabel(int car) {
      if (car < this.maxUnlocked) {
         this.labelA.setText(this.strings.getString(17 + car));
         this.labelB.setChar((char)('K' + car));
      } else {
         this.labelA.setText(this.strings.getString(27));
         this.labelB.setChar('*');
      }

      this.labelA.setPosition(this.spriteTableA.innerWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
      this.statSprites[0].setText(statBarsA, 0, this.carParams[car][9] + 2);
      this.statSprites[1].setText(statBarsB, 0, this.carParams[car][8] + 2);
      this.statSprites[2].setText(statBarsC, 0, this.carParams[car][7] + 2);
   }

   /**
    * A new label appears when (countdown + 15) / 16 changes: 48..33 show 3, 32..17 show 2, 16..1
    * show 1, and 0 to -15 show 0 dimmed, since division truncates toward zero. Returns true only
    * on the tick the counter reaches 2, the moment callers test for a false start.
    */
   private boolean tickCountdown(boolean startClock) {
      int digit = (this.countdown + 16 - 1) / 16;
      if (this.lastDigit != digit) {
         this.lastDigit = digit;
         this.showLabel((char)('0' + digit), digit == 0 ? this.dimStyle : null);
         if (this.soundPlayer != null) {
            if (digit > 0) {
               this.soundPlayer.triggerChannel(5, 8, 127);
            } else {
               this.soundPlayer.triggerChannel(6, 8, 127);
            }
         }
      }

      // From 0 on, startClock makes the HUD show the place.
      if (this.countdown <= 0 && startClock) {
         this.textWriter.setPlaceVisible(true);
      }

      this.dimStyle.update();
      --this.countdown;
      // The label leaves at -16, and tickGame stops calling here from then on.
      if (this.countdown <= -16) {
         this.screen.remove(this.titleIcon);
      }

      return this.countdown == 2;
   }

   /**
    * Stores the newest lap's own time, e.g. totals 3100 then 6350 give 3250 for lap 2; it becomes
    * the track's best when none exists (0) or it is faster.
    */
   private void recordLapTime() {
      int lapTime;
      if ((lapTime = this.engine.getLapTime(this.activePlayer, this.lastLap)) != 0) {
         if (this.lastLap > 0) {
            lapTime -= this.engine.getLapTime(this.activePlayer, this.lastLap - 1);
         }

         if (this.bestTimes[this.levelIndex] == 0 || lapTime < this.bestTimes[this.levelIndex]) {
            this.textWriter.setLowerValue(lapTime);
            this.bestTimes[this.levelIndex] = lapTime;
         }

         this.lastLap = this.carState[2];
      }
   }

   /**
    * Bits 0 and 1 of the event mask vibrate for 120 ms when enabled; bits 0 to 3 each trigger a
    * sound channel.
    */
   private void playEventEffects() {
      int events = this.carState[5];
      if (this.vibrateOnHit && (events & 3) != 0) {
         this.vibrate(120);
      }

      if (this.soundPlayer != null) {
         if (events != 0) {
            if ((events & 1) != 0) {
               this.soundPlayer.triggerChannel(2, 6, 127);
            }

            if ((events & 2) != 0) {
               this.soundPlayer.triggerChannel(3, 6, 127);
            }

            if ((events & 4) != 0) {
               this.soundPlayer.triggerChannel(4, 6, 127);
            }

            if ((events & 8) != 0) {
               this.soundPlayer.triggerChannel(7, 24, 127);
            }
         }

         if (this.carState[6] == 0 && this.carState[7] == this.activePlayer && this.carState[8] == 0) {
            this.soundPlayer.setTempo(150000, 64);
         }

      }
   }

   /**
    * Builds the mask the engine applies: -1 once lap reaches 3, 0 during a false-start penalty,
    * otherwise the keys (rotated for the local thumbwheel player).
    */
   private void setCarKeys(int car, int lap, int keys) {
      // The penalty from the start moment ends once the countdown is below -4.
      if (this.falseStart[car] && this.countdown < -4) {
         this.falseStart[car] = false;
      }

      if (lap < 3) {
         if (this.thumbwheel && car == 0) {
            // Swap the left/right and up/down key bits for thumbwheel steering.
            this.carKeys[car] = keys & ~0xf | (keys & 0xc) >> 2 | (keys & 3) << 2;
         } else {
            this.carKeys[car] = keys;
         }

         if (this.falseStart[car]) {
            this.carKeys[car] = 0;
         }
      } else {
         this.carKeys[car] = -1;
      }

   }

   /**
    * One tick of a local race: countdown and false-start test, lap records, key feeding and
    * drawing, then effects and the pause key.
    */
   private void tickGame(boolean startClock, boolean recordKeys, boolean replayGhost) {
      if (this.countdown > -16 && this.tickCountdown(startClock)) {
         this.raceInProgress = true;
         // Recording writes, and ghost playback reads, one entry here and one per tick after the
         // countdown, so both logs advance in the same sequence; changing when either is called
         // desynchronises the ghost.
         this.falseStart[this.activePlayer] = (recordKeys ? this.keyState.writeNext() : this.keyState.flags) != 0;
         if (replayGhost) {
            this.falseStart[1] = this.trialLog.readNext() != 0;
         }
      }

      this.engine.getCarState(this.carState, this.activePlayer);
      if (this.carState[2] != this.lastLap) {
         this.recordLapTime();
      }

      if (this.carState[2] < 3) {
         if (this.countdown <= 0) {
            // Cars get keys only once the countdown reaches 0; replays then override the player's
            // car with -1.
            this.setCarKeys(this.activePlayer, this.carState[2], recordKeys ? this.keyState.writeNext() : this.keyState.flags);
            if (this.replayPending) {
               this.carKeys[this.activePlayer] = -1;
            }

            if (replayGhost) {
               this.setCarKeys(1, this.engine.getCarStat(2, 1), this.trialLog.readNext());
            }

            // The second argument is false only when a ghost is replayed.
            this.engine.tickCars(this.carKeys, !replayGhost);
         }

         this.engine.drawScene(0);
      } else {
         // After the third lap the car is let go with -1 and the lap-split screen follows.
         this.raceInProgress = false;
         this.carKeys[0] = -1;
         if (replayGhost) {
            this.carKeys[1] = -1;
         }

         this.switchState(33);
      }

      this.playEventEffects();
      // Pause (flag 256 or back) opens state 30, except on the tick the race just ended.
      if ((this.keyState.isPressed(256) || this.backPressed) && this.stateId != 33) {
         this.clearKeys();
         this.switchState(30);
      }

   }

   /**
    * Saves the run as the track's ghost when none exists or its total beats the stored one, e.g.
    * 9500 against a stored 9800.
    */
   private void saveTrial() {
      boolean improved = false;
      // With three laps stored, the total sits at offset 2 + (3 - 1) * 2 = 6.
      if (!this.trialsDone[this.levelIndex] || this.engine.getLapTime(this.activePlayer, 2) < ByteCodec.readShort(this.recordBuffer, 2 + (this.recordBuffer[1] - 1) * 2)) {
         improved = true;
      }

      if (improved) {
         int offset = 0;
         this.recordBuffer[offset++] = (byte)this.selectedIndex;
         this.recordBuffer[offset++] = 3;

         // Running totals after each lap, followed by the key log at offset 8, where case 29 reads
         // it back.
         for(int lap = 0; lap < 3; ++lap) {
            ByteCodec.writeShort(this.recordBuffer, offset, this.engine.getLapTime(this.activePlayer, lap));
            offset += 2;
         }

         this.keyState.writeTo(this.recordBuffer, offset);
         if (saveRecord((new StringBuffer("trial-")).append(this.levelIndex).toString(), this.recordBuffer)) {
            this.trialsDone[this.levelIndex] = true;
         }

         // Clearing the lap count marks the buffer as no longer holding a loaded record.
         this.recordBuffer[1] = 0;
      }
   }

   /**
    * Sums the four best cup scores of one difficulty and unlocks when the total reaches the
    * threshold, e.g. 12 + 12 + 12 + 10 = 46 against 45 unlocks car 9 at difficulty 0.
    */
   private void updateUnlocks(int difficulty) {
      int total = 0;

      for(int i = 0; i < 4; ++i) {
         total += this.bestCupScores[difficulty][i];
      }

      if (total >= this.unlockThreshold) {
         // Difficulty 2 also sets hard mode and runs case 1, which unlocks all 10 cars; difficulty
         // 0 only reaches the raise to 9, and other values return.
         switch(difficulty) {
         case 0:
            break;
         case 2:
            this.hardMode = true;
         case 1:
            if (this.maxUnlocked < 10) {
               this.maxUnlocked = 10;
            }
            break;
         default:
            return;
         }

         if (this.maxUnlocked < 9) {
            this.maxUnlocked = 9;
         }
      }
   }

   /**
    * One state-machine tick followed by a sound update and repaint. Any Throwable, including
    * OutOfMemoryError, leads to error state 1, and the tick that resumes a race from state 54
    * skips its repaint.
    */
   public final void run() {
      try {
         // Each state ends with break dispatch, which skips the mode-menu switch below and
         // continues with sound and repaint.
         dispatch: {
            // Breaking out of this switch (not the block) returns to the mode menu.
            toModeMenu:
            switch(this.stateId) {
            case 1:
               this.pollKeys(this.textBoxA, true);
               if (this.pollAction(0, true)) {
                  this.switchState(6);
               }
               break dispatch;
            // Sizes the layout for 8 ticks while transitionTimer goes from 0 to -7, then loads on
            // the ninth; holding flag 16 meanwhile resets the render defaults and loads at once.
            case 2:
               this.sizeChanged(this.getWidth(), this.getHeight());
               if (this.transitionTimer-- > -8) {
                  if (this.keyState.isPressed(16)) {
                     this.loadRenderDefaults(true);
                     this.switchState(3);
                  }
                  break dispatch;
               }

               this.switchState(3);
               break dispatch;
            // Loads run under lock and only once, so a repeated pass does not reload.
            case 3:
               synchronized(this.lock) {
                  if (this.loadResourcesNeeded) {
                     this.loadFrontend();
                     this.loadResourcesNeeded = false;
                  }
               }

               this.switchState(4);
               break dispatch;
            // ksb.dat needs the frontend's HUD writer, so this comes after state 3; settings apply
            // once the engine exists.
            case 4:
               synchronized(this.lock) {
                  if (this.loadRaceNeeded) {
                     this.loadKsb();
                     this.loadRaceNeeded = false;
                  }
               }

               this.applySettings();
               this.switchState(5);
               break dispatch;
            // The splash stays at least 1500 ms; a first run with several languages asks for the
            // language first.
            case 5:
               if (System.currentTimeMillis() - this.splashStart > 1500L) {
                  if (this.firstRun && this.languageCount > 1) {
                     this.switchState(18);
                  } else {
                     this.switchState(6);
                  }
               }
               break dispatch;
            // In demo mode the main menu shows for replayCounter ticks, then the next demo race
            // starts; pause or back ends demo mode.
            case 6:
               this.pollKeys(this.menuMain, true);
               if (this.replayPending) {
                  if (!this.keyState.isPressed(256) && !this.backPressed) {
                     --this.replayCounter;
                     if (this.replayCounter < 0) {
                        break toModeMenu;
                     }
                     break dispatch;
                  }

                  this.replayPending = false;
                  break dispatch;
               }

               if (this.pollAction(0, true)) {
                  switch(this.menuMain.getSelectedId()) {
                  case 0:
                     if (this.raceInProgress) {
                        this.switchState(54);
                        break;
                     }

                     this.switchState(7);
                     break;
                  case 1:
                     this.switchState(11);
                     break;
                  case 2:
                     this.switchState(12);
                     break;
                  case 3:
                     this.switchState(13);
                     break;
                  case 4:
                     this.switchState(14);
                     break;
                  default:
                     break;
                  }
               }
               break dispatch;
            case 7:
               this.pollKeys(this.menuMain, true);
               if (this.replayPending) {
                  this.targetState = 27;
                  this.switchState(8);
                  break dispatch;
               }

               // Back returns to the resume prompt when a race can be resumed.
               if (this.pollAction(this.raceInProgress ? 54 : 6, true)) {
                  this.raceInProgress = false;
                  switch(this.menuMain.getSelectedId()) {
                  case 0:
                     this.targetState = 27;
                     this.switchState(8);
                     break;
                  case 1:
                     this.targetState = 28;
                     this.switchState(8);
                     break;
                  case 2:
                     this.targetState = 29;
                     this.switchState(8);
                     break;
                  case 3:
                     this.switchState(38);
                     break;
                  default:
                     break;
                  }
               }
               break dispatch;
            // Demo mode picks a random car; otherwise moving the cursor refreshes the labels and
            // only unlocked cars can be confirmed.
            case 8:
               this.pollKeys(this.slider, true);
               if (this.replayPending) {
                  this.selectedIndex = FixedMath.randomFixed(10);
                  this.switchState(9);
                  break dispatch;
               }

               if (this.selectedIndex != this.slider.getCursorTag()) {
                  this.selectedIndex = this.slider.getCursorTag();
                  this.updateCarLabel(this.selectedIndex);
               }

               if (this.pollAction(7, true) && this.selectedIndex < this.maxUnlocked) {
                  this.switchState(9);
               }
               break dispatch;
            // Demo mode picks a random track and its cup and starts with 384 race ticks.
            case 9:
               this.pollKeys(this.menuMain, true);
               if (this.replayPending) {
                  this.replayCounter = 384;
                  this.levelIndex = FixedMath.randomFixed(10);
                  this.selectedCup = this.levelIndex / 3;
                  this.switchState(31);
                  break dispatch;
               }

               if (this.unlockThreshold > 0) {
                  this.showBestRow(this.menuMain.getSelectedId());
               }

               this.allowed = true;
               // A host may start only when every client sent type 3, meaning ready; the car list
               // is re-sent every tick.
               if (this.targetState == 40) {
                  this.allowed = this.allPlayersHave(3);
                  this.syncClients(2);
               }

               if (this.pollAction(this.targetState == 40 ? 44 : 8, true)) {
                  this.selectedCup = this.menuMain.getSelectedId();
                  // The first track of the cup; cups 0 to 2 go to the track menu or, in a cup
                  // race, straight to the start, and cup 3 needs hard mode.
                  this.levelIndex = this.selectedCup * 3;
                  if (this.selectedCup < 3) {
                     if (this.targetState == 28) {
                        this.switchState(31);
                     } else {
                        this.switchState(10);
                     }
                  } else if (this.hardMode) {
                     if (this.allowed) {
                        this.switchState(31);
                     } else {
                        this.switchState(50);
                     }
                  }
               }
               break dispatch;
            // levelIndex stays at the cup's first track until select adds the chosen offset.
            case 10:
               this.pollKeys(this.menuMain, true);
               this.showTrackRecord(this.levelIndex + this.menuMain.getSelectedId());
               this.allowed = true;
               if (this.targetState == 40) {
                  this.allowed = this.allPlayersHave(3);
                  this.syncClients(2);
               }

               if (this.pollAction(9, true)) {
                  this.levelIndex += this.menuMain.getSelectedId();
                  if (this.allowed) {
                     this.switchState(31);
                  } else {
                     this.switchState(50);
                  }
               }
               break dispatch;
            case 11:
               this.pollKeys(this.menuOptions, true);
               if (this.pollAction(6, true)) {
                  switch(this.menuOptions.getSelectedId()) {
                  case 0:
                     this.switchState(15);
                     break;
                  case 1:
                     this.switchState(16);
                     break;
                  case 2:
                     this.switchState(17);
                     break;
                  case 3:
                     this.switchState(18);
                     break;
                  case 4:
                     this.switchState(19);
                     break;
                  case 5:
                     this.switchState(20);
                     break;
                  // The test item starts demo mode from the mode menu.
                  case 6:
                     this.replayPending = true;
                     break toModeMenu;
                  default:
                     break;
                  }
               }
               break dispatch;
            case 12:
            case 13:
               this.pollKeys(this.textBoxA, true);
               if (this.pollAction(0, true)) {
                  this.switchState(6);
               }
               break dispatch;
            // Select calls saveState, which also clears running.
            case 14:
               this.updateSlots();
               if (this.pollAction(6, false)) {
                  this.saveState();
               }
               break dispatch;
            case 15:
               if (this.pollMenu(this.menuOptions, 1, 11)) {
                  this.applySettings();
                  this.switchState(11);
               }
               break dispatch;
            case 16:
               if (this.pollMenu(this.menuOptions, 2, 11)) {
                  this.applySettings();
                  if (this.soundPlayer != null) {
                     this.soundPlayer.play("/a.mid", true);
                  }

                  this.switchState(11);
               }
               break dispatch;
            case 17:
               if (this.pollMenu(this.menuOptions, 3, 11)) {
                  this.applySettings();
                  this.switchState(11);
               }
               break dispatch;
            case 18:
               if (this.pollMenu(this.menuOptions, 4, this.firstRun ? 0 : 11)) {
                  this.strings.loadLanguage(this.prefsBlock[4]);
                  this.loadVersionText();
                  if (this.firstRun) {
                     this.switchState(6);
                  } else {
                     this.switchState(11);
                  }
               }
               break dispatch;
            // Clears all trial flags, best laps, cup scores and places in memory; they reach
            // storage at the next saveState.
            case 19:
               this.updateSlots();
               if (this.pollAction(11, true)) {
                  this.clearKeys();

                  for(int i = 0; i < 10; ++i) {
                     this.trialsDone[i] = false;
                     this.bestTimes[i] = 0;
                  }

                  for(int difficulty = 0; difficulty < 3; ++difficulty) {
                     for(int cup = 0; cup < 4; ++cup) {
                        this.bestCupScores[difficulty][cup] = -1;
                     }

                     for(int track = 0; track < 10; ++track) {
                        this.bestPlaces[difficulty][track] = 0;
                     }
                  }

                  this.switchState(11);
               }
               break dispatch;
            case 20:
               this.pollKeys(this.menuOptions, true);
               if (this.pollAction(11, true)) {
                  switch(this.menuOptions.getSelectedId()) {
                  case 0:
                     this.switchState(21);
                     break;
                  case 1:
                     this.switchState(22);
                     break;
                  case 2:
                     this.switchState(23);
                     break;
                  case 3:
                     this.switchState(24);
                     break;
                  case 4:
                     this.switchState(25);
                     break;
                  default:
                     break;
                  }
               }
               break dispatch;
            case 21:
               if (this.pollMenu(this.menuOptions, 5, 20)) {
                  this.switchState(26);
               }
               break dispatch;
            case 22:
               if (this.pollMenu(this.menuOptions, 6, 20)) {
                  this.switchState(26);
               }
               break dispatch;
            case 23:
               if (this.pollMenu(this.menuOptions, 7, 20)) {
                  this.switchState(26);
               }
               break dispatch;
            case 24:
               if (this.pollMenu(this.menuOptions, 8, 20)) {
                  this.switchState(26);
               }
               break dispatch;
            // Select restores the render defaults.
            case 25:
               this.updateSlots();
               if (this.pollAction(20, true)) {
                  this.clearKeys();
                  this.loadRenderDefaults(true);
                  this.switchState(26);
               }
               break dispatch;
            case 26:
               this.updateSlots();
               if (this.pollAction(0, true)) {
                  this.clearKeys();
                  this.switchState(20);
               }
               break dispatch;
            // In demo mode the race lasts 384 ticks, then results show and finishRace ends it.
            case 27:
               this.tickGame(true, false, false);
               if (this.replayPending) {
                  --this.replayCounter;
                  if (this.replayCounter < 0) {
                     this.replayCounter = 384;
                     this.switchState(34);
                     this.engine.finishRace();
                  }
               }
               break dispatch;
            case 28:
               this.tickGame(true, false, false);
               break dispatch;
            // Keys are always recorded; the clock and ghost playback run only when a saved trial
            // exists.
            case 29:
               this.tickGame(this.trialsDone[this.levelIndex], true, this.trialsDone[this.levelIndex]);
               break dispatch;
            // Pause: id 0 resumes by setting stateId back without rebuilding the race, except that
            // a client sends type 8 and waits for the host's next race packet; id 3 quits, and a
            // client tells the host with type 9.
            case 30:
               this.pollKeys(this.menuMain, false);
               if (this.pollAction(0, false)) {
                  switch(this.menuMain.getSelectedId()) {
                  case 0:
                     if (this.targetState == 39) {
                        this.clientPacket[0] = 8;
                     } else {
                        this.screen.remove(this.menuMain);
                        this.stateId = this.targetState;
                     }

                     if (this.soundPlayer != null) {
                        this.soundPlayer.playClick();
                     }
                     break;
                  case 3:
                     if (this.targetState == 39) {
                        this.clientPacket[0] = 9;
                        this.bluetoothServer.send();
                     }

                     this.switchState(6);
                     break;
                  default:
                     break;
                  }
               }

               // Network traffic continues while paused so peers learn about the pause and resume.
               switch(this.targetState) {
               case 39:
                  this.handleHostPacket();
                  break;
               case 40:
                  this.syncClients(7);
                  break;
               default:
                  break;
               }
               break dispatch;
            // A host keeps sending the player list (type 4) until every client echoes type 4, then
            // sends cup and track (type 5) and goes on.
            case 31:
               this.allowed = true;
               if (this.targetState == 40) {
                  if (this.allPlayersHave(4)) {
                     this.syncClients(5);
                  } else {
                     this.syncClients(4);
                     this.allowed = false;
                  }
               }

               if (this.allowed) {
                  this.loadRaceNeeded = true;
                  this.switchState(32);
               }
               break dispatch;
            // Waits for select, or starts at once in demo mode; a client's host packet can also
            // start it.
            case 32:
               if (this.targetState == 39) {
                  this.handleHostPacket();
               }

               if (!this.replayPending && !this.keyState.isPressed(48) && !this.selectPressed) {
                  break dispatch;
               }

               this.clearKeys();
               this.switchState(this.targetState);
               if (this.soundPlayer != null) {
                  this.soundPlayer.playClick();
               }
               break dispatch;
            // Lap-split screen; cars keep moving, through the engine locally or via the network.
            case 33:
               this.engine.drawScene(1);
               switch(this.targetState) {
               case 39:
                  this.handleHostPacket();
                  break;
               case 40:
                  this.syncClients(6);
                  break;
               default:
                  this.engine.tickCars(this.carKeys, true);
                  break;
               }

               this.layerC.move(-1, 0);
               this.highlightStyle.update();
               if (this.pollKeys(this.textBoxB, false)) {
                  this.clearKeys();
                  // Race modes go on to the finishing order; a trial saves its ghost and returns
                  // to the main menu.
                  switch(this.targetState) {
                  case 27:
                  case 28:
                  case 39:
                  case 40:
                     this.switchState(34);
                     break;
                  case 29:
                     this.saveTrial();
                     this.switchState(6);
                     break;
                  default:
                     break;
                  }
               }
               break dispatch;
            case 34:
               this.engine.drawScene(2);
               switch(this.targetState) {
               case 39:
                  this.handleHostPacket();
                  break;
               case 40:
                  this.syncClients(6);
                  break;
               default:
                  this.engine.tickCars(this.carKeys, true);
                  break;
               }

               // Network handling above may already have left this state this tick.
               if (this.stateId == 34) {
                  int finished;
                  // New finishers since last tick are appended as rows; a cup race also records
                  // the active player's place for the cup summary.
                  if ((finished = this.engine.finishOrder) > this.listedFinishers) {
                     for(int position = this.listedFinishers; position < finished; ++position) {
                        int car = this.engine.getRankedCar(position);
                        this.formatStatus(this.rowTexts[position], position, this.players[car].value, this.targetState != 28, this.engine.getLapTime(car, 2));
                        int line = this.textBoxB.addText(this.rowTexts[position]);
                        if (car == this.activePlayer) {
                           this.textBoxB.setLineStyle(line, this.defaultStyle);
                           if (this.targetState == 28) {
                              this.rankSlots[this.levelIndex - this.selectedCup * 3] = position;
                           }
                        }
                     }

                     this.textBoxB.updateScrollFlags();
                     this.listedFinishers = finished;
                  }

                  this.layerC.move(-1, 0);
                  this.highlightStyle.update();
                  this.defaultStyle.update();
                  // Demo mode scrolls the list itself and returns to the main menu after 384
                  // ticks.
                  if (this.replayPending) {
                     this.textBoxB.tick();
                     --this.replayCounter;
                     if (this.replayCounter < 0) {
                        this.replayCounter = 48;
                        this.switchState(6);
                     }
                  } else if (this.targetState != 39 && this.targetState != 40) {
                     if (this.pollKeys(this.textBoxB, false)) {
                        this.clearKeys();
                        // Select before all 8 finished calls finishRace to end the race;
                        // afterwards a cup race goes to scoring, others to the main menu.
                        if (this.listedFinishers == 8) {
                           if (this.targetState == 28) {
                              this.switchState(35);
                           } else {
                              this.switchState(6);
                           }
                        } else {
                           this.engine.finishRace();
                        }
                     }
                  } else if (this.targetState == 40) {
                     // When hosting, back or select after all finished broadcasts quit through
                     // state 53.
                     if (this.listedFinishers == 8) {
                        this.screen.remove(this.nextButton);
                        this.screen.add(this.backButton);
                     }

                     if (this.pollKeys(this.textBoxB, false) && this.listedFinishers == 8 || this.keyState.isPressed(256) || this.backPressed) {
                        this.clearKeys();
                        this.switchState(53);
                     }
                  } else {
                     // A client can only leave with back; it returns to the main menu.
                     this.pollKeys(this.textBoxB, false);
                     if (this.keyState.isPressed(256) || this.backPressed) {
                        this.clearKeys();
                        this.switchState(6);
                     }
                  }
               }
               break dispatch;
            // Every second tick one row gets its bonus points, so 8 rows take 16 ticks from 80
            // down to 66.
            case 35:
               this.engine.tickCars(this.carKeys, true);
               this.engine.drawScene(2);
               this.lastResult = (80 - this.transitionTimer) / 2;
               if (this.lastResult < 8 && (80 - this.transitionTimer) % 2 == 0) {
                  int car = this.engine.getRankedCar(this.lastResult);
                  this.formatResult(this.rowTexts[this.lastResult], this.lastResult, this.players[car].value, false, this.players[car].score, this.rankPoints[this.lastResult]);
                  this.textBoxB.updateScrollFlags();
               }

               this.layerC.move(-1, 0);
               this.highlightStyle.update();
               this.defaultStyle.update();
               --this.transitionTimer;
               if (this.pollKeys(this.textBoxB, false)) {
                  this.clearKeys();
                  this.switchState(36);
               }
               break dispatch;
            // Same reveal pace, now in order of total score; places show for cup 3 or a cup's
            // third race.
            case 36:
               this.engine.tickCars(this.carKeys, true);
               this.engine.drawScene(2);
               this.lastResult = (80 - this.transitionTimer) / 2;
               if (this.lastResult < 8 && (80 - this.transitionTimer) % 2 == 0) {
                  int car = this.playerSlots[this.lastResult].type;
                  int line = this.textBoxB.addText(this.formatResult(this.rowTexts[this.lastResult], this.lastResult, this.players[car].value, this.selectedCup >= 3 || this.levelIndex % 3 == 2, this.players[car].score, 0), 0, 11);
                  if (car == this.activePlayer) {
                     this.textBoxB.setLineStyle(line, this.defaultStyle);
                  }

                  this.textBoxB.updateScrollFlags();
               }

               this.layerC.move(-1, 0);
               this.highlightStyle.update();
               this.defaultStyle.update();
               --this.transitionTimer;
               if (this.pollKeys(this.textBoxB, false)) {
                  this.clearKeys();
                  // Cup progression: from track 3, 3 % 3 = 0 and 4 % 3 = 1 start the next race,
                  // while 5 % 3 = 2 leads to the summary; levelIndex is incremented either way.
                  if (this.selectedCup < 3 && this.levelIndex++ % 3 < 2) {
                     this.switchState(31);
                  } else {
                     this.switchState(37);
                  }
               }
               break dispatch;
            case 37:
               this.updateSlots();
               this.defaultStyle.update();
               if (this.pollAction(0, true)) {
                  this.clearKeys();
                  this.switchState(6);
               }
               break dispatch;
            case 38:
               this.pollKeys(this.menuMain, true);
               if (this.pollAction(7, true)) {
                  switch(this.menuMain.getSelectedId()) {
                  case 0:
                     this.targetState = 39;
                     this.switchState(41);
                     break;
                  case 1:
                     this.targetState = 40;
                     this.switchState(42);
                     break;
                  case 2:
                     this.switchState(48);
                     break;
                  default:
                     break;
                  }
               }
               break dispatch;
            // Client race: the host drives the cars, so this only tracks laps, draws and reports
            // keys (type 6) or a pause request (type 7).
            case 39:
               this.engine.getCarState(this.carState, this.activePlayer);
               if (this.carState[2] != this.lastLap) {
                  this.recordLapTime();
               }

               this.engine.drawScene(0);
               this.playEventEffects();
               // Finished only once the last completed lap has a recorded time.
               if (this.carState[2] >= 3 && this.engine.getLapTime(this.activePlayer, this.lastLap - 1) > 0) {
                  this.switchState(33);
               }

               if (!this.keyState.isPressed(256) && !this.backPressed) {
                  this.clientPacket[0] = 6;
                  this.clientPacket[4] = (byte)this.keyState.flags;
               } else {
                  this.clientPacket[0] = 7;
               }

               this.handleHostPacket();
               break dispatch;
            // Host race: like the client, but pausing is local and syncClients(6) ticks every car
            // and broadcasts the state.
            case 40:
               this.engine.getCarState(this.carState, this.activePlayer);
               if (this.carState[2] != this.lastLap) {
                  this.recordLapTime();
               }

               this.engine.drawScene(0);
               this.playEventEffects();
               if (this.carState[2] >= 3 && this.engine.getLapTime(this.activePlayer, this.lastLap - 1) > 0) {
                  this.switchState(33);
               }

               if (this.keyState.isPressed(256) || this.backPressed) {
                  this.clearKeys();
                  this.switchState(30);
               }

               this.syncClients(6);
               break dispatch;
            // Joining: a connection state stuck at 0 for 81 ticks times out to state 47; at state
            // 2 host packets are handled, and type 1 leads to car selection.
            case 41:
               this.updateSlots();
               this.pollAction(38, true);
               switch(this.bluetoothServer.getState()) {
               case 0:
                  if (this.transitionTimer-- < 0) {
                     this.switchState(47);
                  }
                  break;
               case 2:
                  this.handleHostPacket();
                  break;
               default:
                  break;
               }
               break dispatch;
            // Hosting: states 0 and 1 refresh the connected count; at state 2 each client is sent
            // its own player index, and once every client has echoed one back, car selection
            // starts.
            case 42:
               this.updateSlots();
               this.pollAction(38, true);
               switch(this.bluetoothHost.state) {
               case 0:
                  if (this.transitionTimer-- < 0) {
                     this.switchState(47);
                  }
                  break;
               case 1:
                  break;
               case 2: {
                  this.playerCount = this.bluetoothHost.connectedCount;
                  this.hostPacket[0] = 1;
                  int ready = 0;

                  for(int i = 0; i < this.playerCount; ++i) {
                     this.hostPacket[2] = (byte)(i + 1);
                     this.bluetoothHost.send(i);
                     if (this.clientPackets[i][2] > 0) {
                        ++ready;
                     }
                  }

                  if (ready == this.playerCount) {
                     this.switchState(44);
                  }
                  break dispatch;
               }
               default:
                  break dispatch;
               }

               this.connectionSprite.setText(formatTwoDigits(this.connectionChars, 1, this.bluetoothHost.getServiceCount()));
               break dispatch;
            // Client car selection: select requests a car from the host with type 2, and once the
            // host's car list shows one for this slot the client waits in state 45.
            case 43:
               this.pollKeys(this.slider, true);
               if (this.selectedIndex != this.slider.getCursorTag()) {
                  this.selectedIndex = this.slider.getCursorTag();
                  this.updateCarLabel(this.selectedIndex);
               }

               if (this.pollAction(38, true) && this.selectedIndex < this.maxUnlocked) {
                  this.clientPacket[0] = 2;
                  this.clientPacket[4] = (byte)this.selectedIndex;
                  this.carRequested = true;
               }

               this.handleHostPacket();
               this.refreshLabels();
               if (this.carRequested && this.players[this.activePlayer].value >= 0) {
                  this.switchState(45);
               }
               break dispatch;
            // Host car selection: its own pick succeeds only if no one has that car, then the cup
            // menu opens; car lists go to clients every tick.
            case 44:
               this.pollKeys(this.slider, true);
               if (this.selectedIndex != this.slider.getCursorTag()) {
                  this.selectedIndex = this.slider.getCursorTag();
                  this.updateCarLabel(this.selectedIndex);
               }

               if (this.pollAction(38, true) && this.selectedIndex < this.maxUnlocked && this.setPlayerCar(this.activePlayer, this.selectedIndex)) {
                  this.switchState(9);
               }

               this.syncClients(2);
               this.refreshLabels();
               break dispatch;
            // Select marks the client ready with type 3 and waits in state 49; back returns to car
            // selection.
            case 45:
               this.updateSlots();
               this.slider.tick();
               if (this.pollAction(43, true)) {
                  if (this.hostPacket[0] != 3) {
                     this.switchState(49);
                     this.clientPacket[0] = 3;
                  }
               } else {
                  this.handleHostPacket();
               }

               this.refreshLabels();
               break dispatch;
            case 46:
            case 47:
               this.updateSlots();
               if (this.pollAction(0, true)) {
                  this.switchState(38);
               }
               break dispatch;
            case 48:
               this.pollKeys(this.textBoxA, true);
               if (this.pollAction(0, true)) {
                  this.switchState(38);
               }
               break dispatch;
            // Waiting for the race; losing the host link shows connection error state 46.
            case 49:
               this.updateSlots();
               this.handleHostPacket();
               if (this.bluetoothServer.getState() != 2) {
                  this.switchState(46);
                  break dispatch;
               }

               this.pollAction(38, true);
               break dispatch;
            // Host waits until every client is ready, re-sending the car list meanwhile.
            case 50:
               this.updateSlots();
               if (this.allPlayersHave(3)) {
                  this.switchState(31);
               } else {
                  this.syncClients(2);
               }

               this.pollAction(38, true);
               break dispatch;
            // A client paused during results; the host keeps broadcasting pause until that client
            // sends resume.
            case 51:
            case 52:
               this.syncClients(7);
               this.layerC.move(-1, 0);
               this.highlightStyle.update();
               this.defaultStyle.update();
               break dispatch;
            // Keeps sending quit each tick until send() reports 0, then returns to the main menu.
            case 53:
               this.hostPacket[0] = 9;
               if (this.bluetoothHost.send() == 0) {
                  this.switchState(6);
               }
               break dispatch;
            // Resume redraws the race screen and HUD, resumes the renderer and music and sets
            // stateId directly so the race is not restarted.
            case 54:
               this.pollKeys(this.menuMain, true);
               if (this.pollAction(6, true)) {
                  switch(this.menuMain.getSelectedId()) {
                  case 0:
                     this.restarting = true;
                     this.showGameScreen();
                     this.showScoreMenu();
                     this.game.resume();
                     this.playMusic();
                     this.stateId = this.targetState;
                     break;
                  case 1:
                     break toModeMenu;
                  default:
                     break;
                  }
               }
               break dispatch;
            default:
               break dispatch;
            }

            // Reached only through break toModeMenu.
            this.switchState(7);
         }

         if (this.soundPlayer != null) {
            this.soundPlayer.update();
         }
      } catch (Throwable e) {
         this.lastError = e;
         if (this.stateId != 1) {
            this.switchState(1);
         }
      }

      if (!this.restarting) {
         this.repaint();
         this.serviceRepaints();
      } else {
         this.restarting = false;
      }

   }

   /**
    * Marks every car already taken in the grid with its player number character.
    */
   private void refreshLabels() {
      this.slider.clearOverlay();

      for(int i = 0; i < 8; ++i) {
         int car;
         if ((car = this.players[i].value) >= 0) {
            this.slider.setOverlay(car, (char)(i + 8321));
         }
      }

   }

   /**
    * Checks that every connected client's latest packet has this type; with no clients it is
    * trivially true.
    */
   private boolean allPlayersHave(int packetType) {
      for(int i = 0; i < this.playerCount; ++i) {
         if (this.clientPackets[i][0] != packetType) {
            return false;
         }
      }

      return true;
   }

   // Handles the packet received from the host.
   private synchronized void handleHostPacket() {
      // Acts on the last host packet and then sends clientPacket, which holds the type set here or
      // by the calling state. Types: 1 assigns this device's slot, 2 car list, 4 player entries
      // (acknowledged with 4), 5 cup and track (acknowledged with 5), 6 race state, 7 pause, 9
      // quit.
      switch(this.hostPacket[0]) {
      case 1:
         // Out-of-range slot indexes are ignored.
         if (this.hostPacket[2] < 0 || this.hostPacket[2] >= this.players.length) {
            break;
         }

         // Echoing the index in byte 2 is what the host counts in state 42.
         this.activePlayer = this.hostPacket[2];
         this.clientPacket[2] = (byte)this.activePlayer;
         if (this.stateId != 43) {
            this.switchState(43);
         }
         break;
      case 2:
         for(int i = 0; i < 8; ++i) {
            this.players[i].value = this.hostPacket[4 + i];
         }
         break;
      case 4: {
         this.clientPacket[0] = 4;
         int offset = 4;

         for(int i = 0; i < 8; ++i) {
            offset = this.players[i].read(this.hostPacket, offset);
         }
         break;
      }
      case 5:
         // Cup and track are range-checked against the score tables before use.
         if (this.hostPacket[4] < 0 || this.hostPacket[4] >= this.bestCupScores[0].length || this.hostPacket[5] < 0 || this.hostPacket[5] >= this.bestTimes.length) {
            break;
         }

         this.clientPacket[0] = 5;
         this.selectedCup = this.hostPacket[4];
         this.levelIndex = this.hostPacket[5];
         // A client already on the start screens or racing does not rebuild them.
         if (this.stateId != 31 && this.stateId != 32 && this.stateId != 39) {
            this.switchState(31);
         }
         break;
      case 6:
         // A race packet also ends a pause started by this client.
         if (this.stateId == 30) {
            this.screen.remove(this.menuMain);
            this.stateId = this.targetState;
         }

         if (this.stateId != 39 && this.stateId != 33 && this.stateId != 34) {
            this.switchState(39);
            break;
         }

         // Countdown and engine state come from the host, so the client only mirrors them.
         this.countdown = this.hostPacket[4];
         if (this.countdown > -32) {
            this.tickCountdown(true);
         }

         this.engine.loadState(this.hostPacket, 5);
         this.engine.updateHud();
         break;
      case 7:
         if (this.stateId == 39) {
            this.switchState(30);
         }
         break;
      case 9:
         this.clientPacket[0] = 9;
         this.bluetoothServer.send();
         this.switchState(6);
         // Quit is answered and the menu shown without the failure check below.
         return;
      default:
         break;
      }

      // The link counts as lost when a send fails after more than 5 errors.
      if (!this.bluetoothServer.send() && this.bluetoothServer.errorCount > 5) {
         this.switchState(46);
      }

   }

   // Handles the packets received from the clients, then sends the given packet type to them.
   private synchronized void syncClients(int packetType) {
      // Applies every client's latest packet, then broadcasts a packet of packetType. Client c is
      // race slot c + 1; types 2 car request, 6 keys, 7 pause, 8 resume, 9 quit.
      for(int client = 0; client < this.playerCount; ++client) {
         byte payload = this.clientPackets[client][4];
         switch(this.clientPackets[client][0]) {
         case 2:
            this.setPlayerCar(client + 1, payload);
            break;
         case 6:
            this.playerKeys[client + 1] = payload;
            break;
         case 7:
            // A pause during the lap splits or results goes to 51 or 52 so those screens can be
            // restored on resume.
            switch(this.stateId) {
            case 30:
            case 51:
            case 52:
               break;
            case 33:
               this.switchState(51);
               break;
            case 34:
               this.switchState(52);
               break;
            default:
               this.switchState(30);
               break;
            }
            break;
         case 8:
            // Resume sets stateId directly so the race or result screen continues where it was.
            switch(this.stateId) {
            case 30:
               this.screen.remove(this.menuMain);
               this.stateId = this.targetState;
               break;
            case 51:
               this.stateId = 33;
               break;
            case 52:
               this.stateId = 34;
               break;
            default:
               break;
            }
            break;
         case 9:
            this.playerKeys[client + 1] = -1;
            break;
         default:
            break;
         }
      }

      switch(packetType) {
      case 2:
         // Car list: one byte per slot from offset 4.
         for(int i = 0; i < 8; ++i) {
            this.hostPacket[4 + i] = (byte)this.players[i].value;
         }

         this.hostPacket[0] = 2;
         this.sendToClients();
         return;
      case 4: {
         // Player entries are serialised back to back from offset 4.
         int offset = 4;

         for(int i = 0; i < 8; ++i) {
            offset = this.players[i].write(this.hostPacket, offset);
         }

         this.hostPacket[0] = 4;
         this.sendToClients();
         return;
      }
      case 5:
         this.hostPacket[4] = (byte)this.selectedCup;
         this.hostPacket[5] = (byte)this.levelIndex;
         this.hostPacket[0] = 5;
         this.sendToClients();
         return;
      case 6:
         // The host ticks every car: its own keys go in slot 0, the start-moment test covers every
         // human, and the countdown and engine state fill the packet from offset 4.
         this.playerKeys[0] = this.keyState.flags;
         if (this.countdown > -16 && this.tickCountdown(true)) {
            for(int i = 0; i <= this.playerCount; ++i) {
               this.falseStart[i] = this.playerKeys[i] != 0;
            }
         }

         if (this.countdown <= 0) {
            for(int i = 0; i <= this.playerCount; ++i) {
               this.setCarKeys(i, this.engine.getCarStat(2, i), this.playerKeys[i]);
            }

            this.engine.tickCars(this.carKeys, true);
         }

         this.hostPacket[4] = (byte)this.countdown;
         this.engine.saveState(this.hostPacket, 5);
         this.hostPacket[0] = 6;
         this.sendToClients();
         return;
      case 7:
         this.hostPacket[0] = 7;
         this.sendToClients();
         return;
      case 9:
         this.hostPacket[0] = 9;
         this.sendToClients();
         break;
      default:
         break;
      }

   }

   /**
    * send() returns how many clients were reached; more than 5 consecutive failures count as a
    * lost link.
    */
   private synchronized void sendToClients() {
      if (this.bluetoothHost.send() > 0) {
         this.failedSends = 0;
      } else if (++this.failedSends > 5) {
         this.switchState(46);
      }

   }

   /**
    * Returns true when the player now holds the car, including when it already did, e.g.
    * re-requesting one's own car succeeds while a car held by another slot fails.
    */
   private boolean setPlayerCar(int player, int car) {
      if (this.isCarFree(car)) {
         this.players[player].value = car;
      }

      return this.players[player].value == car;
   }

   /**
    * Scans all 8 slots, so a car held by any player is taken.
    */
   private boolean isCarFree(int car) {
      boolean free = true;

      for(int i = 0; i < 8; ++i) {
         if (this.players[i].value == car) {
            free = false;
            break;
         }
      }

      return free;
   }

   /**
    * The first save adds record 1, and later saves overwrite record 1.
    */
   private static boolean saveRecord(String name, byte[] data) {
      RecordStore store = null;
      try {
         if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         // A full store fails the add or set; the store opened above is still closed.
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception closeError) {
            }
         }
         return false;
      }
   }

   /**
    * Reads record 1 into data, allocating a buffer of the record's size when data is null; any
    * failure returns data as passed, which callers use as the default.
    */
   private static byte[] loadRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         if (data == null) {
            data = new byte[store.getRecordSize(1)];
         }

         store.getRecord(1, data, 0);
         store.closeRecordStore();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Sets the running flag again after saveState cleared it.
    */
   public final void markDirty() {
      this.running = true;
   }

   /**
    * When hidden, music stops and any race pauses; a client first tells the host with type 7 and
    * then pauses like the others.
    */
   protected final void hideNotify() {
      if (this.soundPlayer != null) {
         this.soundPlayer.stop(true);
      }

      switch(this.stateId) {
      case 39:
         this.clientPacket[0] = 7;
         this.bluetoothServer.send();
      case 27:
      case 28:
      case 29:
      case 40:
         this.clearKeys();
         this.switchState(30);
         break;
      default:
         break;
      }
   }

   /**
    * Asks the application manager to resume the MIDlet when the canvas becomes visible again.
    */
   protected final void showNotify() {
      this.midlet.resumeRequest();
   }

   /**
    * Stops links and music, rewrites the prefs record only when a byte changed its checksum, and
    * always rewrites the other four records.
    */
   public final void saveState() {
      this.running = false;
      if (this.hasBluetooth) {
         this.bluetoothServer.stop();
         this.bluetoothHost.stop();
      }

      if (this.soundPlayer != null) {
         this.soundPlayer.stop(true);
      }

      if (this.prefsBlock[0] != checksum(this.prefsBlock)) {
         this.prefsBlock[0] = checksum(this.prefsBlock);
         saveRecord("prefs", this.prefsBlock);
      }

      saveRecord("trials", ByteCodec.writeBooleans(new byte[10], 0, this.trialsDone, 10));
      saveRecord("best", ByteCodec.writeShorts(new byte[20], 0, this.bestTimes, 10));
      saveRecord("keys", ByteCodec.writeByteGrid(new byte[12], 0, this.bestCupScores, 3, 4));
      saveRecord("finish", ByteCodec.writeByteGrid(new byte[30], 0, this.bestPlaces, 3, 10));
   }

   /**
    * Starts at 255 and walks from the last byte down to index 1, mixing each byte with the table
    * entry of the running value; byte 0 is excluded because it holds the result.
    */
   private static byte checksum(byte[] data) {
      int value = 255;

      for(int i = data.length - 1; i > 0; --i) {
         value = data[i] & 255 ^ checksumTable[value] & 255;
      }

      return (byte)value;
   }
}
