/*
 * Holds a bank's identification codes, IBAN, address, country and flags, together with a static
 * eleven test for account numbers. The stored elevenProof flag and the static
 * isElevenProof(String) are independent: the check never reads or sets the flag.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;

/**
 * BankInstitution entity.
 */
public class BankInstitution extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private Address address;
    private Country country;
    private String description;
    /**
     * A plain flag. Its getter shares the name isElevenProof with the static account check but
     * only returns what was set.
     */
    private boolean elevenProof;
    private String ibanno;
    private String idCode;
    private String internalIdCode;
    /**
     * laundryBank and laundryBankAccount are set separately; nothing here ties the account to the
     * flag.
     */
    private boolean laundryBank;
    private String laundryBankAccount;

    public BankInstitution() {
        super();
    }

    public BankInstitution(long id) {
        super(id);
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isElevenProof() {
        return elevenProof;
    }

    /**
     * Whether the account number passes the eleven test: the digits weighted from their count down
     * to 1 (the last digit) add up to a multiple of 11. Characters other than digits are left out.
     */
    public static boolean isElevenProof(String accountNumber) {
        if (accountNumber == null) {
            return false;
        }
        String digits = accountNumber.replaceAll("[^0-9]", "");
        // Null, or a string without any digit, fails the test.
        if (digits.length() == 0) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // Example: 123456789 gets weights 9 down to 1, giving 9+16+21+24+25+24+21+16+9 = 165 =
            // 15 × 11, so it passes; 1234 gives 4+6+6+4 = 20 and fails.
            sum += (digits.charAt(i) - '0') * (digits.length() - i);
        }
        return sum % 11 == 0;
    }

    public void setElevenProof(boolean elevenProof) {
        this.elevenProof = elevenProof;
    }

    public String getIbanno() {
        return ibanno;
    }

    public void setIbanno(String ibanno) {
        this.ibanno = ibanno;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getInternalIdCode() {
        return internalIdCode;
    }

    public void setInternalIdCode(String internalIdCode) {
        this.internalIdCode = internalIdCode;
    }

    public boolean isLaundryBank() {
        return laundryBank;
    }

    public void setLaundryBank(boolean laundryBank) {
        this.laundryBank = laundryBank;
    }

    public String getLaundryBankAccount() {
        return laundryBankAccount;
    }

    public void setLaundryBankAccount(String laundryBankAccount) {
        this.laundryBankAccount = laundryBankAccount;
    }
}
