/*
 * Holds one city name and a district list that starts empty. Callers add districts through
 * getDistricts, which returns the list itself, while the name is fixed at construction.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/** A city of the address picker's data file with its districts. */
public class CityBean {
    private final String name;
    private final List<DistrictBean> districts = new ArrayList<>();

    public CityBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, not a copy, so adding to the result is how districts are filled.
     */
    public List<DistrictBean> getDistricts() {
        return districts;
    }
}
