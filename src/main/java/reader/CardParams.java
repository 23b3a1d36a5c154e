/*
 * The ATR record that Catr.analysis_atr fills in. The constructor creates a 7 by 4 grid of
 * interface bytes (ib) and a 15-byte historical-byte buffer hb, while atr and TCK stay null until
 * set.
 */
package reader;

public class CardParams {


    public byte TS;
	public byte T0;
    public int length;
    public int proto;
    public int hbn;
    public int ifsc;

    public byte[] hb;
    public byte[] atr;
    public byte[] TCK;

	public Slot ib[][] = new Slot[7][];

	public static class Slot {
		public byte value;
		public boolean present;
	}


	public CardParams(){
		//setup slots
		for(int x = 0; x < 7; x++){
			ib[x] = new Slot[4];
			for(int y = 0; y < 4; y++){
				ib[x][y]= new Slot();
			}
		}
		this.hb = new byte[15];

	}

}
