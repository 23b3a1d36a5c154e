/*
 * Parses a smart-card answer-to-reset into a CardParams record and derives values from it.
 * analysis_atr must run first, since every getter reads fields it fills. It walks the
 * interface-byte groups chained through each TD byte's high nibble, then slices the historical and
 * check bytes. getPpsParam builds a protocol-dependent parameter array from fixed defaults,
 * overriding entries with whichever interface bytes are present.
 */
package com.drarivia.reader.devicecontrol;

import reader.CardParams;

public class Catr{

	// Number of interface bytes announced by each 4-bit presence mask (TA/TB/TC/TD)
	public static byte atr_num_ib_table[] = {0,1,1,2,1,2,2,3,1,2,2,3,2,3,3,4};

	/**
	 * Indexed by the high nibble of a TA byte; Di below is indexed by the low nibble and has only
	 * 15 entries, so index 15 is checked before use.
	 */
	public static int Fi[]={372,372,558,744,1116,1488,1860,-1,-1,512,768,1024,1536,2048,-1,-1};

	public static int Di[]={-1,1,2,4,8,16,-1,-1,512,768,1024,1536,2048,-1,-1};

	public Catr() {}

	public static int analysis_atr(byte[] p_atr, int p_length,CardParams b_atr)
	{
		if (p_atr == null || p_length < 2 || p_length > p_atr.length) {
			return ( -1 );
		}
		byte[] atr = new byte[p_length];

		System.arraycopy(p_atr, 0, atr, 0, p_length);
		b_atr.atr = new byte[p_length];
		System.arraycopy(p_atr,0,b_atr.atr,0,p_length);

		b_atr.length = p_length;
		b_atr.TS     = atr[0];
		b_atr.T0     = atr[1];
		// The low nibble of T0 is the count of historical bytes; the high nibble is the first
		// presence mask.
		b_atr.hbn    = atr[1] & (byte)0x0f;

		byte formatByte = (byte) (atr[1] >> 4);
		int ibIndex     = 0;
		int index       = 1;

		while(index < p_length)
		{
			if ( ibIndex >= b_atr.ib.length ) {
				return ( -1 );
			}
			// index plus the announced count is the position of this group's last byte, so it must
			// stay below p_length; for example, T0 = 0x90 announces TA1 and TD1 and needs at least
			// four bytes.
			if ( index + atr_num_ib_table[formatByte & 0x0f] >= p_length ) {
				return ( -1 );
			}else if ((formatByte & (byte)0x01) != 0) {
				index++;
				b_atr.ib[ibIndex][0].value 	 = atr[index];
				b_atr.ib[ibIndex][0].present = true;
			}
			else
				b_atr.ib[ibIndex][0].present = false;

			if ((formatByte & (byte)0x02) != 0) {
				index++;
				b_atr.ib[ibIndex][1].value 	 = atr[index];
				b_atr.ib[ibIndex][1].present = true;
			}
			else
				b_atr.ib[ibIndex][1].present = false;

			if ((formatByte & (byte)0x04) != 0) {
				index++;
				b_atr.ib[ibIndex][2].value 	 = atr[index];
				b_atr.ib[ibIndex][2].present = true;
			}
			else
				b_atr.ib[ibIndex][2].present = false;

			if ((formatByte & (byte)0x08) != 0) {
				index++;
				b_atr.ib[ibIndex][3].value 	 = atr[index];
				b_atr.ib[ibIndex][3].present = true;
				// TD's high nibble becomes the next group's mask; only its low four bits are
				// tested, so the sign extension from the shift does not matter.
				formatByte 					 = (byte)(atr[index] >> 4);
				ibIndex++;
			} else {
				b_atr.ib[ibIndex][3].present = false;
				// A group without TD ends the interface bytes.
				break;
			}
		}

		// Protocol is the low nibble of TD1, or 0 when there is no TD1.
		if (b_atr.ib[0][3].present)
			b_atr.proto  = (b_atr.ib[0][3].value & 0x0f);
		else
			b_atr.proto  = 0;
		int i;
		// IFSC is taken from the first TA present from the second group onward, otherwise it
		// defaults to 32.
		for (i=1; i <= ibIndex; i++) {
			if (b_atr.ib[i][0].present) {
				b_atr.ifsc = (b_atr.ib[i][0].value & 0xFF);
				break;
			}
		}
		if (i > ibIndex)
			b_atr.ifsc   = 32;
		// index sits on the last interface byte, so step to the first historical byte.
		index++;
		if (b_atr.hbn > b_atr.hb.length || index + b_atr.hbn > p_length) {
			return ( -1 );
		}
		System.arraycopy(atr, index, b_atr.hb, 0, b_atr.hbn);
		index += b_atr.hbn;
		// Anything left after the historical bytes is kept as the check byte or bytes.
		if (index < p_length) {
			b_atr.TCK = new byte[p_length - index];
			System.arraycopy(atr, index, b_atr.TCK, 0, p_length - index);
		}
		else
			b_atr.TCK = null;
		return 0;
	}

	private static byte decide_baud_rate(byte int_rate,byte card_rate) {
		// Returns the byte with the smaller D/F ratio, preferring int_rate on a tie: 0x11 gives
		// 1/372 and 0x13 gives 4/372, so 0x11 is kept.
		float FirstChoice = (float)Di[int_rate & 0x0f]/Fi[(int_rate >> 4) & 0x0f];
		int cardDiIndex = card_rate & 0x0f;
		int cardDi = cardDiIndex < Di.length ? Di[cardDiIndex] : -1;
		float SecondChoice = (float)cardDi/Fi[(card_rate >> 4) & 0x0f];
		return FirstChoice<=SecondChoice ? int_rate : card_rate;
	}

	public static byte[] getAtr(CardParams b_atr)
	{
		return b_atr.atr;
	}

	public static byte[] getHistory(CardParams b_atr)
	{
		byte[] hist = new byte[b_atr.hbn];
		System.arraycopy(b_atr.hb, 0, hist, 0, b_atr.hbn);
		return ( hist );
	}

	public static int    getIfsc( CardParams b_atr )
	{
		return ( b_atr.ifsc );
	}

	public static byte[] getPpsParam(CardParams b_atr){
		if(1 == getProtocol(b_atr)) {
			byte[] ppsParam= new byte[7];
			ppsParam[0] = (byte) 0x11;
			ppsParam[1] = 0x10;
			ppsParam[2] = 0x00;
			ppsParam[3] = (byte) 0x4D;
			ppsParam[4] = 0x00;
			ppsParam[5] = 0x20;
			if(b_atr.ib[0][0].present)
				ppsParam[0] = decide_baud_rate((byte) 0x11,b_atr.ib[0][0].value);
			// These entries are filled from TA3, TB3 and TC1 when the card sends them.
			if(b_atr.ib[2][0].present)
				ppsParam[5] = b_atr.ib[2][0].value;
			if(b_atr.ib[2][1].present)
				ppsParam[3] = b_atr.ib[2][1].value;
			if(b_atr.ib[0][2].present)
				ppsParam[2] = b_atr.ib[0][2].value;
			if((ppsParam[0] & 0xFF) > 0x96)
				ppsParam[0] = (byte)0x96;
			return ppsParam;
		}
		else if ( getProtocol(b_atr) == 0 ){
			byte[] ppsParam= new byte[5];
			ppsParam[0] = (byte) 0x11;
			ppsParam[1] = 0x00;
			ppsParam[2] = 0x00;
			ppsParam[3] = (byte) 0x0A;
			ppsParam[4] = 0x00;
			if(b_atr.ib[0][0].present)
				ppsParam[0] = decide_baud_rate((byte) 0x11,b_atr.ib[0][0].value);
			return ppsParam;
		}
		// Protocols other than 0 and 1 yield null.
		return null;
	}

	/**
	 * True when the historical bytes, after the category indicator 0x80, carry the card
	 * capabilities object (COMPACT-TLV tag 7) whose third byte announces extended Lc and Le (0x40).
	 */
	public static boolean hasExtendedLength(CardParams b_atr)
	{
		byte[] hist = getHistory(b_atr);
		if (hist.length == 0 || hist[0] != (byte)0x80)
			return false;
		for (int i = 1; i < hist.length; i += 1 + (hist[i] & 0x0f)) {
			int len = hist[i] & 0x0f;
			if ((hist[i] & 0xf0) == 0x70 && len >= 3 && i + 3 < hist.length)
				return (hist[i + 3] & 0x40) != 0;
		}
		return false;
	}
	public static int   getProtocol( CardParams b_atr )
	{
		return ( b_atr.proto );
	}

	public static byte[] getXrc(CardParams b_atr)
	{
		return ( b_atr.TCK );
	}
}
