/*
 * Android host card emulation service that routes each incoming APDU to one handler. With no
 * handler selected, the command is offered to the handlers in list order until one matches. That
 * handler then receives every later command until it replies exactly SW_UNKNOWN_ERROR, which
 * clears the selection.
 */
package alletor.nedapaccess.com.nfc.impl.apdu;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import alletor.nedapaccess.com.crypto.HexUtils;

public class CustomHostAdpuService extends HostApduService {
    private final List<ApduHandler> handlers = new ArrayList<>();
    private ApduHandler activeHandler;

    public void onCreate() {
        super.onCreate();
        // The only handler is created when the service starts, so it reads the active identity at
        // that moment.
        this.handlers.add(new IdentityApduHandler(this));
    }

    /**
     * activeHandler is kept here, so the next reader session starts with the same handler.
     */
    public void onDeactivated(int reason) {
    }

    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        String.format("Rx: %s", HexUtils.bytesToHex(apdu));
        // Without an active handler, pick the first one that accepts this command
        if(this.activeHandler == null) {
            Iterator<ApduHandler> iterator = this.handlers.iterator();
            while(iterator.hasNext()) {
                ApduHandler handler = iterator.next();
                if(handler.matches(apdu)) {
                    this.activeHandler = handler;
                    break;
                }
            }
        }

        byte[] response;
        if(this.activeHandler == null) {
            // No handler matched, so nothing is selected and the next command is offered to the
            // handlers again.
            response = BaseApduHandler.SW_UNKNOWN_ERROR;
        } else {
            response = this.activeHandler.process(apdu);
        }

        String.format("Tx: %s", HexUtils.bytesToHex(response));
        if(Arrays.equals(response, BaseApduHandler.SW_UNKNOWN_ERROR)) {
            this.activeHandler = null;
        }

        return response;
    }
}
