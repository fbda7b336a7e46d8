/*
 * Immutable message that carries only the DID of the device whose snapshot was saved.
 */
package app.event;

/** EventBus event: a new snapshot of a device was saved. */
public class SnapshotEvent {
    private final String did;

    public SnapshotEvent(String did) {
        this.did = did;
    }

    public String getDid() {
        return did;
    }
}
