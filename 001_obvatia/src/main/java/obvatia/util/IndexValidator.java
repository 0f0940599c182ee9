package obvatia.util;

public class IndexValidator {
}
