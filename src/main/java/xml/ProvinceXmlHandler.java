/*
 * SAX handler that builds the province tree as elements start: a province opens a new
 * ProvinceBean, a city attaches to the latest province, and a district attaches to the latest
 * city. Parse a document with it, then read getProvinces(). The list is never cleared, so reusing
 * the handler for a second parse appends to the first result.
 */
package xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

import model.CityBean;
import model.DistrictBean;
import model.ProvinceBean;

/**
 * Reads the address picker's data file: &lt;province name&gt; holding &lt;city name&gt; holding
 * &lt;district name zipcode/&gt;, in document order.
 */
public class ProvinceXmlHandler extends DefaultHandler {
    private final List<ProvinceBean> provinces = new ArrayList<>();
    private ProvinceBean province;
    private CityBean city;

    public List<ProvinceBean> getProvinces() {
        return provinces;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Read for every element, whatever its tag; a missing attribute gives a null name.
        String name = attributes.getValue("name");
        if ("province".equals(qName)) {
            province = new ProvinceBean(name);
            provinces.add(province);
        } else if ("city".equals(qName) && province != null) {
            city = new CityBean(name);
            province.getCities().add(city);
        } else if ("district".equals(qName) && city != null) {
            city.getDistricts().add(new DistrictBean(name, attributes.getValue("zipcode")));
        }
    }
}
