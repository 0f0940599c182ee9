/*
 * Fills the delegate fields of each business-work object as soon as it is constructed, using the
 * injector that Main also applies to the context's beans.
 */
package obvatia.bl;

import obvatia.spring.DependencyInjector;

/**
 * Base of the objects that carry out one piece of business work; their persistence delegates
 * (the IPD... fields) are filled from the server's context when they are made.
 */
public class MethodObject
{
	public MethodObject()
	{
		DependencyInjector.injectDependencies(this);
	}
}
