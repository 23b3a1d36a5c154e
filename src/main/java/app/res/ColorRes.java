/*
 * Static, non-final int values read by name, all distinct and ascending. colorSlotB through
 * colorSlotK are consecutive, 2131492872 to 2131492881.
 */
package app.res;

public abstract class ColorRes {
	public static int colorSlotA = 2131492865;
	public static int colorSlotB = 2131492872;
	public static int colorSlotC = 2131492873;
	public static int colorSlotD = 2131492874;
	public static int colorSlotE = 2131492875;
	public static int colorSlotF = 2131492876;
	public static int colorSlotG = 2131492877;
	public static int colorSlotH = 2131492878;
	public static int colorSlotI = 2131492879;
	public static int colorSlotJ = 2131492880;
	public static int colorSlotK = 2131492881;
	public static int colorSlotL = 2131492885;
}
