/*
 * Holds static per-level lookup tables, indexed by level number 0 to 7, that a full-screen,
 * Runnable game canvas uses to find each level's scene, item map, resource prefix, sprite,
 * animation, key name, hint and integer data. A static initializer fills every table once when the
 * class loads, and several tables give paired levels the same entry.
 */
package com.ixtatec.paparazzi;
import com.nokia.mid.ui.FullCanvas;

public final class GameScreen extends FullCanvas implements Runnable {
    
    private int currentState;
    private int flatItemCount;

    private static final int[][]   cellTable;
    private static final int[]     emptyIntList;
    /**
     * Paired entries are the same array object, so a change made through one level's entry is also
     * seen by its partner.
     */
    private static final int[][]   edgeTable;        // per-level data, two levels share each entry
    private static final String[]  itemMapFiles;     // .map item layout per level
    private static final String[]  buttonLabels;
    private static final String[]  levelPrefixes;    // resource name prefix per level
    private static final int[]     indexTable;
    private static final String[]  characterSpritePaths; // PNG per level, set on odd levels only
    private static final String[]  animationPaths;   // .ani per level, set on odd levels only
    private static final String[]  labels;
    private static final String[]  hints;
    private static final String[]  sceneFiles;       // .scn scene file per level
    private static final String[]  keyNames;
    private static final int[]     codes;
    /**
     * Unlike the other tables these are not final, so they can be replaced after class loading.
     */
    private static int[]  levelWidths;
    private static int[]  levelHeights;

    static {
        // A single-element array holding zero, used as the data for levels 0 and 1.
        int[] baseData = {0};
        // The tier arrays must be decoded before edgeTable is built below, because edgeTable
        // stores references to them.
        int[] tier1Data = decodeIntArray(153,
                "");
        int[] tier2Data = decodeIntArray(143,
                "");
        int[] tier3Data = decodeIntArray(148,
                "");
        cellTable = new int[][]{};
        sceneFiles = new String[]{"/gates.scn", "", "", "/residence.scn", "/construction.scn",
                "/trainstation.scn", "/docks.scn", "/backalley.scn"};
        itemMapFiles = new String[]{"/gatesitems.map", "/poolitems.map", "/parkitems.map", "/residenceitems.map",
                "/constructionitems.map", "/trainstationitems.map", "/docksitems.map", "/backalleyitems.map"};
        levelPrefixes = new String[]{"/gates_", "/pool_", ResourceNames.parkPrefix, ResourceNames.residencePrefix,
                ResourceNames.constructionPrefix, ResourceNames.trainstationPrefix, ResourceNames.docksPrefix,
                "/backalley_"};
        codes = decodeIntArray(54,
                "");
        // Slot k holds the array for tier k/2: levels 2 and 3 get tier1Data, 4 and 5 get
        // tier2Data, 6 and 7 get tier3Data.
        edgeTable = new int[][]{baseData, baseData, tier1Data, tier1Data, tier2Data, tier2Data, tier3Data, tier3Data};
        labels = new String[]{null, "", "", null, "", null, "", null};
        characterSpritePaths = new String[]{null, "/char1.png", null, "/char2.png", null, "/char3.png", null, "/char4.png"};
        animationPaths = new String[]{null, "", null, "/residence.ani", null, "/trainstation.ani", null, "/backalley.ani"};
        // Levels 0 and 1 have null key names and hints, so lookups for those levels return null.
        keyNames = new String[]{null, null, ResourceNames.keyNameTier1, ResourceNames.keyNameTier1,
                ResourceNames.keyNameTier2, ResourceNames.keyNameTier2, ResourceNames.keyNameTier3,
                ResourceNames.keyNameTier3};
        hints = new String[]{null, null, ResourceNames.hintTier1, ResourceNames.hintTier1,
                ResourceNames.hintTier2, ResourceNames.hintTier2, ResourceNames.hintTier3,
                ResourceNames.hintTier3};
        emptyIntList = new int[]{};
        indexTable = new int[]{};
        buttonLabels = new String[]{"", "", "", "", ""};
        levelWidths = decodeIntArray(126,
                "");
        levelHeights = decodeIntArray(137,
                "");
    }
}
