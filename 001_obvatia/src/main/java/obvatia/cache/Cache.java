package obvatia.cache;

public class Cache {
}
