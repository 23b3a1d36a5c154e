/*
 * The CardReader2 connection of an ACS terminal: a javax.smartcardio Card reached through the
 * terminal that the ACS terminal manager found.
 */
package reader;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;

public class TerminalConnection implements CardReader2 {
    public final CardTerminal terminal;
    public Card card;
    public CardChannel channel;

    public TerminalConnection(CardTerminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public int powerOnCard() {
        try {
            // "*" lets the terminal choose any protocol the card offers. channel is set only after
            // a successful connect, so exchange before that finds no channel and returns null
            // through its RuntimeException catch.
            card = terminal.connect("*");
            channel = card.getBasicChannel();
            return 0;
        } catch (CardException e) {
            card = null;
            return -1;
        }
    }

    @Override
    public byte[] getAtrBytes() {
        return card == null ? null : card.getATR().getBytes();
    }

    @Override
    public String getDeviceName(ReaderDevice readerDevice) {
        return terminal.getName();
    }

    @Override
    public String describe(ReaderDevice readerDevice) {
        return terminal.getName();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.ACS_DEVICE;
    }

    /** The protocol comes from the card's "T=0" or "T=1". */
    @Override
    public int readProtocolAndAtr(String[] atr) {
        byte[] bytes = getAtrBytes();
        atr[0] = bytes == null ? "" : ByteUtils.toHexString(bytes, bytes.length);
        // getProtocol gives text such as "T=1"; the character at index 2 minus '0' gives 1, or 0
        // for "T=0". atr[0] gets "" when no card is held, before -1 is returned.
        return card == null ? -1 : card.getProtocol().charAt(2) - '0';
    }

    @Override
    public void powerOffCard() {
        try {
            if (card != null) {
                // false ends the session without resetting the card. card is cleared even when
                // disconnect throws, so isConnected reads false afterwards.
                card.disconnect(false);
            }
        } catch (CardException e) {
            e.printStackTrace();
        }
        card = null;
    }

    @Override
    public int getCardState() {
        try {
            return terminal.isCardPresent() ? 1 : 3;
        } catch (CardException e) {
            // 612 is the code that ReaderDriver.reconnect takes as a lost reader, so a failing
            // terminal makes it open the reader again.
            return 612;
        }
    }

    @Override
    public String getVersionInfo() {
        return "";
    }

    @Override
    public String getSerialNumber() {
        return "";
    }

    @Override
    public boolean isConnected() {
        return card != null;
    }

    @Override
    public byte[] exchange(byte[] apdu) {
        try {
            // The answer's bytes end in the status word that CardReader2.command reads through
            // Trailer. An APDU that CommandAPDU rejects throws a RuntimeException, which also
            // yields null.
            return channel.transmit(new CommandAPDU(apdu)).getBytes();
        } catch (CardException | RuntimeException e) {
            return null;
        }
    }
}
