/*
 * Wraps a CcidCard driver for one USB reader and tracks whether the card has been powered. The
 * expected order is openDevice, then getCardStatus or powerOn, then transmitApdu, then powerOff
 * and closeDevice. The powered flag makes sure that APDUs go out only after power on and that
 * status is read only before it. Driver error codes become ReaderException, and the other methods
 * work out a reader name, a model code and a card number from driver-reported identifiers, storing
 * the model code in the caller's ReaderDevice.
 */
package reader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

public class UsbCardReader implements CardReader2 {

    /**
     * Set only by a successful powerOn, and cleared by openDevice, closeDevice and powerOff.
     */
    public boolean powered = false;
    public final String readerType = "reader_usb";
    public final CcidCard driver;
    /** The reader mode that powerOnCard powers the card on with; 1 negotiates its parameters. */
    public int powerMode = 1;






    public UsbCardReader(UsbManager usbManager, UsbDevice device) {
        driver = new CcidCard(usbManager, device);
    }

    /**
     * Any non-zero connect status throws, so a normal return is always 0; powered is reset first
     * so that a reopened reader starts unpowered.
     */
    public int openDevice() throws ReaderException{

        int  status = 0;
        powered = false;
        status = driver.connect();
        if(status!=0){
            throw new ReaderException("open device error");
        }
        return status;
    }
    public int closeDevice() {

        // The flag is cleared before disconnect, so it is false even when disconnect reports a
        // failure.
        powered = false;
        return driver.disconnect();
    }

    public int powerOn(int type) throws ReaderException{

        int status = 0;
        // A getCardState result of 2 is treated as no card present and stops before the driver
        // is asked to power on.
        int state = driver.getCardState();
        if(state == 2) {
            throw new ReaderException("card is absent");
        }
        status = driver.powerOn(type);
        if(status!= 0){
            throw new ReaderException("Power On Failed =" + status);
        }
        powered = true;
        return status;
    }

    public int powerOff() throws ReaderException{

        int status = 0;
        status = driver.powerOff();
        if(status!= 0){
            throw new ReaderException("Power On Failed");
        }
        powered = false;
        return status;
    }

    /**
     * Unlike transmitApdu, this sends through the driver's raw transmit without checking powered.
     * Only the two listed status codes throw; any other status is returned to the caller.
     */
    public int transmitRaw(int slot, byte[] apdu, int[] apduLen, byte[] response) throws ReaderException{

        int status = 0;

        status = driver.transmitRaw(slot, apdu, apduLen, response);
        if(status == 61442){
            throw new ReaderException("receive buffer not enough");
        }else if(status == 61441){
            throw new ReaderException("trans apdu error");
        }

        return status;
    }

    public int transmitApdu(int slot, byte[] apdu, int[] apduLen, byte[] response) throws ReaderException{

        int status = 0;
        if(!powered){
            throw new ReaderException("Power Off already");
        }
        status = driver.transmit(slot, apdu, apduLen, response);
        if(status == 61442){
            throw new ReaderException("receive buffer not enough");
        }else if(status == 61441){
            throw new ReaderException("trans apdu error");
        }

        return status;
    }


    /**
     * Hands the caller's array to fillAtrHex and returns the protocol it reports.
     */
    public int getAtr(String[] atr) {

        return driver.fillAtrHex(atr);

    }

    public int getCardStatus() throws ReaderException{

        int status = 0;
        if(powered){
            throw new ReaderException("cannot get status after power on");
        }
        status = driver.getCardState();
        return status;

    }




    /**
     * Returns true and stores the resolved code only when ModelCodes.resolveCode yields a
     * non-empty string; on false, readerInfo is left unchanged.
     */
    public final boolean acceptCardName(String name, ReaderDevice readerInfo){

        String cardName = ModelCodes.resolveCode(name, readerInfo);
        if(cardName.compareTo("")!= 0) {
            readerInfo.setModelCode(cardName);
            return true;
        }
        return false;
    }


    /**
     * Picks the source of the name by vendor and product id. Every path that does not return early
     * clears the model code and falls back to driver.getDeviceString().
     */
    public String readDeviceName(ReaderDevice readerInfo){

        String readerName = "";
        int x;
        int checkCode;

        if(driver.getVendorId() == 2414)
        {
            if(driver.getProductId() == 1283 || driver.getProductId() == 1572) {
                readerName = driver.getDecodedResponse();
            }
            else{
                readerName = driver.getResponseText();
            }
            if(readerName.length() > 0)
            {
                // A name longer than 16 characters is cut to its first 16.
                if(readerName.length() > 16) {
                    readerName = readerName.substring(0, 16);
                }

                readerInfo.setModelCode("");

                return readerName;
            }
        }


        if(driver.getVendorId() == 1839)
        {
            if(driver.getProductId() == 45056) {
                readerName = driver.getProductName();
                if (readerName.length() > 0) {
                    return readerName;
                }
            }
            else {
                String serialNum = driver.getSerialNumber();


                if(serialNum.length() > 0)
                {
                    // Serials whose text from index 5 on lacks the fixed prefix go through the
                    // version-based check below, and those that have it are checked by
                    // verifyAcrAtr instead.
                    if(!serialNum.substring(5).startsWith("ACR39U-R-021R"))
                    {
                        try {
                            byte[] key = driver.computeAuthKey();


                            String ver = driver.getVersionString();
                            ver = ver.trim();
                            checkCode = ver.length();

                            String model="";


                            // Only a trimmed version string of exactly 12 characters is checked; a
                            // version string of any other length is returned as the name with an
                            // empty model code.
                            if(checkCode == 12) {
                                x = rd.nalib.z_2.a(ver, CodecUtils.toHex(key));
                                Log.d(readerType, "x = " + x);

                                byte[] verBytes = CodecUtils.toBytes(ver);
                                // The result of the call above is reduced by the unsigned bytes at
                                // index 4 and 5 of the converted version; for example 160 minus 50
                                // and 57 leaves 53, which selects HM05.
                                x -= Byte.toUnsignedInt(verBytes[4]);
                                x -= Byte.toUnsignedInt(verBytes[5]);

                                Log.d(readerType,"res = " + x);


                                // map the check value to a model code
                                if (x == 48) model="";
                                // Values 49 to 57 map to HM01 to HM09; any other value, 48
                                // included, leaves model empty.
                                if (x == 49) model="HM01";
                                if (x == 50) model="HM02";
                                if (x == 51) model="HM03";
                                if (x == 52) model="HM04";
                                if (x == 53) model="HM05";
                                if (x == 54) model="HM06";
                                if (x == 55) model="HM07";
                                if (x == 56) model="HM08";
                                if (x == 57) model="HM09";


                            }
                            else{
                                readerInfo.setModelCode("");
                                return ver;
                            }


                            // For this product and device version range, the computed model is
                            // accepted unless it is HM04 or HM05 on a serial without "-C00". A
                            // rejected model falls back to the device string with an empty model
                            // code.
                            if(driver.getVendorId() == 1839 && driver.getProductId() == 45312 && driver.getDeviceVersion(readerInfo.getUsbDevice()) >= 0x3000 && driver.getDeviceVersion(readerInfo.getUsbDevice()) <= 0x300F) {
                                if(serialNum.contains("-C00") || (!(model.compareTo("HM04")==0) && !(model.compareTo("HM05")==0)))
                                {
                                    readerInfo.setModelCode(model);
                                    return ver;
                                }
                                else{
                                    readerInfo.setModelCode("");
                                    return driver.getDeviceString();
                                }
                            }
                            else if(driver.getVendorId() == 1839 && driver.getProductId() == 46342) {
                                // For this product, only HM04 on a serial containing "-C00" is
                                // accepted.
                                if(serialNum.contains("-C00") && model.compareTo("HM04")==0)
                                {
                                    readerInfo.setModelCode(model);
                                    return ver;
                                }
                                else{
                                    readerInfo.setModelCode("");
                                    return driver.getDeviceString();
                                }
                            }
                            readerInfo.setModelCode(model);
                            return ver;
                        } catch (Exception e) {
                            readerInfo.setModelCode("");
                            return driver.getDeviceString();
                        }
                    }
                    else
                    {
                        if(verifyAcrAtr(serialNum.substring(5), readerInfo)) {
                            // Returns the 13 characters after the first five, the same length as
                            // the prefix tested above.
                            readerName = serialNum.substring(5, 18);
                            return readerName;
                        }
                    }
                }

            }

        }
        readerInfo.setModelCode("");
        return driver.getDeviceString();
    }

    /**
     * Readers with vendor id 2414 try readCardId and then readAtrHexRaw, returning the first value
     * that acceptCardName accepts. Readers with vendor id 1839 return the serial after its first
     * five characters if verifyAcrAtr passes. Otherwise the model code is cleared and an empty
     * string is returned.
     */
    public String readCardNumber(ReaderDevice readerInfo){

        if(driver.getVendorId() == 2414) {
            String cardNum = driver.readAtrHex();

            if (cardNum.length() > 0 && acceptCardName(cardNum, readerInfo)) {
                return cardNum;
            }

            cardNum = driver.readAtrHexRaw();

            if (cardNum.length()>0 && acceptCardName(cardNum, readerInfo)) {
                return  cardNum;
            }


        }


        if(driver.getVendorId() == 1839)
        {
            String serialNum = driver.getSerialNumber();


            if(serialNum.length() > 0 && verifyAcrAtr(serialNum.substring(5), readerInfo))
            {
                return serialNum.substring(5);
            }
        }
        readerInfo.setModelCode("");
        return "";

    }

    public boolean isPowered(){
        return powered;
    }






    /**
     * Requires at least 44 characters, then compares the XOR of six pairs of bytes from
     * serialNum.getBytes(), which uses the platform default charset, against fixed values. Only
     * when all six match is the model code set to "R-021R" and true returned; any mismatch returns
     * false and leaves readerInfo unchanged.
     */
    public final boolean verifyAcrAtr(String serialNum, ReaderDevice readerInfo) {

        int len = serialNum.length();
        byte[] byte_ATR;

        if(len < 44)
        {

            return false;
        }
        else {
            byte_ATR = serialNum.getBytes();
            if ((byte_ATR[15] ^ byte_ATR[16]) == 0x74){
                if((byte_ATR[0] ^ byte_ATR[3]) == 0x72){
                    if((byte_ATR[16] ^ byte_ATR[17]) == 0x62){
                        if((byte_ATR[0] ^ byte_ATR[5]) == 0x14){
                            if((byte_ATR[15] ^ byte_ATR[17]) == 0x16){
                                if((byte_ATR[2] ^ byte_ATR[5]) == 0x07){
                                    readerInfo.setModelCode("R-021R");
                                    return true;
                                }
                                else
                                {
                                    return false;
                                }
                            }
                            else
                            {
                                return false;
                            }
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            else {
                return false;
            }
        }
    }

    @Override
    public int powerOnCard() {
        try {
            return powerOn(powerMode);
        } catch (ReaderException e) {
            return -1;
        }
    }

    @Override
    public byte[] getAtrBytes() {
        return driver.atr == null ? null : driver.atr.atr;
    }

    @Override
    public String getDeviceName(ReaderDevice readerDevice) {
        return readCardNumber(readerDevice);
    }

    @Override
    public String describe(ReaderDevice readerDevice) {
        return readDeviceName(readerDevice);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.USB_DEVICE;
    }

    @Override
    public int readProtocolAndAtr(String[] atr) {
        return getAtr(atr);
    }

    @Override
    public void powerOffCard() {
        try {
            powerOff();
        } catch (ReaderException e) {
            Log.d(readerType, e.getMessage());
        }
    }

    @Override
    public int getCardState() {
        return driver.getCardState();
    }

    @Override
    public String getVersionInfo() {
        return driver.getVersionString();
    }

    @Override
    public String getSerialNumber() {
        return driver.getSerialNumber();
    }

    @Override
    public boolean isConnected() {
        return isPowered();
    }

    // transmitApdu passes its first argument on as the command's length
    @Override
    public byte[] exchange(byte[] apdu) {
        byte[] response = new byte[4096];
        int[] length = new int[2];
        try {
            if (transmitApdu(apdu.length, apdu, length, response) != 0) {
                return null;
            }
        } catch (ReaderException e) {
            return null;
        }
        return Arrays.copyOf(response, length[0]);
    }
}
