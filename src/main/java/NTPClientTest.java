/*
 * Starts an NTPClient for the host and port given as arguments, falling back to defaults, and
 * prints any failure.
 */
import com.allalin.ntpclient.NTPClient;

public class NTPClientTest
{

	public static void main(String[] args)
	{
		try
		{
			NTPClient c = new NTPClient(args.length > 0 ? args[0] : "192.168.123.149",
					args.length > 1 ? Integer.parseInt(args[1]) : 123, 1, 0, 1);
			c.start();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

}
