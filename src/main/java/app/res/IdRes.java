/*
 * Static, non-final int values read by name, ascending from 2131361792. Any code can reassign each
 * field.
 */
package app.res;

public abstract class IdRes {
	public static int idSlotA = 2131361792;
	public static int idSlotB = 2131361794;
	public static int idSlotC = 2131361795;
	public static int idSlotD = 2131361797;
	public static int idSlotE = 2131361803;
	public static int idSlotF = 2131361804;
	public static int idSlotG = 2131361805;
	public static int idSlotH = 2131361806;
	public static int idSlotI = 2131361807;
	public static int idSlotJ = 2131361808;
	public static int idSlotK = 2131361809;
	public static int idSlotL = 2131361810;
	public static int idSlotM = 2131361811;
	public static int idSlotN = 2131361813;
	public static int idSlotO = 2131361814;
	public static int idSlotP = 2131361815;
	public static int idSlotQ = 2131361816;
	public static int idSlotR = 2131361817;
	public static int idSlotS = 2131361819;
	/**
	 * idSlotT breaks the near-consecutive run: idSlotS is 2131361819 and idSlotT jumps to
	 * 2131361834.
	 */
	public static int idSlotT = 2131361834;
}
