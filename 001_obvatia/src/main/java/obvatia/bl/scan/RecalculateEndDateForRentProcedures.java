package obvatia.bl.scan;


public class RecalculateEndDateForRentProcedures {
}
