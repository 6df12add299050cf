/*
 * Reports whether a JDBC result set has a column with the given name.
 */
package autocenter.base;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RSTools {

  ////////////////////////////////////////////////////////////////////////////////
  // Check if a column exists in a result set
  ////////////////////////////////////////////////////////////////////////////////
  public static boolean columnExists(ResultSet rs, String szName) throws SQLException {
    ResultSetMetaData m = rs.getMetaData();
    String s = szName.toUpperCase();
    // JDBC columns are numbered from 1. Both sides are upper-cased, so "id" matches "ID".
    for(int i = 1; i <= m.getColumnCount(); i++)  {
      if(m.getColumnName(i).toUpperCase().equals(s))
        return true; 
    }
    return false;
  }


}
