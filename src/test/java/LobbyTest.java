/*
 * Exercises the screens before battle against the test server: each test registers alice through
 * hall(), then acts as bob, carol or dave over their own sockets and watches the hall, the
 * new-room form, the character selection and the waiting room change. The server starts with two
 * rooms for two players, Desert (id 1, map 0) and Space (id 2, map 1), so rooms made in a test get
 * ids from 3 on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Against the stand-in server: the splash, the hall, rooms and the waiting room. */
public class LobbyTest extends MidletTest {

    /**
     * Counts the entries of the ChoiceGroup at this item of a Form.
     */
    private static int size(Displayable form, int item) {
        return ((ChoiceGroup) ((Form) form).get(item)).size();
    }

    @Test
    public void splashConnectsAndOpensTheHall() throws Exception {
        Displayable hall = hall("alice");
        // Alice is the server's first user, so she gets id 1.
        assertEquals(1, midlet.userId);
        assertEquals("Desert Room \t- Desert", entry(hall, 1, 0));
        assertEquals("Space Room \t- Outer Space", entry(hall, 1, 1));
        assertTrue(midlet.listeningConn.isAlive());
    }

    @Test
    public void splashAlertsAndQuitsWhenTheConnectionFails() throws Throwable {
        // No server is started here, so the only peer is the listener in splash(); closing the
        // socket it returns cuts the MIDlet off.
        start();
        midlet.setUserInfo("12345678", "pw", "alice");
        splash(midlet::startApp).close(); // once the splash shows, so the alert comes after it
        await("Sorry, network failure, please try again later!");
        assertTrue(quit());
    }

    @Test
    public void fireOnTheSplashQuits() throws Throwable {
        start();
        midlet.setUserInfo("12345678", "pw", "alice");
        splash(midlet::startApp);
        Canvas splash = (Canvas) display().getCurrent();
        // Fire on the splash ends the MIDlet.
        display().keyPressed(splash.getKeyCode(Canvas.FIRE));
        assertTrue(quit());
    }

    @Test
    public void hallRefreshesByCommandAndByPush() throws Exception {
        Displayable hall = hall("alice");
        Player bob = new Player("bob");
        // Creating a room pushes nothing, so the hall still shows the two first rooms; the reply
        // carries the new id, 3.
        String room = bob.request("03Bob Room,2,bob,3,1").substring(2);
        assertEquals(2, size(display().getCurrent(), 1));
        // A join makes the server push an 18 room list to every user, which refreshes the hall
        // without a command.
        bob.request("05" + room + ",0,0");
        eventually(3, () -> size(display().getCurrent(), 1));
        // Map 1 is Outer Space.
        assertEquals("Bob Room \t- Outer Space", entry(display().getCurrent(), 1, 2));
        bob.request("03Another,2,bob,3,0");
        // The second new room pushed nothing, so only Refresh shows it as the fourth entry.
        press("Refresh");
        assertEquals(4, size(display().getCurrent(), 1));
        midlet.hall.showHouses(""); // the server has no rooms
        assertEquals(0, size(display().getCurrent(), 1));
        press("Exit");
        assertTrue(quit());
    }

    @Test
    public void newRoomChecksItsFieldsAndCreatesTheRoom() throws Exception {
        hall("alice");
        press("Create a New Room");
        Displayable form = await("New Room");
        // The name field starts as the user's name followed by 's Room.
        assertEquals("alice's Room", ((TextField) ((Form) form).get(0)).getString());
        press("Submit");
        await("Please enter the number of players.");
        String[] counts = {"9", "0"};
        // Counts above and below the range 1 to 8 get the same alert.
        for (String count : counts) {
            // Each alert replaces the form, so the form is put back before the next typing.
            display().setCurrent(form);
            type(form, 1, count);
            press("Submit");
            await("Please enter a number between 1 and 8.");
        }
        display().setCurrent(form);
        type(form, 0, "");
        type(form, 1, "2");
        press("Submit");
        await("Please enter the house name.");
        display().setCurrent(form);
        type(form, 0, "alice's Room");
        press("Cancel");
        await("Game Hall");
        waitingRoom(2, 0, 0);
        String rooms = new Player("bob").request("02");
        // The room record reads id, name, owner id 1, owner alice, target 2, one player, map 0.
        assertTrue(rooms, rooms.contains(midlet.house.houseId + ",alice's Room,1,alice,2,1,0,"));
    }

    @Test
    public void enterAsksForARoomThenFetchesItsPlayers() throws Exception {
        hall("alice");
        Player bob = new Player("bob");
        bob.request("03Bob Room,2,bob,3,0");
        // Bob creates room 3 and joins it with Scout and team 1.
        bob.request("053,2,1");
        eventually(3, () -> size(display().getCurrent(), 1));
        Displayable hall = display().getCurrent();
        ((ChoiceGroup) ((Form) hall).get(1)).deleteAll();
        press("Enter");
        await("Please choose a house.");
        display().setCurrent(hall);
        press("Refresh");
        // After Refresh, index 2 is room 3.
        choose(await("Game Hall"), 1, 2);
        press("Enter");
        Displayable select = await("Charactor selection");
        // Entries read name : team, weapon, colour; bob is team 1, weapon 2, colour 0.
        assertEquals("bob : The Source, Scout, Red", entry(select, 0, 0));
        int[] rgb = new int[1];
        ((ChoiceGroup) ((Form) select).get(1)).getImage(0).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff); // Phoenix shows its own icon
        press("Cancel");
        await("Game Hall");
    }

    @Test
    public void joiningShowsTheWaitingRoomOrThatTheRoomIsFull() throws Exception {
        hall("alice");
        Player bob = new Player("bob");
        String room = bob.request("03Bob Room,2,bob,3,0").substring(2);
        bob.request("05" + room + ",2,1");
        Player carol = new Player("carol");
        // Carol and dave fill the two-player Desert Room, which starts its battle and makes it
        // refuse further joins.
        carol.request("051,0,0");
        new Player("dave").request("051,0,1");
        carol.await("16"); // the Desert Room is running
        eventually(3, () -> size(display().getCurrent(), 1));
        choose(display().getCurrent(), 1, 0);
        press("Enter");
        press("Submit");
        // The server answers a join of a running or full room with 05full.
        await("room is full");
        display().commandAction(Alert.DISMISS_COMMAND, display().getCurrent());
        press("Cancel");
        choose(await("Game Hall"), 1, 2);
        press("Enter");
        press("Submit");
        Displayable house = await("House");
        assertEquals("Welcome to Bob Room. Once the player number reaches 3, the game will start automatically",
                ((StringItem) ((Form) house).get(0)).getText());
        // Alice comes second, and colour 0 is bob's, so she gets colour 1.
        assertEquals("alice : Black Thunder, Phoenix, Orange", entry(house, 1, 1));
        String players = bob.await("17");
        // Players read id,name,team,weapon,colour: bob is team 1, weapon 2, colour 0, and alice is
        // team 0, weapon 0, colour 1.
        assertTrue(players, players.startsWith("17" + bob.id + ",bob,1,2,0," + midlet.userId + ",alice,0,0,1,"));
    }

    @Test
    public void waitingRoomUpdatesAndBackLeaves() throws Exception {
        hall("alice");
        // Alice picks weapon 0 and team 1.
        waitingRoom(3, 0, 1);
        Player bob = new Player("bob");
        bob.request("05" + midlet.house.houseId + ",1,0");
        eventually(2, () -> size(display().getCurrent(), 1));
        // Bob is team 0 and weapon 1, and gets colour 1 because alice holds colour 0.
        assertEquals("bob : Black Thunder, Tank, Orange", entry(display().getCurrent(), 1, 1));
        bob.request("06" + midlet.house.houseId);
        // The 17 push after bob leaves lists alice alone.
        eventually(1, () -> size(display().getCurrent(), 1));
        assertEquals("alice : The Source, Phoenix, Red", entry(display().getCurrent(), 1, 0));
        press("Back");
        await("Game Hall");
        // After Back the room shows owner alice, target 3, no players, map 0.
        assertTrue(bob.request("02").contains(",alice's Room,1,alice,3,0,0,"));
    }
}
