/*
 * One reader's connection to the card, as CardReader uses it: USB (UsbCardReader over CcidCard),
 * classic Bluetooth and BLE (BluetoothReader over the FTReader SDK) and ACS terminals
 * (TerminalConnection over a javax.smartcardio Card). Each transport sends one APDU through
 * exchange; the ID card's commands of ApduCommands (select, read binary, get response) are built
 * here once for all of them.
 */
package reader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public interface CardReader2 {
    /** Powers the card on: 0, or a negative code when the card gives no answer. */
    int powerOnCard();

    /** The ATR of the powered card, or null. */
    byte[] getAtrBytes();

    /** The reader's identifying text that a licence names, "" when it has none. */
    String getDeviceName(ReaderDevice readerDevice);

    /** The reader's own name. */
    String describe(ReaderDevice readerDevice);

    DeviceType getType();

    /** Puts the ATR text into atr[0] and returns the card's protocol. */
    int readProtocolAndAtr(String[] atr);

    /** Powers the card off. */
    void powerOffCard();

    /** 1 with a card in the reader, 3 without one, 612 when the reader does not answer. */
    int getCardState();

    String getVersionInfo();

    String getSerialNumber();

    boolean isConnected();

    /** Sends one APDU; the card's answer ends in its status word, null when the transport fails. */
    byte[] exchange(byte[] apdu);

    /** Selects the application aid (hex) and returns the final status word, -1 without one. */
    default int selectApplication(String aid) {
        byte[] apdu = Arrays.copyOf(ApduCommands.selectAidCommand, 5 + aid.length() / 2);
        apdu[4] = (byte) (aid.length() / 2);
        for (int i = 0; i < aid.length() / 2; i++) {
            apdu[5 + i] = (byte) Integer.parseInt(aid.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] response = command(apdu);
        return response == null ? -1 : new Trailer(response, response.length).getCode();
    }

    /**
     * Reads length bytes from offset with read binary commands of at most 255 bytes each, on the
     * logical channel given in the class byte; null when the card refuses a part.
     */
    default byte[] readBinary(int channel, int offset, int length) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int done = 0; done < length; ) {
            int part = Math.min(255, length - done);
            byte[] apdu = ApduCommands.readBinaryCommand.clone();
            apdu[0] |= (byte) channel;
            apdu[2] = (byte) ((offset + done) >> 8);
            apdu[3] = (byte) (offset + done);
            apdu[6] = (byte) part;
            byte[] response = command(apdu);
            Trailer answer = response == null ? null : new Trailer(response, response.length);
            if (answer == null || answer.getCode() != 0x9000 || answer.getPayload().length != part) {
                return null;
            }
            data.write(answer.getPayload(), 0, part);
            done += part;
        }
        return data.toByteArray();
    }

    /** Exchanges apdu and, when the card answers 61xx, fetches the xx bytes it holds. */
    private byte[] command(byte[] apdu) {
        byte[] response = exchange(apdu);
        if (response == null || response.length < 2) {
            return null;
        }
        Trailer answer = new Trailer(response, response.length);
        if (answer.high == 0x61) {
            byte[] getResponse = Arrays.copyOf(ApduCommands.getDataCommand, 5);
            getResponse[4] = (byte) answer.getLow();
            response = exchange(getResponse);
        }
        return response == null || response.length < 2 ? null : response;
    }
}
