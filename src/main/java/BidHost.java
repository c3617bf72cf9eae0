/**
 * What BidScreen and OptionMenu cast their GameCanvas to: the offline table's leave, player
 * count and start. No class implements it.
 */
public interface BidHost
{
    public void leaveTable();
    public int getPlayerCount();
    public void startTable();
}
