/*
 * Serializable row for one buffer: ID, code, description, the production process as an int and the
 * item count, each with plain getters and setters and no checks.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * A production process buffer of a plant, with the number of unique items now in it (within the
 * monitor's filter).
 */
public class ProductionProcessBufferDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String code;
    private String description;
    private int productionProcess;
    /**
     * A primitive int, so it reads 0 until it is set, the same value as an empty buffer.
     */
    private int numberOfItems;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getProductionProcess() {
        return productionProcess;
    }

    public void setProductionProcess(int productionProcess) {
        this.productionProcess = productionProcess;
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }

    public void setNumberOfItems(int numberOfItems) {
        this.numberOfItems = numberOfItems;
    }

}
