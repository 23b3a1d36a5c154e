/*
 * Holds named int values that other code reads through the class name. Each field is static but
 * not final, so any code can reassign it and reads are not inlined as constants.
 */
package app.res;

public abstract class DrawableRes {
	/**
	 * Every value here, Mark and Slot alike, also appears in StyleableRes.styleableArrayZ0, so
	 * changing one leaves the other out of step.
	 */
	public static int drawableMarkA = 2130837744;
	public static int drawableMarkB = 2130837754;
	public static int drawableMarkC = 2130837755;
	public static int drawableMarkD = 2130837760;
	public static int drawableMarkE = 2130837761;
	public static int drawableMarkF = 2130837771;
	public static int drawableMarkG = 2130837796;
	public static int drawableMarkH = 2130837818;
	public static int drawableMarkI = 2130837819;
	/**
	 * Slot values ascend from 2130837506 to 2130837719, all below the Mark values, which start at
	 * 2130837744.
	 */
	public static int drawableSlotA = 2130837506;
	public static int drawableSlotB = 2130837507;
	public static int drawableSlotC = 2130837509;
	public static int drawableSlotD = 2130837513;
	public static int drawableSlotE = 2130837514;
	public static int drawableSlotF = 2130837527;
	public static int drawableSlotG = 2130837531;
	public static int drawableSlotH = 2130837533;
	public static int drawableSlotI = 2130837534;
	public static int drawableSlotJ = 2130837539;
	public static int drawableSlotK = 2130837540;
	public static int drawableSlotL = 2130837541;
	public static int drawableSlotM = 2130837547;
	public static int drawableSlotN = 2130837571;
	public static int drawableSlotO = 2130837576;
	public static int drawableSlotP = 2130837583;
	public static int drawableSlotQ = 2130837585;
	public static int drawableSlotR = 2130837586;
	public static int drawableSlotS = 2130837587;
	public static int drawableSlotT = 2130837588;
	public static int drawableSlotU = 2130837592;
	public static int drawableSlotV = 2130837609;
	public static int drawableSlotW = 2130837625;
	public static int drawableSlotX = 2130837629;
	public static int drawableSlotY = 2130837655;
	public static int drawableSlotZ = 2130837719;
}
