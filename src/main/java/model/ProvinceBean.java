/*
 * Holds a province name and a city list that ProvinceXmlHandler fills through getCities(), which
 * returns the live list itself rather than a copy.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/** A province of the address picker's data file (assets/province_data.xml) with its cities. */
public class ProvinceBean {
    private final String name;
    private final List<CityBean> cities = new ArrayList<>();

    public ProvinceBean(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<CityBean> getCities() {
        return cities;
    }
}
