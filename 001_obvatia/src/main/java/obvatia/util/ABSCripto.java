package obvatia.util;

public class ABSCripto {
}
