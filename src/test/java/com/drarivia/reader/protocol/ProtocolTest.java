package com.drarivia.reader.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rd.NADemo.DemoHost;
import reader.CcidCard;
import sim.CcidReader;
import sim.ThaiIdCard;
import sim.TroubledCard;

/** APDU exchanges of com.drarivia's protocols with the simulated card over the simulated USB reader. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
    private DemoHost host;

    private CcidCard poweredCard(boolean apduLevel) throws Exception {
        return poweredCard(new ThaiIdCard(), apduLevel);
    }

    private CcidCard poweredCard(ThaiIdCard idCard, boolean apduLevel) throws Exception {
        host = new DemoHost();
        CcidReader reader = new CcidReader(idCard, apduLevel, "SIM0002");
        CcidCard card = new CcidCard((UsbManager) host.app.getSystemService(Context.USB_SERVICE),
                host.usbDevice("/dev/bus/usb/001/003", reader));
        assertEquals(0, card.connect());
        assertEquals(0, card.powerOn(0));
        return card;
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static byte[] transmit(IProto protocol, byte[] apdu) {
        byte[] response = new byte[4096];
        int[] length = new int[1];
        assertEquals(0, protocol.protoTransmit(apdu, apdu.length, response, length));
        return Arrays.copyOf(response, length[0]);
    }

    @Test
    public void exchangesAnApduThroughT1() throws Exception {
        ProtocolT1 t1 = new ProtocolT1(poweredCard(false));
        assertArrayEquals(new byte[] {0x61, 0x0A}, transmit(t1, SELECT));
        byte[] fci = transmit(t1, new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, 0x0A});
        assertEquals(12, fci.length);
        assertEquals((byte) 0x90, fci[10]);
    }

    @Test
    public void gathersAChainedT1Answer() throws Exception {
        ProtocolT1 t1 = new ProtocolT1(poweredCard(false));
        transmit(t1, SELECT);
        // 100 bytes and the status word come back in blocks of the default 32 bytes
        byte[] name = transmit(t1, new byte[] {0x00, (byte) 0xB0, 0x00, 0x75, 0x64});
        assertEquals(102, name.length);
        assertEquals("Mr.#Sample##Example", new String(name, 0, 19));
        assertEquals((byte) 0x90, name[100]);
    }

    @Test
    public void resendsAGarbledBlockAnswersWaitRequestsAndReportsFailure() throws Exception {
        TroubledCard card = new TroubledCard();
        card.garbleFirst = true;
        card.waits = 2;
        ProtocolT1 t1 = new ProtocolT1(poweredCard(card, false));
        // the card asks for the garbled select again, then for more time twice
        assertArrayEquals(new byte[] {0x61, 0x0A}, transmit(t1, SELECT));
        // an answer larger than the caller's buffer is a failure, not an empty success
        assertEquals(-1, t1.protoTransmit(new byte[] {0x00, (byte) 0xC0, 0x00, 0x00, 0x0A}, 5, new byte[4], new int[1]));
        // only PCB 10xx xxxx is an R-block, not the card's S(WTX) request
        assertFalse(R_Packed.isRpacked((byte) 0xC3));
    }

    @Test
    public void exchangesAnExtendedApdu() throws Exception {
        ProtocolExtended extended = new ProtocolExtended(poweredCard(true));
        assertArrayEquals(new byte[] {0x61, 0x0A}, transmit(extended, SELECT));
        // 1000 bytes of the photo with extended Le: the reader sends the answer in four parts
        byte[] photo = transmit(extended, new byte[] {0x00, (byte) 0xB0, 0x01, 0x7B, 0x00, 0x03, (byte) 0xE8});
        assertEquals(1002, photo.length);
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals((byte) 0xD8, photo[1]);
        assertEquals((byte) 0x90, photo[1000]);
    }
}
