package obvatia.util;

public class ABSIconProvider {
}
