package obvatia.util;

public class ABSSoundsProvider {
}
