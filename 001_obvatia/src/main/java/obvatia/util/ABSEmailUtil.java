package obvatia.util;

public class ABSEmailUtil {
}
