/*
 * Builds formatting for report field elements. For numbers, it either changes the element's
 * separator symbols in place or returns a formatNumberInet formula string that repeats the
 * element's number settings. For dates and times, it returns a getFormat formula string that
 * carries the locale index, a date/time order and the element's second type. formatNumber hands
 * off to formatSimpleNumber and then formatSimpleNumberFormula, and formatDateTime uses
 * getDateTimeOrder when the field does not supply its own order. All methods are static and share
 * no state, and a null result means no formula was built.
 */
package obvatia.reportserver;

import obvatia.util.ExceptionHandler;

import com.inet.report.DatabaseField;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.FormulaField;
import com.inet.report.PromptField;
import com.inet.report.SpecialField;
import com.inet.report.SummaryField;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class FormatReportFields {
    
    /**
     * Formats the field element fElem with the given separators.
     * Prompt fields and normal formula fields are returned as a formatNumberInet formula call.
     * For other fields the decimal separator and thousands separator of the element are modified
     * and, in debug mode, the colors for formatted fields are set.
     * 
     * @param fElem
     * @param decimalSeparator
     * @param thousandsSeparator
     * @param disableColors
     * @throws java.lang.Exception
     */
    public static String formatNumber(FieldElement fElem, String decimalSeparator, String thousandsSeparator, boolean disableColors) throws Exception{       
        Field field = fElem.getField();
                
        // Only type 16, and type 13 whose formula type is 0, get a formula string. Any other field
        // is changed in place and gets null, so callers must handle both results.
        if(field.getType() == 16 || (field.getType() == 13 && 0 == ((FormulaField)field).getFormulaType())){
           return formatSimpleNumber(fElem, decimalSeparator, thousandsSeparator);
        } else {
            if(decimalSeparator != null){
                // A null separator leaves the element's current symbol unchanged.
                fElem.setDecimalSeparatorSymbol(decimalSeparator);
            }
            // The thousands symbol is replaced only when the element already uses a thousands
            // separator, so this never turns grouping on.
            if(fElem.getUseThousandsSeparator() && thousandsSeparator!=null){
                fElem.setThousandsSeparatorSymbol(thousandsSeparator);
            }
       }
       // Debug colouring is reached only on the in-place path, because the formula path has
       // already returned.
       if(MainReportServer.isDebugMode()){
           Utils.setColorsForFormattedFields(fElem, disableColors);
       }
       return null;
    }
    
    /**
     * Formats prompt field value or formula field
     * 
     * @param fElem
     * @return
     */
    private static String formatSimpleNumber(FieldElement fElem, String decimalSeparator, String thousandsSeparator){ 
        Field field = fElem.getField();
        
        // Both branches reach the same builder, and any other type gives null. formatNumber only
        // calls this for types 16 and 13.
        if(field.getType() == 16){
            return formatSimpleNumberFormula(fElem, decimalSeparator, thousandsSeparator);
        } 
        
        if(field.getType() == 13){
           return formatSimpleNumberFormula(fElem, decimalSeparator, thousandsSeparator);
        }
        return null;
    }
    
    private static String formatSimpleNumberFormula(FieldElement fElem, String decimalSeparator, String thousandsSeparator){        
        Field field = fElem.getField();
        String formula = "";
        
        if(field.getType() == 16){
            // For a prompt field, the current value becomes a literal number in the formula. For
            // example, an integer 5 becomes "5.0" through doubleValue.
            Object promptValue = ((PromptField)(Object)field).getPromptValue();
            if(promptValue == null){
                // With no prompt value yet, an empty string is returned instead of a
                // formatNumberInet call.
                return "";
            }
            formula = "" + ((Number)promptValue).doubleValue();
        } else if (field.getType() == 13){             
            formula = Utils.trimComments(((FormulaField)field).getFormula());
        } 
     
        if (formula != null) {
            formula = formula.trim();
        }    
       
        if(formula != null){
            formula = Utils.trimNewLineChars(formula);
        }

        // Trailing semicolons are reduced to one, preceded by a space. For example, "x + 1;;"
        // becomes "x + 1 ;" before it is wrapped in parentheses below.
        if(formula != null && formula.endsWith(";")){
            while(formula != null && formula.endsWith(";"))
                formula = formula.substring(0, formula.length()-1);
            
            formula = formula + " " + ";";
        }
        String formatted = null;
        boolean isEmptyFormula = true;
        
        String formulaFormatting = null;
        formulaFormatting = fElem.getNDecimalPlacesFormula() == null ? "" : Utils.trimComments(fElem.getNDecimalPlacesFormula().getFormula());
        // A decimal-places formula that is missing or blank after comments are stripped counts as
        // empty, so the element's fixed count is used.
        isEmptyFormula = (fElem.getNDecimalPlacesFormula() == null || formulaFormatting.trim().length() == 0 ? true : false);
        
        // Decimals is either the fixed count as text, such as "2", or the formula in parentheses,
        // such as "(a + b)". The fixed count is also passed separately below.
        String decimals = isEmptyFormula ? ""+fElem.getNDecimalPlaces() : "(" + formulaFormatting + ")";

        formulaFormatting = fElem.getRoundingFormula() == null ? "" : Utils.trimComments(fElem.getRoundingFormula().getFormula());
        isEmptyFormula = (fElem.getRoundingFormula() == null || formulaFormatting.trim().length() == 0 ? true : false);
 
        // Rounding follows the same rule as decimals, but the later flag argument tests only for a
        // null rounding formula, not for a blank one.
        String roundings = isEmptyFormula ? ""+fElem.getRounding() : "(" + formulaFormatting + ")";
        
        int fieldsClipping = -1;
        
        // When clipping is allowed the value stays -1. Otherwise it is the width divided by 60 as
        // an integer, so a width of 1500 gives 25.
        if(! fElem.isAllowFieldClipping()){
            fieldsClipping = fElem.getWidth()/60;
        }
        String zeroValueString;
        zeroValueString = fElem.getZeroValueString();
        
        // A null value or the "<Default Format>" marker is sent as an empty quoted string.
        if (zeroValueString == null || zeroValueString.equals("<Default Format>")) {
            zeroValueString = "";
        }

        // Arguments are joined in a fixed position order. When thousandsSeparator is null the last
        // argument is left out entirely, so the call has one argument fewer.
        formatted = "formatNumberInet( (" + formula + ")" + ", "
                + fElem.getSuppressIfZero() + ", "
                + fieldsClipping + ", "
                + fElem.getUseLeadingZero() + ", "
                + "\"" + zeroValueString + "\" " + ", "
                + decimals + ", "
                + fElem.getNDecimalPlaces() + ", "
                + roundings + ", "
                + fElem.getRounding() + ", "
                + (fElem.getRoundingFormula() == null) + ", "
                + fElem.getNegativeType() + " , "
                + "\"" + (decimalSeparator == null ? fElem.getDecimalSeparatorSymbol() : decimalSeparator) + "\" "
                + (thousandsSeparator == null ? "" : ", \"" + thousandsSeparator + "\"")
                +" )";
        return formatted;
    }
    

    /**
     * Get formatted date/time
     *
     *
     * @param fElem
     * @param indexLocale
     * @return
     */
    public static String formatDateTime(FieldElement fElem, int indexLocale) throws Exception {
        Field field = fElem.getField();

        // Any type other than 10, 16, 14 or 13 returns null at once.
        if(field.getType() != 10 && field.getType() != 16
                && field.getType() != 14
                && field.getType() != 13){
            return null;
        }

        int dateTimeOrder = 0;
                
        // Type 14 takes its order from the element. Other types derive it from the value type,
        // where 9 gives 2, 10 gives 3, and 15 or anything else gives 0.
        if(field.getType() == 14) {
            dateTimeOrder = fElem.getDateTimeOrder();
        } else {
            dateTimeOrder = getDateTimeOrder(field);
        }
        
        String formula = null;
        if (field.getType() == 10 &&
                (((SpecialField)(Object)field).getSpecialType() == 0 ||
                ((SpecialField)(Object)field).getSpecialType() == 1)){
            
           SpecialField spField = (SpecialField)(Object)field;
           
           // Special type 0 forces order 2 and special type 1 forces order 3, which overrides the
           // order derived above.
           dateTimeOrder = spField.getSpecialType() == 0 ? 2 : 3;
                
            formula =  "getFormat(" + Utils.getOperationName(spField) + "(), "
                    + indexLocale + ", " + dateTimeOrder + ", " + fElem.getSecondType() + ")";
            
        } else if(field.getType() == 14 ) {
            // Value types 9 and 10 override the element's order with 2 and 3. Any other value type
            // keeps the element's order.
            if (field.getValueType() == 9) {
                dateTimeOrder = 2;
            }

            if (field.getValueType() == 10) {
                dateTimeOrder = 3;
            }                
            
            // The database field is referenced by name in braces, so the value is read when the
            // formula is evaluated.
            formula =  "getFormat({" + ((DatabaseField)(Object)field).getRefName() + "}, "
                    + indexLocale + ", " + dateTimeOrder + ", " + fElem.getSecondType() + ")";

        }  else if (field.getType() == 16) {
                Object promptValue = ((PromptField)(Object)field).getPromptValue();
                try {
                    // The prompt value is formatted now and embedded as a quoted string. If the
                    // value type is neither 9, 15 nor 10, formula stays null.
                    if (field.getValueType() == 9 || field.getValueType() == 15) {
                        formula = "getFormat(\"" + ReportFormatFunctions.getFormat((Date) promptValue, indexLocale, dateTimeOrder, fElem.getSecondType()) + "\","
                                + indexLocale + ", " + dateTimeOrder + ", " + fElem.getSecondType() + ")";
                    } else if (field.getValueType() == 10) {
                        formula = "getFormat(\"" + ReportFormatFunctions.getFormat((Time) promptValue, indexLocale, dateTimeOrder, fElem.getSecondType()) + "\","
                                + indexLocale + ", " + dateTimeOrder + ", " + fElem.getSecondType() + ")";
                    }
                } catch(Exception eee){                    
                    // This catch handles any failure in the Date or Time branch, including a
                    // failed cast, and tries the value again as a Timestamp. If that also fails,
                    // the exception is dropped and the result depends on whether formula was set
                    // earlier.
                    if(MainReportServer.getInstance().isDebugMode()){
                        System.out.println("timestamp exception");
                    }
                    try{
                        formula = "getFormat(\"" + ReportFormatFunctions.getFormat((Timestamp) promptValue, indexLocale, dateTimeOrder, fElem.getSecondType()) + "\","
                                + indexLocale + ", " + dateTimeOrder + ", " + fElem.getSecondType() + ")";
                    } catch(Exception e){}
                }             
                
            } else if (field.getType() == 13) {
                FormulaField fFormula = (FormulaField)field;                
                // An order of 0 comes from value type 15 or an unmatched type, and in that case
                // the element's own order is used.
                if(dateTimeOrder == 0){
                    dateTimeOrder = fElem.getDateTimeOrder();
                }
                formula = "getFormat( " + Utils.trimComments(fFormula.getFormula()) + ", " + indexLocale + ", "
                        + dateTimeOrder + ", " + fElem.getSecondType() + ")";
            } else if (field.getType() == 11) {
                SummaryField sField = (SummaryField)(Object)field;
                formula = null;
          }
            
        return formula;
    }
    
    /**
     * Determine and returns date order
     * 
     * @param field
     * @return
     */
    private static int getDateTimeOrder(Field field) {
        // If getValueType throws, the exception goes to ExceptionHandler and the result is 0.
        try {
            if (field.getValueType() == 9) {
                return 2;
            } else if (field.getValueType() == 15) {
                return 0; 
            } else if (field.getValueType() == 10) {
                return 3;
            } 
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return 0;
    }

}
