/*
 * Stand-in for the game server; it is not part of the client. The real server can't be had, so
 * this plain one plays by the rules of ../shared/protocol.md, written from the client's own code:
 * two TCP connections a user on localhost:3456, each message one writeUTF string. Users, rooms,
 * set-ups, tanks, shots and scores are its own state, computed from what the clients send.
 *
 * Start it with: java stubs/GameServer.java
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    static final int PORT = 3456, COLS = 48, ROWS = 48, TILE_W = 10, TILE_H = 6;
    static final String[] MAP_IMAGES = {"/desertbg.png+/deserttiles.png", "/spacebg.png+/spacetiles.png"};

    static class User {
        int id, weapon, team, colour, order, x, y, angle, velocity, health, ammo, facing;
        String name = "";
        DataOutputStream push;
        Room room;
    }

    static class Room {
        int id, ownerId, target, map, turn;
        String name, ownerName;
        boolean running, over;
        List<User> players = new ArrayList<>();
        int[][] cells = new int[ROWS][COLS];
    }

    private final ServerSocket server;
    private final Thread acceptor;
    private final Map<Integer, User> users = new HashMap<>();
    private final List<Room> rooms = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();
    private final Map<String, Integer> scores = new HashMap<>();
    private int nextUserId = 1, nextRoomId = 1;

    public static void main(String[] args) throws IOException {
        new GameServer(PORT);
        System.out.println("stand-in game server on localhost:" + PORT);
    }

    public GameServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        addRoom("Desert Room", 0, "server", 2, 0);
        addRoom("Space Room", 0, "server", 2, 1);
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    synchronized (this) {
                        sockets.add(s);
                    }
                    new Thread(() -> serve(s)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptor.start();
    }

    /** Returns once the port is free again: the accepting thread lets go of it as it ends. */
    public void close() throws IOException, InterruptedException {
        synchronized (this) {
            server.close();
            for (Socket s : sockets) {
                s.close();
            }
        }
        acceptor.join();
    }

    private void serve(Socket s) {
        User user = null;
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String first = in.readUTF();
            if (first.startsWith("98")) { // connection two: pushes only
                synchronized (this) {
                    users.get(Integer.parseInt(first.substring(2))).push = out;
                }
                while (in.read() >= 0) {
                    // the client never writes here again
                }
                return;
            }
            synchronized (this) {
                user = new User();
                user.id = nextUserId++;
                if (user.id == 9) { // 9 is the server's own id in battle messages
                    user.id = nextUserId++;
                }
                users.put(user.id, user);
            }
            String msg = first;
            while (true) {
                String reply;
                synchronized (this) {
                    reply = request(user, msg.substring(0, 2), msg.substring(2));
                }
                if (reply != null) {
                    out.writeUTF(reply);
                    out.flush();
                }
                if (msg.equals("01")) {
                    return;
                }
                msg = in.readUTF();
            }
        } catch (IOException | RuntimeException e) {
            if (user != null) {
                synchronized (this) {
                    quit(user);
                }
            }
        }
    }

    private String request(User user, String code, String args) {
        String[] f = args.split(",", -1);
        switch (code) {
            case "99":
                return "99" + user.id;
            case "97":
                user.name = f[2];
                return null;
            case "02":
                return "02" + roomList();
            case "03":
                return "03" + addRoom(f[0], Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4])).id;
            case "04":
                return "04" + playerList(room(Integer.parseInt(args)));
            case "05":
                join(user, room(Integer.parseInt(f[0])), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
                return null;
            case "06":
                leave(user);
                return "06ok";
            case "07":
                battleInput(user, args.split("@"));
                return null;
            case "01":
                if (args.isEmpty()) {
                    quit(user);
                    return null;
                }
                return "01" + scores.getOrDefault(args, 0);
            default:
                return null;
        }
    }

    private Room addRoom(String name, int ownerId, String ownerName, int target, int map) {
        Room r = new Room();
        r.id = nextRoomId++;
        r.name = name;
        r.ownerId = ownerId;
        r.ownerName = ownerName;
        r.target = target;
        r.map = map;
        resetMap(r);
        rooms.add(r);
        return r;
    }

    private Room room(int id) {
        for (Room r : rooms) {
            if (r.id == id) {
                return r;
            }
        }
        throw new IllegalArgumentException("no room " + id);
    }

    private static void resetMap(Room r) {
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                int top = r.map == 0 ? 24 + (x / 8) % 2 : 26; // desert dunes, flat space rock
                r.cells[y][x] = y < top ? 0 : y == top ? 1 : y < 40 ? 2 : 3;
            }
        }
    }

    private String roomList() {
        StringBuilder b = new StringBuilder();
        for (Room r : rooms) {
            b.append(r.id).append(',').append(r.name).append(',').append(r.ownerId).append(',')
                    .append(r.ownerName).append(',').append(r.target).append(',')
                    .append(r.players.size()).append(',').append(r.map).append(',');
        }
        return b.toString();
    }

    private static String playerList(Room r) {
        StringBuilder b = new StringBuilder();
        for (User u : r.players) {
            b.append(u.id).append(',').append(u.name).append(',').append(u.team).append(',')
                    .append(u.weapon).append(',').append(u.colour).append(',');
        }
        return b.toString();
    }

    private static void send(User u, String msg) {
        try {
            u.push.writeUTF(msg);
            u.push.flush();
        } catch (IOException | RuntimeException e) {
            // the user has gone; its own connection cleans up
        }
    }

    private static void sendRoom(Room r, String msg) {
        for (User u : r.players) {
            send(u, msg);
        }
    }

    private void sendAll(String msg) {
        for (User u : users.values()) {
            send(u, msg);
        }
    }

    private void join(User user, Room r, int weapon, int team) {
        if (r.running || r.players.size() >= r.target) {
            send(user, "05full");
            return;
        }
        user.weapon = weapon;
        user.team = team;
        user.colour = 0;
        for (boolean used = true; used; ) {
            used = false;
            for (User u : r.players) {
                if (u.colour == user.colour) {
                    used = true;
                    user.colour++;
                }
            }
        }
        user.order = r.players.size();
        user.room = r;
        r.players.add(user);
        String players = playerList(r);
        for (User u : r.players) {
            send(u, (u == user ? "05" : "17") + players);
        }
        sendAll("18" + roomList());
        if (r.players.size() == r.target) {
            startBattle(r);
        }
    }

    private void startBattle(Room r) {
        r.running = true;
        int n = r.players.size();
        for (int i = 0; i < n; i++) {
            User u = r.players.get(i);
            u.x = (i + 1) * COLS * TILE_W / (n + 1);
            u.y = groundY(r, u.x);
            u.angle = 45;
            u.velocity = 0;
            u.health = 100;
            u.ammo = 10;
            u.facing = 1;
        }
        r.turn = r.players.get(0).id;
        sendRoom(r, "16" + setUp(r));
        sendTurn(r);
    }

    /** The update of the tank whose turn it is. */
    private static void sendTurn(Room r) {
        sendRoom(r, "08" + r.turn + "@2@0@" + record(user(r, r.turn)));
    }

    private static User user(Room r, int id) {
        for (User u : r.players) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    private static int groundY(Room r, int x) {
        int col = Math.max(0, Math.min(COLS - 1, x / TILE_W));
        for (int y = 0; y < ROWS; y++) {
            if (r.cells[y][col] != 0) {
                return y * TILE_H;
            }
        }
        return ROWS * TILE_H - 1;
    }

    /** "tanks#background#players*": tanks the still living ones, background images and all rows. */
    private static String setUp(Room r) {
        StringBuilder b = new StringBuilder();
        for (User u : r.players) {
            if (u.health > 0) {
                b.append(b.length() > 0 ? "+" : "").append(u.id).append(':').append(u.weapon).append(':')
                        .append(u.team).append(':').append(u.order).append(':').append(u.x).append(':')
                        .append(u.y).append(':').append(u.angle).append(':').append(u.velocity).append(':')
                        .append(u.health).append(':').append(u.ammo);
            }
        }
        b.append('#').append(MAP_IMAGES[r.map]);
        for (int y = 0; y < ROWS; y++) {
            b.append('+').append(row(r, y));
        }
        return b + "#" + playerList(r) + "*";
    }

    /** "y:x1:x2:tile[:x1:x2:tile...]", one run for each stretch of the same tile, x2 exclusive. */
    private static String row(Room r, int y) {
        StringBuilder b = new StringBuilder().append(y);
        for (int x1 = 0, x2; x1 < COLS; x1 = x2) {
            for (x2 = x1 + 1; x2 < COLS && r.cells[y][x2] == r.cells[y][x1]; x2++) {
            }
            b.append(':').append(x1).append(':').append(x2).append(':').append(r.cells[y][x1]);
        }
        return b.toString();
    }

    /** "a:id:b:angle:velocity:x:y:facing:posture:ammo", a the weapon and b the health. */
    private static String record(User u) {
        return u.weapon + ":" + u.id + ":" + u.health + ":" + u.angle + ":" + u.velocity + ":" + u.x
                + ":" + u.y + ":" + u.facing + ":0:" + u.ammo;
    }

    private static String records(Room r) {
        StringBuilder b = new StringBuilder();
        for (User u : r.players) {
            if (u.health > 0) {
                b.append(b.length() > 0 ? "+" : "").append(record(u));
            }
        }
        return b.toString();
    }

    private void battleInput(User user, String[] m) {
        Room r = user.room;
        if (r == null || !r.running || r.over || r.turn != user.id) {
            return;
        }
        int action = Integer.parseInt(m[1]), arg = m.length > 2 ? Integer.parseInt(m[2]) : 0;
        String head = "08" + user.id + "@";
        if (action == 0) {
            user.angle = Math.max(0, Math.min(90, user.angle + (arg == 0 ? 5 : -5)));
            sendRoom(r, head + "2@0@" + record(user));
        } else if (action == 1) {
            user.facing = arg;
            user.x = Math.max(0, Math.min(COLS * TILE_W - 1, user.x + (arg == 0 ? -5 : 5)));
            user.y = groundY(r, user.x);
            sendRoom(r, head + "2@0@" + record(user));
        } else if (action == 2) {
            fire(r, user, Math.min(2000, arg));
            if (!endIfWon(r)) {
                passTurn(r);
                sendTurn(r);
            }
        } else if (action == 3) {
            passTurn(r);
            sendTurn(r);
        }
    }

    /** The shell flies from the barrel with a speed from the power and falls 1 px a step. */
    private void fire(Room r, User user, int power) {
        String head = "08" + user.id + "@";
        int slot = 2 * user.weapon + (power >= 1000 ? 1 : 0);
        double dir = user.facing == 0 ? -1 : 1, speed = 4 + power / 100.0;
        double x = user.x, y = user.y - 17;
        double vx = dir * speed * Math.cos(Math.toRadians(user.angle));
        double vy = speed * Math.sin(Math.toRadians(user.angle));
        boolean landed = false;
        for (int step = 0; step < 500 && !landed; step++) {
            x += vx;
            y -= vy;
            vy -= 1;
            if (x < 0 || x >= COLS * TILE_W || y >= ROWS * TILE_H) {
                break;
            }
            landed = y >= 0 && r.cells[(int) y / TILE_H][(int) x / TILE_W] != 0;
            sendRoom(r, head + "1@0@" + slot + ":" + (int) x + ":" + (int) y);
        }
        user.velocity = power;
        user.ammo--;
        if (!landed) {
            sendRoom(r, head + "5@0@" + slot);
        } else {
            sendRoom(r, head + "5@1@" + slot + ":" + (int) x + ":" + (int) y);
            StringBuilder tiles = new StringBuilder();
            for (int row = 0; row < ROWS; row++) {
                boolean changed = false;
                for (int col = 0; col < COLS; col++) {
                    double dx = col * TILE_W + TILE_W / 2.0 - x, dy = row * TILE_H + TILE_H / 2.0 - y;
                    if (r.cells[row][col] != 0 && dx * dx + dy * dy <= 20 * 20) {
                        r.cells[row][col] = 0;
                        changed = true;
                    }
                }
                if (changed) {
                    tiles.append(tiles.length() > 0 ? "+" : "").append(row(r, row));
                }
            }
            if (tiles.length() > 0) {
                sendRoom(r, head + "3@0@" + tiles);
            }
            for (User u : r.players) {
                if (u.health > 0 && Math.hypot(u.x - x, u.y - y) <= 20) {
                    u.health = Math.max(0, u.health - 50);
                }
                u.y = groundY(r, u.x);
            }
        }
        sendRoom(r, head + "2@0@" + records(r));
    }

    /** The turn passes to the next tank still in, in join order. */
    private static void passTurn(Room r) {
        int at = r.players.indexOf(user(r, r.turn));
        for (int i = 1; i <= r.players.size(); i++) {
            User next = r.players.get((at + i) % r.players.size());
            if (next.health > 0 && next.id != r.turn) {
                r.turn = next.id;
                return;
            }
        }
    }

    /** With one team alone left, the room gets 09 and each winner's score grows by one. */
    private boolean endIfWon(Room r) {
        int team = -1;
        for (User u : r.players) {
            if (u.health > 0) {
                if (team >= 0 && u.team != team) {
                    return false;
                }
                team = u.team;
            }
        }
        r.over = true;
        for (User u : r.players) {
            if (u.team == team && u.health > 0) {
                scores.merge(u.name, 1, Integer::sum);
            }
        }
        sendRoom(r, "09" + team);
        return true;
    }

    private void leave(User user) {
        Room r = user.room;
        if (r == null) {
            return;
        }
        if (r.running && r.turn == user.id) {
            passTurn(r);
        }
        user.room = null;
        r.players.remove(user);
        if (!r.running) {
            sendRoom(r, "17" + playerList(r));
            sendAll("18" + roomList());
        } else if (r.players.isEmpty()) {
            r.running = false;
            r.over = false;
            resetMap(r);
        } else if (!r.over && !endIfWon(r)) {
            sendRoom(r, "089@4@2@");
            sendRoom(r, "089@4@3@");
            sendRoom(r, "07" + setUp(r));
            sendTurn(r);
        }
    }

    private void quit(User user) {
        leave(user);
        users.remove(user.id);
    }
}
