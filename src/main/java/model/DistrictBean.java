/*
 * Immutable pair of district name and zipcode, built by ProvinceXmlHandler and added to its
 * enclosing city's district list.
 */
package model;

/** A district of the address picker's data file and its postal code. */
public class DistrictBean {
    private final String name;
    private final String code;

    public DistrictBean(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
