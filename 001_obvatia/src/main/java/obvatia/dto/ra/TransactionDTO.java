/*
 * Carries one transaction as a serializable bean. It records who created it and when, holds links
 * to an invoice, invoice line, route, stop, reason code and wearer, and carries a type code, a
 * signature image string and numbered general slots of doubles, longs, long dates and strings. The
 * class gives the numbered slots no meaning, so the code that writes a transaction and the code
 * that reads it have to agree on what each slot holds. Every accessor copies its value in or out
 * unchanged.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.Date;

public class TransactionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive longs such as creationSystemUserID, creationTimestamp, invoiceID, invoiceLineID,
     * stopDtoID and transactionDtoID read 0 when unset, so a missing value and a real 0 look the
     * same.
     */
    private long creationSystemUserID;
    private long creationTimestamp;
    /**
     * The numbered slots use wrapper types, so each starts null and null can mark an empty slot;
     * unboxing a null slot into a primitive throws NullPointerException. They are declared in text
     * sort order, which puts double10 between double1 and double2, but they still run from 1 to
     * 10.
     */
    private Double double1;
    private Double double10;
    private Double double2;
    private Double double3;
    private Double double4;
    private Double double5;
    private Double double6;
    private Double double7;
    private Double double8;
    private Double double9;
    /**
     * Held as a plain String; no encoding or size is checked here.
     */
    private String imageSignature;
    private long invoiceID;
    private long invoiceLineID;
    private Long long1;
    private Long long10;
    private Long long2;
    private Long long3;
    private Long long4;
    private Long long5;
    private Long long6;
    private Long long7;
    private Long long8;
    private Long long9;
    /**
     * Five date slots held as Long values rather than Date objects, each null until set.
     */
    private Long longDate1;
    private Long longDate2;
    private Long longDate3;
    private Long longDate4;
    private Long longDate5;
    /**
     * reasonCodeID, routeID and stopID are nullable Long links, unlike the primitive invoiceID and
     * invoiceLineID, so only these can be recorded as absent.
     */
    private Long reasonCodeID;
    private Long routeID;
    /**
     * A primitive long kept separate from the nullable stopID; neither is filled from the other.
     */
    private long stopDtoID;
    private Long stopID;
    private String string1;
    private String string10;
    private String string2;
    private String string3;
    private String string4;
    private String string5;
    private String string6;
    private String string7;
    private String string8;
    private String string9;
    /**
     * Primitive, so it reads 0 until set.
     */
    private long transactionDtoID;
    /**
     * A nullable Integer that stays null until set; nothing here checks the value against any list
     * of codes.
     */
    private Integer type;
    /**
     * wearerID and wearerInvID are separate nullable links; neither is derived from the other.
     */
    private Long wearerID;
    private Long wearerInvID;

    public long getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(long creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Double getDouble1() {
        return double1;
    }

    /**
     * Stores the reference passed in, and passing null clears the slot.
     */
    public void setDouble1(Double double1) {
        this.double1 = double1;
    }

    public Double getDouble10() {
        return double10;
    }

    public void setDouble10(Double double10) {
        this.double10 = double10;
    }

    public Double getDouble2() {
        return double2;
    }

    public void setDouble2(Double double2) {
        this.double2 = double2;
    }

    public Double getDouble3() {
        return double3;
    }

    public void setDouble3(Double double3) {
        this.double3 = double3;
    }

    public Double getDouble4() {
        return double4;
    }

    public void setDouble4(Double double4) {
        this.double4 = double4;
    }

    public Double getDouble5() {
        return double5;
    }

    public void setDouble5(Double double5) {
        this.double5 = double5;
    }

    public Double getDouble6() {
        return double6;
    }

    public void setDouble6(Double double6) {
        this.double6 = double6;
    }

    public Double getDouble7() {
        return double7;
    }

    public void setDouble7(Double double7) {
        this.double7 = double7;
    }

    public Double getDouble8() {
        return double8;
    }

    public void setDouble8(Double double8) {
        this.double8 = double8;
    }

    public Double getDouble9() {
        return double9;
    }

    public void setDouble9(Double double9) {
        this.double9 = double9;
    }

    public String getImageSignature() {
        return imageSignature;
    }

    public void setImageSignature(String imageSignature) {
        this.imageSignature = imageSignature;
    }

    public long getInvoiceID() {
        return invoiceID;
    }

    public void setInvoiceID(long invoiceID) {
        this.invoiceID = invoiceID;
    }

    public long getInvoiceLineID() {
        return invoiceLineID;
    }

    public void setInvoiceLineID(long invoiceLineID) {
        this.invoiceLineID = invoiceLineID;
    }

    /**
     * Returns the stored Long as is, so callers assigning it to a long must handle null first.
     */
    public Long getLong1() {
        return long1;
    }

    public void setLong1(Long long1) {
        this.long1 = long1;
    }

    public Long getLong10() {
        return long10;
    }

    public void setLong10(Long long10) {
        this.long10 = long10;
    }

    public Long getLong2() {
        return long2;
    }

    public void setLong2(Long long2) {
        this.long2 = long2;
    }

    public Long getLong3() {
        return long3;
    }

    public void setLong3(Long long3) {
        this.long3 = long3;
    }

    public Long getLong4() {
        return long4;
    }

    public void setLong4(Long long4) {
        this.long4 = long4;
    }

    public Long getLong5() {
        return long5;
    }

    public void setLong5(Long long5) {
        this.long5 = long5;
    }

    public Long getLong6() {
        return long6;
    }

    public void setLong6(Long long6) {
        this.long6 = long6;
    }

    public Long getLong7() {
        return long7;
    }

    public void setLong7(Long long7) {
        this.long7 = long7;
    }

    public Long getLong8() {
        return long8;
    }

    public void setLong8(Long long8) {
        this.long8 = long8;
    }

    public Long getLong9() {
        return long9;
    }

    public void setLong9(Long long9) {
        this.long9 = long9;
    }

    public Long getLongDate1() {
        return longDate1;
    }

    public void setLongDate1(Long longDate1) {
        this.longDate1 = longDate1;
    }

    public Long getLongDate2() {
        return longDate2;
    }

    public void setLongDate2(Long longDate2) {
        this.longDate2 = longDate2;
    }

    public Long getLongDate3() {
        return longDate3;
    }

    public void setLongDate3(Long longDate3) {
        this.longDate3 = longDate3;
    }

    public Long getLongDate4() {
        return longDate4;
    }

    public void setLongDate4(Long longDate4) {
        this.longDate4 = longDate4;
    }

    public Long getLongDate5() {
        return longDate5;
    }

    public void setLongDate5(Long longDate5) {
        this.longDate5 = longDate5;
    }

    public Long getReasonCodeID() {
        return reasonCodeID;
    }

    public void setReasonCodeID(Long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }

    public Long getRouteID() {
        return routeID;
    }

    public void setRouteID(Long routeID) {
        this.routeID = routeID;
    }

    public long getStopDtoID() {
        return stopDtoID;
    }

    public void setStopDtoID(long stopDtoID) {
        this.stopDtoID = stopDtoID;
    }

    public Long getStopID() {
        return stopID;
    }

    public void setStopID(Long stopID) {
        this.stopID = stopID;
    }

    public String getString1() {
        return string1;
    }

    public void setString1(String string1) {
        this.string1 = string1;
    }

    public String getString10() {
        return string10;
    }

    public void setString10(String string10) {
        this.string10 = string10;
    }

    public String getString2() {
        return string2;
    }

    public void setString2(String string2) {
        this.string2 = string2;
    }

    public String getString3() {
        return string3;
    }

    public void setString3(String string3) {
        this.string3 = string3;
    }

    public String getString4() {
        return string4;
    }

    public void setString4(String string4) {
        this.string4 = string4;
    }

    public String getString5() {
        return string5;
    }

    public void setString5(String string5) {
        this.string5 = string5;
    }

    public String getString6() {
        return string6;
    }

    public void setString6(String string6) {
        this.string6 = string6;
    }

    public String getString7() {
        return string7;
    }

    public void setString7(String string7) {
        this.string7 = string7;
    }

    public String getString8() {
        return string8;
    }

    public void setString8(String string8) {
        this.string8 = string8;
    }

    public String getString9() {
        return string9;
    }

    public void setString9(String string9) {
        this.string9 = string9;
    }

    public long getTransactionDtoID() {
        return transactionDtoID;
    }

    public void setTransactionDtoID(long transactionDtoID) {
        this.transactionDtoID = transactionDtoID;
    }

    /**
     * Returns null when no type was set, and a switch on that null result throws
     * NullPointerException.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getWearerID() {
        return wearerID;
    }

    public void setWearerID(Long wearerID) {
        this.wearerID = wearerID;
    }

    public Long getWearerInvID() {
        return wearerInvID;
    }

    public void setWearerInvID(Long wearerInvID) {
        this.wearerInvID = wearerInvID;
    }

}
