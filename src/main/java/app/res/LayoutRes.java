/*
 * Three static, non-final int values in ascending order, read through the class name.
 */
package app.res;

public abstract class LayoutRes {
	public static int layoutSlotA = 2131558404;
	public static int layoutSlotB = 2131558648;
	public static int layoutSlotC = 2131558660;
}
