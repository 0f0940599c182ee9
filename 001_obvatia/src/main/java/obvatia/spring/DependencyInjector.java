/*
 * Walks the class hierarchy of the object up to Object and looks at every instance field whose
 * type is an obvatia type with at least one bean in Main's Spring context. Each such field that is
 * still null is set to that bean. Nothing happens while the context is null.
 */
package obvatia.spring;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.context.ApplicationContext;

import obvatia.bl.Main;

/**
 * Fills the fields of an object that Spring does not make (the application server, the
 * scheduled processes, ...): every field of the object and its superclasses whose type is one
 * of the application's beans (the persistence delegates IPD..., the services, the managers) and
 * that is still empty gets that bean. The bean is looked up by type the way Spring resolves it
 * (a scoped manager resolves to its proxy); where several beans have the type, the field's
 * name picks one, as Spring's autowiring does.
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
				// Static, final, primitive, array and non-obvatia fields are skipped, so only
				// fields that can take a bean are touched and final fields are never written.
				if (type.isPrimitive() || type.isArray() || !type.getName().startsWith("obvatia.") || Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
					continue;
				String[] names = ctx.getBeanNamesForType(type);
				if (names.length == 0)
					continue;
				try {
					f.setAccessible(true);
					// Fields that already have a value keep it, so a second call changes nothing,
					// and neither does a call after a constructor has filled a field.
					if (f.get(target) != null)
						continue;
					Object bean;
					try {
						bean = ctx.getBean(type);
					}
					catch (NoUniqueBeanDefinitionException e) {
						// With several candidate beans, a field is filled only if its name is one
						// of the bean names. For example, a field named orderService whose type
						// has the beans orderService and archiveService gets orderService, while a
						// field named service stays null.
						if (!Arrays.asList(names).contains(f.getName()))
							continue;
						bean = ctx.getBean(f.getName(), type);
					}
					f.set(target, bean);
				}
				catch (IllegalAccessException e) {
					// An access failure stops the injection with an unchecked exception.
					throw new IllegalStateException("Field " + f + " cannot be filled", e);
				}
			}
		}
	}
}
