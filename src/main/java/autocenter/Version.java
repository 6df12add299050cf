/*
 * Holds the program's version string and site string as public static fields.
 */
package autocenter;

public class Version
{
	public static String code = "1.8.6.0";
	public static String site = "www.vendor.example";
}
