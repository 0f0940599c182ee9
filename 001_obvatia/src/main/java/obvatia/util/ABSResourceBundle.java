package obvatia.util;

public class ABSResourceBundle {
}
