package obvatia.spring;

public class DependencyInjector {
}
