package com.ixtatec.paparazzi;

import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen
extends GameCanvas
implements Runnable {
    /**
     * All flags are ignored. This forwards to the thirty-flag constructor and then clears
     * frameDelay.
     */
    protected GameScreen(boolean bl, boolean bl2, boolean bl3, boolean bl4, boolean bl5, boolean bl6, boolean bl7, boolean bl8, boolean bl9, boolean bl10, boolean bl11, boolean bl12, boolean bl13, boolean bl14, boolean bl15, boolean bl16, boolean bl17, boolean bl18, boolean bl19, boolean bl20, boolean bl21, boolean bl22, boolean bl23, boolean bl24, boolean bl25, boolean bl26, boolean bl27, boolean bl28, boolean bl29, boolean bl30, boolean bl31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.frameDelay = 0;
    }

    /**
     * Moves from screen n to screen n2. It builds the menu for n2, or passes the first group on to
     * showScreen, then adjusts paging.
     */
    private void dispatchAction(int n, int n2) {
        // Recording 3 here, and 12 for screens 12, 67 and 69 below, means screen 6 is configured
        // with whichever of those menus last led to it.
        if (n2 == 3) {
            this.bwValue = 3;
        }
        switch (n2) {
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
            case 77: {
                // Every screen in this group sets exiting before it is shown. Among these actions,
                // only 55 clears it.
                this.exiting = true;
                this.showScreen(n2);
                break;
            }
            case 12: 
            case 67: 
            case 69: {
                this.bwValue = 12;
                this.showScreen(n2);
                break;
            }
            case 29: {
                this.configure(this.buttonLabels[85], this.labelTexts[14], null, 3, 1, 1);
                // These cases call equals on getOperatorCommunity() directly, so they rely on it
                // being non-null. Screen 3 only offers action 27 when it is non-null.
                this.addTextLine(this.buttonLabels[!GameScreen.getOperatorCommunity().equals("SPR") && !GameScreen.getOperatorCommunity().equals("NXT") ? 90 : 66], 32);
                this.addTextLine(this.buttonLabels[87], GameScreen.packShorts(1, 61));
                this.selectItem(0);
                break;
            }
            case 27: {
                int n3 = GameScreen.getVariant();
                int n4 = 3;
                this.configure(this.buttonLabels[n3], this.labelTexts[14], this.labelTexts[11], n4, 1, 1);
                if ((GameScreen.getDeployedVersion() & 2) != 0) {
                    this.addTextLine(this.buttonLabels[72], 41);
                }
                this.addTextLine(this.buttonLabels[75], 37);
                if (!GameScreen.getOperatorCommunity().equals("IPC")) {
                    this.addTextLine(this.buttonLabels[73], 48);
                }
                if (GameScreen.getOperatorCommunity().equals("SPR") && GameScreen.getGameLobbyUrl() != null) {
                    this.addTextLine(this.buttonLabels[76], 47);
                }
                this.selectItem(0);
                break;
            }
            case 52: {
                this.configure(null, null, this.labelTexts[18], this.indentWidth, 2, 1);
                this.addTextLine(this.buttonLabels[64], this.indentWidth);
                this.selectItem(0);
                break;
            }
            case 65: {
                // Deadlines are wall-clock times: 10 s for 65, 1 s for 55 and 2 s for 56.
                this.deadline = System.currentTimeMillis() + 10000L;
                break;
            }
            case 55: {
                this.exiting = false;
                this.deadline = System.currentTimeMillis() + 1000L;
                break;
            }
            case 56: {
                this.deadline = System.currentTimeMillis() + 2000L;
                break;
            }
            case 30: {
                this.configure(this.buttonLabels[86], this.buttonLabels[12], null, 61, 2, 1);
                this.addTextLine(this.getTitle(), 61);
                this.selectItem(0);
                break;
            }
            case 51: {
                int n5 = GameScreen.getVariant();
                this.configure(this.buttonLabels[n5], this.labelTexts[10], null, 61, 2, 1);
                this.addTextLine(this.buttonLabels[!GameScreen.getOperatorCommunity().equals("SPR") && !GameScreen.getOperatorCommunity().equals("NXT") ? 93 : 88], 61);
                this.selectItem(0);
                break;
            }
            case 36: {
                int n6 = 29;
                this.configure(this.buttonLabels[67], this.labelTexts[10], null, 29, 2, 1);
                if (this.cursor == 0) {
                    int n7 = 91;
                    if (GameScreen.getOperatorCommunity().equals("SPR") || GameScreen.getOperatorCommunity().equals("NXT")) {
                        n7 = 70;
                    }
                    this.addTextLine(this.buttonLabels[n7], 3);
                } else {
                    this.addTextLine(this.caption3, n6);
                }
                this.selectItem(0);
                break;
            }
            case 40: {
                this.configure(this.buttonLabels[81], this.labelTexts[10], null, 27, 2, 1);
                this.addTextLine(this.buttonLabels[83], 27);
                this.selectItem(0);
                break;
            }
            case 37: {
                int[] nArray = GameScreen.getIndexTable();
                int n8 = 27;
                int n9 = 1;
                this.configure(this.buttonLabels[81], this.labelTexts[14], this.labelTexts[11], n8, n9, 1);
                // Items are added from the last index to the first, and each is tagged with its
                // one-based position packed beside 38.
                for (int i2 = nArray.length - 1; i2 >= 0; --i2) {
                    this.addTextLine(this.buttonLabels[nArray[i2]], GameScreen.packShorts(i2 + 1, 38));
                }
                this.selectItem(0);
                break;
            }
            case 39: {
                // cursor must be a valid index into getIndexTable() here.
                String[] stringArray = new String[]{this.buttonLabels[GameScreen.getIndexTable()[this.cursor]]};
                this.configure(this.buttonLabels[81], this.labelTexts[11], this.labelTexts[16], 27, 2, 1);
                int n10 = 82;
                if (!GameScreen.getOperatorCommunity().equals("SPR")) {
                    n10 = 92;
                }
                this.showTextBox(this.buttonLabels[n10], stringArray, 37);
                this.selectItem(0);
                break;
            }
            case 42: {
                String[] stringArray = new String[]{"" + this.cursor};
                this.configure(this.buttonLabels[109], null, this.labelTexts[11], 27, 2, 1);
                this.showTextBox(this.caption3, stringArray, 27);
                this.selectItem(0);
                break;
            }
            case 43: {
                this.configure(this.buttonLabels[109], this.labelTexts[10], null, 27, 2, 1);
                this.addTextLine(this.buttonLabels[78], 27);
                this.selectItem(0);
                break;
            }
            case 35: {
                this.configure(this.buttonLabels[67], this.labelTexts[10], null, 61, 2, 1);
                this.addTextLine(this.caption3, 61);
                this.selectItem(0);
                break;
            }
            case 46: {
                int n11 = GameScreen.getVariant();
                this.configure(this.buttonLabels[n11], this.labelTexts[10], null, 3, 2, 1);
                this.addTextLine(this.buttonLabels[112], 3);
                this.selectItem(0);
                break;
            }
            case 45: {
                int n12 = GameScreen.getVariant();
                this.configure(this.buttonLabels[n12], this.labelTexts[10], null, 3, 2, 1);
                this.addTextLine(this.caption3, 3);
                this.selectItem(0);
                break;
            }
            case 32: {
                int n13 = 34;
                if (GameScreen.getOperatorCommunity().equals("SPR")) {
                    n13 = 33;
                }
                this.configure(this.buttonLabels[67], this.labelTexts[14], this.labelTexts[13], 29, 4, 1);
                this.addTextLine(this.buttonLabels[68], n13);
                this.addTextLine(this.caption2, n13);
                this.selectItem(0);
                break;
            }
            case 33: {
                this.configure(this.buttonLabels[67], this.labelTexts[14], this.labelTexts[13], 32, 8, 1);
                this.addTextLine(this.buttonLabels[69], 34);
                this.addTextLine(this.headerText, 34);
                this.selectItem(0);
                break;
            }
            case 50: {
                this.configure(this.buttonLabels[73], this.labelTexts[10], null, 27, 2, 1);
                this.addTextLine(this.buttonLabels[80], 27);
                this.selectItem(0);
                break;
            }
            case 49: {
                this.configure(this.buttonLabels[73], this.labelTexts[10], null, 27, 2, 1);
                this.addTextLine(this.caption3, 27);
                this.selectItem(0);
                break;
            }
            case 58: {
                int n14 = GameScreen.getVariant();
                this.configure(this.buttonLabels[n14], this.labelTexts[8], this.labelTexts[9], 3, 2, 1);
                this.addTextLine(this.buttonLabels[114], 44);
                this.selectItem(0);
                break;
            }
            case 13: 
            case 14: 
            case 15: {
                // Screen 14 uses title 23, while 13 and 15 share title 22. changed and dialogShown
                // are set before the viewport is reset.
                int n15 = n2 == 14 ? 23 : 22;
                this.dialogTitle = this.labelTexts[n15];
                this.dialogMessage = this.labelTexts[15];
                this.changed = true;
                this.dialogShown = true;
                this.resetViewport();
            }
        }
        // Paging only changes on a real screen change while a save name exists. The target screen
        // is checked before the screen being left, so moving from 69 to 12 resets the selection
        // instead of going back to page 0.
        if (n2 != n && this.hasSaveName) {
            switch (n2) {
                case 12: 
                case 67: 
                case 69: {
                    this.resetSelection();
                    return;
                }
                case 13: 
                case 14: 
                case 15: {
                    this.setPage(1);
                    return;
                }
            }
            switch (n) {
                case 69: 
                case 13: 
                case 14: 
                case 15: {
                    this.setPage(0);
                    return;
                }
            }
        }
    }

    /**
     * Builds the menu for screen n. Values without a case leave the current screen untouched.
     */
    public final void showScreen(int n) {
        switch (n) {
            case 16: {
                this.configure(this.buttonLabels[57], this.labelTexts[10], null, 59, 2, 4);
                this.addTextLine(this.buttonLabels[58], 59);
                this.selectItem(0);
                break;
            }
            case 6: {
                this.configure(this.labelTexts[17], this.labelTexts[14], this.labelTexts[11], this.bwValue, 1, 1);
                this.addTextLine(this.buttonLabels[0], 70);
                this.addTextLine(this.buttonLabels[8], 71);
                this.addTextLine(this.buttonLabels[2], 72);
                this.addTextLine(this.buttonLabels[4], 73);
                this.addTextLine(this.buttonLabels[6], 74);
                this.addTextLine(this.buttonLabels[146], 77);
                this.addTextLine(this.buttonLabels[10], 7);
                this.selectItem(0);
                break;
            }
            case 5: {
                this.drawEntry(4, this.labelTexts[11]);
                break;
            }
            case 17: {
                this.configure(null, this.labelTexts[10], this.labelTexts[11], 3, 2, 3);
                // gameMode indexes levelData, so this screen is only valid while a mode is set. -1
                // means none (see screen 3).
                int n3 = levelData[this.gameMode][1];
                this.addTextLine(this.buttonLabels[n3], 81);
                this.selectItem(0);
                break;
            }
            case 57: {
                this.drawEntry(63, null);
                break;
            }
            case 7: {
                this.configure(this.buttonLabels[10], null, this.labelTexts[11], 6, 2, 1);
                String[] stringArray = new String[3];
                // getAppProperty returns null for an attribute missing from the descriptor and
                // manifest, so any of these entries may be null.
                stringArray[0] = ((MIDlet)Main.instance).getAppProperty("MIDlet-Name");
                stringArray[1] = ((MIDlet)Main.instance).getAppProperty("MIDlet-Version");
                stringArray[2] = ((MIDlet)Main.instance).getAppProperty("MIDlet-Vendor");
                this.showTextBox(this.buttonLabels[11], stringArray, 6);
                this.selectItem(0);
                break;
            }
            case 18: {
                this.configure(null, this.labelTexts[10], this.labelTexts[11], 3, 2, 2);
                String[] stringArray = null;
                // When there is no match, one level and two levels get their own labels. Any other
                // count falls back to the mode's label from levelData.
                String string = this.matchIndex == -1 ? (this.levelCount == 1 ? this.buttonLabels[59] : (this.levelCount == 2 ? this.buttonLabels[60] : this.buttonLabels[levelData[this.gameMode][1]])) : this.buttonLabels[147];
                if (this.matchIndex != -1) {
                    stringArray = new String[]{this.buttonLabels[GameScreen.getDefaultCodes()[this.matchIndex]]};
                }
                this.showTextBox(string, stringArray, 80);
                this.selectItem(0);
                break;
            }
            case 12: {
                this.configure(this.labelTexts[5], this.labelTexts[14], this.labelTexts[11], this.counter, 1, 5);
                this.addTextLine(this.labelTexts[1], this.counter);
                // The score box is shown only when counter is 13. Only a value strictly above
                // bestScore selects 67, and a tie gets 84.
                if (this.counter == 13) {
                    int n9 = this.getFrameValue();
                    String[] stringArray = new String[]{GameScreen.formatNumber(this.font3, n9)};
                    String string = this.labelTexts[24];
                    int n8 = n9 > this.bestScore ? 67 : 84;
                    this.showTextBox(string, stringArray, n8);
                }
                int n10 = this.hasSaveName ? 19 : 20;
                this.addTextLine(this.labelTexts[n10], GameScreen.packShorts(1, 12));
                this.addTextLine(this.labelTexts[17], 6);
                this.addTextLine(this.labelTexts[3], 69);
                this.selectItem(0);
                break;
            }
            case 3: {
                // bl2 means a mode is active. Only then are the item keyed by counter and action
                // 26 offered; otherwise action 78 takes their place.
                boolean bl = this.gameMode == -1;
                boolean bl2 = !bl;
                this.configure(null, this.labelTexts[14], null, 8, 1, 1);
                if (bl2) {
                    this.addTextLine(this.buttonLabels[12], this.counter);
                    this.addTextLine(this.buttonLabels[13], 26);
                } else {
                    this.addTextLine(this.buttonLabels[13], 78);
                }
                if (GameScreen.getOperatorCommunity() != null && !this.enabledFlag) {
                    int n11 = GameScreen.getVariant();
                    this.addTextLine(this.buttonLabels[n11], 27);
                }
                this.addTextLine(this.buttonLabels[146], 75);
                this.addTextLine(this.buttonLabels[14], 4);
                if (GameScreen.getCatalogUrl() != null) {
                    this.addTextLine(this.buttonLabels[18], 23);
                }
                // Screen 9 is offered in demo mode, or when there is no operator community.
                if (GameScreen.isDemoMode() || GameScreen.getOperatorCommunity() == null) {
                    this.addTextLine(this.buttonLabels[21], 9);
                }
                this.addTextLine(this.labelTexts[17], 6);
                this.addTextLine(this.labelTexts[12], 8);
                this.selectItem(0);
                break;
            }
            case 66: {
                this.configure("", this.labelTexts[10], this.labelTexts[11], 3, 2, 6);
                int n12 = this.endIndex;
                // A count of exactly one uses its own line. Any other count, zero included, is
                // formatted into label 62.
                if (n12 != 1) {
                    String[] stringArray = new String[]{Integer.toString(n12)};
                    this.showTextBox(this.buttonLabels[62], stringArray, 83);
                } else {
                    this.addTextLine(this.buttonLabels[63], 83);
                }
                this.selectItem(0);
                break;
            }
            case 23: {
                this.configure(this.buttonLabels[18], this.labelTexts[8], this.labelTexts[9], 3, 2, 1);
                this.addTextLine(this.buttonLabels[17], 24);
                this.selectItem(0);
                break;
            }
            case 19: {
                this.configure("", this.labelTexts[10], this.labelTexts[11], 3, 2, 3);
                String[] stringArray = new String[]{GameScreen.formatTime(this.actorState), Integer.toString(this.counter2), Integer.toString(this.ammoCount), Integer.toString(this.altitude), Integer.toString(this.ammo)};
                this.showTextBox(this.buttonLabels[61], stringArray, 82);
                this.selectItem(0);
                break;
            }
            case 4: {
                this.configure(this.buttonLabels[14], this.labelTexts[14], this.labelTexts[11], 3, 1, 1);
                int n13 = this.hasSaveName ? 19 : 20;
                this.addTextLine(this.labelTexts[n13], GameScreen.packShorts(1, 4));
                if (this.hasMultipleLanguages()) {
                    this.addTextLine(this.buttonLabels[22], 5);
                }
                this.selectItem(-1);
                break;
            }
            case 76: {
                int n14 = this.getCellType();
                int n15 = -1;
                for (int i2 = 0; i2 < GameScreen.getDefaultCodes().length; ++i2) {
                    if (GameScreen.getDefaultCodes()[i2] != n14) continue;
                    // This table runs parallel to getDefaultCodes(). Entry i is the label for code
                    // i, so both must keep the same order and this one needs at least as many
                    // entries. If the cell type matches no code, n15 stays -1 and the label lookup
                    // below throws.
                    n15 = new int[]{116, 118, 120, 122, 124, 126, 138, 128, 130, 132, 136, 140, 142, 144}[i2];
                    break;
                }
                this.configure(this.buttonLabels[n14], null, this.labelTexts[11], 75, 2, 1);
                this.addTextLine(this.buttonLabels[n15], 75);
                this.selectItem(0);
                break;
            }
            case 75: {
                this.configure(this.buttonLabels[146], this.labelTexts[14], this.labelTexts[11], 3, 1, 1);
                for (int i3 = 0; i3 < GameScreen.getDefaultCodes().length; ++i3) {
                    int n16 = GameScreen.getDefaultCodes()[i3];
                    // encodeSaveData() needs at least one entry per default code. A nonzero entry
                    // shows the award check image.
                    Image image = this.encodeSaveData()[i3] == 0 ? null : this.awardCheckImage;
                    this.addItem(this.buttonLabels[n16], null, GameScreen.packShorts(n16, 76), image);
                }
                this.selectItem(0);
                break;
            }
            case 8: {
                this.configure(this.labelTexts[12], this.labelTexts[8], this.labelTexts[9], 3, 2, 1);
                this.addTextLine(this.buttonLabels[25], 20);
                this.selectItem(0);
                break;
            }
            case 70: {
                this.configure(this.buttonLabels[0], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[1], 6);
                this.selectItem(0);
                break;
            }
            case 71: {
                this.configure(this.buttonLabels[8], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[9], 6);
                this.selectItem(0);
                break;
            }
            case 72: {
                this.configure(this.buttonLabels[2], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[3], 6);
                this.selectItem(0);
                break;
            }
            case 73: {
                this.configure(this.buttonLabels[4], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[5], 6);
                this.selectItem(0);
                break;
            }
            case 74: {
                this.configure(this.buttonLabels[6], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[7], 6);
                this.selectItem(0);
                break;
            }
            case 77: {
                this.configure(this.buttonLabels[146], null, this.labelTexts[11], 6, 2, 1);
                this.addTextLine(this.buttonLabels[145], 6);
                this.selectItem(0);
                break;
            }
            case 9: {
                this.configure(this.buttonLabels[21], null, this.labelTexts[11], 3, 2, 1);
                // There are always five rows, so captions and scores need at least five entries.
                // Each row is fitted to the screen width less 20.
                for (int i4 = 0; i4 < 5; ++i4) {
                    this.addTextLine(GameScreen.fitText(this, this.font3, i4 + 1 + ". ", this.captions[i4], " - " + this.scores[i4], this.screenWidth - 20), 3);
                }
                this.selectItem(0);
                break;
            }
            case 26: {
                this.configure(this.buttonLabels[13], this.labelTexts[8], this.labelTexts[9], 3, 2, 1);
                this.addTextLine(this.buttonLabels[20], 79);
                this.selectItem(0);
                break;
            }
            case 2: {
                this.configure(null, this.labelTexts[8], this.labelTexts[9], GameScreen.packShorts(0, 28), 2, 1);
                // Auto mode is switched on only on the step that shows 10.
                if (this.charIndex2 == 10) {
                    this.setAutoMode(true, true);
                } else {
                    this.setAutoMode(false, true);
                }
                int n17 = this.hasSaveName ? 16 : 15;
                // The step that shows 0 stores a different default from every earlier step.
                int n18 = this.charIndex2 == 0 ? GameScreen.packBytes(0, this.hasSaveName ? 1 : 0, 28) : GameScreen.packBytes(1, 0, 2);
                String[] stringArray = new String[]{"" + this.charIndex2};
                this.showTextBox(this.buttonLabels[n17], stringArray, GameScreen.packShorts(1, 28));
                // The next step falls one second later on this screen's clock, not the wall clock.
                this.nextTimeout = this.clock + 1000L;
                this.defaultValue = n18;
                this.pendingRepeat = false;
                this.selectItem(0);
                // The number shown is the value before this decrement. At 10 the box shows "10",
                // and 9 is left for the next call.
                --this.charIndex2;
                break;
            }
            case 68: {
                int n19 = GameScreen.packShorts(1, 3);
                this.configure(this.buttonLabels[19], this.labelTexts[10], this.labelTexts[13], 16, 4, 1);
                this.addTextLine("", n19);
                this.addTextLine("", n19);
                this.selectItem(n19);
                break;
            }
            case 67: {
                this.configure("", this.labelTexts[10], null, this.counter, 2, 5);
                this.addTextLine(this.labelTexts[31], this.counter);
                this.selectItem(0);
                break;
            }
            case 69: {
                this.configure(this.labelTexts[12], this.labelTexts[8], this.labelTexts[9], 12, 2, 5);
                this.addTextLine(this.labelTexts[4], 3);
                this.selectItem(0);
                break;
            }
        }
    }

    /**
     * All flags are ignored. This forwards to the thirty-one-flag constructor, so frameDelay also
     * ends up 0.
     */
    protected GameScreen(boolean bl, boolean bl2, boolean bl3, boolean bl4, boolean bl5, boolean bl6, boolean bl7, boolean bl8, boolean bl9, boolean bl10, boolean bl11, boolean bl12, boolean bl13, boolean bl14, boolean bl15, boolean bl16, boolean bl17, boolean bl18, boolean bl19, boolean bl20, boolean bl21, boolean bl22, boolean bl23, boolean bl24, boolean bl25, boolean bl26, boolean bl27, boolean bl28) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    static void initTitle() {
        currentMessage = GameScreen.formatTime(checkpoint);
    }

    // Smooth periodic curve over an 11-bit angle, yielding 0..1024.
    public static int fixedSin(int n) {
        // Masking to 11 bits wraps any angle, negative ones included, into 0..2047. n2 is the
        // distance from the midpoint, so n=0 and n=2048 give 1024 and n=1024 gives 0.
        int n2 = Math.abs((n &= 0x7FF) - 1024);
        // The cubic n2*n2*(3072-2*n2) peaks at 1024^3 = 2^30, which still fits in an int, and the
        // shift by 20 scales that back to 1024. Halfway, n2=512 gives 2^29 >> 20 = 512.
        return (n2 = n2 * n2 * (3072 - (n2 << 1))) >> 20;
    }

    public static final DataInputStream openResource(String text) {
        // getClass() here is String's class, so a name without a leading "/" is resolved against
        // that class's package rather than the jar root. A missing resource yields null, which is
        // wrapped anyway, so the failure only surfaces on the first read.
        return new DataInputStream(text.getClass().getResourceAsStream(text));
    }

    // Fixed-point multiply with 12 fractional bits.
    public static int fixedMul(int n, int n2) {
        // Widening to long before multiplying keeps the product, which carries 24 fractional bits,
        // from overflowing. 4096 stands for 1.0, so fixedMul(8192, 6144) is 12288 (2.0 * 1.5 =
        // 3.0). The arithmetic shift rounds negative results downward, and the final cast keeps
        // only the low 32 bits.
        return (int)((long)n * (long)n2 >> 12);
    }

    public static final String APP_VERSION;
    private boolean paused2;
    private boolean pendingRepeat;
    private int counter;
    private int counter2;
    private int endIndex;
    private int altitude;
    private int ammo;
    private int ammoCount;
    private int defaultValue;
    private int actorState;
    private long nextTimeout;
    private int matchIndex;
    int apLimit;
    int indentWidth;
    /**
     * volatile, so a write made on one thread is visible to the thread running this Runnable.
     */
    volatile int frameDelay;
    private int gameMode;
    private int levelCount;
    private char[][] charGrid;
    private int charIndex2;
    int[][] frameIds;
    private String[] captions;
    private String[] messages;
    private String[][] levelStrings;
    int bestScore;
    long deadline;
    private int[] scores;
    private int[] frameCounts;
    private int[] sizes;
    private int[] animFrames;
    private Image[] frameImages;
    private String[] captions2;
    char[][] charMatrix;
    private Player player;
    private Object lock;
    public int cursor;
    boolean exiting;
    private static final int[][] levelData;
    private static final String[] itemMapFiles;
    private static final int[] codes;
    private static final String[] dialogTexts;
    private static final String[] labelNames;
    private static final int[] emptyIndices;
    public long clock;
    private static final String[] stringTable;
    int tickCount;
    static int checkpoint;
    static String currentMessage;
    public static boolean paused;
    public int screenWidth;
    public boolean active;
    public boolean hasSaveName;
    public BitmapFont font3;
    public String[] buttonLabels;
    public String caption3;
    public String dialogTitle;
    public String dialogMessage;
    public boolean enabledFlag;
    Image awardCheckImage;
    String[] labelTexts;
    boolean changed;
    String caption2;
    String headerText;
    boolean dialogShown;
    /**
     * Passed to configure for screen 6. dispatchAction sets it to 3 or 12.
     */
    int bwValue;
}
