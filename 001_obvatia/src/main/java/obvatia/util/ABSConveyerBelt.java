package obvatia.util;

public class ABSConveyerBelt {
}
