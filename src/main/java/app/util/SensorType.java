/*
 * Each sensor kind is a SensorSelectType subclass that fixes its type code, title string, icon and
 * colour resource, and resolves the title through the Context when constructed. getInfo maps a
 * code the host reports back to a fresh instance of the matching kind, so list rows and pickers
 * share one set of looks. A new kind needs its own subclass and a case in getInfo, and if the host
 * lists it, an entry in SensorCatalog.addable.
 */
package app.util;

import android.content.Context;

import com.raltazo.acebell.R;

/**
 * Sensor kinds of the alarm host, as shown in the sensor pickers. The type code is the list the
 * host reports a sensor in (SensorListActivity tags each record with it): 5 (1033), 7 (1043),
 * 6 (1047), 0 (1061), 13 sockets (1075), 14 sirens (1079). Water sensors are in none of the
 * host's lists.
 */
public class SensorType {

    /** Type codes whose sensors have no switch. */
    public static final class Kind {
        /**
         * A single code, the water kind's 1.
         */
        public static final int NO_SWITCH = WaterSensorType.TYPE;
    }

    /** One row of a sensor-type picker: the shown title and the type code, with the list row's icon and colour. */
    public static class SensorSelectType {
        public String title;
        public int type;
        public int iconRes;
        /**
         * Holds a colour resource id (R.color) in every kind below.
         */
        public int backgroundRes;

        public SensorSelectType(Context context, int titleRes, int type, int iconRes, int backgroundRes) {
            // The title is looked up once, here, in the Context's current language, so it does not
            // follow later locale changes.
            this.title = context.getString(titleRes);
            this.type = type;
            this.iconRes = iconRes;
            this.backgroundRes = backgroundRes;
        }
    }

    public static class DoorSensorType extends SensorSelectType {
        public static final int TYPE = 5;

        public DoorSensorType(Context context) {
            super(context, R.string.sensor_type_door, TYPE, R.mipmap.sensor_type_door, R.color.sensor_door);
        }
    }

    public static class SocketSensorType extends SensorSelectType {
        public static final int TYPE = 13;

        public SocketSensorType(Context context) {
            super(context, R.string.sensor_type_socket, TYPE, R.mipmap.sensor_type_socket, R.color.sensor_socket);
        }
    }

    public static class MotionSensorType extends SensorSelectType {
        public static final int TYPE = 7;

        public MotionSensorType(Context context) {
            super(context, R.string.sensor_type_motion, TYPE, R.mipmap.sensor_type_motion, R.color.sensor_motion);
        }
    }

    public static class SmokeSensorType extends SensorSelectType {
        public static final int TYPE = 6;

        public SmokeSensorType(Context context) {
            super(context, R.string.sensor_type_smoke, TYPE, R.mipmap.sensor_type_smoke, R.color.sensor_smoke);
        }
    }

    public static class GasSensorType extends SensorSelectType {
        public static final int TYPE = 0;

        public GasSensorType(Context context) {
            super(context, R.string.sensor_type_gas, TYPE, R.mipmap.sensor_type_gas, R.color.sensor_gas);
        }
    }

    /**
     * Constructed only through getInfo; SensorCatalog.addable leaves it out.
     */
    public static class WaterSensorType extends SensorSelectType {
        public static final int TYPE = 1;

        public WaterSensorType(Context context) {
            super(context, R.string.sensor_type_water, TYPE, R.mipmap.sensor_type_water, R.color.sensor_water);
        }
    }

    public static class AlarmSensorType extends SensorSelectType {
        public static final int TYPE = 14;

        public AlarmSensorType(Context context) {
            super(context, R.string.sensor_type_alarm, TYPE, R.mipmap.sensor_type_alarm, R.color.sensor_alarm);
        }
    }

    /** The kind with that type code (a door sensor's look for a code no kind has). */
    public static SensorSelectType getInfo(int type, Context context) {
        // Each call returns a new object. Code 5 has no case of its own and falls to default, as
        // does any unknown code: getInfo(99, context) gives a door sensor.
        switch (type) {
            case SocketSensorType.TYPE: return new SocketSensorType(context);
            case MotionSensorType.TYPE: return new MotionSensorType(context);
            case SmokeSensorType.TYPE: return new SmokeSensorType(context);
            case GasSensorType.TYPE: return new GasSensorType(context);
            case WaterSensorType.TYPE: return new WaterSensorType(context);
            case AlarmSensorType.TYPE: return new AlarmSensorType(context);
            default: return new DoorSensorType(context);
        }
    }
}
