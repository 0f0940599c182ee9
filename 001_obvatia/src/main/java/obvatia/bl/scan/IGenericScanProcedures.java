/*
 * Declares no methods, so implementing it adds only the type.
 */
package obvatia.bl.scan;


public interface IGenericScanProcedures {
}
