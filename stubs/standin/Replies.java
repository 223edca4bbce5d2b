/*
 * Part of the stand-in for the game's game server (see GameServer): the structures that several of
 * the client's GameProtocol readers share, written field by field in the order they read them
 * (readNode, readEntry, applyEntityState, readEntityDetails, parseMessage, readMoveEvents,
 * readPayloadTables, readItemRecord, onRecordsLoaded, readPlayerUpdate, MenuNode.readFrom,
 * readRecord, readSlotRecord). The client has no message lengths: every field must be there.
 */
package standin;

import java.util.List;

final class Replies {

    private Replies() {
    }

    /**
     * NODE (readNode): b kind, ENTRY (i code, S name, s sortKey, b level, b flagsA, b flagsB,
     * b count, b slot), then per kind: 0 b star [full: b, b, b, s unitId]; 3 i townId;
     * 4 z false, b 0. The kind is the item's bag group. The client finds an item by the ENTRY's
     * first int (Equipment.cost: Inventory.findItem, applyToBasic with a hotbar slot's id, the
     * item sent back in 43), so it is the item's code.
     */
    static void node(Wire.Writer out, GameWorld.Item item, boolean full) {
        out.b(item.group);
        out.i(item.code).str(item.name).s(item.code).b(item.level);
        out.b(1);
        out.b((item.equipped ? 1 : 0) | (item.locked ? 2 : 0) | (item.tier << 4));
        out.b(item.count).b(item.slot);
        switch (item.group) {
            case 0:
                out.b(item.tier);
                if (full) {
                    out.b(item.tier).b(0).b(0).s(item.code);
                }
                break;
            case 3:
                out.i(0);
                break;
            case 4:
                out.z(false).b(0);
                break;
            default:
                break;
        }
    }

    /** ENTSTATE (applyEntityState): i x, i y, s cell, b display mode, [t 3: b speed, b flag, b delay]. */
    static void entityState(Wire.Writer out, int x, int y, int cell, int type) {
        out.i(x).i(y).s(cell).b(0);
        if (type == 3) {
            out.b(10).b(0).b(15);
        }
    }

    /** ENTDET (readEntityDetails): no parts, no target, no prizes, stance 0, no effect. */
    static void entityDetails(Wire.Writer out) {
        out.b(0);
        out.b(0).b(0).b(0);
        out.b(-1);
        out.b(0);
        out.b(0).b(0);
        out.b(-1);
    }

    /** Opcode 2 for a player (type 3): readEntitySpawn, mode 0. */
    static void spawnPlayer(Wire.Writer out, GameWorld.Role role, boolean effect) {
        out.i(role.id).b(3).b(effect ? 0 : 1).b(0);
        out.s(role.x).s(role.y).b(3);
        entityState(out, role.x, role.y, role.body(), 3);
        out.b(role.job).b(role.gender).str(role.name).b(role.team());
        out.s(role.body()).s(role.level).s(role.facing).b(0);
        out.b(0);
        entityDetails(out);
        out.str("").b(0).b(0);
        out.i(0);
    }

    /**
     * Opcode 2 for an NPC or monster (type 2): readEntitySpawn, mode 0. The marks (BYTES) are the
     * NPC's service and quest marks (Npc.setData); monsters have none.
     */
    static void spawnNpc(Wire.Writer out, GameWorld.Npc npc, byte[] marks, boolean effect) {
        out.i(npc.id).b(2).b(effect ? 0 : 1).b(0);
        out.s(npc.x).s(npc.y).b(0).b(2);
        entityState(out, npc.x, npc.y, npc.cell, 2);
        out.b(0);
        bytes(out, marks);
        out.b(0);
        out.b(npc.monster ? 1 : 0).s(npc.cell).s(npc.level).s(2);
        entityDetails(out);
    }

    /** BYTES (readBytes): b n, n bytes; none is b 0. */
    static void bytes(Wire.Writer out, byte[] values) {
        if (values == null) {
            out.b(0);
            return;
        }
        out.b(values.length);
        for (int i = 0; i < values.length; i++) {
            out.b(values[i]);
        }
    }

    /** Opcode 2, mode 1: the entity leaves the scene. */
    static void despawn(Wire.Writer out, int id, int type) {
        out.i(id).b(type).b(0).b(1);
    }

    /**
     * CHAT (parseMessage): b channel (type in the low nibble), i sender id, S sender, S text,
     * S message, b 0 items, i 0, b 0 (no bubble).
     */
    static void chat(Wire.Writer out, int type, int senderId, String sender, String text) {
        out.b(type).i(senderId).str(sender).str(text).str(sender + ": " + text);
        out.b(0).i(0).b(0);
    }

    /**
     * ATTACK (readMoveEvents): one attacker and one target line; flags 0 (the client animates its
     * own player's attack itself), no path, the attacker's hp/mp, the attacker in state 4 (hit),
     * the hit effect obj 9000 block 1 on the target; the target line is result type 5 (the plain
     * damage number) with the target's hp/mp after the hit and its ENTSTATE (applyEntityState).
     */
    static void attack(Wire.Writer out, int atkId, int atkType, int atkHp, int atkMp,
            int tgtId, int tgtType, int damage, int tgtHp, int tgtMp, int tgtX, int tgtY, int tgtCell) {
        out.b(0).i(atkId).b(atkType).i(tgtId).b(tgtType).s(0).b(2);
        out.i(atkHp).i(atkMp).b(0).b(2);
        out.b(4).s(-1);
        out.b(-1).s(9000).s(1);
        out.b(-1).s(-1);
        out.b(1);
        out.i(tgtId).b(tgtType).b(5).i(damage).i(0).i(tgtHp).i(tgtMp);
        entityState(out, tgtX, tgtY, tgtCell, tgtType);
    }

    /**
     * CMD (readCommand) of kinds 0-2 and 5: b kind, i id, b bits, b hint, s max, i cast time, i
     * cooldown, s icon, [kind 5: s -1], s reach, s min, s max, b packed, s bonus, b group -1, i -1 (no adjusted
     * value), the four stage effects (EFF1: b state, s -1 no effect; playSlotAction reads stages
     * 1-3, the caster acting in state 4), no data, no extra bytes, no payload, no list.
     */
    static void clock(Wire.Writer out, int kind, int id, int reach, int cooldown) {
        out.b(kind).i(id).b(0).b(0).s(0).i(0).i(cooldown).s(0);
        if (kind == 5) {
            out.s(-1);
        }
        out.s(reach).s(0).s(reach).b(0).s(0).b(-1).i(-1);
        out.b(4).b(0).s(-1).b(4).s(-1).b(0).s(-1).b(0).s(-1);
        out.b(0).b(0).b(0).b(0);
    }

    /** REWARDS (readPayloadTables): type 0 (i, money) and type 9 (i, experience). */
    static void rewards(Wire.Writer out, int money, int exp) {
        out.b(2);
        out.b(0).i(money);
        out.b(9).i(exp);
    }

    /**
     * ITEMREC (readItemRecord), a quest of the quest log: b category, i id, S name, S text,
     * b level, b flags (mode 0), b 1 objective (S name, b have, b need, S unit), b 0, b 0.
     */
    static void questRecord(Wire.Writer out, GameWorld.Quest quest, int have) {
        out.b(0).i(quest.id).str(quest.name).str(quest.text).b(quest.level).b(0);
        out.b(1).str(quest.target).b(have).b(quest.need).str(quest.unit);
        out.b(0).b(0);
    }

    /** RECORDS (InventoryScreen.onRecordsLoaded): b n, n x (i id, S name, s, s, s). */
    static void records(Wire.Writer out, List<GameWorld.Guild.Building> rows) {
        out.b(rows.size());
        for (GameWorld.Guild.Building row : rows) {
            out.i(row.id).str(row.name).s(row.type).s(row.level).s(row.slot);
        }
    }

    /** PLAYERUPD (readPlayerUpdate), one player entry: s id, z false, S name, b x, b y, b type, b team, s. */
    static void playerUpdate(Wire.Writer out, int id, String name, int type) {
        out.s(id).z(false).str(name).b(0).b(0).b(type).b(0).s(0);
    }

    /** MENUNODE (MenuNode.readFrom): i 0, b kind, b n, n x (i code, S label). */
    static void menuNode(Wire.Writer out, int kind, int[] codes, String[] labels) {
        out.i(0).b(kind).b(codes.length);
        for (int i = 0; i < codes.length; i++) {
            out.i(codes[i]).str(labels[i]);
        }
    }

    /** REC (readRecord), a magic treasure: one line of plain values, active when equipped. */
    static void record(Wire.Writer out, GameWorld.Treasure t) {
        out.s(t.power).i(1).str(t.name).z(t.active).b(1).i(t.min).i(t.max);
        out.b(0).b(1).b(t.grade).b(t.rank).i(0).b(0).b(0).b(0).b(0).b(1);
    }

    /** SLOTREC (readSlotRecord): REC and no hit lines. */
    static void slotRecord(Wire.Writer out, GameWorld.Treasure t) {
        record(out, t);
        out.b(0).b(0).b(0);
    }

    /** SELREC (read by readSelection and its twins): b 0, NODE(full), i id, S seller, S text, i price, i, i. */
    static void listing(Wire.Writer out, GameWorld.Listing listing) {
        out.b(0);
        node(out, listing.item, true);
        out.i(listing.id).str(listing.seller).str(listing.item.name).i(listing.price).i(listing.hours).i(0);
    }
}
