/*
 * Describes a delivery term: a code, a currency, active and default flags and a maximum net order
 * value, with per-language descriptions kept by PersistentObjectDesc. descriptionUserLang is a
 * separate plain string and is not linked to the descriptions added through setDescription.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Currency;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;

/**
 * DeliveryTerm entity.
 */
public class DeliveryTerm extends PersistentObjectDesc {
    private static final long serialVersionUID = 1L;

    private boolean active;
    private String code;
    private Currency currency;
    /**
     * Nothing in this class makes sure that only one term carries the default flag.
     */
    private boolean defaultDeliveryTerm;
    private String descriptionUserLang;
    /**
     * Primitive double, so an unset maximum reads 0.0. No order value is compared against it here.
     */
    private double maxNetOrderValue;

    public DeliveryTerm() {
        super();
    }

    public DeliveryTerm(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public boolean isDefaultDeliveryTerm() {
        return defaultDeliveryTerm;
    }

    public void setDefaultDeliveryTerm(boolean defaultDeliveryTerm) {
        this.defaultDeliveryTerm = defaultDeliveryTerm;
    }

    public String getDescriptionUserLang() {
        return descriptionUserLang;
    }

    public void setDescriptionUserLang(String descriptionUserLang) {
        this.descriptionUserLang = descriptionUserLang;
    }

    public double getMaxNetOrderValue() {
        return maxNetOrderValue;
    }

    public void setMaxNetOrderValue(double maxNetOrderValue) {
        this.maxNetOrderValue = maxNetOrderValue;
    }

    /**
     * Keeps the description for the language, replacing the one it had.
     */
    public void setDescription(Language language, String description) {
        // Wraps the text in a DescriptionObject with type 'U' and the given language, then passes
        // it to the superclass's addDescription. That method decides what happens to a description
        // the language already has.
        addDescription(new DescriptionObject('U', language, description));
    }
}
