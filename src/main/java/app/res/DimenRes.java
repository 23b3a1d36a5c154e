/*
 * Static, non-final int values addressed by field name. Because they are not final, any code can
 * reassign them, and every read fetches the current field value.
 */
package app.res;

public abstract class DimenRes {
	/**
	 * Mark values ascend from 2131165339, one past dimenSlotZ, to 2131165379, skipping numbers
	 * such as 2131165344.
	 */
	public static int dimenMarkA = 2131165339;
	public static int dimenMarkB = 2131165340;
	public static int dimenMarkC = 2131165341;
	public static int dimenMarkD = 2131165342;
	public static int dimenMarkE = 2131165343;
	public static int dimenMarkF = 2131165345;
	public static int dimenMarkG = 2131165349;
	public static int dimenMarkH = 2131165351;
	public static int dimenMarkI = 2131165359;
	public static int dimenMarkJ = 2131165360;
	public static int dimenMarkK = 2131165372;
	public static int dimenMarkL = 2131165373;
	public static int dimenMarkM = 2131165375;
	public static int dimenMarkN = 2131165376;
	public static int dimenMarkO = 2131165377;
	public static int dimenMarkP = 2131165379;
	/**
	 * Slot values ascend from 2131165223 to 2131165338 with gaps. Every Slot value is below every
	 * Mark value, so no two fields here share a value.
	 */
	public static int dimenSlotA = 2131165223;
	public static int dimenSlotB = 2131165224;
	public static int dimenSlotC = 2131165225;
	public static int dimenSlotD = 2131165228;
	public static int dimenSlotE = 2131165229;
	public static int dimenSlotF = 2131165231;
	public static int dimenSlotG = 2131165235;
	public static int dimenSlotH = 2131165237;
	public static int dimenSlotI = 2131165238;
	public static int dimenSlotJ = 2131165243;
	public static int dimenSlotK = 2131165265;
	public static int dimenSlotL = 2131165272;
	public static int dimenSlotM = 2131165273;
	public static int dimenSlotN = 2131165274;
	public static int dimenSlotO = 2131165275;
	public static int dimenSlotP = 2131165276;
	public static int dimenSlotQ = 2131165282;
	public static int dimenSlotR = 2131165288;
	public static int dimenSlotS = 2131165307;
	public static int dimenSlotT = 2131165320;
	public static int dimenSlotU = 2131165330;
	public static int dimenSlotV = 2131165331;
	public static int dimenSlotW = 2131165332;
	public static int dimenSlotX = 2131165336;
	public static int dimenSlotY = 2131165337;
	public static int dimenSlotZ = 2131165338;
}
