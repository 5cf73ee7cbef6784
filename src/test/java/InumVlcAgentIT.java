/*
 * Tests copy the built agent jar into a temporary folder and launch a separate JVM that runs
 * icatalog.PanelVlc with that jar as -javaagent, capturing its standard output. Each case compares
 * the output with the agent's messages and the two printed VLC paths, varying whether a vlc/lib
 * folder sits beside the jar and whether JNA is on the classpath.
 */
import com.sun.jna.Native;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts a copy of the packaged agent jar in a fresh folder, as users do, in front of the
 * stand-in host application, and reads what it prints.
 */
public class InumVlcAgentIT
{
	/**
	 * A new folder for each test, so a vlc/lib folder beside the jar exists only after packagedVlc
	 * runs.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private String run(boolean jna) throws Exception
	{
		File agent = new File(tmp.getRoot(), "inum-vlc-agent.jar");
		Files.copy(Paths.get("target/inum-vlc-agent.jar"), agent.toPath());
		String cp = new File("target/test-classes").getAbsolutePath();
		// The JNA jar is located from where Native was loaded; leaving it out gives the
		// NoClassDefFoundError the last test expects.
		if (jna)
			cp += File.pathSeparator + new File(Native.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-javaagent:" + agent, "-cp", cp, "icatalog.PanelVlc")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The "\\A" delimiter returns the whole output as one token, read before waitFor so the
		// child never stalls on a full pipe.
		String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		p.waitFor();
		return out;
	}

	/**
	 * vlc/lib laid out as the README says, from Debian's libvlc5 files in whichever
	 * architecture folder they are.
	 */
	private File packagedVlc() throws Exception
	{
		File lib = tmp.newFolder("vlc", "lib");
		// Depth 2 reaches files like /usr/lib/<arch>/libvlc.so.5.
		try (Stream<Path> s = Files.walk(Paths.get("/usr/lib"), 2))
		{
			for (Path p : (Iterable<Path>) s::iterator)
			{
				String n = p.getFileName().toString();
				if (n.equals("libvlc.so.5"))
				{
					Files.copy(p, lib.toPath().resolve("libvlc.so"));
					Files.copy(p, lib.toPath().resolve("libvlc.dylib"));
				}
				else if (n.equals("libvlccore.so.9"))
					Files.copy(p, lib.toPath().resolve("libvlccore.so"));
			}
		}
		return lib;
	}

	@Test public void withoutPackagedVlcTheInstalledPathsStay() throws Exception
	{
		assertEquals("[inum-vlc] no packaged VLC in " + new File(tmp.getRoot(), "vlc/lib") + ": the application looks for an installed one\n"
			+ "/Applications/VLC.app/Contents/MacOS/lib\nC:\\Program Files\\VideoLAN\\VLC\\libvlc.dll\n", run(true));
	}

	@Test public void packagedVlcIsLoadedAndReplacesThePaths() throws Exception
	{
		File lib = packagedVlc();
		// "(2)" counts the two replaced paths, so both printed lines become lib.
		assertEquals("[inum-vlc] packaged VLC: " + lib + "\n[inum-vlc] PanelVlc: VLC location replaced (2)\n" + lib + "\n" + lib + "\n", run(true));
	}

	@Test public void withoutJnaTheAgentIsNotActive() throws Exception
	{
		packagedVlc();
		assertTrue(run(false).startsWith("[inum-vlc] not active: java.lang.NoClassDefFoundError: "));
	}
}
