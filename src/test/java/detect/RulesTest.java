/*
 * Writes registry values as files under a temporary folder, points the system property
 * registry.hklm at that folder before each test, then calls evaluateRule() on the architecture and
 * .NET rules and checks their answers. A key is a folder along its backslash path, and a value is
 * a file holding ASCII data. The last test compares FolderRegistry's open-key count around each
 * rule.
 */
package detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import detect.architecture.Is32Bit;
import detect.architecture.Is64Bit;
import detect.net.DotNET;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import registry.FolderRegistry;

/**
 * The rules as the installer calls them, each machine's HKEY_LOCAL_MACHINE a folder that the test
 * writes for the registry stand-in in stubs/.
 */
public class RulesTest
{
	private static final String ENVIRONMENT="SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
	private static final String NET30_SETUP="SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v3.0\\Setup";

	@Rule
	public TemporaryFolder hklm=new TemporaryFolder();

	@Before
	public void pointRegistryAtFolder()
	{
		// Set before every test because FolderRegistry reads the property on each call, and each
		// test gets a fresh root.
		System.setProperty("registry.hklm",hklm.getRoot().getPath());
	}

	private File key(String path)
	{
		// Backslashes become slashes so the key path maps to nested folders.
		File folder=new File(hklm.getRoot(),path.replace('\\','/'));
		folder.mkdirs();
		return folder;
	}

	private void value(String key,String name,String data) throws IOException
	{
		Files.write(new File(key(key),name).toPath(),data.getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void amd64MachineWithDotNet30() throws IOException
	{
		value(ENVIRONMENT,"PROCESSOR_ARCHITECTURE","AMD64");
		value(NET30_SETUP,"Version","3.0.30729.4926");
		assertTrue(new Is64Bit().evaluateRule());
		assertTrue(new DotNET().evaluateRule());
		assertFalse(new Is32Bit().evaluateRule());
	}

	@Test
	public void x86MachineWithoutDotNet() throws IOException
	{
		value(ENVIRONMENT,"PROCESSOR_ARCHITECTURE","x86");
		assertTrue(new Is32Bit().evaluateRule());
		assertFalse(new Is64Bit().evaluateRule());
		assertFalse(new DotNET().evaluateRule());
	}

	@Test
	public void environmentWithoutArchitectureValue()
	{
		// The key exists but has no value file, so both rules are expected to answer false.
		key(ENVIRONMENT);
		assertFalse(new Is32Bit().evaluateRule());
		assertFalse(new Is64Bit().evaluateRule());
	}

	@Test
	public void eachRuleClosesTheKeyItOpens() throws IOException
	{
		value(ENVIRONMENT,"PROCESSOR_ARCHITECTURE","x86");
		// The key exists with no Version value, so opening it succeeds and yields a handle that
		// must be closed again.
		key(NET30_SETUP);
		int open=FolderRegistry.openKeys();
		new Is32Bit().evaluateRule();
		assertEquals(open,FolderRegistry.openKeys());
		new Is64Bit().evaluateRule();
		assertEquals(open,FolderRegistry.openKeys());
		new DotNET().evaluateRule();
		assertEquals(open,FolderRegistry.openKeys());
	}
}
