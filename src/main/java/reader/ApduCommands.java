/*
 * Holds fixed command byte sequences as shared static arrays, plus two arrays that list some of
 * them in a set order.
 */
package reader;

abstract public class ApduCommands {
    public static final byte[] selectAidCommand =   {0x00, (byte)0xA4, 0x04, 0x00, 0x08, (byte)0xA0, 0x00, 0x00, 0x00, 0x54, 0x48, 0x00, 0x01};
    public static final byte[] getDataCommand =     {0x00, (byte)0xC4, 0x00, 0x00};
    /**
     * The readBinary, readRecord and getChallenge arrays all share their first two bytes and hold
     * 2 and 0 at indexes 4 and 5. They differ at indexes 2 and 3 and in the last byte, and
     * readRecordCommand stops after index 5 with six bytes.
     */
    public static final byte[] readBinaryCommand =          {-128, -80, 0,   4, 2, 0, 13};
    public static final byte[] readBinaryOffsetCommand =    {-128, -80, 0,  17, 2, 0, 100};
    public static final byte[] readBinaryLongCommand =      {-128, -80, 0, 117, 2, 0, 100};
    public static final byte[] readRecordCommand =          {-128, -80, 0, -39, 2, 0};
    public static final byte[] getChallengeCommand =        {-128, -80, 0,   0, 2, 0, 4};

    public static final byte[] readBinaryHeadCommand =      {-128, -80, 0,   4, 2, 0, -1};
    public static final byte[] readBinaryTailCommand =      {-128, -80, 1,   3, 2, 0,118};
    public static final byte[] readBinaryEndCommand =       {-128, -80,21, 121, 2, 0,-82};
    /**
     * From readBinaryK to readBinaryEe, the byte at index 2 rises from 1 to 21 while index 3 falls
     * from 123 to 103, so the two always sum to 124. All of them end in -1 except readBinaryEe,
     * which ends in 18.
     */
    public static final byte[] readBinaryK =   {-128, -80,  1, 123, 2, 0,-1};
    public static final byte[] readBinaryL =   {-128, -80,  2, 122, 2, 0,-1};
    public static final byte[] readBinaryM =   {-128, -80,  3, 121, 2, 0,-1};
    public static final byte[] readBinaryN =   {-128, -80,  4, 120, 2, 0,-1};
    public static final byte[] readBinaryO =   {-128, -80,  5, 119, 2, 0,-1};
    public static final byte[] readBinaryP =   {-128, -80,  6, 118, 2, 0,-1};
    public static final byte[] readBinaryQ =   {-128, -80,  7, 117, 2, 0,-1};
    public static final byte[] readBinaryR =   {-128, -80,  8, 116, 2, 0,-1};
    public static final byte[] readBinaryS =   {-128, -80,  9, 115, 2, 0,-1};
    public static final byte[] readBinaryT =   {-128, -80, 10, 114, 2, 0,-1};
    public static final byte[] readBinaryU =   {-128, -80, 11, 113, 2, 0,-1};
    public static final byte[] readBinaryV =   {-128, -80, 12, 112, 2, 0,-1};
    public static final byte[] readBinaryW =   {-128, -80, 13, 111, 2, 0,-1};
    public static final byte[] readBinaryX =   {-128, -80, 14, 110, 2, 0,-1};
    public static final byte[] readBinaryY =   {-128, -80, 15, 109, 2, 0,-1};
    public static final byte[] readBinaryZ =   {-128, -80, 16, 108, 2, 0,-1};
    public static final byte[] readBinaryAa =  {-128, -80, 17, 107, 2, 0,-1};
    public static final byte[] readBinaryBb =  {-128, -80, 18, 106, 2, 0,-1};
    public static final byte[] readBinaryCc =  {-128, -80, 19, 105, 2, 0,-1};
    public static final byte[] readBinaryDd =  {-128, -80, 20, 104, 2, 0,-1};
    public static final byte[] readBinaryEe =  {-128, -80, 21, 103, 2, 0,18};

    /**
     * resetCommand and powerCommand are four-byte sequences that share their first two bytes.
     */
    public static final byte[] resetCommand =       {-1, 16, 17, -2};
    public static final byte[] powerCommand =       {-1, 16, -108, 123};
    /**
     * Has the same length and layout as selectAidCommand and differs from it only at indexes 9, 10
     * and 12.
     */
    public static final byte[] selectMfCommand =    {0x00, (byte)0xA4, 0x04, 0x00, 0x08, (byte)0xA0, 0x00, 0x00, 0x00, (byte)0x84, 0x06, 0x00, 0x02};

    /**
     * Holds the same bytes as readBinaryCommand.
     */
    public static final byte[] readBinaryStart =    {-128, -80,  0,   4, 2, 0,13};
    public static final byte[] readBinaryExt =      {-128, -80, 0,  -30, 2, 0,11};

    /**
     * Lists the head, tail and end commands in that order.
     */
    public static final byte[][] readBinaryGroup = {readBinaryHeadCommand, readBinaryTailCommand, readBinaryEndCommand};
    /**
     * Lists all 21 lettered commands from readBinaryK to readBinaryEe, so stepping through it
     * visits the index-2 values 1 to 21 in order.
     */
    public static final byte[][] readBinaryAll = { readBinaryK, readBinaryL, readBinaryM, readBinaryN, readBinaryO,
                                                   readBinaryP, readBinaryQ, readBinaryR, readBinaryS, readBinaryT,
                                                   readBinaryU, readBinaryV, readBinaryW, readBinaryX, readBinaryY,
                                                   readBinaryZ,readBinaryAa,readBinaryBb,readBinaryCc,readBinaryDd,
                                                  readBinaryEe
    };

}
