/*
 * Part of the stand-in for the game's game server (see GameServer): one connection's side of the
 * game protocol. Each client request (the opcodes GameProtocol, CharacterScreen and
 * InventoryScreen send) is read field by field and answered with the messages the client's
 * GameProtocol.dispatchOpcode binds, in the exact layout their readers read, built from the
 * request and the world's state (GameWorld). Layouts of shared structures are in Replies.
 *
 * Billing stays unpaid: the recharge page offers SMS, card and bank payment, an SMS payment ends
 * with the client's report of the failed send (299) and is answered as not paid, card and bank
 * payment are answered as not paid; nothing ever results in a paid state.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class GamePlayer {

    /** The messages of one answer, sent back to back in one frame. */
    static final class Reply {
        final List<Integer> opcodes = new ArrayList<Integer>();
        final List<Wire.Writer> bodies = new ArrayList<Wire.Writer>();

        Wire.Writer add(int opcode) {
            Wire.Writer body = new Wire.Writer();
            opcodes.add(opcode);
            bodies.add(body);
            return body;
        }

        /** Adds a message to this reply and to the other one: one body, written once, for both. */
        Wire.Writer add(int opcode, Reply also) {
            Wire.Writer body = add(opcode);
            also.opcodes.add(opcode);
            also.bodies.add(body);
            return body;
        }

        boolean isEmpty() {
            return opcodes.isEmpty();
        }
    }

    private static final int CHUNK = 4096;

    private final GameServer server;
    private final GameWorld world;
    private final GameServer.Session session;
    StandIn.Account account;
    volatile GameWorld.Role role;
    /** In the world (after the enter-world sequence). */
    volatile boolean entered;
    /** The trade this player is in (shared with the partner), or null. */
    private Trade trade;
    /** The last query type of opcode 367, kept as the client keeps it. */
    private int queryType;
    /** The check of the upgrade asked for (184), which its answer (183) sends back; 0 while none. */
    private int upgradeCheck;
    /** The name the last market search (229) looked for; its pages (231) list the same lots. */
    private String marketSearch = "";
    private int nextTradeCode = 1;

    GamePlayer(GameServer server, GameWorld world, GameServer.Session session) {
        this.server = server;
        this.world = world;
        this.session = session;
    }

    GameServer.Session session() {
        return session;
    }

    /** Reads one request and sends its answer. */
    void handle(int opcode, byte[] payload) throws IOException {
        Wire.Reader in = new Wire.Reader(payload);
        Reply out = new Reply();
        try {
            synchronized (world) {
                dispatch(opcode, in, out);
            }
        } catch (IOException e) {
            // a request shorter than its layout: its half-built answer is dropped
            out = new Reply();
            out.add(95).str("Request " + opcode + " could not be read.");
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = new Reply();
            out.add(95).str("Request " + opcode + " failed.");
        }
        if (!out.isEmpty()) {
            session.send(out);
        }
    }

    private void dispatch(int op, Wire.Reader in, Reply out) throws IOException {
        if (role == null && account == null && op != 277 && op != 271) {
            return;
        }
        switch (op) {
            // session, roles, world
            case 277: login(in, out); break;
            case 271: guestLogin(in, out); break;
            case 273: register(in, out); break;
            case 268: out.add(268).b(in.b()); break;
            case 20: roleList(out); break;
            case 18: creationData(out); break;
            case 16: createRole(in, out); break;
            case 22: deleteRole(in, out); break;
            case 303: unlockRole(in, out); break;
            case 6: enterWorld(in, out); break;
            case 10: search(out); break;
            case 11: assets(in, out); break;
            case 253: case 321: case 342: case 381: case 392:
                out.add(95).str("Request " + op + " done.");
                break;
            default:
                if (role == null || !entered) {
                    return;
                }
                inWorld(op, in, out);
                break;
        }
    }

    private void inWorld(int op, Wire.Reader in, Reply out) throws IOException {
        switch (op) {
            // walking, NPCs, chat, combat
            case 133: walk(in); break;
            case 8: moveCommand(in, out); break;
            case 45: leaveOrRevive(in, out); break;
            case 120: talk(in.i(), out); break;
            case 58: chat(in.str(), out); break;
            case 207: attack(in, out); break;
            case 255: basicAttack(in, out); break;
            case 136: skill(in, out); break;
            case 131: castEffect(in); out.add(40).b(1); break;
            case 114: castReply(in, out); break;
            case 40: out.add(40).b(1); break;
            case 39: out.add(39).b(1); break;
            case 34: out.add(34).b(1); out.add(40).b(1); break;
            case 3: setting(in, out); break;
            case 181: settingCode(in, out); break;
            case 128: skillLevel(in.s(), out); break;
            case 129: out.add(129).b(0); break;
            case 126: grid(in.i(), out); break;
            case 52: task(in, out); break;
            // quests
            case 118: questText(in.i(), out); break;
            case 122: acceptQuest(in.i(), out); break;
            case 123: submitQuest(in, out); break;
            case 124: questDetail(in.i(), out); break;
            case 121: abandonQuest(in, out); break;
            case 72: out.add(95).str(role.name + ": answer " + (in.i()) + " noted."); break;
            // items and equipment
            case 15: itemInfo(in.s(), out); break;
            case 24: equip(in, out); break;
            case 43: itemAction(in, out); break;
            case 38: dropItems(in, out); break;
            case 79: takeItems(in, out); break;
            case 80: dropItem(in, out); break;
            case 81: out.add(81).b(1).b(1); break;
            case 263: mergeItems(in, out); break;
            case 265: out.add(265).b(1).b(0).l(System.currentTimeMillis() / 1000 + 3600); break;
            case 337: out.add(337).b(1).str("The item is ready."); break;
            case 341: out.add(341).b(1).str("Done.").b(0); break;
            case 347: out.add(347).b(1); break;
            case 249: roster(out); break;
            case 250: out.add(250).b(1); break;
            case 247: entries(in, out); break;
            case 264: batch(in.i(), out); break;
            case 262: out.add(262).b(0); break;
            case 279: out.add(279).b(1).str("Stage " + in.i() + " cleared."); break;
            case 287: table(in.s(), out); break;
            // enhancement and treasures
            case 146: out.add(146).b(0).str("Nothing to enhance."); break;
            case 147: enhance(in, out); break;
            case 148: out.add(148).b(1).b(0); break;
            case 149: out.add(149).b(0).str("That slot is empty."); break;
            case 150: out.add(150).b(1).b(1).i(1).str("Refine"); break;
            case 151: out.add(151).b(0).b(1).str("Power").str("+5"); break;
            case 152: out.add(152).b(0).str("Nothing to take apart."); break;
            case 154: out.add(154).b(0).str("Nothing to change."); break;
            case 155: out.add(155).b(0).str("Nothing to combine."); break;
            case 156: out.add(156).b(0).str("Nothing to load."); break;
            case 157: out.add(157).b(0).str("Nothing to inlay."); break;
            case 158: out.add(158).b(0).str("Nothing to forge."); break;
            case 159: out.add(159).b(0); break;
            case 363: out.add(363).b(0).str(role.name + "|+1|Power"); break;
            case 382: out.add(382).b(1).str("Enhance").b(2).str("Power").str("Guard"); break;
            case 383: out.add(383).s(in.b()).b(0); break;
            case 161: out.add(161).b(0); break;
            case 162: out.add(162).b(0); break;
            case 163: treasures(out); break;
            case 167: treasureTable(out); break;
            case 168: swapTreasure(in, out); break;
            case 169: out.add(169).b(0).str("No treasure to refine."); break;
            case 170: out.add(170).b(0).str("No treasure there."); break;
            case 173: methodTable(out, 173); break;
            case 274: methodTable(out, 274); break;
            case 174: panelSet(in, out); break;
            case 175: out.add(175).str("Panel updated.").b(0); break;
            case 269: out.add(269).b(1).l(System.currentTimeMillis()).str(""); break;
            case 270: train(in, out); break;
            case 272: out.add(272).b(0).str("Nothing to change."); break;
            case 384: out.add(384).b(0).str("Nothing to upgrade."); break;
            case 387: out.add(387).b(0).str("Nothing to upgrade."); break;
            case 388: out.add(388).b(0).str("Nothing to upgrade."); break;
            case 313: out.add(313).b(0).str("Nothing to learn."); break;
            // NPC shop and services
            case 73: shopList(in.i(), out); break;
            case 74: buy(in, out); break;
            case 75: shopCategory(in, out); break;
            case 76: sell(in, out); break;
            case 77: buyAgain(in.i(), out); break;
            case 78: repair(out); break;
            case 82: case 84: case 86: case 87: case 88: case 91: case 92: case 93: case 94:
                npcService(op, in.i(), out);
                break;
            case 83: in.i(); npcService(op, in.b(), out); break;
            case 85: npcOption(in.i(), in.b(), out); break;
            case 304: case 306: case 307: case 310: case 311: case 312: scriptAnswer(op, in, out); break;
            case 89: out.add(89).b(1).b(2).str("Rest").str("Leave"); break;
            case 95: out.add(95).str("The " + npcName(in.i()) + " nods."); break;
            case 177: out.add(177).b(0).str("Nothing to exchange."); break;
            case 178: out.add(178).str("The board is empty."); break;
            case 209: mallList(out); break;
            case 210: mallItem(in.i(), out); break;
            case 211: changePassword(in, out); break;
            case 212: out.add(212).b(1); out.add(40).b(1); break;
            case 213: mallBuy(in, out); break;
            case 218: out.add(218).b(1).b(0).b(1).b(0).i(1).str("Stand-in").str(""); break;
            case 223: out.add(223).b(0).str("nothing to pick up"); break;
            case 318: buyConfirmed(in.i(), out); break;
            // trade, exit
            case 375: trade(in, out); break;
            case 217: exitGame(out); break;
            // players: friends, team
            case 46: friends(out, 46); break;
            case 51: friends(out, 51); break;
            case 49: friendList(in, out); break;
            case 48: addFriend(in, out, 48); break;
            case 50: addFriend(in, out, 50); break;
            case 54: playerInfo(in.i(), out); break;
            case 57: teamInvite(in.i(), out); break;
            case 59: teamRemove(in, out); break;
            case 60: teamLeave(out); break;
            case 63: teamAnswer(in, out); break;
            case 66: out.add(66).b(0).str("No invitation is waiting."); out.add(40).b(1); break;
            case 331: teamJoin(in.i(), out); break;
            case 332: out.add(332).b(1).str(detailOf(in.i())); break;
            case 333: in.b(); out.add(333).b(1); break;
            case 344: signUp(out); break;
            case 160: namedRequest(in, out); break;
            case 182: in.b(); upgradeOffer(out); break;
            case 183: upgradeChecked(in, out); break;
            case 184: upgrade(in, out); break;
            case 185: out.add(185).b(1).str("Done."); break;
            case 186: out.add(186).b(5).i(in.b()).b(0).str("Done."); break;
            case 189: out.add(189).z(false).b(0).str(role.name); break;
            case 190: out.add(190).z(in.z()).b(1).str(role.name); break;
            case 191: out.add(191).z(in.z()).b(0); break;
            case 192: out.add(192).z(in.z()).b(1).str(role.name); break;
            case 193: out.add(193).b(0).str("Sent."); break;
            case 195: out.add(195).b(0).str("Sent."); break;
            case 196: out.add(196).b(1); break;
            case 197: out.add(197).b(0).str("Cleared."); break;
            case 198: out.add(198).b(0).str("Reset."); break;
            case 199: out.add(199).i(0); break;
            case 200: out.add(200).b(0).b(0).str("No parameters."); break;
            // trade
            case 201: tradeAsk(in.str(), out); break;
            case 202: tradeAnswer(in, out); break;
            case 203: tradeOffer(in, out); break;
            case 205: tradeConfirm(in.z(), out); break;
            case 206: tradeTakeBack(in, out); break;
            // guild
            case 96: case 97: case 98: case 99: case 100: case 101: case 102: case 103: case 105:
            case 106: case 107: case 225: case 226: case 227: case 228: case 252: case 254: case 276:
            case 296:
                guild(op, in, out);
                break;
            // mail
            case 336: mail(in, out); break;
            // market
            case 229: search(in, out); break;
            case 231: listings(out.add(231), found(), in.b()); break;
            case 235: listings(out.add(235), mine(), in.b()); break;
            case 236: listings(out.add(236), world.market, in.b()); break;
            case 245: deals(out); break;
            case 244: deal(in.b(), in.b(), out); break;
            case 230: buyListing(in.i(), out); break;
            case 232: out.add(232).i(in.i()); break;
            case 233: listItem(in, out); break;
            case 234: out.add(234).b(1).b(0).b(0).l(role.money).i(0); break;
            case 237: takeBack(in.i(), out); break;
            case 239: accountInfo(out); break;
            case 240: out.add(240).b(1).s(in.i()); break;
            case 242: out.add(242).b(1); break;
            // rankings, battlefield, calendar, rewards, notices, panels, queries
            case 378: ranking(in, out); break;
            case 275: sortedTable(out); break;
            case 325: battlefield(in.b(), out); break;
            case 292: calendar(out); break;
            case 297: activities(out); break;
            case 369: reward(in, out); break;
            case 370: exchangeList(in, out); break;
            case 371: exchange(in, out); break;
            case 376: out.add(376).b(1).str("Welcome to the stand-in server, " + role.name + "."); break;
            case 365: panel(in.i(), out); break;
            case 367: query(in.b(), out); break;
            case 368: queryAction(in, out); break;
            case 380: out.add(380).b(1).b(1).str("Selection saved."); break;
            case 385: giftCode(in.str(), out); break;
            case 389: security(out); break;
            case 326: out.add(326).b(2).str("Nothing selected."); break;
            // billing
            case 289: out.add(289).b(0).str("Card payment: not paid."); break;
            case 290: out.add(290).b(0).str("Payment check: not paid."); break;
            case 293: out.add(293).b(0).str("Payment: not paid."); break;
            case 294: out.add(294).b(0).str("Payment: not paid."); break;
            case 295: out.add(295).b(2).str("Payment: not paid."); break;
            case 299: smsResult(in, out); break;
            case 345: out.add(345).str("Payment: not paid."); break;
            default:
                break;
        }
    }

    // ================================================================ session and roles

    /**
     * 277 (GameProtocol.sendLogin): S buildDate, b 1,5,3,1, S areaCode, i userId, S password.
     * -> 277 (readItemList2): b 1, S buildDate, b 1 (nothing to update), b 0 | b 0, S error.
     */
    private void login(Wire.Reader in, Reply out) throws IOException {
        String buildDate = in.str();
        LoginServer.skipHeader(in);
        in.str();
        int userId = in.i();
        String password = in.str();
        StandIn.Account found = world.accounts.accountById(userId);
        Wire.Writer reply = out.add(277);
        if (found == null) {
            reply.b(0).str("There is no account " + userId + ".");
        } else if (!found.password.equals(password)) {
            reply.b(0).str("Wrong password for " + found.name + ".");
        } else {
            account = found;
            reply.b(1).str(buildDate).b(1).b(0);
        }
    }

    /**
     * 271 (sendLeaveRoom, guest play): b 1,5,3,1, S areaCode -> 271 (readRoomInfo): b 1, i userId,
     * S password, i roleId, S name of a new guest account with one role.
     */
    private void guestLogin(Wire.Reader in, Reply out) throws IOException {
        StandIn.Account guest = null;
        for (int n = 1; guest == null; n++) {
            guest = world.accounts.addAccount("guest" + n, "guest" + n);
        }
        GameWorld.Role created = world.createRole(guest.userId, guest.name, 0, 0, 0);
        out.add(271).b(1).i(guest.userId).str(guest.password).i(created.id).str(created.name);
    }

    /**
     * 273 (queueRegistration): S name, S password, S display name, S, S, b, S, b count[, S last].
     * The guest account this connection logged in with takes the name and password.
     * -> 273 (readRegisterReply): b 1 | b 0, S reason.
     */
    private void register(Wire.Reader in, Reply out) throws IOException {
        String name = in.str();
        String password = in.str();
        in.str();
        in.str();
        String info = in.str();
        int infoType = in.b();
        String detail = in.str();
        if (account == null || name.length() == 0 || password.length() == 0) {
            out.add(273).b(0).str("A name and a password are needed.");
        } else if (!world.accounts.renameAccount(account, name, password)) {
            out.add(273).b(0).str("The account name " + name + " is taken.");
        } else {
            account.info = info;
            account.infoType = infoType;
            account.detail = detail;
            out.add(273).b(1);
        }
    }

    /**
     * 211 (sendRegistration: S old password, S account, S new password) -> 211
     * (receiveLoginResult): b 1|0, S text.
     */
    private void changePassword(Wire.Reader in, Reply out) throws IOException {
        String old = in.str();
        String name = in.str();
        String password = in.str();
        if (account == null || !account.name.equals(name)) {
            out.add(211).b(0).str("You are not logged in as " + name + ".");
        } else if (!account.password.equals(old)) {
            out.add(211).b(0).str("The old password of " + name + " is wrong.");
        } else {
            account.password = password;
            out.add(211).b(1).str("The password of " + name + " is changed.");
        }
    }

    /**
     * 389 (requestStatus) -> 389 (handleStatus): b 1, b 4, the account's safety password (the
     * 18-character register field), bound mobile, security question and e-mail, each b 1 set or 0.
     */
    private void security(Reply out) {
        StandIn.Account a = account;
        out.add(389).b(1).b(4).b(a.detail.length() > 0 ? 1 : 0).b(a.phone.length() > 0 ? 1 : 0)
                .b(a.infoType > 0 ? 1 : 0).b(a.info.length() > 0 ? 1 : 0);
    }

    /**
     * 182 (sendSelection: b) asks to upgrade the account -> 182 (readLoginReply): b 1, S hint,
     * S account name, b 2 (the client asks the player to confirm) | b 0, S name, b 0, S text
     * when it is upgraded already.
     */
    private void upgradeOffer(Reply out) {
        if (account.upgraded) {
            out.add(182).b(0).str(account.name).b(0).str("The account " + account.name + " is upgraded already.");
        } else {
            out.add(182).b(1).str("Upgrade this account to keep your roles:").str(account.name).b(2);
        }
    }

    /**
     * 184 (sendCreateRoom: b mark, S account name) asks for the upgrade -> 184 (readSignupReply):
     * b 0, b 1, and 183 (readAuthChallenge: b 1, i check, S question) for the player to answer
     * | b 0, b 0, S text.
     */
    private void upgrade(Wire.Reader in, Reply out) throws IOException {
        in.b();
        String name = in.str();
        if (!account.name.equals(name) || account.upgraded) {
            out.add(184).b(0).b(0).str("The account " + name + " cannot be upgraded.");
            return;
        }
        upgradeCheck = account.userId * 31 + name.length();
        out.add(184).b(0).b(1);
        out.add(183).b(1).i(upgradeCheck).str("Upgrade the account " + name + " now?");
    }

    /** 183 (sendAuthKey: b 1, i check, b yes) -> 95: the account upgraded, or the upgrade dropped. */
    private void upgradeChecked(Wire.Reader in, Reply out) throws IOException {
        in.b();
        int check = in.i();
        boolean yes = in.b() == 1;
        if (yes && check == upgradeCheck && upgradeCheck != 0) {
            account.upgraded = true;
            out.add(95).str("The account " + account.name + " is upgraded.");
        } else {
            out.add(95).str("The upgrade is dropped.");
        }
        upgradeCheck = 0;
    }

    /**
     * 20 (CharacterScreen.sendFlagRequest, also on going back to the list, which leaves the world):
     * z -> 20 (FrameSet.readFrames): b 1, i n, n x (i roleId,
     * S title, S name, b job, b gender, b faction, s level, z true, s body, b 0 parts, z locked,
     * i -1 overlay).
     */
    private void roleList(Reply out) {
        if (role != null && entered) {
            entered = false;
            server.broadcast(session, despawnMessage(role));
        }
        List<GameWorld.Role> list = world.roles(account.userId);
        Wire.Writer reply = out.add(20).b(1).i(list.size());
        for (GameWorld.Role r : list) {
            reply.i(r.id).str(r.title).str(r.name).b(r.job).b(r.gender).b(r.faction).s(r.level);
            reply.z(true).s(r.body()).b(0).z(r.locked).i(-1);
        }
    }

    /**
     * 18 (sendCancelRequest): nothing -> 18 (FrameSet.readMirroredFrames): b 1, b 4 jobs, per job
     * z true and per gender (s body, b 0 parts, i -1), then b faction 0, b job 0.
     */
    private void creationData(Reply out) {
        Wire.Writer reply = out.add(18).b(1).b(GameWorld.BODIES.length);
        for (int job = 0; job < GameWorld.BODIES.length; job++) {
            reply.z(true);
            for (int gender = 0; gender < 2; gender++) {
                reply.s(GameWorld.BODIES[job]).b(0).i(-1);
            }
        }
        reply.b(0).b(0);
    }

    /**
     * 16 (sendCreateRoleRequest): i userId, S name, b job, b gender, b faction.
     * -> 16 (onRoleCreated): b 1, i roleId, S title; b 2 bad name, b 4 name taken, b 5 no free
     * slot (the client then shows its fixed texts).
     */
    private void createRole(Wire.Reader in, Reply out) throws IOException {
        in.i();
        String name = in.str().trim();
        int job = in.b();
        int gender = in.b();
        int faction = in.b();
        Wire.Writer reply = out.add(16);
        if (name.length() == 0 || name.length() > 12 || job < 0 || job > 3 || gender < 0 || gender > 1
                || faction < 0 || faction > 2) {
            reply.b(2);
        } else if (world.roleNamed(name) != null) {
            reply.b(4);
        } else if (world.roles(account.userId).size() >= GameWorld.MAX_ROLES) {
            reply.b(5);
        } else {
            GameWorld.Role created = world.createRole(account.userId, name, job, gender, faction);
            reply.b(1).i(created.id).str(created.title);
        }
    }

    /**
     * 22 (CharacterScreen.sendRequest): i roleId, S word ("delete", or the account's password).
     * -> 22: b 1 deleted | b 101, S text (a wrong word also locks the role).
     */
    private void deleteRole(Wire.Reader in, Reply out) throws IOException {
        GameWorld.Role target = ownRole(in.i());
        String word = in.str();
        Wire.Writer reply = out.add(22);
        if (target == null) {
            reply.b(101).str("There is no such role.");
        } else if (word.equals("delete") || word.equals(account.password)) {
            world.deleteRole(target);
            reply.b(1);
        } else {
            target.locked = true;
            reply.b(101).str(target.name + " is not deleted and is locked now; unlock it with its"
                    + " name.");
        }
    }

    /**
     * 303 (GameProtocol.sendTextWithId): i roleId, S code -> 303 (onRoleListLoaded2): b 1 (the
     * role's name, which the client's six-letter name form takes, or the account's password
     * unlocks the role) | b -1.
     */
    private void unlockRole(Wire.Reader in, Reply out) throws IOException {
        GameWorld.Role target = ownRole(in.i());
        String code = in.str();
        if (target != null && (code.equals(target.name) || code.equals(account.password))) {
            target.locked = false;
            out.add(303).b(1);
        } else {
            out.add(303).b(-1);
        }
    }

    private GameWorld.Role ownRole(int roleId) {
        for (GameWorld.Role r : world.roles(account.userId)) {
            if (r.id == roleId) {
                return r;
            }
        }
        return null;
    }

    /**
     * 6 (sendLoginCredentials): b 1,5,3,1, S areaCode, i userId, S password, i roleId.
     * -> 6 (readMessage) code 0 with the player record, 25-29 the five bag groups, 280 money,
     * 5 (readStartState) the start state, 8 (startScene) kind 1 with the scene and its resource
     * list, 116 (readInitData) the quest log and its closing short, 109 the basic attack. The
     * role must be one of the account that logged in with 277. A refusal is 6 code 10, S text.
     */
    private void enterWorld(Wire.Reader in, Reply out) throws IOException {
        LoginServer.skipHeader(in);
        in.str();
        in.i();
        in.str();
        GameWorld.Role chosen = ownRole(in.i());
        if (chosen == null) {
            out.add(6).b(10).str("This role cannot enter.");
            return;
        }
        if (chosen.locked) {
            out.add(6).b(10).str(chosen.name + " is locked.");
            return;
        }
        if (role != null && entered) {
            server.broadcast(session, despawnMessage(role));
        }
        role = chosen;
        entered = true;
        account.roleId = role.id;
        playerRecord(out.add(6));
        bagGroups(out);
        rewardGroups(out);
        out.add(280).l(role.money).i(0);
        Wire.Writer start = out.add(5).b(1).z(false).s(role.x).s(role.y);
        start.str("You have fallen. Choose how to come back:").b(2);
        start.b(0).str("Revive here").b(1).str("Revive in the village");
        scene(out);
        Wire.Writer log = out.add(116).b(0).b(0).b(5).b(role.quests.size());
        for (Integer id : role.quests.keySet()) {
            Replies.questRecord(log, world.quests.get(id), role.quests.get(id));
        }
        log.s(0);
        // 109 (readBattleState): the role's table (no rows) and one PLAYERUPD cell list, the
        // basic attack (GameProtocol.refreshCurrent replays it): reach 24 px; cells b state,
        // s effect obj [, s block]: 0 unused, 1 the attacker's lunge (state 4, no effect), 2 the
        // target's hit stars (obj 9000 block 1).
        out.add(109).s(0).str("").s(0).b(1).s(0).z(true).s(24).b(3)
                .b(0).s(-1).b(4).s(-1).b(0).s(9000).s(1);
        hotbar(out.add(32));
        if (role.teamLeader != 0) {
            roster(out);
        }
    }

    /**
     * 32 (readCommands): the hotbar, keys 1-8 on slots 0-7: 1 Fire strike on the target (CMD
     * kind 5, reach 120 px, 3 s), 2 a healing potion (kind 3), 3 auto fight, 4 sit/stand, 5 find
     * the targeted NPC, 6 and 7 the target modes (kind 4: command ids 7, 16, 2, 14, 15), 8 the
     * plain attack (kind 2); on the second row ('#', slots 30-37) key 1 the in-game menu (command
     * 0) and 2 the bag (command 9).
     */
    private void hotbar(Wire.Writer w) {
        int[] second = {0, 9};
        w.b(8 + second.length);
        w.b(0);
        Replies.clock(w, 5, 4001, 120, 3000);
        w.b(1).b(3).i(2001).s(0);
        int[] commands = {7, 16, 2, 14, 15};
        for (int i = 0; i < commands.length; i++) {
            w.b(2 + i).b(4).i(commands[i]).s(0);
        }
        w.b(7);
        Replies.clock(w, 2, 1, 24, 0);
        for (int i = 0; i < second.length; i++) {
            w.b(30 + i).b(4).i(second[i]).s(0);
        }
    }

    /**
     * 8 kind 1 (startScene): the scene and its resource list (RESLIST: b n, n x (b store, s id,
     * s version)): the scene file when the stand-in finds it, and the assets added with
     * StandIn.addAsset, which the client asks for with 11 when it has them not.
     */
    private void scene(Reply out) {
        Wire.Writer scene = out.add(8).b(1).s(GameWorld.SCENE).s(0).str("Stand-in village").str("");
        byte[] file = GameWorld.asset(2, GameWorld.SCENE);
        List<int[]> extra = world.extraAssets();
        scene.b(extra.size() + (file == null ? 0 : 1));
        if (file != null) {
            scene.b(2).s(GameWorld.SCENE).s(1);
        }
        for (int[] asset : extra) {
            scene.b(asset[0]).s(asset[1]).s(1);
        }
    }

    /** PLAYERREC (readMessage code 0), in the order the reader reads it. */
    private void playerRecord(Wire.Writer w) {
        w.b(0).str(role.name).b(role.gender).b(0).s(role.body()).b(1).str("").str("").i(0).i(0);
        Replies.entityState(w, role.x, role.y, role.body(), 3);
        w.s(role.level).i(1).i(0).s(3).s(0);
        for (int slot = 0; slot < 14; slot++) {
            GameWorld.Item worn = slot == 0 ? equipped() : null;
            if (worn == null) {
                w.b(0);
            } else {
                w.b(1).b(0);
                Replies.node(w, worn, true);
                w.b(0);
            }
        }
        w.b(0).b(0).b(-1).i(0).str(role.title).b(0);
    }

    private GameWorld.Item equipped() {
        for (GameWorld.Item item : role.bag) {
            if (item.equipped) {
                return item;
            }
        }
        return null;
    }

    /** 25 equipment (NODE full), 26-29 the other groups (NODE): b 24 slots, b n, n x (b slot, NODE). */
    private void bagGroups(Reply out) {
        for (int group = 0; group < 5; group++) {
            List<GameWorld.Item> items = new ArrayList<GameWorld.Item>();
            for (GameWorld.Item item : role.bag) {
                if (item.group == group && !item.equipped) {
                    items.add(item);
                }
            }
            Wire.Writer w = out.add(25 + group).b(24).b(items.size());
            for (GameWorld.Item item : items) {
                w.b(item.slot);
                Replies.node(w, item, group == 0);
            }
        }
    }

    /** 30: the item into the bag: b 1, b 0, b its slot, NODE full. */
    private static void intoBag(GameWorld.Item item, Reply out) {
        Replies.node(out.add(30).b(1).b(0).b(item.slot), item, true);
    }

    /**
     * 10 (sendSearch, once the scene is loaded): -> 10 kind 1 (readEntityUpdates) the scene's
     * NPCs for the finder list, spawns (2, 140, 2) of NPCs and monsters, 2 of the other players
     * in the scene, 140 with the player's own hit points (nothing else sets them), then 8 kind 0
     * (startScene) with the player's position, which ends the loading (phase 10). The others
     * get this player's spawn.
     */
    private void search(Reply out) {
        if (role == null || !entered) {
            return;
        }
        Wire.Writer finder = out.add(10).b(1);
        List<GameWorld.Npc> talkers = new ArrayList<GameWorld.Npc>();
        for (GameWorld.Npc npc : world.npcs) {
            if (!npc.monster) {
                talkers.add(npc);
            }
        }
        finder.b(talkers.size());
        for (GameWorld.Npc npc : talkers) {
            finder.s(npc.id).str(npc.name).b(npc.x / 12).b(npc.y / 12).b(1).b(0).s(0);
        }
        for (GameWorld.Npc npc : world.npcs) {
            if (npc.hp > 0) {
                spawn(out, npc, marks(npc), false);
            }
        }
        for (GamePlayer other : server.players(session)) {
            Replies.spawnPlayer(out.add(2), other.role, false);
        }
        ownHp(out);
        out.add(8).b(0).s(role.x).s(role.y);
        Reply mine = new Reply();
        Replies.spawnPlayer(mine.add(2), role, true);
        server.broadcast(session, mine);
    }

    /** 140 (readTimerUpdate): the player's own hit points. */
    private void ownHp(Reply out) {
        out.add(140).i(role.id).b(3).i(role.hp).i(role.mp);
    }

    /**
     * An NPC's spawn: 2, then 140 (readTimerUpdate) with its hit points, then 2 again.
     * readEntitySpawn deactivates an NPC whose hp is 0, and nothing before that check sets it;
     * the second spawn finds the NPC with its hp and keeps it active.
     */
    private static void spawn(Reply out, GameWorld.Npc npc, byte[] marks, boolean effect) {
        Replies.spawnNpc(out.add(2), npc, marks, effect);
        out.add(140).i(npc.id).b(2).i(npc.hp).i(0);
        Replies.spawnNpc(out.add(2), npc, marks, false);
    }

    /** An NPC's marks (Npc.setData): 1 service, 0 quest to take, 2 quest to hand in. */
    private byte[] marks(GameWorld.Npc npc) {
        if (npc.monster) {
            return null;
        }
        if (npc.service == GameWorld.Npc.QUESTS && role != null) {
            for (GameWorld.Quest quest : world.quests.values()) {
                if (quest.npc == npc.id) {
                    Integer have = role.quests.get(quest.id);
                    if (have == null && !role.questsDone.contains(quest.id)) {
                        return new byte[] {0};
                    }
                    if (have != null && have >= quest.need) {
                        return new byte[] {2};
                    }
                }
            }
        }
        return new byte[] {1};
    }

    /**
     * 11 (sendItemList): b n, n x (b type, s id). -> per file found, 11 (handleDataChunk) chunks:
     * b 1, b type, s id, i total (first chunk) or offset, s length, bytes; the files the stand-in
     * does not have: 11 b 0, b n, n x (b type, s id).
     */
    private void assets(Wire.Reader in, Reply out) throws IOException {
        int n = in.b() & 0xff;
        List<int[]> missing = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            int type = in.b();
            int id = in.s();
            byte[] file = world.served(type, id);
            if (file == null) {
                missing.add(new int[] {type, id});
                continue;
            }
            for (int offset = 0; offset < file.length || offset == 0; offset += CHUNK) {
                int length = Math.min(CHUNK, file.length - offset);
                out.add(11).b(1).b(type).s(id).i(offset == 0 ? file.length : offset).s(length)
                        .bytes(file, offset, length);
                if (file.length == 0) {
                    break;
                }
            }
        }
        if (!missing.isEmpty()) {
            Wire.Writer fail = out.add(11).b(0).b(missing.size());
            for (int[] m : missing) {
                fail.b(m[0]).s(m[1]);
            }
        }
    }

    // ================================================================ walking, NPCs, chat, combat

    /**
     * 133 (sendPosition): b high nibbles, b x, b y, b facing/action, [i time]. No answer to the
     * walker; the others get 133 (readEntityMove2): i id, s x | 3 << 12, s y, b facing.
     */
    private void walk(Wire.Reader in) throws IOException {
        int high = in.b() & 0xff;
        int x = (in.b() & 0xff) | ((high & 0x0f) << 8);
        int y = (in.b() & 0xff) | ((high & 0xf0) << 4);
        int facing = (in.b() & 0xff) >> 5;
        role.x = x;
        role.y = y;
        role.facing = facing;
        positionToOthers();
    }

    /**
     * 8 (sendMoveCommand b 0|4, i target, b dir; sendTargetedMove b 1|2|5, s, i target;
     * sendTargetedAction b 3, s level) -> 8 kind 0 (startScene): the position next to the target,
     * or the scene's start for kind 3.
     */
    private void moveCommand(Wire.Reader in, Reply out) throws IOException {
        int kind = in.b();
        int target = 0;
        if (kind == 0 || kind == 4) {
            target = in.i();
        } else if (kind != 3) {
            in.s();
            target = in.i();
        }
        int x = GameWorld.START_X;
        int y = GameWorld.START_Y;
        GameWorld.Npc npc = world.npc(target);
        GameWorld.Role other = world.role(target);
        if (npc != null) {
            x = npc.x;
            y = npc.y + 24;
        } else if (other != null && kind != 3) {
            x = other.x;
            y = other.y + 24;
        }
        role.x = x;
        role.y = y;
        out.add(8).b(0).s(x).s(y);
        positionToOthers();
    }

    /** 133 (readEntityMove2) to the others: i id, s x | 3 << 12, s y, b facing. */
    private void positionToOthers() {
        Reply moved = new Reply();
        moved.add(133).i(role.id).s(role.x | (3 << 12)).s(role.y).b(role.facing);
        server.broadcast(session, moved);
    }

    /**
     * 45 (sendLeave: b option, after death the revive option) -> 45 kind 1 (handleMode: back in
     * the world), 140 full hit points, 330 (revive), and the scene again (8 kind 1: sendLeave
     * cleared the client's world; it loads the scene and asks for its actors with 10 as on
     * entering). Option 1 and any leave while alive: back at the village start.
     */
    private void leaveOrRevive(Wire.Reader in, Reply out) throws IOException {
        int option = in.b();
        boolean dead = role.hp <= 0;
        role.hp = role.maxHp;
        role.mp = role.maxMp;
        if (!dead || option != 0) {
            role.x = GameWorld.START_X;
            role.y = GameWorld.START_Y;
        }
        out.add(45).b(1);
        ownHp(out);
        if (dead) {
            out.add(330);
        }
        scene(out);
    }

    /**
     * 120 (sendSelectIndex2: i npcId) -> 120 (readMenuList): S greeting, 4 groups (group 0: the
     * quests under way, i id, S name, b status; group 1: the quests to take, i id, S name), b n
     * options (b slot, b kind, S label; an option comes back as 85 with its slot).
     */
    private void talk(int npcId, Reply out) {
        GameWorld.Npc npc = world.npc(npcId);
        Wire.Writer w = out.add(120);
        if (npc == null || npc.monster) {
            w.str("...").b(0).b(0).b(0).b(0).b(0);
            return;
        }
        List<GameWorld.Quest> offered = new ArrayList<GameWorld.Quest>();
        for (GameWorld.Quest quest : world.quests.values()) {
            if (quest.npc == npc.id && !role.questsDone.contains(quest.id)) {
                offered.add(quest);
            }
        }
        w.str(npc.name + ": Welcome, " + role.name + ".");
        // group 0: the quests under way (kind -4, with their status); group 1: the quests to
        // take (kind -100, no status byte)
        List<GameWorld.Quest> toTake = new ArrayList<GameWorld.Quest>();
        for (GameWorld.Quest quest : new ArrayList<GameWorld.Quest>(offered)) {
            if (!role.quests.containsKey(quest.id)) {
                offered.remove(quest);
                toTake.add(quest);
            }
        }
        w.b(offered.size());
        for (GameWorld.Quest quest : offered) {
            Integer have = role.quests.get(quest.id);
            w.i(quest.id).str(quest.name).b(have >= quest.need ? 2 : 3);
        }
        w.b(toTake.size());
        for (GameWorld.Quest quest : toTake) {
            w.i(quest.id).str(quest.name);
        }
        w.b(0).b(0);
        if (npc.service == GameWorld.Npc.SHOP) {
            // the shop (kind 3, the client's own label) opens the goods beside the bag
            w.b(2).b(0).b(0).str("Buy").b(1).b(3).str("");
        } else {
            w.b(1).b(0).b(2).str("Ask about the village");
        }
    }

    private String npcName(int id) {
        GameWorld.Npc npc = world.npc(id);
        return npc == null ? "stranger" : npc.name;
    }

    /**
     * 58 (sendChatMessage: S text) -> 58 (parseMessage) echoed to the sender and every player in
     * the scene as the channel message of type 6: i sender id, S name, S text, S "name: text".
     */
    private void chat(String text, Reply out) {
        Reply others = new Reply();
        Replies.chat(out.add(58, others), 6, role.id, role.name, text);
        server.broadcast(session, others);
    }

    /**
     * 207 (sendEntityAction / sendPositionAction: b target type, i target id, b -1 (an item's
     * use), i item code, b mode, whose low nibble is 1 when the target's position and the aim
     * point follow): with them, a type-5 hotbar slot, the bag's item of that code strikes the
     * target: the hit as 207 (readMoveEvents), as hit() answers it; without them, a hotbar item,
     * the item is used on the player (useItem). 40 ends the wait.
     */
    private void attack(Wire.Reader in, Reply out) throws IOException {
        int type = in.b();
        int target = in.i();
        in.b();
        int code = in.i();
        if ((in.b() & 0xF) == 0) {
            useItem(code, out);
        } else if (role.itemCoded(code) == null) {
            out.add(40).b(0).str("You have no such item.");
        } else {
            hit(type, target, 12 + role.level * 3, out);
        }
        out.add(40).b(1);
    }

    /**
     * 207 without a position (sendPositionAction from a hotbar item slot): the item of that code (bag
     * group 1, the potions) is used: one fewer in the bag (30 kind 1: group, slot, new count) and
     * 50 hit points back (140).
     */
    private void useItem(int code, Reply out) {
        GameWorld.Item item = role.itemCoded(code);
        if (item == null || item.group != 1 || item.count <= 0) {
            out.add(40).b(0).str("You have none left.");
            return;
        }
        item.count--;
        out.add(30).b(1).b(1).b(1).b(item.slot).b(item.count);
        if (item.count == 0) {
            role.bag.remove(item);
        }
        role.hp = Math.min(role.maxHp, role.hp + 50);
        ownHp(out);
    }

    /**
     * 255 (sendIntBytes: i target, b type, b -1): a plain swing -> 255 (readUnitUpdate), the hit
     * as 207, 40.
     */
    private void basicAttack(Wire.Reader in, Reply out) throws IOException {
        int target = in.i();
        out.add(255).i(role.id).b(3).b(5).b(1).b(role.facing).s(0).b(-1).s(-1);
        GameWorld.Npc npc = world.npc(target);
        if (npc != null && npc.monster) {
            hit(2, target, 6 + role.level * 2, out);
        }
        out.add(40).b(1);
    }

    /**
     * The player's hit on the target -> 207 (readMoveEvents); a monster that lives hits back (a
     * second 207). A kill: 2 mode 1 (the monster leaves), 280 money, 30 a slime jelly in the bag,
     * quest progress 125; the monster comes back after 10 s. The others see the same 207 lines.
     */
    private void hit(int type, int target, int damage, Reply out) {
        if (role.hp <= 0) {
            out.add(40).b(0).str("You cannot fight now.");
            return;
        }
        Reply seen = new Reply();
        if (type == 2) {
            final GameWorld.Npc npc = world.npc(target);
            if (npc == null || npc.hp <= 0) {
                out.add(40).b(0).str("There is no one to attack there.");
                return;
            }
            if (!npc.monster) {
                out.add(40).b(0).str(npc.name + " does not fight.");
                return;
            }
            npc.hp = Math.max(0, npc.hp - damage);
            Replies.attack(out.add(207, seen), role.id, 3, role.hp, role.mp, npc.id, 2, damage, npc.hp, 0, npc.x, npc.y, npc.cell);
            if (npc.hp > 0) {
                int back = 4 + npc.level;
                role.hp = Math.max(0, role.hp - back);
                Replies.attack(out.add(207, seen), npc.id, 2, npc.hp, 0, role.id, 3, back, role.hp, role.mp, role.x, role.y, role.body());
            } else {
                killed(npc, out, seen);
            }
        } else {
            GameWorld.Role other = world.role(target);
            if (other == null || other == role) {
                out.add(40).b(0).str("There is no one to attack there.");
                return;
            }
            other.hp = Math.max(1, other.hp - damage);
            Replies.attack(out.add(207, seen), role.id, 3, role.hp, role.mp, other.id, 3, damage, other.hp, other.mp, other.x, other.y, other.body());
        }
        server.broadcast(session, seen);
    }

    private void killed(final GameWorld.Npc npc, Reply out, Reply seen) {
        Replies.despawn(out.add(2, seen), npc.id, 2);
        int loot = 10 + npc.level * 5;
        role.money += loot;
        role.exp += 20;
        if (role.exp >= role.level * 40) {
            // each level asks for 40 more experience; the new level comes with full hit points
            // and mana -> 243 (readEntityMove): b 3, i id, s level, i hp, i mp
            role.level++;
            role.hp = role.maxHp;
            role.mp = role.maxMp;
            out.add(243, seen).b(3).i(role.id).s(role.level).i(role.hp).i(role.mp);
        }
        out.add(280).l(role.money).i(loot);
        GameWorld.Item pelt = role.add(3001, 1);
        if (pelt != null) {
            intoBag(pelt, out);
        }
        for (GameWorld.Quest quest : world.quests.values()) {
            Integer have = role.quests.get(quest.id);
            if (have != null && have < quest.need) {
                role.quests.put(quest.id, have + 1);
                boolean done = have + 1 >= quest.need;
                GameWorld.Npc giver = world.npc(quest.npc);
                Wire.Writer progress = out.add(125).i(quest.id).b(done ? 1 : 0).b(1).b(have + 1);
                progress.i(quest.npc);
                Replies.bytes(progress, giver == null ? null : marks(giver));
            }
        }
        world.timer.schedule(new java.util.TimerTask() {
            public void run() {
                Reply back = new Reply();
                synchronized (world) {
                    npc.hp = npc.maxHp;
                    spawn(back, npc, null, true);
                }
                server.broadcast(null, back);
            }
        }, 10000);
    }

    /**
     * 136 (sendRequestWithItem: i target, b type, ...): a skill -> 136 (handleResult) b 0, b 2,
     * l the cooldown's end, and the hit as 207; on the player itself (a hotbar slot of kind 0)
     * only the cooldown.
     */
    private void skill(Wire.Reader in, Reply out) throws IOException {
        int target = in.i();
        int type = in.b();
        out.add(136).b(0).b(2).l(System.currentTimeMillis() + 3000);
        if (target != role.id && (world.npc(target) != null || world.role(target) != null)) {
            hit(type, target, 15 + role.level * 3, out);
        }
    }

    /**
     * 131 (sendChannelSelect: b mode, s skill, i room): the others see the caster act: 131
     * (readDualUnits) with state 5 for the caster and no effects; the caster gets 40 (the wait
     * ends).
     */
    private void castEffect(Wire.Reader in) throws IOException {
        in.b();
        in.s();
        Reply seen = new Reply();
        Wire.Writer w = seen.add(131).b(3).i(role.id).b(role.facing).b(3).i(role.id);
        w.b(0).b(0).b(0).b(0).b(0).b(0);
        w.b(5).s(-1);
        w.b(-1).s(-1);
        server.broadcast(session, seen);
    }

    /** 114 (sendCastRequest: z, i, [z]) -> 114 (readMessageEvent) z false, S text. */
    private void castReply(Wire.Reader in, Reply out) throws IOException {
        boolean first = in.z();
        int value = in.i();
        out.add(114).z(false).str(first ? "Request " + value + " sent." : "Answer " + value + " sent.");
    }

    /**
     * 3 (setSlotValue: b group, b slot) toggles the setting -> 3 (readConfirm): z its new value.
     * The defaults are the client's (GameConfig.enabledGrid: slot 6 of groups 0 and 2 off).
     */
    private void setting(Wire.Reader in, Reply out) throws IOException {
        int group = in.b();
        int slot = in.b();
        String key = group + "," + slot;
        Boolean value = role.settings.get(key);
        boolean now = value == null ? !(slot == 6 && group != 1) : value.booleanValue();
        role.settings.put(key, !now);
        out.add(3).z(!now);
    }

    /**
     * 181 (sendAcSetting: b mode, b marker) -> 181 (readCode): marker 0: b 1, s the value to
     * confirm (the client asks, and confirms with marker 1); marker 1: b 0, S text.
     */
    private void settingCode(Wire.Reader in, Reply out) throws IOException {
        int mode = in.b();
        int marker = in.b();
        if (marker == 0) {
            out.add(181).b(1).s(mode * 100);
        } else {
            out.add(181).b(0).str("Setting " + mode + " saved.");
        }
    }

    /** 126 (sendIntRequest: i) -> 126 (readGrid): b 0, b rows, b 0, b 2 columns, b 1 header, rows. */
    private void grid(int value, Reply out) {
        Wire.Writer w = out.add(126).b(0).b(2).b(0).b(2).b(1).str("Name").str("Level");
        w.i(role.id).str(role.name).str(String.valueOf(role.level));
        w.i(value).str("Entry " + value).str("1");
    }

    /**
     * 52 (sendRequest: b kind, [2: S name], [3: i id]) -> 52 (readTaskResult): kind 2: b 1, b 2,
     * i id, b level of the named role; kind 3: b 1, b 3; else b 1, b 1; unknown name: b 0, S text.
     */
    private void task(Wire.Reader in, Reply out) throws IOException {
        int kind = in.b();
        if (kind == 2) {
            String name = in.str();
            GameWorld.Role other = world.roleNamed(name);
            if (other == null) {
                out.add(52).b(0).str("There is no one named " + name + ".");
            } else {
                out.add(52).b(1).b(2).i(other.id).b(other.level);
            }
        } else if (kind == 3) {
            in.i();
            out.add(52).b(1).b(3);
        } else {
            out.add(52).b(1).b(1);
        }
    }

    // ================================================================ quests

    /**
     * 118 (sendToggleSelect: i quest) -> 118 (readPageContent): b 0, i id, S name, s level,
     * b status, S text, b 0 titles, b 1 objective (S, b need, b have, S unit), REWARDS.
     */
    private void questText(int id, Reply out) {
        GameWorld.Quest quest = world.quests.get(id);
        if (quest == null) {
            out.add(118).b(3).str("There is no such quest.");
            return;
        }
        Integer have = role.quests.get(id);
        int status = have == null ? 0 : have >= quest.need ? 2 : 1;
        Wire.Writer w = out.add(118).b(0).i(quest.id).str(quest.name).s(quest.level).b(status).str(quest.text);
        w.b(0).b(1).str(quest.target).b(quest.need).b(have == null ? 0 : have).str(quest.unit);
        Replies.rewards(w, quest.money, quest.exp);
    }

    /**
     * 122 (sendChatEntry: i quest) -> 122 (handleItemAdded): b 0, ITEMREC into the quest log;
     * b 1 when it cannot be taken. 117 updates the giver's mark.
     */
    private void acceptQuest(int id, Reply out) {
        GameWorld.Quest quest = world.quests.get(id);
        if (quest == null || role.quests.containsKey(id) || role.questsDone.contains(id)) {
            out.add(122).b(1);
            return;
        }
        role.quests.put(id, 0);
        Replies.questRecord(out.add(122).b(0), quest, 0);
        questMarks(out);
    }

    private void questMarks(Reply out) {
        Wire.Writer w = out.add(117);
        List<GameWorld.Npc> givers = new ArrayList<GameWorld.Npc>();
        for (GameWorld.Npc npc : world.npcs) {
            if (npc.service == GameWorld.Npc.QUESTS) {
                givers.add(npc);
            }
        }
        w.b(givers.size());
        for (GameWorld.Npc npc : givers) {
            w.i(npc.id);
            Replies.bytes(w, marks(npc));
        }
    }

    /**
     * 123 (sendTriple: i npc, i quest, b choice) -> 123 (handleCurrentIdChange): done: b 0, i 0
     * (no follow-up quest), b 0, then 280 money and the rewards; not done: b -1.
     */
    private void submitQuest(Wire.Reader in, Reply out) throws IOException {
        in.i();
        int id = in.i();
        in.b();
        GameWorld.Quest quest = world.quests.get(id);
        Integer have = role.quests.get(id);
        if (quest == null || have == null || have < quest.need) {
            out.add(123).b(-1);
            return;
        }
        role.quests.remove(id);
        role.questsDone.add(id);
        role.money += quest.money;
        role.exp += quest.exp;
        out.add(123).b(0).i(0).b(0);
        out.add(280).l(role.money).i(quest.money);
        questMarks(out);
    }

    /**
     * 124 (sendIntValue: i, also the code of a server-menu leaf) -> 124 (readTimedItem): b 0,
     * i id, S text, REWARDS for a quest of the log; the recharge codes open the pay page (176).
     */
    private void questDetail(int id, Reply out) {
        if (id == NOTICE) {
            out.add(376).b(1).str("Market day is every Sunday, " + role.name + ".");
            return;
        }
        if (id == HELP) {
            // a child page of the menu tree: kind 2, paged text
            Replies.menuNode(out.add(365).b(1), 2, new int[] {0, 0}, new String[] {"Talk to the Elder for ",
                "news, errands and services."});
            return;
        }
        if (id == GameWorld.PAY_SMS || id == GameWorld.PAY_CARD || id == GameWorld.PAY_BANK) {
            payment(id, out);
            return;
        }
        GameWorld.Quest quest = world.quests.get(id);
        if (quest == null) {
            out.add(124).b(1);
            return;
        }
        Integer have = role.quests.get(id);
        Wire.Writer w = out.add(124).b(0).i(id).str(quest.text + " (" + (have == null ? 0 : have) + "/"
                + quest.need + ")");
        Replies.rewards(w, quest.money, quest.exp);
    }

    /** 121 (sendIntPair: i quest, i npc) drops the quest -> 121 (setModeFromServer): b 1 | b 0. */
    private void abandonQuest(Wire.Reader in, Reply out) throws IOException {
        int id = in.i();
        in.i();
        boolean had = role.quests.remove(id) != null;
        out.add(121).b(had ? 1 : 0);
        if (had) {
            // 334 (handlePlaySound) drops it from the quest log
            out.add(334).i(id);
            questMarks(out);
        }
    }

    // ================================================================ items and equipment

    /** 15 (sendUseItem: s item code) -> 15 (readItemInfo): b 1, S name, S text, b -1, s level, s 99. */
    private void itemInfo(int code, Reply out) {
        GameWorld.Item item = GameWorld.catalog(code);
        if (item.name.startsWith("Item ")) {
            out.add(15).b(0);
            return;
        }
        out.add(15).b(1).str(item.name).str("Worth " + item.price + " copper.").b(-1).s(item.level).s(99);
    }

    /**
     * 24 (sendPositionPair: b equipment slot, b bag slot) -> 24 (readInventoryChange): an item of
     * bag group 0 in that bag slot is worn (the one worn before goes to its bag slot): b slot,
     * b 0, s its code, b 1, z false, [slot 4: b 0], ENTSTATE; no item there: the worn one goes to
     * a free bag slot: b that slot, b 1, ENTSTATE; no such slot, nothing worn or a full bag: b -1.
     */
    private void equip(Wire.Reader in, Reply out) throws IOException {
        int slot = in.b();
        int bagSlot = in.b();
        GameWorld.Item item = bagSlot < 0 ? null : role.item(0, bagSlot);
        GameWorld.Item worn = equipped();
        int free = role.freeSlot(0);
        if (slot < 0 || slot > 12 || item == null && (worn == null || free < 0)) {
            out.add(24).b(-1);
            return;
        }
        Wire.Writer w;
        if (item != null) {
            w = out.add(24).b(slot).b(0).s(item.code).b(1).z(false);
            if (slot == 4) {
                w.b(0);
            }
            if (worn != null) {
                worn.equipped = false;
                worn.slot = item.slot;
            }
            item.equipped = true;
            item.slot = -1;
        } else {
            w = out.add(24).b(free).b(1);
            worn.equipped = false;
            worn.slot = free;
        }
        Replies.entityState(w, role.x, role.y, role.body(), 3);
    }

    /**
     * 38 (sendOutfitBytes: i scene, b kind, b extra, b group, b n, n x b slot): drops those items
     * of the group -> 38 (handleOutfitReply): b 1, b 0, b n, n x b slot dropped; none: b 0, S text.
     */
    private void dropItems(Wire.Reader in, Reply out) throws IOException {
        in.i();
        in.b();
        in.b();
        int group = in.b();
        int n = in.b();
        List<Integer> dropped = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            int slot = in.b();
            GameWorld.Item item = role.item(group, slot);
            if (item != null && !item.equipped) {
                role.bag.remove(item);
                dropped.add(slot);
            }
        }
        if (dropped.isEmpty()) {
            out.add(38).b(0).str("Nothing to drop there.");
            return;
        }
        Wire.Writer w = out.add(38).b(1).b(0).b(dropped.size());
        for (Integer slot : dropped) {
            w.b(slot);
        }
    }

    /**
     * 43 (sendItemActionExt / sendItemIndexed / sendItemSelect: b type | mode << 4, ...) ->
     * 43 (startScript): b 0, b 1, b 0, DLG: the description of the item the request names.
     */
    private void itemAction(Wire.Reader in, Reply out) throws IOException {
        int type = in.b() & 0x0f;
        int group = 0;
        int index = 0;
        if (type == 0 || type == 3 || type == 8) {
            group = in.b();
            index = in.b();
        } else if (type == 1 || type == 2) {
            index = in.b();
        } else if (type == 4 || type == 7 || type == 9) {
            group = in.b();
            index = in.i();
        } else if (type == 5 || type == 6) {
            index = in.i();
        }
        GameWorld.Item item = role.item(group, index);
        if (item == null) {
            item = role.itemCoded(index);
        }
        if (item == null) {
            item = world.goodsCoded(index);
        }
        String text = item == null ? "An unknown item." : item.name + "\nWorth " + item.price
                + " copper. You have " + item.count + ".";
        Wire.Writer w = out.add(43).b(0).b(1).b(0);
        w.str(text).b(0).i(-1).b(0).i(item == null ? 0 : item.price);
    }

    /**
     * 79 (sendBytesWithKey: b group, b n, n x b slot): puts those bag items in at the merchant ->
     * 79 (handleItemAdd): b 1, b n, n x (b place, NODE full), the place in the merchant's list
     * (73: the goods, then what the role put in); none: b 0, S text.
     */
    private void takeItems(Wire.Reader in, Reply out) throws IOException {
        int group = in.b();
        int n = in.b();
        List<GameWorld.Item> items = new ArrayList<GameWorld.Item>();
        for (int i = 0; i < n; i++) {
            GameWorld.Item item = role.item(group, in.b());
            if (item != null && !item.equipped && world.goods.size() + role.stored.size() + items.size() < SHOP_PLACES) {
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            out.add(79).b(0).str("Nothing to put in there.");
            return;
        }
        Wire.Writer w = out.add(79).b(1).b(items.size());
        for (GameWorld.Item item : items) {
            role.bag.remove(item);
            role.stored.add(item);
            item.slot = world.goods.size() + role.stored.size() - 1;
            w.b(item.slot);
            Replies.node(w, item, true);
        }
    }

    /**
     * 80 (sendBytes: b n, n x b place in the merchant's list): takes back what the role put in ->
     * 80 (handleItemRemove) b 1 and 30 each item into the bag; none of the role's: b 0, S text.
     */
    private void dropItem(Wire.Reader in, Reply out) throws IOException {
        int n = in.b();
        List<GameWorld.Item> items = new ArrayList<GameWorld.Item>();
        for (int i = 0; i < n; i++) {
            int index = in.b() - world.goods.size();
            if (index >= 0 && index < role.stored.size()) {
                items.add(role.stored.get(index));
            }
        }
        for (GameWorld.Item item : items) {
            if (role.freeSlot(item.group) < 0) {
                out.add(80).b(0).str("Your bag is full.");
                return;
            }
        }
        if (items.isEmpty()) {
            out.add(80).b(0).str("You put nothing in there.");
            return;
        }
        out.add(80).b(1);
        for (GameWorld.Item item : items) {
            role.stored.remove(item);
            item.slot = role.freeSlot(item.group);
            role.bag.add(item);
            intoBag(item, out);
        }
    }

    /**
     * 263 (sendPlacement: b group, b mode, b from, b to): moves an item of group 0 (the reader
     * takes equipment only) to an empty slot (mode 1) or swaps it with the one there (mode 0) ->
     * 263 (applyDialog): b 1, b n, n x (b slot, NODE full) of the slots now filled; else b 0.
     */
    private void mergeItems(Wire.Reader in, Reply out) throws IOException {
        int group = in.b();
        int mode = in.b();
        int from = in.b();
        int to = in.b();
        GameWorld.Item item = role.item(group, from);
        GameWorld.Item there = role.item(group, to);
        if (group != 0 || item == null || to < 0 || to >= 24 || (there == null) != (mode == 1)) {
            out.add(263).b(0);
            return;
        }
        item.slot = to;
        if (there != null) {
            there.slot = from;
        }
        Wire.Writer w = out.add(263).b(1).b(there == null ? 1 : 2).b(item.slot);
        Replies.node(w, item, true);
        if (there != null) {
            Replies.node(w.b(there.slot), there, true);
        }
    }

    /**
     * 249 (sendReady; also sent when the team forms or changes, and at world entry in a team) ->
     * 249 (readItemIdNames): b 1, b n, n x (s id, S name): the team's members, none out of one.
     * The client keeps them in itemList, which a team line needs (InfoScreen, 490). The reply
     * leaves the client waiting (MODE_WAIT), which holds its queued lines back: 40 ends the wait.
     */
    private void roster(Reply out) {
        List<GameWorld.Role> members = team();
        Wire.Writer w = out.add(249).b(1).b(members.size());
        for (GameWorld.Role r : members) {
            w.s(r.id).str(r.name);
        }
        out.add(40).b(1);
    }

    /** The roster (249) to each of these members online: this player's in out. */
    private void sendRosters(List<GameWorld.Role> members, Reply out) {
        for (GameWorld.Role r : members) {
            GamePlayer other = server.player(r.id);
            if (other == this) {
                roster(out);
            } else if (other != null) {
                Reply there = new Reply();
                other.roster(there);
                other.session.send(there);
            }
        }
    }

    /**
     * 247 (sendIndexedValue: b kind, i value) -> 247 (loadEntries): S title, b n (not 1),
     * n x (b slot, i code, S name, s count, s level) of that bag group.
     */
    private void entries(Wire.Reader in, Reply out) throws IOException {
        int group = in.b();
        in.i();
        List<GameWorld.Item> items = new ArrayList<GameWorld.Item>();
        for (GameWorld.Item item : role.bag) {
            if (item.group == group) {
                items.add(item);
            }
        }
        if (items.size() == 1) {
            GameWorld.Item item = items.get(0);
            out.add(247).str(item.name).b(1).l(0).str(item.count + " x " + item.name + ", worth "
                    + item.price + " copper.");
            return;
        }
        Wire.Writer w = out.add(247).str(role.name + "'s bag").b(items.size());
        for (GameWorld.Item item : items) {
            w.b(item.slot).i(item.code).str(item.name).s(item.count).s(item.level);
        }
    }

    /**
     * 264 (sendIntCode: i code) -> 264 (handleBatchReply): b 1, S name, S subtitle, b, i, s, s,
     * S text, b 0 rows, b 0 for the item of that code.
     */
    private void batch(int code, Reply out) {
        GameWorld.Item item = GameWorld.catalog(code);
        out.add(264).b(1).str(item.name).str("").b(item.group).i(item.price).s(code).s(0)
                .str("Worth " + item.price + " copper.").b(0).b(0);
    }

    /**
     * 287 (sendShort: s key) -> 287 (handleResponse, TABLE): s key, S, s n, n x b, n rows (S id,
     * b column, u16 cost, s level needed, b); key 14 lists the guild's buildings (its tech tree;
     * the client takes no empty one: without a guild only 40 comes), other keys nothing; and 40.
     */
    private void table(int key, Reply out) {
        if (key == 14 && role.guild == null) {
            out.add(40).b(1);
            return;
        }
        List<GameWorld.Guild.Building> rows = key == 14 ? role.guild.buildings
                : new ArrayList<GameWorld.Guild.Building>();
        Wire.Writer w = out.add(287).s(key).str("").s(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            w.b(0);
        }
        for (int i = 0; i < rows.size(); i++) {
            GameWorld.Guild.Building row = rows.get(i);
            w.str(String.valueOf(row.id)).b(i).s(row.level * 50).s(row.level * 5).b(0);
        }
        out.add(40).b(1);
    }

    /**
     * 147 (sendTargetAction: b kind, b index, b option) -> 147 (handleSelectionResult): b 0,
     * b 0 stacks, l money, b bonus, z false.
     */
    private void enhance(Wire.Reader in, Reply out) throws IOException {
        in.b();
        in.b();
        int option = in.b();
        out.add(147).b(0).b(0).l(role.money).b(option + 1).z(false);
    }

    // ================================================================ treasures (fabao)

    /** 163 (sendActionInt: b flag, i) -> 163 (readSlotDefs): SLOTDEFS of the role's treasures. */
    private void treasures(Reply out) {
        Wire.Writer w = out.add(163).b(role.treasures.size());
        for (int i = 0; i < role.treasures.size(); i++) {
            w.b(i);
            Replies.slotRecord(w, role.treasures.get(i));
        }
    }

    /** 167 (sendEmptyRequest) -> 167 (beginSection): SLOTTABLE (b 4 columns, b n, rows) and SLOTDEFS. */
    private void treasureTable(Reply out) {
        Wire.Writer w = out.add(167).b(4).b(role.treasures.size());
        for (int i = 0; i < role.treasures.size(); i++) {
            w.b(i);
            Replies.slotRecord(w, role.treasures.get(i));
        }
        w.b(0);
    }

    /** 168 (sendBytePair2: b slot, b slot) -> 168 (swapSlots): b 1, b slot, b slot, b column. */
    private void swapTreasure(Wire.Reader in, Reply out) throws IOException {
        int a = in.b();
        int b = in.b();
        out.add(168).b(1).b(a).b(b).b(0);
    }

    /**
     * 173 / 274 (sendClearRequest / sendEmptyAction) -> 173 / 274 (readMethodTable 0/1): b 2,
     * S label, b 0, i action, b 1 sub-item (S label, i action); S label, b -1 (a leaf), i 3, b 0.
     */
    private void methodTable(Reply out, int op) {
        out.add(op).b(2).str("Treasure").b(0).i(1).b(1).str(role.treasures.isEmpty() ? "none"
                : role.treasures.get(0).name).i(2).str("Roles by level").b(-1).i(3).b(0);
    }

    /**
     * 174 (sendIntByteRequest: i count, b) -> 174 (fetchPanelSet): i count, b -1, b 0 (the client
     * reads the list only while its frame counter is below this byte), nothing more.
     */
    private void panelSet(Wire.Reader in, Reply out) throws IOException {
        out.add(174).i(in.i()).b(-1).b(0);
    }

    // ================================================================ shop

    /** Places in the merchant's list (73). */
    private static final int SHOP_PLACES = 24;

    /**
     * 73 (sendEndTurn: i npc) -> 73 (handleItemSetup): b 24, b n, n x (b place, NODE full): the
     * goods, then what the role put in (79).
     */
    private void shopList(int npcId, Reply out) {
        GameWorld.Npc npc = world.npc(npcId);
        Wire.Writer w = out.add(73).b(SHOP_PLACES);
        if (npc == null || npc.service != GameWorld.Npc.SHOP) {
            w.b(0);
            return;
        }
        w.b(world.goods.size() + role.stored.size());
        for (int i = 0; i < world.goods.size(); i++) {
            GameWorld.Item item = world.goods.get(i);
            item.slot = i;
            w.b(i);
            Replies.node(w, item, true);
        }
        for (GameWorld.Item item : role.stored) {
            w.b(item.slot);
            Replies.node(w, item, true);
        }
    }

    /**
     * 75 (sendQuad2: i npc, b face, b list, b): one list of the goods -> 75 (handleObjectList):
     * b 0, b 0, u8 n, n x NODE of the goods of its bag group (list 8: 0, 10: 1, 11: 2, 12: 4).
     */
    private void shopCategory(Wire.Reader in, Reply out) throws IOException {
        in.i();
        in.b();
        int list = in.b();
        in.b();
        int group = list == 8 ? 0 : list == 10 ? 1 : list == 11 ? 2 : list == 12 ? 4 : -1;
        List<GameWorld.Item> items = new ArrayList<GameWorld.Item>();
        for (GameWorld.Item item : world.goods) {
            if (item.group == group) {
                items.add(item);
            }
        }
        Wire.Writer w = out.add(75).b(0).b(0).b(items.size());
        for (GameWorld.Item item : items) {
            Replies.node(w, item, false);
        }
    }

    /**
     * 74 (sendSpawnRequest: i npc, b face, b combo, b kind, i goods index, [combo 1: s count]) ->
     * 74 (handleValueMessage): b 1, b 0, l money left, b 1 bag change (b 0, b slot, NODE full);
     * not enough money: b 1, b -1 (the client's text); a full bag: b 1, b -3.
     */
    private void buy(Wire.Reader in, Reply out) throws IOException {
        in.i();
        in.b();
        int combo = in.b();
        in.b();
        int index = in.i();
        int count = combo == 1 ? Math.max(1, in.s()) : 1;
        GameWorld.Item goods = index >= 0 && index < world.goods.size() ? world.goods.get(index)
                : null;
        if (goods == null) {
            goods = world.goodsCoded(index);
        }
        if (goods == null) {
            out.add(74).b(1).b(-3);
            return;
        }
        long cost = (long) goods.price * count;
        if (cost > role.money) {
            out.add(74).b(1).b(-1);
            return;
        }
        GameWorld.Item bought = role.add(goods.code, count);
        if (bought == null) {
            out.add(74).b(1).b(-3);
            return;
        }
        role.money -= cost;
        role.lastBought = goods.code;
        Wire.Writer w = out.add(74).b(1).b(0).l(role.money).b(1).b(0).b(bought.slot);
        Replies.node(w, bought, true);
    }

    /**
     * 76 (sendDataBlock: b combo, b group, b n, n x b slot): sell -> 76 (handleTimeMessage): b 1,
     * b 1, l money, b n, n x b slot sold; nothing sold: b 0, S text.
     */
    private void sell(Wire.Reader in, Reply out) throws IOException {
        in.b();
        int group = in.b();
        int n = in.b();
        List<Integer> sold = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            int slot = in.b();
            GameWorld.Item item = role.item(group, slot);
            if (item != null && !item.equipped) {
                role.money += (long) item.price / 2 * item.count;
                role.bag.remove(item);
                sold.add(slot);
            }
        }
        if (sold.isEmpty()) {
            out.add(76).b(0).str("Nothing to sell there.");
            return;
        }
        Wire.Writer w = out.add(76).b(1).b(1).l(role.money).b(sold.size());
        for (Integer slot : sold) {
            w.b(slot);
        }
    }

    /** 78 (sendCancel2: i npc): repair for 5 -> 78 (handleCounterMessage): b 0, b 0, l money left, ENTSTATE. */
    private void repair(Reply out) {
        role.money = Math.max(0, role.money - 5);
        Replies.entityState(out.add(78).b(0).b(0).l(role.money), role.x, role.y, role.body(), 3);
    }

    /**
     * 77 (sendCount: i count): buys the goods last bought count times more -> 280 the money, 30
     * a new item into the bag, 77 (readResult2): b 1, b n stack changes (b group, b slot, b new
     * count), b 0, i money, S text; nothing bought before, or not enough money: b 0, S text.
     */
    private void buyAgain(int count, Reply out) {
        GameWorld.Item goods = world.goodsCoded(role.lastBought);
        if (goods == null || count <= 0 || (long) goods.price * count > role.money) {
            out.add(77).b(0).str(goods == null ? "You bought nothing here yet." : "You cannot afford that.");
            return;
        }
        boolean stacked = goods.group != 0 && role.itemCoded(goods.code) != null;
        GameWorld.Item bought = role.add(goods.code, count);
        if (bought == null) {
            out.add(77).b(0).str("Your bag is full.");
            return;
        }
        role.money -= (long) goods.price * count;
        out.add(280).l(role.money).i(-goods.price * count);
        if (!stacked) {
            intoBag(bought, out);
        }
        Wire.Writer w = out.add(77).b(1);
        if (stacked) {
            w.b(1).b(bought.group).b(bought.slot).b(bought.count);
        } else {
            w.b(0);
        }
        w.b(0).i((int) role.money).str("You bought " + count + " more " + goods.name + ".");
    }

    /**
     * 82-94 (NPC services, i npc [, b]) -> the same opcode, b 1 and its text or numbers
     * (readPanel, readChoice, readPrompt2, readMenu, readBookmark, readHotspot, readNote,
     * readStatus4, readFlagOff, readStats, readFlagOn).
     */
    private void npcService(int op, int value, Reply out) {
        String name = role.name;
        switch (op) {
            case 82:
                out.add(82).b(1).i(0).b(role.level).b(1).i(240).i(320).i(0).b(10).b(2).b(1).b(5);
                break;
            case 91:
                out.add(91).b(1).b(role.level).b(1).i(100).i(200);
                break;
            case 93:
                out.add(93).b(1).i(role.hp).i(role.maxHp).i(role.mp).i(role.maxMp).b(role.level)
                        .i(role.exp).b(role.level).i((int) role.money);
                break;
            default:
                out.add(op).b(1).str("Service " + op + " for " + name + " (" + value + ").");
                break;
        }
    }

    /** 209 (sendBuyRequest) -> 209 (receiveItemList): s n, n x (i id, b type, S name, S text, s price, s stock). */
    private void mallList(Reply out) {
        Wire.Writer w = out.add(209).s(world.goods.size());
        for (GameWorld.Item item : world.goods) {
            w.i(item.code).b(item.group).str(item.name).str("Worth " + item.price + " copper.")
                    .s(item.price).s(99);
        }
    }

    /** 210 (sendUseRequest: i id) -> 210 (receiveLogin): b 1, S name, S text | b 0, S text. */
    private void mallItem(int id, Reply out) {
        GameWorld.Item item = world.goodsCoded(id);
        if (item != null) {
            out.add(210).b(1).str(item.name).str("Worth " + item.price + " copper.");
            return;
        }
        out.add(210).b(0).str("There is no item " + id + ".");
    }

    /**
     * 213 (sendIdList: b n, n x i goods id): buys those goods of the mall -> 280 the money, 30
     * each into the bag, 213 (readInSession) b 0, S "", 95 the text.
     */
    private void mallBuy(Wire.Reader in, Reply out) throws IOException {
        int n = in.b();
        List<String> bought = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            GameWorld.Item goods = world.goodsCoded(in.i());
            if (goods != null && goods.price <= role.money) {
                GameWorld.Item item = role.add(goods.code, 1);
                if (item != null) {
                    role.money -= goods.price;
                    out.add(280).l(role.money).i(-goods.price);
                    intoBag(item, out);
                    bought.add(goods.name);
                }
            }
        }
        out.add(213).b(0).str("");
        out.add(95).str(bought.isEmpty() ? "Nothing bought." : "You bought " + String.join(", ", bought) + ".");
    }

    /** 318 (sendPurchase: i, the answer to a 318 question): -> 95 (readMessage2) text. */
    private void buyConfirmed(int value, Reply out) {
        GameWorld.Item goods = world.goodsCoded(value);
        if (goods == null) {
            out.add(95).str("Confirmed (" + value + ").");
            return;
        }
        if (goods.price > role.money) {
            out.add(95).str("You cannot afford the " + goods.name + ".");
            return;
        }
        GameWorld.Item bought = role.add(goods.code, 1);
        if (bought == null) {
            out.add(95).str("Your bag is full.");
            return;
        }
        role.money -= goods.price;
        out.add(280).l(role.money).i(-goods.price);
        intoBag(bought, out);
        out.add(95).str("You bought the " + goods.name + " for " + goods.price + " copper.");
    }

    // ================================================================ scripted pages (job 29-31)

    /** The answer opcodes the scripted pages name (each page's own push opcode). */
    private static final int LIST = 304, TABLE = 306, ACTIONS = 307, YES_NO = 310, PANEL = 311, FORM = 312;
    /** Lists of the scripted list menu (its itemOrder byte): the goods, the Elder's topics. */
    private static final int GOODS = 1, TOPICS = 2;
    /** Menu tree codes beside the recharge methods: the notice, the help page. */
    static final int NOTICE = 9010, HELP = 9011;

    /**
     * 85 (sendOptionByte: i npc, b slot): a function of the NPC's talk page. The Merchant's Buy
     * (slot 0) is a list menu of the goods, its Sell (slot 1) a text; the Elder's question (slot
     * 0) is a list menu of topics, each of which opens one of the scripted pages.
     */
    private void npcOption(int npcId, int slot, Reply out) {
        GameWorld.Npc npc = world.npc(npcId);
        if (npc == null || npc.monster) {
            out.add(85).b(0).str("Nobody answers.");
        } else if (npc.service == GameWorld.Npc.SHOP && slot == 0) {
            String[] names = new String[world.goods.size()];
            for (int i = 0; i < names.length; i++) {
                GameWorld.Item item = world.goods.get(i);
                names[i] = item.name + " " + item.price;
            }
            listMenu(out, "Merchant: What will you buy?", names, GOODS);
        } else if (npc.service == GameWorld.Npc.SHOP) {
            out.add(85).b(0).str("Merchant: I buy nothing today.");
        } else {
            listMenu(out, "Elder: What would you like to know?", new String[] {"Village news",
                "A word of advice", "A rest", "The register", "Errands", "Services"}, TOPICS);
        }
    }

    /**
     * 304 LISTMENU (readSprite): b idle, S text, b n items, b mask (left: close and answer, right:
     * close), S left, S right, s answer opcode, BYTEARRAY order (the list), i 0 (until answered).
     */
    private void listMenu(Reply out, String text, String[] items, int list) {
        Wire.Writer w = out.add(304).b(1).str(text).b(items.length);
        for (String item : items) {
            w.str(item);
        }
        w.b(0x34).str("OK").str("Back").s(LIST).b(1).b(list).i(0);
    }

    /** The answer to a scripted page (the fields each page sends) and the next page or text. */
    private void scriptAnswer(int op, Wire.Reader in, Reply out) throws IOException {
        boolean yes = in.b() != 0;
        switch (op) {
            case LIST: {
                int row = in.b();
                in.b();
                int list = in.b();
                if (!yes) {
                    return;
                }
                if (list == GOODS && row >= 0 && row < world.goods.size()) {
                    GameWorld.Item item = world.goods.get(row);
                    // 318: the purchase to confirm; its value comes back with the yes.
                    out.add(318).str("Buy the " + item.name + " for " + item.price + " copper?").l(item.code);
                } else if (list == TOPICS) {
                    topic(row, out);
                }
                break;
            }
            case TABLE: {
                int record = in.i();
                out.add(95).str(yes ? "The Elder tells you more about " + NEWS[record][0] + "." : "Another time.");
                break;
            }
            case ACTIONS: {
                int action = in.i();
                role.money += 5;
                out.add(280).l(role.money).i(5);
                out.add(95).str("Errand " + action + " done: 5 copper.");
                break;
            }
            case YES_NO:
                if (yes && role.money >= 10) {
                    role.money -= 10;
                    role.hp = role.maxHp;
                    role.mp = role.maxMp;
                    out.add(280).l(role.money).i(-10);
                    ownHp(out);
                    out.add(95).str("You rest and feel well.");
                } else {
                    out.add(95).str(yes ? "You cannot pay for the rest." : "Maybe later.");
                }
                break;
            case FORM: {
                String name = "";
                int home = 0;
                int n = in.b();
                for (int i = 0; i < n; i++) {
                    int type = in.b();
                    in.i();
                    if (type == 2) {
                        home = in.i();
                    } else if (type == 3) {
                        name = in.str();
                    } else {
                        for (int k = in.i(); k > 0; k--) {
                            in.i();
                        }
                    }
                }
                out.add(95).str(yes ? name + " of the " + (home == 0 ? "village" : "town") + " is in the register."
                        : "The register stays closed.");
                break;
            }
            default:
                break;
        }
    }

    private static final String[][] NEWS = {{"the market", "Open every day"}, {"the fields", "Slimes seen"},
        {"the hall", "Battle on Saturday"}};

    /**
     * One of the Elder's topics: 0 a table (306, commList2: place, news; fire asks for more),
     * 1 a panel (311), 2 a yes/no prompt (310), 3 a form (312), 4 a two-level action menu (307),
     * 5 the service menu tree (365).
     */
    private void topic(int row, Reply out) {
        switch (row) {
            case 0: {
                // DIALOGSCREEN: S title, b columns, titles, i, i, z paging, b page, b pages, S ok,
                // S cancel, s answer opcode, b rows, rows (texts, i record, b flags, i, S, b 0),
                // z images; BYTEARRAY; i duration.
                Wire.Writer w = out.add(306).b(1).str("Village news").b(2).str("Place").str("News")
                        .i(0).i(0).b(0).b(0).b(0).str("More").str("Back").s(TABLE).b(NEWS.length);
                for (int i = 0; i < NEWS.length; i++) {
                    w.str(NEWS[i][0]).str(NEWS[i][1]).i(i).b(0x34).i(i).str("").b(0);
                }
                w.b(0).b(0).i(0);
                break;
            }
            case 1:
                // title, type 0, text, colour, buttons (left closes), left, right, opcode, data, time
                out.add(311).b(1).str("A word of advice").b(0)
                        .str("Slimes gather south of the village. Take potions along.").i(0xffffff)
                        .b(0x10).str("OK").str("").s(PANEL).b(0).i(0);
                break;
            case 2:
                out.add(310).b(1).str("Rest here for 10 copper?").b(0x3c).str("Yes").str("No")
                        .s(YES_NO).b(0).i(0);
                break;
            case 3: {
                // OPTIONFORM: s form opcode, b flags (0x0C: both answer), S ok, S cancel, b items, BYTEARRAY
                Wire.Writer w = out.add(312).b(1).str("The register").s(FORM).b(0x0C).str("Sign")
                        .str("Back").b(3);
                w.b(0).str("Write your name in the village register.");
                w.b(3).i(1).str("Name").i(0).str(role.name).b(12);
                w.b(2).i(2).str("Home").b(2).str("Village").str("Town");
                w.b(0).i(0);
                break;
            }
            case 4: {
                // readMethodTable(3): z idle, s answer opcode, b n, n x (S label, b flags, i action,
                // b kind (-1 leaf), b m, m x (S, i action, b flags)), BYTEARRAY, i duration
                Wire.Writer w = out.add(307).b(1).s(ACTIONS).b(2);
                w.str("Fetch water").b(0x20).i(0).b(0).b(2).str("From the well").i(11).b(0x14)
                        .str("From the river").i(12).b(0x14);
                w.str("Sweep the hall").b(0x34).i(13).b(-1).b(0);
                w.b(0).i(0);
                break;
            }
            default: {
                Wire.Writer w = out.add(365).b(1);
                Replies.menuNode(w, 0, new int[] {GameWorld.PAY_SMS, GameWorld.PAY_CARD, GameWorld.PAY_BANK,
                    NOTICE, HELP}, new String[] {"Recharge by SMS", "Recharge by card", "Recharge by bank",
                    "Notice board", "Help"});
                break;
            }
        }
    }

    // ================================================================ trade, exit

    /**
     * 375 (sendTrade: i target, b kind): kind 0 asks the target (374 handleInvite to the target,
     * 375 b 0 S text to the asker); kind 1 accepts (375 b 1, b code to both: the trade screen);
     * other kinds cancel (375 b 2 to both). No one there: 375 b 0, S text.
     */
    private void trade(Wire.Reader in, Reply out) throws IOException {
        int target = in.i();
        int kind = in.b();
        GamePlayer other = server.player(target);
        if (other == null || other == this) {
            out.add(375).b(0).str("That player is not here.");
            return;
        }
        Reply there = new Reply();
        if (kind == 0) {
            there.add(374).b(0).str(role.name);
            out.add(375).b(0).str("Trade request sent to " + other.role.name + ".");
        } else if (kind == 1) {
            int code = nextTradeCode++;
            out.add(375, there).b(1).b(code);
        } else {
            out.add(375, there).b(2);
        }
        other.session.send(there);
    }

    /** 217 (sendTradeOffer: z, i) -> 217 (readMapInfo): S default URL, S website; the client closes. */
    private void exitGame(Reply out) {
        String url = "http://" + world.accounts.loginHost() + "/";
        out.add(217).str(url).str(url);
    }

    // ================================================================ friends, team

    /** 46 / 51 (a page of the friend list, b, b) -> readItemInfos / readItemList: b n, b 1, n x (i id, S name, b level). */
    private void friends(Reply out, int op) {
        List<GameWorld.Role> list = friendRoles(role.friends);
        Wire.Writer w = out.add(op).b(list.size()).b(1);
        for (GameWorld.Role r : list) {
            w.i(r.id).str(r.name).b(r.level);
        }
    }

    /** 49 (sendFlagPair: b list, b page) -> 49 (readList): b list, b n, b 1, n x (i, S, b job, b faction, b level). */
    private void friendList(Wire.Reader in, Reply out) throws IOException {
        int list = in.b();
        in.b();
        List<GameWorld.Role> roles = friendRoles(list == 1 ? role.blocked : role.friends);
        Wire.Writer w = out.add(49).b(list).b(roles.size()).b(1);
        for (GameWorld.Role r : roles) {
            w.i(r.id).str(r.name).b(r.job).b(r.faction).b(r.level);
        }
    }

    private List<GameWorld.Role> friendRoles(List<String> names) {
        List<GameWorld.Role> list = new ArrayList<GameWorld.Role>();
        for (String name : names) {
            GameWorld.Role r = world.roleNamed(name);
            if (r != null) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * 48 / 50 (sendToggleText / sendLevelText: b 0 friends | 1 blocked, S name) -> 48 (readResult):
     * b 0, b list, i id, S name, b job, b faction, b level; 50 (readTradeResult): b 0, b list,
     * i id, S name, [list 0: b level]; no such role: b -1.
     */
    private void addFriend(Wire.Reader in, Reply out, int op) throws IOException {
        int list = in.b();
        String name = in.str();
        GameWorld.Role other = world.roleNamed(name);
        if (other == null || other == role) {
            out.add(op).b(-1);
            return;
        }
        List<String> names = list == 1 ? role.blocked : role.friends;
        if (!names.contains(name)) {
            names.add(name);
        }
        Wire.Writer w = out.add(op).b(0).b(list).i(other.id).str(other.name);
        if (op == 48) {
            w.b(other.job).b(other.faction).b(other.level);
        } else if (list == 0) {
            w.b(other.level);
        }
    }

    /**
     * 54 (sendNamedEntry: i id) -> 54 (readServerInfo): the player's card (faction, job, level,
     * name, fame, place in the guild (0 the founder, 2 a member, 5 none) and the guild, title,
     * place, the attack from the plain swing's to the fire strike's); no such player: b 0.
     */
    private void playerInfo(int id, Reply out) {
        GameWorld.Role other = world.role(id);
        if (other == null) {
            out.add(54).b(0);
            return;
        }
        GameWorld.Guild guild = other.guild;
        Wire.Writer w = out.add(54).b(1).s(other.level).b(other.faction).b(other.job).s(other.level)
                .str(other.name).s(0).b(guild == null ? 5 : guild.founder.equals(other.name) ? 0 : 2)
                .str(guild == null ? "" : guild.name).str(other.title).str("").str("Stand-in village")
                .i(6 + other.level * 2).i(12 + other.level * 3);
        for (int slot = 0; slot < 14; slot++) {
            w.b(0);
        }
        w.b(0).b(0).str(other.profile).str("").str("").i(0).str(other.title);
    }

    /**
     * 57 (sendIntSubmit: i id): team invite -> 57 (readTextNotice) S name to the inviter, 66
     * (readMessageLine) b 1, S name, i inviter id to the invitee; 40 ends the wait.
     */
    private void teamInvite(int id, Reply out) {
        GamePlayer other = server.player(id);
        if (other == null || other == this) {
            out.add(66).b(0).str("That player is not here.");
            out.add(40).b(1);
            return;
        }
        out.add(57).str(other.role.name);
        out.add(40).b(1);
        Reply there = new Reply();
        there.add(66).b(1).str(role.name).i(role.id);
        other.session.send(there);
    }

    /**
     * 63 (sendOptionRequest: b accept, i inviter) -> to every member, 63 (readPlayerList): z false,
     * b n, the members (i id, i hp, i max, i mp, i max, s level, s -1, b 0, b job, b gender, S name).
     */
    private void teamAnswer(Wire.Reader in, Reply out) throws IOException {
        boolean accept = in.b() == 1;
        int leader = in.i();
        if (!accept) {
            out.add(95).str("Invitation declined.");
            return;
        }
        teamJoin(leader, out);
    }

    /** 331 (requestJoin: i target): joins the target's team -> 63 and the roster (249) to every member. */
    private void teamJoin(int target, Reply out) {
        GameWorld.Role lead = world.role(target);
        if (lead == null || lead == role) {
            out.add(95).str("There is no team to join.");
            return;
        }
        if (lead.teamLeader == 0) {
            lead.teamLeader = lead.id;
        }
        role.teamLeader = lead.teamLeader;
        teamList(out);
        sendTeamToOthers();
        sendRosters(team(), out);
    }

    private List<GameWorld.Role> team() {
        List<GameWorld.Role> members = new ArrayList<GameWorld.Role>();
        if (role.teamLeader != 0) {
            for (GameWorld.Role r : world.allRoles()) {
                if (r.teamLeader == role.teamLeader) {
                    members.add(r);
                }
            }
        }
        return members;
    }

    private void teamList(Reply out) {
        List<GameWorld.Role> members = team();
        Wire.Writer w = out.add(63).z(false).b(members.size());
        for (GameWorld.Role r : members) {
            w.i(r.id).i(r.hp).i(r.maxHp).i(r.mp).i(r.maxMp).s(r.level).s(-1).b(0).b(r.job).b(r.gender)
                    .str(r.name);
        }
    }

    private void sendTeamToOthers() {
        Reply there = new Reply();
        teamList(there);
        sendToOthers(team(), there);
    }

    /** Sends the messages to the members given, but this player, who are online. */
    private void sendToOthers(List<GameWorld.Role> members, Reply message) {
        for (GameWorld.Role r : members) {
            GamePlayer other = server.player(r.id);
            if (other != null && other != this) {
                other.session.send(message);
            }
        }
    }

    /**
     * 59 (sendByteIntSubmit: b kind, i id): removes a member -> 59 (readRemove): b kind, i id, to
     * every member; then each the roster (249), the one taken out an empty one.
     */
    private void teamRemove(Wire.Reader in, Reply out) throws IOException {
        int kind = in.b();
        int id = in.i();
        List<GameWorld.Role> members = team();
        GameWorld.Role gone = world.role(id);
        Reply there = new Reply();
        out.add(59, there).b(kind).i(id);
        sendToOthers(members, there);
        if (gone != null) {
            gone.teamLeader = 0;
        }
        sendRosters(members, out);
    }

    /**
     * 60 (sendLeave): leaves the team -> 60 (clearAll); the others get 59 (readRemove) b 1, i id;
     * then each the roster (249), the one who left an empty one.
     */
    private void teamLeave(Reply out) {
        Reply there = new Reply();
        there.add(59).b(1).i(role.id);
        List<GameWorld.Role> members = team();
        sendToOthers(members, there);
        role.teamLeader = 0;
        out.add(60);
        sendRosters(members, out);
    }

    private String detailOf(int id) {
        GameWorld.Role other = world.role(id);
        return other == null ? "There is no one with the id " + id + "."
                : other.name + ", level " + other.level + ", " + other.title + ".";
    }

    /**
     * 160 (createEntry, queued: b mode, b kind, then mode 1: S addressee, i, S line; modes 2-5:
     * S line; mode 6: S line, b target kind, i target id): a chat line, no answer of its own. It
     * goes as 58 (parseMessage) of type mode to its hearers, each of whom keeps it, and back to
     * the writer: mode 1 the named player (offline or unknown: 95 with a text), 2 the team, 3 the
     * guild, 4-6 (world, area, shout) everyone online.
     */
    private void namedRequest(Wire.Reader in, Reply out) throws IOException {
        int mode = in.b();
        in.b();
        List<GameWorld.Role> hearers = new ArrayList<GameWorld.Role>();
        String text;
        if (mode == 1) {
            String name = in.str();
            in.i();
            text = in.str();
            GameWorld.Role other = world.roleNamed(name);
            if (other == null || server.player(other.id) == null) {
                out.add(95).str(name + " is not online.");
                return;
            }
            hearers.add(other);
        } else {
            text = in.str();
            if (mode == 2) {
                hearers.addAll(team());
            } else if (mode == 3 && role.guild != null) {
                hearers.addAll(role.guild.members);
            } else if (mode != 3) {
                for (GamePlayer player : server.players(null)) {
                    if (player.role != null) {
                        hearers.add(player.role);
                    }
                }
            }
        }
        Reply message = new Reply();
        Replies.chat(out.add(58, message), mode, role.id, role.name, text);
        for (GameWorld.Role r : hearers) {
            r.heard.add(role.name + ": " + text);
        }
        sendToOthers(hearers, message);
    }

    /**
     * 128 (sendValue: s skill code) raises a skill of bag group 2 -> 128 (readSkillUse): b 0,
     * b its slot, s new level, s cooldown; an unknown skill: b 1.
     */
    private void skillLevel(int code, Reply out) {
        GameWorld.Item skill = role.itemCoded(code);
        if (skill == null || skill.group != 2) {
            out.add(128).b(1);
            return;
        }
        skill.level++;
        out.add(128).b(0).b(skill.slot).s(skill.level).s(30);
    }

    /**
     * 270 (sendMode: b kind, b, [b]) -> 270 (readArrays) b 0, and for kind 0 nothing more (the
     * client's own text), else S text.
     */
    private void train(Wire.Reader in, Reply out) throws IOException {
        int kind = in.b();
        Wire.Writer w = out.add(270).b(0);
        if (kind != 0) {
            w.str("Nothing to train.");
        }
    }

    // ================================================================ trade

    /** A trade of two players: what each side puts up (items and gold) and whether it confirmed. */
    static final class Trade {
        final GamePlayer[] sides;
        final List<List<Offer>> offers = new ArrayList<List<Offer>>();
        final long[] gold = new long[2];
        final boolean[] confirmed = new boolean[2];

        Trade(GamePlayer asker, GamePlayer asked) {
            sides = new GamePlayer[] {asker, asked};
            offers.add(new ArrayList<Offer>());
            offers.add(new ArrayList<Offer>());
        }

        int side(GamePlayer player) {
            return sides[0] == player ? 0 : 1;
        }
    }

    /** An item put up: how many of it. */
    static final class Offer {
        final GameWorld.Item item;
        final int count;

        Offer(GameWorld.Item item, int count) {
            this.item = item;
            this.count = count;
        }
    }

    private GamePlayer partner() {
        return trade.sides[1 - trade.side(this)];
    }

    /**
     * 201 (sendRename: S name) asks the player of that name to trade -> to that player 68
     * (readTitle): i the asker, S its name, s its body; no such player free to trade: 201
     * (beginScript) b 0, S text.
     */
    private void tradeAsk(String name, Reply out) {
        GameWorld.Role named = world.roleNamed(name);
        GamePlayer other = named == null ? null : server.player(named.id);
        if (other == null || other == this || trade != null || other.trade != null) {
            out.add(201).b(0).str(name + " cannot trade now.");
            return;
        }
        Reply there = new Reply();
        there.add(68).i(role.id).str(role.name).s(role.body());
        other.session.send(there);
    }

    /**
     * 202 (sendTypedValue: b answer, i asker), the answer to a trade request: yes opens the trade,
     * 201 (beginScript) b 1, s the partner's body, to both; no tells the asker (95).
     */
    private void tradeAnswer(Wire.Reader in, Reply out) throws IOException {
        boolean yes = in.b() == 1;
        GamePlayer asker = server.player(in.i());
        if (asker == null || asker == this || asker.trade != null || trade != null) {
            out.add(95).str("The trade cannot open now.");
            return;
        }
        Reply there = new Reply();
        if (yes) {
            trade = asker.trade = new Trade(asker, this);
            out.add(201).b(1).s(asker.role.body());
            there.add(201).b(1).s(role.body());
        } else {
            there.add(95).str(role.name + " declined the trade.");
        }
        asker.session.send(there);
    }

    /**
     * 203 (sendTimedAction: z item, i amount, [b group, b index, b place]) puts up amount of a bag
     * item, or amount gold -> 203 (restoreSlot) b 1, and to the partner 202 (endWait): b 1, b place,
     * NODE full of the item (its count the amount), or b 0; then i the gold put up. Neither side
     * stays confirmed.
     */
    private void tradeOffer(Wire.Reader in, Reply out) throws IOException {
        boolean isItem = in.z();
        int amount = in.i();
        if (trade == null) {
            out.add(203).b(0).str("You are not trading.");
            return;
        }
        int side = trade.side(this);
        Reply there = new Reply();
        if (isItem) {
            GameWorld.Item item = role.item(in.b(), in.b());
            int place = in.b();
            if (item == null || amount <= 0 || amount > item.count) {
                out.add(203).b(0).str("That cannot be put up.");
                return;
            }
            trade.offers.get(side).add(new Offer(item, amount));
            GameWorld.Item shown = GameWorld.catalog(item.code);
            shown.slot = item.slot;
            shown.count = amount;
            Wire.Writer w = there.add(202).b(1).b(place);
            Replies.node(w, shown, true);
            w.i((int) trade.gold[side]);
        } else {
            if (amount < 0 || amount > role.money) {
                out.add(203).b(0).str("You do not have that much gold.");
                return;
            }
            trade.gold[side] = amount;
            there.add(202).b(0).i(amount);
        }
        out.add(203).b(1);
        trade.confirmed[0] = false;
        trade.confirmed[1] = false;
        partner().session.send(there);
    }

    /**
     * 206 (sendBoolWithByte: z all, [b index]) takes back the player's item at that index of its
     * side, or all of them -> to the partner, 206 (finishStep) the same.
     */
    private void tradeTakeBack(Wire.Reader in, Reply out) throws IOException {
        boolean all = in.z();
        int index = all ? 0 : in.b();
        if (trade == null) {
            out.add(95).str("You are not trading.");
            return;
        }
        List<Offer> mine = trade.offers.get(trade.side(this));
        Reply there = new Reply();
        if (all) {
            mine.clear();
            there.add(206).z(true);
        } else if (index >= 0 && index < mine.size()) {
            mine.remove(index);
            there.add(206).z(false).b(index);
        } else {
            return;
        }
        trade.confirmed[0] = false;
        trade.confirmed[1] = false;
        partner().session.send(there);
    }

    /**
     * 205 (sendAutoToggle: z) false cancels the trade: 205 (finishBlock) b 0, S text, to both.
     * True confirms it: while the partner has not, 205 b -1, S text, and 204 (beginPause) to the
     * partner; once both have, the goods change hands, and each gets 205 b 1, l time, b n, n x
     * (S name, s count, b 0) and b n, n x (b slot, NODE full) of what it got, the bag changes
     * of what it gave (30) and its money (280).
     */
    private void tradeConfirm(boolean yes, Reply out) {
        if (trade == null) {
            out.add(205).b(-1).str("You are not trading.");
            return;
        }
        GamePlayer other = partner();
        Reply there = new Reply();
        if (!yes) {
            out.add(205, there).b(0).str("The trade was cancelled.");
            trade = other.trade = null;
        } else {
            trade.confirmed[trade.side(this)] = true;
            if (!trade.confirmed[trade.side(other)]) {
                out.add(205).b(-1).str("Waiting for " + other.role.name + " to confirm.");
                there.add(204);
            } else {
                Trade done = trade;
                trade = other.trade = null;
                exchange(done, this, other, out);
                exchange(done, other, this, there);
            }
        }
        other.session.send(there);
    }

    /** The player left: a trade it was in ends for the partner, 205 (finishBlock) b 0, S text. */
    void leaveTrade() {
        synchronized (world) {
            if (trade != null) {
                GamePlayer other = partner();
                trade = other.trade = null;
                Reply there = new Reply();
                there.add(205).b(0).str(role.name + " left the trade.");
                other.session.send(there);
            }
        }
    }

    /** The goods of the trade for one side: what it gave leaves its bag, what it got comes in. */
    private static void exchange(Trade done, GamePlayer me, GamePlayer other, Reply out) {
        GameWorld.Role role = me.role;
        List<Offer> given = done.offers.get(done.side(me));
        List<Offer> got = done.offers.get(done.side(other));
        long gold = done.gold[done.side(other)] - done.gold[done.side(me)];
        List<GameWorld.Item> received = new ArrayList<GameWorld.Item>();
        Wire.Writer w = out.add(205).b(1).l(System.currentTimeMillis()).b(got.size());
        for (Offer offer : got) {
            w.str(offer.item.name).s(offer.count).b(0);
            GameWorld.Item item = role.add(offer.item.code, offer.count);
            if (item != null) {
                received.add(item);
            }
        }
        w.b(received.size());
        for (GameWorld.Item item : received) {
            w.b(item.slot);
            Replies.node(w, item, true);
        }
        for (Offer offer : given) {
            offer.item.count -= offer.count;
            if (offer.item.count <= 0) {
                role.bag.remove(offer.item);
            }
            out.add(30).b(1).b(1).b(offer.item.group).b(offer.item.slot).b(Math.max(0, offer.item.count));
        }
        if (gold != 0) {
            role.money += gold;
            out.add(280).l(role.money).i((int) gold);
        }
    }

    // ================================================================ guild

    /** What a guild's upgrade (226) costs of its funds. */
    private static final int UPGRADE = 100;

    /** The guild requests of InventoryScreen (96-107, 225-228, 252, 254, 276, 296). */
    private void guild(int op, Wire.Reader in, Reply out) throws IOException {
        GameWorld.Guild g = role.guild;
        switch (op) {
            case 96: {
                // S guild name, S text: found (or join) the guild -> onMoveResult
                String name = in.str();
                in.str();
                GameWorld.Guild named = world.guildNamed(name);
                if (name.length() == 0) {
                    out.add(96).b(0).str("A guild needs a name.");
                    return;
                }
                if (g == null) {
                    if (named == null) {
                        g = world.createGuild(name, role);
                    } else {
                        g = named;
                        g.members.add(role);
                        role.guild = g;
                    }
                }
                out.add(96).b(1).i(g.id).str(g.name).str(g.founder).l(System.currentTimeMillis());
                return;
            }
            case 97: {
                // an invitation by name (InfoScreen modes 4 and 12): the invitee is asked with 98
                // (onReplyStatus: b 0, i guild, S question, i 0, S founder, S title), which its
                // answer (sendReply) names again -> 97 (onReplyMessage): b 1 when it went, else
                // b 0, S why not
                String name = in.str();
                GameWorld.Role invited = world.roleNamed(name);
                GamePlayer there = invited == null ? null : server.player(invited.id);
                if (g == null) {
                    out.add(97).b(0).str("You are in no guild.");
                } else if (there == null || invited.guild != null) {
                    out.add(97).b(0).str(name + " is not here or is in a guild.");
                } else {
                    Reply ask = new Reply();
                    ask.add(98).b(0).i(g.id).str(role.name + " invites you to " + g.name + ".").i(0)
                            .str(g.founder).str(role.title);
                    there.session.send(ask);
                    out.add(97).b(1);
                }
                return;
            }
            case 98: {
                int action = in.b();
                int owner = in.i();
                GameWorld.Guild joined = world.guilds.get(owner);
                if (action == 1 && joined != null && g == null) {
                    joined.members.add(role);
                    role.guild = joined;
                    g = joined;
                }
                out.add(98).b(-1).i(g == null ? 0 : g.id)
                        .str(g == null ? "No guild." : "You are in " + g.name + ".").i(0)
                        .str(g == null ? "" : g.founder).str(role.title);
                return;
            }
            case 99: {
                in.b();
                if (g == null) {
                    out.add(99).s(0);
                    return;
                }
                // the role's rank (0 the leader, 2 a member) and the last page's index
                Wire.Writer w = out.add(99).s(g.members.size()).i(g.id).str(g.name)
                        .b(g.founder.equals(role.name) ? 0 : 2).b(0);
                for (GameWorld.Role m : g.members) {
                    w.i(m.id).str(m.name).s(m.level).b(m.job).str(m.name.equals(g.founder) ? "Leader"
                            : "Member").str("Stand-in village").i(0).i(m.hp).b(0).i(0)
                            .b(server.player(m.id) != null ? 1 : 0).i(0);
                }
                return;
            }
            case 100: case 101: case 102: case 276: {
                in.i();
                if (g == null) {
                    out.add(op).b(0).str("You are in no guild.");
                    return;
                }
                if (op == 101) {
                    g.funds += 100;
                } else if (op == 100) {
                    g.funds = Math.max(0, g.funds - 100);
                }
                out.add(op).b(1);
                return;
            }
            case 103: {
                // disband: b 0 asks (the client asks the user again), b 1 disbands
                int action = in.b();
                if (g == null) {
                    out.add(103).b(0).b(action).str("You are in no guild.");
                } else if (!g.founder.equals(role.name)) {
                    out.add(103).b(0).b(action).str("Only the leader can disband the guild.");
                } else {
                    if (action == 1) {
                        for (GameWorld.Role m : g.members) {
                            m.guild = null;
                        }
                        world.guilds.remove(g.id);
                    }
                    out.add(103).b(1).b(action);
                }
                return;
            }
            case 105:
                // leaves the guild: b 1 (b 0 refuses: no guild)
                if (g != null) {
                    g.members.remove(role);
                    role.guild = null;
                    if (g.members.isEmpty()) {
                        world.guilds.remove(g.id);
                    }
                }
                out.add(105).b(g == null ? 0 : 1);
                return;
            case 106:
                if (g == null) {
                    out.add(106).b(0);
                } else {
                    Replies.records(out.add(106).b(1).s(g.level).i(g.points), g.buildings);
                }
                return;
            case 107:
                if (g == null) {
                    out.add(107).b(0).str("You are in no guild.");
                } else {
                    out.add(107).b(1).str(g.name).b(g.level).s(g.members.size()).i(g.points).i(g.funds);
                }
                return;
            case 225:
                if (g == null) {
                    out.add(225).b(0);
                } else {
                    Replies.records(out.add(225).b(1), g.buildings);
                }
                return;
            case 226: {
                // the guild's upgrade: b 0 asks what it costs (the client asks the user), b 1 pays
                int action = in.b();
                if (g == null) {
                    out.add(226).b(0).b(1).str("You are in no guild.");
                } else if (action == 0) {
                    out.add(226).b(0).b(0).str("Upgrade the guild for " + UPGRADE + " funds?");
                } else if (g.funds < UPGRADE) {
                    out.add(226).b(0).b(1).str("The guild has too few funds.");
                } else {
                    g.funds -= UPGRADE;
                    g.level++;
                    out.add(226).b(1).b(1);
                }
                return;
            }
            case 227: {
                in.i();
                int action = in.b();
                Wire.Writer w = out.add(227).b(g == null ? 0 : 1).b(action);
                if (g == null) {
                    w.str("You are in no guild.");
                }
                return;
            }
            case 228: {
                // learns the guild skill of that tech (a building's id) -> b 1, b action, l time,
                // PLAYERUPD of the role; no such tech: b 0, b action, S text
                int id = in.i();
                int action = in.b();
                in.s();
                GameWorld.Guild.Building tech = null;
                for (GameWorld.Guild.Building b : g == null ? new ArrayList<GameWorld.Guild.Building>() : g.buildings) {
                    if (b.id == id) {
                        tech = b;
                    }
                }
                if (tech == null) {
                    out.add(228).b(0).b(action).str("There is no such guild skill.");
                } else {
                    Wire.Writer w = out.add(228).b(1).b(action).l(System.currentTimeMillis());
                    Replies.playerUpdate(w, role.id, role.name, 1);
                }
                return;
            }
            case 252:
                if (g == null) {
                    out.add(252).b(0).str("You are in no guild.");
                } else {
                    Replies.records(out.add(252).b(1).str(g.name).b(g.level).s(g.members.size())
                            .i(g.points).i(g.funds).str(g.notice), g.buildings);
                }
                return;
            case 254: {
                in.i();
                String note = in.str();
                if (g != null) {
                    g.notice = note;
                }
                out.add(254).b(g == null ? 0 : 1);
                return;
            }
            case 296:
                in.i();
                if (g == null) {
                    out.add(296).b(0).str("You are in no guild.");
                } else {
                    out.add(296).b(1).b(1);
                }
                return;
            default:
                return;
        }
    }

    // ================================================================ mail

    /**
     * 336 (sendMail: b 1,5,3,1, S to, S title, S text) -> 336 (handleMail): b 1, S "Mail to X
     * sent."; the addressee, when online, gets 336 b 2, S "Mail from Y: title"; kept in memory.
     * No such role: b 0, S text.
     */
    private void mail(Wire.Reader in, Reply out) throws IOException {
        LoginServer.skipHeader(in);
        String to = in.str();
        String title = in.str();
        String text = in.str();
        GameWorld.Role addressee = world.roleNamed(to);
        if (addressee == null) {
            out.add(336).b(0).str("There is no one named " + to + ".");
            return;
        }
        addressee.mail.add(role.name + "\n" + title + "\n" + text);
        out.add(336).b(1).str("Mail to " + to + " sent.");
        GamePlayer there = server.player(addressee.id);
        if (there != null && there != this) {
            Reply note = new Reply();
            note.add(336).b(2).str("Mail from " + role.name + ": " + title);
            there.session.send(note);
        }
    }

    // ================================================================ market

    /** Lots a page of a market list holds. */
    private static final int MARKET_PAGE = 5;

    /**
     * 229 (sendTextFields: S name, b, b, b, b, s min level, s max level, b, b) -> 229
     * (readSelection): page 0 of the lots whose item name holds the name; 231 (sendByteOption: b
     * page) -> 231 (readSelectionOnly): another page of the same search.
     */
    private void search(Wire.Reader in, Reply out) throws IOException {
        marketSearch = in.str().toLowerCase();
        listings(out.add(229), found(), 0);
    }

    /** The lots on sale whose item name holds the last search's name. */
    private List<GameWorld.Listing> found() {
        List<GameWorld.Listing> found = new ArrayList<GameWorld.Listing>();
        for (GameWorld.Listing listing : world.market) {
            if (listing.item.name.toLowerCase().contains(marketSearch)) {
                found.add(listing);
            }
        }
        return found;
    }

    /** The lots on sale by this player (235, sendByteAction: b page). */
    private List<GameWorld.Listing> mine() {
        List<GameWorld.Listing> mine = new ArrayList<GameWorld.Listing>();
        for (GameWorld.Listing listing : world.market) {
            if (listing.seller.equals(role.name)) {
                mine.add(listing);
            }
        }
        return mine;
    }

    /** b pages, b n, n x SELREC: one page of a list of lots. */
    private void listings(Wire.Writer w, List<GameWorld.Listing> list, int page) {
        int pages = Math.max(1, (list.size() + MARKET_PAGE - 1) / MARKET_PAGE);
        int first = Math.min(page, pages - 1) * MARKET_PAGE;
        int n = Math.max(0, Math.min(MARKET_PAGE, list.size() - first));
        w.b(pages).b(n);
        for (int i = first; i < first + n; i++) {
            Replies.listing(w, list.get(i));
        }
    }

    /**
     * 245 (sendNoArgAction) -> 245 (readItems2): b n, n x (SELREC, b kind) of the player's deals,
     * kind 0 a lot bought, 1 a lot sold.
     */
    private void deals(Reply out) {
        Wire.Writer w = out.add(245).b(role.deals.size());
        for (GameWorld.Deal deal : role.deals) {
            Replies.listing(w, deal.lot);
            w.b(deal.kind);
        }
    }

    /**
     * 244 (sendByteByteAction: b kind, b row of the deals) -> 244 (readWrappedText): b 1, S seller
     * of a lot bought | b 0, S buyer of a lot sold.
     */
    private void deal(int kind, int row, Reply out) {
        if (row < 0 || row >= role.deals.size() || role.deals.get(row).kind != kind) {
            out.add(95).str("There is no such deal.");
            return;
        }
        GameWorld.Deal deal = role.deals.get(row);
        out.add(244).b(kind == 0 ? 1 : 0).str(deal.other);
    }

    /**
     * 230 (sendIntMessage: i listing) buys it -> 230 (readStatus2): b 1, S item name, l money
     * left, and 30 the item in the bag; not enough money: b -1, S ""; bag full: b -2, S ""; gone:
     * b -3, S "". Both sides keep the deal.
     */
    private void buyListing(int id, Reply out) {
        GameWorld.Listing found = world.listing(id);
        if (found == null) {
            out.add(230).b(-3).str("");
            return;
        }
        if (found.price > role.money) {
            out.add(230).b(-1).str("");
            return;
        }
        GameWorld.Item item = role.add(found.item.code, found.item.count);
        if (item == null) {
            out.add(230).b(-2).str("");
            return;
        }
        world.market.remove(found);
        role.money -= found.price;
        role.deals.add(new GameWorld.Deal(found, 0, found.seller));
        GameWorld.Role seller = world.roleNamed(found.seller);
        if (seller != null) {
            seller.money += found.price;
            seller.deals.add(new GameWorld.Deal(found, 1, role.name));
        }
        out.add(230).b(1).str(found.item.name).l(role.money);
        intoBag(item, out);
    }

    /**
     * 233 (sendBulkCommand: b group, b slot, b hours, i, i, i price) lists a bag item ->
     * 233 (readEndMessage): b 1 listed, and 30 the item out of the bag; b 2, S text when there is
     * nothing to list.
     */
    private void listItem(Wire.Reader in, Reply out) throws IOException {
        int group = in.b();
        int slot = in.b();
        int hours = in.b();
        in.i();
        in.i();
        int price = in.i();
        GameWorld.Item item = role.item(group, slot);
        if (item == null || item.equipped) {
            out.add(233).b(2).str("Nothing to list there.");
            return;
        }
        role.bag.remove(item);
        world.list(role, item, Math.max(1, price), hours);
        out.add(233).b(1);
        out.add(30).b(1).b(1).b(group).b(slot).b(0);
    }

    /**
     * 237 (sendIntSignal: i listing) takes an own lot back -> 237 (readItemMessage): b 1, b 1,
     * b 1, S item name, s count, b 0, l money, i 0, and 30 the item in the bag | b 0.
     */
    private void takeBack(int id, Reply out) {
        GameWorld.Listing found = world.listing(id);
        GameWorld.Item item = found == null || !found.seller.equals(role.name) ? null
                : role.add(found.item.code, found.item.count);
        if (item == null) {
            out.add(237).b(0);
            return;
        }
        world.market.remove(found);
        out.add(237).b(1).b(1).b(1).str(found.item.name).s(found.item.count).b(0).l(role.money).i(0);
        intoBag(item, out);
    }

    /** 239 (sendConfirm) -> 239 (readAccountInfo): b, S, i, i, i, S, i, i: the player's market account. */
    private void accountInfo(Reply out) {
        int mine = 0;
        for (GameWorld.Listing listing : world.market) {
            if (listing.seller.equals(role.name)) {
                mine++;
            }
        }
        out.add(239).b(0).str(role.name).i((int) role.money).i(mine).i(0).str("Market account")
                .i(0).i(0);
    }

    // ================================================================ rankings, battlefield, calendar, rewards

    /**
     * 378 (requestRanking: b list, b page) -> 378 (handleRanking): b 1, b page, b 1 page, b n,
     * n x (S rank, S name, S level) of all roles by level and experience.
     */
    private void ranking(Wire.Reader in, Reply out) throws IOException {
        in.b();
        int page = in.b();
        List<GameWorld.Role> all = world.allRoles();
        Collections.sort(all, new Comparator<GameWorld.Role>() {
            public int compare(GameWorld.Role a, GameWorld.Role b) {
                return a.level != b.level ? b.level - a.level : b.exp - a.exp;
            }
        });
        int n = Math.min(all.size(), 10);
        Wire.Writer w = out.add(378).b(1).b(page).b(1).b(n);
        for (int i = 0; i < n; i++) {
            GameWorld.Role r = all.get(i);
            w.str(String.valueOf(i + 1)).str(r.name).str(String.valueOf(r.level));
        }
    }

    /** 275 (sendIntPayload: i) -> 275 (loadSortedTable): b n, n x (i id, S name, s level, i exp, s rank). */
    private void sortedTable(Reply out) {
        List<GameWorld.Role> all = world.allRoles();
        int n = Math.min(all.size(), 20);
        Wire.Writer w = out.add(275).b(n);
        for (int i = 0; i < n; i++) {
            GameWorld.Role r = all.get(i);
            w.i(r.id).str(r.name).s(r.level).i(r.exp).s(i + 1);
        }
    }

    /**
     * 325 (requestBattleInfo: b type) -> 325 (handleBattleInfo): b 1, b 2, 3 headers, b n rows
     * (the players online who signed up: S name, S level, S side), S summary (battleFieldInfo.bin).
     */
    private void battlefield(int type, Reply out) {
        List<GamePlayer> signed = new ArrayList<GamePlayer>();
        for (GamePlayer p : server.players(null)) {
            if (p.role.signedUp) {
                signed.add(p);
            }
        }
        Wire.Writer w = out.add(325).b(1).b(2).str("Name").str("Level").str("Side");
        w.b(signed.size());
        for (GamePlayer p : signed) {
            w.str(p.role.name).str(String.valueOf(p.role.level)).str(p.role.faction == 0 ? "East" : "West");
        }
        w.str("Battlefield " + type + ": " + signed.size() + " signed up. Next battle Saturday 20:00.");
    }

    /** 344 (sendReady2) signs the role up for the battlefield -> 344 (handleFlagReply): z true. */
    private void signUp(Reply out) {
        role.signedUp = true;
        out.add(344).z(true);
    }

    /**
     * 364 (handleItemGroup), at world entry while the daily reward is not claimed: the reward
     * group (b type 4, S title, b 1 item: i id, b 0, NODE full).
     */
    private void rewardGroups(Reply out) {
        if (!role.rewardClaimed) {
            Wire.Writer w = out.add(364).b(4).str("Daily reward").b(1).i(1).b(0);
            Replies.node(w, GameWorld.catalog(2001), true);
        }
    }

    /** 292 (sendReceipt: i) -> 292 (readCalendar): b n, n x (S title, S text). */
    private void calendar(Reply out) {
        Wire.Writer w = out.add(292).b(world.calendar.length);
        for (String[] entry : world.calendar) {
            w.str(entry[0]).str(entry[1]);
        }
    }

    /**
     * 369 (requestReward: b list, b page, b index) claims the daily reward -> 369 (handleReward):
     * b 1, b code, S bonus, S text; the reward's money as 280. Claimed already: b 0, S text.
     */
    private void reward(Wire.Reader in, Reply out) throws IOException {
        in.b();
        in.b();
        int index = in.b();
        if (role.rewardClaimed) {
            out.add(369).b(0).str("The daily reward is claimed already.");
            return;
        }
        role.rewardClaimed = true;
        role.money += 50;
        out.add(369).b(1).b(index).str("50 copper").str("50 copper");
        out.add(280).l(role.money).i(50);
    }

    /**
     * 370 (requestList: b page, b index) -> 370 (handleList): the exchange list, b 1 row, b page,
     * b 1 page, b 1 mode, (S goods, b potions in the bag).
     */
    private void exchangeList(Wire.Reader in, Reply out) throws IOException {
        int page = in.b();
        GameWorld.Item potions = role.itemCoded(2001);
        out.add(370).b(1).b(page).b(1).b(1).str("Healing potion").b(potions == null ? 0 : potions.count);
    }

    /**
     * 371 (requestExchange: b list, b page, b index) -> 371 (handleExchange): b 1, S text,
     * S item, b kind, b 1, i count; the item in the bag (30).
     */
    private void exchange(Wire.Reader in, Reply out) throws IOException {
        in.b();
        in.b();
        in.b();
        GameWorld.Item item = role.add(2001, 1);
        if (item == null) {
            out.add(371).b(0).str("Your bag is full.");
            return;
        }
        out.add(371).b(1).str("Exchanged.").str(item.name).b(item.group).b(1).i(1);
        intoBag(item, out);
    }

    /**
     * 365 (requestPanel: i id) -> 365 (handlePanel): b 1, MENUNODE: the server's menu (the
     * recharge methods; a leaf comes back as 124 with its code).
     */
    private void panel(int id, Reply out) {
        Wire.Writer w = out.add(365).b(1);
        Replies.menuNode(w, 0, new int[] {GameWorld.PAY_SMS, GameWorld.PAY_CARD, GameWorld.PAY_BANK},
                new String[] {"Recharge by SMS", "Recharge by card", "Recharge by bank"});
    }

    /**
     * 367 (sendQuery: b type) -> 367 (handleQueryResult): type 1: b n, n x S (the friends);
     * type 4: S title, b 1, S profile text; other types read nothing.
     */
    private void query(int type, Reply out) {
        queryType = type;
        Wire.Writer w = out.add(367);
        if (type == 1) {
            w.b(role.friends.size());
            for (String name : role.friends) {
                w.str(name);
            }
        } else if (type == 4) {
            w.str(role.title).b(1).str(role.profile);
        }
    }

    /**
     * 368 (sendQueryAction: b type, S text): sets the profile text (type 2, InfoScreen mode 29, or
     * type 4) -> 368 (handleQueryAction): b 1.
     */
    private void queryAction(Wire.Reader in, Reply out) throws IOException {
        int type = in.b();
        String text = in.str();
        if (type == 2 || type == 4 || queryType == 4) {
            role.profile = text;
        }
        out.add(368).b(1);
    }

    /** 385 (sendCode: S code) -> 385 (handleCodeResult): b 1 and a potion (30) | b 101, S text. */
    private void giftCode(String code, Reply out) {
        if (!code.equalsIgnoreCase(GameWorld.GIFT_CODE)) {
            out.add(385).b(101).str("The code " + code + " is not valid.");
            return;
        }
        GameWorld.Item item = role.add(2001, 1);
        out.add(385).b(1);
        if (item != null) {
            intoBag(item, out);
        }
    }

    // ================================================================ billing (always unpaid)

    /**
     * The recharge page (176, readTextBlock phase 2 -> handlePayment): b 1, b 2, S title,
     * PAYMENT: S text, S method, i 0, then SMS: S port, S number; CARD: i card type, b n options;
     * BANK_TRANSFER: S bank text (the client opens it in the browser).
     */
    private void payment(int code, Reply out) {
        Wire.Writer w = out.add(176).b(1).b(2).str("Recharge");
        if (code == GameWorld.PAY_SMS) {
            w.str("Recharge by SMS").str("SMS").i(0).str("0000").str("5550000");
        } else if (code == GameWorld.PAY_CARD) {
            w.str("Recharge by card").str("CARD").i(0).i(1).b(2).str("10 yuan card").str("30 yuan card");
        } else {
            w.str("Recharge by bank").str("BANK_TRANSFER").i(0)
                    .str("http://" + world.accounts.loginHost() + "/bank");
        }
    }

    /**
     * 297 (sendStart) -> 297 (readPageTable): the activities, an action menu of mode 2: b 2,
     * action 4 the calendar (b 1 sub-item: i week, b 0, S label, S), action 6 the exchange list
     * (b -1, a leaf).
     */
    private void activities(Reply out) {
        out.add(297).b(2).b(4).str("Activity calendar").b(1).i(1).b(0).str("This week").str("")
                .b(6).str("Exchange").b(-1);
    }

    /**
     * 299 (sendSmsCode: S method, b result of the SMS send; the sms:// stand-in always fails) ->
     * 299 (readPassword): b 0, S "not paid".
     */
    private void smsResult(Wire.Reader in, Reply out) throws IOException {
        String method = in.str();
        int result = in.b();
        out.add(299).b(0).str(method + " payment not paid (send result " + result + ").");
    }

    // ================================================================ leaving

    /** The 2 mode 1 that tells the others this player left. */
    static Reply despawnMessage(GameWorld.Role role) {
        Reply gone = new Reply();
        Replies.despawn(gone.add(2), role.id, 3);
        return gone;
    }
}
