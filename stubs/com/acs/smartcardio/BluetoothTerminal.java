/*
 * Stand-in for an ACS Bluetooth card terminal: a javax.smartcardio CardTerminal whose card is a
 * simulated sim.ThaiIdCard (null while the slot is empty), reached through a basic channel.
 */
package com.acs.smartcardio;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import sim.ThaiIdCard;

public class BluetoothTerminal extends CardTerminal {
    public final String name;
    public ThaiIdCard card = new ThaiIdCard();
    public boolean powered = false;

    public BluetoothTerminal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Card connect(String protocol) throws CardException {
        if (card == null) {
            throw new CardException("card is absent");
        }
        powered = true;
        return new Card() {
            private final CardChannel channel = new CardChannel() {
                @Override
                public Card getCard() {
                    return card();
                }

                @Override
                public int getChannelNumber() {
                    return 0;
                }

                @Override
                public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                    if (card == null || !powered) {
                        throw new CardException("card is not powered");
                    }
                    return new ResponseAPDU(card.process(command.getBytes()));
                }

                @Override
                public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                    byte[] bytes = new byte[command.remaining()];
                    command.get(bytes);
                    byte[] answer = transmit(new CommandAPDU(bytes)).getBytes();
                    response.put(answer);
                    return answer.length;
                }

                @Override
                public void close() {
                }
            };

            private Card card() {
                return this;
            }

            @Override
            public ATR getATR() {
                return new ATR(ThaiIdCard.ATR);
            }

            @Override
            public String getProtocol() {
                return "T=1";
            }

            @Override
            public CardChannel getBasicChannel() {
                return channel;
            }

            @Override
            public CardChannel openLogicalChannel() throws CardException {
                throw new CardException("no logical channels");
            }

            // No exclusive access is taken here; in javax.smartcardio this call gives the caller
            // sole use of the card until endExclusive.
            @Override
            public void beginExclusive() {
            }

            @Override
            public void endExclusive() {
            }

            @Override
            public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
                throw new CardException("no control commands");
            }

            @Override
            public void disconnect(boolean reset) {
                powered = false;
            }
        };
    }

    @Override
    public boolean isCardPresent() {
        return card != null;
    }

    /**
     * The timeout is ignored, and the answer is the present state at once; javax.smartcardio's
     * contract waits until a card arrives or the timeout passes.
     */
    @Override
    public boolean waitForCardPresent(long timeout) {
        return isCardPresent();
    }

    @Override
    public boolean waitForCardAbsent(long timeout) {
        return !isCardPresent();
    }
}
