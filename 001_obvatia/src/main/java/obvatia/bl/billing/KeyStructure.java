/*
 * A value key made of a budget text and a price, usable in hash maps and sets through its equals
 * and hashCode.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * KeyStructure.
 */
public class KeyStructure implements Serializable {
    private static final long serialVersionUID = 1L;

    public KeyStructure() {
    }

    private String budget;
    private Double price;

    public KeyStructure(String budget, double price) {
        this.budget = budget;
        this.price = Double.valueOf(price);
    }

    public String getBudget() {
        return budget;
    }

    public Double getPrice() {
        return price;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyStructure)) return false;
        KeyStructure k = (KeyStructure) o;
        // Double.equals compares exact bit patterns, so 0.0 and -0.0 differ; a null budget matches
        // only a null budget.
        return price.equals(k.price) && (budget == null ? k.budget == null : budget.equals(k.budget));
    }

    @Override
    public int hashCode() {
        return price.hashCode() * 31 + (budget == null ? 0 : budget.hashCode());
    }
}
