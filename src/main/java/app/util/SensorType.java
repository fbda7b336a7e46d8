package app.util;

/**
 * Sensor kinds of the alarm host, as shown in the sensor pickers.
 */
public class SensorType {

    /** One row of a sensor-type picker: the shown name and the type code. */
    public static class TypeEntry {
        public String name;
        public int type;

        public TypeEntry(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }
}
