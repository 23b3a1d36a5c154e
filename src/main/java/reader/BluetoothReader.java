/*
 * Drives one Bluetooth card reader through the FTReader library, addressing every call by the
 * device's name and slot 0. The constructor opens the reader. powerOn stores the ATR and sets
 * powered, which transceive requires and getSlotStatus forbids, while powerOff and close clear it.
 * Query methods turn library results into hex strings, copies into caller arrays or numeric codes,
 * printing FTException traces and returning -1, 612 or empty strings, except where the method
 * declares ReaderException or FTException.
 */
package reader;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.drarivia.reader.devicecontrol.Catr;
import com.ftsafe.readerScheme.FTException;
import com.ftsafe.readerScheme.FTReader;

import java.util.Arrays;

public class BluetoothReader implements CardReader2 {
	public final FTReader reader;
	public boolean powered = false;

	public byte[] atr;
	public byte[] buffer;
	public BluetoothDevice device;
	public Handler handler;
	/**
	 * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
	 * that has one; it declares FTException and catches nothing.
	 */
	public BluetoothReader(BluetoothDevice device, Context context) throws FTException {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				boolean flag = msg.obj instanceof String;
			}
		};
		buffer = new byte[250];
		
		reader = new FTReader(context, handler, 2);		
		reader.readerOpen(device);
		this.device = device;
	}

	/** Power off card. */
	public int powerOff() throws ReaderException  {
		try {
			this.reader.readerPowerOff( this.device.getName(), 0);
		} catch (FTException e) {
			throw new ReaderException("Power Off Failed");
		}
		// powered is cleared only when readerPowerOff succeeded; a failure throws before this
		// line.
		powered = false;
		return 0;
	}
	
	/**
	 * Throws unless powered. The reply is copied into response, which must be at least as long as
	 * the reply, and its length goes into length[0]; returns -1 on FTException.
	 */
	public int transceive(int slot, byte[] cmd, int[] length, byte[] response) throws ReaderException {
		if(powered == false)
			throw new ReaderException("Power Off already");

			try {
				byte[] xmit = reader.readerXfr(this.device.getName(), 0, cmd);
				int xmitlen[] = new int[1];
				xmitlen[0] = xmit.length;
				System.arraycopy(xmit, 0, response, 0, xmit.length);
				System.arraycopy(xmitlen, 0, length, 0, 1);
			} catch (FTException e) {
				e.printStackTrace();
				return -1;
			}
		return 0;
	}
	
	/**
	 * Same copy pattern as transceive: bytes go into strSerialNumber and the count into intLen[0],
	 * with -1 on FTException.
	 */
	public int getSerialNumber(byte[] strSerialNumber,int[] intLen) {
		int xmitlen[] = new int[1];
		try {
			byte[] serialNumber = reader.readerGetSerialNumber(this.device.getName());
			xmitlen[0] = serialNumber.length;
			System.arraycopy(serialNumber, 0, strSerialNumber, 0, serialNumber.length);
			System.arraycopy(xmitlen, 0, intLen, 0, 1);
		} catch (FTException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	/**
	 * atr is only set by powerOn, so call that first. Example: ATR bytes 0x01 and 0xAB give "01 AB
	 * " with a trailing space.
	 */
	public int getAtr(String[] atr) {
		byte[] ret = this.atr;
		atr[0] = "";
		for (int i = 0; i < ret.length; i++) {
			atr[0] += String.format("%02X ", ret[i]);
		}
		CardParams param = new CardParams();
		// The return value is the protocol that Catr.analysis_atr finds in the ATR.
		Catr.analysis_atr(ret, ret.length, param);
		return param.proto;
	}
	
	/** Turn on card power. */
	public int powerOn() throws ReaderException  {
		try {
			// atr is kept even when empty; in that case powered stays false and ReaderException is
			// thrown.
			atr = reader.readerPowerOn(this.device.getName(), 0);
			if(atr.length <= 0)
				throw new ReaderException("Power On Failed");
		} catch (FTException e) {
			e.printStackTrace();
			throw new ReaderException(e.getMessage());
		} catch (Exception e){
			e.printStackTrace();
			throw new ReaderException("Power On Failed");
		}
		powered = true;
		return 0;
	}
	/**
	 * Clears powered before closing; readerClose errors are only printed, and 0 is always
	 * returned.
	 */
	public int close() {
		powered = false;
		try {
			reader.readerClose(this.device.getName());
		} catch (FTException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns an empty string on any failure.
	 */
	public String getBleFirmwareVersion() {
		String fw = "";

		try {
			 fw = reader.getBleFirmwareVersion();
		} catch (ReaderException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}

		return fw;
	}
	
	/**
	 * Get Slot Status.
	 * 
	 * @return slot status for success or error code of failure.
	 * @throws ReaderException 
	 */
	public int getSlotStatus() throws ReaderException {
		// Status is only read while powered is false.
		if(powered)
			throw new ReaderException("cannot get status after power on");
		int ret = 0;
		try {
			ret = reader.readerGetSlotStatus(this.device.getName(), 0);
		} catch (FTException e) {
			e.printStackTrace();
			// 612 is returned in place of a status when the library throws.
			ret = 612;
		}
		return ret;
	}
	
	public String getFirmwareVersion() {
		String version = "";
		try {
			version = reader.readerGetFirmwareVersion(this.device.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return version;
	}
	
	/**
	 * Firmware starting with "1." reports only serial number and UID; other firmware adds type,
	 * hardware info, manufacturer and reader name. Library errors propagate.
	 */
	public String getReaderInfo() throws FTException {
		String fw = reader.readerGetFirmwareVersion(this.device.getName());
		String info = "";
		info += "\n\nReaderInfo";
		info = info + "\n  FirmwareVersion: " + fw;
		if (fw.startsWith("1.")) {
			byte[] sn = reader.readerGetSerialNumber(this.device.getName());
			byte[] uid = reader.readerGetUID(this.device.getName());
			info = info + "\n  SerialNumber: " + ByteUtils.toHexString(sn, sn.length);
			info = info + "\n  UID: " + ByteUtils.toHexString(uid, uid.length);
		} else {
			byte[] hardwareInfo = reader.readerGetHardwareInfo(this.device.getName());
			byte[] manufacturer = reader.readerGetManufacturer(this.device.getName());
			byte[] sn           = reader.readerGetSerialNumber(this.device.getName());
			byte[] rdName       = reader.readerGetReaderName(this.device.getName());
			int reader_type     = reader.readerGetType(this.device.getName());
			byte[] uid          = reader.readerGetUID(this.device.getName());
			info = info + "\n  ReaderType: " + getReaderTypeName(reader_type);
			info = info + "\n  HardwareInfo: " + ByteUtils.toHexString(hardwareInfo, hardwareInfo.length);
			info = info + "\n  Manufacturer: " + ByteUtils.toHexString(manufacturer, manufacturer.length) + " (" + bytesToString(manufacturer) + ")";
			info = info + "\n  SerialNumber: " + ByteUtils.toHexString(sn, sn.length);
			info = info + "\n  UID: " + ByteUtils.toHexString(uid, uid.length);
			info = info + "\n  ReaderName: " + ByteUtils.toHexString(rdName, rdName.length) + " (" + bytesToString(rdName) + ")";
		}
		return info;
	}


	public String getReaderTypeName(int reader_type) {
		String name = "";
		switch (reader_type) {
			case 100: {
				name = "R301E (100)";
				break;
			}
			case 101: {
				name = "BR301FC4 (101)";
				break;
			}
			case 102: {
				name = "BR500 (102)";
				break;
			}
			case 103: {
				name = "R502_CL (103)";
				break;
			}
			case 104: {
				name = "R502_DUAL (104)";
				break;
			}
			case 105: {
				name = "BR301 (105)";
				break;
			}
			case 106: {
				name = "IR301_LT (106)";
				break;
			}
			case 107: {
				name = "IR301 (107)";
				break;
			}
			case 108: {
				name = "VR504 (108)";
				break;
			}
			case 120: {
				name = "Unknown (120)";
				break;
			}
		}
		// Codes without a case fall back to "Orther (n)", for example 200 gives "Orther (200)".
		return name.compareTo("") == 0 ? "Orther (" + reader_type + ")" : name;
	}

	/**
	 * Returns the UID as hex without spaces only when validateUid accepts it; otherwise, or when
	 * the library throws or returns nothing, it returns an empty string.
	 */
	public String getUid(ReaderDevice readerDevice) {

		String str = "";
		try {
			byte[] uid = reader.readerGetUID( this.device.getName());
			if (uid.length > 0)
				str = ByteUtils.toHexString(uid, uid.length).replace(" ", "");
		} catch (FTException e) {
			e.printStackTrace();
			str = "";
		}		
		
		if (str.length() > 0)
			if (!validateUid(str, readerDevice))
				str = "";
		return str;
	
	}
	/**
	 * Uses the platform default charset, then trims.
	 */
	public String bytesToString(byte[] value) {
		return new String(value).trim();
	}
	
	/**
	 * A non-empty code from ModelCodes.resolveCode is stored on readerDevice and accepts the UID;
	 * an empty one rejects it.
	 */
	public final boolean validateUid(String uidStr, ReaderDevice readerDevice) {
		String resolveCode = ModelCodes.resolveCode(uidStr, readerDevice);
		if (resolveCode.compareTo("") != 0) {
			readerDevice.setModelCode(resolveCode);
			return true;
		}
		return false;
	}
	
	public boolean isPowered() {
		return powered;
	}

	@Override
	public int powerOnCard() {
		try {
			return powerOn();
		} catch (ReaderException e) {
			return -1;
		}
	}

	@Override
	public byte[] getAtrBytes() {
		return atr;
	}

	@Override
	public String getDeviceName(ReaderDevice readerDevice) {
		return getUid(readerDevice);
	}

	@Override
	public String describe(ReaderDevice readerDevice) {
		try {
			return bytesToString(reader.readerGetReaderName(this.device.getName()));
		} catch (FTException e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public DeviceType getType() {
		return device.getType() == BluetoothDevice.DEVICE_TYPE_LE ? DeviceType.BTLE_DEVICE : DeviceType.BT_DEVICE;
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
			e.printStackTrace();
		}
	}

	/** getSlotStatus answers only while the card is off; a powered card is present. */
	@Override
	public int getCardState() {
		if (powered) {
			return 1;
		}
		try {
			return getSlotStatus();
		} catch (ReaderException e) {
			return 612;
		}
	}

	@Override
	public String getVersionInfo() {
		return getFirmwareVersion();
	}

	@Override
	public String getSerialNumber() {
		byte[] serial = new byte[256];
		int[] length = new int[1];
		return getSerialNumber(serial, length) == 0 ? ByteUtils.toHexString(serial, length[0]) : null;
	}

	@Override
	public boolean isConnected() {
		return isPowered();
	}

	@Override
	public byte[] exchange(byte[] apdu) {
		byte[] response = new byte[4096];
		int[] length = new int[1];
		try {
			if (transceive(0, apdu, length, response) != 0) {
				return null;
			}
		} catch (ReaderException e) {
			return null;
		}
		return Arrays.copyOf(response, length[0]);
	}
}
