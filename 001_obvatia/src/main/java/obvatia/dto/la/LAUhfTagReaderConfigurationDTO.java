/*
 * Holds one tag reader setting: an ID, a scan prefix filter, and a pair of strings naming a prefix
 * to replace and its replacement. It can be built empty and filled through setters, or filled in
 * one step by the four-argument constructor.
 */
package obvatia.dto.la;

import java.io.Serializable;

public class LAUhfTagReaderConfigurationDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String scanPrefixFilter;
    private String replacePrefix;
    private String replaceWith;

    /**
     * This constructor leaves id at zero and all three strings null. Every field must then be set
     * through its setter.
     */
    public LAUhfTagReaderConfigurationDTO() {
    }

    public LAUhfTagReaderConfigurationDTO(long id, String scanPrefixFilter, String replacePrefix, String replaceWith) {
        this.id = id;
        this.scanPrefixFilter = scanPrefixFilter;
        this.replacePrefix = replacePrefix;
        this.replaceWith = replaceWith;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getScanPrefixFilter() {
        return scanPrefixFilter;
    }

    public void setScanPrefixFilter(String scanPrefixFilter) {
        this.scanPrefixFilter = scanPrefixFilter;
    }

    public String getReplacePrefix() {
        return replacePrefix;
    }

    public void setReplacePrefix(String replacePrefix) {
        this.replacePrefix = replacePrefix;
    }

    public String getReplaceWith() {
        return replaceWith;
    }

    public void setReplaceWith(String replaceWith) {
        this.replaceWith = replaceWith;
    }

}
