/*
 * Holds two sets of public static, non-final members: scalar ints with small values and int arrays
 * of large values, all read through the class name. Every member is a literal and nothing is
 * computed, so correctness rests on the values matching the code that reads them. Scalars are not
 * unique, since many names share a value. Each array is one shared object, and any element a
 * caller overwrites changes it for every reader. Every array lists its elements in ascending
 * order, so values below 2130837504 always come first.
 */
package app.res;

/**
 * Being abstract with no methods, the class cannot be created with new and serves only as a set of
 * fields.
 */
public abstract class StyleableRes {
	/**
	 * The unsuffixed letters A to D hold 2 to 5 in order.
	 */
	public static int styleableValueA = 2;
	/**
	 * Digit-0 names are not one run. A0 and B0 are 0 and 1, C0 is 84, D0 to N0 climb from 114 to
	 * 124, and P0 and S0 to V0 fall back to 0 to 3.
	 */
	public static int styleableValueA0 = 0;
	/**
	 * Digit-1 names A1 through V1 form one unbroken run from 1 to 22, one step per letter. X1, Y1
	 * and Z1 then hold 1, 5 and 7.
	 */
	public static int styleableValueA1 = 1;
	public static int styleableValueB = 3;
	public static int styleableValueB0 = 1;
	public static int styleableValueB1 = 2;
	/**
	 * Digit-2 names restart twice: B2 to F2 run 0 to 4, K2 to P2 run 0 to 5, and Q2 to V2 jump to
	 * 10 through 15. X2, Y2, Z2 and A2 are 0, 2, 3 and 8.
	 */
	public static int styleableValueB2 = 0;
	/**
	 * Digit-3 names repeat short runs: B3 is 0, E3 to G3 count 0 to 2, and I3 to K3 count 0 to 2
	 * again. C3 and A3 are both 4.
	 */
	public static int styleableValueB3 = 0;
	public static int styleableValueC = 4;
	public static int styleableValueC0 = 84;
	public static int styleableValueC1 = 3;
	public static int styleableValueC2 = 1;
	public static int styleableValueC3 = 4;
	public static int styleableValueD = 5;
	public static int styleableValueD0 = 114;
	public static int styleableValueD1 = 4;
	public static int styleableValueD2 = 2;
	public static int styleableValueE0 = 115;
	public static int styleableValueE1 = 5;
	public static int styleableValueE2 = 3;
	public static int styleableValueE3 = 0;
	public static int styleableValueF0 = 116;
	public static int styleableValueF1 = 6;
	public static int styleableValueF2 = 4;
	public static int styleableValueF3 = 1;
	public static int styleableValueG = 0;
	public static int styleableValueG0 = 117;
	public static int styleableValueG1 = 7;
	public static int styleableValueG3 = 2;
	public static int styleableValueH = 1;
	public static int styleableValueH0 = 118;
	public static int styleableValueH1 = 8;
	public static int styleableValueI = 2;
	public static int styleableValueI0 = 119;
	public static int styleableValueI1 = 9;
	public static int styleableValueI3 = 0;
	public static int styleableValueJ = 3;
	public static int styleableValueJ0 = 120;
	public static int styleableValueJ1 = 10;
	public static int styleableValueJ3 = 1;
	public static int styleableValueK = 4;
	public static int styleableValueK0 = 121;
	public static int styleableValueK1 = 11;
	public static int styleableValueK2 = 0;
	public static int styleableValueK3 = 2;
	public static int styleableValueL = 5;
	public static int styleableValueL0 = 122;
	public static int styleableValueL1 = 12;
	public static int styleableValueL2 = 1;
	public static int styleableValueM = 6;
	public static int styleableValueM0 = 123;
	public static int styleableValueM1 = 13;
	public static int styleableValueM2 = 2;
	public static int styleableValueN = 7;
	public static int styleableValueN0 = 124;
	public static int styleableValueN1 = 14;
	public static int styleableValueN2 = 3;
	public static int styleableValueO1 = 15;
	public static int styleableValueO2 = 4;
	public static int styleableValueP0 = 0;
	public static int styleableValueP1 = 16;
	public static int styleableValueP2 = 5;
	public static int styleableValueQ1 = 17;
	public static int styleableValueQ2 = 10;
	public static int styleableValueR1 = 18;
	public static int styleableValueR2 = 11;
	/**
	 * S, T and U count 1 to 3, and W to Z below count 0 to 3, again overlapping the other
	 * unsuffixed values.
	 */
	public static int styleableValueS = 1;
	public static int styleableValueS0 = 0;
	public static int styleableValueS1 = 19;
	public static int styleableValueS2 = 12;
	public static int styleableValueT = 2;
	public static int styleableValueT0 = 1;
	public static int styleableValueT1 = 20;
	public static int styleableValueT2 = 13;
	public static int styleableValueU = 3;
	public static int styleableValueU0 = 2;
	public static int styleableValueU1 = 21;
	public static int styleableValueU2 = 14;
	public static int styleableValueV0 = 3;
	public static int styleableValueV1 = 22;
	public static int styleableValueV2 = 15;
	public static int styleableValueW = 0;
	public static int styleableValueX = 1;
	public static int styleableValueX1 = 1;
	public static int styleableValueX2 = 0;
	public static int styleableValueY = 2;
	public static int styleableValueY1 = 5;
	public static int styleableValueY2 = 2;
	public static int styleableValueZ = 3;
	public static int styleableValueZ1 = 7;
	public static int styleableValueZ2 = 3;
	public static int styleableValueA2 = 8;
	public static int styleableValueA3 = 4;
	/**
	 * The SmallB to SmallS names rise from 0 but not by one. B to E are 0 to 3, then F is 7, G 9,
	 * H 10 and I 12, on up to S at 28. SmallU, SmallW and SmallZ are all 0.
	 */
	public static int styleableValueSmallB = 0;
	/**
	 * Digit-0 small names run 0 to 6 from B0Small to H0Small. They restart at 1 with J0Small and
	 * climb by one to 14 at W0Small, then X0Small and Y0Small jump to 17 and 18.
	 */
	public static int styleableValueB0Small = 0;
	/**
	 * Digit-3 small names form the longest unbroken run: B3Small is 5, and each letter through
	 * Z3Small adds one, ending at 29.
	 */
	public static int styleableValueB3Small = 5;
	public static int styleableValueSmallC = 1;
	public static int styleableValueC0Small = 1;
	/**
	 * Digit-1 small names count 0 to 8 from C1Small to K1Small, then restart at 0 several times;
	 * M1Small, P1Small, S1Small and Z1Small are all 0.
	 */
	public static int styleableValueC1Small = 0;
	/**
	 * Digit-2 small names make short starts at C2Small, D2Small, G2Small and H2Small, then settle
	 * into one run from J2Small at 0 to Z2Small at 16.
	 */
	public static int styleableValueC2Small = 0;
	public static int styleableValueC3Small = 6;
	public static int styleableValueSmallD = 2;
	public static int styleableValueD0Small = 2;
	public static int styleableValueD1Small = 1;
	public static int styleableValueD2Small = 2;
	public static int styleableValueD3Small = 7;
	public static int styleableValueSmallE = 3;
	public static int styleableValueE0Small = 3;
	public static int styleableValueE1Small = 2;
	public static int styleableValueE3Small = 8;
	public static int styleableValueSmallF = 7;
	public static int styleableValueF0Small = 4;
	public static int styleableValueF1Small = 3;
	public static int styleableValueF3Small = 9;
	public static int styleableValueSmallG = 9;
	public static int styleableValueG0Small = 5;
	public static int styleableValueG1Small = 4;
	public static int styleableValueG2Small = 0;
	public static int styleableValueG3Small = 10;
	public static int styleableValueSmallH = 10;
	public static int styleableValueH0Small = 6;
	public static int styleableValueH1Small = 5;
	public static int styleableValueH2Small = 1;
	public static int styleableValueH3Small = 11;
	public static int styleableValueSmallI = 12;
	public static int styleableValueI1Small = 6;
	public static int styleableValueI3Small = 12;
	public static int styleableValueSmallJ = 13;
	public static int styleableValueJ0Small = 1;
	public static int styleableValueJ1Small = 7;
	public static int styleableValueJ2Small = 0;
	public static int styleableValueJ3Small = 13;
	public static int styleableValueSmallK = 14;
	public static int styleableValueK0Small = 2;
	public static int styleableValueK1Small = 8;
	public static int styleableValueK2Small = 1;
	public static int styleableValueK3Small = 14;
	public static int styleableValueSmallL = 15;
	public static int styleableValueL0Small = 3;
	public static int styleableValueL2Small = 2;
	public static int styleableValueL3Small = 15;
	public static int styleableValueSmallM = 17;
	public static int styleableValueM0Small = 4;
	public static int styleableValueM1Small = 0;
	public static int styleableValueM2Small = 3;
	public static int styleableValueM3Small = 16;
	public static int styleableValueSmallN = 20;
	public static int styleableValueN0Small = 5;
	public static int styleableValueN1Small = 3;
	public static int styleableValueN2Small = 4;
	public static int styleableValueN3Small = 17;
	public static int styleableValueSmallO = 22;
	public static int styleableValueO0Small = 6;
	public static int styleableValueO2Small = 5;
	public static int styleableValueO3Small = 18;
	public static int styleableValueSmallP = 25;
	public static int styleableValueP0Small = 7;
	public static int styleableValueP1Small = 0;
	public static int styleableValueP2Small = 6;
	public static int styleableValueP3Small = 19;
	public static int styleableValueSmallQ = 26;
	public static int styleableValueQ0Small = 8;
	public static int styleableValueQ1Small = 1;
	public static int styleableValueQ2Small = 7;
	public static int styleableValueQ3Small = 20;
	public static int styleableValueSmallR = 27;
	public static int styleableValueR0Small = 9;
	public static int styleableValueR2Small = 8;
	public static int styleableValueR3Small = 21;
	public static int styleableValueSmallS = 28;
	public static int styleableValueS0Small = 10;
	public static int styleableValueS1Small = 0;
	public static int styleableValueS2Small = 9;
	public static int styleableValueS3Small = 22;
	public static int styleableValueT0Small = 11;
	public static int styleableValueT1Small = 1;
	public static int styleableValueT2Small = 10;
	public static int styleableValueT3Small = 23;
	public static int styleableValueSmallU = 0;
	public static int styleableValueU0Small = 12;
	public static int styleableValueU1Small = 2;
	public static int styleableValueU2Small = 11;
	public static int styleableValueU3Small = 24;
	public static int styleableValueV0Small = 13;
	public static int styleableValueV1Small = 3;
	public static int styleableValueV2Small = 12;
	public static int styleableValueV3Small = 25;
	public static int styleableValueSmallW = 0;
	public static int styleableValueW0Small = 14;
	public static int styleableValueW1Small = 4;
	public static int styleableValueW2Small = 13;
	public static int styleableValueW3Small = 26;
	public static int styleableValueX0Small = 17;
	public static int styleableValueX1Small = 5;
	public static int styleableValueX2Small = 14;
	public static int styleableValueX3Small = 27;
	public static int styleableValueY0Small = 18;
	public static int styleableValueY2Small = 15;
	public static int styleableValueY3Small = 28;
	public static int styleableValueSmallZ = 0;
	public static int styleableValueZ1Small = 0;
	public static int styleableValueZ2Small = 16;
	public static int styleableValueZ3Small = 29;
	/**
	 * Holds 29 elements, so valid indexes are 0 to 28. 2130837747 also appears in styleableArrayA2
	 * and styleableArrayW2.
	 */
	public static int[] styleableArrayA = new int[]{2130837553, 2130837554, 2130837555, 2130837598, 2130837599, 2130837600, 2130837601, 2130837602, 2130837603, 2130837605, 2130837610, 2130837611, 2130837630, 2130837647, 2130837648, 2130837649, 2130837650, 2130837651, 2130837656, 2130837659, 2130837728, 2130837736, 2130837747, 2130837750, 2130837751, 2130837777, 2130837780, 2130837808, 2130837817};
	/**
	 * Single-element arrays such as T and V can only be indexed at 0. T's one value also opens
	 * styleableArrayL1.
	 */
	public static int[] styleableArrayT = new int[]{16842931};
	public static int[] styleableArrayV = new int[]{16843071};
	/**
	 * X has no elements, so any index throws ArrayIndexOutOfBoundsException and a loop over it
	 * does nothing.
	 */
	public static int[] styleableArrayX = new int[0];
	/**
	 * Y shares five of its six values with styleableArrayA; only 2130837579 is missing from A.
	 */
	public static int[] styleableArrayY = new int[]{2130837553, 2130837554, 2130837579, 2130837647, 2130837780, 2130837817};
	public static int[] styleableArrayE = new int[]{2130837632, 2130837657};
	public static int[] styleableArrayF = new int[]{16842994, 2130837569, 2130837570, 2130837717, 2130837718, 2130837733, 2130837767, 2130837768};
	/**
	 * O and styleableArrayG2 hold the same six values but are separate array objects, so writing
	 * an element of one leaves the other unchanged.
	 */
	public static int[] styleableArrayO = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	/**
	 * 16843161 appears in P, Q and the one-element H2. P's other value, 16842960, recurs in R1, Y1
	 * and H3.
	 */
	public static int[] styleableArrayP = new int[]{16842960, 16843161};
	public static int[] styleableArrayQ = new int[]{16843161, 16843849, 16843850, 16843851};
	public static int[] styleableArrayR = new int[]{16843033, 2130837773, 2130837806, 2130837807};
	public static int[] styleableArrayV2 = new int[]{16843074, 2130837803, 2130837804, 2130837805};
	/**
	 * A0 and I0 both begin with 16842804. I0 also contains 2130837635, 2130837643, 2130837786 and
	 * 2130837797, the four values that close styleableArrayJ2.
	 */
	public static int[] styleableArrayA0 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
	public static int[] styleableArrayI0 = new int[]{16842804, 2130837548, 2130837549, 2130837550, 2130837551, 2130837552, 2130837615, 2130837616, 2130837617, 2130837618, 2130837620, 2130837621, 2130837622, 2130837623, 2130837633, 2130837635, 2130837643, 2130837660, 2130837712, 2130837786, 2130837797};
	/**
	 * Z0 is by far the longest array and contains every value declared in DrawableRes. Its two
	 * smaller values come before the run starting at 2130837504.
	 */
	public static int[] styleableArrayZ0 = new int[]{16842839, 16842926, 2130837504, 2130837505, 2130837506, 2130837507, 2130837508, 2130837509, 2130837510, 2130837511, 2130837512, 2130837513, 2130837514, 2130837515, 2130837516, 2130837518, 2130837519, 2130837520, 2130837521, 2130837522, 2130837523, 2130837524, 2130837525, 2130837526, 2130837527, 2130837528, 2130837529, 2130837530, 2130837531, 2130837532, 2130837533, 2130837534, 2130837537, 2130837538, 2130837539, 2130837540, 2130837541, 2130837547, 2130837561, 2130837562, 2130837563, 2130837564, 2130837565, 2130837566, 2130837571, 2130837572, 2130837576, 2130837577, 2130837583, 2130837584, 2130837585, 2130837586, 2130837587, 2130837588, 2130837589, 2130837590, 2130837591, 2130837592, 2130837604, 2130837607, 2130837608, 2130837609, 2130837612, 2130837614, 2130837625, 2130837626, 2130837627, 2130837628, 2130837629, 2130837649, 2130837655, 2130837713, 2130837714, 2130837715, 2130837716, 2130837719, 2130837720, 2130837721, 2130837722, 2130837723, 2130837724, 2130837725, 2130837726, 2130837727, 2130837743, 2130837744, 2130837745, 2130837746, 2130837748, 2130837754, 2130837755, 2130837756, 2130837757, 2130837760, 2130837761, 2130837762, 2130837763, 2130837770, 2130837771, 2130837784, 2130837787, 2130837788, 2130837789, 2130837790, 2130837791, 2130837792, 2130837793, 2130837794, 2130837795, 2130837796, 2130837818, 2130837819, 2130837820, 2130837821, 2130837827, 2130837829, 2130837830, 2130837831, 2130837832, 2130837833, 2130837834, 2130837835, 2130837836, 2130837837, 2130837838};
	public static int[] styleableArrayO0 = new int[]{2130837542};
	public static int[] styleableArrayQ0 = new int[]{16843173, 16843551, 2130837543};
	public static int[] styleableArrayR0 = new int[]{16843015, 2130837567, 2130837573, 2130837574};
	public static int[] styleableArrayW0 = new int[]{2130837545, 2130837546, 2130837558, 2130837582, 2130837619, 2130837645, 2130837769, 2130837799};
	/**
	 * Six consecutive values, 2130837636 to 2130837641.
	 */
	public static int[] styleableArrayX0Group = new int[]{2130837636, 2130837637, 2130837638, 2130837639, 2130837640, 2130837641};
	public static int[] styleableArrayY0 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130837634, 2130837642, 2130837643, 2130837644, 2130837826};
	public static int[] styleableArrayZ0Group = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
	/**
	 * Begins with 16843173, which is also the first value of styleableArrayQ0.
	 */
	public static int[] styleableArrayA1 = new int[]{16843173, 16844052};
	public static int[] styleableArrayB1 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130837611, 2130837613, 2130837731, 2130837765};
	public static int[] styleableArrayL1 = new int[]{16842931, 16842996, 16842997, 16843137};
	public static int[] styleableArrayO1 = new int[]{16843436, 16843437};
	public static int[] styleableArrayR1 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
	/**
	 * Holds 23 values: thirteen small ones followed by ten large ones, keeping the ascending order
	 * used throughout.
	 */
	public static int[] styleableArrayY1 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130837517, 2130837535, 2130837536, 2130837544, 2130837597, 2130837652, 2130837653, 2130837737, 2130837764, 2130837822};
	public static int[] styleableArrayW1 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130837749, 2130837775};
	public static int[] styleableArrayB2 = new int[]{16843126, 16843465, 2130837738};
	public static int[] styleableArrayE2 = new int[]{2130837774};
	public static int[] styleableArrayF2 = new int[]{2130837739, 2130837742};
	public static int[] styleableArrayI2 = new int[]{16842970, 16843039, 16843296, 16843364, 2130837578, 2130837593, 2130837606, 2130837646, 2130837654, 2130837661, 2130837752, 2130837753, 2130837758, 2130837759, 2130837776, 2130837781, 2130837828};
	/**
	 * styleableArrayA2 and styleableValueA2 are separate fields of different types: this array
	 * holds five elements, while the scalar is 8.
	 */
	public static int[] styleableArrayA2 = new int[]{16842930, 16843126, 16843131, 16843362, 2130837747};
	public static int[] styleableArrayG2 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
	public static int[] styleableArrayH2 = new int[]{16843161};
	public static int[] styleableArrayI2Group = new int[]{16843044, 16843045, 16843074, 2130837766, 2130837772, 2130837782, 2130837783, 2130837785, 2130837800, 2130837801, 2130837802, 2130837823, 2130837824, 2130837825};
	public static int[] styleableArrayJ2 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130837635, 2130837643, 2130837786, 2130837797};
	/**
	 * Holds 30 elements, indexes 0 to 29, and repeats ten of styleableArrayA's values, among them
	 * 2130837598 to 2130837603.
	 */
	public static int[] styleableArrayW2 = new int[]{16842927, 16843072, 2130837568, 2130837580, 2130837581, 2130837598, 2130837599, 2130837600, 2130837601, 2130837602, 2130837603, 2130837728, 2130837729, 2130837730, 2130837732, 2130837734, 2130837735, 2130837747, 2130837777, 2130837778, 2130837779, 2130837808, 2130837809, 2130837810, 2130837811, 2130837812, 2130837813, 2130837814, 2130837815, 2130837816};
	public static int[] styleableArrayA3 = new int[]{16842752, 16842970, 2130837740, 2130837741, 2130837798};
	public static int[] styleableArrayD3 = new int[]{16842964, 2130837556, 2130837557};
	/**
	 * Its 16842994 also opens styleableArrayF.
	 */
	public static int[] styleableArrayH3 = new int[]{16842960, 16842994, 16842995};
}
