/*
 * A full-screen canvas that maps numeric screen ids to menus and dialogs. onScreenChange is called
 * with the previous and next screen id. It either hands the id to buildScreen, fills an
 * operator-service menu itself, opens a dialog, or sets a timeout deadline. After that, while a
 * game is running and the screen really changed, it pauses play or switches the background.
 * buildScreen and the service branch both fill a screen the same way: openMenu first, then addItem
 * calls that each pair a text with a target screen or packed value, then setFocus. Many screens
 * share labels, texts, currentTime and the operator-community checks.
 */
package com.ixtatec.paparazzi;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends FullCanvas implements Runnable
{
	volatile boolean running;
	/**
	 * Per-stage rows; column 1 holds the texts index that screens 17 and 18 show for the current
	 * stage.
	 */
	private static final int[][] stageInfo;
	private static final int[][] extraTable;
	private static final String[] names;
	private static final String[] messages;
	private static final int[] valueTable;
	private Vector items;
	private StringBuffer textBuffer;
	private int[] highScores;
	private int[] counters;
	/**
	 * Counts down once per build of screen 2; the value shown is the value before the decrement.
	 */
	private int countdown;
	/**
	 * Deadline on the currentTime clock, set 1000 ms ahead each time screen 2 is built.
	 */
	private long countdownDeadline;
	private int[] offsets;
	private String[] highScoreNames;
	private int mode;
	private int returnScreen;
	private int endReason;
	/**
	 * -1 means there is no stage to resume, which changes the main menu's first entries.
	 */
	private int stage;
	private boolean dirty;
	private int[] positions;
	private int[] keys;
	private boolean tickDone;
	private int statThird;
	private int statFourth;
	/**
	 * -1 when nothing was unlocked; otherwise an index into getGadgetIds and getUnlockFlags.
	 */
	private int unlockedGadget;
	private int statSecond;
	private int frame;
	private int statFirst;
	private int statTime;
	private int remainingCount;
	/**
	 * Target that screen 2 stores for when its countdown deadline passes.
	 */
	private int pendingTarget;
	public Widget[] widgets;
	public long currentTime;
	public int result;
	public int target;
	public Widget templateWidget;
	public String serverMessage;
	public String dialogTitle;
	public boolean serviceDisabled;
	public String[] texts;
	public String dialogText;
	public boolean inGame;
	Object lock;
	boolean dialogShown;
	/**
	 * Absolute System.currentTimeMillis deadline, set only for screens 55, 56 and 65.
	 */
	long timeout;
	int counter;
	/**
	 * Screen 52 uses this both as its back target and as the target of its only item, so it
	 * returns to wherever it was opened from.
	 */
	int previousScreen;
	String inputText;
	String confirmText;
	boolean dialogActive;
	String[] labels;
	boolean menuActive;
	Image markIcon;
	/**
	 * Back target of the options screen 6; it becomes 3 when the main menu is entered and 12 when
	 * a pause screen is entered.
	 */
	int optionsBack;
	/**
	 * Compared with the current score in the pause menu to choose the score item's target.
	 */
	int highScore;

	/**
	 * The first switch prepares the new screen. The second runs only when the id changed during a
	 * game, and some of its branches return early.
	 */
	private void onScreenChange(int oldScreen, int newScreen) {
		if (newScreen == 3) {
			optionsBack = 3;
		}
		switch (newScreen) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 16:
			case 17:
			case 18:
			case 19:
			case 23:
			case 26:
			case 53:
			case 57:
			case 66:
			case 68:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
				menuActive = true;
				buildScreen(newScreen);
				break;
			case 12:
			case 67:
			case 69:
				optionsBack = 12;
				buildScreen(newScreen);
				break;
			case 13:
			case 14:
			case 15:
				{
					int titleIndex;
					// Screen 14 gets title label 23, while screens 13 and 15 get label 22; all
					// three share body label 15.
					if (newScreen != 14) {
						titleIndex = 22;
					} else {
						titleIndex = 23;
					}
					dialogTitle = labels[titleIndex];
					dialogText = labels[15];
					dialogShown = true;
					dialogActive = true;
					// The menu is cleared before the dialog is shown, so the dialog replaces any
					// menu still on screen.
					clearMenu();
					showDialog();
					break;
				}
			case 27:
			case 29:
			case 30:
			case 32:
			case 33:
			case 35:
			case 36:
			case 37:
			case 39:
			case 40:
			case 42:
			case 43:
			case 45:
			case 46:
			case 49:
			case 50:
			case 51:
			case 52:
			case 58:
				// Every id routed here has its own case, and each one opens a menu, adds its items
				// and focuses the first item.
				switch (newScreen) {
					case 27:
						{
							int titleId = getServiceTitleId();
							openMenu(texts[titleId], labels[14], labels[11], 3, 1, 1);
							// Bit value 2 of the feature flags controls whether the item targeting
							// screen 41 appears.
							if ((getFeatureFlags() & 2) != 0) {
								addItem(texts[72], 41);
							}
							addItem(texts[75], 37);
							if (!getOperatorCommunity().equals("IPC")) {
								addItem(texts[73], 48);
							}
							if (getOperatorCommunity().equals("SPR") && getCatalogUrl() != null) {
								addItem(texts[76], 47);
							}
							setFocus(0);
							break;
						}
					case 29:
						{
							openMenu(texts[85], labels[14], null, 3, 1, 1);
							int textId;
							// Operator codes SPR and NXT share text 66; any other community gets
							// text 90.
							if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT")) {
								textId = 90;
							} else {
								textId = 66;
							}
							addItem(texts[textId], 32);
							addItem(texts[87], packPair(1, 61));
							setFocus(0);
							break;
						}
					case 30:
						openMenu(texts[86], texts[12], null, 61, 2, 1);
						addItem(getInfoText(), 61);
						setFocus(0);
						break;
					case 32:
						{
							int nextScreen = 34;
							// Only the SPR community passes through the extra confirmation screen
							// 33; the others go straight to 34.
							if (getOperatorCommunity().equals("SPR")) {
								nextScreen = 33;
							}
							openMenu(texts[67], labels[14], labels[13], 29, 4, 1);
							addItem(texts[68], nextScreen);
							addItem(inputText, nextScreen);
							setFocus(0);
							break;
						}
					case 33:
						openMenu(texts[67], labels[14], labels[13], 32, 8, 1);
						addItem(texts[69], 34);
						addItem(confirmText, 34);
						setFocus(0);
						break;
					case 35:
						openMenu(texts[67], labels[10], null, 61, 2, 1);
						addItem(serverMessage, 61);
						setFocus(0);
						break;
					case 36:
						openMenu(texts[67], labels[10], null, 29, 2, 1);
						// result 0 shows a success text that leads to the main menu 3; any other
						// result shows serverMessage and leads back to 29.
						if (result == 0) {
							int textId;
							if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT")) {
								textId = 91;
							} else {
								textId = 70;
							}
							addItem(texts[textId], 3);
						} else {
							addItem(serverMessage, 29);
						}
						setFocus(0);
						break;
					case 37:
						{
							int[] optionIds = getOptionIds();
							openMenu(texts[81], labels[14], labels[11], 27, 1, 1);
							// The loop walks the option ids from last to first and packs index + 1
							// with 38 into each item. With three options, the first item added
							// carries index 3 and the last carries 1.
							for (int index = optionIds.length - 1; index >= 0; index--) {
								int textId = optionIds[index];
								addItem(texts[textId], packPair(index + 1, 38));
							}
							setFocus(0);
							break;
						}
					case 39:
						{
							String[] args = new String[1];
							// result must be a valid index into getOptionIds, because it picks the
							// option name used as the format argument.
							int optionId = getOptionIds()[result];
							args[0] = texts[optionId];
							openMenu(texts[81], labels[11], labels[16], 27, 2, 1);
							int textId;
							if (!getOperatorCommunity().equals("SPR")) {
								textId = 92;
							} else {
								textId = 82;
							}
							addFormattedItem(texts[textId], args, 37);
							setFocus(0);
							break;
						}
					case 40:
						openMenu(texts[81], labels[10], null, 27, 2, 1);
						addItem(texts[83], 27);
						setFocus(0);
						break;
					case 42:
						{
							// result becomes the single string argument that fills serverMessage's
							// placeholder.
							String[] args = {new StringBuffer().append("").append(result).toString()};
							openMenu(texts[109], null, labels[11], 27, 2, 1);
							addFormattedItem(serverMessage, args, 27);
							setFocus(0);
							break;
						}
					case 43:
						openMenu(texts[109], labels[10], null, 27, 2, 1);
						addItem(texts[78], 27);
						setFocus(0);
						break;
					case 45:
						{
							int titleId = getServiceTitleId();
							openMenu(texts[titleId], labels[10], null, 3, 2, 1);
							addItem(serverMessage, 3);
							setFocus(0);
							break;
						}
					case 46:
						{
							int titleId = getServiceTitleId();
							openMenu(texts[titleId], labels[10], null, 3, 2, 1);
							addItem(texts[112], 3);
							setFocus(0);
							break;
						}
					case 49:
						openMenu(texts[73], labels[10], null, 27, 2, 1);
						addItem(serverMessage, 27);
						setFocus(0);
						break;
					case 50:
						openMenu(texts[73], labels[10], null, 27, 2, 1);
						addItem(texts[80], 27);
						setFocus(0);
						break;
					case 51:
						{
							int titleId = getServiceTitleId();
							openMenu(texts[titleId], labels[10], null, 61, 2, 1);
							int textId;
							if (!getOperatorCommunity().equals("SPR") && !getOperatorCommunity().equals("NXT")) {
								textId = 93;
							} else {
								textId = 88;
							}
							addItem(texts[textId], 61);
							setFocus(0);
							break;
						}
					case 52:
						openMenu(null, null, labels[18], previousScreen, 2, 1);
						addItem(texts[64], previousScreen);
						setFocus(0);
						break;
					case 58:
						{
							int titleId = getServiceTitleId();
							openMenu(texts[titleId], labels[8], labels[9], 3, 2, 1);
							addItem(texts[114], 44);
							setFocus(0);
							break;
						}
					default:
						break;
				}
				break;
			case 55:
				menuActive = false;
				// Each deadline is measured from now: 1 s for screen 55 (which also turns the menu
				// off), 2 s for 56 and 10 s for 65.
				timeout = System.currentTimeMillis() + 1000;
				break;
			case 56:
				timeout = System.currentTimeMillis() + 2000;
				break;
			case 65:
				timeout = System.currentTimeMillis() + 10000;
				break;
			default:
				break;
		}
		if (newScreen != oldScreen && inGame) {
			switch (newScreen) {
				case 12:
				case 67:
				case 69:
					// Pausing returns at once, so the background logic below is skipped for these
					// screens.
					pause();
					return;
				case 13:
				case 14:
				case 15:
					setBackground(1);
					break;
				default:
					// Leaving one of the dialog screens, or screen 69, restores background 0.
					switch (oldScreen) {
						case 13:
						case 14:
						case 15:
						case 69:
							setBackground(0);
							return;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Most cases return right after setFocus; case 68 breaks instead, with the same effect because
	 * nothing follows the switch.
	 */
	public final void buildScreen(int screen) {
		switch (screen) {
			case 2:
				{
					String[] args = new String[1];
					openMenu(null, labels[8], labels[9], packPair(0, 28), 2, 1);
					// Only the first tick, with countdown at 10, enables both keys; every later
					// tick enables only the second one.
					if (countdown != 10) {
						setKeysEnabled(false, true);
					} else {
						setKeysEnabled(true, true);
					}
					int textId;
					if (inGame) {
						textId = 16;
					} else {
						textId = 15;
					}
					int nextTarget;
					// At 0 the pending target leaves the countdown for 28, carrying whether a game
					// is running. Otherwise it rebuilds screen 2. For example, countdown 1 shows
					// "1" and becomes 0; the next build shows "0", targets 28 and leaves countdown
					// at -1.
					if (countdown == 0) {
						int resumeFlag;
						if (inGame) {
							resumeFlag = 1;
						} else {
							resumeFlag = 0;
						}
						nextTarget = packTriple(0, resumeFlag, 28);
					} else {
						nextTarget = packTriple(1, 0, 2);
					}
					args[0] = new StringBuffer().append("").append(countdown).toString();
					addFormattedItem(texts[textId], args, packPair(1, 28));
					// The deadline uses currentTime rather than the system clock; clearing
					// tickDone lets the next tick act once more.
					countdownDeadline = currentTime + 1000;
					pendingTarget = nextTarget;
					tickDone = false;
					setFocus(0);
					countdown--;
					return;
				}
			case 3:
				{
					openMenu(null, labels[14], null, 8, 1, 1);
					int hasStage;
					// With a stage, the menu offers resume (returnScreen) and new game through
					// confirmation screen 26. Without one, new game goes straight to 78.
					if (stage == -1) {
						hasStage = 0;
					} else {
						hasStage = 1;
					}
					if (hasStage != 0) {
						addItem(texts[12], returnScreen);
						addItem(texts[13], 26);
					} else {
						addItem(texts[13], 78);
					}
					// The service entry needs a non-null operator community and serviceDisabled
					// false.
					if (getOperatorCommunity() != null && !serviceDisabled) {
						int titleId = getServiceTitleId();
						addItem(texts[titleId], 27);
					}
					addItem(texts[146], 75);
					addItem(texts[14], 4);
					if (getLobbyUrl() != null) {
						addItem(texts[18], 23);
					}
					// Scores are offered when local scores exist, or when there is no operator
					// community at all.
					if (hasLocalScores() || getOperatorCommunity() == null) {
						addItem(texts[21], 9);
					}
					addItem(labels[17], 6);
					addItem(labels[12], 8);
					setFocus(0);
					return;
				}
			case 4:
				{
					openMenu(texts[14], labels[14], labels[11], 3, 1, 1);
					int labelId;
					if (!inGame) {
						labelId = 20;
					} else {
						labelId = 19;
					}
					addItem(labels[labelId], packPair(1, 4));
					if (hasAdvancedOptions()) {
						addItem(texts[22], 5);
					}
					setFocus(-1);
					return;
				}
			case 5:
				showSubScreen(4, labels[11]);
				return;
			case 6:
				openMenu(labels[17], labels[14], labels[11], optionsBack, 1, 1);
				addItem(texts[0], 70);
				addItem(texts[8], 71);
				addItem(texts[2], 72);
				addItem(texts[4], 73);
				addItem(texts[6], 74);
				addItem(texts[146], 77);
				addItem(texts[10], 7);
				setFocus(0);
				return;
			case 7:
				{
					String[] args = new String[3];
					openMenu(texts[10], null, labels[11], 6, 2, 1);
					// getAppProperty reads these attributes from the application descriptor or
					// manifest and returns null for any that are absent.
					args[0] = ((MIDlet) Main.instance).getAppProperty("MIDlet-Name");
					args[1] = ((MIDlet) Main.instance).getAppProperty("MIDlet-Version");
					args[2] = ((MIDlet) Main.instance).getAppProperty("MIDlet-Vendor");
					addFormattedItem(texts[11], args, 6);
					setFocus(0);
					return;
				}
			case 8:
				openMenu(labels[12], labels[8], labels[9], 3, 2, 1);
				addItem(texts[25], 20);
				setFocus(0);
				return;
			case 9:
				openMenu(texts[21], null, labels[11], 3, 2, 1);
				// Exactly five rows are built, so highScores and highScoreNames need at least five
				// entries. Each row reads like "1. ", a name, then " - 1200".
				for (int rank = 0; rank < 5; rank++) {
					addWidget(Widget.createRow(this, templateWidget, new StringBuffer().append("").append(rank + 1).append(". ").toString(), highScoreNames[rank],
							new StringBuffer().append(" - ").append(highScores[rank]).toString(), 124), 3);
				}
				setFocus(0);
				return;
			case 12:
				{
					openMenu(labels[5], labels[14], labels[11], returnScreen, 1, 5);
					addItem(labels[1], returnScreen);
					// Only when returning to screen 13 is a score item added. A score above
					// highScore targets 67; an equal or lower score targets 84.
					if (returnScreen == 13) {
						int score = currentScore();
						String[] args = new String[1];
						args[0] = formatScore(templateWidget, score);
						String label = labels[24];
						int nextScreen;
						if (score <= highScore) {
							nextScreen = 84;
						} else {
							nextScreen = 67;
						}
						addFormattedItem(label, args, nextScreen);
					}
					int labelId;
					if (!inGame) {
						labelId = 20;
					} else {
						labelId = 19;
					}
					addItem(labels[labelId], packPair(1, 12));
					addItem(labels[17], 6);
					addItem(labels[3], 69);
					setFocus(0);
					return;
				}
			case 16:
				openMenu(texts[57], labels[10], null, 59, 2, 4);
				addItem(texts[58], 59);
				setFocus(0);
				return;
			case 17:
				{
					openMenu(null, labels[10], labels[11], 3, 2, 3);
					int textId = stageInfo[stage][1];
					addItem(texts[textId], 81);
					setFocus(0);
					return;
				}
			case 18:
				{
					openMenu(null, labels[10], labels[11], 3, 2, 2);
					String text;
					// With nothing unlocked, endReason 1 and 2 pick texts 59 and 60, and any other
					// reason shows the stage text. With a gadget unlocked, text 147 is shown with
					// the gadget name as its argument.
					if (unlockedGadget == -1) {
						switch (endReason) {
							case 1:
								text = texts[59];
								break;
							case 2:
								text = texts[60];
								break;
							default:
								{
									int textId = stageInfo[stage][1];
									text = texts[textId];
									break;
								}
						}
					} else {
						text = texts[147];
					}
					String[] args;
					if (unlockedGadget != -1) {
						args = new String[1];
						int gadgetId = getGadgetIds()[unlockedGadget];
						args[0] = texts[gadgetId];
					} else {
						args = null;
					}
					addFormattedItem(text, args, 80);
					setFocus(0);
					return;
				}
			case 19:
				{
					// The five format arguments are the formatted play time followed by the four
					// counters, in order.
					String[] args = {Widget.formatTime(statTime), Integer.toString(statFirst), Integer.toString(statSecond), Integer.toString(statThird),
							Integer.toString(statFourth)};
					openMenu("", labels[10], labels[11], 3, 2, 3);
					addFormattedItem(texts[61], args, 82);
					setFocus(0);
					return;
				}
			case 23:
				openMenu(texts[18], labels[8], labels[9], 3, 2, 1);
				addItem(texts[17], 24);
				setFocus(0);
				return;
			case 26:
				openMenu(texts[13], labels[8], labels[9], 3, 2, 1);
				addItem(texts[20], 79);
				setFocus(0);
				return;
			case 57:
				showSubScreen(63, null);
				return;
			case 66:
				{
					openMenu("", labels[10], labels[11], 3, 2, 6);
					int count = this.remainingCount;
					// singular and plural forms use different texts
					if (count != 1) {
						String[] args = {Integer.toString(count)};
						addFormattedItem(texts[62], args, 83);
					} else {
						addItem(texts[63], 83);
					}
					setFocus(0);
					return;
				}
			case 67:
				openMenu("", labels[10], null, returnScreen, 2, 5);
				addItem(labels[31], returnScreen);
				setFocus(0);
				return;
			case 68:
				{
					int nextTarget = packPair(1, 3);
					openMenu(texts[19], labels[10], labels[13], 16, 4, 1);
					// Both items are empty strings that share one packed target, and focus is set
					// to that packed value rather than to index 0.
					addItem("", nextTarget);
					addItem("", nextTarget);
					setFocus(nextTarget);
					break;
				}
			case 69:
				openMenu(labels[12], labels[8], labels[9], 12, 2, 5);
				addItem(labels[4], 3);
				setFocus(0);
				return;
			case 70:
				openMenu(texts[0], null, labels[11], 6, 2, 1);
				addItem(texts[1], 6);
				setFocus(0);
				return;
			case 71:
				openMenu(texts[8], null, labels[11], 6, 2, 1);
				addItem(texts[9], 6);
				setFocus(0);
				return;
			case 72:
				openMenu(texts[2], null, labels[11], 6, 2, 1);
				addItem(texts[3], 6);
				setFocus(0);
				return;
			case 73:
				openMenu(texts[4], null, labels[11], 6, 2, 1);
				addItem(texts[5], 6);
				setFocus(0);
				return;
			case 74:
				openMenu(texts[6], null, labels[11], 6, 2, 1);
				addItem(texts[7], 6);
				setFocus(0);
				return;
			case 75:
				{
					int index = 0;
					openMenu(texts[146], labels[14], labels[11], 3, 1, 1);
					// getGadgetIds and getUnlockFlags are read in parallel, so the flags array
					// needs at least as many entries; a non-zero flag adds markIcon.
					for (; index < getGadgetIds().length; index++) {
						int gadgetId = getGadgetIds()[index];
						Image image;
						if (getUnlockFlags()[index] == 0) {
							image = null;
						} else {
							image = markIcon;
						}
						// The gadget's text id is packed with 76, and screen 76 reads it back
						// through getSelectedValue.
						addImageItem(texts[gadgetId], null, packPair(gadgetId, 76), image);
					}
					setFocus(0);
					return;
				}
			case 76:
				{
					int selectedId = getSelectedValue();
					int index = 0;
					int descriptionId;
					// find the description text that belongs to the selected gadget
					while (true) {
						if (index >= getGadgetIds().length) {
							// -1 is the result when the selected id matches no gadget.
							descriptionId = -1;
							break;
						}
						if (getGadgetIds()[index] == selectedId) {
							// This table runs parallel to getGadgetIds, and each entry is the
							// matching name id plus one; for example, name 137 at index 6 maps to
							// 138.
							descriptionId = (new int[]{116, 118, 120, 122, 124, 126, 138, 128, 130, 132, 136, 140, 142, 144})[index];
							break;
						}
						index++;
					}
					openMenu(texts[selectedId], null, labels[11], 75, 2, 1);
					addItem(texts[descriptionId], 75);
					setFocus(0);
					return;
				}
			case 77:
				openMenu(texts[146], null, labels[11], 6, 2, 1);
				addItem(texts[145], 6);
				setFocus(0);
				return;
			default:
				break;
		}
	}

	/** Text ids of the gadget names; each description text follows its name. */
	public static int[] getGadgetIds() {
		// A new array is returned on every call, in a fixed order that the description table in
		// screen 76 relies on.
		return new int[]{115, 117, 119, 121, 123, 125, 137, 127, 129, 131, 135, 139, 141, 143};
	}
}
