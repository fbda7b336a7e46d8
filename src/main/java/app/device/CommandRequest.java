/*
 * Holds one command as public fields that DeviceClient.sendCommand reads, so each field can still
 * be changed after construction.
 */
package app.device;

/**
 * One command for a device: the DID, the channel, the command id and the payload bytes as the
 * ProtocolMessages / AVIOCTRLDEFs builders make them. DeviceClient.sendCommand sends it.
 */
public class CommandRequest {
    public String did;
    public int channel;
    public int command;
    public byte[] data;

    public CommandRequest(String did, int channel, int command, byte[] data) {
        this.did = did;
        this.channel = channel;
        this.command = command;
        // A null payload becomes an empty array, so data is non-null right after construction.
        this.data = data == null ? new byte[0] : data;
    }
}
