import com.allalin.ntpclient.NTPClient;

public class NTPClientTest
{

	public static void main(String[] args)
	{
		try
		{
			NTPClient c = new NTPClient("192.168.123.149", 123, 1, 0, 1);
			c.start();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

}
