/*
 * Reports whether the .NET Framework 3.0 setup registry key holds a Version value, reaching the
 * private registry methods of the system preferences root through reflection. evaluateRule opens
 * the key, queries Version, closes the key in a finally block, and returns true only when the
 * query gives non-null bytes. Every exception along the way gives false.
 */
package detect.net;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.lang.reflect.Method;
import java.util.prefs.Preferences;

public class DotNET extends CustomCodeRule
{
	private static Preferences systemRoot=Preferences.systemRoot();
	private static final int KEY_READ=0x20019;

    public boolean evaluateRule() 
    {
		// Reach the private registry accessors of the Windows preferences implementation
		Method openKey=null;
		try
		{
			openKey=systemRoot.getClass().getDeclaredMethod("openKey",new Class[] {byte[].class,int.class,int.class});
		}
		catch(SecurityException e)
		{
			return(false);
		}
		catch(NoSuchMethodException e)
		{
			return(false);
		}
		openKey.setAccessible(true);
	
		Method regQueryValue=null;
		try
		{
			regQueryValue=systemRoot.getClass().getDeclaredMethod("WindowsRegQueryValueEx",new Class[] {int.class,byte[].class});
		}
		catch(Exception e)
		{
			return(false);
		}
		regQueryValue.setAccessible(true);
	
		String key="SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v3.0\\Setup";
	   	// If openKey returns null, intValue throws NullPointerException, and the catch turns that
	   	// into false.
	   	int handle=0;
		try
		{
		    handle=((Integer)openKey.invoke(systemRoot,new Object[] {toCstr(key),new Integer(KEY_READ),new Integer(KEY_READ)})).intValue();
		}
		catch(Exception e)
		{
			return(false);
		}
		byte[] valb=null;
		try
		{
			valb=(byte[])regQueryValue.invoke(systemRoot,new Object[] {new Integer(handle),toCstr("Version")});
		}
		catch(Exception e)
		{
			return(false);
		}
		finally
		{
			// Release the key on every path; the answer doesn't rest on the close.
			try
			{
				Method regCloseKey=systemRoot.getClass().getDeclaredMethod("WindowsRegCloseKey",new Class[] {int.class});
				regCloseKey.setAccessible(true);
				regCloseKey.invoke(systemRoot,new Object[] {new Integer(handle)});
			}
			catch(Exception e)
			{
			}
		}
		// The content is never checked: any non-null bytes mean true, even ones that trim to an
		// empty string.
		String vals=( valb!=null ? new String(valb).trim() : null);
		if(vals==null)
		{
			return(false);
		}
		else
		{
			return(true);
		}
    }
		
	// Null-terminated byte string as expected by the native registry calls
	private static byte[] toCstr(String text)
	{
		byte[] result=new byte[text.length()+1];
		for(int i=0;i<text.length();i++)
		{
			// Keeps only the low byte of each char, so these ASCII names pass through intact.
			result[i]=(byte)text.charAt(i);
		}
		result[text.length()]=(byte)0;
		return result;
	}


}
