package obvatia.util;

public class StringAsNumber {
}
