/*
 * Builds the add-sensor picker list from the SensorType kinds the host keeps lists of, copying
 * each kind's title, type code and icon into a lighter row object.
 */
package app.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The sensor kinds a sensor can be added as (AddSensorActivity): those the host keeps a list of. */
public class SensorCatalog {

    /** One row of the add-sensor picker (SensorAdapter): name, type code, icon. */
    public static class SensorType {
        public String name;
        public int type;
        public int iconRes;

        public SensorType(String name, int type, int iconRes) {
            this.name = name;
            this.type = type;
            this.iconRes = iconRes;
        }
    }

    public static List<SensorType> addable(Context context) {
        List<SensorType> list = new ArrayList<>();
        // Inside this class the nested SensorType hides the top-level one, so the kinds are named
        // by their full path. The order is fixed: door, socket, motion, smoke, gas, siren, with
        // water left out.
        app.util.SensorType.SensorSelectType[] kinds = {
                new app.util.SensorType.DoorSensorType(context), new app.util.SensorType.SocketSensorType(context),
                new app.util.SensorType.MotionSensorType(context), new app.util.SensorType.SmokeSensorType(context),
                new app.util.SensorType.GasSensorType(context), new app.util.SensorType.AlarmSensorType(context)};
        for (app.util.SensorType.SensorSelectType kind : kinds) {
            list.add(new SensorType(kind.title, kind.type, kind.iconRes));
        }
        return list;
    }
}
