/*
 * Status snapshot of a controller. read fills only clock and portf from a reply stream. serialize
 * writes all six fields, so the other four bytes keep whatever values they already had.
 */
package autocenter.devices;

import autocenter.base.MemoryStream;

import java.io.ByteArrayInputStream;

public class ControllerStatus
{
    public int		clock;
    public byte		portf;
    public byte		errorflag;
    public byte		mmc_timeout;
    public byte		mmclastr1;
    public byte		mmcerror;

    public ControllerStatus()
    {
    }

	public void serialize(MemoryStream mem) 
	{
		mem.writeInt(clock);
		mem.writeByte(portf);
		mem.writeByte(errorflag);
		mem.writeByte(mmc_timeout);
		mem.writeByte(mmclastr1);
		mem.writeByte(mmcerror);
	}
    public void read(ByteArrayInputStream stream)
    {
        // Little-endian: for example, bytes 10 00 00 00 give clock 16.
        clock = stream.read()|(stream.read()<<8)|(stream.read()<<16)|(stream.read()<<24); //little-endian
        portf = (byte)stream.read();
        // The four remaining status bytes are skipped.
        stream.skip(4);
    }
}
