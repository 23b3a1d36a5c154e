/*
 * Reads a card through a CardReader2 connection. connect checks the device and, for sale use, the
 * version and key before it keeps the connection. selectAid then selects the application, sets
 * powered and takes cardType from the ATR. The read methods need powered and branch on cardType
 * "0002", which uses first readBinary argument 1 and other offsets. loadBuffer and readFileData
 * fill the shared buffer, which getInfoString slices into '#'-joined fields and getDataStream
 * copies out, so each read overwrites the last.
 */
package reader;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CardReader
{
	public final String readerName;
	public LicenseConfig callback;
	public String sessionTag;
	/**
	 * Device name from the last connect; a connect with no connection sets it back to null.
	 */
	public String responseData = null;
	
	/**
	 * Start of the record region in buffer: serial data sits 379 bytes in (5497), info 539 in
	 * (5657), the extra byte at 5671 and the flag byte at 5672.
	 */
	public final int DATA_OFFSET = 5118;
	
	public final int SERIAL_OFFSET = DATA_OFFSET + 379;
	public final int INFO_OFFSET =  DATA_OFFSET + 539;
	public final int EXTRA_OFFSET =  INFO_OFFSET + 14;
	public final int FLAG_OFFSET =  INFO_OFFSET + 15;
	public final int HEADER_OFFSET = 0; // สำหรับ query ข้อมูล

	public Context context = null;
	public CardReader2 connection = null;

	public String charset = "Cp874";
	/**
	 * Set only by selectAid; the read methods return "-7" or null while it is false.
	 */
	public boolean powered = false;
	public String aid = "A000000054480001";

	/**
	 * ATR text from selectAid, "0000" until then; "0002" selects the alternate read layout.
	 */
	public String cardType;
	/**
	 * 6500 bytes: indices below 5120 take readFileData's block, and from DATA_OFFSET up to
	 * FLAG_OFFSET 5672 they take the loadBuffer fields.
	 */
	public final byte[] buffer = new byte[5120 + 1380];
	
	public CardReader(String readerName, LicenseConfig callback)
	{
		cardType = "0000";
		this.readerName = readerName;
		this.callback = callback;
	}
	
	/**
	 * Returns -3 without a connection, the powerOnCard code when it is non-zero, 1 for status
	 * 0x6a82 and -8 if the ATR is null; other outcomes return 0.
	 */
	public int selectAid() {
		if (connection == null)
			return -3;
		int errorCode = connection.powerOnCard();
		if (errorCode != 0) {
			return errorCode;
		}
		errorCode = connection.selectApplication(aid);
		if(errorCode == 0x6a82) {
			powered = false;
			return 1;
		}
		// Only the high byte is checked, so 0x9000 and 0x9001 both pass. Any other status still
		// returns 0 but leaves powered false, so later reads answer "-7".
		if ((errorCode & 0xff00) != 0x9000) {
			// card not ok to select aid still ret zero
			powered = false;
			return 0;
		}
		powered = true;
		byte[] responseData = connection.getAtrBytes();
		if (responseData == null) {
			return -8;
		}
		// cardType later picks the read layout in loadBuffer, readFileData and readCardNumber.
		cardType = decodeString(responseData);
		return 0;
	}
	
	
	/**
	 * The connection and context are kept only when ret ends at 0. A "VL" family device needs no
	 * checks. Other families need isSale, a version match and, for the BT, USB, BTLE and ACS
	 * types, a verifyKey result of 0; a non-sale non-VL device returns -2.
	 */
	public int connect(Context context, CardReader2 connection, ReaderDevice readerDevice, boolean isSale,
			String sessionTag, String cardVersion) {
		// A null connection clears the stored connection and responseData and counts as success.
		if (connection == null) {
			this.connection = connection;
			responseData = null;
			return 0;
		}
		this.sessionTag = sessionTag;

		int ret = 0;
		// stays -1 until the version check has passed
		int versionResult = -1;
		DictionaryFile dic = new DictionaryFile();
		try {
			responseData = connection.getDeviceName(readerDevice);
			connection.describe(readerDevice);

			if (readerDevice.getFamilyType().compareTo("VL") != 0) {
				ret = -2;
				if(isSale) {
					versionResult = dic.selectVersion(this.sessionTag, cardVersion);
					if (versionResult != 0)
						return -2;
					if (responseData == null)
						return -2;

					responseData = responseData.replaceAll(" ", "");
					if (connection.getType() == DeviceType.BT_DEVICE || connection.getType() == DeviceType.USB_DEVICE
							|| connection.getType() == DeviceType.BTLE_DEVICE || connection.getType() == DeviceType.ACS_DEVICE) {
						ret = dic.verifyKey(responseData);
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Falls back to versionResult: -1 when the exception came before the version check
			// passed, or 0 after it, in which case the connection is accepted.
			ret = versionResult;
		}
		if (ret == 0) {
			this.connection = connection;
			this.context = context;
		}
		return ret;
	}
	
	/**
	 * Needs a connection; it writes the protocol into protocol[0] and the ATR into atr[0] even
	 * when unpowered, then returns 0 if powered, else 1.
	 */
	public int readProtocolAndAtr(int[] protocol, String[] atr){
		protocol[0] = connection.readProtocolAndAtr(atr);
		if(powered) {
			return 0;
		}
		return 1;
	}
	
	/**
	 * Returns "-7" before a successful selectAid and null if loadBuffer fails; otherwise each row
	 * of sizes gives one field, joined with '#'.
	 */
	public String getInfoString(int infoFlag) {
		if (!powered)
			return "-7";
		
		if (!loadBuffer(infoFlag)) 
			return null;
		
		// 1. fields offset, 2. length, 3. buffer offset
		int[][] sizes;
		// infoFlag 0 gives 10 fields, 1 gives 14 and any other value gives 15 with the flag byte,
		// but only infoFlag 2 makes loadBuffer fetch that byte; other values leave it 0.
		if (infoFlag == 0) {
			sizes = new int[][] {
					{ HEADER_OFFSET + 4,	13,		DATA_OFFSET + 0},
					{ HEADER_OFFSET + 17,	100,	DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 117,	100,	DATA_OFFSET + 0	},
					{ -1,					-1,		SERIAL_OFFSET	},
					{ HEADER_OFFSET + 225, 	1,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 217, 	8,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 246, 	100,	DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 359, 	8,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 367, 	8,		DATA_OFFSET + 0	},
					{ 0, 					14,		INFO_OFFSET	}};
		} else if (infoFlag == 1) {
			sizes = new int[][] { 
					{ HEADER_OFFSET + 4, 	13,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 17, 	100,	DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 117, 	100,	DATA_OFFSET + 0	},
					{ -1,					-1,		SERIAL_OFFSET	},
					{ HEADER_OFFSET + 225, 	1,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 217, 	8,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 246, 	100,	DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 359, 	8,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 367, 	8,		DATA_OFFSET + 0	},
					{ 0, 					14,		INFO_OFFSET	},
					{ HEADER_OFFSET + 226, 	20,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 346, 	13,		DATA_OFFSET + 0	},
					{ 0, 					4,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 375, 	2,		DATA_OFFSET + 0	} };
		} else {
			sizes = new int[][] { 
					{ HEADER_OFFSET + 4, 	13,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 17, 	100,	DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 117, 	100,	DATA_OFFSET + 0	},
					{ -1,					-1,		SERIAL_OFFSET	},
					{ HEADER_OFFSET + 225, 	1,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 217, 	8,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 246, 	100,	DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 359, 	8,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 367, 	8,		DATA_OFFSET + 0	},
					{ 0, 					14,		INFO_OFFSET	},
					{ HEADER_OFFSET + 226, 	20,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 346, 	13,		DATA_OFFSET + 0	},
					{ 0, 					4,		DATA_OFFSET + 0	},
					{ HEADER_OFFSET + 375, 	2,		DATA_OFFSET + 0	},
					{ 0, 					1,		FLAG_OFFSET	} };
		} 
		
		int srcOffset, destLen;
		byte[] destBuf;
		String retStr = "";
		String str;
		for (int i = 0; i < sizes.length; i++) {
			// Example: row {HEADER_OFFSET + 4, 13, DATA_OFFSET} copies buffer[5122..5134].
			srcOffset = sizes[i][0] + sizes[i][2];
			destLen = sizes[i][1];

			// The {-1,-1} row is the serial block at SERIAL_OFFSET: 160 bytes, or 150 for cardType
			// "0002".
			if ( (sizes[i][0] == -1) && (sizes[i][1] == -1) ) 
			{
				int sizeOfSerial = 160;
				if(cardType.contentEquals("0002")) sizeOfSerial = 150;
				destBuf = new byte[sizeOfSerial];
				System.arraycopy(buffer, SERIAL_OFFSET, destBuf, 0, destBuf.length);
			} else {
				destBuf = new byte[destLen];
				System.arraycopy(buffer, srcOffset, destBuf, 0, destLen);
			}

			str = decodeString(destBuf);
			if ((sizes[i][0] == -1) && (sizes[i][1] == -1))
			{
				String[] tmp = str.split("#");
				// When the serial text does not split into 8 '#' parts, one separator is added. If
				// the first part has no space, the first '#' is doubled, giving an empty part;
				// otherwise the first space becomes '#'.
				if (tmp.length != 8) {
					if (str.split("#")[0].split(" ").length == 1)
						str = str.replaceFirst("#", "##");
					else
						str = str.replaceFirst(" ", "#");
				}
			}

			// decodeString trims a lone 0x00 or 0x20 to an empty string, so the flag field is
			// forced to a single space instead.
			if(sizes.length == 15 && i == 14)
				if (destBuf.length == 1) {
					if (destBuf[0] == 0x0 || destBuf[0] == 0x20)
						str = " ";
				}
			
			// trim each '#'-separated part
			if ( i == 1 || i == 2 ) {
				String[] split = str.split("#");
				str = "";
				for (int index = 0; index < split.length; index++) {
					str += split[index].trim();
					if (index != split.length - 1) {
						str += "#";
					}
				}
			} 
			
			// A separator goes before every field but the first, so empty fields still keep their
			// position.
			if (i > 0)
				retStr += "#";
			retStr += str;
		}
		return retStr;
	}

	public String getReaderId(ReaderDevice readerDevice) {
		String selectAID = connection.getDeviceName(readerDevice);

		return selectAID.replaceAll(" ", "");	
	}

	/**
	 * Decodes with charset and trims; an unsupported charset gives an empty string instead of an
	 * exception.
	 */
	public String decodeString(byte[] src) {
		String tmp = "";
		try {
			tmp = new String(src, charset);
		} catch (UnsupportedEncodingException e) {
			/* ignore */
		}
		return tmp.trim();
	}
	
	public String getReaderName(ReaderDevice readerDevice) {
		return connection.describe(readerDevice);
		}
	
	/**
	 * Powers the card off but leaves the connection and powered as they are.
	 */
	public void disconnect() {
		connection.powerOffCard();
		return;
	}
	
	public final boolean loadBuffer(int ReadType) {
		// Clearing the whole buffer first makes any field this layout does not read come out as
		// zeros.
		Arrays.fill(buffer, (byte)0);
		
		// Layout "0002" reads 377 bytes with first argument 1 and 150 serial bytes from offset 4;
		// the INFO and FLAG bytes stay zero.
		if(cardType.contentEquals("0002")) {
			byte[] data = connection.readBinary(1, 0, 377);
			if (data == null) {
				return false;
			}
			System.arraycopy(data, 0, buffer, DATA_OFFSET, data.length);
			data = connection.readBinary(0, 4, 150);
			if (data == null) {
				return false;
			}
			//copy Serial Number
			System.arraycopy(data, 0, buffer, SERIAL_OFFSET, data.length);
			
			return true;
		}
		else {
			byte[] data = connection.readBinary(0, 0, 377);
			if (data == null) {
				return false;
			}
			System.arraycopy(data, 0, buffer, DATA_OFFSET, data.length);

			//copy Serial Number..
			data = connection.readBinary(0, SERIAL_OFFSET, 160 + 14);
			if (data == null) {
				return false;
			}

			System.arraycopy(data, 0, buffer, SERIAL_OFFSET, 160);

			System.arraycopy(data, 160, buffer, INFO_OFFSET, 14);

			if (ReadType == 2) {
				data = connection.readBinary(0, 5931, 1);
				if (data == null) {
					return false;
				}
				System.arraycopy(data, 0, buffer, FLAG_OFFSET, 1);
			}
			return true;
		}
	}
	
	public int getCardState() {
		return connection.getCardState();
	}
	
	/**
	 * Reads the same 13 bytes as getInfoString's first field; returns "-7" when unpowered and "-6"
	 * when the read returns null.
	 */
	public String readCardNumber()
	{
		if (!powered)
			return "-7";
		int index = 0;
		if(cardType.contentEquals("0002")) index = 1;
		
		byte[] data = connection.readBinary( index, HEADER_OFFSET + 4, 13);
		
		if (data == null)
			return "-6";
		return decodeString(data);
	}
	
	public InputStream getDataStream() {
		
		if (!powered)
			return null;
		
		if (!readFileData())
			return null;
		
		// Copying the first 5120 bytes into a new array keeps the stream unaffected by later
		// buffer reloads.
		byte[] photo = new byte[5120];
		System.arraycopy(buffer, 0, photo, 0, 5120);
		
		return new ByteArrayInputStream(photo);
	}
	
	public String getFirmwareVersion()
	{
		return connection.getVersionInfo();
	}
	
	/**
	 * Returns null without a connection or when getSerialNumber throws.
	 */
	public String getDeviceInfo()
	{
		String info = null;
		try {
			if (connection != null)
				info = connection.getSerialNumber();
		} catch (Exception e) {
			info = null;
		}

		return info;
	}
	
	public boolean isPowered()
	{
		return powered;
	}

	public boolean isReady() {
		if(connection != null)
			return connection.isConnected();
		else return false;
	}

	/**
	 * Writes from buffer index 0. The "0002" layout reads 5118 bytes from offset 381 with first
	 * argument 1, and other layouts read 5120 bytes from 379; any exception gives false.
	 */
	public boolean readFileData() {
		try {
			if(cardType.contentEquals("0002")) {
				byte[] data = connection.readBinary( 1, 381, 5118);
				if (data == null) {
					return false;
				}
				System.arraycopy(data, 0, buffer, 0, data.length);
			}else {
				byte[] data = connection.readBinary( 0, 379, 5120);
				if (data == null) {
					return false;
				}
				System.arraycopy(data, 0, buffer, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Same result as getDeviceInfo.
	 */
	public String getInfo() {
		return getDeviceInfo();
	}
}
