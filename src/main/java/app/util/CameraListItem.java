/*
 * Immutable pair of a camera name and an already-added flag, set once in the constructor and only
 * read afterwards.
 */
package app.util;

/** A camera offered for choosing in CameraListAdapter's list mode: its name and whether it is added already. */
public class CameraListItem {
    private final String name;
    private final boolean added;

    public CameraListItem(String name, boolean added) {
        this.name = name;
        this.added = added;
    }

    public String getName() {
        return name;
    }

    public boolean isAdded() {
        return added;
    }
}
