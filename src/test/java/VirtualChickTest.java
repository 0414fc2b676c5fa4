/*
 * JUnit tests that start the VirtualChick MIDlet headless under MicroEmulator and drive it through
 * its key handler, its soft-key commands and its record store, reading and setting the game's
 * static fields by reflection. start resets the static state, launches the MIDlet and attaches
 * chick and effects, and destroy ends it and joins its game thread. The key and command helpers
 * wait until the game thread has taken the input and finished a frame, so each assertion sees a
 * drawn result. Tests that call checkLifeState, applyActivity or drawScreen directly first call
 * stopLoop, so the game thread cannot race them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the jobs of the game through VirtualChick as MicroEmulator starts it: each test starts the
 * MIDlet headless on an empty in-memory record store, with its game thread running.
 */
public class VirtualChickTest {
  /**
   * Milliseconds in an hour, matching the System.currentTimeMillis values that the game keeps in
   * its clocks.
   */
  static final long HOUR = 3600000;
  /**
   * Index i here, in CLOCKS and in menuIndex all name the same action: applyActivity with
   * menuIndex i raises STATS[i] and restarts CLOCKS[i].
   */
  static final String[] STATS = {"energy", "intelligence", "fun", "hygiene", "skill"};
  // The clock of each menu action: applyActivity restarts it, decayStats counts hours from it
  static final String[] CLOCKS = {"foodTime", "studyTime", "playTime", "hygieneTime", "skillTime"};
  /**
   * The running MIDlet, set again by attach after every start, because each start makes a new
   * instance.
   */
  VirtualChick chick;
  DS_Effects effects;
  /**
   * Reference time for the test; game clocks are compared with it within 5000 ms.
   */
  long now = System.currentTimeMillis();

  @Before
  public void start() throws InterruptedException {
    // The game counts whole hours of the clock, so no test runs across the turn of an hour
    if (now % HOUR > HOUR - 15000) {
      // Example: if now % HOUR is 3590000, that is past 3585000, so the test sleeps 10000 ms to
      // the top of the hour.
      Thread.sleep(HOUR - now % HOUR);
      now = System.currentTimeMillis();
    }
    // The MIDlet's state is static and this JVM outlives each MIDlet, so the fields that the
    // empty-store start keeps are set back to a first start's values.
    VirtualChick.stage = 1;
    VirtualChick.mood = 0;
    VirtualChick.dead = 0;
    VirtualChick.deathTime = 0;
    // The system class loader makes the VirtualChick class that this test reads and writes the
    // same one that the MIDlet runs.
    Headless.main(new String[] {"--appclassloader", "system", "VirtualChick"});
    attach();
  }

  // The host ends the MIDlet here if the test did not, so that no later start ends it
  @After
  public void destroy() throws Exception {
    // The thread is taken before destroyApp, so the join waits on the thread that was running.
    Thread thread = effects.gameThread;
    MIDletBridge.getMIDletAccess(chick).destroyApp(true);
    // A thread can be null here, and the 2000 ms bound keeps a stuck thread from hanging the
    // suite.
    if (thread != null) thread.join(2000);
  }

  // Stops the game thread, so that the test can take one step at a time
  void stopLoop() throws InterruptedException {
    Thread thread = effects.gameThread;
    // running is the loop's stop flag; the join waits for the loop to leave, so no frame overlaps
    // the test's own calls.
    effects.running = false;
    if (thread != null) thread.join(2000);
  }

  void attach() {
    chick = (VirtualChick) MIDletBridge.getCurrentMIDlet();
    effects = chick.effects;
  }

  // Starts a new VirtualChick over the same record store, as the emulator's launcher does
  void restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(false);
    // chick and effects would otherwise still point at the instance that has ended.
    attach();
  }

  static int savedRecords() throws Exception {
    // Because createIfNecessary is false, this throws if no save has been written.
    RecordStore store = RecordStore.openRecordStore("VirtualChickPar", false);
    int records = store.getNumRecords();
    store.closeRecordStore();
    return records;
  }

  void await(BooleanSupplier condition) throws InterruptedException {
    // Ten-second limit; a condition that never holds fails the assertion instead of looping
    // forever.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  // Lets the game thread end the frame that it is in: it then sleeps 20 ms
  void endFrame() throws InterruptedException {
    Thread thread = effects.gameThread;
    // Thread.sleep puts a thread in TIMED_WAITING, so this returns once the game thread has left
    // its frame and begun to sleep.
    await(() -> thread.getState() == Thread.State.TIMED_WAITING);
  }

  // Presses a key and lets the game thread take it
  void key(int code) throws InterruptedException {
    // The game thread clears pendingKey to 0 when it takes the key, and the release comes only
    // after the frame ends, so the key is never released before it has been handled.
    effects.keyPressed(code);
    await(() -> effects.pendingKey == 0);
    endFrame();
    effects.keyReleased(code);
  }

  DisplayAccess displayAccess() {
    return MIDletBridge.getMIDletAccess(chick).getDisplayAccess();
  }

  // The commands on the emulator's soft keys
  Command[] softKeys() throws InterruptedException {
    // The commands are read from the current UI, so this waits until the game canvas is shown
    // again, for instance after an alert.
    await(() -> chick.display.getCurrent() == effects);
    Vector commands = displayAccess().getCurrentUI().getCommandsUI();
    Command[] softKeys = new Command[commands.size()];
    // The emulator keeps CommandUI wrappers; getCommand unwraps each one to the MIDP Command.
    for (int i = 0; i < softKeys.length; i++) softKeys[i] = ((CommandUI) commands.elementAt(i)).getCommand();
    return softKeys;
  }

  // Chooses a soft-key command the way the emulator does
  void command(String label) throws InterruptedException {
    for (Command command : softKeys()) {
      // There is no break, so every command with that label is dispatched; a label that matches
      // none does nothing.
      if (command.getLabel().equals(label)) displayAccess().commandAction(command, effects);
    }
  }

  static int stat(int i) throws Exception {
    // The fields are static, so the object passed to getInt is null.
    return VirtualChick.class.getDeclaredField(STATS[i]).getInt(null);
  }

  static void setStats(int... values) throws Exception {
    // Values must be given in STATS order; fewer than five throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < 5; i++) VirtualChick.class.getDeclaredField(STATS[i]).setInt(null, values[i]);
  }

  static long clock(int i) throws Exception {
    return VirtualChick.class.getDeclaredField(CLOCKS[i]).getLong(null);
  }

  static void setClock(int i, long time) throws Exception {
    VirtualChick.class.getDeclaredField(CLOCKS[i]).setLong(null, time);
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    // A scan length of 1 reads one ARGB pixel, alpha included, so matches compare the full ARGB
    // value.
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  static int spritePixel(String name) throws Exception {
    // The top-left pixel of a sprite resource serves as its fingerprint when the back buffer is
    // checked.
    return pixel(Image.createImage(name), 0, 0);
  }

  // Whether any pixel of the back buffer's band from y, h rows high, has that colour
  boolean bandHas(int y, int h, int color) {
    int[] rgb = new int[DS_Effects.screenWidth * h];
    effects.backBuffer.getRGB(rgb, 0, DS_Effects.screenWidth, 0, y, DS_Effects.screenWidth, h);
    // Alpha is masked off, so only the RGB colour is compared.
    for (int i = 0; i < rgb.length; i++) if ((rgb[i] & 0xFFFFFF) == color) return true;
    return false;
  }

  @Test
  public void startMakesAChickAndDrawsItsScreen() throws Exception {
    // 26 to 33 at birth, less 1 a 3 hours for the 8 hours the clocks start in the past
    for (int i = 0; i < 5; i++) assertTrue(STATS[i], stat(i) >= 24 && stat(i) <= 31);
    assertEquals(now, VirtualChick.birthTime, 5000);
    assertEquals(now - 8 * HOUR, VirtualChick.foodTime, 5000);
    Command[] softKeys = softKeys();
    assertEquals(3, softKeys.length);
    assertEquals("Instructions About Quit",
        softKeys[0].getLabel() + " " + softKeys[1].getLabel() + " " + softKeys[2].getLabel());
    // A change of animFrame shows that the game thread has drawn at least one frame.
    int frame = effects.animFrame;
    await(() -> effects.animFrame != frame);
    stopLoop();
    assertEquals("Food", effects.menuLabels[effects.menuIndex]);
    assertEquals(pixel(effects.bodyImage, 0, 0), pixel(effects.backBuffer, effects.bodyLeft, effects.bodyTop));
    assertEquals(pixel(effects.menuIcons[0], 0, 0), pixel(effects.backBuffer, effects.iconX, effects.iconY));
    assertEquals(pixel(effects.arrowLeftImage, 0, 0), pixel(effects.backBuffer, effects.arrowLeftX, effects.arrowY));
    int chickPixel = pixel(effects.backBuffer, effects.chickX, effects.chickY);
    // The chick sprite is s15, s16 or s17, depending on its animation frame.
    assertTrue(chickPixel == spritePixel("/s15") || chickPixel == spritePixel("/s16")
        || chickPixel == spritePixel("/s17"));
  }

  @Test
  public void menuKeysMoveAndWrapAtBothEnds() throws Exception {
    // From Food at index 0, key 4 wraps to the last entry, Info, and key 6 wraps back to 0; two
    // lefts from 1 end at 5, so the menu has six entries.
    key(Canvas.KEY_NUM4);
    assertEquals("Info", effects.menuLabels[effects.menuIndex]);
    key(Canvas.KEY_NUM6);
    assertEquals(0, effects.menuIndex);
    key(effects.getKeyCode(Canvas.RIGHT));
    assertEquals(1, effects.menuIndex);
    key(effects.getKeyCode(Canvas.LEFT));
    key(effects.getKeyCode(Canvas.LEFT));
    stopLoop();
    assertEquals(5, effects.menuIndex);
    assertEquals(pixel(effects.menuIcons[5], 0, 0), pixel(effects.backBuffer, effects.iconX, effects.iconY));
    // With index 5, the previous icon is 4 and the next one wraps to 0.
    assertEquals(pixel(effects.menuIcons[4], 0, 0), pixel(effects.backBuffer, effects.prevIconX, effects.iconY));
    assertEquals(pixel(effects.menuIcons[0], 0, 0), pixel(effects.backBuffer, effects.nextIconX, effects.iconY));
  }

  @Test
  public void foodRaisesEnergyByHoursSinceItsClockWhileItsSpritesPlay() throws Exception {
    setStats(50, 50, 50, 50, 50);
    // Example: 5 hours on the clock gives a gain of 5, so energy goes from 50 to 55, and
    // statGains[0] records that 5.
    VirtualChick.foodTime = now - 5 * HOUR;
    key(Canvas.KEY_NUM5);
    assertEquals(55, VirtualChick.energy);
    assertEquals(5, effects.statGains[0]);
    assertEquals(now, VirtualChick.foodTime, 5000);
    assertEquals(1, effects.showFood);
    // While the food action plays, the first animation frame is sprite s0; once actionState is
    // back at 0 and a frame has ended, showFood is cleared and s15 returns.
    assertEquals(spritePixel("/s0"), pixel(effects.animFrames[0], 0, 0));
    await(() -> effects.actionState == 0);
    endFrame();
    assertEquals(0, effects.showFood);
    assertEquals(spritePixel("/s15"), pixel(effects.animFrames[0], 0, 0));
  }

  @Test
  public void eachActionRaisesItsOwnStatUpTo8And100() throws Exception {
    stopLoop();
    setStats(50, 50, 50, 50, 50);
    // Clock i starts i + 2 hours back, so the gains are 2 to 6 and the stats become 52 to 56.
    for (int i = 0; i < 5; i++) setClock(i, now - (i + 2) * HOUR);
    effects.checkLifeState();
    for (int i = 0; i < 5; i++) {
      effects.menuIndex = i;
      effects.applyActivity();
      assertEquals(STATS[i], 52 + i, stat(i));
      assertEquals(CLOCKS[i], now, clock(i), 5000);
    }
    setStats(50, 97, 50, 50, 50);
    // Example: 12 hours would give 12 points, but the gain is capped at 8, so energy reaches 58;
    // intelligence at 97 plus 8 is capped at 100.
    setClock(0, now - 12 * HOUR);
    setClock(1, now - 12 * HOUR);
    effects.checkLifeState();
    effects.menuIndex = 0;
    effects.applyActivity();
    assertEquals(58, VirtualChick.energy);
    effects.menuIndex = 1;
    effects.applyActivity();
    assertEquals(100, VirtualChick.intelligence);
  }

  @Test
  public void infoShowsStatsAndAgeAndClosesOnADirectionOrFive() throws Exception {
    setStats(50, 50, 50, 50, 50);
    // Born 5 hours ago, so Info must show an age of 5; energy staying at 50 shows that opening
    // Info applies no activity.
    VirtualChick.birthTime = now - 5 * HOUR;
    key(Canvas.KEY_NUM4);
    key(Canvas.KEY_NUM5);
    assertEquals(1, effects.statsView);
    await(() -> DS_Effects.ageHoursElapsed == 5);
    assertEquals(50, VirtualChick.energy);
    // A direction key only closes Info: the menu stays on index 5.
    key(Canvas.KEY_NUM6);
    assertEquals(0, effects.statsView);
    assertEquals(5, effects.menuIndex);
    key(Canvas.KEY_NUM5);
    assertEquals(1, effects.statsView);
    key(Canvas.KEY_NUM5);
    assertEquals(0, effects.statsView);
  }

  @Test
  public void infoColoursValuesBelow20Above80AndBetween() throws Exception {
    stopLoop();
    // The bounds are exclusive: 19 takes the low colour 0x00FFFF and 81 the high colour 0xFF7F00,
    // while 20, 80 and 50 all take the middle colour.
    setStats(19, 81, 20, 80, 50);
    effects.statsView = 1;
    effects.drawScreen();
    int lineHeight = effects.font.getHeight() + 4;
    // Each line is the font height plus a 4-pixel gap, and the first line starts three lines above
    // centerY; the band checked leaves out the gap.
    int top = DS_Effects.centerY - lineHeight * 3;
    int[] colors = {0x00FFFF, 0xFF7F00, 0xFFFF00, 0xFFFF00, 0xFFFF00};
    for (int i = 0; i < 5; i++) {
      assertTrue(STATS[i], bandHas(top + lineHeight * i, lineHeight - 4, colors[i]));
    }
  }

  @Test
  public void startTakesAPointFromEachStatPer3HoursOfItsClock() throws Exception {
    // Quit ends this MIDlet first, so the save written below is the one that the restart loads.
    command("Quit");
    // a save whose clocks started these hours ago
    setStats(50, 50, 50, 50, 50);
    int[] hours = {3, 5, 6, 9, 2};
    for (int i = 0; i < 5; i++) setClock(i, now - hours[i] * HOUR);
    chick.saveGame();
    restart();
    // Example: whole thirds of 3, 5, 6, 9 and 2 hours are 1, 1, 2, 3 and 0, taken from 50 each.
    int[] expected = {49, 49, 48, 47, 50};
    for (int i = 0; i < 5; i++) assertEquals(STATS[i], expected[i], stat(i));
    // leaving restarts the clocks, so the next start does not take the same hours again
    command("Quit");
    restart();
    for (int i = 0; i < 5; i++) assertEquals(STATS[i], expected[i], stat(i));
  }

  @Test
  public void lowStatMakesTheChickSadAndHighStatMakesParticlesFall() throws Exception {
    setStats(19, 50, 50, 50, 50);
    // Energy at 19 is below 20, so the chick turns sad (variant 1, sprite s18) and no particles
    // fall; intelligence at 81 then fills every particle slot.
    await(() -> effects.chickVariant == 1);
    assertEquals(spritePixel("/s18"), pixel(effects.animFrames[0], 0, 0));
    assertEquals(0, effects.activeParticles);
    setStats(50, 81, 50, 50, 50);
    await(() -> effects.activeParticles == effects.particleCount);
  }

  @Test
  public void lifeStateBranchesAtTheirBounds() throws Exception {
    stopLoop();
    // Stats of exactly 20 leave the chick at variant 0, while alertLevel becomes 1.
    setStats(20, 20, 20, 20, 80);
    effects.checkLifeState();
    effects.drawScreen();
    assertEquals(0, effects.chickVariant);
    assertEquals(1, effects.alertLevel);
    setStats(20, 20, 20, 20, 1);
    // Skill 1 makes it sad but alive; skill 0 kills it.
    effects.checkLifeState();
    assertEquals(1, effects.chickVariant);
    assertEquals(0, VirtualChick.dead);
    VirtualChick.skill = 0;
    effects.checkLifeState();
    assertEquals(1, VirtualChick.dead);
    // the wait grows with the stage: 2 * 8 less the 5 hours since death
    VirtualChick.stage = 2;
    VirtualChick.deathTime = now - 5 * HOUR;
    effects.checkLifeState();
    assertEquals(11, DS_Effects.waitHoursLeft);
    // It stays dead while hours of the wait remain.
    assertEquals(1, VirtualChick.dead);
  }

  @Test
  public void deadChickWaitsThenANewOneHatchesAtTheNextStage() throws Exception {
    // Skill 0 lets the running game thread kill the chick; at stage 1 the wait starts at 8 hours.
    setStats(50, 50, 50, 50, 0);
    await(() -> VirtualChick.dead == 1);
    assertEquals(now, VirtualChick.deathTime, 5000);
    await(() -> DS_Effects.waitHoursLeft == 8);
    effects.keyPressed(Canvas.KEY_NUM6);
    // A plain sleep is used because a dead chick's key is not checked through pendingKey;
    // menuIndex staying at 0 shows that the key had no effect.
    Thread.sleep(100);
    assertEquals(0, effects.menuIndex);
    effects.keyReleased(Canvas.KEY_NUM6);
    // A death 8 hours back ends the wait; the new chick hatches at stage 2 with stats 4 above the
    // range at birth and its clocks again 8 hours back.
    VirtualChick.deathTime = now - 8 * HOUR;
    await(() -> VirtualChick.dead == 0);
    assertEquals(2, VirtualChick.stage);
    for (int i = 0; i < 5; i++) assertTrue(STATS[i], stat(i) >= 30 && stat(i) <= 37);
    assertEquals(now - 8 * HOUR, VirtualChick.foodTime, 5000);
  }

  @Test
  public void aboutShowsItsTextUntilDismissed() throws Exception {
    command("About");
    await(() -> chick.display.getCurrent() instanceof Alert);
    Alert alert = (Alert) chick.display.getCurrent();
    assertEquals(chick.aboutText, alert.getString());
    // FOREVER keeps the alert until DISMISS_COMMAND returns the display to the canvas.
    assertEquals(Alert.FOREVER, alert.getTimeout());
    displayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
    await(() -> chick.display.getCurrent() == effects);
  }

  @Test
  public void instructionsShowItsText() throws Exception {
    command("Instructions");
    await(() -> chick.display.getCurrent() instanceof Alert);
    // The alert is left open; destroy ends the MIDlet with it showing.
    assertEquals(chick.instructionsText, ((Alert) chick.display.getCurrent()).getString());
  }

  @Test
  public void quitSavesFifteenRecordsThatTheNextStartRestores() throws Exception {
    // The fields are zeroed before restart, so the values that come back must come from the record
    // store.
    VirtualChick.energy = 77;
    VirtualChick.stage = 3;
    VirtualChick.deathTime = 123456789012L;
    command("Quit");
    // Quit ends the MIDlet, so the current MIDlet is no longer chick.
    assertTrue(MIDletBridge.getCurrentMIDlet() != chick);
    assertEquals(15, savedRecords());
    VirtualChick.energy = VirtualChick.stage = 0;
    VirtualChick.deathTime = 0;
    restart();
    assertEquals(77, VirtualChick.energy);
    assertEquals(3, VirtualChick.stage);
    assertEquals(123456789012L, VirtualChick.deathTime);
    // a second save replaces the first
    VirtualChick.energy = 66;
    command("Quit");
    // Still 15 records after a second save, so saving replaces the records instead of adding to
    // them.
    assertEquals(15, savedRecords());
    restart();
    assertEquals(66, VirtualChick.energy);
  }

  @Test
  public void hostPauseLeavesTheGameRunning() throws Exception {
    // The host pauses and then resumes the same instance, and keys are still handled afterwards.
    MIDletBridge.getMIDletAccess(chick).pauseApp();
    MIDletBridge.getMIDletAccess(chick).startApp();
    assertSame(chick, MIDletBridge.getCurrentMIDlet());
    key(Canvas.KEY_NUM6);
    assertEquals(1, effects.menuIndex);
    // a view stopped and started again runs its game thread again
    Thread thread = effects.gameThread;
    // The old thread is joined before startThread, so the move from 1 to 2 comes from the new
    // thread.
    effects.stopThread();
    thread.join(2000);
    effects.startThread();
    key(Canvas.KEY_NUM6);
    assertEquals(2, effects.menuIndex);
  }
}
