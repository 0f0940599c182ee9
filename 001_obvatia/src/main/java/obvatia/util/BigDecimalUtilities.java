package obvatia.util;

public class BigDecimalUtilities {
}
