package ui.drawable;

/**
 * Objects implementing this interface will be recycled automatically
 * if they are not in use.
 */
public interface RecycleMarker {
    /**
     * True when a holder starts using the object, false when it stops.
     */
    void setInUse(boolean inUse);
}
