/*
 * Holds card settings for other code to fill in. The constructor creates a 7 by 4 grid of Slot
 * objects and a 15-byte ppsBuffer, while atr and historicalBytes stay null until set.
 */
package reader;

public class CardParams {


    public byte fiIndex;
	public byte diIndex;
    public int clockRate;
    public int waitTime;
    public int ifsd;
    public int cwi;

    public byte[] ppsBuffer;
    public byte[] atr;
    public byte[] historicalBytes;

	public Slot slots[][] = new Slot[7][];

	public static class Slot {
		public byte slotIndex;
		public boolean enabled;
	}


	public CardParams(){
		//setup slots
		for(int x = 0; x < 7; x++){
			slots[x] = new Slot[4];
			for(int y = 0; y < 4; y++){
				slots[x][y]= new Slot();
			}
		}
		this.ppsBuffer = new byte[15];

	}

}
