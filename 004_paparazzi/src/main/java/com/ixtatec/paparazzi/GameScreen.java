package com.ixtatec.paparazzi;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏屏幕直接继承GameCanvas
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // 场景关卡名字
    private static final String[] stringTable;
    private static final int[][] intTables;
    private static final int[] intRow;
    // 道具地图文件名字
    private static final String[] itemMapFiles;
    private static final int[][] curves;
    private static final int[] codes;
    private static final String[] dialogTexts;
    // 场景背景图片
    private static final String[] labelNames;
    private static final int[] emptyIndices;
    private static final String[] characterSlots;
    private static final String[] characterImages;
    private static final String[] characterAnimations;
    private static final String[] effectImages;
    private static final String[] effectAnimations;
    private static final boolean featureEnabled;
    public static final String constructionPrefix;
    public static final String speechTopRightImage;
    public static final String APP_VERSION;
    public static final String buildVersion;
    public static final String fontImagePath;
    public static final String speechBottomRightImage;
    public static final String errorText;
    public static final String dataPath;
    public static final String residencePrefix;
    public static final String keyBack;
    public static final String badgeImagePath;
    public static final String appName;
    public static final String docksPrefix;
    public static final boolean optionEnabled;
    public static final String speechTopLeftImage;
    public static final String speechBottomLeftImage;
    public static final int stepCount;
    private static int[] primaryValues;
    private static int[] secondaryValues;
    private static int retryCount;
    public static boolean stateFlag;
    public static boolean displayFlag;
    public static int selectedIndex;
    private Thread gameThread;
    int counter;

    static {
        featureEnabled = true;
        stepCount = 4;
        speechTopLeftImage = "/speechtl.png";
        speechTopRightImage = "/speechtr.png";
        speechBottomLeftImage = "/speechbl.png";
        speechBottomRightImage = "/speechbr.png";
        appName = "";
        APP_VERSION = "/newspaper";
        dataPath = "/meteor";
        fontImagePath = "";
        keyBack = "/newspaper.ani";
        badgeImagePath = "/meteor.ani";
        buildVersion = "/park_";
        residencePrefix = "/residence_";
        constructionPrefix = "/construction_";
        errorText = "/train_";
        docksPrefix = "/docks_";
        optionEnabled = true;
        displayFlag = false;
        stateFlag = false;
        retryCount = 3;
        int[] zeroRow = {0};
        int[] parkRow = readIntArray(143,
                "");
        int[] constructionRow = readIntArray(148,
                "");
        int[] docksRow = readIntArray(153,
                "");
        intTables = new int[][]{};
        stringTable = new String[]{"/gates.scn", "", "", "/residence.scn", "/construction.scn",
                "/trainstation.scn", "/docks.scn", "/backalley.scn"};
        itemMapFiles = new String[]{"/gatesitems.map", "/poolitems.map", "/parkitems.map", "/residenceitems.map",
                "/constructionitems.map", "/trainstationitems.map", "/docksitems.map", "/backalleyitems.map"};
        labelNames = new String[]{"/gates_", "/pool_", buildVersion, residencePrefix, constructionPrefix,
                errorText, docksPrefix, "/backalley_"};
        intRow = readIntArray(104,
                "");
        curves = new int[][]{zeroRow, zeroRow, parkRow, parkRow, constructionRow, constructionRow,
                docksRow, docksRow};
        characterSlots = new String[]{null, "", "", null, "", null, "", null};
        characterImages = new String[]{null, "/char1.png", null, "/char2.png", null, "/char3.png", null, "/char4.png"};
        characterAnimations = new String[]{null, "", null, "/residence.ani", null, "/trainstation.ani", null,
                "/backalley.ani"};
        effectImages = new String[]{null, null, APP_VERSION, APP_VERSION, dataPath, dataPath, appName, appName};
        effectAnimations = new String[]{null, null, keyBack, keyBack, badgeImagePath, badgeImagePath,
                fontImagePath, fontImagePath};
        codes = new int[]{};
        emptyIndices = new int[]{};
        dialogTexts = new String[]{"", "", "", "", ""};
        primaryValues = readIntArray(18,
                "");
        secondaryValues = readIntArray(12,
                "");
        selectedIndex = 1;
    }
}
