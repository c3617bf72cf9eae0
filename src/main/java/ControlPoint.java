public final class ControlPoint
{
  // Pool of reusable instances; freeIndex points at the topmost free entry, -1 when empty
  private static ControlPoint[] pool;
  private static int freeIndex;
  public int tag;
  public byte mode;
  public byte state;
  public byte level;
  public byte phase;
  public int Xi;
  public int Yi;
  public int radius;
  public int color;
  public String ObjectType;
  public String nameB;

  public static final void InitContainer()
  {
	  pool= null;
    Utils.collectGarbage();
    pool = new ControlPoint[50];
    // Every slot is filled up front so obtain never allocates during play.
    for (int i = 0; i < 50; i++) pool[i] = new ControlPoint(-1);
    freeIndex = 49;
  }
  
  public static final ControlPoint obtain(int newTag)
  {
    // Hands out the top free entry and nulls its slot; returns null once all 50 instances are out.
    if (freeIndex >= 0) {
      ControlPoint localControlPoint = pool[freeIndex];
      pool[(freeIndex--)] = null;
      localControlPoint.tag = newTag;
      return localControlPoint;
    }
    return null;
  }

  public static final void recycle(ControlPoint point) {
	  // A point is dropped when the pool is already full, so recycling more than were obtained
	  // never overflows the array.
	  if (freeIndex < 49) {
	      pool[(++freeIndex)] = point;
	    }
  }
  
  public ControlPoint(int initialTag)
  {
    tag = initialTag;
  }
}
