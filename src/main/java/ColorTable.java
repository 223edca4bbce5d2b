import javax.microedition.lcdui.Image;

/**
 * Static lookup tables of the screens and the protocol: names looked up by index (from the
 * text files), colours, sprite ids and index remaps.
 */
public final class ColorTable {
    // Role creation: one name per job (jobicon.png holds one 16x16 icon per job)
    public static final String[] jobNames = new String[]{
        Strings.get((byte) 1, 1860), Strings.get((byte) 1, 1861), Strings.get((byte) 1, 1862),
        Strings.get((byte) 1, 1863)
    };

    // Role creation: gender names
    public static final String[] elementNames = new String[]{
        Strings.get((byte) 1, 1864), Strings.get((byte) 1, 1865)
    };

    // Role creation: faction names
    public static final String[] factionNames = new String[]{
        Strings.get((byte) 1, 1866), Strings.get((byte) 1, 1867), Strings.get((byte) 1, 1868)
    };

    // Role creation: one hint per faction
    public static final String[] hintNames = new String[]{
        Strings.get((byte) 1, 1869), Strings.get((byte) 1, 1870), Strings.get((byte) 1, 1871)
    };

    // Items of the InfoScreen choice group
    public static final String[] options = new String[]{
        Strings.get((byte) 1, 1872), Strings.get((byte) 1, 1873), Strings.get((byte) 1, 1874)
    };

    // Item type names
    public static final String[] typeNames = new String[]{
        Strings.get((byte) 1, 1875), Strings.get((byte) 1, 1876), Strings.get((byte) 1, 1877),
        Strings.get((byte) 1, 1878), Strings.get((byte) 1, 1879), Strings.get((byte) 1, 1880),
        Strings.get((byte) 1, 1881), Strings.get((byte) 1, 1882)
    };

    // Entry status names
    public static final String[] statusNames = new String[]{
        Strings.get((byte) 1, 1883), Strings.get((byte) 1, 1884), Strings.get((byte) 1, 1885),
        Strings.get((byte) 1, 1886)
    };

    // Chat line prefixes by TextBlock.styleIndex, one per GameConfig.palette colour
    public static final String[] rankNames = new String[]{
        Strings.get((byte) 1, 1887), Strings.get((byte) 1, 1888), Strings.get((byte) 1, 1889),
        Strings.get((byte) 1, 1890), Strings.get((byte) 1, 1891), Strings.get((byte) 1, 1892),
        Strings.get((byte) 1, 1893), Strings.get((byte) 1, 1894), Strings.get((byte) 1, 1895),
        Strings.get((byte) 1, 1896), Strings.get((byte) 1, 1897)
    };

    // NPC title marks; Npc.getTitle appends the ones above 5
    public static final String[] overrideNames = new String[]{
        Strings.get((byte) 1, 1898), Strings.get((byte) 1, 1899), Strings.get((byte) 1, 1900),
        Strings.get((byte) 1, 1901), Strings.get((byte) 1, 1902), Strings.get((byte) 1, 1903),
        Strings.get((byte) 1, 1904), Strings.get((byte) 1, 1905), Strings.get((byte) 1, 1906),
        Strings.get((byte) 1, 1907)
    };

    // Names put before a player name in kill and invite messages
    public static final String[] names = new String[]{
        Strings.get((byte) 1, 1908), Strings.get((byte) 1, 1909), Strings.get((byte) 1, 1910),
        Strings.get((byte) 1, 1911)
    };

    // The player card's faction (GameProtocol.readServerInfo): the three of role creation, then
    // none; flushCategories keeps one icon category per entry
    public static final String[] categoryNames = new String[]{
        Strings.get((byte) 1, 1912), Strings.get((byte) 1, 1913), Strings.get((byte) 1, 1914),
        Strings.get((byte) 1, 1915), Strings.get((byte) 1, 1916), Strings.get((byte) 1, 1917)
    };

    // The player card's job (GameProtocol.readServerInfo), as GameState.setKind takes it
    public static final String[] kindNames = jobNames;

    // The player card's place in the guild (0 the leader, 2 a member, 5 none)
    public static final String[] groupNames = new String[]{
        Strings.get((byte) 1, 1926), Strings.get((byte) 1, 1927), Strings.get((byte) 1, 1928),
        Strings.get((byte) 1, 1929), Strings.get((byte) 1, 1930), Strings.get((byte) 1, 1931)
    };

    // Option labels by option kind
    public static final String[] menuNames = new String[]{
        Strings.get((byte) 1, 1932), Strings.get((byte) 1, 1933), Strings.get((byte) 1, 1934),
        Strings.get((byte) 1, 1935), Strings.get((byte) 1, 1936), Strings.get((byte) 1, 1937),
        Strings.get((byte) 1, 1938), Strings.get((byte) 1, 1939)
    };

    // Labels appended by packet byte
    public static final String[] labels = new String[]{
        Strings.get((byte) 1, 1940), Strings.get((byte) 1, 1941), Strings.get((byte) 1, 1942),
        Strings.get((byte) 1, 1943), Strings.get((byte) 1, 1944), Strings.get((byte) 1, 1945),
        Strings.get((byte) 1, 1946), Strings.get((byte) 1, 1947)
    };

    // Spell range names
    public static final String[] rangeNames = new String[]{
        Strings.get((byte) 1, 1948), Strings.get((byte) 1, 1949), Strings.get((byte) 1, 1950),
        Strings.get((byte) 1, 1951)
    };

    // Spell target names
    public static final String[] targetNames = new String[]{
        Strings.get((byte) 1, 1952), Strings.get((byte) 1, 1953), Strings.get((byte) 1, 1954),
        Strings.get((byte) 1, 1955)
    };

    // Weapon rating names
    public static final String[] ratingNames = new String[]{
        Strings.get((byte) 1, 1956), Strings.get((byte) 1, 1957), Strings.get((byte) 1, 1958),
        Strings.get((byte) 1, 1959), Strings.get((byte) 1, 1960), Strings.get((byte) 1, 1961)
    };

    // Event tags, shown in brackets
    public static final String[] colorNames = new String[]{
        Strings.get((byte) 1, 1962), Strings.get((byte) 1, 1963), Strings.get((byte) 1, 1964),
        Strings.get((byte) 1, 1965), Strings.get((byte) 1, 1966), Strings.get((byte) 1, 1967),
        Strings.get((byte) 1, 1968), Strings.get((byte) 1, 1969)
    };

    // Texts that replace a colour placeholder, by colour index
    public static final String[] colors = new String[]{
        Strings.get((byte) 1, 1970), Strings.get((byte) 1, 1971), Strings.get((byte) 1, 1972),
        Strings.get((byte) 1, 1973), Strings.get((byte) 1, 1974), Strings.get((byte) 1, 1975),
        Strings.get((byte) 1, 1976), Strings.get((byte) 1, 1977)
    };

    // Sprite sheet (img) id by actor type; RecordCache.openStores pins them all
    public static final String[] codes = new String[]{"1002", "1003", "1004", "1005"};

    // Default part ids [job][gender][part] for the three first parts of an actor
    public static final short[][][] codeTriples = new short[][][]{
        {{1100, 1101, 1102}, {1103, 1104, 1105}},
        {{1110, 1111, 1112}, {1113, 1114, 1115}},
        {{1120, 1121, 1122}, {1123, 1124, 1125}},
        {{1130, 1131, 1132}, {1133, 1134, 1135}}
    };

    // Code ids of the inventory (Inventory.shortTable)
    public static final short[] codeIds = new short[0];

    // Text colour by tier or colour index
    public static final int[] palette = new int[]{16777215, 65280, 255, 10696174, 16753920, 16711680};

    // Caption and link text colours by style, and the outline colour drawn with each
    public static final int[] tintColors = new int[]{16777215, 16776960, 65280, 16711680};
    public static final int[] borderColors = new int[]{0, 0, 0, 0};

    // Queue index of an actor's effect by direction (0 to 7); -1 draws none
    public static final byte[] indexMapB = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};

    // Unit index and equipment slot of a mirrored entity; both keep the index
    public static final byte[] indexMap = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    public static final byte[] slotMap = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    // Effect (pgg) id by effect kind
    public static final short[] effectIds = new short[]{1, 2, 3, 4, 5, 6, 7, 8};

    // {digits, percent flag} of each stat value, the arguments of GuiUtil.formatValue; stats
    // run 0 to 43 and are shown as plain integers
    public static final byte[][] valueFormats = new byte[44][2];

    // Texts of UI-form elements (SpriteProp) by index
    public static final String[] formLabels = new String[]{
        Strings.get((byte) 1, 1978), Strings.get((byte) 1, 1979), Strings.get((byte) 1, 1980),
        Strings.get((byte) 1, 1981)
    };

    // Images of UI-form elements (ImageItem cuts its regions from the first)
    public static final Image[] formIcons = new Image[]{GuiUtil.loadImage("/ui/formIcons.png")};
}
