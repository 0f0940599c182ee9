package obvatia.util;

public class ABSConstraint {
}
