/*
 * Result of one GetValues read: step, values, overflow flag and start time.
 */
package autocenter.rrd;

public class RRDValues {

    public int TimeStep;
    public boolean bMore;
    public double[] values;
    public long iFromDate;

}
