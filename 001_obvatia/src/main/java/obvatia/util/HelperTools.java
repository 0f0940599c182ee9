package obvatia.util;

public class HelperTools {
}
