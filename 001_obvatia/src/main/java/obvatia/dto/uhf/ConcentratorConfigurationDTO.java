/*
 * Serializable carrier of a concentrator's settings: its UHF readers, plant code and name, port,
 * tag filters, regions and description. Each setter stores the reference it is given, so the lists
 * stay shared with the caller. No setter checks its argument.
 */
package obvatia.dto.uhf;

import java.io.Serializable;
import java.util.List;
import obvatia.bl.uhf.WorkstationUHFReader;

public class ConcentratorConfigurationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<WorkstationUHFReader> uhfReaders;
    private String plantCode;
    private String plantName;
    /**
     * A primitive int, so it reads 0 until setPort is called.
     */
    private int port;
    /**
     * A raw List, as are uhfRegions below, so the code fixes no element type for either list.
     */
    private List uhfTagFilters;
    private List uhfRegions;
    private String concentratorDescription;

    public void setUhfReaders(List<WorkstationUHFReader> uhfReaders) {
        this.uhfReaders = uhfReaders;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUhfTagFilters(List uhfTagFilters) {
        this.uhfTagFilters = uhfTagFilters;
    }

    public void setUhfRegions(List uhfRegions) {
        this.uhfRegions = uhfRegions;
    }

    public void setConcentratorDescription(String concentratorDescription) {
        this.concentratorDescription = concentratorDescription;
    }

}
