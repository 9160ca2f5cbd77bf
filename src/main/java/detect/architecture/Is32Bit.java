/*
 * Decides whether the Windows PROCESSOR_ARCHITECTURE value reads x86, using reflection on the
 * system preferences root to open the system environment registry key, query the value and close
 * the key. evaluateRule calls GetArchitecture, which turns any failure to find, reach or invoke
 * those private methods into null, and the rule treats null as false. The key and value names pass
 * through toCstr because the native calls take null-terminated bytes.
 */
package detect.architecture;

import com.zerog.ia.api.pub.CustomCodeRule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

public class Is32Bit extends CustomCodeRule
{
	/**
	 * Shared by every call; if its runtime class lacks the declared methods, the lookups below
	 * throw NoSuchMethodException and the rule yields false.
	 */
	private static Preferences systemRoot=Preferences.systemRoot();
	private static final int KEY_READ=0x20019;
	
	private static String GetArchitecture()
	{
		// Reach the private registry accessors of the Windows preferences implementation
		Method openKey=null;
		try
		{
			openKey=systemRoot.getClass().getDeclaredMethod("openKey",new Class[] {byte[].class,int.class,int.class});
		}
		catch(SecurityException e)
		{
			return null;
		}
		catch(NoSuchMethodException e)
		{
			return null;
		}
		// Without this, invoke would throw IllegalAccessException, which is caught below and
		// returns null.
		openKey.setAccessible(true);
	
		Method regQueryValue=null;
		try
		{
			regQueryValue=systemRoot.getClass().getDeclaredMethod("WindowsRegQueryValueEx",new Class[] {int.class,byte[].class});
		}
		catch(SecurityException e)
		{
			return null;
		}
		catch(NoSuchMethodException e)
		{
			return null;
		}
		
		regQueryValue.setAccessible(true);
		
		String key="SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
		
		Integer handle=null;
		try
		{
			handle=(Integer)openKey.invoke(systemRoot, new Object[] {toCstr(key),new Integer(KEY_READ),new Integer(KEY_READ)});
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
		catch(IllegalAccessException e)
		{
			return null;
		}
		catch(InvocationTargetException e)
		{
			return null;
		}
		
		byte[] valb=null;
		try
		{
			valb=(byte[])regQueryValue.invoke(systemRoot, new Object[] {handle,toCstr("PROCESSOR_ARCHITECTURE")});					
		}
		catch(IllegalArgumentException e)
		{
			return null;
		}
		catch(IllegalAccessException e)
		{
			return null;
		}
		catch(InvocationTargetException e)
		{
			return null;
		}
		finally
		{
			// Release the key on every path; the answer doesn't rest on the close.
			try
			{
				Method regCloseKey=systemRoot.getClass().getDeclaredMethod("WindowsRegCloseKey",new Class[] {int.class});
				regCloseKey.setAccessible(true);
				regCloseKey.invoke(systemRoot, new Object[] {handle});
			}
			catch(Exception e)
			{
			}
		}
		
		// trim drops trailing whitespace and any terminator, since it removes characters up to
		// U+0020, NUL included; bytes "x86" plus a NUL become "x86".
		return( valb!=null ? new String(valb).trim() : null);
	}
	
	// Null-terminated byte string as expected by the native registry calls
	private static byte[] toCstr(String text)
	{
		byte[] result=new byte[text.length()+1];
		for(int i=0;i<text.length();i++)
		{
			// The cast keeps only the low byte of each char, so only ASCII text arrives unchanged.
			result[i]=(byte)text.charAt(i);
		}
		
		result[text.length()]=(byte)0;
		
		return result;		
	}



    public boolean evaluateRule()
    {
   		String arch=GetArchitecture();
   		
   		if(arch!=null)
   		{
   			// Only an exact, case-sensitive match counts; any other value, such as AMD64, gives
   			// false.
   			if(arch.equals("x86"))
   			{
   				return(true);
   			}
   			else
   			{
   				return(false);
   			}
   		}
   		else
   		{
   			return(false);
   		}
    }
}
