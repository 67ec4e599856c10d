/*
 * Manages the client's side of a waiting room: selectHouse or joinHouse tells the server which
 * room, weapon and team were picked, and each player list later passed to refreshHouse either
 * builds the room form or swaps the list inside it. midlet.refreshStatus is the state shared
 * between these calls, where 0 means the form must be built and 1 means only the list is replaced.
 * The back command goes through requestJoin, which on an "ok" reply resets the status to 0 and
 * returns to the hall list.
 */
package unnamed;

import GameCanvas.ClientMidlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * 
 * Displays information about the waiting room.
 * 
 */
public final class HouseScreen implements CommandListener {

	public String houseName;

	public int houseId;

	public int playerTarget;

	public Form form;

	private HallScreen houseList;

	private ClientMidlet midlet;

	private ChoiceGroup playerChoices;

	private Display display;

	private ServerConnection connection;

	private Command  backCommand;

	public HouseScreen(Display display, ServerConnection c, ClientMidlet m,
			HallScreen h) {
		midlet = m;
		connection = c;
		this.display = display;
		houseList = h;
	}

	/**
	 * Creates the house form with a greeting, the player list and a back
	 * command.
	 * 
	 * @param info
	 *            the player list sent by the server
	 * 
	 */
	private void showHouse(String info) {
		if (ClientMidlet.debug) {
			System.out.println("Enter showhouse");
		}

		form = new Form("House");
		backCommand = new Command("Back", Command.BACK, 1);
		form.append("Welcome to " + houseName + ". Once the player number reaches "
				+ playerTarget + ", the game will start automatically");
		form.addCommand(backCommand);

		playerChoices = houseList.buildPlayerList(info);
		form.append(playerChoices);

		form.setCommandListener(this);
		display.setCurrent(form);
		if (ClientMidlet.debug) {
			System.out.println("finish showhouse");
		}

	}

	public final void requestJoin(int houseId) {
		try {

			// The request is "06" followed by the room id, so room 12 sends "0612"; any exception
			// or other reply is ignored and the room form stays shown.
			connection.sendOne("06" + houseId);

			String reply = connection.receiveOne();

			if (reply.equals("ok")) {
				midlet.refreshStatus = 0;
				houseList.showHouses(midlet.getHouseList());

			}
		} catch (Exception e) {
		}

	}

	public final void refreshHouse(String info) {
		switch (midlet.refreshStatus) {
		case 0:
			showHouse(info);
			midlet.refreshStatus = 1;
			break;

		case 1:
			playerChoices = houseList.buildPlayerList(info);
			// Index 0 holds the greeting string appended first by showHouse, so index 1 is the old
			// player list, and appending the new one puts it back at index 1 for the next refresh.
			form.delete(1);
			form.append(playerChoices);

			display.setCurrent(form);
			break;

		default:
			System.out.print("Error in refresh status!!!");
			break;
		}
	}

	public final void selectHouse(int i, int weapon, int team) {

		// Each rooms row holds the id at column 0, the name at column 1 and the player target at
		// column 4.
		houseId = Integer.parseInt(houseList.rooms[i][0]);
		houseName = houseList.rooms[i][1];
		Integer.parseInt(houseList.rooms[i][2]);
		playerTarget = Integer.parseInt(houseList.rooms[i][4]);

		midlet.tankIndex = weapon;
		midlet.sideIndex = team;

		// For house 12, weapon 1 and team 0 this sends "0512,1,0".
		connection.sendOne("05" + houseId + "," + weapon + "," + team);

	}

	public final void joinHouse(String name, int ownerId, String ownerName, int playerTarget, int weapon,
			int team) {

		// houseId is not set here, so an earlier selectHouse must have stored it for the message
		// to name the intended room.
		houseName = name;
		this.playerTarget = playerTarget;
		
		midlet.tankIndex = weapon;
		midlet.sideIndex = team;

		// the stored house id is sent
		connection.sendOne("05" + houseId + "," + weapon + "," + team);

	}

	public final void commandAction(Command c, Displayable d) {

		if (d == form) {
			if (c == backCommand) {
				requestJoin(houseId);

			}
		}
	}
}
