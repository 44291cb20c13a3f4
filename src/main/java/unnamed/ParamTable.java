package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * m_keys keeps parameter order while m_values maps each key to its value; clear empties both.
 */
public class ParamTable {
  public final Vector m_keys = new Vector();
  public final Hashtable m_values = new Hashtable();
  
  //returns the parameter name at index
  public final String getKeyAt(int index) {
    // An out-of-range index yields null instead of throwing.
    try { return (String)m_keys.elementAt(index); }
    catch (ArrayIndexOutOfBoundsException aioobe) { return null; }
  }

  //returns the parameter value at index
  public final String getValueAt(int index) {
    String key;
    // Null for an out-of-range index or for a key with no value.
    return (key = getKeyAt(index)) == null ? null : getValue(key);
  }
  
  //returns the parameter value associated with key parameter
  public final String getValue(String key) {
    return (String)m_values.get(key);
  }
  
  public final void clear() {
    m_keys.removeAllElements();
    m_values.clear();
  }

}
