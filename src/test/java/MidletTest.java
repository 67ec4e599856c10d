import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.function.ThrowingRunnable;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import GameCanvas.ClientMidlet;

/** Runs the MIDlet in headless MicroEmulator; helpers press its commands and read its screens. */
public abstract class MidletTest {

    /** Connections of the silent listener, held open until the test JVM ends. */
    private static final List<Socket> HELD = new ArrayList<>();

    protected ClientMidlet midlet;
    protected GameServer server;

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.close();
        }
        if (MIDletBridge.getCurrentMIDlet() == midlet && midlet != null) {
            ClientMidlet.quitApp();
        }
    }

    protected ClientMidlet start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameCanvas.ClientMidlet"});
        midlet = (ClientMidlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    protected DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits up to 10 s for a screen with this title (or this alert text, or this class name). */
    protected Displayable await(String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = display().getCurrent();
            if (d != null && (name.equals(d.getTitle()) || name.equals(d.getClass().getSimpleName())
                    || d instanceof Alert && name.equals(((Alert) d).getString()))) {
                return d;
            }
            Thread.sleep(50);
        }
        Displayable d = display().getCurrent();
        fail("no " + name + " on screen, but " + (d instanceof Alert ? ((Alert) d).getString() : d.getTitle()));
        return null;
    }

    /** Runs the action with a listener that takes the connection and stays silent, so the splash stays. */
    protected Socket splash(ThrowingRunnable action) throws Throwable {
        Socket held;
        try (ServerSocket silent = new ServerSocket(3456)) {
            action.run();
            HELD.add(held = silent.accept());
        }
        await("WelcomeCanvas");
        return held;
    }

    /** Waits until the value of the expression is the expected one. */
    protected static void eventually(Object expected, Callable<?> actual) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, actual.call());
    }

    protected boolean quit() throws InterruptedException {
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /** Presses the command with this label, once a screen that has it is showing. */
    protected void press(String label) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (int i = 0; i < 200; i++) {
            Displayable d = display().getCurrent();
            for (Object c : d == null ? new Vector<Object>() : (Vector<?>) m.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    display().commandAction((Command) c, d);
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no command " + label + " on " + display().getCurrent());
    }

    protected static void type(Displayable form, int item, String text) {
        ((TextField) ((Form) form).get(item)).setString(text);
    }

    protected static void choose(Displayable form, int item, int index) {
        ((ChoiceGroup) ((Form) form).get(item)).setSelectedIndex(index, true);
    }

    protected static String entry(Displayable form, int item, int index) {
        return ((ChoiceGroup) ((Form) form).get(item)).getString(index);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Starts the stand-in and the MIDlet, registers and waits for the hall. */
    protected Displayable hall(String user) throws Exception {
        server = new GameServer(3456);
        start();
        press("Register");
        Displayable d = await("Registration");
        type(d, 0, "12345678");
        type(d, 1, user);
        type(d, 2, "pw");
        press("Register");
        return await("Game Hall");
    }

    /** From the hall: creates a room for this many players and joins it with weapon and team. */
    protected Displayable waitingRoom(int players, int weapon, int team) throws Exception {
        press("Create a New Room");
        type(await("New Room"), 1, "" + players);
        press("Submit");
        Displayable d = await("Charactor selection");
        choose(d, 1, weapon);
        choose(d, 2, team);
        press("Submit");
        return await("House");
    }

    /** Another player, speaking the protocol over its own two sockets. */
    protected static class Player {
        final DataOutputStream out, pushOut;
        final DataInputStream in, push;
        final int id;

        Player(String name) throws Exception {
            Socket one = new Socket("localhost", 3456);
            out = new DataOutputStream(one.getOutputStream());
            in = new DataInputStream(one.getInputStream());
            id = Integer.parseInt(request("99").substring(2));
            Socket two = new Socket("localhost", 3456);
            two.setSoTimeout(10000);
            pushOut = new DataOutputStream(two.getOutputStream());
            push = new DataInputStream(two.getInputStream());
            pushOut.writeUTF("98" + id);
            request("97" + "87654321,pw," + name + ",");
        }

        /** Sends on connection one; returns the reply of the codes that have one. */
        String request(String msg) throws Exception {
            out.writeUTF(msg);
            String code = msg.substring(0, 2);
            return code.matches("99|02|03|04|06") || code.equals("01") && msg.length() > 2 ? in.readUTF() : null;
        }

        /** Reads pushes until one starts with the prefix. */
        String await(String prefix) throws Exception {
            for (String m = push.readUTF(); ; m = push.readUTF()) {
                if (m.startsWith(prefix)) {
                    return m;
                }
            }
        }
    }

}
