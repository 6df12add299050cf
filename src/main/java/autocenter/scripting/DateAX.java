/*
 * Gives scripts the current local time as plain numbers: now in whole seconds since the epoch,
 * date packed as year*10000 + month*100 + day, and time as hours*100 + minutes, so 14:05 reads as
 * 1405.
 */
package autocenter.scripting;

import java.util.Date;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;

public class DateAX extends ScriptableObject {
    @Override
    public String getClassName() {
        return "DateAX";
    }

    @JSGetter("now")
    public long getnow() {
    	return (new Date().getTime())/1000;
    }
    
    @JSGetter("date")
    public int getdate() {
    	Date d = new Date();
    	// getYear counts from 1900 and getMonth from 0, hence the added 1900 and 1.
    	return (1900+d.getYear())*10000 + (1+d.getMonth())*100 + d.getDate();
    }
    
    @JSGetter("time")
    public int gettime() {
    	Date d = new Date();
    	return d.getHours()*100 + d.getMinutes();
    }
}
