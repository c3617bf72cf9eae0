public final class PooledObject
{
  // Pool of reusable instances; freeIndex points at the topmost free entry, -1 when empty
  private static PooledObject[] pool;
  private static int freeIndex;
  public int tag;
  public byte result;
  public byte seat;
  public byte handRank;
  public byte card;
  public int amount;
  public int handNumber;
  public int callAmount;
  public int minRaise;
  public String text;
  public String playerName;

  public static final void initPool()
  {
	  pool= null;
    PokerGameScreen.collectGarbage();
    pool = new PooledObject[50];
    // Every slot is filled up front so obtain never allocates during play.
    for (int i = 0; i < 50; i++) pool[i] = new PooledObject(-1);
    freeIndex = 49;
  }
  
  public static final PooledObject obtain(int newTag)
  {
    // Hands out the top free entry and nulls its slot; returns null once all 50 instances are out.
    if (freeIndex >= 0) {
      PooledObject object = pool[freeIndex];
      pool[(freeIndex--)] = null;
      object.tag = newTag;
      return object;
    }
    return null;
  }

  public static final void recycle(PooledObject object) {
	  // An object is dropped when the pool is already full, so recycling more than were obtained
	  // never overflows the array.
	  if (freeIndex < 49) {
	      pool[(++freeIndex)] = object;
	    }
  }
  
  public PooledObject(int initialTag)
  {
    tag = initialTag;
  }
}
