package unnamed;

/**
 * Cache with a fixed capacity.
 */
final class MemoryCache extends LruCache
{
  MemoryCache()
  {
    // A fixed capacity of 1024 * 1024 = 1,048,576, in whatever units LruCache measures.
    super(1024 * 1024);
  }

  /**
   * Nothing is released when an entry is evicted.
   */
  public void onEvict(Object victim)
  {
  }
}
