/**
 * A price that InfoScreen's price form keeps on the protocol (GameProtocol.statRecord), as gold,
 * silver and copper packed as gold * 10000 + silver * 100 + copper.
 */
public final class StatRecord {
    public long total;
}
