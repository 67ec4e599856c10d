package unnamed;

import GameCanvas.ClientMidlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Battle screen: run() on its own thread drains pendingMessages, polls the keys, sends input to
 * the server and repaints every frame. Other threads only add to the queue through queueMessage.
 */
public final class BattleCanvas extends GameCanvas implements Runnable,
		CommandListener {

	private boolean running;

	private ClientMidlet midlet;

	private int playerId;

	private Hashtable tanks;

	private Sprite background;

	private Sprite normalShots[];
	
	private Sprite bigShots[]; 

	private Sprite aimSpot;

	private TiledLayer map;

	public LayerManager layers;

	private Vector pendingMessages;

	private int screenWidth;

	private int screenHeight;

	private int currentPlayer;

	private int viewX;

	private Command exitCommand, switchCommand;

	public BattleCanvas(ClientMidlet midlet, String initializingMessage) {
		// With suppressed key events, input is read only by polling getKeyStates in run().
		super(true);

		running = true;// running boolean of the thread
		// for attributes
		screenWidth = getWidth();
		screenHeight = getHeight();
		currentPlayer = -1;
		viewX = 0;
		this.midlet = midlet;
		playerId = midlet.userId;
		// for graphics

		layers = new LayerManager();
		// The spot and the shots are appended before the tanks, map and background. LayerManager
		// paints index 0 on top, so they draw above everything, and the background, appended last,
		// is at the bottom.
		loadSpot();
		loadSprites();

		// The initializing message is "tanks#background". Both parts use '+' between entries.
		Tokenizer tk = new Tokenizer(initializingMessage, '#');
		loadTanks(tk.nextToken()); // initializes the tanks
		loadBackground(tk.nextToken()); // the second token describes the
										// background

		pendingMessages = new Vector();

		exitCommand = new Command("Exit", Command.BACK, 1);
		addCommand(exitCommand);
		switchCommand = new Command("Switch", Command.OK, 1);
		addCommand(switchCommand);
		setCommandListener(this);

		// start the thread
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Game loop: handles the pending server messages, which have the form
	 * "[tank]@[type]@[subtype]@[args]", sends the key input to the server and
	 * repaints the layers.
	 */
	public final void run() { 

		
		int action, start = 0;
		long pressTime = System.currentTimeMillis();
		long time = 0;

		String m;

		Tokenizer tk;

		Graphics g = getGraphics();
		while (running) {

			while (!pendingMessages.isEmpty()) {

				if (ClientMidlet.debug)
					System.out.println(pendingMessages.firstElement());

				// go through the list of pending messages

				tk = new Tokenizer((String) pendingMessages.firstElement(), '@');
				// The message is removed before parsing. A non-numeric field throws out of run()
				// and stops the loop.
				pendingMessages.removeElementAt(0);

				int tankID = Integer.parseInt(tk.nextToken());
				int type = Integer.parseInt(tk.nextToken());
				int subType = Integer.parseInt(tk.nextToken());


				switch (type) {

				case 1:// normal shots

					placeNormalShot(tk.nextToken());
					break;

				case 2:// tank update

					updateTanks(tk.nextToken());
					break;

				case 3:// redraw tile

					loadTiles(tk.nextToken());
					break;

				case 4:// reinitialization notices

					if (subType == 2) {
						System.out.println("Tanks are initialized again!");
					} else if (subType == 3) {
						System.out.println("Maps are initialized again!");
					}
					break;

				case 5:// explode warhead
					explode(tk.nextToken(), subType);
					break;

				default:
					System.out.println("ERROR!!!");
				}

				// scroll to the acting tank whenever the acting tank changes
				// (tank id 9 is skipped)

				if ((currentPlayer != tankID) && (tankID != 9)) {
					// Dropping start discards a fire charge that was in progress when the turn
					// passed.
					start = 0;
					scrollView(((SpriteUnit) tanks.get(Integer.toString(tankID)))
							.sprite.getX());
				}

				currentPlayer = tankID; // differentiate your turn from others
										// turn

				if (currentPlayer == playerId) {
					aimSpot.setVisible(true);
				} else {
					aimSpot.setVisible(false);
				}

			}


			// Only the first matching key in this chain is handled per frame, in the order left,
			// right, up, down, fire, GAME_A, then GAME_B.
			action = getKeyStates();

			int l;
			// Outgoing format is "playerId@action@arg". For example, player 3 pressing left sends
			// "3@1@0@", and l marks the prefix length.
			m = MathUtil.intToString(playerId) + "@";
			l = m.length();

			if ((action & GameCanvas.LEFT_PRESSED) != 0) {
				m += MathUtil.intToString(1) + "@0@";
			} else if ((action & GameCanvas.RIGHT_PRESSED) != 0) {
				m += MathUtil.intToString(1) + "@1@";
			} else if ((action & GameCanvas.UP_PRESSED) != 0) {
				m += MathUtil.intToString(0) + "@0@";
			} else if ((action & GameCanvas.DOWN_PRESSED) != 0) {
				m += MathUtil.intToString(0) + "@1@";
			} else if (((action & GameCanvas.FIRE_PRESSED) != 0)
					&& (currentPlayer == playerId)) {
				// The first fire frame starts the charge and records pressTime. Holding for more
				// than 2000 ms sends a fixed power of 2000, and no new charge starts until release.
				if (start == 1) {
					time = System.currentTimeMillis() - pressTime;
					if (time > 2000) { // the shot releases automatically after
										// 2 seconds
						m += MathUtil.intToString(2) + "@" + 2000;
						start = 2;
					}
				} else if (start == 0) {
					start = 1; // the shot is about to be fired
					pressTime = System.currentTimeMillis();
					time = 0;
				}

			} else if ((action & GameCanvas.GAME_A_PRESSED) != 0) {
				scrollView(viewX + (screenWidth / 2) + 5);
			} else if ((action & GameCanvas.GAME_B_PRESSED) != 0) {
				scrollView(viewX + (screenWidth / 2) - 5);
			} else if (((action & GameCanvas.FIRE_PRESSED) == 0)
					&& (currentPlayer == playerId) && (start != 0)) {

				// On release the elapsed milliseconds become the power, unless the shot already
				// left after 2 seconds. For example, a 750 ms press by player 3 sends "3@2@750".
				if (start == 1) {
					m += MathUtil.intToString(2) + "@"
							+ (System.currentTimeMillis() - pressTime);
				}
				start = 0;
			}

			// only send when something was appended to the player prefix
			if (m.length() > l) {
				midlet.updateServer(m);
			}

			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			layers.paint(g, 0, 0);
			
			if (currentPlayer != playerId) {
				start = 0;
			}
			
			/* debug */
			g.setColor(200, 0, 0);
			// This assumes the player's own id is a key in tanks. Otherwise get returns null and
			// the cast dereference throws.
			g
					.drawString(
							"Ang: "
									+ ((SpriteUnit) tanks
											.get(Integer.toString(playerId)))
											.angle
									+ " Hit: "
									+ ((SpriteUnit) tanks
											.get(Integer.toString(playerId)))
											.velocity + " Firepower " + time, 0, 0,
							0);
			/* end of debug */

			try {
				// The 60 ms sleep caps the loop at about 16 frames per second.
				Thread.sleep(60);
			} catch (Exception ex) {
				System.out.println("Sleep failed in ClientCanvas");
			}
			flushGraphics();
		}

	}

	/*
	 * Helper Functions:
	 * loadSprites - constructs all of the normal and big shots
	 * loadSpot - constructs a dot to show the target location
	 * loadTanks - creates and shows all of the tanks on the screen
	 * loadBackground - creates the background and the tiles
	 * parseTank - creates a single SpriteUnit
	 * updateTanks - updates several tanks from a string
	 * updateTank - updates a single SpriteUnit
	 * loadTiles - parses all of the tile rows
	 * loadTileRow - parses a single row's worth
	 * placeNormalShot - shows a single normal shot at a position
	 * explode - hides a shot and plays its explosion
	 * scrollView - to complete side scrolling
	 * queueMessage - adds a message to the pending queue
	 * stop - ends the game loop
	 * commandAction - runs command task
	 */
	private void loadSprites() {
		// Even slots get an 11 px normal sprite and odd slots a 15 px power sprite. Each reference
		// pixel is the frame centre, (size - 1) / 2. If createImage fails the image stays null and
		// the Sprite constructor throws.
		normalShots = new Sprite[6];
		bigShots = new Sprite[6];
		Image normalImage = null;
		Image powerImage = null;
		try {
			normalImage = Image.createImage("/normal.png");
			powerImage = Image.createImage("/power.png");
		} catch (Exception e) {
		}
		
		for (int i = 0; i < 6; i += 2) {
			
			normalShots[i] = new Sprite(normalImage, 11, 11);
			normalShots[i].setVisible(false);
			normalShots[i].defineReferencePixel(5, 5);
			layers.append(normalShots[i]);
			
			normalShots[i + 1] = new Sprite(powerImage, 15, 15);
			normalShots[i + 1].setVisible(false);
			normalShots[i + 1].defineReferencePixel(7,7);
			layers.append(normalShots[i + 1]);
		}
		
		try {
			normalImage = Image.createImage("/25.png");
			powerImage = Image.createImage("/1520.png");
		} catch (Exception e) {
		}
		
		// With i = 0, 2, 4 this fills slots 0 to 5 in pairs. Slot 5 is then replaced by a 101 px
		// sprite.
		for (int i = 0; i < 5; i += 2) {
			
			bigShots[i] = new Sprite(normalImage, 21, 21);
			bigShots[i].setVisible(false);
			bigShots[i].defineReferencePixel(10, 10);
			layers.append(bigShots[i]);
			
			bigShots[i + 1] = new Sprite(powerImage, 41, 41);
			bigShots[i + 1].setVisible(false);
			bigShots[i + 1].defineReferencePixel(20,20);
			layers.append(bigShots[i + 1]);
		}
		
		try {
			powerImage = Image.createImage("/EMP.png");
		} catch (Exception e) {
		}
		
		bigShots[5] = new Sprite(powerImage, 101,101);
		bigShots[5].setVisible(false);
		bigShots[5].defineReferencePixel(50,50);
		layers.append(bigShots[5]);
		
	}
	private void loadSpot() {
		Image spotImage = null;
		try {
			spotImage = Image.createImage("/spot.png");
		} catch (Exception e) {
		}

		aimSpot = new Sprite(spotImage, 15, 15);
		aimSpot.defineReferencePixel(7, 7); // the reference pixel is the
											// center of the spot
		aimSpot.setVisible(false);
		layers.append(aimSpot);
	}
	private void loadTanks(String tankInfo) {
		if (ClientMidlet.debug) {
			System.out.println("initializing tanks " + tankInfo);
		}

		Tokenizer tk = new Tokenizer(tankInfo, '+');
		int n = tk.countTokens();

		tanks = new Hashtable();
		SpriteUnit u;

		for (int i = 0; i < n; i++) {
			u = parseTank(tk.nextToken());
			u.sprite.setVisible(true);
			tanks.put(Integer.toString(u.id), u);
			layers.append(u.sprite);
		}

		if (ClientMidlet.debug) {
			System.out.println("Tanks Initialized");
		}

	}
	private void loadBackground(String b) {

		Tokenizer t = new Tokenizer(b, '+');
		String backgroundImageName = t.nextToken();
		String spriteString = t.nextToken();

		System.out.println("background print " + backgroundImageName + " "
				+ spriteString);

		Image backgroundImage = null;

		Image tiles = null;

		try {

			backgroundImage = Image.createImage(backgroundImageName);
			tiles = Image.createImage(spriteString);

		} catch (Exception e) {
			System.out.println("Error Reading in the Images");
		}

		// The background is one 480x288 frame. The map is 48 columns by 48 rows of 10x6 px tiles,
		// also 480x288. scrollView relies on this 480 px width.
		background = new Sprite(backgroundImage, 480, 288);

		map = new TiledLayer(48, 48, tiles, 10, 6);

		// After the two image names, the rest of the string is tile rows.
		loadTiles(t.remaining);

		// The map is appended before the background so the tiles paint over it.
		layers.append(map);
		layers.append(background);
	}
	/**
	 * Field order is id, channel, team, teamOrder, x, y, angle, velocity, health, ammo. A wrong
	 * count is only printed. Fewer than 10 fields make nextToken throw.
	 */
	private static SpriteUnit parseTank(String tankInfo) {
		Tokenizer tk = new Tokenizer(tankInfo, ':');

		if (tk.countTokens() != 10) {
			System.out.println("Invalid Token Count");
		}

		int id = Integer.parseInt(tk.nextToken());
		int channel = Integer.parseInt(tk.nextToken());
		int team = Integer.parseInt(tk.nextToken());
		int teamOrder = Integer.parseInt(tk.nextToken());
		int tankX = Integer.parseInt(tk.nextToken());
		int tankY = Integer.parseInt(tk.nextToken());
		int angle = Integer.parseInt(tk.nextToken());
		int velocity = Integer.parseInt(tk.nextToken());
		int tankHealth = Integer.parseInt(tk.nextToken());
		int ammo = Integer.parseInt(tk.nextToken());

		return new SpriteUnit(channel, id, team, teamOrder, tankX, tankY, angle, velocity, tankHealth,
				ammo);
	}
	
	private void updateTanks(String stringInfo) {

		Tokenizer tk = new Tokenizer(stringInfo, '+');

		while (tk.hasMore()) {
			updateTank(tk.nextToken());
		}

	}
	/**
	 * This order differs from parseTank. The first and third fields are ignored, and id is second.
	 */
	private void updateTank(String tankInfo) {
		Tokenizer tk = new Tokenizer(tankInfo, ':');

		if (tk.countTokens() != 10) {
			System.out.println("Invalid Token Count");
		}

		Integer.parseInt(tk.nextToken());
		
		int id = Integer.parseInt(tk.nextToken());
		Integer.parseInt(tk.nextToken());
		int angle = Integer.parseInt(tk.nextToken());
		int velocity = Integer.parseInt(tk.nextToken());
		
		int x = Integer.parseInt(tk.nextToken());
		int y = Integer.parseInt(tk.nextToken());
		
		int facing = Integer.parseInt(tk.nextToken());
		int posture = Integer.parseInt(tk.nextToken());
		int ammo = Integer.parseInt(tk.nextToken());
		
		if (ClientMidlet.debug) {
			System.out.println("angle is " + angle);
		}

		((SpriteUnit) tanks.get(Integer.toString(id)))
				.reset(angle, velocity, x, y, facing, posture, ammo);

		if (id == playerId) {
			double direction = (facing == 0) ? -1 : 1;
			// The spot sits 50 px from the tank along the barrel angle. It is mirrored when facing
			// is 0 and raised 17 px. Screen y grows downward, hence the minus on the sine term.
			aimSpot.setRefPixelPosition(MathUtil.doubleToInt(x + direction
					* MathUtil.cosDegrees(angle) * 50), MathUtil
					.doubleToInt(y - MathUtil.sinDegrees(angle) * 50 - 17));

		}

		if (ClientMidlet.debug) {
			System.out.println("angle is " + angle);
		}
	}

	private void loadTiles(String info) {
		Tokenizer tk = new Tokenizer(info, '+');
		while (tk.hasMore()) {
			String r = tk.nextToken();

			if (ClientMidlet.debug) {
				System.out.println(r);
			}
			loadTileRow(r);
		}
	}
	/**
	 * A row is "y:x1:x2:tile[:x1:x2:tile...]" and x2 is exclusive. For example, "5:0:3:2" sets
	 * cells 0 to 2 of row 5 to tile 2. Rows outside 0 to 47 are skipped, but x is not checked.
	 */
	private void loadTileRow(String info) {
		Tokenizer t = new Tokenizer(info, ':');

		int y = Integer.parseInt(t.nextToken());

		if ((y >= 48) || (y < 0))
			return;

		int j;
		while (t.hasMore()) {
			int x1 = Integer.parseInt(t.nextToken());
			int x2 = Integer.parseInt(t.nextToken());
			int tile = Integer.parseInt(t.nextToken());

			if (ClientMidlet.debug) {

				System.out.println("Tile is " + tile);
			}

			for (j = x1; j < x2; ++j) {
				map.setCell(j, y, tile);
			}
		}
	}

	
	
	/**
	 * The info is "index:x:y", and index must be 0 to 5. The view follows the shot.
	 */
	private void placeNormalShot(String info) {

		Tokenizer t = new Tokenizer(info, ':');
		int index = Integer.parseInt(t.nextToken());
		int x = Integer.parseInt(t.nextToken());
		int y = Integer.parseInt(t.nextToken());

		normalShots[index].setVisible(true);
		normalShots[index].setRefPixelPosition(x, y);
		scrollView(x);
	}


	/**
	 * This hides the normal shot with the same index. Only type 1 plays bigShots[index] frames 1,
	 * 0, 1 at 60 ms each. That runs on the game thread, so message handling pauses for about 180
	 * ms.
	 */
	private void explode(String info, int type) {

		Tokenizer t = new Tokenizer(info, ':');
		int index = Integer.parseInt(t.nextToken());

		Graphics g = this.getGraphics();
		
		normalShots[index].setVisible(false); // Get rid of a normal shot.
		
		switch (type){ 
		
			case 1: 
			{
				bigShots[index].setVisible(true);
				bigShots[index].setRefPixelPosition(Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()));
				bigShots[index].setFrame(1);
				layers.paint(g,0,0);
				flushGraphics();
				try {
					Thread.sleep(60);
				} catch (Exception ex) {}
				bigShots[index].setFrame(0);
				layers.paint(g,0,0);
				flushGraphics();
				try {
					Thread.sleep(60);
				} catch (Exception ex) {}
				bigShots[index].setFrame(1);
				layers.paint(g,0,0);
				flushGraphics();
				try {
					Thread.sleep(60);
				} catch (Exception ex) {}
				bigShots[index].setVisible(false);
			}
			
		}
	}

	
	/**
	 * Centres the view on centerX, clamped to 0 to 480 - screenWidth. On a 176 px screen, 50 gives
	 * 0, 300 gives 212 and 400 gives 304.
	 */
	private void scrollView(int centerX) {

		if (centerX < (screenWidth / 2)) {
			viewX = 0;
			layers.setViewWindow(viewX, 0, screenWidth, screenHeight);
		} else if (centerX > (480 - (screenWidth / 2))) {
			viewX = 480 - screenWidth;
			layers.setViewWindow(viewX, 0, screenWidth, screenHeight);
		} else {
			viewX = centerX - (screenWidth / 2);
		}
		layers.setViewWindow(viewX, 0, screenWidth, screenHeight);
	}

	public final void queueMessage(String m) {
		pendingMessages.addElement(m);
	}
	
	/**
	 * The loop sees the flag only at the top of its next pass.
	 */
	public final void stop() {
		running = false;
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		
		if (ClientMidlet.debug) {
			System.out.println("Here");
		}
		
		if (Command.BACK == command.getCommandType()) {
			running = false;
			midlet.quitGame();
			return;
		}

		if (Command.EXIT == command.getCommandType()) {

			running = false;

			midlet.quitGame();
			midlet.quitBT();
			return;
		}
		
		// "Switch" sends "playerId@3@0" and does not check whose turn it is.
		if (Command.OK == command.getCommandType()) {

			String m;
			m = playerId + "@";
			m += "3@0";
			midlet.updateServer(m);
		}

		return;
	}
}
