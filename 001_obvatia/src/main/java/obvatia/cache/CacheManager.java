package obvatia.cache;

public class CacheManager {
}
