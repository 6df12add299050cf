/*
 * Declares a properties getter, a change callback and a key getter.
 */
package autocenter.base;

public interface IPropertyObject
{
	Properties getProperties();

	void propertiesChanged();

	String getKey();
}
