package obvatia.spring;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.springframework.context.ApplicationContext;

import obvatia.bl.Main;

/**
 * Fills the fields of an object that Spring does not make (the application server, the
 * scheduled processes, ...): every field of the object and its superclasses whose type is an
 * interface of the application (the persistence delegates IPD..., the managers) and that is
 * still empty gets the bean of the application context that implements it.
 */
public class DependencyInjector {

	private DependencyInjector() {
	}

	public static void injectDependencies(Object target) {
		ApplicationContext ctx = Main.applicationContext;
		if (ctx == null || target == null)
			return;
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Class<?> type = f.getType();
				if (!type.isInterface() || !type.getName().startsWith("obvatia.") || Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
					continue;
				try {
					f.setAccessible(true);
					if (f.get(target) != null)
						continue;
					Map<String, ?> beans = ctx.getBeansOfType(type);
					if (beans.size() == 1)
						f.set(target, beans.values().iterator().next());
				}
				catch (IllegalAccessException e) {
					throw new IllegalStateException("Field " + f + " cannot be filled", e);
				}
			}
		}
	}
}
