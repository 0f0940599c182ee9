package obvatia.util;

public class ABSProperties {
}
