package obvatia.util;

public class ABSStyleProperties {
}
