/*
 * Drives three LCDUI forms for picking or creating a game room and then choosing a character, and
 * passes the user's choices on to the midlet. The hall form lists rooms parsed from a
 * comma-separated string supplied by the midlet. Enter fetches that room's players into the
 * character form. Create goes through the new-room form, which registers the room with the midlet
 * before the character form is shown. commandAction is the one listener for all three forms. The
 * creatingRoom flag, set on each way into the character form, decides whether its Submit joins the
 * new room or selects an existing one.
 */
package unnamed;

import GameCanvas.ClientMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class HallScreen implements CommandListener {

    private ClientMidlet midlet;

    private Display display;

    /**
     * One row per room, in the same order as the entries of roomList, so a selected index in the
     * list addresses the matching row here.
     */
    public String[][] rooms;

    /**
     * Icon arrays come from the midlet; only index 0 of roomIcons and playerIcons is read, while
     * mapIcons must hold at least two images for the map choices.
     */
    private Image[] weaponIcons;
    private Image[] roomIcons;
    private Image[] playerIcons;
    private Image[] mapIcons;
    private Image[] teamIcons;

    private Form hallForm;
    private ChoiceGroup roomList;
    private Command createRoomCommand;
    private Command enterCommand;
    private Command refreshCommand;
    private Command exitCommand;

    private Form newRoomForm;
    private TextField playerCountField;
    private TextField roomNameField;
    private ChoiceGroup mapChoice;
    private Command submitRoomCommand;
    private Command cancelRoomCommand;

    private Form charForm;
    private ChoiceGroup playerList;
    private ChoiceGroup weaponChoice;
    private ChoiceGroup teamChoice;
    private Command submitCharCommand;
    private Command cancelCharCommand;

    /**
     * Index chosen in roomList when Enter was pressed; kept so the character form's Submit can
     * pass it on later.
     */
    private int selectedRoom;

    /**
     * True after a new room is submitted and false after Enter on an existing room; picks the
     * branch taken by the character form's Submit.
     */
    private boolean creatingRoom;

    public HallScreen(Display display, ClientMidlet midlet) {

        this.midlet = midlet;
        this.display = display;

        // Images are loaded before any choice group is built, because the groups below are given
        // these images as they are filled.
        this.weaponIcons = midlet.loadImg(2);
        this.roomIcons = midlet.loadImg(3);
        this.playerIcons = midlet.loadImg(4);
        this.mapIcons = midlet.loadImg(5);
        this.teamIcons = midlet.loadImg(6);

        // The room list goes in as the hall form's second item (index 1), after the prompt text;
        // updateRoomList relies on that position when it swaps the list.
        roomList = new ChoiceGroup("Current players", ChoiceGroup.EXCLUSIVE);
        hallForm = new Form("Game Hall");
        hallForm.append("Please select a room. If it reaches player limit or has started playing, you can not enter!");
        hallForm.append(roomList);
        enterCommand = new Command("Enter", Command.OK, 1);
        refreshCommand = new Command("Refresh", Command.OK, 1);
        createRoomCommand = new Command("Create a New Room", Command.OK, 1);
        exitCommand = new Command("Exit", Command.BACK, 1);
        hallForm.addCommand(enterCommand);
        hallForm.addCommand(refreshCommand);
        hallForm.addCommand(createRoomCommand);
        hallForm.addCommand(exitCommand);
        hallForm.setCommandListener(this);

        newRoomForm = new Form("New Room");
        // Accepts at most 17 characters.
        roomNameField = new TextField("Room Name: ", "New Room", 17, TextField.ANY);
        // A numeric field of size 1 holds one digit, which the range check on submit narrows to 1
        // through 8.
        playerCountField = new TextField("No. of Players: ", "", 1, TextField.NUMERIC);
        mapChoice = new ChoiceGroup("Map:", ChoiceGroup.EXCLUSIVE);
        mapChoice.append("Desert", mapIcons[0]);
        mapChoice.append("Outer Space", mapIcons[1]);
        submitRoomCommand = new Command("Submit", Command.OK, 1);
        cancelRoomCommand = new Command("Cancel", Command.BACK, 1);
        newRoomForm.append(roomNameField);
        newRoomForm.append(playerCountField);
        newRoomForm.append(mapChoice);
        newRoomForm.addCommand(submitRoomCommand);
        newRoomForm.addCommand(cancelRoomCommand);
        newRoomForm.setCommandListener(this);

        charForm = new Form("Charactor selection");
        playerList = new ChoiceGroup("Current players:", ChoiceGroup.EXCLUSIVE);
        weaponChoice = new ChoiceGroup("Your weapon:", ChoiceGroup.EXCLUSIVE, new String[]{"Phoenix", "Tank", "Scout"}, weaponIcons);
        teamChoice = new ChoiceGroup("Your team:", ChoiceGroup.EXCLUSIVE, new String[]{"Black Thunder", "The Source"}, teamIcons);
        submitCharCommand = new Command("Submit", Command.OK, 1);
        cancelCharCommand = new Command("Cancel", Command.BACK, 1);
        // The player list must stay item 0 of this form, since Enter replaces that item with a
        // freshly built list.
        charForm.append(playerList);
        charForm.append(weaponChoice);
        charForm.append(teamChoice);
        charForm.addCommand(submitCharCommand);
        charForm.addCommand(cancelCharCommand);
        charForm.setCommandListener(this);

    }

    /**
     * Parses the room string and defaults the room name to the user's name plus "'s Room". It then
     * refills the room list and shows the hall form.
     */
    public final void showHouses(String str) {

        updateRoomList(str);

        // For example, a user named Kim gets "Kim's Room" as the suggested name.
        roomNameField.setString(midlet.strUserName + "'s Room");

        roomList.deleteAll();
        for (int i = 0; i < rooms.length; i++) {

            roomList.append(
                    rooms[i][1] + " \t- " +
                    mapName(Integer.parseInt(rooms[i][6])),
                    roomIcons[0]);

        }

        display.setCurrent(hallForm);
        midlet.refreshStatus = 0;

    }

    public final void updateRoomList(String str) {

        // Each room row has 7 fields: [0] is the room id, [1] the name and [6] the map id. A
        // non-numeric map id makes parseInt throw. An empty list gives no rows.
        rooms = midlet.split(str, ",", 7);
        // A null result from split becomes an empty array, so the loops and lookups by index see
        // zero rows instead of null.
        if (rooms == null) {

            rooms = new String[0][7];

        }
        // A new group is built and swapped in rather than the shown one edited. For example, a row
        // named "Alpha" with map id "1" appears as "Alpha \t- Outer Space".
        ChoiceGroup tempChoiceGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
        for (int i = 0; i < rooms.length; i++) {

            tempChoiceGroup.append(
                    rooms[i][1] + " \t- " +
                    mapName(Integer.parseInt(rooms[i][6])),
                    roomIcons[0]);

        }
        roomList = tempChoiceGroup;

        // Removes the old list at index 1 and appends the new one in its place, leaving the prompt
        // text as item 0.
        hallForm.delete(1);
        hallForm.append(roomList);

        // Re-shows the form only when it is already on screen, so an update that arrives while
        // another form is displayed does not pull the user back to the hall.
        if (hallForm == display.getCurrent()) {

            display.setCurrent(hallForm);

        }

    }

    /**
     * Each player row has five fields: [1] the name, [2] the team id, [3] the weapon id and [4]
     * the colour id, while [0] is not read here. For example, a row named "P1" with ids 1, 2 and 0
     * becomes "P1 : The Source, Scout, Red". Non-numeric ids make parseInt throw.
     */
    public final ChoiceGroup buildPlayerList(String str) {

        String[][] ps = midlet.split(str, ",", 5);

        ChoiceGroup tempChoiceGroup = new ChoiceGroup("Current players:", ChoiceGroup.EXCLUSIVE);

        if (ps == null) {

            return tempChoiceGroup;

        }

        for (int i = 0; i < ps.length; i++) {

            tempChoiceGroup.append(
                    ps[i][1] + " : " + teamName(Integer.parseInt(ps[i][2])) + ", "
                    + weaponName(Integer.parseInt(ps[i][3])) + ", "
                    + colorName(Integer.parseInt(ps[i][4])),
                    playerIcons[0]);

        }

        return tempChoiceGroup;

    }

    /**
     * Ids outside the known range return error text instead of throwing, so one bad row still
     * shows up in the list.
     */
    private static String mapName(int i) {

        switch (i) {

            case 0:

                return "Desert";

            case 1:

                return "Outer Space";

            default:

                return "Map Name Error!!!";

        }

    }

    /**
     * Ids 0 and 1 follow the order of the entries in teamChoice.
     */
    private static String teamName(int i) {

        switch (i) {

            case 0:

                return "Black Thunder";

            case 1:

                return "The Source";

            default:

                return "Side Name Error!!!";

        }

    }

    /**
     * Ids 0 to 2 follow the order of the entries in weaponChoice.
     */
    private static String weaponName(int i) {

        switch (i) {

            case 0:

                return "Phoenix";

            case 1:

                return "Tank";

            case 2:

                return "Scout";

            default:

                return "Side Name Error!!!";

        }

    }

    /**
     * Covers colour ids 0 through 7; any other id yields the fallback text.
     */
    private static String colorName(int i) {

        switch (i) {

            case 0:

                return "Red";

            case 1:

                return "Orange";

            case 2:

                return "Yellow";

            case 3:

                return "Light Green";

            case 4:

                return "Green";

            case 5:

                return "Light Blue";

            case 6:

                return "Blue";

            case 7:

                return "Purple";

            default:

                return "Side Name Error!!!";

        }

    }

    /**
     * Each branch matches both the command object and the form it came from, so each form's Submit
     * and Cancel lead only to their own handling.
     */
    public final void commandAction(Command c, Displayable d) {

        if (c == refreshCommand && d == hallForm) {

            String str;
            if ((str = midlet.getHouseList()) == null) {

                // Under MIDP, setCurrent with an Alert shows the alert and then returns to the
                // current screen; the room list is left as it was.
                display.setCurrent(new Alert(
                        "Connection Error",
                        "Please try again.",
                        null,
                        AlertType.ERROR));
            } else {

                updateRoomList(str);

            }

        } else if (c == enterCommand && d == hallForm) {

            // getSelectedIndex gives -1 when the list has no entries, which is caught below.
            selectedRoom = roomList.getSelectedIndex();
            if (selectedRoom < 0) {

                display.setCurrent(new Alert(
                        "Input Error",
                        "Please choose a house.",
                        null,
                        AlertType.ERROR));
                return;
            }

            // The room id is column 0 of the row at the selected index, which holds only while
            // rooms and roomList keep the same order.
            String str = midlet.getPlayerList(Integer.parseInt(rooms[selectedRoom][0]));
            playerList = buildPlayerList(str);
            charForm.delete(0);
            charForm.insert(0, playerList);

            creatingRoom = false;

            display.setCurrent(charForm);

        } else if (c == createRoomCommand && d == hallForm) {

            display.setCurrent(newRoomForm);

        } else if (c == cancelRoomCommand && d == newRoomForm) {

            display.setCurrent(hallForm);

        } else if (c == submitRoomCommand && d == newRoomForm) {

            // size() is the number of characters entered, so an empty field is rejected before
            // parseInt could fail on it.
            if (roomNameField.size() <= 0) {

                display.setCurrent(new Alert(
                        "Input Error",
                        "Please enter the house name.",
                        null,
                        AlertType.ERROR));
                return;

            }
            if (playerCountField.size() <= 0) {

                display.setCurrent(new Alert(
                        "Input Error",
                        "Please enter the number of players.",
                        null,
                        AlertType.ERROR));
                return;

            }
            // Rejects the one-digit values 0 and 9, since only 1 to 8 players are allowed.
            if (Integer.parseInt(playerCountField.getString()) < 1
                    || Integer.parseInt(playerCountField.getString()) > 8) {

                display.setCurrent(new Alert(
                        "Input Error",
                        "Please enter a number between 1 and 8.",
                        null,
                        AlertType.ERROR));
                return;

            }

            // The id returned for the new room is stored on the midlet's house before the
            // character form opens. The map index follows the choice order, 0 for Desert and 1 for
            // Outer Space, the same order mapName uses.
            midlet.house.houseId = midlet.addHouse(
                    roomNameField.getString(),
                    midlet.userId,
                    midlet.strUserName,
                    Integer.parseInt(playerCountField.getString()),
                    mapChoice.getSelectedIndex());
            creatingRoom = true;

            display.setCurrent(charForm);

        } else if (c == cancelCharCommand && d == charForm) {

            display.setCurrent(hallForm);

        } else if (c == submitCharCommand && d == charForm) {

            int selectedWeapon = weaponChoice.getSelectedIndex();
            int selectedTeam = teamChoice.getSelectedIndex();

            // The creating path reads the name and player count again from the new-room form,
            // which still holds the submitted values. The other path passes the list index kept in
            // selectedRoom, not the room id.
            if (creatingRoom) {

                midlet.house.joinHouse(
                        roomNameField.getString(),
                        midlet.userId,
                        midlet.strUserName,
                        Integer.parseInt(playerCountField.getString()),
                        selectedWeapon,
                        selectedTeam);

            } else {

                midlet.house.selectHouse(
                        selectedRoom,
                        selectedWeapon,
                        selectedTeam);

            }

        } else if (c == exitCommand) {

            // exitCommand is of type BACK, so it needs its own branch; the next branch makes any
            // EXIT-type command quit as well.
            midlet.quitBT();

        } else if (c.getCommandType() == Command.EXIT) {

            midlet.quitBT();

        }

    }

}
