/*
 * Runs the chick-care screen as a Canvas with its own loop thread. The constructor loads images,
 * lays out the body area and menu, and applies offline stat decay; startThread then starts run,
 * which ticks about every 20 ms. Each tick redraws the body image into the back buffer, updates
 * life state, and draws either the menu/stats view or the dead screen, then blits the buffer in
 * paint. Key callbacks only record pendingKey and keyHeld, and the loop consumes them in
 * handleInput. Stats and timestamps live in VirtualChick statics, which applyActivity,
 * checkLifeState and returnToMenu update before saveGame persists them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DS_Effects extends Canvas implements Runnable {
	static VirtualChick chick;
	Display display;
	static int screenWidth; // Get the width of the Canvas
	static int screenHeight; // Get the height of the Canvas
	static Font titleFont;
	Thread gameThread;
	Image backBuffer; // back buffer image
	Graphics backGraphics; // graphic context of the back buffer
	static Random random = new Random();
	boolean running;
	static int centerX;
	static int centerY;
	/**
	 * bodyLeft..bodyBottom bound the body image on screen and also form the back buffer clip, so
	 * every later drawing call is limited to this rectangle.
	 */
	int bodyLeft;
	int bodyRight;
	int bodyTop;
	int bodyBottom;
	Font font;
	int menuIndex;
	int lastMenuIndex;
	Image[] animFrames;
	Image[] menuIcons;
	Image arrowLeftImage; // arrow left image
	Image arrowRightImage;
	Image foodImage;
	Image particle1Image;
	Image particle2Image;
	Image bodyImage;
	int chickX;
	int chickY;
	int iconX;
	int prevIconX;
	int nextIconX;
	int iconY;
	int arrowLeftX;
	int arrowRightX;
	int arrowY;
	/**
	 * Index 0..35 into frameSequence; it advances once per menu tick.
	 */
	int animFrame;
	/**
	 * Ticks since an action started; 108 ends it.
	 */
	int stateTicks;
	/**
	 * 1 while an activity animation runs, 0 when idle.
	 */
	int actionState;
	int showFood;
	int hintX;
	/**
	 * keyHeld gates handleInput. pendingKey holds the Canvas game action it should act on, or 0
	 * once consumed.
	 */
	boolean keyHeld; // a key is held
	int pendingKey;
	long statGain;
	/**
	 * Identity table, so a gain looked up by elapsed hours equals those hours.
	 */
	int gainTable[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	String deadLine1 = "Your chick is dead!!!";
	String deadLine2 = "Now you need to wait";
	String deadLine3 = "to have another chick";
	String hoursSuffix = " hours";
	String[] menuLabels = { "Food", "Study", "Play", "Clean", "Train", "Info" };
	String[] statLabels = { "Energy:     ", "Intelligent:", "Fun:        ", "Hygiene:    ", "Skill:      ", "Age:        " };
	String[] shortStatLabels = { "E:", "I:", "F:", "H:", "S:" };
	long[] statGains = new long[5];
	/**
	 * Slots 0..4 mirror the five stats each drawScreen. Slot 5 is never assigned here, so it stays
	 * 0 and only sizes the stats column.
	 */
	static int[] statPercents = new int[6];
	int[] frameSequence;
	int[] spriteSequenceTable;
	/**
	 * 1 selects the sad sprite set 6 and 0 the idle set 5 when an action ends.
	 */
	int chickVariant;
	static long ageHoursElapsed = 0;
	static long foodHoursElapsed = 0;
	static long studyHoursElapsed = 0;
	static long playHoursElapsed = 0;
	static long hygieneHoursElapsed = 0;
	static long skillHoursElapsed = 0;
	static long waitHoursLeft = 0;
	/**
	 * Hour counts use whole-hour buckets: now / msPerHour minus then / msPerHour.
	 */
	static long msPerHour = 3600000;
	/**
	 * 2 (all stats at least 20 and one above 80) turns on the particle effect.
	 */
	int alertLevel;
	/**
	 * 1 shows the stats list instead of the chick and menu.
	 */
	int statsView;
	int sequenceLength;
	/**
	 * How many particles may reappear after falling off the bottom; it ramps up to particleCount.
	 */
	int activeParticles;
	int particleSpeed;
	int particleCount;
	int[] particleX;
	int[] particleY;
	int[] particleVelocity;
	int[] particleOffset;
	boolean[] particleVisible;

	public DS_Effects(VirtualChick c, Display d) {
		statsView = 0;
		particleSpeed = 4;
		particleCount = 12;
		// Starts as a copy of row 5 of spriteSequenceTable, the idle row that matches the
		// /s15../s17 frames loaded below. Each entry picks animFrames slot 0, 1 or 2 for one tick.
		frameSequence = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1 };
		// 36-step frame sequences, one per sprite set
		spriteSequenceTable = new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 0, 0, 0, 1, 1, 1, 2, 2, 2, 0, 0, 0, 1, 1, 1, 2, 2, 2, 0, 0, 0, 1, 1, 1, 2, 2, 2,
				0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1,
				0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1,
				0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1,
				0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1
		};
		// Row r of the table pairs with images /s(r*3)../s(r*3+2). Rows 0..4 serve the five
		// activities, row 5 the idle chick and Info, and row 6 the sad chick.
		chick = c;
		display = d;
		menuIndex = 0;
		animFrame = 0;
		stateTicks = 0;
		actionState = 0;
		showFood = 0;
		keyHeld = false;
		pendingKey = 0;
		screenWidth = getWidth();
		screenHeight = getHeight();
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		try {
			particle1Image = Image.createImage("/h1");
		} catch (Exception e) {
		}
		try {
			particle2Image = Image.createImage("/h2");
		} catch (Exception e) {
		}
		try {
			foodImage = Image.createImage("/c");
		} catch (Exception e) {
		}
		try {
			arrowLeftImage = Image.createImage("/ar1");
		} catch (Exception e) {
		}
		try {
			arrowRightImage = Image.createImage("/ar2");
		} catch (Exception e) {
		}
		animFrames = new Image[3];
		// A dead chick loads only /s20 into slot 0. The other slots stay empty, and drawDeadScreen
		// draws only slot 0.
		if (VirtualChick.dead == 0) {
			for (int i = 0; i < 3; i++) {
				try {
					animFrames[i] = Image.createImage("/s" + (15 + i));
				} catch (Exception e) {
				}
			}
		} else {
			try {
				animFrames[0] = Image.createImage("/s20");
			} catch (Exception e) {
			}
		}
		menuIcons = new Image[6];
		for (int i = 0; i < 6; i++) {
			try {
				menuIcons[i] = Image.createImage("/i" + i);
			} catch (Exception e) {
			}
		}
		try {
			bodyImage = Image.createImage("/b");
		} catch (Exception e) {
		}
		// Centers the body on screen and clamps it to the edges. Example: 176x208 screen, 160x180
		// body gives left 8, right 168, top 14, bottom 194.
		bodyLeft = centerX - (bodyImage.getWidth() >> 1);
		if (bodyLeft < 0) {
			bodyLeft = 0;
		}
		bodyRight = bodyLeft + bodyImage.getWidth();
		if (bodyRight > screenWidth) {
			bodyRight = screenWidth;
		}
		bodyTop = centerY - (bodyImage.getHeight() >> 1);
		if (bodyTop < 0) {
			bodyTop = 0;
		}
		bodyBottom = centerY + (bodyImage.getHeight() >> 1);
		if (bodyBottom > screenHeight) {
			bodyBottom = screenHeight;
		}
		backGraphics.setColor(0); // set color to black
		backGraphics.fillRect(0, 0, screenWidth, screenHeight); // draw background
		// The clip is set after the black fill, so only the fill covers the whole screen.
		backGraphics.setClip(bodyLeft, bodyTop, bodyRight - bodyLeft, bodyBottom - bodyTop);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Reserves room for about three characters at the right edge for the +gain text.
		hintX = bodyRight - font.stringWidth("xxx") - 2;
		iconX = centerX - (menuIcons[0].getWidth() >> 1);
		// Leaves one text line plus 4 px under the icon row for the menu label.
		iconY = bodyBottom - menuIcons[0].getHeight() - (font.getHeight() + 4);
		// The neighbouring icons sit a third of the screen width to either side and are partly cut
		// off by the clip.
		prevIconX = iconX - (screenWidth / 3);
		nextIconX = iconX + (screenWidth / 3);
		arrowLeftX = iconX - 16;
		// Places the right arrow so its right edge is 16 px past the icon's right edge, mirroring
		// the left arrow 16 px before the icon.
		arrowRightX = iconX + menuIcons[0].getWidth() + 16 - arrowLeftImage.getWidth();
		arrowY = iconY + (menuIcons[0].getHeight() >> 1) - (arrowLeftImage.getHeight() >> 1);
		// The chick stands directly on top of the icon row. Its size comes from the first frame
		// loaded above, /s15 or /s20 when dead.
		chickX = centerX - (animFrames[0].getWidth() >> 1);
		chickY = iconY - animFrames[0].getHeight();
		lastMenuIndex = 0;
		initParticles(); // initialize the particle system
		// Applies the decay for hours since the saved timestamps before the first tick.
		decayStats();
		running = true;
		display.setCurrent(this);
	}

	/**
	 * Subtracts one point per 3 whole hours since each stat's timestamp, with integer division.
	 * Example: energy 50, last fed 7 hour boundaries ago, 7 / 3 = 2, so energy becomes 48. Nothing
	 * floors the result, so a stat can reach 0 or below, and checkLifeState then kills the chick.
	 */
	static void decayStats() {
		foodHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.foodTime / msPerHour;
		VirtualChick.energy -= (foodHoursElapsed / 3);
		studyHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.studyTime / msPerHour;
		VirtualChick.intelligence -= (studyHoursElapsed / 3);
		playHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.playTime / msPerHour;
		VirtualChick.fun -= (playHoursElapsed / 3);
		hygieneHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.hygieneTime / msPerHour;
		VirtualChick.hygiene -= (hygieneHoursElapsed / 3);
		skillHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.skillTime / msPerHour;
		VirtualChick.skill -= (skillHoursElapsed / 3);
	}

	/**
	 * run tests running only at the top of its loop, so the current pass finishes before the
	 * thread ends.
	 */
	void stopThread() {
		gameThread = null;
		running = false;
	}

	/**
	 * Draws the shadow 1 px down and right first, so the text colour ends up on top.
	 */
	void drawOutlinedText(String s, Font f, int shadowColor, int textColor, int x, int y, int anchor) {
		backGraphics.setFont(f);
		backGraphics.setColor(shadowColor);
		backGraphics.drawString(s, x + 1, y + 1, anchor);
		backGraphics.setColor(textColor);
		backGraphics.drawString(s, x, y, anchor);
	}

	/**
	 * Acts only while keyHeld is set and zeroes pendingKey once used, so each press triggers at
	 * most one step. It always ends by drawing the screen.
	 */
	void handleInput() {
		if (keyHeld) {
			// In the stats view any direction only closes the view and does not move the menu.
			if (statsView == 1 && (pendingKey == Canvas.DOWN || pendingKey == Canvas.LEFT || pendingKey == Canvas.UP || pendingKey == Canvas.RIGHT)) {
				pendingKey = 0;
				statsView = 0;
			} else if (pendingKey == Canvas.LEFT && statsView == 0) {
				pendingKey = 0;
				lastMenuIndex = menuIndex;
				menuIndex--;
				// Adding 6 before the modulo wraps 0 to 5: (-1 + 6) % 6 = 5.
				menuIndex = (menuIndex + 6) % 6;
			} else if (pendingKey == Canvas.RIGHT && statsView == 0) {
				pendingKey = 0;
				lastMenuIndex = menuIndex;
				menuIndex++;
				menuIndex %= 6;
			} else if (pendingKey == Canvas.FIRE) {
				pendingKey = 0;
				lastMenuIndex = menuIndex;
				// FIRE on Info opens the stats view. Since the menu cannot move while the view is
				// open, a second FIRE closes it.
				if (menuIndex == 5) {
					statsView ^= 1;
				}
				// Only Food sets showFood, which draws foodImage next to the chick until the
				// action ends.
				if (menuIndex == 0) {
					showFood = 1;
				} else {
					showFood = 0;
				}
				// Uses the hours that checkLifeState measured this tick. Info (5) matches no case,
				// so it changes no stat but still plays its animation.
				applyActivity();
				actionState = 1;
				stateTicks = 0;
				for (int i = 0; i < 3; i++) {
					try {
						// Loads the activity's three frames, for example Play (2) loads /s6, /s7
						// and /s8.
						animFrames[i] = Image.createImage("/s" + (menuIndex * 3 + i));
					} catch (Exception e) {
					}
				}
				animFrame = 0;
				for (int i = 0; i < 36; i++) {
					frameSequence[i] = spriteSequenceTable[menuIndex * 36 + i];
				}
			}
		}
		drawScreen();
	}

	/**
	 * Moves and draws up to particleCount falling sprites inside the body clip. It runs only when
	 * drawScreen sees alertLevel 2, so particles freeze while it is skipped.
	 */
	void updateParticles() {
		// Adds 4 per call, so all 12 particles may respawn after three calls.
		activeParticles += particleSpeed;
		if (activeParticles > particleCount) {
			activeParticles = particleCount;
		}
		int i;
		// Even indexes draw particle1Image and odd indexes draw particle2Image.
		for (i = 0; i < particleCount; i += 2) {
			// Random walk: nextInt() % 4 ranges from -3 to 3, and the clamp keeps velocity within
			// plus or minus particleSpeed (4).
			particleVelocity[i] += random.nextInt() % 4;
			if (particleVelocity[i] > particleSpeed) {
				particleVelocity[i] = particleSpeed;
			} else if (particleVelocity[i] < -particleSpeed) {
				particleVelocity[i] = -particleSpeed;
			}
			if (particleX != null) {
				particleX[i] += particleVelocity[i];
			}
			// Falls 1 to 4 px per tick, since abs(nextInt() % 4) is 0..3.
			particleY[i] += (1 + Math.abs(random.nextInt() % particleSpeed));
			// A particle past the bottom restarts 20 px above the top with reversed drift. It
			// stays visible only if its index is below activeParticles. X is never wrapped.
			if (particleY[i] >= screenHeight) {
				if (i < activeParticles) {
					particleVisible[i] = true;
				} else
					particleVisible[i] = false;
				particleY[i] = -20;
				particleVelocity[i] *= -1;
			}
			if (particleVisible[i])
				backGraphics.drawImage(particle1Image, particleX[i], particleY[i], Graphics.TOP | Graphics.LEFT);
		}
		// Same update for odd indexes, drawn with the second image.
		for (i = 1; i < particleCount; i += 2) {
			particleVelocity[i] += random.nextInt() % 4;
			if (particleVelocity[i] > particleSpeed) {
				particleVelocity[i] = particleSpeed;
			} else if (particleVelocity[i] < -particleSpeed) {
				particleVelocity[i] = -particleSpeed;
			}
			if (particleX != null) {
				particleX[i] += particleVelocity[i];
			}
			particleY[i] += (1 + Math.abs(random.nextInt() % particleSpeed));
			if (particleY[i] >= screenHeight) {
				if (i < activeParticles) {
					particleVisible[i] = true;
				} else
					particleVisible[i] = false;
				particleY[i] = -20;
				particleVelocity[i] *= -1;
			}
			if (particleVisible[i])
				backGraphics.drawImage(particle2Image, particleX[i], particleY[i], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Shows the /s20 frame and four lines: the first at the top of the body, the rest stacked from
	 * the icon row down, with the yellow line holding waitHoursLeft.
	 */
	void drawDeadScreen() {
		backGraphics.drawImage(animFrames[0], chickX, chickY, Graphics.TOP | Graphics.LEFT);
		drawOutlinedText(deadLine1, font, 0, 0xFF0000, centerX, bodyTop + 4, Graphics.TOP | Graphics.HCENTER);
		drawOutlinedText(deadLine2, font, 0, 0xFF0000, centerX, iconY + 4, Graphics.TOP | Graphics.HCENTER);
		drawOutlinedText(waitHoursLeft + hoursSuffix, font, 0, 0xFFFF00, centerX, iconY + (font.getHeight() + 4), Graphics.TOP | Graphics.HCENTER);
		drawOutlinedText(deadLine3, font, 0, 0xFF0000, centerX, iconY + font.getHeight() * 2 + 4, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Gain equals min(elapsed hours, 8), because gainTable is the identity. Example: fed 3 hours
	 * ago with energy 95 gives a gain of 3 and energy 98. After 12 hours the gain is 8, and the
	 * result is capped at 100. Waiting more than one hour also sets chickVariant to 1. The stat's
	 * timestamp then restarts at now, so the next gain counts from this action.
	 */
	void applyActivity() {
		switch (menuIndex) {
		case 0:
			if (foodHoursElapsed < 8)
				statGain = gainTable[(int) foodHoursElapsed];
			else
				statGain = 8;
			statGains[0] = statGain;
			VirtualChick.energy += statGain;
			if (VirtualChick.energy > 100) {
				VirtualChick.energy = 100;
			}
			if (foodHoursElapsed > 1) {
				chickVariant = 1;
			}
			VirtualChick.foodTime = System.currentTimeMillis();
			break;
		case 1:
			if (studyHoursElapsed < 8)
				statGain = gainTable[(int) studyHoursElapsed];
			else
				statGain = 8;
			statGains[1] = statGain;
			VirtualChick.intelligence += statGain;
			if (VirtualChick.intelligence > 100) {
				VirtualChick.intelligence = 100;
			}
			if (studyHoursElapsed > 1) {
				chickVariant = 1;
			}
			VirtualChick.studyTime = System.currentTimeMillis();
			break;
		case 2:
			if (playHoursElapsed < 8)
				statGain = gainTable[(int) playHoursElapsed];
			else
				statGain = 8;
			statGains[2] = statGain;
			VirtualChick.fun += statGain;
			if (VirtualChick.fun > 100) {
				VirtualChick.fun = 100;
			}
			if (playHoursElapsed > 1) {
				chickVariant = 1;
			}
			VirtualChick.playTime = System.currentTimeMillis();
			break;
		case 3:
			if (hygieneHoursElapsed < 8)
				statGain = gainTable[(int) hygieneHoursElapsed];
			else
				statGain = 8;
			statGains[3] = statGain;
			VirtualChick.hygiene += statGain;
			if (VirtualChick.hygiene > 100) {
				VirtualChick.hygiene = 100;
			}
			if (hygieneHoursElapsed > 1) {
				chickVariant = 1;
			}
			VirtualChick.hygieneTime = System.currentTimeMillis();
			break;
		case 4:
			if (skillHoursElapsed < 8)
				statGain = gainTable[(int) skillHoursElapsed];
			else
				statGain = 8;
			statGains[4] = statGain;
			VirtualChick.skill += statGain;
			if (VirtualChick.skill > 100) {
				VirtualChick.skill = 100;
			}
			if (skillHoursElapsed > 1) {
				chickVariant = 1;
			}
			VirtualChick.skillTime = System.currentTimeMillis();
		}
	}

	/**
	 * Makes this canvas current and starts the loop thread only if none is alive, so calling it
	 * twice does not start a second loop.
	 */
	void startThread() {
		try {
			display.setCurrent(this);
			running = true;
			if (gameThread == null) {
				gameThread = new Thread(this);
			}
			if (!gameThread.isAlive()) {
				gameThread.start(); // start it
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops the image references and clears running and gameThread before saving, so the loop ends
	 * after its current pass.
	 */
	void returnToMenu() {
		// Leaving restarts every stat clock at now before the save, so the next start's decayStats
		// counts only the hours away.
		VirtualChick.foodTime = System.currentTimeMillis();
		VirtualChick.studyTime = System.currentTimeMillis();
		VirtualChick.playTime = System.currentTimeMillis();
		VirtualChick.hygieneTime = System.currentTimeMillis();
		VirtualChick.skillTime = System.currentTimeMillis();
		VirtualChick.mood = 1;
		menuIcons = null;
		animFrames = null;
		particle2Image = null;
		foodImage = null;
		particle1Image = null;
		arrowRightImage = null;
		arrowLeftImage = null;
		running = false;
		gameThread = null;
		chick.saveGame();
	}

	/**
	 * Called by handleInput every live tick after the body image has been redrawn. It computes the
	 * particle alert, then draws either the stats list or the animated chick with the icon
	 * carousel.
	 */
	void drawScreen() // draw the menu or the stats view
	{
		alertLevel = 0; // alert level for particles
		// The first condition needs every stat at least 20 and the second needs any stat above 80,
		// so alertLevel reaches 2 only when both hold.
		if (VirtualChick.energy >= 20 && VirtualChick.intelligence >= 20 && VirtualChick.fun >= 20 && VirtualChick.hygiene >= 20 && VirtualChick.skill >= 20) {
			alertLevel++;
		}
		if (VirtualChick.energy > 80 || VirtualChick.intelligence > 80 || VirtualChick.fun > 80 || VirtualChick.hygiene > 80 || VirtualChick.skill > 80) {
			alertLevel++;
		}
		statPercents[0] = VirtualChick.energy;
		statPercents[1] = VirtualChick.intelligence;
		statPercents[2] = VirtualChick.fun;
		statPercents[3] = VirtualChick.hygiene;
		statPercents[4] = VirtualChick.skill;
		if (statsView == 1) {
			// Sizes the column from the Age label plus five placeholder characters. Values start
			// at textCol, after the widest label.
			int textW = font.stringWidth(statLabels[5] + "xxxxx" + statPercents[5] + hoursSuffix);
			int lineH = font.getHeight() + 4;
			int textX = centerX - (textW >> 1);
			int textCol = textX + font.stringWidth(statLabels[5] + "xxxxx");
			// Six rows of lineH starting three rows above center keep the list roughly centered
			// vertically.
			int textY = centerY - lineH * 3;
			for (int i = 0; i < 5; i++) {
				drawOutlinedText(statLabels[i], font, 0, 0xFF0000, textX, textY + lineH * i, Graphics.TOP | Graphics.LEFT);
				// Values under 20 are drawn in cyan, over 80 in orange, and the rest in yellow.
				if (statPercents[i] < 20) {
					drawOutlinedText(statPercents[i] + "%", font, 0, 0xFFFF, textCol, textY + lineH * i, Graphics.TOP | Graphics.LEFT);
				} else if (statPercents[i] > 80) {
					drawOutlinedText(statPercents[i] + "%", font, 0, 0xFF7F00, textCol, textY + lineH * i, Graphics.TOP | Graphics.LEFT);
				} else {
					drawOutlinedText(statPercents[i] + "%", font, 0, 0xFFFF00, textCol, textY + lineH * i, Graphics.TOP | Graphics.LEFT);
				}
			}
			drawOutlinedText(statLabels[5], font, 0, 0xFF0000, textX, textY + lineH * 5, Graphics.TOP | Graphics.LEFT);
			// Age counts from birthTime, which checkLifeState sets again at each new stage.
			ageHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.birthTime / msPerHour;
			drawOutlinedText(ageHoursElapsed + hoursSuffix, font, 0, 0xFFFF00, textCol, textY + lineH * 5, Graphics.TOP | Graphics.LEFT);
		} else {
			animFrame++;
			animFrame %= 36;
			if (actionState == 1) {
				stateTicks++;
				// The stat and +gain banner shows only for Food..Train and only while the cursor
				// is still on the activity that was fired. Moving left or right sets lastMenuIndex
				// to the old index and hides it.
				if (menuIndex < 5 && lastMenuIndex == menuIndex) {
					drawOutlinedText(shortStatLabels[menuIndex] + " " + statPercents[menuIndex] + "%", font, 0, 0xFFFFFF, bodyLeft + 2, bodyTop + 2, Graphics.TOP | Graphics.LEFT);
					drawOutlinedText("+" + statGains[menuIndex] + "%", font, 0, 0xFFFF7F, hintX, bodyTop + 2, Graphics.TOP | Graphics.LEFT);
				}
				// 108 ticks equal three passes through a 36-step sequence. After that the chick
				// returns to idle set 5, or sad set 6 when chickVariant is 1.
				if (stateTicks == 108) {
					showFood = 0;
					stateTicks = 0;
					actionState = 0;
					int sequenceSet = 5;
					if (chickVariant == 1) {
						sequenceSet = 6;
					}
					for (int i = 0; i < 3; i++) {
						try {
							animFrames[i] = Image.createImage("/s" + (sequenceSet * 3 + i));
						} catch (Exception e) {
						}
					}
					animFrame = 0;
					for (int i = 0; i < 36; i++) {
						frameSequence[i] = spriteSequenceTable[sequenceSet * 36 + i];
					}
				}
			}
			// frameSequence values are 0..2, so they always index a loaded animFrames slot.
			backGraphics.drawImage(animFrames[frameSequence[animFrame]], chickX, chickY, Graphics.TOP | Graphics.LEFT);
			if (showFood == 1) {
				// Food is drawn 10 px left of the chick and resting on the icon row.
				backGraphics.drawImage(foodImage, chickX - 10, iconY - foodImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			backGraphics.drawImage(menuIcons[menuIndex], iconX, iconY, Graphics.TOP | Graphics.LEFT);
			// The previous and next icons wrap like the menu index, so at Food the left icon is
			// Info.
			backGraphics.drawImage(menuIcons[(menuIndex - 1 + 6) % 6], prevIconX, iconY, Graphics.TOP | Graphics.LEFT);
			backGraphics.drawImage(menuIcons[(menuIndex + 1) % 6], nextIconX, iconY, Graphics.TOP | Graphics.LEFT);
			backGraphics.drawImage(arrowLeftImage, arrowLeftX, arrowY, Graphics.TOP | Graphics.LEFT);
			backGraphics.drawImage(arrowRightImage, arrowRightX, arrowY, Graphics.TOP | Graphics.LEFT);
			drawOutlinedText(menuLabels[menuIndex], font, 0, 0xFF0000, centerX, bodyBottom - font.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
		}
		// Drawn last, so particles appear over the chick and menu.
		if (alertLevel == 2) {
			updateParticles();
		}
	}

	/**
	 * Allocates the particle arrays at particleCount and scatters every particle across the
	 * screen, all visible, with activeParticles back at 0.
	 */
	void initParticles() {
		activeParticles = 0;
		sequenceLength = particleCount;
		particleX = new int[sequenceLength];
		particleVelocity = new int[sequenceLength];
		particleY = new int[sequenceLength];
		particleOffset = new int[sequenceLength];
		particleVisible = new boolean[sequenceLength];
		// initialize the particle data
		for (int i = 0; i < sequenceLength; i++) {
			// abs(nextInt() % 9) is 0..8, so after subtracting 4 the velocity is between -4 and 4.
			particleVelocity[i] = Math.abs(random.nextInt() % ((particleSpeed << 1) + 1)) - particleSpeed; // get velocity
			particleX[i] = Math.abs(random.nextInt() % screenWidth); // get horizontal start position
			particleY[i] = Math.abs(random.nextInt() % screenHeight); // get vertical start position
			particleVisible[i] = true;
		}
	}

	/**
	 * Runs first on every tick. While dead, it counts down the wait and revives the chick when the
	 * wait reaches 0. While alive, it refreshes the elapsed hours used by applyActivity and
	 * switches between normal, sad and dead states.
	 */
	void checkLifeState() {
		if (VirtualChick.dead == 1) {
			// The remaining wait is stage * 8 hours minus the hours since deathTime. At stage 2
			// after 5 hours it shows 11.
			waitHoursLeft = (VirtualChick.stage * 8) - (System.currentTimeMillis() / msPerHour - VirtualChick.deathTime / msPerHour);
			if (waitHoursLeft <= 0) {
				int sequenceSet;
				waitHoursLeft = 0;
				VirtualChick.birthTime = System.currentTimeMillis();
				// The stat clocks start timeOffset ms before now, while birthTime (age) starts at
				// now.
				long clockStart = System.currentTimeMillis() - VirtualChick.timeOffset;
				VirtualChick.skillTime = clockStart;
				VirtualChick.hygieneTime = clockStart;
				VirtualChick.playTime = clockStart;
				VirtualChick.studyTime = clockStart;
				VirtualChick.foodTime = clockStart;
				VirtualChick.mood = 0;
				// abs(nextInt() % 8) is 0..7, so each revived stat starts between 30 and 37.
				VirtualChick.energy = 30 + Math.abs(random.nextInt() % 8);
				VirtualChick.intelligence = 30 + Math.abs(random.nextInt() % 8);
				VirtualChick.hygiene = 30 + Math.abs(random.nextInt() % 8);
				VirtualChick.skill = 30 + Math.abs(random.nextInt() % 8);
				VirtualChick.fun = 30 + Math.abs(random.nextInt() % 8);
				// A higher stage makes the next death's wait 8 hours longer.
				VirtualChick.stage++;
				chickVariant = 0;
				VirtualChick.dead = 0;
				menuIndex = 0;
				sequenceSet = 5;
				if (chickVariant == 1) {
					sequenceSet = 6;
				}
				for (int i = 0; i < 3; i++) {
					try {
						animFrames[i] = Image.createImage("/s" + (sequenceSet * 3 + i));
					} catch (Exception e) {
					}
				}
				animFrame = 0;
				for (int i = 0; i < 36; i++) {
					frameSequence[i] = spriteSequenceTable[sequenceSet * 36 + i];
				}
			}
		} else {
			// Only measures hours here; decay itself is applied by decayStats.
			foodHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.foodTime / msPerHour;
			studyHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.studyTime / msPerHour;
			playHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.playTime / msPerHour;
			hygieneHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.hygieneTime / msPerHour;
			skillHoursElapsed = System.currentTimeMillis() / msPerHour - VirtualChick.skillTime / msPerHour;
			if (VirtualChick.energy > 0 && VirtualChick.intelligence > 0 && VirtualChick.fun > 0 && VirtualChick.hygiene > 0 && VirtualChick.skill > 0) {
				// Clearing chickVariant does not reload sprites. The idle set returns when the
				// next action ends at tick 108.
				if (VirtualChick.energy >= 20 && VirtualChick.intelligence >= 20 && VirtualChick.fun >= 20 && VirtualChick.hygiene >= 20 && VirtualChick.skill >= 20) {
					chickVariant = 0;
				} else {
					// Loads the sad frames /s18../s20 and row 6 only on the change from normal to
					// sad, not on every tick.
					if (chickVariant == 0) {
						for (int i = 0; i < 3; i++) {
							try {
								animFrames[i] = Image.createImage("/s" + (18 + i));
							} catch (Exception e) {
							}
						}
						animFrame = 0;
						for (int i = 0; i < 36; i++) {
							frameSequence[i] = spriteSequenceTable[6 * 36 + i];
						}
					}
					chickVariant = 1;
				}
			} else {
				// Any stat at or below 0 kills the chick, and deathTime starts the wait
				// counted in the dead branch above.
				try {
					animFrames[0] = Image.createImage("/s20");
				} catch (Exception e) {
				}
				chickVariant = 0;
				VirtualChick.deathTime = System.currentTimeMillis();
				VirtualChick.dead = 1;
			}
		}
	}

	/**
	 * Maps game actions and the 4, 6, 2, 8 and 5 number keys to LEFT, RIGHT, UP, DOWN and FIRE.
	 * The number-key checks run second, so their mapping wins. It only records the key for the
	 * loop thread.
	 */
	public void keyPressed(int key) // handle key presses
	{
		switch (this.getGameAction(key)) { // get the game action code
		case Canvas.LEFT:
			pendingKey = LEFT;
			keyHeld = true;
			break;
		case Canvas.RIGHT:
			pendingKey = RIGHT;
			keyHeld = true;
			break;
		case Canvas.UP:
			pendingKey = UP;
			keyHeld = true;
			break;
		case Canvas.DOWN:
			pendingKey = DOWN;
			keyHeld = true;
			break;
		case Canvas.FIRE:
			pendingKey = FIRE;
			keyHeld = true;
			break;
		}
		if (key == Canvas.KEY_NUM4) {
			pendingKey = LEFT;
			keyHeld = true;
		} else if (key == Canvas.KEY_NUM6) {
			pendingKey = RIGHT;
			keyHeld = true;
		}
		if (key == Canvas.KEY_NUM2) {
			pendingKey = UP;
			keyHeld = true;
		}
		if (key == Canvas.KEY_NUM8) {
			pendingKey = DOWN;
			keyHeld = true;
		} else if (key == Canvas.KEY_NUM5) {
			pendingKey = FIRE;
			keyHeld = true;
		}
	}

	/**
	 * Clears keyHeld only for LEFT and RIGHT. Other keys need no release, because handleInput
	 * zeroes pendingKey after acting.
	 */
	public void keyReleased(int key) // handle key releases
	{
		switch (this.getGameAction(key)) { // get the game action code
		case Canvas.LEFT:
			keyHeld = false;
			break;
		case Canvas.RIGHT:
			keyHeld = false;
			break;
		}
		if (key == Canvas.KEY_NUM4) {
			keyHeld = false;
		} else if (key == Canvas.KEY_NUM6) {
			keyHeld = false;
		}
	}

	/**
	 * Records the direction but clears keyHeld, so handleInput ignores repeats and holding a key
	 * moves the menu only once per press.
	 */
	public void keyRepeated(int key) // handle key repeats
	{
		switch (this.getGameAction(key)) { // get the game action code
		case Canvas.LEFT:
			pendingKey = LEFT;
			keyHeld = false;
			break;
		case Canvas.RIGHT:
			pendingKey = RIGHT;
			keyHeld = false;
			break;
		}
		if (key == Canvas.KEY_NUM4) {
			pendingKey = LEFT;
			keyHeld = false;
		} else if (key == Canvas.KEY_NUM6) {
			pendingKey = RIGHT;
			keyHeld = false;
		}
	}

	/**
	 * Only copies the finished back buffer. All drawing happens on the loop thread.
	 */
	protected void paint(Graphics g) {
		if (backBuffer != null) // if not null
		{
			g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * serviceRepaints waits for paint to finish before the sleep, so each back buffer frame is
	 * shown before the next tick draws over it.
	 */
	public void run() // the thread's main loop
	{
		while (running) {
			// Redrawing the full body image first erases the previous frame inside the clip.
			backGraphics.drawImage(bodyImage, bodyLeft, bodyTop, Graphics.TOP | Graphics.LEFT);
			checkLifeState();
			// checkLifeState may have just set dead, so this test sees the state from the same
			// tick.
			if (VirtualChick.dead == 0) {
				handleInput(); // check if a key press is pending
			} else {
				drawDeadScreen();
			}
			repaint(); // tell system we want to repaint screen
			serviceRepaints();
			try {
				Thread.sleep(20); // pause to slow things down
			} catch (InterruptedException ie) {
			}
		}
	}
}
