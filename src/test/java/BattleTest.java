/*
 * Drives a two-tank battle between the MIDlet's user and a socket player through the test server.
 * battle() builds the room and waits for the first turn; each test then presses keys or commands
 * on the MIDlet, sends battle requests as bob, and checks the canvas's private fields against
 * bob's pushes. The expected numbers follow the server's rules: tanks spread evenly over the 480
 * px map, each move is 5 px or 5 degrees, and records read
 * weapon:id:health:angle:velocity:x:y:facing:posture:ammo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

import unnamed.BattleCanvas;
import unnamed.SpriteUnit;

/** The battle against bob, a socket player, through the stand-in server. */
public class BattleTest extends MidletTest {

    /**
     * Set by battle() or by the set-up test; tank() reads its tanks table.
     */
    private BattleCanvas canvas;

    /** The battle of the MIDlet's user (team 0, Tank) against bob, a socket player (team 1, Scout). */
    private Player battle() throws Exception {
        hall("alice");
        waitingRoom(2, 1, 0);
        Player bob = new Player("bob");
        // Bob joins with weapon 2 (Scout) and team 1; as the second of two players his join makes
        // the server start the battle.
        bob.request("05" + midlet.house.houseId + ",2,1");
        canvas = (BattleCanvas) await("BattleCanvas");
        // Earlier pushes (05, 17, 18, 16) are skipped; alice moves first because she joined first.
        bob.await("08" + midlet.userId + "@2@0@"); // alice's turn first
        return bob;
    }

    /**
     * The canvas keys its tanks by the decimal string of the user id, so an absent id gives null.
     */
    private SpriteUnit tank(int id) throws Exception {
        Hashtable<?, ?> tanks = field(canvas, "tanks");
        return (SpriteUnit) tanks.get(Integer.toString(id));
    }

    /** Presses and holds a key; a key held for no time is seen in one frame. */
    private void key(int code, long hold) throws Exception {
        display().keyPressed(code);
        Thread.sleep(hold);
        display().keyReleased(code);
    }

    /**
     * Reads the RGB of pixel (17, 28) of the sprite's strip, with alpha dropped, to tell which
     * strip was loaded.
     */
    private static int pixel(Sprite s) throws Exception {
        int[] rgb = new int[1];
        ((Image) field(s, "img")).getRGB(rgb, 0, 1, 17, 28, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void battleOpensFromTheSetUp() throws Exception {
        Player bob = battle();
        SpriteUnit alice = tank(midlet.userId), enemy = tank(bob.id);
        // x = (0+1)·480/3 = 160; y is the top of ground column 16, row 24 + (16/8)%2 = 24, times 6
        // px = 144.
        assertEquals(160, alice.sprite.getRefPixelX());
        assertEquals(144, alice.sprite.getRefPixelY());
        assertEquals(320, enemy.sprite.getRefPixelX());
        assertEquals(45, alice.angle);
        assertEquals(0x00a000, pixel(alice.sprite)); // the Tank strip
        assertEquals(0x0000ff, pixel(enemy.sprite)); // the Scout strip
        TiledLayer map = field(canvas, "map");
        // Column 0 of the desert is empty above row 24, surface tile 1 at row 24, then fill tile
        // 2.
        assertEquals(0, map.getCell(0, 23));
        assertEquals(1, map.getCell(0, 24));
        assertEquals(2, map.getCell(0, 25));
        assertEquals(2, ((ChoiceGroup) midlet.house.form.get(1)).size());
    }

    @Test
    public void battleKeysGoOutAsInput() throws Exception {
        Player bob = battle();
        String me = "08" + midlet.userId + "@2@0@";
        Sprite spot = field(canvas, "aimSpot");
        eventually(true, spot::isVisible);
        // Left is action 1 with arg 0: x becomes 160 − 5 = 155 and facing 0, and y drops to 150
        // because column 15 lies in the lower dune (row 25 × 6).
        key(canvas.getKeyCode(GameCanvas.LEFT), 0);
        String moved = bob.await(me);
        assertTrue(moved, moved.endsWith(":45:0:155:150:0:0:10"));
        // Up is action 0 with arg 0, which raises the angle from 45 to 50.
        key(canvas.getKeyCode(GameCanvas.UP), 0);
        moved = bob.await(me);
        assertTrue(moved, moved.endsWith(":50:0:155:150:0:0:10"));
        eventually(50, () -> tank(midlet.userId).angle);
        assertFalse(tank(midlet.userId).facingRight);
        // Switch passes the turn (action 3), so the aim spot hides until bob passes it back.
        press("Switch");
        bob.await("08" + bob.id + "@2@0@");
        eventually(false, spot::isVisible);
        bob.request("07" + bob.id + "@3@0");
        eventually(true, spot::isVisible);
        // A 600 ms hold on fire; the first flight push must carry slot 2 = 2 × weapon 1, which
        // holds only for a power under 1000.
        key(canvas.getKeyCode(GameCanvas.FIRE), 600);
        assertTrue(bob.await("08" + midlet.userId + "@1@0@").startsWith("08" + midlet.userId + "@1@0@2:"));
        String fired = bob.await(me);
        // Field 4 of the ':'-split record is the velocity, which the server sets to the power; the
        // first record ends with ammo 10 − 1 = 9.
        int power = Integer.parseInt(fired.split(":")[4]);
        assertTrue(fired, power >= 500 && power < 1000 && fired.split("\\+")[0].endsWith(":9"));
    }

    @Test
    public void battleMessagesMoveTurnAndShoot() throws Exception {
        Player bob = battle();
        canvas.queueMessage(midlet.userId + "@3@0@"); // a blast that clears no tiles
        press("Switch");
        bob.await("08" + bob.id + "@2@0@");
        // Action 1 with arg 0 moves bob left to x 315 with facing 0; three action 0 with arg 1
        // then lower his angle to 45 − 15 = 30.
        bob.request("07" + bob.id + "@1@0@");
        for (int i = 0; i < 3; i++) {
            bob.request("07" + bob.id + "@0@1@");
        }
        SpriteUnit enemy = tank(bob.id);
        eventually(30, () -> enemy.angle);
        assertEquals(315, enemy.sprite.getRefPixelX(), 1); // the emulator mirrors about x 17.5
        assertEquals(1, enemy.sprite.getFrame());
        assertEquals(Sprite.TRANS_MIRROR, (int) field(enemy.sprite, "transform"));
        assertFalse(((Sprite) field(canvas, "aimSpot")).isVisible());
        bob.request("07" + bob.id + "@2@800");
        // With '08' dropped the fields are id, 5, 1, slot, x, y, so fields 4 and 5 are where the
        // shell landed.
        String[] blast = bob.await("08" + bob.id + "@5@1@").substring(2).split("[@:]");
        TiledLayer map = field(canvas, "map");
        int x = Integer.parseInt(blast[4]), y = Integer.parseInt(blast[5]);
        // The centre of the landing tile is at most √(5² + 3²) px from the landing point, well
        // inside the 20 px blast, so that tile is cleared.
        eventually(0, () -> map.getCell(x / 10, y / 6));
        // The server stores the power 800 as the shooter's velocity.
        eventually(800, () -> enemy.velocity);
        int viewX = field(canvas, "viewX");
        // The view must have followed the shell to within 60 px of being centred on the blast.
        assertTrue(viewX + " " + x, Math.abs(viewX + canvas.getWidth() / 2 - x) < 60);
    }

    @Test
    public void keysOneAndThreeScrollTheView() throws Exception {
        battle();
        eventually(true, ((Sprite) field(canvas, "aimSpot"))::isVisible);
        int start = field(canvas, "viewX");
        // Each tap of 1 moves viewX 5 px up, and a tap of 3 moves it back.
        key(Canvas.KEY_NUM1, 0);
        eventually(start + 5, () -> field(canvas, "viewX"));
        key(Canvas.KEY_NUM3, 0);
        eventually(start, () -> field(canvas, "viewX"));
    }

    @Test
    public void setUpAgainWhenAPlayerLeavesABattleOfThree() throws Exception {
        hall("alice");
        waitingRoom(3, 0, 0);
        Player bob = new Player("bob"), carol = new Player("carol");
        // Bob (Tank, team 1) and carol (Scout, team 1) fill the room of three, so the battle
        // starts with carol's join.
        bob.request("05" + midlet.house.houseId + ",1,1");
        carol.request("05" + midlet.house.houseId + ",2,1");
        BattleCanvas first = (BattleCanvas) await("BattleCanvas");
        canvas = first;
        eventually(3, () -> ((Hashtable<?, ?>) field(canvas, "tanks")).size());
        // Carol leaves mid-battle while alice and bob, on different teams, still live, so the
        // server sends the two id-9 notices and a fresh 07 set-up instead of ending it.
        carol.request("06" + midlet.house.houseId);
        bob.await("089@4@2@");
        bob.await("07");
        // Waits up to 5 s for the MIDlet to replace the canvas.
        for (int i = 0; i < 100 && display().getCurrent() == first; i++) {
            Thread.sleep(50);
        }
        canvas = (BattleCanvas) display().getCurrent();
        assertNotSame(first, canvas);
        assertEquals(2, ((Hashtable<?, ?>) field(canvas, "tanks")).size());
        assertEquals(null, tank(carol.id));
    }

    @Test
    public void resultShowsTheWinAndLeavesForTheHall() throws Exception {
        Player bob = battle();
        // Each round bob aims straight up and fires with power 500, so the shell comes down on
        // him; a hit within 20 px takes 50 of his 100 health, so the second hit ends him.
        for (int shot = 0; shot < 2; shot++) {
            press("Switch");
            bob.await("08" + bob.id + "@2@0@");
            for (int i = 0; i < 9; i++) {
                bob.request("07" + bob.id + "@0@0@"); // up to 90 degrees
            }
            bob.request("07" + bob.id + "@2@500"); // the shell falls back on bob
            bob.await("08" + bob.id + "@5@1@");
            // After the first hit both teams still live and the turn passes back; the second ends
            // the battle and no turn follows.
            if (shot == 0) {
                bob.await("08" + midlet.userId + "@2@0@"); // the turn passes back
            }
        }
        // 09 is followed by the winning team, 0 for alice's.
        assertEquals("090", bob.await("09"));
        await("Your team win!!!");
        await("Game Hall");
    }

    @Test
    public void exitLeavesTheBattleForTheHall() throws Exception {
        Player bob = battle();
        press("Exit");
        await("Game Hall");
        // Alice's leaving leaves team 1 alone, so bob gets 091.
        assertEquals("091", bob.await("09"));
    }

    @Test
    public void scoreCountsTheBattlesWon() throws Exception {
        Player bob = battle();
        // Bob leaves, so alice's team wins and the server adds one to her score.
        bob.request("06" + midlet.house.houseId);
        await("Your team win!!!");
        await("Game Hall");
        assertTrue(midlet.getScore("alice"));
        assertEquals(1, midlet.userScore);
        // Bob has won nothing, so the server answers 0 for him.
        midlet.getScore("bob");
        assertEquals(0, midlet.userScore);
    }
}
