package com.ixtatec.paparazzi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Represents an image-based font. The image of the font is usually arranged
 * in a grid; cells of this grid (tiles) are drawn (placed) individually
 * to render text. In addition, the class can render tiled scrollable maps
 * and services asynchronous requests to the server.
 */
public final class TiledFont implements Runnable
{
    /**
     * Request starter: rate a game. This constructs a new request in
     * the request queue for rating the game with the given index.
     *
     * @param nGame       index of the game to rate
     * @param strCredSet  credential set; not forwarded with the request
     * @param screenState screen state to use to display the request results
     */
    public synchronized void requestRateGame(int nGame, String strCredSet, GameScreen screenState)
    {
        // Each starter appends exactly one element to each of the four parallel queues while
        // holding the lock. The worker relies on equal lengths and matching indices.
        opQueue.addElement(OP_RATE_GAME);
        screenQueue.addElement(screenState);
        String strArgs = Integer.toString(nGame);
        argQueue.addElement(strArgs);
        // requestCounter is static, so ids increase across all instances; it is only incremented
        // under an instance lock.
        int reqid = ++requestCounter;
        requestIds.addElement(new Integer(reqid));
        // This wakes the worker thread waiting in run().
        notify();
    }

    /**
     * Request starter: add a score to the score list. This constructs a new
     * request in the request queue for adding a score to the score list.
     *
     * @param nValue      value of the score
     * @param strValueEx  extra data to accompany the score's value
     * @param screenState screen state to use to display the request results
     * @return the request counter after scheduling
     */
    public synchronized int requestAddScore(int nValue, String strValueEx, GameScreen screenState)
    {
        opQueue.addElement(OP_ADD_SCORE);
        screenQueue.addElement(screenState);
        // The argument is sent as "value|extra", and the worker splits it at the first two bars.
        // For example, "1500|abc|s1" sends value 1500, text "abc" and session "s1".
        String strArgs = new StringBuffer(String.valueOf(nValue)).append("|").append(strValueEx).toString();
        argQueue.addElement(strArgs);
        int reqid = ++requestCounter;
        requestIds.addElement(new Integer(reqid));
        notify();
        // This equals the id given to this request, since the method holds the lock.
        return requestCounter;
    }

    /**
     * Request starter: fetch the nickname. This constructs a new request in
     * the request queue for retrieving the nickname of this user.
     *
     * @param screenState screen state to use to display the request results
     */
    public synchronized void requestNickname(GameScreen screenState)
    {
        opQueue.addElement(OP_FETCH_NICKNAME);
        screenQueue.addElement(screenState);
        argQueue.addElement(null);
        int reqid = ++requestCounter;
        requestIds.addElement(new Integer(reqid));
        notify();
    }


    /**
     * Request starter: recommend the game. This constructs a new request in
     * the request queue for a game recommendation.
     *
     * @param screenState screen state to use to display the request results
     */
    public synchronized void requestRecommend(GameScreen screenState)
    {
        opQueue.addElement(OP_RECOMMEND_GAME);
        screenQueue.addElement(screenState);
        argQueue.addElement(null);
        int reqid = ++requestCounter;
        requestIds.addElement(new Integer(reqid));
        notify();
    }

    /**
     * Request starter: fetch scores. The request always asks for the default
     * session starting at 0; the arguments are not forwarded.
     *
     * @param strSession  session name (not forwarded)
     * @param nStart      start position (not forwarded)
     * @param screenState screen state to use to display the request results
     */
    public synchronized void requestScores(String strSession, int nStart, GameScreen screenState)
    {
        opQueue.addElement(OP_FETCH_SCORES);
        screenQueue.addElement(screenState);
        // The argument is always "|0", which the worker reads as an empty session and start 0.
        argQueue.addElement(new StringBuffer().append("").append("|").append(String.valueOf(0)).toString());
        int reqid = ++requestCounter;
        requestIds.addElement(new Integer(reqid));
        notify();
    }

    /**
     * Request starter: register the user.
     *
     * @param strBv       registration data
     * @param strName     optional name, or null
     * @param screenState screen state to use to display the request results
     */
    public synchronized void requestRegisterUser(String strBv, String strName, GameScreen screenState)
    {
        opQueue.addElement(OP_REGISTER_USER);
        screenQueue.addElement(screenState);
        // The worker splits at the last "|" when it lies past index 0, so the name must not
        // contain "|".
        if (strName != null)
            strBv = new StringBuffer().append(strBv).append("|").append(strName).toString();
        argQueue.addElement(strBv);
        int reqid = ++requestCounter;
        requestIds.addElement(new Integer(reqid));
        notify();
    }

    /**
     * Opens an HTTP input stream and reads the response header.
     *
     * @param hc HTTP connection to open the stream for
     * @return HTTP data stream through which returned data can be read, or null
     * if the response code is not 200
     */
    public static DataInputStream openResponseStream(HttpConnection hc) throws IOException
    {
        DataInputStream dis = null;
        int sc = 0;
        try {
            // A failure to read the response code leaves sc at 0, so it is handled like any
            // non-200 reply and null is returned.
            sc = hc.getResponseCode();
        } catch (IOException e) { }
        switch (sc) {
            case HttpConnection.HTTP_OK:
                dis = ((InputConnection) hc).openDataInputStream();
                // This skips the fixed reply header (long, int, string, int); the operation's own
                // data follows. A header that cannot be read closes the stream before the error
                // goes on.
                try {
                    dis.readLong();
                    dis.readInt();
                    dis.readUTF();
                    dis.readInt();
                } catch (IOException e) {
                    dis.close();
                    throw e;
                }
                break;
            default:
        }
        // Callers that read without a null check rely on their catch (Exception) to turn a null
        // stream into a failure.
        return dis;
    }

    /**
     * Worker loop: performs the queued requests one after another until
     * the thread is stopped.
     */
    public void run()
    {
        DataInputStream dis;
        int statusCode;
        DataOutputStream dos = null;
        HttpConnection hc = null;
        Integer oper = null;
        GameScreen screenState = null;
        String strArgs = null;
        while (!stopped) {
            synchronized (this) {
                // The size is rechecked after every wake-up, so a spurious or interrupted wake-up
                // simply waits again.
                while (opQueue.size() == 0) {
                    // stop() sets the flag before it takes this lock to notify, so the worker either
                    // sees the flag here or is waiting when the notification comes.
                    if (stopped)
                        return;
                    try {
                        wait();
                    } catch (InterruptedException ie) { }
                }
                // Operations are compared by reference in the dispatch below. This works because
                // the queues only ever hold the shared OP_ constants.
                oper = (Integer) opQueue.elementAt(0);
                screenState = (GameScreen) screenQueue.elementAt(0);
                strArgs = (String) argQueue.elementAt(0);
                ((Integer) requestIds.elementAt(0)).intValue();
                // All four queues are popped at index 0 inside the lock. The starters append to
                // all four under the same lock, so the queues stay aligned.
                opQueue.removeElementAt(0);
                screenQueue.removeElementAt(0);
                argQueue.removeElementAt(0);
                requestIds.removeElementAt(0);
            }

            // Determine and perform requested operation.
            if (oper == OP_FETCH_SCORES) {
                // Fetch scores. The argument holds the session name and a
                // number, separated by "|".
                fetchNicknameSync(screenState);
                dos = null;
                dis = null;
                // The argument format is "session|start", and the bar is required by the substring
                // calls below.
                int separator = strArgs.indexOf("|");
                String strSession = strArgs.substring(0, separator);
                int sessionLength = Integer.parseInt(strArgs.substring(separator + 1));
                // Connect to the server to attempt this operation.
                hc = null;
                try {
                    hc = openConnection();
                    dos = openRequestStream(hc, 1);
                    dos.writeUTF("getHighScore");
                    dos.writeInt(sessionLength);
                    dos.writeInt(10);
                    if (strSession == null)
                        strSession = "";
                    dos.writeUTF(strSession);
                    dis = openResponseStream(hc);
                    // A negative first value drops the stream, so the failure state below is used.
                    if (dis.readInt() < 0) {
                        dis.close();
                        dis = null;
                    }
                } catch (Exception e) {
                    // On failure everything is closed and nulled, so the finally block finds
                    // nothing left to close.
                    closeQuietly(dis, dos, hc);
                    dis = null;
                    dos = null;
                    hc = null;
                } finally {
                    // This closes only the output side; closing the connection would also close the
                    // input stream, so with a reply to parse it is closed after parsing below.
                    closeQuietly(null, dos, dis == null ? hc : null);
                }
                dos = null;
                if (dis != null) {
                    // Parse the received data into a new TiledFont instance used as a list of
                    // game high scores.
                    TiledFont tiledFont = new TiledFont();
                    try {
                        dis.readUTF();
                        dis.readInt();
                        // A positive value here selects the closing text and is passed on as
                        // resultValue.
                        tiledFont.height = dis.readInt();
                        dis.readInt();
                        statusCode = dis.readInt();
                        // Entries are collected as they arrive, so storage
                        // grows only with the data actually received.
                        Vector vRanks = new Vector();
                        Vector vNames = new Vector();
                        Vector vValues = new Vector();
                        Vector vExtras = new Vector();
                        // Entries are read into vectors first, so a short read throws before the
                        // arrays are touched.
                        for (int i = 0; i < statusCode; i++) {
                            vRanks.addElement(new Integer(dis.readInt()));
                            vNames.addElement(dis.readUTF());
                            vValues.addElement(new Integer(dis.readInt()));
                            vExtras.addElement(dis.readUTF());
                        }
                        // A fresh instance has extent 0, so any positive count allocates. A count
                        // of 0 leaves the arrays null, which is harmless because the loops then
                        // run zero times.
                        if (statusCode > tiledFont.extent) {
                            tiledFont.clipRights = new int[statusCode];
                            tiledFont.names = new String[statusCode];
                            tiledFont.values = new int[statusCode];
                            tiledFont.extras = new String[statusCode];
                        }
                        tiledFont.extent = statusCode;
                        for (int i = 0; i < tiledFont.extent; i++) {
                            tiledFont.clipRights[i] = ((Integer) vRanks.elementAt(i)).intValue();
                            tiledFont.names[i] = (String) vNames.elementAt(i);
                            tiledFont.values[i] = ((Integer) vValues.elementAt(i)).intValue();
                            tiledFont.extras[i] = (String) vExtras.elementAt(i);
                        }
                    } catch (IOException e) {
                        statusCode = -1;
                    } finally {
                        try {
                            dis.close();
                        } catch (IOException ie) { }
                        dis = null;
                        closeQuietly(null, null, hc);
                    }
                    // A negative count, or an IOException, leaves statusCode below 0 and falls
                    // through to the failure state. A stop during the request drops the result.
                    if (statusCode > -1 && !stopped) {
                        if (tiledFont.extent > 0) {
                            // Scores were received; transform them into a printable string for
                            // immediate display on screen.
                            String str = "";
                            // Lines are joined with "\n", and each is fitted to the screen width
                            // less 20 pixels.
                            for (int i = 0; i < tiledFont.extent; i++) {
                                if (i > 0)
                                    str = new StringBuffer().append(str).append("\n").toString();
                                str = new StringBuffer().append(str).append(GameScreen.fitText(screenState,
                                		screenState.font3,
                                        new StringBuffer().append("").append(tiledFont.clipRights[i]).append(". ").toString(),
                                        tiledFont.names[i],
                                        new StringBuffer().append(" - ").append(tiledFont.values[i]).toString(), screenState.screenWidth - 20)).toString();
                            }

                            str = new StringBuffer().append(str).append("\n").toString();
                            // Append the closing label, which depends on whether the
                            // server reported a positive value.
                            if (tiledFont.height > 0) {
                                str = new StringBuffer().append(str).append(screenState.buttonLabels[110]).toString();
                                screenState.resultValue = tiledFont.height;
                            } else
                                str = new StringBuffer().append(str).append(screenState.buttonLabels[111]).toString();
                            screenState.listText = str;
                        } else {
                            // No scores to display.
                            screenState.listText = screenState.buttonLabels[84];
                        }
                        // Pointing the failure and offline states at the success state makes all
                        // three continue to the same state.
                        screenState.onlineFailureState = screenState.onlineSuccessState;
                        screenState.offlineState = screenState.onlineSuccessState;
                        screenState.refresh();
                        // This skips the failure assignment below.
                        continue;
                    }
                }
                if (!stopped) {
                    // The request failed.
                    screenState.pendingState = 43;
                }
            } else if (oper == OP_FETCH_NICKNAME) {
                // Fetch the nickname.
                statusCode = 0;
                StringBuffer bao = new StringBuffer();
                statusCode = lookupUserProp("nickname", bao);
                if (!stopped) {
                    // A positive status is success. -40 selects the failure state; anything else,
                    // including the 0 that lookupUserProp returns on a network error, selects the
                    // offline state.
                    if (statusCode > 0) {
                        screenState.playerName = bao.toString();
                        screenState.pendingState = screenState.onlineSuccessState;
                    } else if (statusCode != -40) {
                        screenState.pendingState = screenState.offlineState;
                    } else {
                        screenState.pendingState = screenState.onlineFailureState;
                    }
                }
            } else if (oper == OP_RECOMMEND_GAME) {
                // Recommend the game to another user.
                Connection conn = null;
                DataOutputStream dosInner = null;
                Vector vFriends = null;
                fetchNicknameSync(screenState);
                dis = null;
                dos = null;
                try {
                    HttpConnection hcInner = openConnection();
                    conn = hcInner;
                    dosInner = openRequestStream(hcInner, 1);
                    dos = dosInner;
                    dosInner.writeUTF("M7RecommendGame");
                    DataInputStream disInner = openResponseStream(hcInner);
                    dis = disInner;

                    String s;
                    int status = disInner.readInt();
                    // A status of 0 or less leaves vFriends null and selects the failure state. A
                    // negative count is treated as a read error, and a count of 0 shows an empty
                    // list.
                    if (status > 0) {
                        int m = disInner.readInt();
                        if (m < 0)
                            throw new IOException();
                        vFriends = new Vector();
                        for (int j = 0; j < m; j++) {
                            s = disInner.readUTF();
                            vFriends.addElement(s);
                        }
                    }
                } catch (Exception e) {
                    vFriends = null;
                } finally {
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (IOException ie) { }
                    }
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException ie) { }
                    }
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (IOException ie) { }
                    }
                }
                if (!stopped)
                    if (vFriends == null) {
                        screenState.pendingState = screenState.onlineFailureState;
                    } else {
                        // Display the received entries.
                        screenState.setMessageList(vFriends);
                    }
            } else if (oper == OP_ADD_SCORE) {
                // Add a score to the high-score table.
                fetchNicknameSync(screenState);
                StringBuffer bao = new StringBuffer();
                int separator = strArgs.indexOf("|");
                // The second bar is optional; without it the session stays null and is sent as an
                // empty string.
                int inSeparator = strArgs.indexOf("|", separator + 1);
                int nValue = Integer.parseInt(strArgs.substring(0, separator));
                String strSession = null;
                String n;
                if (inSeparator != -1) {
                    n = strArgs.substring(separator + 1, inSeparator);
                    strSession = strArgs.substring(inSeparator + 1);
                } else
                    n = strArgs.substring(separator + 1);
                // statusCode starts below 0, so any exception before the status is read counts as
                // failure.
                statusCode = -1;
                dis = null;
                dos = null;
                hc = null;
                try {
                    hc = openConnection();
                    dos = openRequestStream(hc, 1);
                    dos.writeUTF("addHighScore");
                    dos.writeInt(nValue);
                    if (n == null)
                        n = "";
                    dos.writeUTF(n);
                    if (strSession == null)
                        strSession = "";
                    dos.writeUTF(strSession);
                    dis = openResponseStream(hc);
                    statusCode = dis.readInt();
                    bao.append(dis.readUTF());
                } catch (Exception e) {
                } finally {
                    closeQuietly(dis, dos, hc);
                }
                if (!stopped)
                    if (statusCode >= 0) {
                        String p_scoreadd = bao.toString();
                        // A pendingScore of -1 shows the server's message; any other value is
                        // cleared and leads to state 44.
                        if (screenState.pendingScore == -1) {
                            screenState.listText = p_scoreadd;
                            screenState.pendingScore = (-1);
                            screenState.onlineFailureState = screenState.onlineSuccessState;
                            screenState.offlineState = screenState.onlineSuccessState;
                            screenState.refresh();
                        } else {
                            screenState.pendingScore = (-1);
                            screenState.pendingState = 44;
                        }
                    } else {
                        // On failure, the current score is kept as pending.
                        screenState.pendingScore = screenState.finalScore;
                        screenState.pendingState = screenState.onlineFailureState;
                    }
            } else if (oper == OP_REGISTER_USER) {
                String strBv, strName;
                // statusCode temporarily holds the position of the last bar.
                statusCode = strArgs.lastIndexOf('|');
                if (statusCode > 0) {
                    strBv = strArgs.substring(0, statusCode);
                    strName = strArgs.substring(statusCode + 1);
                } else {
                    strBv = strArgs;
                    strName = null;
                }
                dis = null;
                // statusCode starts below 0, so a request that fails before the status is read
                // counts as a failure, not as a server reply of 0.
                statusCode = -1;
                StringBuffer bao = new StringBuffer();
                dos = null;
                hc = null;
                try {
                    hc = openConnection();
                    dos = openRequestStream(hc, 1);
                    dos.writeUTF("REGISTERUSER");
                    dos.writeUTF(strBv);
                    if (strName != null)
                        dos.writeUTF(strName);
                    dis = openResponseStream(hc);
                    statusCode = dis.readInt();
                    bao.append(dis.readUTF());
                } catch (Exception e) {
                } finally {
                    closeQuietly(dis, dos, hc);
                }
                if (!stopped) {
                    String str = bao.toString();
                    if (statusCode > 0) {
                        screenState.listText = str;
                        screenState.pendingState = screenState.onlineSuccessState;
                    } else {
                        if (statusCode == 0)
                            screenState.onlineConsent = true;
                        screenState.resultValue = statusCode;
                        screenState.listText = str;
                        screenState.pendingState = screenState.onlineFailureState;
                    }
                }
            } else if (oper == OP_RATE_GAME) {
                int gameId;
                String bv;
                fetchNicknameSync(screenState);
                int separator = strArgs.indexOf("|");
                // The starter sends only the game index, so the bar branch applies only to
                // arguments that carry data after a bar.
                if (separator != -1) {
                    gameId = Integer.parseInt(strArgs.substring(0, separator));
                    bv = strArgs.substring(separator + 1);
                } else {
                    gameId = Integer.parseInt(strArgs);
                    bv = null;
                }
                statusCode = 0;
                dis = null;
                dos = null;
                hc = null;
                try {
                    hc = openConnection();
                    dos = openRequestStream(hc, 1);
                    dos.writeUTF("RATEGAME");
                    dos.writeInt(gameId);
                    if (bv != null)
                        dos.writeUTF(bv);
                    dis = openResponseStream(hc);
                    // Read out the response contents.
                    statusCode = dis.readInt();
                } catch (Exception e) {
                    // Any exception yields 0, which selects the failure state.
                    statusCode = 0;
                } finally {
                    closeQuietly(dis, dos, hc);
                }
                if (!stopped) {
                    // A status of 0 or less fails. On success, resultValue is set to gameId - 1,
                    // for example 2 for game 3.
                    if (statusCode <= 0)
                        screenState.pendingState = screenState.onlineFailureState;
                    else {
                        // Game rated.
                        screenState.resultValue = gameId - 1;
                        screenState.onlineFailureState = screenState.onlineSuccessState;
                        screenState.offlineState = screenState.onlineSuccessState;
                        screenState.refresh();
                    }
                }
            }
        }
    }

    /**
     * Closes multiple network streams, ignoring exceptions.
     * Any of the arguments can be null, in which case they are simply ignored.
     *
     * @param dis DataInputStream to close
     * @param dos DataOutputStream to close
     * @param hc  HttpConnection to close
     */
    public static void closeQuietly(DataInputStream dis, DataOutputStream dos, HttpConnection hc)
    {
        if (dos != null)
            try {
                dos.close();
            } catch (IOException ie) { }
        if (dis != null)
            try {
                dis.close();
            } catch (IOException ie) { }
        if (hc != null)
            try {
                hc.close();
            } catch (IOException ie) { }
    }

    /**
     * Opens an HTTP output stream and writes the request header built from
     * the MIDlet attributes. The caller then writes the operation name and
     * any other data expected by the function being invoked.
     *
     * @param hc  HTTP connection to open the stream for
     * @param ses unused; the header always carries 1
     * @return HTTP data stream through which data can be written
     */
    public static DataOutputStream openRequestStream(HttpConnection hc, int ses) throws IOException
    {
        DataOutputStream dos = null;
        // The header written below has a fixed order: an int, the user id, the device id, the game
        // id and the language, then 0 and 1. Callers append the operation name and its data.
        hc.setRequestMethod("POST");
        String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
        if (contentType != null) {
            contentType = contentType.trim();
            if ("NONE".equals(contentType))
                contentType = null;

        } else {
            contentType = "*/*";
        }
        if (contentType != null)
            hc.setRequestProperty("content-type", contentType);
        hc.setRequestProperty("accept", "*/*");
        dos = new DataOutputStream(((OutputConnection) hc).openOutputStream());
        String s;
        // UNITYUSERTAG names the attribute that holds the user id; without it, UNITYUSERID is
        // read.
        s = midlet.getAppProperty("UNITYUSERTAG") != null ? midlet.getAppProperty("UNITYUSERTAG").trim() : "UNITYUSERID";
        dos.writeInt(0x15f91);
        // The named attribute and UNITYDEVICEID must be present, and the device id must be
        // numeric. Otherwise a runtime exception leaves this method, and callers catching
        // Exception treat the request as failed.
        dos.writeUTF(midlet.getAppProperty(s).trim());
        dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        // A missing or non-numeric game id is sent as -1.
        int gid = -1;
        try {
            String gameId = midlet.getAppProperty("UNITYGAMEID");
            if (gameId != null)
                gid = Integer.parseInt(gameId.trim());
        } catch (Exception e) {
            gid = -1;
        }
        dos.writeInt(gid);
        dos.writeUTF(language);
        dos.writeInt(0);
        dos.writeInt(1);
        return dos;
    }


    /**
     * Looks up a user property. The value of the property is appended to the
     * given buffer and the status code sent by the server is returned.
     *
     * @param  strProperty  name of the property
     * @param  bao          output buffer for the data; note that the data is appended
     *                      to the buffer's current contents, keeping them intact
     * @return              status code read from the server, or 0 if it could not be read
     */
    public static int lookupUserProp(String strProperty, StringBuffer bao)
    {
        HttpConnection hc = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;

        // Any exception, including a non-200 reply, leaves the result at 0. The buffer gets text
        // only when both the status and the string were read.
        int result = 0;
        try {
            hc = openConnection();
            dos = openRequestStream(hc, 1);
            dos.writeUTF("LookupUserProp");
            dos.writeUTF(strProperty);
            dis = openResponseStream(hc);
            if (dis != null) {
                result = dis.readInt();
                bao.append(dis.readUTF());
            }
        } catch (Exception exc) { }
        finally {
            closeQuietly(dis, dos, hc);
        }
        return result;
    }


    /**
     * Looks up the user's nickname synchronously; the result is not used.
     *
     * @param attachSS screen state of the current request
     */
    private void fetchNicknameSync(GameScreen attachSS)
    {
        StringBuffer bao = new StringBuffer();
        // This makes one extra round trip before the actual operation; the value read is discarded
        // and the screen state is left unchanged.
        int status = lookupUserProp("nickname", bao);

        if (!stopped && status > 0) {
            bao.toString();
        }
    }

    /**
     * Indicates whether the thread is stopped.
     */
    private volatile boolean stopped;

    /**
     * Operation: recommend the game. This is used to recommend the game to
     * other users.
     */
    private final static Integer OP_RECOMMEND_GAME = new Integer(-5);

    /**
     * Operation: rate the game.
     */
    private final static Integer OP_RATE_GAME = new Integer(-4);

    /**
     * Operation: add score.
     */
    private final static Integer OP_ADD_SCORE = new Integer(-7);

    /**
     * Operation: fetch scores.
     */
    private final static Integer OP_FETCH_SCORES = new Integer(-1);

    /**
     * Operation: fetch nickname.
     */
    private final static Integer OP_FETCH_NICKNAME = new Integer(-2);


    /**
     * Operation: register user.
     *
     * @see #run()
     */
    private final static Integer OP_REGISTER_USER = new Integer(-6);

    /**
     * This is a queue of asynchronous network operations to be performed
     * by this class. This is implemented as a Vector whose elements are
     * Integers specifying operations, and whose elements are accessed
     * atomically using <CODE>synchronized</CODE>.
     */
    private Vector opQueue;
    /**
     * A queue of screen states that specifies the screen state for which
     * an operation is being performed. The elements of this queue correspond
     * to the elements of the operation queue with the same index.
     */
    private Vector screenQueue;
    /**
     * A queue of arguments that specifies arguments for the requests being
     * performed by worker threads. The elements of this queue correspond to
     * the elements of the operation queue with the same index.
     */
    private Vector argQueue;

    /**
     * A queue of request IDs; its elements correspond to the elements of
     * the operation queue with the same index.
     */
    private Vector requestIds;

    /**
     * Tiled font constructor. This creates an empty font instance.
     */
    public TiledFont()
    {
    }

    /**
     * Creates a request servicing instance and starts a new thread for
     * servicing the queued requests.
     */
    public TiledFont(boolean asyncRequestQueue)
    {
        // Only this constructor creates the queues, so the request starters need an instance built
        // this way.
        opQueue = new Vector();
        screenQueue = new Vector();
        argQueue = new Vector();
        requestIds = new Vector();
        stopped = false;
        // The worker starts at once, and its loop waits on this instance until a starter notifies
        // it.
        new Thread(this).start();
    }

    /**
     * Loads a cell map: width, height, an ignored value and then
     * width * height cell bytes.
     *
     * @param in stream to read the map from
     */
    public TiledFont(DataInputStream in) throws IOException
    {
        extent = readLittleEndianShort(in);
        clipDepth = readLittleEndianShort(in);
        readLittleEndianShort(in);
        cells = new byte[extent * clipDepth];
        in.readFully(cells);
    }

    /**
     * Creates a scrollable tile map view.
     *
     * @param tilesets       tilesets used by the layers
     * @param mapLayers      cell maps, one per layer
     * @param tilesetIndices tileset index for each layer
     * @param width          width of the visible area, in pixels
     * @param height         height of the visible area, in pixels
     */
    public TiledFont(TiledFont[] tilesets, TiledFont[] mapLayers, int[] tilesetIndices, int width, int height)
    {
        clipLefts = new int[5];
        clipRights = new int[5];
        values = new int[5];
        clipBottoms = new int[5];
        // The tile size comes from the cell size of the first tileset, and the map size from the
        // first layer.
        tileWidth = tilesets[0].pixelWidth;
        tileHeight = tilesets[0].clipDepth;
        columns = mapLayers[0].extent * tileWidth;
        rows = mapLayers[0].clipDepth * tileHeight;
        this.width = width;
        this.height = height;
        this.tiledFonts = tilesets;
        this.layers = mapLayers;
        this.tileSetIndex = tilesetIndices;
        // The view gets one column more than needed to cover the width, rounded up, so a view
        // scrolled part way into a tile is still filled. For example, a width of 100 with 16-pixel
        // tiles gives 7, plus 1 makes 8 columns and a 128-pixel tile image.
        visibleCols = width / tileWidth;
        if (width % tileWidth > 0)
            visibleCols++;
        visibleCols++;
        visibleRows = height / tileHeight;
        if (height % tileHeight > 0)
            visibleRows++;
        visibleRows++;
        // pixelWidth and extent are reused here as the tile image size. paintMap relies on them
        // being exact multiples of the tile size.
        pixelWidth = visibleCols * tileWidth;
        extent = visibleRows * tileHeight;
        tileImage = Image.createImage(pixelWidth, extent);
        tileGraphics = tileImage.getGraphics();
        // This starts the clip stack with the whole view; with no entry, paintMap draws nothing.
        pushClipRect(0, 0, width, height);
    }

    /**
     * Adds a clipping rectangle to the clip stack. The rectangle is clamped
     * to the visible area; rectangles lying fully outside are ignored. When
     * the stack is full, its first entry is reset to the whole area.
     */
    public void pushClipRect(int left, int top, int right, int bottom)
    {
        // When the stack is full, the depth stays at five and the first entry becomes the whole
        // view again; the new rectangle is dropped.
        if (clipDepth < clipLefts.length) {
            // A rectangle that merely touches an edge is kept, and it may be zero-sized after
            // clamping.
            if (right >= 0 && left <= width && bottom >= 0 && top <= height) {
                if (left < 0)
                    left = 0;
                if (top < 0)
                    top = 0;
                if (right > width)
                    right = width;
                if (bottom > height)
                    bottom = height;
                clipLefts[clipDepth] = left;
                values[clipDepth] = top;
                clipRights[clipDepth] = right;
                clipBottoms[clipDepth] = bottom;
                clipDepth++;
            }
        } else {
            clipLefts[0] = 0;
            values[0] = 0;
            clipRights[0] = width;
            clipBottoms[0] = height;
        }
    }

    /**
     * Stops the request thread.
     */
    public void stop()
    {
        stopped = true;
        // Notifying under the lock wakes the worker if it is waiting. A request already in
        // progress still completes its network call, and the stopped checks then drop its result.
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Opens an HTTP connection to the server, using the value of the
     * UNITYENTRYPOINT MIDlet attribute.
     *
     * @return HTTP connection to the server
     */
    public static HttpConnection openConnection() throws IOException
    {
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }


    /**
     * Returns the rectangle covered by a glyph drawn at the given position.
     *
     * @param index index of the tile to get the rectangle from
     * @return the rectangle of the tile.
     */
    public int[] getGlyphRect(int destX, int destY, int index)
    {
        // The origin offset is added as drawGlyph does without anchor flags.
        int left = destX + offsetX[index];
        int top = destY + offsetY[index];
        int width = glyphWidths[index];
        int height = glyphHeights[index];
        return GameScreen.makeRect(left, top, left + width, top + height);
    }

    /**
     * Creates a new font.
     *
     * @param in font charset (.fnt) file
     * @param sub font holding the glyph images
     */
    private TiledFont(InputStream in, TiledFont sub) throws IOException
    {
        fallbackFont = sub;
        // The first two bytes must be 0xf0 and 0x27.
        if (in.read() != 0xf0 || in.read() != 0x27)
            throw new IOException("Not a font charset file.");
        int flags = readLittleEndianShort(in);
        // Bit 1 must be set, and no bit above 64 may be. Bit 2 gives per-glyph advances, 4 and 8
        // the vertical offsets, 16 the letter spacing, 32 the drawing offsets, and 64 the extra
        // character pairs.
        if ((flags & 1) == 0 || (flags & ~0x7f) != 0)
            throw new IOException("Font charset file is unsupported");
        // There are k direct mappings: the n-th character read maps to glyph n.
        int k = readLittleEndianShort(in);
        int k2 = 0;
        if ((flags & 64) != 0)
            k2 = readLittleEndianShort(in);
        // The extra 1 reserves room for the no-break space mapping added below. Scaling by 100/75
        // keeps the table at most three quarters full, so every probe loop reaches an empty slot.
        int i = k + k2 + 1;
        i = i * 100 / 75;
        int tableBits = 0;
        while (i != 0) {
            i >>= 1;
            tableBits++;
        }
        // Each entry takes two chars, so the table holds 2^tableBits entries, which is at least
        // the scaled count. For example, 95 direct mappings and no pairs give 96 * 100 / 75 = 128.
        // That is a bit length of 8, so tableSize is 512 and height is 510, giving 256 slots for
        // 96 entries.
        int tableSize = 1 << (tableBits + 1);
        charTable = new char[tableSize];
        height = tableSize - 2;
        for (i = 0; i != k; i++)
            putMapping((char) readLittleEndianShort(in), (char) i);
        // This is read between the two mapping lists; lookups of unmapped characters return it.
        defaultChar = (char) readLittleEndianShort(in);
        for (i = 0; i != k2; i++)
            putMapping((char) readLittleEndianShort(in),
                    (char) readLittleEndianShort(in));
        // This must run after the direct mappings are stored, so that the space already resolves.
        // A no-break space already mapped by the file keeps its own glyph.
        putMapping((char) '\u00a0', (char) lookupChar(' '));
        // Without these flags, both vertical offsets default to the glyph set's cell height.
        if ((flags & 4) != 0)
            rows = readLittleEndianShort(in);
        else
            rows = sub.clipDepth;
        if ((flags & 8) != 0)
            columns = readLittleEndianShort(in);
        else
            columns = sub.clipDepth;
        // The letter spacing is signed; without the flag it is 1 pixel.
        if ((flags & 16) != 0)
            pixelWidth = (short) readLittleEndianShort(in);
        else
            pixelWidth = 1;
        if ((flags & 2) != 0) {
            srcX = new short[k];
            glyphWidths = new short[k];
            for (i = 0; i != k; i++) {
                srcX[i] = (short) readLittleEndianShort(in);
                // The stored advance includes the letter spacing. Subtracting it here is undone by
                // measureChars and drawChars, which add pixelWidth back.
                glyphWidths[i] = (short) (readLittleEndianShort(in) - pixelWidth);
            }
        } else {
            // Without per-glyph data, the glyph set's origins serve as srcX. The subtraction of
            // srcX in drawChars then cancels the offsetX that drawGlyph adds, so each glyph box
            // starts at the pen position.
            glyphWidths = sub.glyphWidths;
            srcX = sub.offsetX;
        }
        // extent is the advance used for glyphs that have no positive width.
        extent = readLittleEndianShort(in);
        if ((flags & 32) != 0) {
            clipDepth = (short) readLittleEndianShort(in);
            tileHeight = (short) readLittleEndianShort(in);
        } else {
            clipDepth = 0;
            tileHeight = 0;
        }
    }

    /**
     * Stores a character to glyph mapping in the open-addressing hash table;
     * an already present character is left unchanged.
     */
    private void putMapping(char ch, char glyph)
    {
        int i = ch * 160481219;
        do {
            // The mask clears bit 0, so the probe index is always even: even slots hold characters
            // and the following odd slot holds the glyph index. The product may overflow to a
            // negative int; masking with the positive height still keeps the index inside the
            // table.
            i = i + 2 & height;
            // A character already present keeps its first glyph. A '\0' character matches the
            // empty marker and is never stored, so it always looks up as the default character.
            if (charTable[i] == ch)
                return;
        } while (charTable[i] != '\0');
        charTable[i] = ch;
        charTable[i + 1] = glyph;
    }

    /**
     * Looks up the glyph index for a character, or the default character
     * when no mapping exists.
     */
    private int lookupChar(char ch)
    {
        int i = ch * 160481219;
        char found;
        do {
            i = i + 2 & height;
            found = charTable[i];
        } while (found != ch && found != '\0');
        if (found != '\0')
            return charTable[i + 1];
        return defaultChar;
    }

    /**
     * Loads a font from its image, offset (.off) and charset (.fnt) resources.
     *
     * @param strResource resource base name, WITHOUT extension
     * @return new, loaded font
     */
    public static TiledFont loadFont(String strResource)
            throws IOException
    {
        // The glyph images and offsets are loaded first because the charset constructor takes
        // sizes and origins from them.
        TiledFont tilesub = loadFontImages(strResource);
        DataInputStream di = GameScreen.openResource(new StringBuffer().append(strResource).append(".fnt").toString());
        try {
            return new TiledFont(di, tilesub);
        } finally {
            di.close();
        }
    }

    /**
     * Loads the numbered page images (or the single image) of a font and
     * its glyph offset (.off) table.
     *
     * @param strResource resource base name, WITHOUT extension
     * @return glyph set
     */
    public static TiledFont loadFontImages(String strResource)
            throws IOException
    {
        int i;
        Image[] stackObjects;
        Stack stack = new Stack();
        for (i = 0; ; i++) {
            // This tries name_00.png, name_01.png and so on until loadImage returns null. The
            // index always has at least two digits, so 7 gives "_07" and 12 gives "_12".
            stack.push(GameScreen.loadImage(new StringBuffer().append(strResource).append("_").append(i / 10).append(i % 10).append(".png").toString()));
            if (stack.peek() == null)
                break;
        }
        // This removes the null that ended the scan.
        stack.pop();
        // This falls back to name.png. If that is missing too, the set has no pages and drawGlyph
        // skips every glyph.
        if (stack.size() == 0) {
            Image img = GameScreen.loadImage(new StringBuffer().append(strResource).append(".png").toString());
            if (img != null)
                stack.push(img);
        }
        stackObjects = new Image[stack.size()];
        stack.copyInto(stackObjects);
        InputStream subnames = GameScreen.openResource(new StringBuffer().append(strResource).append(".off").toString());
        try {
            return new TiledFont(stackObjects, subnames);
        } finally {
            subnames.close();
        }
    }

    /**
     * Measures a number of characters.
     *
     * @param aString char data array from which to read; the characters
     *                must be in logical reading order
     * @param first   offset (measuring always starts at 0)
     * @param nChars  number of characters in the array to use
     * @return width, in pixels, of the input characters
     */
    public int measureChars(char[] aString, int first, int nChars)
    {
        int w = 0;
        int end = nChars;
        for (int ci = 0; ci != end; ci++) {
            int ch = lookupChar(aString[ci]);
            int cw = glyphWidths[ch];
            // A glyph of zero or negative width, such as a space, advances by the space width held
            // in extent. Otherwise the advance is the width plus the spacing, so a 5-pixel glyph
            // with spacing 1 advances 6.
            if (cw <= 0)
                w += extent;
            else
                w += cw + pixelWidth;
        }
        return w;
    }

    /**
     * Draws characters, starting at index 0 of the array, using the given
     * anchor flags.
     */
    public void drawChars(Graphics g, char[] aString, int first, int nChars, int x, int y, int flags)
    {
        // clipDepth and tileHeight hold the font's drawing offsets. They are zero unless the
        // charset file supplies them.
        int dx = x + clipDepth;
        int dy = y + tileHeight;

        if (flags != 0) {
            // Only one of HCENTER (1), LEFT (4) or RIGHT (8) is expected. LEFT, or any combination
            // of these bits, leaves the position unchanged.
            switch (flags & (1 | 4 | 8)) {
                case 1:
                    dx -= measureChars(aString, 0, nChars) >> 1;
                    break;
                case 8:
                    dx -= measureChars(aString, 0, nChars);
                    break;
            }
            // BOTTOM (32) moves the text up by rows and BASELINE (64) by columns. TOP, or a
            // combination of these bits, leaves dy unchanged.
            switch (flags & (16 | 32 | 64)) {
                case 32:
                    dy -= rows;
                    break;
                case 64:
                    dy -= columns;
                    break;
            }
        }
        for (int ci = 0; ci != nChars; ci++) {
            int nch = lookupChar(aString[ci]);
            int cw = glyphWidths[nch];
            if (cw > 0) {
                // Subtracting srcX offsets the origin that drawGlyph adds. The pen then advances
                // by the glyph width plus the letter spacing.
                fallbackFont.drawGlyph(g, dx - srcX[nch], dy, nch, 0);
                dx += cw + pixelWidth;
            } else {
                dx += extent;
            }
        }
    }

    /**
     * Cell data for the map; for glyph sets, the page image of each glyph.
     */
    public byte[] cells;
    /**
     * Stack of clipping rectangles (left, top, right, bottom); the tops are
     * kept in {@link #values}. For score tables, clipRights holds the ranks.
     */
    public int[] clipLefts;
    public int[] clipRights;
    public int[] values;
    public int[] clipBottoms;

    /**
     * Tile graphics object.
     */
    private Graphics tileGraphics;


    /**
     * Initializes the global instance of the MIDlet and the language.
     *
     * @param midletArg MIDlet instance
     */
    public static void initMidlet(MIDlet midletArg)
    {
        midlet = midletArg;
        if ((language = midletArg.getAppProperty("UNITYLANGUAGE")) != null)
            language = language.trim();
        else
            language = "";
    }

    /**
     * Initializes the global instance of the MIDlet and the language.
     *
     * @param midletArg   MIDlet instance
     * @param languageArg language to send with requests
     */
    public static void initMidlet(MIDlet midletArg, String languageArg)
    {
        midlet = midletArg;
        language = languageArg;
    }

    /**
     * Reads a cell from the map.
     *
     * @param mx X cell index.
     * @param my Y cell index.
     * @return the value of the cell or 0 if x or y are negative or
     * not less than the width or height of the map.
     */
    public final int cellAt(int mx, int my)
    {
        if (mx < 0 || my < 0 || mx >= extent || my >= clipDepth)
            return 0;
        // Cells are stored row-major with extent cells per row; the mask reads them as 0..255.
        return cells[mx + (my * extent)] & 0xff;
    }

    /**
     * Constructs a tiled font using the given image as a single glyph.
     *
     * @param image    image from which to construct the font
     * @param subname  unused
     * @param subcount unused
     */
    private TiledFont(Image image, int subname, int subcount)
    {
        int subwidth = image.getWidth();
        int subheight = image.getHeight();
        pageImages = new Image[1];
        pageImages[0] = image;
        rows = 1;
        pixelWidth = subwidth;
        clipDepth = subheight;
        offsetX = new short[rows];
        offsetY = new short[rows];
        srcX = new short[rows];
        srcY = new short[rows];
        glyphWidths = new short[rows];
        glyphHeights = new short[rows];
        cells = new byte[rows];
        // Because the cell equals the whole image, both loops run once and fill the single glyph
        // entry.
        for (int suby = 0, i = 0; suby < image.getHeight(); suby += subheight)
            for (int subx = 0; subx < image.getWidth(); subx += subwidth, i++) {
                offsetX[i] = 0;
                offsetY[i] = 0;
                srcX[i] = (short) subx;
                srcY[i] = (short) suby;
                glyphWidths[i] = (short) subwidth;
                glyphHeights[i] = (short) subheight;
                cells[i] = 0;
            }
    }

    /**
     * This loads a glyph set: the glyph count, cell width and cell height, then six shorts per
     * glyph, then an optional page index per glyph.
     */
    private TiledFont(Image[] images, InputStream in) throws IOException
    {
        /*
              struct pageImageRect {
                  short dx, dy;
                  short sx, sy;
                  short width, height;
                  byte pageImage;
              }
              struct pageImageReadTable {
                  pageImageRect rects[];
              }
          */
        pageImages = images;
        // Here rows is the glyph count, and it sizes every per-glyph array.
        rows = readLittleEndianShort(in);
        pixelWidth = readLittleEndianShort(in);
        clipDepth = readLittleEndianShort(in);
        offsetX = new short[rows];
        offsetY = new short[rows];
        srcX = new short[rows];
        srcY = new short[rows];
        glyphWidths = new short[rows];
        glyphHeights = new short[rows];
        cells = new byte[rows];
        int i;
        for (i = 0; i < rows; i++) {
            offsetX[i] = (short) readLittleEndianShort(in);
            offsetY[i] = (short) readLittleEndianShort(in);
            srcX[i] = (short) readLittleEndianShort(in);
            srcY[i] = (short) readLittleEndianShort(in);
            glyphWidths[i] = (short) readLittleEndianShort(in);
            glyphHeights[i] = (short) readLittleEndianShort(in);
            cells[i] = 0;
        }
        // The page image table is optional; the end of the stream may come
        // before it.
        try {
            // If the stream ends inside this table, the earlier glyphs keep their page and the
            // rest stay on page 0.
            for (i = 0; i < rows; i++)
                cells[i] = (byte) readLittleEndianShort(in);
        } catch (EOFException eofe) { }
    }

    /**
     * Reads a Little-Endian short (16 bits) from the given stream.
     *
     * @param in stream to read from
     * @return short value constructed from the read bytes
     * @exception IOException if an I/O exception occurs while trying to read
     *                        the data; an EOFException is thrown at the end
     *                        of the stream
     */
    public static int readLittleEndianShort(InputStream in)
            throws IOException
    {
        int lsb = in.read();
        int msb = in.read();
        // A stream that ends after a single byte also counts as end of stream.
        if (lsb == -1 || msb == -1)
            throw new EOFException();
        // The result is unsigned, 0..65535; callers cast to short where a signed value is stored.
        // For example, bytes 0x34, 0x12 give 0x1234.
        return (lsb | (msb << 8));
    }

    /**
     * Scrolls the tile image to the given position, drawing the newly
     * exposed cells, and draws the visible area through each clip
     * rectangle of the clip stack.
     *
     * @param g  graphics context to draw on
     * @param x1 X coordinate of the visible area
     * @param y1 Y coordinate of the visible area
     * @param px X scroll position, in pixels
     * @param py Y scroll position, in pixels
     */
    public void paintMap(Graphics g, int x1, int y1, int px, int py)
    {
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        // The tile image is a ring buffer: map cell (c, r) is always drawn at ((c % visibleCols) *
        // tileWidth, (r % visibleRows) * tileHeight). Scrolling therefore only redraws the columns
        // and rows that become exposed.
        int pcellx = px / tileWidth;
        int pcelly = py / tileHeight;
        // This steps one column at a time toward the target, so a jump of n columns redraws n
        // columns. Moving left fills the new left column; moving right fills the new right one.
        while (pcellx != originCol) {
            int col;
            if (pcellx <= originCol) {
                originCol--;
                col = originCol;
            } else {
                originCol++;
                col = originCol + visibleCols - 1;
            }
            int x = col % visibleCols;
            for (int celly = 0; celly < visibleRows; celly++) {
                int dx = x * tileWidth;
                // The new column is filled for the target row range, so the row pass below only
                // has to add the rows it brings in.
                int dy = ((celly + pcelly) % visibleRows) * tileHeight;

                for (int layer = 0; layer < layers.length; layer++) {
                    TiledFont tileset, tilemap;
                    if ((tilemap = layers[layer]) == null)
                        continue;

                    // On récupère la tuile.
                    int tile = tilemap.cellAt(col,
                            celly + pcelly);
                    // A cell value of 0 means empty; a value of n draws glyph n - 1 of the layer's
                    // tileset. Later layers are drawn over earlier ones.
                    if (tile > 0)
                        tileset = tiledFonts[tileSetIndex[layer]];

                    else
                        continue;
                    tileset.drawGlyph(tileGraphics, dx, dy, tile - 1, 0);
                }
            }
        }
        while (pcelly != originRow) {
            int row;
            if (pcelly <= originRow) {
                originRow--;
                row = originRow;
            } else {
                originRow++;
                row = originRow + visibleRows - 1;
            }
            int y = row % visibleRows;

            for (int cellx = 0; cellx < visibleCols; cellx++) {
                int dx = (cellx + pcellx) % visibleCols * tileWidth;
                int dy = y * tileHeight;
                for (int layer = 0; layer < layers.length; layer++) {
                    TiledFont tileset, tilemap;
                    if ((tilemap = layers[layer]) == null)
                        continue;
                    // On récupère la tuile.
                    int tile = tilemap.cellAt(cellx + pcellx,
                            row);
                    if (tile > 0)
                        tileset = tiledFonts[tileSetIndex[layer]];

                    else
                        continue;
                    tileset.drawGlyph(tileGraphics, dx, dy, tile - 1, 0);
                }
            }
        }
        // The view is drawn once per clip rectangle on the stack. Each time, the caller's clip is
        // intersected with the view area and with that rectangle.
        for (int i = 0; i < clipDepth; i++) {
            g.setClip(clipx, clipy, clipw, cliph);
            g.clipRect(x1, y1, width, height);
            g.clipRect(x1 + clipLefts[i], y1 + values[i], clipRights[i] - clipLefts[i], clipBottoms[i] - values[i]);
            // extent and pixelWidth are the ring image's size, so py % extent is the image row
            // that belongs at the top of the view. For example, with py 40 and an image height of
            // 128, the image is drawn at -40 and 88, which covers the view without a seam.
            int y = (py >= 0) ? -(py % extent) : -py;
            for (; y < height; y += extent) {
                int x = -(px % pixelWidth);
                for (; x < width; x += pixelWidth)
                    g.drawImage(tileImage, x + x1, y + y1, 0);
            }
        }
        g.setClip(clipx, clipy, clipw, cliph);
    }

    /**
     * Draws the given character onto a graphics context.
     *
     * @param g     graphics context on which to draw the glyphs
     * @param x     horizontal coordinates of the glyph's nominal origin
     * @param y     vertical coordinate of the glyph's nominal origin
     * @param ch    index of the character from the glyph set
     * @param flags bit-OR'd combination of relative anchor bits; if zero, then
     *              <code>LEFT | TOP</code> is the assumed default
     */
    public void drawGlyph(Graphics g, int x, int y, int ch, int flags)
    {
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        int gx = x + offsetX[ch];
        int gy = y + offsetY[ch];
        // If no flags are set, then no further steps are necessary.
        if (flags != 0) {
            // RIGHT (8) takes precedence over HCENTER (1), and BOTTOM (32) over VCENTER (2). The
            // shifts use the glyph set's cell size, not the glyph's own box.
            if ((flags & 8) == 0) {
                if ((flags & 1) != 0)
                    gx -= pixelWidth >> 1;
            } else {
                gx -= pixelWidth;
            }
            if ((flags & 32) == 0) {
                if ((flags & 2) != 0)
                    gy -= clipDepth >> 1;
            } else {
                gy -= clipDepth;
            }
        }
        int w = glyphWidths[ch];
        int h = glyphHeights[ch];
        // Empty glyphs return before the clip is narrowed, so nothing needs restoring.
        if (w < 1 || h < 1)
            return;
        // Clipping to the glyph box lets the whole page image be drawn while only this glyph's
        // source rectangle shows.
        g.clipRect(gx, gy, w, h);
        // This positions the page so that its source point (srcX, srcY) lands on (gx, gy).
        int x0 = gx - srcX[ch];
        int y0 = gy - srcY[ch];
        // A page index outside the page array, or a missing page image, skips the glyph instead of
        // failing the whole string.
        try {
            Image image = pageImages[cells[ch]];
            g.drawImage(image, x0, y0, Graphics.LEFT | Graphics.TOP);
        } catch (java.lang.RuntimeException e) { }
        g.setClip(clipx, clipy, clipw, cliph);
    }

    /**
     * This returns the rectangle, in map pixels, covered by the glyph at cell (x, y) of one layer.
     * An empty cell, or a coordinate outside columns and rows, gives an empty rectangle.
     */
    public int[] getCellRect(int x, int y, int layer)
    {
        if (x < 0 || y < 0 || x >= columns || y >= rows)
            return GameScreen.newBounds();
        int dx = x * tileWidth;
        int dy = y * tileHeight;
        if (layers[layer] != null) {
            int tile = layers[layer].cellAt(x, y);
            if (tile > 0)
                // On est pas sur la première tuile (vide)
                return tiledFonts[tileSetIndex[layer]].getGlyphRect(dx,
                        dy,
                        tile - 1);
        }
        return GameScreen.newBounds();
    }

    /**
     * This redraws one map cell into the tile image. Cells outside the window the ring buffer
     * currently holds are skipped, and they are drawn when scrolled in. Layers are drawn over the
     * existing pixels without clearing.
     */
    public void paintCell(int x, int y)
    {
        if (x < originCol || y < originRow
                || x >= originCol + visibleCols || y >= originRow + visibleRows)
            return;

        int pcellx = x % visibleCols;
        int pcelly = y % visibleRows;

        int dx = pcellx * tileWidth;
        int dy = pcelly * tileHeight;

        for (int layer = 0; layer < layers.length; layer++) {

            TiledFont tileset, tilemap;

            if ((tilemap = layers[layer]) == null)
                continue;

            // On récupère la tuile.
            int tile = tilemap.cellAt(x, y);
            // Si on a une tuile différente du vide, on récupère le tileset
            if (tile > 0)
                tileset = tiledFonts[tileSetIndex[layer]];
            else
                continue;
            tileset.drawGlyph(tileGraphics, dx, dy, tile - 1, 0);
        }
    }

    /**
     * Measures the first characters of a string.
     *
     * @param string string to be measured
     * @param length number of characters to measure
     * @return width, in pixels
     */

    public int measureString(String string, int length)
    {
        if (charBuffer == null || charBuffer.length < length) {
            charBuffer = new char[length];
        }
        // length must not exceed the string's length.
        string.getChars(0, length, charBuffer, 0);
        return measureChars(charBuffer, 0, length);
    }

    /**
     * Draws a string into the current clip region of the given graphics context.
     *
     * @param graph      graphics context on which to draw the string
     * @param string     string to be rendered
     * @param x          X coordinate of the origin
     * @param y          Y coordinate of the origin
     * @param anchor     bit-OR'd flags specifying anchor points, in relation to the
     *                   origin
     */

    public void drawString(Graphics graph, String string, int x, int y, int anchor)
    {
        if (charBuffer == null || charBuffer.length < string.length()) {
            charBuffer = new char[string.length()];
        }
        string.getChars(0, string.length(), charBuffer, 0);
        drawChars(graph, charBuffer, 0, string.length(), x, y, anchor);
    }

    /**
     * Constructs a new font from a given image.
     *
     * @param image
     */
    public TiledFont(Image image)
    {
        this(image, 1, 1);
    }

    /**
     * Glyphs: sets of rectangles that denote the "source" glyphs to use for
     * drawing a character.
     *
     * @see #drawGlyph
     */
    short glyphWidths[];
    private short glyphHeights[];
    /**
     * Glyph height for glyph sets, map height for cell maps, depth of the
     * clipping stack for map views, and horizontal drawing offset for fonts.
     */
    public int clipDepth;
    /**
     * Width of a cell map, space advance of a font, number of entries of a
     * score table, or height of the tile image of a map view.
     */
    public int extent;
    /**
     * Position of source graphics, for each glyph. This is
     * required on images with multiple sub-images.
     */
    private short srcX[];
    private short srcY[];
    /**
     * The page images.
     */
    private Image pageImages[];
    /**
     * Vector containing the tilesets for the map.
     */
    public TiledFont tiledFonts[];
    /**
     * Vector containing the layers for the map.
     */
    public TiledFont layers[];
    /**
     * An integer array used to store for each layer the tileset index used.
     */
    public int tileSetIndex[];
    /**
     * Bounds used by getCellRect for map views; for fonts, the vertical
     * offsets used for anchoring.
     */
    public int columns;
    public int rows;
    /**
     * Starting column for the visible portion of the map.
     */
    public int originCol;
    /**
     * Starting row for the visible portion of the map.
     */
    public int originRow;
    /**
     * Size of the visible portion of the tile map, in cells.
     */
    public int visibleCols;
    public int visibleRows;
    /**
     * Image area for the visible portion of the map.
     */
    private Image tileImage;
    /**
     * Size of one element (tile) of the map, and the advance/width used by
     * fonts and the tile image.
     */
    public int tileWidth;
    public int tileHeight;
    public int pixelWidth;
    /**
     * Size of the visible map area; for fonts, height is the hash mask of the
     * character table.
     */
    public int width, height;
    /**
     * Glyph set used to draw the characters of this font.
     */
    private TiledFont fallbackFont;

    /**
     * Character maps: used in the conversion from character Unicode codes to
     * glyph indices.
     */
    private char charTable[];
    /**
     * Default character: used when rendering an invalid character.
     */
    private char defaultChar;
    /**
     * Nominal origin for all glyphs used to render the font.
     */
    short offsetX[];
    private short offsetY[];
    /**
     * Score table entries: names and extra data.
     */
    public String[] names;
    private String[] extras;


    /**
     * This buffer is shared by all fonts and only ever grows, to the longest string seen.
     */
    private static char charBuffer[] = null;


    /**
     * The language is written into every request header; it stays empty until initMidlet sets it.
     */
    private static String language = "";

    private static MIDlet midlet;

    /**
     * Request ID to be given to the next request being scheduled.
     */
    private static int requestCounter = 0;


}
