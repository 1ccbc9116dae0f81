/*
 * Holds the fixed per-scene lookup tables for a game canvas that also listens to media players and
 * runs as a thread. Eight scenes share one index across parallel arrays: scene scripts, item maps,
 * file-name prefixes, character images, animations and pan sequences. The scene order is gates,
 * pool, park, residence, construction, train station, docks and back alley.
 */
package com.ixtatec.paparazzi;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class PaparazziCanvas extends GameCanvas implements
        PlayerListener, Runnable {

    private static final boolean useImageCursor = true;

    public static final boolean    		debugMode = true;
    public static final int stepCount = 4;
    public static final String SKIN_PATH_1 = "/speechtl.png"; // top left speech ballon image
    public static final String SKIN_PATH_2 = "/speechtr.png"; // top right speech ballon image
    public static final String SKIN_PATH_3 = "/speechbl.png"; // bottom left speech ballon image
    public static final String SKIN_PATH_4 = "/speechbr.png"; // bottom right speech ballon image
    public static final String parkPrefix = "/park_";
    /**
     * Despite its name, this value is the construction scene's file-name prefix, placed at index 4
     * of temp.
     */
    public static final String aboutText = "/construction_";
    public static final String baseUrl = "/residence_";
    public static final String trainPrefix = "/train_";
    public static final String appVersion = "/docks_";
    /**
     * This meteor animation path is paired with meteorPath and fills scenes 4 and 5 of
     * bannerChar2.
     */
    public static final String helpText = "/meteor.ani";
    public static final String newspaperAnimation = "/newspaper.ani";
    public static final String newspaperPrefix = "/newspaper";
    public static final String meteorPath = "/meteor";
    /**
     * noPath and appName fill the entries for scenes 6 and 7 in cachedChar3 and bannerChar2.
     */
    public static final String noPath = "";
    public static final String appName = "";
    public static boolean active = false;
    private static int counter = 3;
    private static final int[][] panPulsate;

    // One entry per scene; consecutive scenes share the same sequence.
    static {
        // Scenes 0 and 1 both get this one-element sequence holding 0.
        int[] first = new int[] { 0 };
        int[] fadeInTime = readIntArray(153,
                "");
        int[] scrollX = readIntArray(148,
                "");
        int[] scrollY = readIntArray(143,
                "");
        // Each pair of rows points to the same array object, so changing an element in one row
        // also changes it for the partner scene.
        panPulsate = new int[][] {
                first, first,
                fadeInTime, fadeInTime, scrollX, scrollX, scrollY, scrollY };
    }

    private static final int[][] levelTable = new int[][] {};
    /**
     * Scene script paths, indexed by scene in the same order as touchX and temp.
     */
    private static final String	checkMadeMsg[] = new String[]{
            "/gates.scn",
            "", "", "/residence.scn",
            "/construction.scn", "/trainstation.scn", "/docks.scn",
            "/backalley.scn"};
    /**
     * Item map file for each scene index.
     */
    private static final String	touchX[] = new String[]{
            "/gatesitems.map",
            "/poolitems.map", "/parkitems.map",
            "/residenceitems.map", "/constructionitems.map",
            "/trainstationitems.map", "/docksitems.map",
            "/backalleyitems.map"};
    /**
     * File-name prefixes ending in an underscore, one per scene index.
     */
    private static final String[] temp = new String[] {"/gates_", "/pool_", parkPrefix, baseUrl, aboutText, trainPrefix, appVersion, "/backalley_"};
    private static final int[] flags2 = readIntArray(42,
            "");
    private static final String[] newmsg = new String[] { null, "",
            "", null, "", null, "", null };
    /**
     * Character images sit only at odd indices, so each pair of scenes gives its second scene a
     * character and leaves the first null.
     */
    private static final String[] cachedImages = new String[] { null,
            "/char1.png", null, "/char2.png", null, "/char3.png", null,
            "/char4.png" };
    private static final String[] bannerSpeech = new String[] { null,
            "", null, "/residence.ani", null, "/trainstation.ani", null,
            "/backalley.ani" };
    /**
     * Scenes 0 and 1 have no entry here, and later scenes take a shared path in pairs, matching
     * bannerChar2 entry for entry.
     */
    private static final String[] cachedChar3 = new String[] { null, null,
            newspaperPrefix, newspaperPrefix, meteorPath, meteorPath, noPath,
            noPath };
    private static final String[] bannerChar2 = new String[] { null, null,
            newspaperAnimation, newspaperAnimation, helpText, helpText,
            appName, appName };
    private static final int[] tapX = new int[] {};
    private static final int[] npcCounts = new int[] {};
    private static final String[] itemNames = new String[] {
            "",
            "",
            "",
            "",
            ""
    };
    /**
     * Unlike the tables above, this array is not final, so the field can be reassigned at run
     * time.
     */
    private static int[] actionW = readIntArray(132,
            "");
    private static int[] canvasH = readIntArray(126,
            "");
    /**
     * The level is static, so every canvas instance shares it, and it starts at 1.
     */
    public static int currentLevel = 1;
    public int mode;
    private int screenHeight;
}
