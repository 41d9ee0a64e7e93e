/*
 * Base class for handlers chosen by one AID. The constructor builds the exact SELECT command to
 * match and a select response. By default, process fails.
 */
package alletor.nedapaccess.com.nfc.impl.apdu;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public abstract class BaseApduHandler implements ApduHandler {
    public static final byte[] SW_OK = new byte[] { (byte)0x90, (byte)0x00 };
    public static final byte[] SW_UNKNOWN_ERROR = new byte[] { (byte)0x6F, (byte)0x00 };
    protected final Context context;
    protected final byte[] selectApdu;
    protected final byte[] selectResponse;

    public BaseApduHandler(Context context, byte[] aid) {
        this.context = context;
        // Builds an ISO 7816-4 SELECT by name: header 00 A4 04 00, then Lc set to the AID length,
        // then the AID. A 7-byte AID gives 12 bytes. An added Le byte prevents a match.
        this.selectApdu = ByteBuffer.allocate(aid.length + 5).order(ByteOrder.BIG_ENDIAN).putInt(0x00A40400).put((byte)aid.length).put(aid).array();
        // This is an FCI template 6F holding tag 84 with the AID, followed by SW_OK.
        this.selectResponse = ByteBuffer.allocate(aid.length + 6).put((byte)0x6F).put((byte)(aid.length + 2)).put((byte)0x84).put((byte)aid.length).put(aid).put(SW_OK).array();
    }

    public final boolean matches(byte[] apdu) {
        return Arrays.equals(this.selectApdu, apdu);
    }

    public byte[] process(byte[] apdu) {
        return SW_UNKNOWN_ERROR;
    }
}
