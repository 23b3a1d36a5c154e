/*
 * Drives a USB smart-card reader on Android through CCID-style bulk messages. connect picks an
 * interface and its bulk endpoints. powerOn powers the card with a voltage fallback, parses the
 * ATR, builds a CardProtocol and may negotiate PPS and parameters, after which transmit exchanges
 * APDUs through that protocol. Each outgoing message has a 10-byte header whose byte 6 comes from
 * the shared nextSequence counter, and replies are judged by status bits in byte 7. connect must
 * run before any exchange, since sends and receives use the connection and endpoints it stores,
 * and the CardCmd methods share cmdData, cmdLength and cmdLevel.
 */
package reader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.reader.devicecontrol.Catr;

import java.util.Arrays;
import java.util.HashMap;

public class CcidCard implements CardCmd {
    public final String logTag = "Card";
    /**
     * Parsed ATR set by powerOn; initProtocol, getProtocolValue, setParameters and fillAtrHex read
     * it, so they depend on powerOn having got that far.
     */
    public CardParams atr;
    /**
     * Set by connect and cleared by disconnect; sendBulk, receive and getDeviceString use it
     * without a null check.
     */
    public UsbDeviceConnection connection = null;
    public final HashMap cache;
    public UsbEndpoint interruptEndpoint;
    public UsbEndpoint bulkInEndpoint;
    public UsbEndpoint bulkOutEndpoint;
    public UsbInterface usbInterface;
    /**
     * Rolling counter from 0 to 255, stamped into byte 6 of each outgoing header through
     * nextSequence.
     */
    public int sequence = 0;
    public final UsbManager usbManager;
    public String productName = "";
    public String manufacturerName = "";
    public boolean powered = false;
    public final int slotCount = 1;
    /**
     * Built by initProtocol; transmit returns -1 while it is null.
     */
    public CardProtocol protocol;
    public UsbDevice usbDevice;
    /** The XfrBlock that CmdSend sends next, kept by BuildApdu. */
    public byte[] cmdData = new byte[0];
    /**
     * Payload length and level parameter that CmdSend passes to sendXfrBlock; the level ends up in
     * header bytes 8 and 9.
     */
    public int cmdLength = 0;
    public short cmdLevel = 0;

    public CcidCard(UsbManager manager, UsbDevice device) {
        this.usbManager = manager;
        this.usbDevice = device;
        this.cache = new HashMap();
    }

    /**
     * XORs two 8-byte arrays position by position into a new array; a null or any other length
     * throws IllegalArgumentException.
     */
    public static byte[] xor8(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != 8 || b.length != 8) {
            throw new IllegalArgumentException("Both byte arrays must be exactly 8 bytes.");
        }

        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * Output position i takes input[1], input[5], input[7], input[4], input[3], input[6],
     * input[0], input[2] in turn, so input 0..7 gives 1,5,7,4,3,6,0,2.
     */
    public static byte[] permuteOne(byte[] input) {
        if (input == null || input.length != 8) {
            throw new IllegalArgumentException("Input byte array must be exactly 8 bytes.");
        }

        return new byte[]{input[1], input[5], input[7], input[4], input[3], input[6], input[0], input[2]};
    }

    /**
     * Same shape as permuteOne with order 0,3,4,2,1,5,7,6; positions 0 and 5 stay put, so input
     * 0..7 gives 0,3,4,2,1,5,7,6.
     */
    public static byte[] permuteTwo(byte[] input) {
        if (input == null || input.length != 8) {
            throw new IllegalArgumentException("Input byte array must be exactly 8 bytes.");
        }

        return new byte[]{input[0], input[3], input[4], input[2], input[1], input[5], input[7], input[6]};
    }

    /**
     * Sends through transceive's bulk path and, when the reply passes the status and length
     * checks, returns it as uppercase hex without the 10-byte header and the last two bytes; any
     * failed check returns "".
     */
    public String readAtrHex() {
        byte[] buffer = new byte[1024];
        int[] len = new int[2];
        byte[] response = new byte[74];
        int[] rlen = new int[2];

        int result = this.transceive(new byte[]{}, 14, response, rlen, 2);
        if (result != 0) {
            return "";
        }
        if (rlen[0] < 8) {
            return "";
        }
        // Bit 0x80 of header byte 7 rejects the reply here, whereas the receive loops keep reading
        // while that bit is set.
        if ((response[7] & 0x80) != 0) {
            return "";
        }
        if (rlen[0] < 20) {
            return "";
        }
        // Example: a 24-byte reply gives rlen 14, so 12 bytes from offset 10 are copied and the
        // two trailing bytes are dropped.
        rlen[0] = rlen[0] - 10;
        System.arraycopy(response, 10, buffer, 0, rlen[0] - 2);
        len[0] = rlen[0] - 2;

        String atrhex = "";
        for (int i = 0; i < len[0]; ++i) {
            // Each byte is masked to 0..255 and left-padded to two hex digits, so 0x0A becomes
            // "0A" after upper-casing.
            String h = Integer.toHexString(buffer[i] & 0xFF);
            while (h.length() < 2) {
                h = "0" + h;
            }
            atrhex += h;
        }
        atrhex = atrhex.toUpperCase();
        return atrhex;
    }

    /**
     * True only when the array has at least two bytes and Catr reports extended length after
     * parsing it into a fresh CardParams; powerOn needs this, along with no auto PPS, before it
     * sends a PPS request.
     */
    public boolean isValid(byte[] output) {
        boolean isValid = false;
        if ((output == null) || (output.length < 2)) return isValid;
        CardParams parsed = new CardParams();
        Catr.analysis_atr(output, output.length, parsed);
        if (Catr.hasExtendedLength(parsed)) {
            return true;
        }

        return isValid;
    }

    /**
     * Same steps and result as readAtrHex.
     */
    public String readAtrHexRaw() {
        byte[] buffer = new byte[1024];
        int[] len = new int[2];
        byte[] response = new byte[74];
        int[] rlen = new int[2];

        int result = this.transceive(new byte[]{}, 14, response, rlen, 2);
        if (result != 0) {
            return "";
        }
        if (rlen[0] < 8) {
            return "";
        }
        if ((response[7] & 0x80) != 0) {
            return "";
        }
        if (rlen[0] < 20) {
            return "";
        }
        rlen[0] = rlen[0] - 10;
        System.arraycopy(response, 10, buffer, 0, rlen[0] - 2);
        len[0] = rlen[0] - 2;

        String atrhex = "";
        for (int i = 0; i < len[0]; ++i) {
            String h = Integer.toHexString(buffer[i] & 0xFF);
            while (h.length() < 2) {
                h = "0" + h;
            }
            atrhex += h;
        }
        atrhex = atrhex.toUpperCase();
        return atrhex;
    }

    /**
     * Clears ByteUtils' disabled flag whatever the power-off status, undoing what tryPowerOn may
     * have set.
     */
    public int powerOff() {
        byte[] slot = new byte[10];

        int status = sendPowerOff(slot);
        ByteUtils.setDisabled(false);
        return status;
    }

    /**
     * Returns -1 when no connection is open; otherwise releases the interface, closes and nulls
     * the connection, so connect can call this unconditionally.
     */
    public int disconnect() {
        if (this.connection != null) {
            this.connection.releaseInterface(this.usbInterface);
            this.connection.close();
            this.connection = null;
            return 0;
        }

        return -1;
    }

    /**
     * Synchronized so concurrent callers get distinct numbers within one cycle; returns the
     * current value and advances, so with sequence 255 it returns 255 and stores 0.
     */
    public synchronized int nextSequence() {
        int current = this.sequence;
        this.sequence = current + 1;
        if (this.sequence >= 256) {
            this.sequence = 0;
        }

        return current;
    }

    /**
     * Reads a body, XORs it with the seed, applies permuteTwo, XORs the result with the seed after
     * permuteOne, and sends it through sendApdu; both xor8 calls need exactly 8 bytes on each
     * side.
     */
    public byte[] computeAuthKey() {
        byte[] body = this.readBody();
        byte[] seed = new byte[]{};
        byte[] temp = permuteTwo(xor8(body, seed));
        byte[] result = xor8(temp, permuteOne(seed));
        return this.sendApdu(result);
    }

    public int getProductId() {
        if (this.usbDevice == null) {
            return -1;
        }

        return this.usbDevice.getProductId();
    }

    public int getProtocolValue() {
        return Catr.getProtocol(this.atr);
    }

    /**
     * Reads a USB string descriptor with a GET_DESCRIPTOR control request (type 128, request 6)
     * and keeps the low byte of each UTF-16 unit; returns "" when the descriptors are too short,
     * fewer than 2 bytes arrive or the type byte is not 3.
     */
    public String getDeviceString() {
        byte[] buffer = new byte[256];
        byte[] rawDesc = this.connection.getRawDescriptors();
        String deviceString = "";
        int offset = 27;
        if (rawDesc == null || rawDesc.length < offset + 2) {
            return deviceString;
        }

        // Bytes 27 and 28 are combined low then high into the request's index field; both are
        // sign-extended on the way.
        int strIndex = rawDesc[offset] + (rawDesc[offset + 1] << 8);
        byte stringDescType = 3;
        // Value field: descriptor type 3 in the high byte, low byte from raw descriptor byte 16.
        int langId = 256 * stringDescType | rawDesc[offset - 11];
        int bmResponse = this.connection.controlTransfer(128, 6, langId, strIndex, buffer, 256, 2000);
        if (bmResponse < 2) {
            return deviceString;
        }

        int bLength = buffer[0] & 255;
        int bDescriptorType = buffer[1] & 255;
        if (bDescriptorType == stringDescType) {
            // Example: buffer 0A 03 41 00 42 00 43 00 44 00 gives bLength 10, reads offsets 2, 4,
            // 6 and 8 and returns "ABCD".
            for (int val = 2; val < bLength; val += 2) {
                deviceString = deviceString + (char) buffer[val];
            }
        }

        return deviceString;
    }


    /**
     * Like readAtrHex but keeps the trailing two bytes and turns each byte straight into a char
     * instead of hex.
     */
    public String getResponseText() {
        byte[] buffer = new byte[1024];
        byte[] response = new byte[74];
        int[] rlen = new int[2];

        int result = this.transceive(new byte[]{}, 14, response, rlen, 2);
        if (result != 0) {
            return "";
        }
        if (rlen[0] < 8) {
            return "";
        }
        if ((response[7] & 0x80) != 0) {
            return "";
        }
        if (rlen[0] < 20) {
            return "";
        }
        rlen[0] = rlen[0] - 10;
        System.arraycopy(response, 10, buffer, 0, rlen[0]);

        String atrhex = "";
        for (int i = 0; i < rlen[0]; ++i) {
            char h = (char) buffer[i];
            atrhex = atrhex + h;
        }
        return atrhex;
    }

    /**
     * Same checks, then hex-encodes every byte after the 10-byte header through CodecUtils.
     */
    public String getDecodedResponse() {
        byte[] data = new byte[74];
        int[] resplen = new int[2];
        int result = this.transceive(new byte[]{}, 14, data, resplen, 2);
        if (result != 0) {
            return "";
        }
        if (resplen[0] < 8) {
            return "";
        }
        if ((data[7] & 128) != 0) {
            return "";
        }
        if (resplen[0] < 20) {
            return "";
        }
        resplen[0] += -10;
        byte[] payload = new byte[resplen[0]];
        System.arraycopy(data, 10, payload, 0, resplen[0]);
        return CodecUtils.toHex(payload);
    }

    public int getVendorId() {
        if (this.usbDevice == null) {
            return -1;
        }

        return this.usbDevice.getVendorId();
    }

    /**
     * Holds the lock on this across the exchange, sends a 10-byte request with type byte 0x65 and
     * the next sequence number, and reports from bit 2 of reply byte 7: clear gives 1, set gives
     * 3. A 612 from transceive is passed through and a reply under 8 bytes gives 65281.
     */
    public int getCardState() {
        synchronized (this) {

            int[] responseLength = new int[2];

            byte[] response = new byte[512];
            byte[] request = new byte[]{0x65, 0, 0, 0, 0, 0, (byte) nextSequence(), 0, 0, 0};

            int status = this.transceive(request, 10, response, responseLength, 2);
            if (status == 612) return status;
            if (responseLength[0] < 8) return 65281;
            if ((response[7] & 2) == 0) return 1;
            if ((response[7] & 2) == 1) return 1;
            if ((response[7] & 2) == 2) return 3;
        }

        return 2;
    }

    /**
     * Copies only proto and ifsc into a fresh CardParams, hands it with a CardTransport over this
     * reader to ProtocolFactory and returns the protocol number; 0 when there is no ATR.
     */
    public final int initProtocol() {
        if (this.atr == null) {
            return 0;
        }

        CardParams cardParams = new CardParams();
        cardParams.proto = this.atr.proto;
        cardParams.ifsc = this.atr.ifsc;

        protocol = ProtocolFactory.createProtocol(cardParams, new CardTransport(this));
        Log.d("Card", "Initialized protocol: T=" + protocol.getProtocolNumber());
        return protocol.getProtocolNumber();
    }

    /**
     * Returns -1 when there is no suitable interface, no bulk endpoint pair, no device connection
     * or raw descriptors that are too short, and otherwise 0; a failed name read leaves that name
     * empty without failing connect.
     */
    public int connect() {
        disconnect();
        this.usbInterface = null;

        // For vendor 11128 product 67 the interface is chosen by a name containing "CNT", and
        // UsbInterface.getName needs API 21; the last match wins, and on older releases none is
        // chosen, so connect returns -1. Other devices use interface 0.
        if (getProductId() == 67 && getVendorId() == 11128) {
            for (int index = 0; index < this.usbDevice.getInterfaceCount(); ++index) {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (this.usbDevice.getInterface(index).getName().contains("CNT")) {
                        this.usbInterface = this.usbDevice.getInterface(index);
                    }
                }
            }
        } else {
            int index = 0;
            this.usbInterface = this.usbDevice.getInterface(index);
        }

        if (this.usbInterface == null) {
            return -1;
        }


        int endpointCount = this.usbInterface.getEndpointCount();

        // Type 2 is bulk and 3 interrupt, direction 0 out and 128 in, as in UsbConstants; a later
        // matching endpoint replaces an earlier one.
        for (int index = 0; index < endpointCount; ++index) {
            UsbEndpoint endpoint = this.usbInterface.getEndpoint(index);
            int direction = endpoint.getDirection();
            int type = endpoint.getType();
            if (2 == type) {
                if (direction == 0) {
                    this.bulkOutEndpoint = endpoint;
                } else if (128 == direction) {
                    this.bulkInEndpoint = endpoint;
                }
            } else if (3 == type) {
                if (128 == direction) {
                    this.interruptEndpoint = endpoint;
                }
            }
        }

        if (bulkInEndpoint == null || bulkOutEndpoint == null) {
            return -1;
        }

        this.connection = this.usbManager.openDevice(this.usbDevice);
        if (this.connection == null) {
            return -1;
        }

        // Force true detaches a kernel driver from the interface if one holds it.
        this.connection.claimInterface(this.usbInterface, true);
        byte[] buffer = new byte[256];

        byte[] rawDesc = this.connection.getRawDescriptors();
        int offset = 27;
        if (rawDesc == null || rawDesc.length < offset + 2) {
            return -1;
        }
        // Same index field as in getDeviceString; the value field below selects string descriptor
        // 2 for productName and then 1 for manufacturerName, and both reads reuse buffer.
        int strIndex = rawDesc[offset] + (rawDesc[offset + 1] << 8);
        byte stringDescType = 3;
        // string descriptor index 2
        int langId = 256 * stringDescType + 2;
        int bmResponse = this.connection.controlTransfer(128, 6, langId, strIndex, buffer, 256, 2000);
        this.productName = "";
        if (bmResponse < 2) {
            this.productName += "";
        } else {
            int bLength = buffer[0] & 255;
            int bDescriptorType = buffer[1] & 255;
            if (bDescriptorType != stringDescType) {
                this.productName = "";
            } else {
                for (int val = 2; val < bLength; val += 2) {
                    this.productName += (char) buffer[val];
                }
            }
        }

        // string descriptor index 1
        langId = 256 * stringDescType + 1;
        bmResponse = this.connection.controlTransfer(128, 6, langId, strIndex, buffer, 256, 2000);
        this.manufacturerName = "";
        if (bmResponse < 2) {
            this.manufacturerName += "";
        } else {
            int bLength = buffer[0] & 255;
            int bDescriptorType = buffer[1] & 255;
            if (bDescriptorType != stringDescType) {
                this.manufacturerName = "";
            } else {
                for (int val = 2; val < bLength; val += 2) {
                    this.manufacturerName += (char) buffer[val];
                }
            }
        }

        return 0;
    }

    /**
     * Tries voltage 0 first and, only while the reply status is 1001, retries with 3, then 2, then
     * 1, and remembers the voltage used for a later power cycle. Example: 0 and 3 give 1001 and 2
     * gives 0, so successfulVoltage is 2. A final nonzero status returns 612.
     */
    public int powerOn(int negotiate) {
        byte[] atrBuffer = new byte[1024];
        int[] atrLen = new int[2];

        int status = tryPowerOn(atrLen, atrBuffer, 0);
        int successfulVoltage = 0;

        if (status == 1001) {
            status = tryPowerOn(atrLen, atrBuffer, 3);
            if (status == 1001) {
                status = tryPowerOn(atrLen, atrBuffer, 2);
                if (status == 1001) {
                    status = tryPowerOn(atrLen, atrBuffer, 1);
                    successfulVoltage = 1;
                } else {
                    successfulVoltage = 2;
                }
            } else {
                successfulVoltage = 3;
            }
        }

        if (status != 0) {
            return 612;
        } else {
            Log.d(logTag, "Voltage :" + successfulVoltage);
        }

        // atrLen holds the whole reply length, so the ATR is what follows the 10-byte header; a
        // 30-byte reply yields a 20-byte ATR, and a header-only reply returns 612.
        int atrSize = atrLen[0] - 10;
        if (atrSize <= 0) {
            return 612;
        }

        byte[] responseATR = new byte[atrSize];
        System.arraycopy(atrBuffer, 10, responseATR, 0, atrSize);

        this.atr = new CardParams();
        Catr.analysis_atr(responseATR, atrSize, this.atr);
        // transmit needs the protocol built here; the returned status is overwritten by the later
        // steps.
        status = this.initProtocol();

        // The first byte of this block is both PPS1 below and the first parameter byte sent by
        // setParameters, so rewriting command[0] changes both.
        byte[] command = Catr.getPpsParam(atr);
        byte[] atrRaw = atr.atr;

        String atrHex = "";
        for (int j = 0; j < atrRaw.length; j++) {
            atrHex += String.format("", atrRaw[j]);
        }

        Log.d(logTag, atrHex);
        Log.d(logTag, String.valueOf(Catr.getIfsc(atr)));

        // A separate connection is opened only to read the raw descriptors and is closed at once.
        UsbDeviceConnection connection = usbManager.openDevice(this.usbDevice);
        byte[] rawDesc = connection.getRawDescriptors();
        connection.close();
        RecordHeader header = new RecordHeader(rawDesc, 0);
        // When the header built from raw descriptor offset 0 reports state 1, no PPS request is
        // sent.
        boolean hasAutoPPSActive = header.getState() == 1;

        Log.d(logTag, hasAutoPPSActive ? "hasAutoPPSActive= true" : "hasAutoPPSActive= false");

        // Only negotiate 1 runs PPS and setParameters; any other value goes straight to marking
        // the card powered.
        if (negotiate == 1) {
            if (!hasAutoPPSActive && this.isValid(atr.atr)) {
                byte[] response = new byte[128];
                int[] responseLength = new int[1];

                // PPS request: PPSS, PPS0, PPS1, PCK
                byte[] ppsRequest = new byte[]{-1, (byte) (16 | Catr.getProtocol(atr)), command[0], 0};
                // PCK is the XOR of the three bytes before it, so all four XOR to zero; with
                // protocol 1 and PPS1 0x13, PPS0 is 0x11 and PCK is 0xFF ^ 0x11 ^ 0x13 = 0xFD.
                ppsRequest[3] = (byte) (ppsRequest[0] ^ ppsRequest[1] ^ ppsRequest[2]);

                this.sendFourByteCommand(ppsRequest, response, responseLength);
                byte[] ppsResponse = new byte[4];

                // The last four reply bytes are compared with the request; a reply under four
                // bytes leaves zeros and so counts as a mismatch.
                if (responseLength[0] >= 4) {
                    System.arraycopy(response, responseLength[0] - 4, ppsResponse, 0, 4);
                }

                // On a mismatch the card is powered off and on again at the voltage that worked
                // and a PPS with PPS1 17 is sent; command[0] becomes 17 so setParameters agrees
                // with it.
                if (!Arrays.equals(ppsResponse, ppsRequest)) {
                    this.powerOff();
                    status = this.tryPowerOn(atrLen, atrBuffer, successfulVoltage);

                    ppsRequest[2] = 17;
                    ppsRequest[3] = (byte) (ppsRequest[0] ^ ppsRequest[1] ^ ppsRequest[2]);
                    this.sendFourByteCommand(ppsRequest, response, responseLength);
                    command[0] = 17;
                }
            }

            // For vendor 2414 product 1283 the path depends on raw descriptor byte 13, the high
            // byte of what getDeviceVersion returns: 5 sends parameters once, 2 and all other
            // readers retry with first byte 17 after a 612, and 1 sends nothing when the first
            // byte is already 17.
            if ((this.usbDevice.getVendorId() == 2414) && (this.usbDevice.getProductId() == 1283) && (rawDesc.length > 13) && (rawDesc[13] == 5)) {
                status = this.setParameters(command, command.length);
            } else if ((this.usbDevice.getVendorId() == 2414) && (this.usbDevice.getProductId() == 1283) && (rawDesc.length > 13) && (rawDesc[13] == 2)) {
                status = this.setParameters(command, command.length);
                if (status == 612) {
                    command[0] = 17;
                    status = this.setParameters(command, command.length);
                }
            } else if ((this.usbDevice.getVendorId() == 2414) && (this.usbDevice.getProductId() == 1283) && (rawDesc.length > 13) && (rawDesc[13] == 1)) {
                if (command[0] != 17) {
                    status = this.setParameters(command, command.length);
                }
            } else {
                status = this.setParameters(command, command.length);
                if (status == 612) {
                    command[0] = 17;
                    status = this.setParameters(command, command.length);
                }
            }
        }

        // Reached whenever power-on and the ATR length check succeeded; powered is set and 0
        // returned.
        this.powered = true;
        return 0;
    }

    /**
     * Builds a header with type byte 107, little-endian payload length in bytes 1 to 4 and the
     * next sequence number in byte 6, then writes header and payload in one bulk write; lengths
     * over 65546 return 614 without sending, after a sequence number has been taken.
     */
    public int sendEscape(int inputLength, byte[] data) {
        byte[] message = new byte[10 + inputLength];

        message[0] = 107;
        ByteUtils.writeIntLE(inputLength, message, 1);
        message[5] = 0;
        message[6] = (byte) nextSequence();
        message[7] = 0;
        message[8] = 0;
        message[9] = 0;

        if (inputLength > 65546) {
            return 614;
        }

        System.arraycopy(data, 0, message, 10, inputLength);
        return sendBulk(10 + inputLength, message);
    }

    /**
     * Same layout with type byte 111, the form CmdSend uses; the level goes little-endian into
     * bytes 8 and 9, so 0x0102 becomes 02 01.
     */
    public int sendXfrBlock(int inputLength, byte[] input, short levelParameter, byte responseType) {
        byte[] message = new byte[10 + inputLength];

        message[0] = 111;
        ByteUtils.writeIntLE(inputLength, message, 1);
        message[5] = 0;
        message[6] = (byte) this.nextSequence();
        message[7] = 0;
        message[8] = (byte) (levelParameter & 255);
        message[9] = (byte) ((levelParameter >> 8) & 255);

        if (inputLength > 65546) {
            return 614;
        }

        System.arraycopy(input, 0, message, 10, inputLength);
        return sendBulk(10 + inputLength, message);
    }

    /**
     * Returns the protocol's status unless the protocol value is 1 and the exchange failed or
     * ended in a status word isInvalidStatus rejects; then it clears the length and retries once
     * through transmitUnframed.
     */
    public synchronized int transmit(int inputLength, byte[] input, int[] result, byte[] output) {
        if (this.protocol == null) {
            return -1;
        }

        int protocolValue = this.getProtocolValue();
        int response = this.protocol.transmit(input, inputLength, output, result);

        if ((response == 0 && !isInvalidStatus(output, result[0])) || protocolValue != 1) {
            return response;
        }

        Log.d("Card", "T=1 failed or invalid response, retrying with T=0");
        result[0] = 0;
        return this.protocol.transmitUnframed(input, inputLength, output, result);
    }

    /**
     * Opens its own connection to read the raw descriptors and returns bytes 12 and 13 as one
     * number with byte 13 high, so 0x10 and 0x02 give 0x0210; 0 when there are 13 bytes or fewer.
     */
    public int getDeviceVersion(UsbDevice usbDevice) {
        UsbDeviceConnection conn = usbManager.openDevice(usbDevice);

        byte[] rawDesc = conn.getRawDescriptors();
        conn.close();
        if (rawDesc.length <= 13) {
            return 0;
        }

        int version = ((rawDesc[13] & 255) << 8) | ((rawDesc[12] & 255));
        return version;
    }

    /**
     * Mode 1 wraps cmd in an XfrBlock, collects the payload through receiveResponse into a
     * 512-byte buffer and returns -1 when it is empty or larger than rsp; any other mode writes
     * cmd as a complete message and returns the raw reply with its header.
     */
    synchronized public int transceive(byte[] cmd, int cmdLen, byte[] rsp, int[] rspLen,
                                       int transportFlags) {
        if (transportFlags == 1) {
            byte[] tmpResp = new byte[512];
            int result = this.sendXfrBlock(cmdLen, cmd, (short) 0, (byte) 0);

            if (result != 0) {
                return result;
            } else {
                result = this.receiveResponse(rspLen, tmpResp, (byte) 0);
                if (result != 0) {
                    return result;
                } else if (rspLen[0] <= 0 || rspLen[0] > rsp.length) {
                    return -1;
                } else {
                    System.arraycopy(tmpResp, 0, rsp, 0, rspLen[0]);
                    return result;
                }
            }

        } else {
            int response = sendBulk(cmdLen, cmd);
            if (response != 0) {
                return 612;
            }

            int status;

            // skip responses to earlier sequence numbers, counting on across the wrap from 255 to 0
            do {
                // Example: after the counter wraps, command sequence 1 against a stale reply with
                // 255 gives (byte)(1 - 255) = 2, which is positive, so another read follows; a
                // matching reply gives 0 and stops. A failed read leaves the length at or below
                // zero, which also ends the loop.
                status = receive(rspLen, rsp);
            }
            while (((byte) (cmd[6] - rsp[6]) > 0) && (rspLen[0] > 0));

            return status;
        }
    }

    /**
     * Wraps four bytes as a 14-byte message with type 111, length 4 and the next sequence number,
     * and returns the raw reply through transceive's bulk path.
     */
    public int sendFourByteCommand(byte[] command, byte[] outputBuffer, int[] bytesRead) {
        byte[] packet = new byte[]{111, 4, 0, 0, 0, 0, (byte) nextSequence(), 0, 0, 0,
                command[0], command[1], command[2], command[3]};

        return transceive(packet, 14, outputBuffer, bytesRead, 2);
    }

    /**
     * Reads one bulk message of up to response.length bytes with a 10-second timeout into
     * length[0]; when bulkTransfer returns a negative count, allocating the copy throws and -1 is
     * returned with length[0] already negative, otherwise 0.
     */
    public final int receive(int[] length, byte[] response) {
        try {

            int result = connection.bulkTransfer(bulkInEndpoint, response, response.length, 10000);

            String hex = "";
            for (int j = 0; j < result; j++) {
                hex += String.format("", response[j]);
            }

            Log.d(logTag, "CCID Recieve= " + hex);

            length[0] = result;

            byte[] data = new byte[result];
            System.arraycopy(response, 0, data, 0, result);
        } catch (Exception ex) {

            return -1;

        }
        return 0;
    }

    /**
     * Reads messages while bit 0x80 of byte 7 is set; a status of exactly 0 records the message
     * length minus 10 in asw[0]. Bit 0x40 ends the call at once: error byte -17 or -16 replaces
     * the payload with 100 followed by 1 or 0 and length 2, -3 returns 699 and any other error
     * 612.
     */
    public int receiveResponse(int[] asw, byte[] buffer, byte flags) {
        int[] newasw = new int[2];
        int result;
        byte status;

        do {
            newasw[0] = asw.length;
            receive(newasw, buffer);
            if (newasw[0] < 8) {
                return 612;
            }

            status = buffer[7];
            if (status == 0) {
                asw[0] = newasw[0] - 10;
                asw[1] = 0;
            }

            if ((status & 64) != 0) {
                byte error = buffer[8];
                if (error == -17) {
                    // This length comes from the caller or from an earlier block, not from the
                    // failed message.
                    if (asw[0] < 2) {
                        return 612;
                    }

                    buffer[0] = 100;
                    buffer[1] = 1;
                    asw[0] = 2;
                    return 0;
                }

                if (error == -16) {
                    if (asw[0] < 2) {
                        return 612;
                    }

                    buffer[0] = 100;
                    buffer[1] = 0;
                    asw[0] = 2;
                    return 0;
                }

                if (error == -3) {
                    return 699;
                }

                return 612;
            }
        } while ((status & 128) != 0);

        // A declared length in bytes 1 and 2 that differs from the received count still returns
        // the shifted payload, but with status 612.
        if (newasw[0] - 10 == ByteUtils.readShortLE(buffer, 1)) {
            result = 0;
        } else {
            result = 612;
        }

        if (flags != 0) {
            byte chainParameter = buffer[9];
        }

        // Moves the payload to the start of buffer over the header; a length beyond buffer.length
        // - 10 returns 612 before copying.
        if (asw[0] < 0 || asw[0] > buffer.length - 10) {
            return 612;
        }

        System.arraycopy(buffer, 10, buffer, 0, asw[0]);
        return result;
    }

    /**
     * Clears ByteUtils' disabled flag, then sends a power-on message with the voltage in byte 7. A
     * reply with failure bit 0x40, bit 0 set and nonzero low three bits in error byte 8 gives
     * 1001, which makes powerOn try the next voltage; other failures give 612 and replies under 8
     * bytes 65281.
     */
    public final int tryPowerOn(int[] rspLen, byte[] buffer, int voltage) {
        ByteUtils.setDisabled(false);

        byte[] powerCommand = new byte[]{98, 0, 0, 0, 0, 0, (byte) this.nextSequence(), (byte) (voltage & 255), 0, 0};

        // Preset to 64, but receive overwrites it with the real count.
        rspLen[0] = 64;
        int result = this.transceive(powerCommand, powerCommand.length, buffer, rspLen, 2);
        if (result != 0) {
            return result;
        }

        if (rspLen[0] < 8) {
            return 65281;
        }

        if ((buffer[7] & 0x40) != 0) {
            if ((buffer[7] & 1) != 0) {
                if ((buffer[8] & 0x07) != 0) {
                    return 1001;
                }
            }

            return 612;
        }

        // Sets ByteUtils' disabled flag when reply byte 1 is zero; powerOff and the next
        // tryPowerOn clear it.
        if (buffer[1] == 0) {
            ByteUtils.setDisabled(true);
        }

        return 0;
    }

    /**
     * Needs atr set by powerOn; returns the parsed protocol value after filling atrHex[0].
     */
    public int fillAtrHex(String[] atrHex) {
        byte[] atrRaw = this.atr.atr;
        atrHex[0] = "";
        for (int index = 0; index < atrRaw.length; ++index) {
            atrHex[0] += String.format("", atrRaw[index]);
        }

        return this.atr.proto;
    }

    // true for a too short response or one of the failure status words
    public final boolean isInvalidStatus(byte[] response, int length) {
        boolean val = true;
        if (length < 2) {
            return val;
        }

        // Example: a response ending 90 00 gives 36864, which is none of 0x6F00, 0xFFFF, 0 or
        // 0x6D00, so it is valid; one ending 6F 00 gives 28416 and is rejected.
        int statusWord = ((response[length - 2] & 255) << 8) | (response[length - 1] & 255);
        if (statusWord != 28416) {
            if (statusWord != 65535) {
                if (statusWord != 0) {
                    if (statusWord != 27904) {
                        val = false;
                    }
                }
            }
        }

        return val;
    }

    /**
     * Returns null on any failed check, otherwise every byte from offset 15; byte 14 must be 8,
     * and a 23-byte reply yields exactly the 8 bytes xor8 requires while a longer one yields more.
     */
    public byte[] readBody() {
        byte[] response = new byte[74];
        int[] responseLength = new int[2];

        int status = this.transceive(new byte[]{}, 16, response, responseLength, 2);
        if (status != 0) {
            return null;
        }

        if (responseLength[0] < 8) {
            return null;
        }

        if ((response[7] & 0x80) != 0) {
            return null;
        }

        if (response[14] != 8) {
            return null;
        }

        if (responseLength[0] < 23) {
            return null;
        }

        responseLength[0] = responseLength[0] - 15;

        byte[] result = new byte[responseLength[0]];
        System.arraycopy(response, 15, result, 0, responseLength[0]);

        return result;
    }

    /**
     * Builds a 24-byte message: header with type byte 107 and length 14, six fixed bytes, then the
     * command at offset 16, so the command may hold at most 8 bytes. Returns the reply bytes from
     * offset 15, or null when sending fails, the reply is under 15 bytes or bit 0x80 of byte 7 is
     * set.
     */
    public byte[] sendApdu(byte[] command) {
        byte[] request = new byte[24];
        byte[] response = new byte[512];
        int[] responseLength = new int[2];

        request[0] = 107;
        request[1] = 14;
        request[2] = 0;
        request[3] = 0;
        request[4] = 0;
        request[5] = 0;
        request[6] = (byte) nextSequence();
        request[7] = 0;
        request[8] = 0;
        request[9] = 0;
        request[10] = -32;
        request[11] = 0;
        request[12] = 0;
        request[13] = -15;
        request[14] = 9;
        request[15] = 1;

        System.arraycopy(command, 0, request, 16, command.length);
        int status = this.transceive(request, request.length, response, responseLength, 2);
        if (status != 0) {

            return null;
        }

        if (responseLength[0] < 8) {
            return null;
        }

        if ((response[7] & 128) != 0) {
            return null;
        }

        if (responseLength[0] < 15) {
            return null;
        }

        responseLength[0] = responseLength[0] - 15;

        byte[] result = new byte[responseLength[0]];
        System.arraycopy(response, 15, result, 0, responseLength[0]);

        return result;
    }

    /**
     * Writes the first inputLength bytes with a 3-second timeout and logs them; returns -1 only
     * when an exception is thrown and 0 otherwise, whatever count bulkTransfer returns.
     */
    public final int sendBulk(int inputLength, byte[] input) {

        try {
            connection.bulkTransfer(bulkOutEndpoint, input, inputLength, 3000);

            String transData = "";
            if (input[0] == 107) {
                transData = "==============Escape=========== ";
            } else {
                transData = "";
            }

            Log.d(logTag, transData);

            String hex = "";
            for (int j = 0; j < inputLength; j++) {
                hex += String.format("", input[j]);
            }

            Log.d(logTag, "CCID Send= " + hex);

            byte[] data = new byte[inputLength];

            System.arraycopy(input, 0, data, 0, inputLength);

        } catch (Exception ex) {
            return -1;
        }

        return 0;
    }

    /**
     * Mode 1 makes transmitMode wrap the input with sendEscape and unwrap the reply through
     * receiveChained.
     */
    synchronized public int transmitRaw(int inputLength, byte[] input, int[] result, byte[] output) {
        return transmitMode(input, inputLength, output, result, 1);
    }

    /**
     * Reads the reply back into the same 10-byte array, so at most 10 bytes arrive, and copies it
     * to parameter even on failure; returns 612 for a failed exchange, a reply under 8 bytes or
     * failure bit 0x40.
     */
    public final int sendPowerOff(byte[] parameter) {

        int responseLength[] = new int[2];
        byte[] cardParam = new byte[10];
        cardParam[0] = 99;
        cardParam[4] = 0;
        cardParam[3] = 0;
        cardParam[2] = 0;
        cardParam[1] = 0;
        cardParam[5] = 0;
        cardParam[6] = (byte) nextSequence();
        cardParam[9] = 0;
        cardParam[8] = 0;
        cardParam[7] = 0;

        responseLength[0] = 10;
        int status = transceive(cardParam, 10, cardParam, responseLength, 2);
        System.arraycopy(cardParam, 0, parameter, 0, 10);
        if (status != 0) {
            return 612;
        }

        if (responseLength[0] < 8) {
            return 612;
        }

        if ((cardParam[7] & 0x40) != 0) {
            return 612;
        }

        return 0;
    }

    /**
     * The block length goes only into byte 1, so blocks must be under 256 bytes; byte 7 carries
     * the protocol value from the ATR and the block follows at offset 10.
     */
    public int setParameters(byte[] param, int length) {

        byte[] phase = new byte[length + 10];
        int[] len = new int[2];

        phase[0] = 97;
        phase[1] = (byte) length;
        phase[4] = 0;
        phase[3] = 0;
        phase[2] = 0;
        phase[5] = 0;
        phase[6] = (byte) nextSequence();
        phase[7] = (byte) getProtocolValue();
        phase[9] = 0;
        phase[8] = 0;

        System.arraycopy(param, 0, phase, 10, length);

        len[0] = length;
        byte[] respone = new byte[256];
        int status = transceive(phase, phase.length, respone, len, 2);
        if (status != 0) {
            return 612;
        }

        if (len[0] < 8) {
            return 612;
        }

        if ((respone[7] & 0x40) != 0) {
            return 612;
        }

        return 0;
    }

    /**
     * Mode 1 sends input as a 107-type message and returns receiveChained's payload, or -1 when it
     * is empty or larger than output; other modes write input as a full message and keep the raw
     * reply.
     */
    public synchronized int transmitMode(byte[] input, int inputLength, byte[] output, int[] outputLength, int transportFlags) {
        if (transportFlags == 1) {
            byte[] tempBuffer = new byte[512];

            int status = this.sendEscape(inputLength, input);
            if (status != 0) {
                return status;
            } else {
                status = this.receiveChained(outputLength, tempBuffer, (byte) 0);
                if (status != 0) {
                    return status;
                } else if (outputLength[0] <= 0 || outputLength[0] > output.length) {
                    return -1;
                } else {
                    System.arraycopy(tempBuffer, 0, output, 0, outputLength[0]);
                    return status;
                }
            }

        } else {
            int status = this.sendBulk(inputLength, input);
            if (status != 0) {
                return 612;
            }

            do {
                // Reads until reply byte 6 is not below the command's byte 6, both compared as
                // signed bytes, or a read yields no data.
                status = this.receive(outputLength, output);
            }
            while ((input[6] > output[6]) && (outputLength[0] > 0));

            return status;
        }
    }

    /**
     * Same as receiveResponse except that the payload length is recorded whenever bits 0x40 and
     * 0x80 of byte 7 are both clear, not only when the byte is exactly 0.
     */
    public int receiveChained(int[] asw, byte[] buffer, byte flags) {
        int stat;
        byte status;

        int[] newasw = new int[2];

        do {
            newasw[0] = asw.length;
            this.receive(newasw, buffer);
            if (newasw[0] < 8) {
                return 612;
            }

            status = buffer[7];

            if ((status & 192) == 0) {
                asw[0] = newasw[0] - 10;
                asw[1] = 0;
            }

            if ((status & 64) != 0) {
                byte error = buffer[8];
                if (error == -17) {
                    if (asw[0] < 2) {
                        return 612;
                    }

                    buffer[0] = 100;
                    buffer[1] = 1;
                    asw[0] = 2;

                    return 0;
                }

                if (error == -16) {
                    if (asw[0] < 2) {
                        return 612;
                    }

                    buffer[0] = 100;
                    buffer[1] = 0;
                    asw[0] = 2;

                    return 0;
                }

                if (error == -3) {
                    return 699;
                }

                return 612;
            }
        }
        while ((status & 128) != 0);

        stat = newasw[0] - 10 == ByteUtils.readShortLE(buffer, 1) ? 0 : 612;
        if (flags != 0) {
            byte bloc = buffer[9];
        }

        if (asw[0] < 0 || asw[0] > buffer.length - 10) {
            return 612;
        }

        System.arraycopy(buffer, 10, buffer, 0, asw[0]);
        return stat;
    }

    /**
     * Returns every byte after the 10-byte header as a char, trailing bytes included, or "" when a
     * check fails; the reply must have at least 20 bytes.
     */
    public String getSerialNumber() {

        byte[] responseBuffer = new byte[1024];
        byte[] response = new byte[74];
        int[] responseLength = new int[2];

        int result = this.transceive(new byte[]{}, 15, response, responseLength, 2);
        if (result != 0) {
            return "";
        }
        if (responseLength[0] < 8) {
            return "";
        }
        if ((response[7] & 0x80) != 0) {
            return "";
        }
        if (responseLength[0] < 20) {
            return "";
        }
        responseLength[0] = responseLength[0] - 10;
        System.arraycopy(response, 10, responseBuffer, 0, responseLength[0]);

        String readStr = "";
        for (int i = 0; i < responseLength[0]; ++i) {
            char h = (char) responseBuffer[i];
            readStr = readStr + h;
        }
        return readStr;
    }

    /**
     * Like getSerialNumber but accepts replies of 15 bytes or more and starts the text at offset
     * 15 instead of 10.
     */
    public String getVersionString() {
        byte[] buffer = new byte[1024];
        byte[] response = new byte[74];
        int[] responseLength = new int[2];
        int result = this.transceive(new byte[0], 15, response, responseLength, 2);
        String text;
        if (result != 0) {
            text = "";
            return text;
        } else if (responseLength[0] < 8) {
            text = "";
            return text;
        } else if ((response[7] & 128) != 0) {
            text = "";
            return text;
        } else if (responseLength[0] < 15) {
            text = "";
            return text;
        } else {
            responseLength[0] += -15;
            System.arraycopy(response, 15, buffer, 0, responseLength[0]);
            text = "";

            for (int i = 0; i < responseLength[0]; ++i) {
                char c = (char) buffer[i];
                text = text + c;
            }

            return text;
        }
    }

    /**
     * Sends a 15-byte 107-type message, then reads the name length from reply byte 11 and the name
     * from offset 12; a negative length or one running past the reply or the 74-byte buffer
     * returns "".
     */
    public String getProductName() {
        byte[] responseBuffer = new byte[1024];
        byte[] command = new byte[]{107, 2, 0, 0, 0, 0, (byte) nextSequence(), 0, 0, 0,
                2, 0, 0, 0, 0};
        byte[] response = new byte[74];
        int[] responseLength = new int[2];

        int result = this.transceive(command, command.length, response, responseLength, 2);
        if (result != 0) {
            return "";
        }
        if (responseLength[0] < 8) {
            return "";
        }
        if ((response[7] & 0x80) != 0) {
            return "";
        }
        if (responseLength[0] < 20) {
            return "";
        }
        int nameLength = response[11];
        if (nameLength < 0 || 12 + nameLength > responseLength[0] || 12 + nameLength > response.length) {
            return "";
        }
        System.arraycopy(response, 12, responseBuffer, 0, nameLength);
        String readStr = "";
        for (int i = 0; i < nameLength; ++i) {
            char h = (char) responseBuffer[i];
            readStr = readStr + h;
        }
        return readStr;
    }

    /**
     * Stores the block for CmdSend, mapping null data to an empty array; slot is ignored and level
     * is cut to a short.
     */
    @Override
    public void BuildApdu(byte[] data, int length, int level, int slot) {
        this.cmdData = data == null ? new byte[0] : data;
        this.cmdLength = length;
        this.cmdLevel = (short) level;
    }

    /**
     * BuildApdu must run first, otherwise the empty default block with length 0 is sent.
     */
    @Override
    public int CmdSend() {
        return sendXfrBlock(cmdLength, cmdData, cmdLevel, (byte) 0);
    }

    // 612 when nothing complete came back or the reader reports a failed command
    @Override
    public int CmdRecv(byte[] response, int[] length) {
        // Reads one message only, with no loop on bit 0x80 and no sequence check; the reply keeps
        // its 10-byte header, so the payload starts at offset 10.
        if (receive(length, response) != 0 || length[0] < 10) {
            return 612;
        }
        return (response[7] & 0x40) != 0 ? 612 : 0;
    }

    /**
     * Keeps the current cmdLevel, sends tx and returns the send status when nonzero, otherwise
     * CmdRecv's status with the raw reply in rx.
     */
    @Override
    public int Transmit(byte[] tx, int txLength, byte[] rx, int[] rxLength) {
        BuildApdu(tx, txLength, cmdLevel, 0);
        int status = CmdSend();
        return status != 0 ? status : CmdRecv(rx, rxLength);
    }
}
