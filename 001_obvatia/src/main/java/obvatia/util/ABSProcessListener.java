package obvatia.util;

public class ABSProcessListener {
}
