/*
 * Drives the game client through its in-world jobs from start to finish against the local game
 * server that Emu runs, and adds rule tests that feed raw frames or single messages straight to
 * the protocol. The helpers chain together: characters() steps from the server list to the create
 * form, create() names and enters the role "Aria", and world() gets there through Emu.toWorld. me,
 * target, walk and dismiss then act on the resulting GameProtocol. set, call, role and gameWorld
 * reach into the server's game state by reflection, so a test can set up hp, exp or a locked role
 * before acting. Peer is a second client that logs in over a plain socket, giving the user another
 * player to target.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.StandIn;

/** The in-game jobs, each as a user does it, from the start against the stand-in. */
@RunWith(Emu.Fresh.class)
public class WorldTest {

    /** From the server list into the game: the empty character list goes on to the create form. */
    static CharacterScreen characters() {
        // The -5 key confirms the selected server. The second wait needs both the protocol's flag
        // -10 and the renderer's screenMode 8, which is the create form that follows an empty
        // character list.
        Emu emu = Emu.emu();
        emu.key(-5);
        emu.until(() -> emu.screen() instanceof GameScreen);
        GameProtocol p = ((GameScreen) emu.screen()).gameState;
        emu.until(() -> p.actionFlag == -10 && (Byte) Emu.get(p.renderer, "screenMode") == 8);
        return p.renderer;
    }

    /** Logged in, a new role "Aria" created and entered: the world (Emu.toWorld). */
    static GameProtocol world() throws IOException {
        return Emu.toWorld().gameState;
    }

    /** From the server list: the role "Aria" created and entered. */
    static GameProtocol create() {
        // create() starts from the same point as characters(), so the server list must already be
        // showing.
        characters();
        Emu emu = Emu.emu();
        GameScreen screen = (GameScreen) emu.screen();
        emu.key(-5);
        // -5 on the create form opens an LCDUI Form for the name, and OK on it returns to the same
        // GameScreen instance.
        emu.until(() -> emu.screen() instanceof Form);
        emu.fill("Aria");
        emu.command(Command.OK);
        emu.until(() -> emu.screen() == screen);
        emu.key(-5);
        GameProtocol p = screen.gameState;
        // Entering the world counts as done only when all three hold: flag 10, an active world and
        // a live player (hp above 0).
        emu.until(() -> p.actionFlag == 10 && p.world.active && me(p).hp > 0);
        return p;
    }

    /**
     * The cast assumes the current entity in the world is a PlayerState.
     */
    static PlayerState me(GameProtocol p) {
        return (PlayerState) p.currentEntity;
    }

    /** Holds the key until the condition holds (a walk). */
    static void walk(int key, BooleanSupplier until) {
        // Emu.hold keeps the key down until the supplier turns true. The 60 ms pause after the
        // release lets the last step settle before the test reads positions.
        Emu.emu().hold(key, until);
        Emu.pause(60);
    }

    /** '*' until the actor with this id is the target. */
    static PlayerState target(GameProtocol p, int id) {
        // Each '*' moves the target on by one actor. After at most 8 presses, the assert fails if
        // the id was never reached, rather than the loop spinning on.
        for (int i = 0; i < 8 && p.world.targetId != id; i++) {
            Emu.emu().key('*');
        }
        assertEquals(id, p.world.targetId);
        // pickActor is read only after the assert, so it returns the actor of the requested id.
        return p.world.pickActor();
    }

    /** The texts queued over the world, each dismissed. */
    static void dismiss(GameProtocol p) {
        // -7 dismisses one queued text per press. The loop stops when nothing is current and the
        // queue is empty, or after 5 presses.
        for (int i = 0; i < 5 && (p.hasCurrent || p.messages.size() > 0); i++) {
            Emu.emu().key(-7);
        }
    }

    /** The stand-in's role of this name (its fields by Emu.get / set). */
    static Object role(String name) throws Exception {
        // The server's roleNamed lookup is called by reflection. The
        // rolesAreUnlockedDeletedAndEntered test relies on it returning null for a deleted role.
        return call(gameWorld(Emu.emu()), "roleNamed", name);
    }

    /** The stand-in's game state (standin.GameWorld). */
    static Object gameWorld(Emu emu) {
        // The server object's "game" field is read first, then that object's "world" field.
        return Emu.get(Emu.get(emu.server, "game"), "world");
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Only the runtime class's own declared fields are searched. An inherited field ends in
        // NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        // The method is matched only by name and argument count, and the first match is invoked.
        // Argument types are not checked, and methods inherited from a superclass are not
        // searched.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * A second player: a plain socket client of the stand-in's game server that logs in (277),
     * creates a role (16) and enters the world (6, 10), framed as the client frames (short 0x2425,
     * short length, byte and int header, short opcode, payload).
     */
    static final class Peer {
        /**
         * The fields are set once in the constructor. roleId comes from the create reply, so tests
         * can target the peer by it.
         */
        final Socket socket;
        final DataOutputStream out;
        final DataInputStream in;
        final int roleId;

        Peer(Emu emu, String name) throws Exception {
            // A fresh account is added on the server under the given name, so the peer's login
            // matches a known user id and password.
            StandIn.Account account = emu.server.addAccount(name, "secret9");
            socket = new Socket("127.0.0.1", emu.server.gamePort());
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
            // The login request carries the user id from that account. reply(277) only waits for
            // the answer and does not check whether it accepts the login.
            send(277, w -> {
                w.writeUTF("2009-12-18-00");
                w.write(new byte[] {1, 5, 3, 1});
                w.writeUTF("0001");
                w.writeInt(account.userId);
                w.writeUTF("secret9");
            });
            reply(277);
            send(16, w -> {
                w.writeInt(account.userId);
                w.writeUTF(name);
                w.write(new byte[] {1, 0, 0});
            });
            // The create reply starts with one byte, which is skipped here, and then the new
            // role's int id.
            DataInputStream created = reply(16);
            created.readByte();
            roleId = created.readInt();
            // Entering the world (6) repeats the login credentials together with roleId. Opcode
            // 10, with an empty body, then follows, and the constructor waits for each reply in
            // turn.
            send(6, w -> {
                w.write(new byte[] {1, 5, 3, 1});
                w.writeUTF("0001");
                w.writeInt(account.userId);
                w.writeUTF("secret9");
                w.writeInt(roleId);
            });
            reply(6);
            send(10, w -> { });
            reply(10);
        }

        interface Body {
            void write(DataOutputStream w) throws IOException;
        }

        /**
         * The opcode is written into the body buffer first, so the length counts it. For example,
         * send(10) with an empty body gives a 2-byte body and a length field of 7 + 2 = 9.
         */
        void send(int opcode, Body body) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(bytes);
            w.writeShort(opcode);
            body.write(w);
            out.writeShort(0x2425);
            // The 7 covers the 2-byte length field, the header byte and the header int. The 0x2425
            // marker is not counted.
            out.writeShort(7 + bytes.size());
            out.writeByte(1);
            out.writeInt(0);
            out.write(bytes.toByteArray());
            out.flush();
        }

        /** The next frame whose first message has this opcode, positioned after the opcode. */
        DataInputStream reply(int opcode) throws IOException {
            // Frames whose first opcode differs are read in full and dropped. The call blocks
            // until a match arrives, and a closed socket ends it with EOFException from readShort.
            while (true) {
                in.readShort();
                // The body size is the length field minus 7, the reverse of send's sum.
                byte[] body = new byte[in.readShort() - 7];
                in.readByte();
                in.readInt();
                in.readFully(body);
                DataInputStream frame = new DataInputStream(new java.io.ByteArrayInputStream(body));
                if (body.length >= 2 && frame.readShort() == opcode) {
                    return frame;
                }
            }
        }
    }

    @Test
    public void aRefusedGameLoginShowsWhyAndLeaves() throws Exception {
        FrontEndTest.serverList();
        Emu emu = Emu.emu();
        // Changing the server-side password after the list is shown makes the game login fail with
        // this account's name in the alert.
        emu.server.account("player1").password = "changed";
        emu.key(-5);
        emu.until(() -> emu.screen() instanceof GameScreen && Emu.get(emu.screen(), "alertText") != null);
        assertEquals("Wrong password for player1.", Emu.get(emu.screen(), "alertText"));
        emu.key(-5);
        // -5 on the alert returns to LoginScreen in its state 1.
        emu.until(() -> emu.screen() instanceof LoginScreen && FrontEndTest.state((LoginScreen) emu.screen()) == 1);
    }

    @Test
    public void rolesAreUnlockedDeletedAndEntered() throws Exception {
        FrontEndTest.serverList();
        Emu emu = Emu.emu();
        int userId = emu.server.account("player1").userId;
        set(call(gameWorld(emu), "createRole", userId, "Bob", 1, 0, 0), "locked", true);
        // Two roles are created for player1 directly on the server; the first, Bob, is flagged
        // locked through set. The list then shows them in that order.
        call(gameWorld(emu), "createRole", userId, "Cid", 2, 1, 0);
        emu.key(-5);
        emu.until(() -> emu.screen() instanceof GameScreen);
        GameProtocol p = ((GameScreen) emu.screen()).gameState;
        CharacterScreen list = p.renderer;
        // screenMode 7 with stage 0 is the plain list, and it is reused after the unlock and again
        // after the delete.
        BooleanSupplier listed = () -> (Byte) Emu.get(list, "screenMode") == 7 && (Byte) Emu.get(list, "stage") == 0;
        emu.until(listed);
        Vector<?> roles = Emu.get(list, "characterList");
        assertEquals("Bob", ((Dialog) roles.elementAt(0)).name);
        assertEquals("Cid", ((Dialog) roles.elementAt(1)).name);
        // Two -5 presses on the locked Bob open the name form. Typing the role's name there is the
        // unlock step, which ends in list state 6.
        emu.key(-5, -5);
        emu.until(() -> emu.screen() instanceof Form);
        emu.fill("Bob");
        emu.command(Command.OK);
        emu.until(() -> ((Number) Emu.get(list, "state")).intValue() == 6);
        emu.key(-7);
        emu.until(listed);
        // Down, confirm, down, confirm moves to Cid and reaches screenMode 12. From there, -5
        // opens the form that takes the word "delete".
        emu.key(-2, -5, -2, -5);
        emu.until(() -> (Byte) Emu.get(list, "screenMode") == 12);
        emu.key(-5);
        emu.until(() -> emu.screen() instanceof Form);
        emu.fill("delete");
        emu.command(Command.OK);
        emu.until(() -> emu.screen() instanceof GameScreen);
        emu.key(-5);
        // After the delete, slot 1 of the client's list is null and the server no longer knows
        // Cid.
        emu.until(() -> listed.getAsBoolean() && ((Vector<?>) Emu.get(list, "characterList")).elementAt(1) == null);
        assertNull(role("Cid"));
        assertEquals("Character deleted.", p.currentText[0]);
        // Three -5 presses from the list enter the world with the remaining role, Bob.
        emu.key(-5, -5, -5);
        emu.until(() -> p.actionFlag == 10 && p.world.active);
        assertEquals("Bob", p.currentEntity.playerName);
    }

    @Test
    public void theSceneLoadsWithItsMusic() throws Exception {
        FrontEndTest.serverList(FrontEndTest.musicMenu());
        GameProtocol p = create();
        assertEquals("Aria", p.currentEntity.playerName);
        assertEquals(1, p.world.musicId);
        // musicId 1 maps to the resource /mid/1.mid, which the current menu's media Player must be
        // playing.
        assertEquals("/mid/1.mid", Emu.get(GameConfig.currentMenu, "resourcePath"));
        assertEquals(Player.STARTED, ((Player) Emu.get(GameConfig.currentMenu, "player")).getState());
    }

    @Test
    public void arrowsWalkThePlayer() throws Exception {
        GameProtocol p = world();
        Object role = role("Aria");
        // -4 walks until x reaches at least 170, then -1 until y is at most 170. The final wait
        // checks that the server's role ends at the client's exact coordinates.
        walk(-4, () -> me(p).x >= 170);
        walk(-1, () -> me(p).y <= 170);
        Emu.emu().until(() -> Emu.<Integer>get(role, "x") == me(p).x && Emu.<Integer>get(role, "y") == me(p).y);
    }

    @Test
    public void aTargetIsDetailedAttackedAndTalkedTo() throws Exception {
        FrontEndTest.serverList();
        Emu emu = Emu.emu();
        Peer peer = new Peer(emu, "peer1");
        GameProtocol p = create();
        GameScreen screen = (GameScreen) emu.screen();
        // The peer logged in before create(), so it is in the world to be targeted by its roleId.
        target(p, peer.roleId);
        emu.key(-5);
        // -5 on a player target opens the details page, screenMode 15, with the id as text in
        // labels6[0] and the name in labels6[1].
        assertEquals(15, screen.screenMode);
        assertEquals(String.valueOf(peer.roleId), p.labels6[0]);
        assertEquals("peer1", p.labels6[1]);
        emu.key(-7);
        PlayerState slime = target(p, 3002);
        // Walking down to y 252 brings the player close enough that -5 attacks slime 3002 rather
        // than doing nothing. Any hp below 60 proves that a hit landed.
        walk(-2, () -> me(p).y >= 252);
        emu.key(-5);
        emu.until(() -> slime.hp < 60);
        target(p, 2002);
        walk(-1, () -> me(p).y <= 130);
        emu.key(-5);
        // Talking to the elder (2002) sets actionFlag 17, and the greeting carries the role's
        // name.
        emu.until(() -> p.actionFlag == 17);
        assertEquals("Elder: Welcome, Aria.", p.extraNames[1]);
    }

    @Test
    public void hotbarKeysCastAndUse() throws Exception {
        GameProtocol p = world();
        Emu emu = Emu.emu();
        PlayerState slime = target(p, 3003);
        emu.key('1');
        // Hotbar '1' casts on target 3003 without walking, and its damage leaves the slime at
        // exactly 45.
        emu.until(() -> slime.hp == 45);
        // basics[0].power holds the potion count here: 5 before use, 4 after.
        Equipment potions = p.buffer.basics[0];
        assertEquals(5, potions.power);
        emu.key('2');
        emu.until(() -> potions.power == 4 && p.hasCurrent);
        assertEquals("Lost 1 x Healing potion", p.currentText[0]);
    }

    @Test
    public void autoFightMovesOnItsOwnUntilSwitchedOff() throws Exception {
        GameProtocol p = world();
        int y = me(p).y;
        // '3' toggles autoFight on the spot. The player must then move more than 30 pixels down on
        // its own.
        Emu.emu().key('3');
        assertTrue(p.autoFight);
        Emu.emu().until(() -> me(p).y > y + 30);
        Emu.emu().key('3');
        assertFalse(p.autoFight);
        int stop = me(p).y;
        // After the second '3', 500 ms without any change in y shows that movement has stopped.
        Emu.pause(500);
        assertEquals(stop, me(p).y);
    }

    @Test
    public void thePlayerSitsAndStands() throws Exception {
        GameProtocol p = world();
        // '4' toggles restState between 1 (sitting) and 0.
        Emu.emu().key('4');
        assertEquals(1, p.currentEntity.restState);
        Emu.emu().key('4');
        assertEquals(0, p.currentEntity.restState);
    }

    @Test
    public void theNpcFinderTakesThePlayerToTheElder() throws Exception {
        GameProtocol p = world();
        Emu emu = Emu.emu();
        emu.key('5');
        GameScreen screen = (GameScreen) emu.screen();
        int[] ids = Emu.get(screen, "finderIds");
        // The finder rows come in server order, so the row holding 2002 is found first and its
        // digit pressed ('1' for row 0, '2' for row 1).
        int row = ids[0] == 2002 ? 0 : 1;
        assertEquals(2002, ids[row]);
        emu.key('1' + row);
        // The walk ends at the elder's spot, 180, 124.
        emu.until(() -> me(p).x == 180 && me(p).y == 124);
    }

    @Test
    public void targetModesFilterAndZeroClearsThem() throws Exception {
        GameProtocol p = world();
        Emu emu = Emu.emu();
        // '6' followed by '*' sets mode 1, and in that mode '*' finds no target (targetId -1). '7'
        // followed by '*' gives mode 2 with targetType 2, and '0' resets mode to 0.
        emu.key('6', '*');
        assertEquals(1, p.world.mode);
        assertEquals(-1, p.world.targetId);
        emu.key('7', '*');
        assertEquals(2, p.world.mode);
        assertEquals(2, p.world.targetType);
        emu.key('0');
        assertEquals(0, p.world.mode);
    }

    @Test
    public void theDeadChooseToReviveWhereTheyFell() throws Exception {
        GameProtocol p = world();
        Emu emu = Emu.emu();
        set(role("Aria"), "hp", 1);
        // With the role's hp set to 1 on the server, the slime's return blow kills the player.
        target(p, 3002);
        walk(-2, () -> me(p).y >= 252);
        int y = me(p).y;
        emu.key(-5);
        // Waiting for statusText as well as hp 0 makes sure the death page is up before its texts
        // are read.
        emu.until(() -> me(p).hp == 0 && p.statusText != null);
        assertTrue((Boolean) call(emu.screen(), "isDead"));
        assertTrue(p.statusText, p.statusText.contains("You have fallen."));
        assertArrayEquals(new String[] {"Revive here", "Revive in the village"}, p.itemNames2);
        // -5 picks the first choice, "Revive here", and the player comes back at full hp, 100, on
        // the same y as before.
        emu.key(-5);
        emu.until(() -> me(p).hp == 100 && p.world.active && p.actionFlag == 10);
        assertEquals(y, me(p).y);
    }

    @Test
    public void anAssetTheClientLacksIsDownloadedAndKept() throws Exception {
        FrontEndTest.serverList();
        Emu emu = Emu.emu();
        // The file's bytes are registered as asset 77 of type 1. A 40000-byte array beginning with
        // them becomes asset 78, covering a download far larger than the file.
        InputStream obj = WorldTest.class.getResourceAsStream("/data/obj/11.obj");
        byte[] file = new byte[obj.available()];
        new DataInputStream(obj).readFully(file);
        emu.server.addAsset(1, 77, file);
        byte[] big = new byte[40000];
        System.arraycopy(file, 0, big, 0, file.length);
        emu.server.addAsset(1, 78, big);
        create();
        // State 3 is the state expected of a fully received entry. Entry 77 is stored as a record
        // rather than a file (isFile false), and both assets read back byte for byte.
        DataEntry entry = RecordCache.loadEntry((byte) 1, "77");
        assertEquals(3, entry.state);
        assertFalse(entry.isFile());
        assertArrayEquals(file, RecordCache.readEntryBytes((byte) 1, "77"));
        assertEquals(3, RecordCache.loadEntry((byte) 1, "78").state);
        assertArrayEquals(big, RecordCache.readEntryBytes((byte) 1, "78"));
    }

    @Test
    public void leavingTheCharacterListGoesBackToTheMainMenu() throws Exception {
        FrontEndTest.serverList();
        characters();
        Emu emu = Emu.emu();
        // The first -7 leaves the create form for the list (screenMode 7). The second -7 leaves
        // the list for LoginScreen in state 1.
        emu.key(-7);
        emu.until(() -> (Byte) Emu.get(((GameScreen) emu.screen()).gameState.renderer, "screenMode") == 7);
        emu.key(-7);
        emu.until(() -> emu.screen() instanceof LoginScreen && FrontEndTest.state((LoginScreen) emu.screen()) == 1);
    }

    // ---------------------------------------------------------------- rules

    /**
     * Frames both ways: 0x2425, the length (itself, the header and the body), a header byte and
     * int, then one request (client) or messages back to back (server); a frame may arrive in
     * pieces, and each of its messages is read in turn. The client's next frame echoes the header
     * of the last one it got.
     */
    @Test
    public void framesCarryOneRequestOrSeveralMessages() throws Exception {
        // The test uses its own one-connection socket on loopback instead of Emu's server, and
        // points SocketClient.SERVER_URL at it.
        Emu emu = Emu.boot();
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            SocketClient.SERVER_URL = "socket://127.0.0.1:" + server.getLocalPort();
            GameConfig.inputValues[2] = "10001";
            GameConfig.inputValues[1] = "secret1";
            // Building the GameScreen starts the connection, so accept only returns after the
            // client has dialled in.
            GameProtocol p = new GameScreen(emu.midlet).gameState;
            Socket socket = server.accept();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals(0x2425, in.readShort());
            // The request body is the length field minus 7, and it starts with opcode 277 and then
            // GameConfig.buildDate.
            byte[] request = new byte[in.readShort() - 7];
            in.readByte();
            in.readInt();
            in.readFully(request);
            DataInputStream login = new DataInputStream(new java.io.ByteArrayInputStream(request));
            assertEquals(277, login.readShort());
            assertEquals(GameConfig.buildDate, login.readUTF());

            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            DataOutputStream messages = new DataOutputStream(body);
            // The reply body holds two messages back to back: a 277 login answer, then opcode 95
            // with "Welcome.", which must reach p.currentText[0].
            messages.writeShort(277);
            messages.write(1);
            messages.writeUTF("2009-12-18-00");
            messages.write(new byte[] {1, 0});
            messages.writeShort(95);
            messages.writeUTF("Welcome.");
            java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(frame);
            out.writeShort(0x2425);
            // The body is 2 + 1 + 15 + 2 + 2 + 10 = 32 bytes, so the length field is 39 and the
            // whole frame is 41 bytes. The header byte 9 and int 4242 are the values the client
            // must echo.
            out.writeShort(7 + body.size());
            out.writeByte(9);
            out.writeInt(4242);
            body.writeTo(out);
            byte[] bytes = frame.toByteArray();
            // The first 20 bytes stop 11 bytes into the body, inside the first message. After the
            // 300 ms pause the rest follows, so the client must put the frame back together.
            socket.getOutputStream().write(bytes, 0, 20);
            socket.getOutputStream().flush();
            Emu.pause(300);
            socket.getOutputStream().write(bytes, 20, bytes.length - 20);
            emu.until(() -> p.actionFlag == -10 && p.hasCurrent);
            assertEquals("Welcome.", p.currentText[0]);

            assertEquals(0x2425, in.readShort());
            // The client's next request is a bare opcode 20 plus one byte: 7 + 2 + 1 = 10. Its
            // header repeats 9 and 4242 from the frame it last received.
            assertEquals(7 + 2 + 1, in.readShort());
            assertEquals(9, in.readByte());
            assertEquals(4242, in.readInt());
            assertEquals(20, in.readShort());
        }
    }

    /**
     * A message about the player, or about someone the world lacks, is read to its end, so that the
     * next message of its frame is read right: looks (139: the player's record is passed over, a
     * record of no kind sets nobody's), a player's update (144), an entity's state (137), two units
     * acting (131: an effect whose animation is not there) and the player's flags (33, bit 7 set).
     */
    @Test
    public void messagesAboutThePlayerOrAStrangerAreReadWhole() throws Exception {
        GameProtocol p = world();
        int me = me(p).id;
        // The first key of npcMap is the NPC's id in text form, and it is parsed back into the int
        // used in the message.
        String key = (String) p.world.npcMap.keys().nextElement();
        PlayerState npc = (PlayerState) p.world.npcMap.get(key);
        // Three records, each an int id and four bytes: the player's own, the NPC's, and one for
        // id 1. Only the NPC's last three bytes, 5, 6 and 7, must land in its hair, face and
        // weapon.
        dispatch(p, 139, m -> {
            m.writeShort(3);
            m.writeInt(me);
            m.write(new byte[] {3, 1, 1, 1});
            m.writeInt(Integer.parseInt(key));
            m.write(new byte[] {2, 5, 6, 7});
            m.writeInt(1);
            m.write(new byte[] {1, 9, 9, 9});
        });
        assertArrayEquals(new byte[] {5, 6, 7}, new byte[] {npc.hair, npc.face, npc.weapon});
        // 999999 is the id of someone the world lacks. Messages 144, 137 and 131 name it, and
        // dispatch still demands that each be read to its end.
        dispatch(p, 144, m -> {
            m.writeInt(999999);
            m.write(0);
            m.write(new byte[12]);
        });
        dispatch(p, 137, m -> {
            m.write(3);
            m.writeInt(999999);
            m.writeShort(2);
            m.write(1);
            m.write(1);
            m.writeShort(5);
        });
        // One entry of enabledGrid is switched on before 131 is sent. The two shorts 999 and 0 end
        // that message.
        GameConfig.enabledGrid[2][5] = true;
        dispatch(p, 131, m -> {
            m.write(3);
            m.writeInt(999999);
            m.write(new byte[] {0, 3});
            m.writeInt(me);
            m.write(new byte[] {0, 0, 0, 0, 0, 0, -1, -1, -1, -1});
            m.writeShort(999);
            m.writeShort(0);
        });
        dispatch(p, 33, m -> {
            // The first byte has bit 7 set. The two ints that follow, 77 and 88, must end up in
            // flags6 and modeValue.
            m.write(0x80 | 0x20);
            m.writeInt(77);
            m.writeInt(88);
        });
        assertEquals(77, ((GameState) me(p)).flags6);
        assertEquals(88, ((GameState) me(p)).modeValue);
    }

    interface Payload {
        void write(DataOutputStream m) throws IOException;
    }

    /** One message to the client's handler of its opcode, the game loop held; it must read all of it. */
    static void dispatch(GameProtocol p, int opcode, Payload payload) throws Exception {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        payload.write(new DataOutputStream(body));
        byte[] bytes = body.toByteArray();
        GameScreen g = (GameScreen) Emu.emu().screen();
        // Holding the GameScreen's lock keeps the game loop from using the shared reader while the
        // message is planted and handled.
        synchronized (g) {
            p.reader.wrap(bytes, bytes.length);
            call(p, "dispatchOpcode", opcode);
            // A handler that reads less or more than its payload fails here. The reader is then
            // reset for the running game.
            assertEquals(bytes.length, p.reader.getPosition());
            p.reader.reset();
        }
    }

    /**
     * The scene file (scn store) gives the world its size in 12-pixel cells and its music; the
     * server's spawns put the scene's NPCs and monsters on it with the player; the cached scene is
     * let go once the world holds its own copy.
     */
    @Test
    public void theSceneFileSizesTheWorld() throws Exception {
        GameProtocol p = world();
        DataInputStream file = new DataInputStream(WorldTest.class.getResourceAsStream("/data/scn/1.scn"));
        // The scene file's first two shorts are columns and rows. The world keeps them in scrollX
        // and scrollY, and multiplies them by 12 for its pixel size: for example, 30 columns give
        // a width of 360.
        int columns = file.readShort();
        int rows = file.readShort();
        assertEquals(columns, p.world.scrollX);
        assertEquals(rows, p.world.scrollY);
        assertEquals(columns * 12, p.world.viewWidth);
        assertEquals(rows * 12, p.world.viewHeight);
        assertEquals(1, p.world.musicId);
        // The server's spawns give the world 5 NPCs and monsters, and the player is in playerMap.
        assertEquals(5, p.world.npcMap.size());
        assertTrue(p.world.playerMap.containsValue(p.currentEntity));
        // peekEntry returning null for scene 1 shows that the cached copy was let go after
        // loading.
        assertNull(RecordCache.peekEntry((byte) 2, "1"));
    }

    /**
     * A request of these jobs makes the protocol busy (phase MODE_SEND, the loading images); its
     * reply ends that: back to idle, or, for the NPC's talk page, waiting for the user's choice
     * until the page is closed.
     */
    @Test
    public void eachReplyEndsTheWait() throws Exception {
        GameProtocol p = world();
        Emu emu = Emu.emu();
        // Each job's request is followed by a wait for its effect together with MODE_IDLE, so the
        // reply has ended the busy phase.
        assertEquals(GameProtocol.MODE_IDLE, p.phase);
        target(p, 3003);
        emu.key('1');
        emu.until(() -> p.world.pickActor().hp < 60 && p.phase == GameProtocol.MODE_IDLE);
        emu.key('2');
        emu.until(() -> p.buffer.basics[0].power == 4 && p.phase == GameProtocol.MODE_IDLE);
        dismiss(p);
        emu.key('5');
        // The finder's row for 2002 is chosen the same way as in
        // theNpcFinderTakesThePlayerToTheElder.
        emu.key(((int[]) Emu.get(emu.screen(), "finderIds"))[0] == 2002 ? '1' : '2');
        emu.until(() -> me(p).y == 124 && p.phase == GameProtocol.MODE_IDLE);
        target(p, 2002);
        emu.key(-5);
        // The talk page leaves the phase at MODE_WAIT rather than idle. Only -7, which closes it,
        // brings back flag 10 and MODE_IDLE.
        emu.until(() -> p.actionFlag == 17 && p.phase == GameProtocol.MODE_WAIT);
        emu.key(-7);
        emu.until(() -> p.actionFlag == 10 && p.phase == GameProtocol.MODE_IDLE);
    }
}
