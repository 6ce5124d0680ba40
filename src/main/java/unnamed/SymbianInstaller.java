/*
 * XML writer for a Symbian application that always returns an empty string.
 */
package unnamed;

public final class SymbianInstaller extends ApplicationInfo
{
	public final String toXml()
	{
		StringBuffer xml = new StringBuffer();
		
		return xml.toString();
	}
}
