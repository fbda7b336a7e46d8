package app.callback;

import app.util.ProtocolMessages;

/** What a row of a socket's schedule list (ScheduleAdapter) reports. */
public interface ScheduleListener {

    /** The schedule's enabled switch was flipped. */
    void onEnableChanged(ProtocolMessages.ScheduleRecord record, boolean enabled);

    /** The on (true) or off (false) button of the schedule was tapped: what the socket is switched to. */
    void onStatusClick(ProtocolMessages.ScheduleRecord record, boolean on);

    /** The row was tapped. */
    void onItemClick(ProtocolMessages.ScheduleRecord record);

    /** The row was pressed long. */
    void onItemLongClick(ProtocolMessages.ScheduleRecord record);
}
