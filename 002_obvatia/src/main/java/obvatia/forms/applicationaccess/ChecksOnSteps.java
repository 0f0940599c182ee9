/*
 * Chooses which workflow steps a check covers: active, inactive, or both.
 */
package obvatia.forms.applicationaccess;

/**
 * Which steps of a workflow a check looks at: the active ones, the inactive ones or all.
 */
public enum ChecksOnSteps {
	ACTIVE,
	INACTIVE,
	ALL
}
