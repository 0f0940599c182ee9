package obvatia.util;

public class IndexIterator {
}
