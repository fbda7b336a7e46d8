package app.event;

/** EventBus event: the device list changed (a device was added or removed). */
public class DeviceListChangedEvent {
}
