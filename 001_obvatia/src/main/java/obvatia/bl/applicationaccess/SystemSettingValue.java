/*
 * Kept at runtime so that reflection can find which field is tied to which setting code. It
 * applies to fields only, and settingCode has no default.
 */
package obvatia.bl.applicationaccess;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a screen that holds the value of the system setting of the code.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SystemSettingValue {

	String settingCode();

}
