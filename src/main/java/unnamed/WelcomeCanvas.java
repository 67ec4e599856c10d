/*
 * Shows a splash screen with a growing progress bar while the network login runs on a separate
 * thread. The constructor starts two threads on the same run method, which tells them apart by
 * thread identity: one calls repaint every 40 ms, the other connects, sends the phone number, user
 * name and password and fetches the house list. The volatile showing flag links them, since the
 * load thread clears it on success, ending the repaint loop and stopping paint from drawing,
 * before handing the list to showHall. On a failed connection or missing list it shows an alert
 * for a second and quits.
 */
package unnamed;

import GameCanvas.ClientMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class WelcomeCanvas extends GameCanvas implements Runnable {

	private int screenWidth;

	private int screenHeight;

	private int bufferWidth;

	private int bufferHeight;

	private Display display;

	private Image buffer;
	
	private Graphics bufferGraphics;

	private Thread animThread;

	private Thread loadThread;

	private volatile boolean showing;

	private Image[] images;

	private ClientMidlet midlet;

	private int progress;

	public WelcomeCanvas(Display d, ClientMidlet midlet) {
		super(false);
		this.midlet = midlet;
		this.display = d;
		showing = true;

		screenWidth = getWidth();
		bufferWidth = screenWidth;
		screenHeight = getHeight();
		bufferHeight = screenHeight;

		// The off-screen buffer has the screen's size, so paint drawing it centred places it
		// exactly over the screen.
		buffer = Image.createImage(bufferWidth, bufferHeight);
		try {
			bufferGraphics = buffer.getGraphics();
		} catch (Exception e) {

			System.out.println("Loading image error");
		}

		bufferGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));

		images = midlet.loadImg(1);
		progress = 60;

		animThread = new Thread(this);
		animThread.start();
		loadThread = new Thread(this);
		loadThread.start();
	}

	public final void paint(Graphics g) {
		try {
			if (showing) {
				drawBackground();
				drawProgress();
				g.drawImage(buffer, screenWidth / 2, screenHeight / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		} catch (Exception e) {
			System.out.println("Welcome screen paint error");
		}

	}

	public final void run() {

		// Both thread fields are assigned before their own thread starts, so this comparison sends
		// each thread into one branch only.
		if (Thread.currentThread() == animThread) {
			try {
				while (showing) {
					Thread.sleep(40);
					repaint();
				}
			} catch (Exception e) {
			}
		}

		// The load thread connects, sends the user info and fetches the
		// house list.
		if (Thread.currentThread() == loadThread) {
			if (midlet.connection.connect()) {

				midlet.sendUserInfo(midlet.strPhoneNumber,
						midlet.strUserName, midlet.strPassword);

				String houseList = null;
				if ((houseList = midlet.getHouseList()) != null) {
					try {
						Thread.sleep(20);
					} catch (Exception e) {
					}
					showing = false;
					midlet.showHall(houseList);
				} else {
					display
							.setCurrent(new Alert("System Info",
									"Sorry, network failure, please try again later!",
									null, AlertType.INFO));
					try {
						Thread.sleep(1000);

					} catch (Exception e) {
					}
					ClientMidlet.quitApp();
				}

			} else {
				if (ClientMidlet.debug) {
					System.out.println("Before alert!");
				}

				display.setCurrent(new Alert("System Info",
						"Sorry, network failure, please try again later!",
						null, AlertType.INFO));
				try {

					Thread.sleep(1000);
				} catch (Exception e) {
				}
				ClientMidlet.quitApp();

			}
		}
	}

	/**
	 * Each paint extends the bar by one pixel until progress reaches 180, then draws images[1] at
	 * every x from 60 to progress on row 220; after 10 paints progress is 70 and 11 copies cover x
	 * 60 to 70.
	 */
	private void drawProgress() {

		if (progress < 180) {
			progress++;
		}

		for (int i = 60; i <= progress; i++) {
			bufferGraphics.drawImage(images[1], i, 220, Graphics.TOP
					| Graphics.LEFT);
		}

	}

	private void drawBackground() {

		bufferGraphics.setColor(0, 0, 0);
		bufferGraphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		bufferGraphics.setColor(0, 102, 204);

	}

	/**
	 * Pressing fire quits through quitBT.
	 */
	public final void keyPressed(int code) {

		if (getGameAction(code) == Canvas.FIRE) {
			midlet.quitBT();

		}

	}
	
}
