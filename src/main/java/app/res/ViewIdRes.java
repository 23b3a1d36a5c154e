/*
 * Static, non-final int values read by name. They ascend and mostly come in adjacent pairs, such
 * as 2131034134 and 2131034135.
 */
package app.res;

public abstract class ViewIdRes {
	public static int viewIdSlotA = 2131034134;
	public static int viewIdSlotB = 2131034135;
	public static int viewIdSlotC = 2131034153;
	public static int viewIdSlotD = 2131034154;
	public static int viewIdSlotE = 2131034166;
	public static int viewIdSlotF = 2131034167;
	public static int viewIdSlotG = 2131034224;
	public static int viewIdSlotH = 2131034225;
	public static int viewIdSlotI = 2131034227;
	public static int viewIdSlotJ = 2131034228;
}
