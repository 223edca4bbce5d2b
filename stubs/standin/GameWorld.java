/*
 * Part of the stand-in for the game's game server (see GameServer): the plain game state it keeps
 * in memory, shared by all connections. Accounts' roles (characters) with their position, level,
 * hit points, money, bag, quests, settings, mail and treasures; the one scene with its NPCs and
 * monsters; the merchant's goods; guilds; the market's listings. Nothing is saved.
 *
 * The start scene is id 1 (SCENE, the bundled scn/1.scn, 240 x 324 px); the player starts at
 * (START_X, START_Y) in pixels, on its path crossing. Bodies (the obj animation sets the client
 * ships): players obj 1-4 by job, the elder obj 10, the merchant obj 11, the slimes obj 20.
 * Asset files (GameProtocol.sendItemList, opcode 11) are served from the same files the client
 * ships: /data/<store>/<id>.<store> on the class path, else under src/main/resources or
 * target/classes (or the folders the system property standin.data names, path-separated).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GameWorld {

    /** The scene every role starts in, and the start position (pixels). */
    static final short SCENE = 1;
    static final int START_X = 132;
    static final int START_Y = 204;
    /** Per job 0-3, the body animation set (obj id). */
    static final int[] BODIES = {1, 2, 3, 4};
    static final int MAX_ROLES = 4;
    /** RecordCache store names by type (0 img, 1 obj, 2 scn, 3 pgg, 4 wmp). */
    static final String[] STORES = {"img", "obj", "scn", "pgg", "wmp"};

    /** Menu-tree codes (MenuNode leaves, sent back with opcode 124) that open the recharge page. */
    static final int PAY_SMS = 9001;
    static final int PAY_CARD = 9002;
    static final int PAY_BANK = 9003;
    /** The gift code that opcode 385 accepts. */
    static final String GIFT_CODE = "STANDIN";

    final StandIn accounts;
    /** Brings killed monsters back. */
    final java.util.Timer timer = new java.util.Timer("stand-in game timer", true);
    private final Map<Integer, List<Role>> roles = new HashMap<Integer, List<Role>>();
    private int nextRoleId = 200001;
    final List<Npc> npcs = new ArrayList<Npc>();
    final Map<Integer, Quest> quests = new LinkedHashMap<Integer, Quest>();
    /** The merchant's goods: opcode 73 lists them, 74 buys one. */
    final List<Item> goods = new ArrayList<Item>();
    final Map<Integer, Guild> guilds = new LinkedHashMap<Integer, Guild>();
    private int nextGuildId = 1;
    final List<Listing> market = new ArrayList<Listing>();
    private int nextListingId = 1;
    /** Calendar of activities (opcode 292): title, text. */
    final String[][] calendar = {
        {"Slime hunt", "Every day: the Elder pays for slime jelly."},
        {"Market day", "Every Sunday: listing fees are halved."},
        {"Battlefield", "Saturdays 20:00: sign up at the Elder."}};

    GameWorld(StandIn accounts) {
        this.accounts = accounts;
        npcs.add(new Npc(2001, "Merchant", 80, 100, 11, 10, false, Npc.SHOP));
        npcs.add(new Npc(2002, "Elder", 180, 100, 10, 20, false, Npc.QUESTS));
        npcs.add(new Npc(3001, "Slime", 60, 240, 20, 2, true, 0));
        npcs.add(new Npc(3002, "Slime", 120, 270, 20, 2, true, 0));
        npcs.add(new Npc(3003, "Slime", 190, 230, 20, 2, true, 0));
        quests.put(101, new Quest(101, "Slime hunt", "The slimes south of the village eat our crops."
                + " Slay three of them and come back to me.", 1, "Slimes slain", 3, "", 2002, 200, 100));
        goods.add(catalog(1001));
        goods.add(catalog(1002));
        goods.add(catalog(2001));
        goods.add(catalog(2002));
        Item pelts = catalog(3001);
        pelts.count = 5;
        market.add(new Listing(nextListingId++, "Merchant", pelts, 30, 48));
        market.add(new Listing(nextListingId++, "Merchant", catalog(1002), 80, 24));
    }

    /** The items the stand-in knows, by code. */
    static Item catalog(int code) {
        switch (code) {
            case 1001:
                return new Item(0, code, "Iron sword", 120, 1, 1);
            case 1002:
                return new Item(0, code, "Leather coat", 90, 1, 1);
            case 2001:
                return new Item(1, code, "Healing potion", 10, 1, 1);
            case 2002:
                return new Item(1, code, "Mana potion", 12, 1, 1);
            case 3001:
                return new Item(1, code, "Slime jelly", 5, 1, 1);
            case 4001:
                return new Item(2, code, "Fire strike", 0, 1, 1);
            default:
                return new Item(1, code, "Item " + code, 1, 1, 1);
        }
    }

    // ---------------------------------------------------------------- roles

    synchronized List<Role> roles(int userId) {
        List<Role> list = roles.get(userId);
        if (list == null) {
            list = new ArrayList<Role>();
            roles.put(userId, list);
        }
        return list;
    }

    synchronized Role role(int roleId) {
        for (List<Role> list : roles.values()) {
            for (Role role : list) {
                if (role.id == roleId) {
                    return role;
                }
            }
        }
        return null;
    }

    synchronized Role roleNamed(String name) {
        for (List<Role> list : roles.values()) {
            for (Role role : list) {
                if (role.name.equals(name)) {
                    return role;
                }
            }
        }
        return null;
    }

    synchronized List<Role> allRoles() {
        List<Role> all = new ArrayList<Role>();
        for (List<Role> list : roles.values()) {
            all.addAll(list);
        }
        return all;
    }

    /** Creates a role with the start bag and money. */
    synchronized Role createRole(int userId, String name, int job, int gender, int faction) {
        Role role = new Role(nextRoleId++, userId, name, job, gender, faction);
        Item sword = catalog(1001);
        sword.slot = 0;
        role.bag.add(sword);
        Item potions = catalog(2001);
        potions.slot = 0;
        potions.count = 5;
        role.bag.add(potions);
        Item mana = catalog(2002);
        mana.slot = 1;
        mana.count = 3;
        role.bag.add(mana);
        Item skill = catalog(4001);
        skill.slot = 0;
        role.bag.add(skill);
        role.treasures.add(new Treasure("Jade seal", 10, 5, 12));
        roles(userId).add(role);
        return role;
    }

    synchronized boolean deleteRole(Role role) {
        return roles(role.userId).remove(role);
    }

    synchronized Npc npc(int id) {
        for (Npc npc : npcs) {
            if (npc.id == id) {
                return npc;
            }
        }
        return null;
    }

    /** The merchant's goods of the given code (codes are unique among the goods), or null. */
    synchronized Item goodsCoded(int code) {
        for (Item item : goods) {
            if (item.code == code) {
                return item;
            }
        }
        return null;
    }

    synchronized Guild createGuild(String name, Role founder) {
        Guild guild = new Guild(nextGuildId++, name, founder.name);
        guild.members.add(founder);
        guilds.put(guild.id, guild);
        founder.guild = guild;
        return guild;
    }

    synchronized Guild guildNamed(String name) {
        for (Guild guild : guilds.values()) {
            if (guild.name.equals(name)) {
                return guild;
            }
        }
        return null;
    }

    synchronized Listing listing(int id) {
        for (Listing listing : market) {
            if (listing.id == id) {
                return listing;
            }
        }
        return null;
    }

    synchronized Listing list(Role seller, Item item, int price, int hours) {
        Listing listing = new Listing(nextListingId++, seller.name, item, price, hours);
        market.add(listing);
        return listing;
    }

    // ---------------------------------------------------------------- assets

    /** The bytes of /data/<store>/<id>.<store>, or null when the stand-in has no such file. */
    /** Assets added with StandIn.addAsset, by "store_id": listed with the scene, served first. */
    private final Map<String, byte[]> extra = new LinkedHashMap<String, byte[]>();

    synchronized void addAsset(int type, int id, byte[] file) {
        extra.put(type + "_" + id, file);
    }

    /** The added assets as (store, id). */
    synchronized List<int[]> extraAssets() {
        List<int[]> list = new ArrayList<int[]>();
        for (String key : extra.keySet()) {
            int cut = key.indexOf('_');
            list.add(new int[] {Integer.parseInt(key.substring(0, cut)), Integer.parseInt(key.substring(cut + 1))});
        }
        return list;
    }

    /** The file of an asset: an added one, else asset(type, id). */
    synchronized byte[] served(int type, int id) {
        byte[] file = extra.get(type + "_" + id);
        return file != null ? file : asset(type, id);
    }

    static byte[] asset(int type, int id) {
        if (type < 0 || type >= STORES.length) {
            return null;
        }
        String path = "data/" + STORES[type] + "/" + id + "." + STORES[type];
        try {
            InputStream in = GameWorld.class.getResourceAsStream("/" + path);
            if (in == null) {
                String dirs = System.getProperty("standin.data",
                        "src/main/resources" + File.pathSeparator + "target/classes");
                for (String dir : dirs.split(File.pathSeparator)) {
                    File file = new File(dir, path);
                    if (file.isFile()) {
                        in = new FileInputStream(file);
                        break;
                    }
                }
            }
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- state classes

    /** A role (character) of an account. Its fields change under the world's lock. */
    static final class Role {
        final int id;
        final int userId;
        final String name;
        final int job;
        final int gender;
        final int faction;
        int level = 1;
        int exp;
        int hp = 100;
        int maxHp = 100;
        int mp = 50;
        int maxMp = 50;
        int x = START_X;
        int y = START_Y;
        int facing = 2;
        long money = 1000;
        boolean locked;
        String title = "Villager";
        String profile = "";
        final List<Item> bag = new ArrayList<Item>();
        /** Items the role put in at the merchant (79), listed after the goods (73), taken out with 80. */
        final List<Item> stored = new ArrayList<Item>();
        /** The goods code the role last bought (74), which 77 buys again. */
        int lastBought;
        /** Accepted quests: id -> count done. */
        final Map<Integer, Integer> quests = new LinkedHashMap<Integer, Integer>();
        final List<Integer> questsDone = new ArrayList<Integer>();
        final List<String> friends = new ArrayList<String>();
        final List<String> blocked = new ArrayList<String>();
        final List<Treasure> treasures = new ArrayList<Treasure>();
        /** Settings toggles (GameConfig.slotEnabled) the client changed with opcode 3. */
        final Map<String, Boolean> settings = new HashMap<String, Boolean>();
        final List<String> mail = new ArrayList<String>();
        /** The lots this role bought (kind 0) and sold (kind 1) on the market. */
        final List<Deal> deals = new ArrayList<Deal>();
        /** Chat lines said to this role (private and on its channels), oldest first. */
        final List<String> heard = new ArrayList<String>();
        Guild guild;
        /** Role id of the team's leader, 0 without a team. */
        int teamLeader;
        /** Signed up for the battlefield (344); the daily reward (364, 369) claimed. */
        boolean signedUp;
        boolean rewardClaimed;

        Role(int id, int userId, String name, int job, int gender, int faction) {
            this.id = id;
            this.userId = userId;
            this.name = name;
            this.job = job;
            this.gender = gender;
            this.faction = faction;
        }

        int body() {
            return BODIES[job & 3];
        }

        int team() {
            return 0;
        }

        Item item(int group, int slot) {
            for (Item item : bag) {
                if (item.group == group && item.slot == slot) {
                    return item;
                }
            }
            return null;
        }

        Item itemCoded(int code) {
            for (Item item : bag) {
                if (item.code == code) {
                    return item;
                }
            }
            return null;
        }

        /** The first free slot of a bag group (24 slots each). */
        int freeSlot(int group) {
            for (int slot = 0; slot < 24; slot++) {
                if (item(group, slot) == null) {
                    return slot;
                }
            }
            return -1;
        }

        /** Adds count of an item: to a stack of the same code, else to a free slot. */
        Item add(int code, int count) {
            Item item = itemCoded(code);
            if (item != null && item.group != 0) {
                item.count += count;
                return item;
            }
            item = catalog(code);
            item.slot = freeSlot(item.group);
            item.count = count;
            if (item.slot < 0) {
                return null;
            }
            bag.add(item);
            return item;
        }
    }

    /** An item in a bag or for sale: its bag group is the readNode kind. */
    static final class Item {
        final int group;
        final int code;
        final String name;
        final int price;
        int level;
        int count;
        int slot;
        int tier;
        boolean equipped;
        boolean locked;

        Item(int group, int code, String name, int price, int level, int count) {
            this.group = group;
            this.code = code;
            this.name = name;
            this.price = price;
            this.level = level;
            this.count = count;
        }
    }

    /** An NPC or a monster of the scene. */
    static final class Npc {
        static final int SHOP = 1;
        static final int QUESTS = 2;
        final int id;
        final String name;
        final int x;
        final int y;
        final int cell;
        final int level;
        final boolean monster;
        final int service;
        final int maxHp;
        int hp;

        Npc(int id, String name, int x, int y, int cell, int level, boolean monster, int service) {
            this.id = id;
            this.name = name;
            this.x = x;
            this.y = y;
            this.cell = cell;
            this.level = level;
            this.monster = monster;
            this.service = service;
            this.maxHp = monster ? 60 : 1000;
            this.hp = maxHp;
        }
    }

    /** A quest: kill `need` of the NPC's target, then report back to the NPC. */
    static final class Quest {
        final int id;
        final String name;
        final String text;
        final int level;
        final String target;
        final int need;
        final String unit;
        final int npc;
        final int money;
        final int exp;

        Quest(int id, String name, String text, int level, String target, int need, String unit,
                int npc, int money, int exp) {
            this.id = id;
            this.name = name;
            this.text = text;
            this.level = level;
            this.target = target;
            this.need = need;
            this.unit = unit;
            this.npc = npc;
            this.money = money;
            this.exp = exp;
        }
    }

    /** A guild: members, notice, points and funds, buildings (the RECORDS rows). */
    static final class Guild {
        final int id;
        final String name;
        final String founder;
        int level = 1;
        int points;
        int funds;
        String notice = "";
        final List<Role> members = new ArrayList<Role>();
        final List<Building> buildings = new ArrayList<Building>();

        Guild(int id, String name, String founder) {
            this.id = id;
            this.name = name;
            this.founder = founder;
            buildings.add(new Building(1, "Hall", 0, 1, 0));
            buildings.add(new Building(2, "Forge", 1, 0, 1));
        }

        static final class Building {
            final int id;
            final String name;
            final int type;
            int level;
            final int slot;

            Building(int id, String name, int type, int level, int slot) {
                this.id = id;
                this.name = name;
                this.type = type;
                this.level = level;
                this.slot = slot;
            }
        }
    }

    /** An item offered on the market. */
    static final class Listing {
        final int id;
        final String seller;
        final Item item;
        final int price;
        final int hours;

        Listing(int id, String seller, Item item, int price, int hours) {
            this.id = id;
            this.seller = seller;
            this.item = item;
            this.price = price;
            this.hours = hours;
        }
    }

    /** A lot bought or sold: the lot, 0 bought or 1 sold, and the role on the other side. */
    static final class Deal {
        final Listing lot;
        final int kind;
        final String other;

        Deal(Listing lot, int kind, String other) {
            this.lot = lot;
            this.kind = kind;
            this.other = other;
        }
    }

    /** A magic treasure (the client's Skill records of readRecord/readSlotRecord). */
    static final class Treasure {
        final String name;
        final int power;
        final int min;
        final int max;
        int grade = 1;
        int rank = 1;
        boolean active;

        Treasure(String name, int power, int min, int max) {
            this.name = name;
            this.power = power;
            this.min = min;
            this.max = max;
        }
    }
}
