package app.callback;

/** What a row of the sensor list (SensorListAdapter) reports: its sensor is tapped, switched or to be deleted. */
public interface SensorListListener {

    /** The row was tapped: the sensor's type and its decoded id. */
    void onSensorClick(int type, String sensorId);

    /** The row's switch was flipped: the sensor's type and its decoded id. */
    void onSwitchToggled(int type, String sensorId);

    /** The row's delete button was tapped. */
    void onDeleteClick(String sensorId);
}
