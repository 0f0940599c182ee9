package obvatia.util;

public class ABSArrayList {
}
