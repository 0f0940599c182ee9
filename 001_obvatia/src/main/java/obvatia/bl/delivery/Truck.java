/*
 * Describes a truck by code and description and ties it to a stock room and a location within one.
 * The bean only stores these references for persistence and does no lookups itself.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;

/**
 * Truck entity.
 */
public class Truck extends PersistentObject {
    private static final long serialVersionUID = 1L;

    private String code;
    private String description;
    private StockRoom stockRoom;
    /**
     * Set independently of stockRoom; the class does not check that the location lies in that
     * stock room.
     */
    private StockRoomLocation stockRoomLocation;

    public Truck() {
        super();
    }

    public Truck(long id) {
        super(id);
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

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    public StockRoomLocation getStockRoomLocation() {
        return stockRoomLocation;
    }

    public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
        this.stockRoomLocation = stockRoomLocation;
    }
}
