package obvatia.util;

public class StartScreen {
}
