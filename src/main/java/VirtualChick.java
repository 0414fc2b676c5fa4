/*
 * Runs a virtual-pet MIDlet whose stats and timestamps live in static fields shared by the whole
 * class. The constructor first rolls random starting stats, then calls loadGame, which replaces
 * them with saved values or, on a first run, keeps them and sets the clocks. Only after that does
 * it build and start DS_Effects and attach the three commands. saveGame writes the same 15 values
 * back as records in a fixed order, and loadGame reads them by record ID, so the two methods and
 * the slot fields must stay in step.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class VirtualChick extends MIDlet implements CommandListener {
  static Random random = new Random();
  Display display;
  DS_Effects effects;
  private Command quitCommand;
  private Command instructionsCommand;
  private Command aboutCommand;
  /**
   * These starting values of 34 are always replaced in the constructor by random values from 26 to
   * 33, and loadGame may replace those in turn.
   */
  static int energy = 34, intelligence = 34, fun = 34, hygiene = 34, skill = 34;
  // timeOffset: 8 hours in milliseconds
  static long birthTime = 0, timeOffset = 60 * 60 * 8 * 1000, foodTime = 0, studyTime = 0,
      playTime = 0, hygieneTime = 0, skillTime = 0, deathTime = 0;
  /**
   * Each of these is saved as a single byte, so it only survives a save and load unchanged while
   * it stays within -128 to 127.
   */
  static int stage = 1, mood = 0, dead = 0;

  String aboutText =
      "Powered by\n"
          + "Sample Studio\n"
          + "www.studio.example\n";
  String instructionsText =
      "The objective is to take care your pet.\n"
          + "Your pet will die if you let it starving or sick for many hours.\n"
          + "\n"
          + "Controls:\n"
          + "Keys '4' and '6' to navigate.\n"
          + "Key '5' to execute an action.";
  String quitLabel = "Quit";
  String aboutLabel = "About";
  String instructionsLabel = "Instructions";
  String title = "VirtualChick";
  /**
   * The record store is named by joining title with "Par", so changing title also moves the save
   * to a new store.
   */
  String saveName = title + "Par";
  static RecordStore recordStore = null;
  /**
   * These are record IDs in the store and must match the order in which saveGame adds the records:
   * energy gets ID 1 and dead gets ID 15.
   */
  int energySlot = 1, intelligenceSlot = 2, funSlot = 3, hygieneSlot = 4, skillSlot = 5,
      birthTimeSlot = 6, foodTimeSlot = 7, studyTimeSlot = 8, playTimeSlot = 9,
      hygieneTimeSlot = 10, skillTimeSlot = 11, deathTimeSlot = 12, stageSlot = 13, moodSlot = 14,
      deadSlot = 15;

  public VirtualChick() {
    recordStore = null;
    quitCommand = new Command(quitLabel, Command.SCREEN, 0);
    aboutCommand = new Command(aboutLabel, Command.SCREEN, 0);
    instructionsCommand = new Command(instructionsLabel, Command.SCREEN, 0);
    display = Display.getDisplay(this);

    // nextInt() % 8 lies between -7 and 7, and Math.abs folds that into 0 to 7, so each stat
    // starts between 26 and 33.
    energy = 26 + Math.abs(random.nextInt() % 8);
    intelligence = 26 + Math.abs(random.nextInt() % 8);
    fun = 26 + Math.abs(random.nextInt() % 8);
    hygiene = 26 + Math.abs(random.nextInt() % 8);
    skill = 26 + Math.abs(random.nextInt() % 8);

    // This has to run before DS_Effects is created, so the static fields already hold the loaded
    // or first-run values when the effects object is built.
    loadGame(); // <- Load time data here...

    effects = new DS_Effects(this, display);
    effects.startThread();
    effects.addCommand(instructionsCommand);
    effects.addCommand(aboutCommand);
    effects.addCommand(quitCommand);
    effects.setCommandListener(this);
  }

  // Reads a little-endian 64-bit value from an 8-byte buffer
  long readLong(byte[] buffer) {
    // Java bytes are signed, so adding 256 turns each negative byte back into 0 to 255; for
    // example, byte -1 becomes 255.
    long a = buffer[0];
    if (a < 0) a += 256;
    long b = buffer[1];
    if (b < 0) b += 256;
    long c = buffer[2];
    if (c < 0) c += 256;
    long d = buffer[3];
    if (d < 0) d += 256;
    long e = buffer[4];
    if (e < 0) e += 256;
    long f = buffer[5];
    if (f < 0) f += 256;
    long g = buffer[6];
    if (g < 0) g += 256;
    long h = buffer[7];
    if (h < 0) h += 256;
    // Each byte fills its own 8 bits, so adding them gives the same result as OR-ing them. For
    // example, {0x10, 0x27, 0, 0, 0, 0, 0, 0} gives 16 + 39*256 = 10000, which is exactly what
    // writeLong(buf, 10000) produces.
    return (a + (b << 8) + (c << 16) + (d << 24) + (e << 32) + (f << 40) + (g << 48) + (h << 56));
  }

  void saveGame() {
    byte[] energyBuffer = new byte[1];
    byte[] intelligenceBuffer = new byte[1];
    byte[] funBuffer = new byte[1];
    byte[] hygieneBuffer = new byte[1];
    byte[] skillBuffer = new byte[1];
    byte[] birthTimeBuffer = new byte[8];
    byte[] foodTimeBuffer = new byte[8];
    byte[] studyTimeBuffer = new byte[8];
    byte[] playTimeBuffer = new byte[8];
    byte[] hygieneTimeBuffer = new byte[8];
    byte[] skillTimeBuffer = new byte[8];
    byte[] deathTimeBuffer = new byte[8];
    byte[] stageBuffer = new byte[1];
    byte[] moodBuffer = new byte[1];
    byte[] deadBuffer = new byte[1];

    // Casting to byte keeps only the low 8 bits, so a stat of 200 would be stored as -56 and
    // loaded back as -56.
    energyBuffer[0] = (byte) energy;
    intelligenceBuffer[0] = (byte) intelligence;
    funBuffer[0] = (byte) fun;
    hygieneBuffer[0] = (byte) hygiene;
    skillBuffer[0] = (byte) skill;
    writeLong(birthTimeBuffer, birthTime);
    writeLong(foodTimeBuffer, foodTime);
    writeLong(studyTimeBuffer, studyTime);
    writeLong(playTimeBuffer, playTime);
    writeLong(hygieneTimeBuffer, hygieneTime);
    writeLong(skillTimeBuffer, skillTime);
    writeLong(deathTimeBuffer, deathTime);
    stageBuffer[0] = (byte) stage;
    moodBuffer[0] = (byte) mood;
    deadBuffer[0] = (byte) dead;

    try {
      // Because create is false, a missing store throws a RecordStoreException, which the empty
      // catch below swallows, so nothing is saved. loadGame opens the store with create true, so
      // it normally exists by the time this runs.
      recordStore = RecordStore.openRecordStore(saveName, false);
      // In an empty, newly created store, these 15 adds get IDs 1 to 15 in this order, which is
      // what the slot fields expect.
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(energyBuffer, 0, energyBuffer.length);
        recordStore.addRecord(intelligenceBuffer, 0, intelligenceBuffer.length);
        recordStore.addRecord(funBuffer, 0, funBuffer.length);
        recordStore.addRecord(hygieneBuffer, 0, hygieneBuffer.length);
        recordStore.addRecord(skillBuffer, 0, skillBuffer.length);
        recordStore.addRecord(birthTimeBuffer, 0, birthTimeBuffer.length);
        recordStore.addRecord(foodTimeBuffer, 0, foodTimeBuffer.length);
        recordStore.addRecord(studyTimeBuffer, 0, studyTimeBuffer.length);
        recordStore.addRecord(playTimeBuffer, 0, playTimeBuffer.length);
        recordStore.addRecord(hygieneTimeBuffer, 0, hygieneTimeBuffer.length);
        recordStore.addRecord(skillTimeBuffer, 0, skillTimeBuffer.length);
        recordStore.addRecord(deathTimeBuffer, 0, deathTimeBuffer.length);
        recordStore.addRecord(stageBuffer, 0, stageBuffer.length);
        recordStore.addRecord(moodBuffer, 0, moodBuffer.length);
        recordStore.addRecord(deadBuffer, 0, deadBuffer.length);
      } else {
        // The store has to be closed before deleteRecordStore will remove it. Deleting and
        // recreating it makes a fresh store, so the record IDs start again at 1 instead of
        // following on after the old ones.
        recordStore.closeRecordStore();
        RecordStore.deleteRecordStore(saveName);
        recordStore = RecordStore.openRecordStore(saveName, true);
        recordStore.addRecord(energyBuffer, 0, energyBuffer.length);
        recordStore.addRecord(intelligenceBuffer, 0, intelligenceBuffer.length);
        recordStore.addRecord(funBuffer, 0, funBuffer.length);
        recordStore.addRecord(hygieneBuffer, 0, hygieneBuffer.length);
        recordStore.addRecord(skillBuffer, 0, skillBuffer.length);
        recordStore.addRecord(birthTimeBuffer, 0, birthTimeBuffer.length);
        recordStore.addRecord(foodTimeBuffer, 0, foodTimeBuffer.length);
        recordStore.addRecord(studyTimeBuffer, 0, studyTimeBuffer.length);
        recordStore.addRecord(playTimeBuffer, 0, playTimeBuffer.length);
        recordStore.addRecord(hygieneTimeBuffer, 0, hygieneTimeBuffer.length);
        recordStore.addRecord(skillTimeBuffer, 0, skillTimeBuffer.length);
        recordStore.addRecord(deathTimeBuffer, 0, deathTimeBuffer.length);
        recordStore.addRecord(stageBuffer, 0, stageBuffer.length);
        recordStore.addRecord(moodBuffer, 0, moodBuffer.length);
        recordStore.addRecord(deadBuffer, 0, deadBuffer.length);
      }
      recordStore.closeRecordStore();
    } catch (RecordStoreException rse) {}
  }

  // Writes a 64-bit value into an 8-byte buffer, little-endian
  void writeLong(byte[] buffer, long value) {
    // The lowest byte is written first; for example, 10000 (0x2710) gives buffer[0] = 0x10 and
    // buffer[1] = 0x27, with the rest set to zero.
    buffer[0] = (byte) (value & 0xFF);
    buffer[1] = (byte) ((value >> 8) & 0xFF);
    buffer[2] = (byte) ((value >> 16) & 0xFF);
    buffer[3] = (byte) ((value >> 24) & 0xFF);
    buffer[4] = (byte) ((value >> 32) & 0xFF);
    buffer[5] = (byte) ((value >> 40) & 0xFF);
    buffer[6] = (byte) ((value >> 48) & 0xFF);
    buffer[7] = (byte) ((value >> 56) & 0xFF);
  }

  void loadGame() {
    byte[] energyBuffer = new byte[1];
    byte[] intelligenceBuffer = new byte[1];
    byte[] funBuffer = new byte[1];
    byte[] hygieneBuffer = new byte[1];
    byte[] skillBuffer = new byte[1];
    byte[] birthTimeBuffer = new byte[8];
    byte[] foodTimeBuffer = new byte[8];
    byte[] studyTimeBuffer = new byte[8];
    byte[] playTimeBuffer = new byte[8];
    byte[] hygieneTimeBuffer = new byte[8];
    byte[] skillTimeBuffer = new byte[8];
    byte[] deathTimeBuffer = new byte[8];
    byte[] stageBuffer = new byte[1];
    byte[] moodBuffer = new byte[1];
    byte[] deadBuffer = new byte[1];
    try {
      // With create true, the store is made empty when absent, which sends a first run into the
      // else branch.
      recordStore = RecordStore.openRecordStore(saveName, true);
      if (recordStore.getNumRecords() > 0) {
        // getRecord returns a new array holding the stored bytes, which replaces the preallocated
        // buffer, so the lengths match what saveGame wrote.
        energyBuffer = recordStore.getRecord(energySlot);
        intelligenceBuffer = recordStore.getRecord(intelligenceSlot);
        funBuffer = recordStore.getRecord(funSlot);
        hygieneBuffer = recordStore.getRecord(hygieneSlot);
        skillBuffer = recordStore.getRecord(skillSlot);
        birthTimeBuffer = recordStore.getRecord(birthTimeSlot);
        foodTimeBuffer = recordStore.getRecord(foodTimeSlot);
        studyTimeBuffer = recordStore.getRecord(studyTimeSlot);
        playTimeBuffer = recordStore.getRecord(playTimeSlot);
        hygieneTimeBuffer = recordStore.getRecord(hygieneTimeSlot);
        skillTimeBuffer = recordStore.getRecord(skillTimeSlot);
        deathTimeBuffer = recordStore.getRecord(deathTimeSlot);
        stageBuffer = recordStore.getRecord(stageSlot);
        moodBuffer = recordStore.getRecord(moodSlot);
        deadBuffer = recordStore.getRecord(deadSlot);
      } else {
        // Nothing is added to the store in this branch, so it stays empty until saveGame fills it.
        // The buffers are filled only so the shared decoding below can turn them back into fields.
        energyBuffer[0] = (byte) energy;
        intelligenceBuffer[0] = (byte) intelligence;
        funBuffer[0] = (byte) fun;
        hygieneBuffer[0] = (byte) hygiene;
        skillBuffer[0] = (byte) skill;
        // On a first run, birthTime starts now, while the stat clocks start 8 hours in the
        // past.
        birthTime = System.currentTimeMillis();
        // For example, with the clock at T, every stat clock becomes T - 28,800,000 milliseconds.
        skillTime = hygieneTime = playTime = studyTime = foodTime =
            System.currentTimeMillis() - timeOffset;
        writeLong(birthTimeBuffer, birthTime);
        writeLong(foodTimeBuffer, foodTime);
        writeLong(studyTimeBuffer, studyTime);
        writeLong(playTimeBuffer, playTime);
        writeLong(hygieneTimeBuffer, hygieneTime);
        writeLong(skillTimeBuffer, skillTime);
        // deathTime is not reset here, so it keeps its current value, which is 0 on a fresh start.
        writeLong(deathTimeBuffer, deathTime);
        stageBuffer[0] = (byte) stage;
        moodBuffer[0] = (byte) mood;
        deadBuffer[0] = (byte) dead;
      }
      recordStore.closeRecordStore();
    } catch (RecordStoreException rse) {}

    // Assigning a byte to an int sign-extends it, so stored bytes come back in the range -128 to
    // 127.
    energy = energyBuffer[0];
    intelligence = intelligenceBuffer[0];
    fun = funBuffer[0];
    hygiene = hygieneBuffer[0];
    skill = skillBuffer[0];
    birthTime = readLong(birthTimeBuffer);
    foodTime = readLong(foodTimeBuffer);
    studyTime = readLong(studyTimeBuffer);
    playTime = readLong(playTimeBuffer);
    hygieneTime = readLong(hygieneTimeBuffer);
    skillTime = readLong(skillTimeBuffer);
    deathTime = readLong(deathTimeBuffer);
    stage = stageBuffer[0];
    mood = moodBuffer[0];
    dead = deadBuffer[0];
  }

  public void commandAction(Command command, Displayable displayable) {
    // Quitting goes through destroyApp with unconditional set to true, which also clears the
    // display and calls returnToMenu before notifying the platform.
    if (command == quitCommand) destroyApp(true);
    else if (command == aboutCommand) {
      Alert alert = new Alert(title);
      alert.setString(aboutText);
      // Alert.FOREVER keeps the alert up until the user dismisses it, after which the display goes
      // back to the screen that was showing before.
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert);
    } else if (command == instructionsCommand) {
      Alert alert = new Alert(title);
      alert.setString(instructionsText);
      alert.setTimeout(Alert.FOREVER);
      display.setCurrent(alert);
    }
  }

  /**
   * All setup is done in the constructor, so when the app is resumed after pauseApp nothing is
   * built again.
   */
  public void startApp() throws MIDletStateChangeException {}

  public void pauseApp() {
    // This tells the platform the app has entered the paused state; no game state is saved here.
    notifyPaused();
  }

  public void destroyApp(boolean unconditional) {
    // The display is cleared and effects.returnToMenu is called first, because notifyDestroyed
    // must come last, once this cleanup is done.
    display.setCurrent(null);
    effects.returnToMenu();
    notifyDestroyed();
  }
}
