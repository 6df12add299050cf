/*
 * Stores one sampled series in a ring file of fixed-size slots and aggregates samples between
 * timer ticks. putValue folds each sample into dValue and nValues by aggregation mode. On each
 * tick, timerEvent finishes the aggregate, finds its slot through SeekToValue and writes it with
 * WriteValue, then restarts the interval. GetValues reads a window back through SeekToValue and
 * ReadValue. The file header holds the name, type, step, period, ring offset and the first and
 * last slot times, and it is rewritten whenever the ring grows or wraps; file access is serialized
 * on the data object.
 */
package autocenter.rrd;

import autocenter.base.Compat;
import autocenter.base.Context;
import autocenter.base.LittleRandomAccessFile;
import autocenter.base.MemoryStream;
import autocenter.base.NamedObject;
import autocenter.base.Timer;
import autocenter.inout.InputOutput;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class RRDatabase extends NamedObject implements Timer.ITimerEvent {

    public static final double C_NAN = 0.0d / 0.0;
    public static final double MaxDouble = 1.7E308;
    public static final float MaxSingle = 3.4E38F;
    public static final double MinDouble = 5e-324;
    /**
     * Stored markers for a missing value in INT32, INT64 and SINGLE slots; ReadWriteValue,
     * WriteValue and ReadValue translate them to and from Double.MIN_VALUE.
     */
    public static final int MinInt32 = -2147483647;
    public static final long MinInt64 = -2147483648L;
    public static final float MinSingle = 1e-45F;
    /**
     * Aggregation modes; RRDA_CLAST and RRDA_STATETIME share the value 3, so both select the
     * elapsed-time branch.
     */
    public static final int RRDA_AVG = 0;
    public static final int RRDA_CLAST = 3;
    public static final int RRDA_MAX = 1;
    public static final int RRDA_MIN = 2;
    public static final int RRDA_STATETIME = 3;
    /**
     * Storage types, mapped to slot sizes in openFile: INT32 and SINGLE take 4 bytes, INT64 and
     * DOUBLE take 8.
     */
    public static final int RRDT_CLAST = 3;
    public static final int RRDT_DOUBLE = 3;
    public static final int RRDT_INT32 = 0;
    public static final int RRDT_INT64 = 1;
    public static final int RRDT_SINGLE = 2;
    /**
     * Results of SeekToValue; GetValues multiplies them by Double.MIN_VALUE to mark slots it could
     * not read.
     */
    public static final int RRD_FUTURE = 2;
    public static final int RRD_NORECORD = 3;
    public static final int RRD_OK = 0;
    public static final int RRD_PAST = 4;
    /**
     * Seconds per slot; -1 until configured, and openFile creates no file while it is -1.
     */
    public int timeStep = -1;
    /**
     * Slot time in seconds of the last write, used by GetValues as the default end of its window.
     */
    public long iLastDate;
    /**
     * Running aggregate of the current interval: sum for AVG, extreme for MAX and MIN, elapsed
     * seconds for CLAST.
     */
    public double dValue;
    /**
     * Slot times in seconds of the oldest and newest slots in the ring, mirrored in the file
     * header.
     */
    private long iFirstDBDate;
    private long iLastDBDate;
    /**
     * Time in days and value of the previous putValue call; Double.MIN_VALUE marks a missing value
     * throughout this class.
     */
    private double dLastDate = 0.0d;
    private double dLastValue = Double.MIN_VALUE;
    private int dataType;
    /**
     * File position just past the name; the iOffset header field lies 16 bytes after it, past four
     * ints.
     */
    private long iFileOffset;
    /**
     * Ring offset in seconds, added to a date's distance from iFirstDBDate before taking it modulo
     * period.
     */
    private int iOffset;
    private int period;
    private int aggregation;
    private int iDataSize;
    private int iFirstDataPos;
    File fdata;
    private LittleRandomAccessFile data;
    /**
     * Samples taken since the last tick; zero makes the next MAX or MIN sample replace dValue
     * outright.
     */
    private int nValues;
    private InputOutput io;

    /**
     * The instance still needs an open file, through updated() or through a set fdata followed by
     * start().
     */
    public static RRDatabase create(Context ctx, RRDatabases list) {
        return create(RRDatabase.class, ctx, list);
    }

    @Override
    public synchronized void deleted() {
        super.deleted();
        if (data != null) {
            try {
                data.close();
            } catch (Throwable t) {
                Log(t);
            }
            data = null;
            fdata.delete();
        }
    }

    @Override
    public void updated() {
        super.updated();
        if (io == null) {
            io = (InputOutput) parent.parent;
            // Takes the first unused name: <path>.dat, then <path>.1.dat, <path>.2.dat and so on,
            // so a new series does not reuse an existing file.
            for (int i = 0;; i++) {
                String sz = "";
                if (i != 0) {
                    sz = "." + i;
                }
                fdata = new File(((RRDatabases) parent).baseFolder, io
                    .getPath(".") + sz + ".dat");
                if (!fdata.exists()) {
                    break;
                }
            }
        }
        if (data == null) {
            openFile();
        } else {
            // The name field is fixed at 50 bytes: zero-padded, cut at 50 chars, with one low byte
            // per char from the deprecated getBytes.
            byte[] buf = new byte[50];
            Arrays.fill(buf, (byte) 0);
            szName.getBytes(0, Math.min(szName.length(), buf.length), buf, 0);
            try {
                synchronized (data) {
                    // Byte 3 is just past the three-character signature.
                    data.seek(3);
                    data.write(buf);
                }
            } catch (Throwable t) {
                Log(t);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        io = (InputOutput) parent.parent;
        if (fdata == null) {
            throw new RuntimeException("Data file cannot be null");
        }
        openFile();
    }

    /**
     * Creates the file with a header when it is missing, then reads the header back so new and
     * existing files take the same path; fails on a bad signature or data type.
     */
    private void openFile() {
        try {
            if (!fdata.exists()) {
                // With no configured step, no file is made, so putValue and timerEvent do nothing.
                if (timeStep == -1) {
                    return;
                }
                data = new LittleRandomAccessFile(fdata, "rw");
                data.writeString("RRD");
                byte[] buf = new byte[50];
                Arrays.fill(buf, (byte) 0);
                szName.getBytes(0, Math.min(szName.length(), buf.length), buf, 0);
                data.write(buf);
                dataType = io.getRRDDataType();
                data.writeInt(dataType);
                data.writeInt(timeStep);
                data.writeInt(period);
                data.writeInt(aggregation);
                iOffset = 0;
                data.writeInt(iOffset);
                // Current time in seconds floored to a step: with timeStep 60, 3000000123 s gives
                // 3000000120.
                iFirstDBDate =
                    (long) (Compat.toDelphiDate(new Date()) * 24d * 60 * 60) / timeStep
                        * timeStep;
                iLastDBDate = iFirstDBDate;
                data.writeLong(iFirstDBDate);
                data.writeLong(iLastDBDate);
                // Closed and reopened so the header is read back below like any existing file.
                data.close();
                data = null;
            }
            data = new LittleRandomAccessFile(fdata, "rw");
            if (!data.readString(3).equals("RRD")) {
                throw new RuntimeException("Bad signature");
            }
            // The stored name replaces the configured one, cut at its first zero byte.
            szName = data.readString(50);
            int i = szName.indexOf(0);
            if (i > -1) {
                szName = szName.substring(0, i);
            }
            // Start of the numeric header; SeekToValue rewrites iOffset and both dates relative to
            // this position.
            iFileOffset = data.getFilePointer();
            dataType = data.readInt();
            switch (dataType) {
                case RRDT_INT32:
                    iDataSize = 4;
                    break;
                case RRDT_INT64:
                    iDataSize = 8;
                    break;
                case RRDT_SINGLE:
                    iDataSize = 4;
                    break;
                case RRDT_DOUBLE:
                    iDataSize = 8;
                    break;
                default:
                    throw new RuntimeException("Bad data type: " + dataType);
            }
            timeStep = data.readInt();
            period = data.readInt();
            aggregation = data.readInt();
            iOffset = data.readInt();
            iFirstDBDate = data.readLong();
            iLastDBDate = data.readLong();
            iLastDate = iLastDBDate;
            // Slot data begins right after the header.
            iFirstDataPos = (int) data.getFilePointer();
            dValue = 0;
            // Restores the newest stored value as the aggregate so MAX and MIN continue from it;
            // if that slot lies past the file end, 0 is appended there.
            dValue = ReadWriteValue(iLastDBDate, dValue);
            // AVG and CLAST sums restart at zero instead.
            if (aggregation == RRDA_CLAST || aggregation == RRDA_AVG) {
                dValue = 0;
            }
            // Registers timerEvent with the step as its interval.
            Timer.registerNotify(this, timeStep);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Seeks the slot for iDate, allocating it, then reads the stored value when available() shows
     * a whole element left, or otherwise appends dValue; returns the value read or the given one.
     */
    private double ReadWriteValue(long iDate, double dValue) throws Throwable {
        synchronized (data) {
            SeekToValue(iDate, true);
            switch (dataType) {
                case RRDT_INT32:
                    int v32;
                    // Double.MIN_VALUE is stored as the type's marker; other values are rounded,
                    // so 2.5 becomes 3.
                    if (dValue == Double.MIN_VALUE) {
                        v32 = MinInt32;
                    } else {
                        v32 = (int) Math.round(dValue);
                    }
                    if (data.available() > 3) {
                        v32 = data.readInt();
                        if (v32 == MinInt32) {
                            dValue = Double.MIN_VALUE;
                        } else {
                            dValue = v32;
                        }
                    } else {
                        data.writeInt(v32);
                    }
                    break;
                case RRDT_INT64:
                    long v64;
                    if (dValue == Double.MIN_VALUE) {
                        v64 = MinInt64;
                    } else {
                        v64 = Math.round(dValue);
                    }
                    if (data.available() > 7) {
                        v64 = data.readLong();
                        if (v64 == MinInt64) {
                            dValue = Double.MIN_VALUE;
                        } else {
                            dValue = v64;
                        }
                    } else {
                        data.writeLong(v64);
                    }
                    break;
                case RRDT_SINGLE:
                    float vS;
                    if (dValue == Double.MIN_VALUE) {
                        vS = MinSingle;
                    } else {
                        vS = (float) dValue;
                    }
                    if (data.available() > 3) {
                        vS = data.readFloat();
                        if (vS == MinSingle) {
                            dValue = Double.MIN_VALUE;
                        } else {
                            dValue = vS;
                        }
                    } else {
                        data.writeFloat(vS);
                    }
                    break;
                case RRDT_DOUBLE:
                    // DOUBLE has no marker, so Double.MIN_VALUE is stored as it is.
                    double vD = dValue;
                    if (data.available() > 7) {
                        dValue = data.readDouble();
                    } else {
                        data.writeDouble(vD);
                    }
                    break;
                default:
                    throw new RuntimeException("Bad data type: " + dataType);
            }
            return dValue;
        }
    }

    /**
     * Positions the file at the slot for iDate (seconds) and returns RRD_OK. A date before the
     * ring gives RRD_PAST. A date beyond the ring end or the newest slot gives RRD_FUTURE unless
     * bAllocate extends the ring. The slot byte is iFirstDataPos + ((iOffset + iDate -
     * iFirstDBDate) % period) / timeStep * iDataSize. With iOffset 0, step 60, period 3600 and
     * INT32, a date 120 s after the first is 8 bytes in.
     */
    private int SeekToValue(long iDate, boolean bAllocate) throws Throwable {
        int result = RRD_FUTURE;
        synchronized (data) {
            if (iDate < iFirstDBDate) {
                result = RRD_PAST;
            } else {
                int iPos = (int) (iDate - iFirstDBDate);
                // Past the ring end, bAllocate slides the ring so that iDate becomes its newest
                // slot. Example with iOffset 0, first date 0, period 3600, step 60 and iDate 3600:
                // iOffset becomes 60, the first date becomes 60, and the index (60 + 3540) % 3600
                // / 60 = 0 reuses the oldest slot.
                if (iPos >= period) {
                    if (bAllocate) {
                        iOffset = ((iOffset + iPos) % period + timeStep);
                        iFirstDBDate = iDate - period + timeStep;
                        iLastDBDate = iDate;
                        iPos = (int) (iDate - iFirstDBDate);
                        // Persists iOffset and both dates so a reopened file maps dates to the
                        // same slots.
                        data.seek(iFileOffset + 16);
                        data.writeInt(iOffset);
                        data.writeLong(iFirstDBDate);
                        data.writeLong(iLastDBDate);
                        data.seek(iFirstDataPos
                            + (((iOffset + iPos) % period) / timeStep)
                            * iDataSize);
                        result = RRD_NORECORD;
                    }
                } else if (iDate > iLastDBDate) {
                    // Inside the ring but newer than any write: only the newest date moves.
                    if (bAllocate) {
                        iLastDBDate = iDate;
                        data.seek(iFileOffset + 16);
                        data.writeInt(iOffset);

                        data.writeLong(iFirstDBDate);
                        data.writeLong(iLastDBDate);

                        data.seek(iFirstDataPos
                            + (((iOffset + iPos) % period) / timeStep)
                            * iDataSize);
                        result = RRD_OK;
                    }
                } else {
                    // Existing slot: position only, and the header is untouched.
                    data.seek(iFirstDataPos
                        + (((iOffset + iPos) % period) / timeStep) * iDataSize);
                    result = RRD_OK;
                }
            }
            return result;
        }
    }

    @Override
    public void serialize(MemoryStream mem) {
        super.serialize(mem);
        mem.writeInt(dataType);
        mem.writeInt(timeStep);
        mem.writeInt(period);
        mem.writeInt(aggregation);
    }

    @Override
    public void deserialize(MemoryStream mem) throws Throwable {
        super.deserialize(mem);
        // An open file's header takes precedence, so the incoming values are read and dropped to
        // keep the stream aligned.
        if (data != null) {
            mem.readInt();
            mem.readInt();
            mem.readInt();
            mem.readInt();
        } else {
            int t_dataType = mem.readInt();
            int t_timeStep = mem.readInt();
            int t_period = mem.readInt();
            int t_aggregation = mem.readInt();
            // Every value is range-checked before any field changes, so a rejected message leaves
            // the configuration as it was.
            if (t_dataType < 0 || t_dataType > 3) {
                throw new Throwable("Bad RRD data type");
            }
            if (t_timeStep <= 0) {
                throw new Throwable("Bad RRD time step");
            }
            if (t_period <= 0) {
                throw new Throwable("Bad period length");
            }
            if (t_aggregation < 0 || t_aggregation > 3) {
                throw new Throwable("Bad RRD Aggregation type");
            }
            dataType = t_dataType;
            timeStep = t_timeStep;
            period = t_period;
            aggregation = t_aggregation;
        }
    }

    /**
     * Folds one sample into the current interval; dDate is in days, and 0 means now.
     * Double.MIN_VALUE skips aggregation but still becomes the previous sample. For AVG, samples 2
     * and 4 give dValue 6 and nValues 2, which the tick writes as 3.
     */
    public void putValue(double value, double dDate) {
        if (data == null) {
            return;
        }
        synchronized (data) {
            if (dDate == 0) {
                dDate = Compat.toDelphiDate(new Date());
            }
            if (value != Double.MIN_VALUE) {
                if (aggregation == RRDA_CLAST) {
                    // CLAST adds the seconds since the previous sample when that sample was
                    // nonzero.
                    if (dLastValue != 0 && dLastDate != 0) {
                        dValue += ((dDate - dLastDate) * 24 * 60 * 60);
                    }
                }
                if (aggregation == RRDA_AVG) {
                    dValue += value;
                }
                // The first sample of an interval always replaces dValue, whatever was carried
                // over from the previous interval.
                if (aggregation == RRDA_MAX && (value > dValue || nValues == 0)) {
                    dValue = value;
                }
                if (aggregation == RRDA_MIN && (value < dValue || nValues == 0)) {
                    dValue = value;
                }
                nValues++;
            }
            dLastValue = value;
            dLastDate = dDate;
        }
    }

    public void putValue(double value) {
        putValue(value, 0);
    }

    /**
     * Writes at the current file position, so it must follow SeekToValue; casts truncate, so 2.7
     * becomes 2 in an INT32 slot.
     */
    private void WriteValue(double dValue) throws Throwable {
        synchronized (data) {
            switch (dataType) {
                case RRDT_INT32:
                    int v32;
                    if (dValue == Double.MIN_VALUE) {
                        v32 = MinInt32;
                    } else {
                        v32 = (int) dValue;
                    }
                    data.writeInt(v32);
                    break;
                case RRDT_INT64:
                    long v64;
                    if (dValue == Double.MIN_VALUE) {
                        v64 = MinInt64;
                    } else {
                        v64 = (long) dValue;
                    }
                    data.writeLong(v64);
                    break;
                case RRDT_SINGLE:
                    float vS;
                    if (dValue == Double.MIN_VALUE) {
                        vS = MinSingle;
                    } else {
                        vS = (float) dValue;
                    }
                    data.writeFloat(vS);
                    break;
                case RRDT_DOUBLE:
                    data.writeDouble(dValue);
                    break;
                default:
                    throw new RuntimeException("Bad data type: " + dataType);
            }
        }
    }

    /**
     * Closes the current interval: stamps it with the current time floored to a step, finishes the
     * aggregate, writes it to that slot and resets the counters; returns false only when no file
     * is open.
     */
    public synchronized boolean timerEvent() throws Throwable {
        boolean written = false;
        if (data != null) {
            synchronized (data) {
                double dDate = Compat.toDelphiDate(new Date());
                long iDate =
                    (long) (24d * 60 * 60 * dDate) / timeStep
                        * timeStep;
                if (dValue != Double.MIN_VALUE) {
                    // CLAST counts the time from the last sample up to now and moves dLastDate so
                    // the next interval does not count it again.
                    if (aggregation == RRDA_CLAST) {
                        if (dLastValue != 0) {
                            if (dLastDate != 0) {
                                dValue += ((dDate - dLastDate) * 24 * 60 * 60);
                                dLastDate = dDate;
                            }
                        }
                    }
                    // AVG turns the sum into a mean; with no samples the value is written
                    // unchanged.
                    if (nValues > 0) {
                        if (aggregation == RRDA_AVG) {
                            dValue = dValue / nValues;
                        }
                    }
                }
                iLastDate = iDate;
                // Allocates the slot, sliding the ring if this date has passed its end.
                SeekToValue(iLastDate, true);
                WriteValue(dValue);
                nValues = 0;
                // The next interval starts from the last received value, except AVG and CLAST,
                // which restart their sums at zero.
                dValue = dLastValue;
                if (aggregation == RRDA_AVG || aggregation == RRDA_CLAST) {
                    dValue = 0;
                }
                written = true;
            }
        }
        return written;
    }

    /**
     * Reads the slot at the current position and maps the type's marker back to Double.MIN_VALUE;
     * callers must seek first.
     */
    public double ReadValue() throws Throwable {
        synchronized (data) {
            int v32;
            double result = Double.MIN_VALUE;
            switch (dataType) {
                case RRDT_INT32:
                    v32 = data.readInt();
                    if (v32 != MinInt32) {
                        result = v32;
                    }
                    break;
                case RRDT_INT64:
                    long v64 = data.readLong();
                    if (v64 != MinInt64) {
                        result = v64;
                    }
                    break;
                case RRDT_SINGLE:
                    float vS = data.readFloat();
                    if (vS != MinSingle) {
                        result = vS;
                    }
                    break;
                case RRDT_DOUBLE:
                    result = data.readDouble();
                    break;
                default:
                    throw new RuntimeException("Bad data type: " + dataType);
            }
            return result;
        }
    }

    /**
     * Returns stored slots from dFromDate to dToDate (days), stepping TimeStep seconds, with at
     * most 1000 values. Both dates are floored to the native step. A TimeStep that is not a
     * multiple of it still reads whole slots, so 300 with a 60 s step returns every fifth slot,
     * not an aggregate.
     */
    public RRDValues GetValues(double dFromDate, double dToDate, int TimeStep)
        throws Throwable {
        synchronized (data) {
            RRDValues result = new RRDValues();
            if (TimeStep == 0) {
                TimeStep = timeStep;
            }
            result.TimeStep = TimeStep;
            long iFromDate = (long) (24 * 60 * 60 * dFromDate) / timeStep
                * timeStep;
            long iToDate = (long) (24 * 60 * 60 * dToDate) / timeStep * timeStep;
            // A zero start means 100 steps before the last write, clamped to the ring start.
            if (iFromDate == 0) {
                iFromDate = iLastDate - timeStep * 100;
                if (iFromDate < iFirstDBDate) {
                    iFromDate = iFirstDBDate;
                }
            }
            // A zero end means 100 steps after the start.
            if (iToDate == 0) {
                iToDate = iFromDate + timeStep * 100;
            }
            if (iToDate < iFromDate) {
                iToDate = iFromDate;
            }
            long iDate = iFromDate;
            int i = 0;
            result.values = new double[1000];
            while (iDate <= iToDate) {
                int r = SeekToValue(iDate, false);
                double value;
                if (r != RRD_OK) {
                    // A slot that was not read is coded as its status times Double.MIN_VALUE, so
                    // RRD_PAST gives 4 * Double.MIN_VALUE, distinct from the plain missing marker.
                    value = Double.MIN_VALUE * r;
                } else {
                    value = ReadValue();
                }
                if (result.iFromDate == 0) {
                    result.iFromDate = iFromDate;
                }
                result.values[i] = value;
                iDate += TimeStep;
                i++;
                // Stops at 1000 and sets bMore, even when that was the last step.
                if (i == 1000) {
                    result.bMore = true;
                    break;
                }
            }
            // Trims the buffer to the values actually read.
            double[] tmp = new double[i];
            System.arraycopy(result.values, 0, tmp, 0, i);
            result.values = tmp;
            return result;
        }
    }
}
