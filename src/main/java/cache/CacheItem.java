package cache;

/**
 * One entry of a CachedList. Entries are written with the list, so each implementation must also
 * be Serializable.
 */
public interface CacheItem {
}
