/*
 * Writes one POST body in the game's request layout and returns the reply stream past its header,
 * so callers read only the operation's data.
 */
package com.ixtatec.paparazzi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Another player's client: sends one request to the stand-in server in the game's protocol. */
final class StubClient {
    static DataInputStream request(int port, String user, String operation, Object... args) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/unity").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(c.getOutputStream());
        // The fixed header is the marker 90001, the user id, device 2, game 7, language, 0 and 1,
        // then the operation name.
        out.writeInt(90001);
        out.writeUTF(user);
        out.writeInt(2);
        out.writeInt(7);
        out.writeUTF("en");
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF(operation);
        for (Object a : args) {
            // Integers go out as int and everything else as UTF, so args must match the order the
            // operation reads them.
            if (a instanceof Integer) out.writeInt((Integer) a);
            else out.writeUTF((String) a);
        }
        out.close();
        DataInputStream in = new DataInputStream(c.getInputStream());
        // Skips the reply header of time, request count, operation and an int.
        in.readLong();
        in.readInt();
        in.readUTF();
        in.readInt();
        return in;
    }
}
