/*
 * Stores command and channel packed into a two-element codes array, next to the raw payload, all
 * as public mutable fields.
 */
package app.device;

/**
 * A command reply (or a command the device sends on its own, e.g. 33087 power/signal):
 * codes[0] is the command id, codes[1] the channel; data is the reply payload.
 */
public class ResponseData {
    public int[] codes;
    public byte[] data;

    public ResponseData(int command, int channel, byte[] data) {
        this.codes = new int[]{command, channel};
        this.data = data;
    }
}
