/*
 * Wraps one card reader reached over USB, Bluetooth classic, Bluetooth LE, a PC/SC terminal or
 * connection type 5. It turns the reader's name, USB vendor and product IDs, release number,
 * variant letter and model code into a model string. Each constructor stores its transport handle
 * and the connection type before reading the name, because readDeviceName depends on both.
 * deriveModel uses IDs and release alone and caches its result in modelName, which getUniqueKey
 * reuses. resolveModel also uses modelCode, which setModelCode writes once, and it sets
 * displayName and extraCount. USB paths need the USB constructor, the only one that fills
 * usbManager.
 */
package reader;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.text.DecimalFormat;

import javax.smartcardio.CardTerminal;

public class ReaderDevice {
    public UsbDevice usbDevice;

    /**
     * Captured once at construction from readDeviceName, which gives "" when the lookup throws;
     * the model methods return "" when it is null.
     */
    public final String rawName;
    /**
     * Filled only by the USB constructor; the descriptor and permission methods dereference it, so
     * they work only for USB devices.
     */
    public UsbManager usbManager;
    // 1 = USB, 2 = Bluetooth classic, 3 = Bluetooth LE, 4 = PC/SC terminal, 5 = PABT
    public final int connectionType;
    public BluetoothDevice bluetoothDevice;
    /**
     * Appended to USB unique keys so that two readers of the same model get distinct keys, e.g.
     * TDA2910R_0 and TDA2910R_1.
     */
    public int index;
    /**
     * resolveModel resets this to 0 and adds 2 for certain models, so read it only after
     * resolveModel has run.
     */
    public int extraCount;
    public CardTerminal cardTerminal;
    public Context context;
    public String family;
    /**
     * Cache written by deriveModel for USB and PC/SC devices; while it is empty, getUniqueKey
     * derives the model again on every call.
     */
    public String modelName = "";
    /**
     * Written by resolveModel only on the USB path with permission and for PC/SC terminals.
     */
    public String displayName = "";

    /**
     * First character of the variant string given to a constructor; 'W' and 'M' select alternative
     * model names, and any other letter selects the default one.
     */
    public char variant;
    /**
     * Starts empty and is written at most once with a non-empty value through setModelCode; it
     * steers resolveModel and getFamilyType.
     */
    public String modelCode = "";
    /**
     * The device and type are assigned before readDeviceName so the name lookup reaches the
     * Bluetooth branch with a device set; usbManager and usbDevice stay null.
     */
    public ReaderDevice(BluetoothDevice device, int connectionType, String family, String variant){
        this.bluetoothDevice = device;
        this.connectionType = connectionType;
        rawName = readDeviceName();
        this.family = family;
        // An empty variant string makes charAt throw StringIndexOutOfBoundsException here.
        this.variant = variant.charAt(0);
    }
    public BluetoothDevice getBluetoothDevice(){
        return bluetoothDevice;
    }
    public void setUsbDevice(UsbDevice usbDevice){
        this.usbDevice = usbDevice;
    }
    /**
     * Exact, case-sensitive comparison with getUniqueKey, which may derive and cache the model as
     * a side effect.
     */
    public boolean matchesKey(String key){
        return key.compareTo(getUniqueKey()) == 0;
    }
    // bcdDevice from the raw device descriptor (bytes 12 and 13, little endian)
    public int getProductVersion(){
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        // Without USB permission there is no connection and the release reads as 0.
        if (connection == null) { return 0; }
        byte[] rd = connection.getRawDescriptors();
        connection.close();
        int ret = 0;
        // Descriptors of 13 bytes or fewer give 0; e.g. byte 13 = 0x30 and byte 12 = 0x05 give
        // 0x3005 = 12293.
        if (rd.length > 13){
            int b = rd[13] & 0xFF;
            b = b << 8;
            b|= (rd[12] & 0xFF);
            ret = b;
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final int parseVersion(String version){
        String res = version.replace(".","");
        return Integer.parseInt(res,16);
    }
    /**
     * Returns "" without USB permission; otherwise prints descriptor byte 13 and then byte 12,
     * each padded to two hex digits, so 0x03 and 0x10 give "03.10".
     */
    public String getVersionString() {
        String ret = "";
        if (usbManager.hasPermission(usbDevice)){
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            byte[] rd = connection.getRawDescriptors();
            connection.close();
            DecimalFormat df = new DecimalFormat("00");
            String val_h = Integer.toHexString(rd[12] & 0xFF);
            String val_l = Integer.toHexString(rd[13] & 0xFF);
            if (val_h.length() == 1) { val_h = "0" + val_h; }
            if (val_l.length() == 1) { val_l = "0" + val_l; }
            ret = val_l + "." + val_h;
        }
        return ret;
    }
    /**
     * Only the first call made while modelCode is still empty takes effect, and later codes are
     * ignored; passing "" leaves the field open for the next call.
     */
    public void setModelCode(String code){
        if (modelCode.compareTo("") == 0){
            modelCode = code;
        }
    }
    /**
     * Picks the name source by connection type, and types 2, 3 and 5 all use the Bluetooth name.
     * Any exception, such as a null handle for the chosen type, yields "" instead of failing the
     * constructor.
     */
    public String readDeviceName(){
        String ret = "";
        try {
            switch (connectionType){
                case 1: // USB
                    // UsbDevice.getProductName exists only from Lollipop, so older releases fall
                    // back to the device name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        ret = usbDevice.getDeviceName();
                    }else {
                        ret = usbDevice.getProductName();
                    }
                    break;
                case 4: // PC/SC terminal
                    ret = cardTerminal.getName();
                    break;
                default:
                    ret = bluetoothDevice.getName();
                    break;
            }
        }catch(Exception ex ){
            ret= "";
        }
        return ret;
    }

    public int getExtraCount(){
        return extraCount;
    }
    /**
     * Maps the connection type to a short label; a null rawName and connection type 5 both give
     * "".
     */
    public String getConnectionLabel(){
        String ret = "";
        if (rawName == null) { return ret; }
        if (connectionType == 2) {
            ret = "BLT";
        }
        if (connectionType == 3){
            ret = "BLE";
        }
        if (connectionType == 1){
            ret = "USB";
        }
        if (connectionType == 4) {
            ret = "BLE";
        }
        return ret;
    }
    /**
     * Defaults to "FL" and returns "VL" only when modelCode is in the list for the family: a
     * shorter list for family "CA" and a longer one for every other family. An empty modelCode
     * therefore always gives "FL".
     */
    public String getFamilyType(){
        String retval = "FL";
        if (family.compareTo("CA") == 0){
            if (modelCode.equals("R-021R") || modelCode.equals("HM04") || modelCode.equals("FC01") ||
                    modelCode.equals("FM01") || modelCode.equals("FI04") || modelCode.equals("FI05") ){
                retval = "VL";
            }
        }else{
            if (modelCode.equals("R-021R") || modelCode.equals("FI01") || modelCode.equals("FA01") ||
                    modelCode.equals("FI02") || modelCode.equals("FA02") || modelCode.equals("HA01") ||
                    modelCode.equals("XA01") || modelCode.equals("XA02") || modelCode.equals("HM01") ||
                    modelCode.equals("HM02") || modelCode.equals("HM03") || modelCode.equals("HM04") ||
                    modelCode.equals("HM05") || modelCode.equals("HM06") || modelCode.equals("HM07") ||
                    modelCode.equals("HM08") || modelCode.equals("HM09") || modelCode.equals("FC01") ||
                    modelCode.equals("FM01") || modelCode.equals("FI04") || modelCode.equals("FI05") ){
                retval = "VL";
            }
        }
        return retval;
    }
    /**
     * Uses the cached modelName when set, else deriveModel, which fills the cache for USB and
     * PC/SC. Only USB keys get "_" plus index, so a classic Bluetooth device named FT01 keys as
     * TDAi301BT_FT01.
     */
    public String getUniqueKey(){
        String retval;
        if (modelName.compareTo("") == 0){
            retval = deriveModel();
            if (connectionType == 1){
                retval = retval + "_" + index;
            }
        }else{
            retval = modelName;
            if (connectionType == 1){
                retval = retval + "_" + index;
            }
        }

        return retval;
    }
    /**
     * Delegates to resolveModel, so each call resets and recomputes extraCount and may open the
     * USB device.
     */
    public String getModel(){
        return resolveModel();
    }
    /**
     * Valid only for USB devices, since usbDevice is null after the other constructors.
     */
    public int getProductId(){
        return usbDevice.getProductId();
    }
    public CardTerminal getCardTerminal(){
        return this.cardTerminal;
    }
    public int getConnectionType(){
        return connectionType;
    }
    public UsbDevice getUsbDevice(){
        return usbDevice;
    }

    public int getVendorId() { return usbDevice.getVendorId(); }

    /**
     * Derives a model from transport data alone, without modelCode. USB devices match on vendor
     * and product ID, refined by variant or release, keep rawName when nothing matches, and cache
     * the result in modelName. PC/SC terminals get a name built from the terminal name. Bluetooth
     * names containing "FT" get a prefix, other Bluetooth names and type 5 return rawName, and
     * none of these is cached.
     */
    public String deriveModel(){
        String ret = rawName;
        if (rawName == null) { return ""; }
        if (connectionType != 2 && connectionType != 3){
            if (connectionType == 1){
                int pid = usbDevice.getProductId();
                int vid = usbDevice.getVendorId();
                int devrel = 0;
                // From Marshmallow the release comes from UsbDevice.getVersion through
                // parseVersion; earlier releases read it from descriptor bytes 12 and 13.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    String version = usbDevice.getVersion();
                    devrel = parseVersion(version);
                }else{
                    devrel = getProductVersion();
                }
                if (vid == 0x04E6 && pid == 0x5116){
                    if (variant =='W'){ ret = "TDW3310x2"; }else{
                        ret = "TDA3310x2";
                    }
                }
                else if (vid == 0x04E6 && pid == 0x5815) {
                    ret = "TDA2910R";
                }
                else if (vid == 0x04E6 && pid == 0x5812){
                    ret = "TDA2910R";
                }
                else if (vid == 0x04E6 && pid == 0x5814)
                {
                    if (variant == 'W'){ ret = "TDW2900R"; }else{
                        ret = "TDA2900R";
                    }
                }
                else if (vid == 0x04E6 && pid ==0x5811)
                {
                    if (variant != 'W'){ ret = "TDA2900R"; } else{
                        ret = "TDW2900R";
                    }
                }
                else if (vid == 0x04E6 && pid ==0x581D)
                {
                    if (variant == 'W'){ ret = "TDW2920R"; } else{
                        ret = "TDA2920R";
                    }
                }
                else if (vid == 0x072F && pid ==0xB100)
                {
                    // In hex, release 0x3010 to 0x30FF gives TDA39VC2, 0x3000 to 0x300F gives
                    // TDC39VC, and any other release gives TDA39Vx.
                    if (devrel >= 12304  && devrel <=12543){
                        ret = "TDA39VC2";
                    }else if (devrel >= 12288 && devrel <= 12303){
                        ret ="TDC39VC";
                    }else
                        ret = "TDA39Vx";
                }
                else if (vid == 0x072F && pid ==0xB000)
                {
                    ret = "TDA3901BE_USB";
                }
                else if (vid == 0x096E && pid ==0x0503)
                {
                    // In hex, 0x500 to 0x5FF and 0x200 to 0x225 give TDA301VC, 0x226 to 0x2FF
                    // gives TDx301VC, 0x100 to 0x1FF gives R301TC, and every other release gives
                    // R301.
                    if (devrel >= 1280 && devrel <= 1535){
                        ret = "TDA301VC";
                    }else if (devrel >= 512 && devrel <= 549){
                        ret = "TDA301VC";
                    }else if (devrel >= 550 && devrel <= 767){
                        ret ="TDx301VC";
                    }else if (devrel >= 256 && devrel <= 511){
                        ret ="R301TC";
                    }else{
                      ret ="R301";
                    }
                }

                else if (vid == 0x096E && pid ==0x61A)
                {
                    ret = "TDAi301BT_USB";
                }
                else if (vid == 0x096E && pid ==0x61C)
                {
                    ret = "TDAi301UxVx";
                }
                else if (vid == 0x096E && pid ==0x624)
                {
                    ret = "TDAx301BLx_USB";
                }
                else if (vid == 0x2B78 && pid ==0x43)
                {

                    if (variant == 'W'){ ret = "PDW121RS"; }else{
                        ret = "PDA121RS";
                    }
                    // 'M' is checked after the W/default choice, so it overrides that choice.
                    if (variant == 'M') { ret = "XDM121RS"; }
                }
                else if (vid == 0x04E6 && pid == 0x5810)
                {
                    // Matched only when the USB name equals "cnt reader" in any letter case;
                    // otherwise ret keeps rawName.
                    if (rawName.compareToIgnoreCase("cnt reader") == 0)
                    {
                        if (variant == 'W'){ ret = "PDW_CNT"; }else{
                            ret = "PDA3500RS";
                        }
                        if (variant == 'M') { ret = "XDM3500RS"; }
                    }
                }
                else if (vid == 0x072F && pid ==0xB506){
                    // Only release 0x3000 to 0x300F is renamed; other releases keep rawName.
                    if (devrel >= 12288 && devrel <= 12303){
                        ret = "TDC40xVC";
                    }
                }
                // Cached even when no ID matched, and in that case the cache holds rawName.
                modelName = ret;

            }
            else if (connectionType == 4){
                // rawName must have at least six characters or substring throws; e.g. a terminal
                // named "Reader 123456" gives TDA3901BE_123456.
                String cmp_val = rawName.substring(rawName.length()-6);
                ret = "TDA3901BE_" + cmp_val;
                modelName = ret;
            }
        }else{
            // Only names containing "FT" get a prefix, e.g. "FT01" over BLE becomes
            // TDAx301BLx_FT01; other Bluetooth names come back unchanged.
            if (rawName.contains("FT")) {
                if (connectionType == 2) {
                    ret = "TDAi301BT_" + rawName;
                }
                if (connectionType == 3) {
                    ret = "TDAx301BLx_" + rawName;
                }
            }
        }
        return ret;
    }

    /**
     * Refines the model using modelCode and the raw descriptors when USB permission is held, and
     * stores the result in displayName; without permission it falls back to deriveModel.
     * extraCount is reset first and raised by 2 for the listed models, so it reflects only the
     * latest call.
     */
    public String resolveModel(){
        String ret = rawName;
        extraCount = 0;
        if (rawName == null) { return ""; }
        if (connectionType != 2 && connectionType != 3){
            if (connectionType == 1){
                int pid = usbDevice.getProductId();
                int vid = usbDevice.getVendorId();
                // On every API level this reads the release from descriptor bytes 12 and 13,
                // unlike deriveModel.
                int devrel = getProductVersion();
                // The permission check chooses between the modelCode-based table below and the
                // ID-only deriveModel path.
                if (usbManager.hasPermission(usbDevice)){
                    UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
                    byte[] rd = connection.getRawDescriptors();
                    connection.close();
                    if (vid == 0x04E6 && pid == 0x5116) {
                        if (variant =='W'){ ret = "TDW3310x2"; }else{
                            ret = "TDA3310x2";
                        }
                    }
                    else if (vid == 0x04E6 && pid == 0x5812){ ret = "TDA2910R"; }
                    else if (vid == 0x04E6 && pid == 0x5815){ ret = "TDA2910R"; }
                    else if (vid == 0x04E6 && pid ==0x5811)
                    {
                        if (variant != 'W'){ ret = "TDA2900R"; } else{
                            ret = "TDW2900R";
                        }
                    }
                    else if (vid == 0x04E6 && pid ==0x5814)
                    {
                        if (variant != 'W'){ ret = "TDA2900R"; } else{
                            ret = "TDW2900R";
                        }
                    }
                    else if (vid == 0x04E6 && pid ==0x581D)
                    {
                        if (variant == 'W'){ ret = "TDW2920R"; } else{
                            ret = "TDA2920R";
                        }
                    }
                    else if (vid == 0x072F && pid ==0xB100)
                    {
                        // For this ID, modelCode chooses the model. A code other than R-021R,
                        // HM03, HM04 or HM05 keeps rawName, and so does HM05 outside release
                        // 0x3000 to 0x300F.
                        if (modelCode.compareTo("R-021R") == 0){ ret = "TDA39Vx"; }
                        if (modelCode.compareTo("HM03") == 0)  { ret = "TDA39VC2"; }

                        if (modelCode.compareTo("HM04") == 0) {

                            // These are the same release ranges as deriveModel, but every HM04
                            // outcome adds 2 to extraCount.
                            if (devrel >= 12304 && devrel <= 12543) {
                                extraCount = extraCount + 2;
                                ret = "CDA39VC2";
                            } else if (devrel >= 12288 && devrel <= 12303) {
                                extraCount =extraCount + 2;
                                ret = "TDC39VC";
                            } else {
                                extraCount = extraCount + 2;
                                ret = "CDA39VC2-HM04";
                            }
                        }
                        if (modelCode.compareTo("HM05") == 0) {
                            if (devrel >= 12288 && devrel <= 12303) {
                                ret = "CDAi39VC";
                                extraCount = extraCount + 2;
                            }
                        }
                    }
                    else if (vid == 0x072F && pid ==0xB000) { ret = "TDA3901BE_USB"; }
                    else if (vid == 0x096E && pid ==0x0503) {
                        // FA01 and FA02 leave extraCount at 0. FC01, FM01 and FI04 always add 2,
                        // while FI05 adds 2 only for release 0x226 to 0x2FF. Unlisted codes keep
                        // rawName.
                        if (modelCode.compareTo("FA01") == 0) { ret = "TDA301VC"; }
                        else if (modelCode.compareTo("FA02") == 0) { ret = "TDA301VM"; }
                        else if (modelCode.compareTo("FC01") == 0) {
                            ret = "CDA301VC";
                            extraCount = extraCount + 2;
                        }
                        else if (modelCode.compareTo("FM01") == 0) {
                            ret = "CDM301VC";
                            extraCount = extraCount + 2;
                        }
                        else if (modelCode.compareTo("FI04") == 0) {
                            {
                                if (devrel >= 550 && devrel <= 767) {
                                    ret ="TDC301VC";
                                }else if (devrel >= 256 && devrel <= 511){
                                    ret = "R301TC";
                                }else {
                                    ret = "CDA301VC-FI04";
                                }
                                extraCount = extraCount + 2;
                            }
                        }
                        else if (modelCode.compareTo("FI05") == 0) {
                            if (devrel >= 550 && devrel <= 767) {
                                ret = "CDAi301VC";
                                extraCount = extraCount + 2;
                            }
                        }
                    }
                    else if (vid == 0x096E && pid ==0x61A)
                    {
                        if (modelCode.compareTo("FA01") == 0){ ret = "TDA301BT_USB";  }
                        else{
                            ret = "TDAi301BT_USB";
                        }
                    }
                    else if (vid == 0x096E && pid ==0x61C)
                    {
                        // Descriptor byte 13, the high byte of the value getProductVersion builds,
                        // decides the model: 0x05 or 0x08 give TDAi301VC, other values from 0x00
                        // to 0x07 give TDAi301U8A, and anything else gives TDAi301UxVx. FI01 and
                        // all other codes map the same way.
                        int curr_index = 13;
                        if (modelCode.compareTo("FI01") == 0) {
                            if (rd[curr_index] == 0x05 || rd[curr_index] == 0x08){
                                ret = "TDAi301VC";
                            }else if (rd[curr_index] == 0x00 || rd[curr_index] == 0x01 || rd[curr_index] == 0x02 || rd[curr_index] == 0x03 || rd[curr_index] == 0x04 || rd[curr_index] == 0x06 || rd[curr_index] == 0x07) {
                                ret = "TDAi301U8A";
                            }else {
                                ret = "TDAi301UxVx";
                            }
                        }
                        else{
                            if (rd[curr_index] == 0x05 || rd[curr_index] == 0x08){
                                ret = "TDAi301VC";
                            }else if (rd[curr_index] == 0x00 || rd[curr_index] == 0x01 || rd[curr_index] == 0x02 || rd[curr_index] == 0x03 || rd[curr_index] == 0x04 || rd[curr_index] == 0x06 || rd[curr_index] == 0x07) {
                                ret = "TDAi301U8A";
                            }else {
                                ret = "TDAi301UxVx";
                            }
                        }
                    }
                    else if (vid == 0x096E && pid ==0x624) {
                        // An unlisted or empty modelCode falls back to TDAi301BL_USB, the same
                        // name as FI01.
                        if (modelCode.compareTo("FI01") == 0) {
                            ret = "TDAi301BL_USB";
                        } else if (modelCode.compareTo("FA01") == 0) {
                            ret = "TDA301BL_USB";
                        }
                        else if (modelCode.compareTo("FI02") == 0) {
                            ret = "TDAi301BLM_USB";
                        }
                        else if (modelCode.compareTo("FA02") == 0) {
                            ret = "TDA301BLM_USB";
                        }
                        else{
                            ret = "TDAi301BL_USB";
                        }
                    }
                    else if (vid == 0x2B78 && pid ==0x43)
                    {
                        if (variant == 'W'){ ret = "PDW121RS"; }else{
                            ret = "PDA121RS";
                        }
                        if (variant == 'M') { ret = "XDM121RS"; }
                    }
                    else if (vid == 0x04E6 && pid ==0x5810)
                    {
                        // This uses the same name check as deriveModel, but here the name for
                        // variants other than W and M is PDA_CNT.
                        if (rawName.compareToIgnoreCase("cnt reader") == 0)
                        {
                            if (variant == 'W'){ ret = "PDW_CNT"; }else{
                                ret = "PDA_CNT";
                            }
                            if (variant == 'M') { ret = "XDM3500RS"; }
                        }
                    }
                    else if (vid == 0x072F && pid == 0xB506) {
                        if (modelCode.compareTo("HM04") == 0) {
                            ret = "TDC401VC";
                            extraCount = extraCount + 2;
                        }
                    }
                    // When no ID matched, displayName receives rawName.
                    displayName = ret;
                }
                else{
                    // deriveModel also caches its result in modelName, so getUniqueKey reuses it.
                    ret = deriveModel();
                }
            }
            else if (connectionType == 4){
                // PC/SC terminals get a fixed name here, without the six-character suffix that
                // deriveModel appends.
                displayName = "TDA3901BE";
                ret = "TDA3901BE";
            }
            else if (connectionType == 5){
                // Names shorter than 8 characters are kept as they are. Longer names lose their
                // last six characters and then one trailing underscore, e.g. "ABCD_123456" gives
                // "ABCD".
                if (rawName.length() < 8){
                    ret = rawName;
                }else{
                    String cmp_val = rawName.substring(0,rawName.length()-6);
                    if (cmp_val.endsWith("_")){
                        cmp_val = cmp_val.substring(0,cmp_val.length()-1);
                    }
                    ret = cmp_val;
                }
            }
        }else{
            if (rawName.contains("FT")){
                if (connectionType == 2){
                    ret = "TDAi301BT";
                }
                if (connectionType == 3){
                    // Over BLE, modelCode picks the name, and any other code, including an empty
                    // one, gives TDAi301BL; classic Bluetooth ignores modelCode.
                    if (modelCode.compareTo("FI01") == 0){
                        ret = "TDAi301BL";
                    }else if (modelCode.compareTo("FA01") == 0){
                        ret = "TDA301BL";
                    }else if (modelCode.compareTo("FI02") == 0){
                        ret = "TDAi301BLM";
                    }
                    else if (modelCode.compareTo("FA02") == 0){
                        ret = "TDA301BLM";
                    }
                    else{
                        ret = "TDAi301BL";
                    }
                }
            }
        }
        return ret;
    }
    /**
     * usbDevice and connectionType are set before readDeviceName, which needs only these two for
     * USB; context is stored afterwards.
     */
    public ReaderDevice(UsbDevice dvc, int connectionType, int idx, Context context, String family, String variant){
        usbDevice = dvc;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.connectionType = connectionType;
        index = idx;
        rawName = readDeviceName();
        this.context = context;
        this.family = family;
        this.variant = variant.charAt(0);
    }
    /**
     * Always connection type 4; usbManager and usbDevice stay null, so USB-only methods cannot be
     * used on this object.
     */
    public ReaderDevice(CardTerminal device, String family, String variant){
        this.cardTerminal = device;
        this.connectionType = 4;
        rawName = readDeviceName();
        this.family = family;
        this.variant = variant.charAt(0);
    }

}
