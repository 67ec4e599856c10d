/*
 * Opens two socket connections to a fixed server address and exchanges UTF strings over them for
 * the midlet. connect must run first. It opens the first connection, sends a fixed code and stores
 * the reply as the midlet's user id, then opens the second connection and announces that id on it.
 * The first channel works request and reply through sendOne and receiveOne, and the second is read
 * through receiveTwo. Each method catches exceptions, prints the trace and returns false or null
 * instead of throwing.
 */
package unnamed;

import GameCanvas.ClientMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ServerConnection {

    /**
     * The One streams belong to the first connection and the Two streams to the second; all are
     * null until connect succeeds.
     */
    public DataOutputStream outputOne;
    public DataOutputStream outputTwo;

    public DataInputStream inputOne;
    public DataInputStream inputTwo;

    private String serverUrl;

    private ClientMidlet midlet;

    public ServerConnection(ClientMidlet midlet) {

        this.midlet = midlet;
        serverUrl = "socket://localhost:3456";

    }

    public final boolean connect() {

        try {

            StreamConnection streamconnection = (StreamConnection) Connector.open(serverUrl);
            outputOne = streamconnection.openDataOutputStream();
            inputOne = streamconnection.openDataInputStream();
            // request a user id on the first connection
            sendOne("99");
            // If receiveOne returns null, parseInt throws, so connect returns false before the
            // second connection is opened.
            midlet.userId = Integer.parseInt(receiveOne());

            // the second connection identifies itself with that user id
            streamconnection = (StreamConnection) Connector.open(serverUrl);
            outputTwo = streamconnection.openDataOutputStream();
            inputTwo = streamconnection.openDataInputStream();
            // The id is appended in decimal, so user id 12 sends "9812".
            sendTwo("98" + midlet.userId);

            return true;

        } catch (Exception e) {

            e.printStackTrace();
            return false;

        }

    }

    public final boolean sendOne(String msg) {

        try {

            if (ClientMidlet.debug) {

                System.out.println("send one... " + msg);

            }

            // writeUTF prefixes the text with its two-byte length, and flush pushes it out at once
            // so the reply can be read right after.
            outputOne.writeUTF(msg);
            outputOne.flush();
            return true;

        } catch (Exception e) {

            e.printStackTrace();
            return false;

        }

    }

    public final String receiveOne() {

        try {

            String str = inputOne.readUTF();

            // Drops the first two characters of every reply, so "0542" returns "42"; a reply
            // shorter than two characters throws and yields null.
            str = str.substring(2, str.length());

            if (ClientMidlet.debug) {

                System.out.println("get one..." + str);

            }

            return str;

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        }

    }

    private boolean sendTwo(String msg) {

        try {

            if (ClientMidlet.debug) {

                System.out.println("send two..." + msg);

            }

            outputTwo.writeUTF(msg);
            outputTwo.flush();
            return true;

        } catch (Exception e) {

            e.printStackTrace();
            return false;

        }

    }

    public final String receiveTwo() {

        try {

            // Unlike receiveOne, returns the message whole, with nothing stripped.
            String str = inputTwo.readUTF();

            if (ClientMidlet.debug) {

                System.out.println("get two..." + str);

            }

            return str;

        } catch (Exception e) {

            e.printStackTrace();
            return null;

        }

    }

}
