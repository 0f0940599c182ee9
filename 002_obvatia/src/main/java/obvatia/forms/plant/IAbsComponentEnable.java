/*
 * Implementers answer through isEnable; callers use the answer to enable the dependent component.
 */
package obvatia.forms.plant;

/**
 * Tells whether a component that depends on another may be enabled now.
 */
public interface IAbsComponentEnable {

  public boolean isEnable();
}
