/*
 * Stand-in for the Windows registry as the rules reach it. Registered in META-INF/services, so that
 * wherever stubs/ is on the class path, Preferences.systemRoot() returns a node that declares the three
 * private registry methods of the Windows preferences class that the rules call. HKEY_LOCAL_MACHINE
 * is the folder named by the system property registry.hklm; a key is the sub-folder along its path,
 * and a value is a file in its key's folder, whose content is the data. The folder is read at each
 * call. Nothing else of Preferences works.
 */
package registry;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

public class FolderRegistry implements PreferencesFactory
{
	private static final Preferences systemRoot=new HKeyLocalMachine();

	public Preferences systemRoot()
	{
		return systemRoot;
	}

	public Preferences userRoot()
	{
		throw new UnsupportedOperationException("only HKEY_LOCAL_MACHINE is stood in");
	}

	// How many keys are open now, for the tests to see that the rules close theirs.
	public static int openKeys()
	{
		return HKeyLocalMachine.keys.size();
	}

	static class HKeyLocalMachine extends AbstractPreferences
	{
		private static final int ERROR_INVALID_HANDLE=6;

		// The folders of the keys that are open, by handle; handles count up from 1.
		private static final Map<Integer,File> keys=new HashMap<Integer,File>();
		private static int lastHandle=0;

		HKeyLocalMachine()
		{
			super(null,"");
		}

		// Handle of the key below HKEY_LOCAL_MACHINE, or 0 where there is no such key.
		private int openKey(byte[] key,int securityMask1,int securityMask2)
		{
			String hklm=System.getProperty("registry.hklm");
			File folder=new File(hklm,fromCstr(key).replace('\\','/'));
			if(hklm==null||!folder.isDirectory())
			{
				return 0;
			}
			keys.put(++lastHandle,folder);
			return lastHandle;
		}

		// 0 once the key is closed, or ERROR_INVALID_HANDLE where no key is open under the handle.
		private static int WindowsRegCloseKey(int handle)
		{
			return keys.remove(handle)!=null ? 0 : ERROR_INVALID_HANDLE;
		}

		// The value's data with a NUL at its end, or null where it can't be read or the key isn't open.
		private byte[] WindowsRegQueryValueEx(int handle,byte[] name)
		{
			File folder=keys.get(handle);
			if(folder==null)
			{
				return null;
			}
			try
			{
				byte[] data=Files.readAllBytes(new File(folder,fromCstr(name)).toPath());
				return Arrays.copyOf(data,data.length+1);
			}
			catch(IOException e)
			{
				return null;
			}
		}

		// Reverses the rules' toCstr: drops the NUL, one char a byte.
		private static String fromCstr(byte[] cstr)
		{
			return new String(cstr,0,cstr.length-1,StandardCharsets.ISO_8859_1);
		}

		protected void putSpi(String key,String value) { throw new UnsupportedOperationException(); }
		protected String getSpi(String key) { throw new UnsupportedOperationException(); }
		protected void removeSpi(String key) { throw new UnsupportedOperationException(); }
		protected void removeNodeSpi() { throw new UnsupportedOperationException(); }
		protected String[] keysSpi() { throw new UnsupportedOperationException(); }
		protected String[] childrenNamesSpi() { throw new UnsupportedOperationException(); }
		protected AbstractPreferences childSpi(String name) { throw new UnsupportedOperationException(); }
		protected void syncSpi() { throw new UnsupportedOperationException(); }
		protected void flushSpi() { throw new UnsupportedOperationException(); }
	}
}
