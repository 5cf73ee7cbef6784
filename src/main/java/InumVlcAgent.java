import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Java agent. When a VLC is packaged next to this jar, it replaces the fixed
 * VLC lookup paths in the listed classes at bytecode level, loads libvlc from
 * the packaged folder and sets VLC_PLUGIN_PATH.
 * <pre>
 * [inum-vlc] packaged VLC: /path/to/vlc/lib
 * </pre>
 **/
public final class InumVlcAgent implements ClassFileTransformer
{
	private static final String[] CLASSES =
	{
		"icatalog/PanelVlcNew",                              // icatalog
		"icatalog/PanelVlc",                                 // icatalog
		"imediasources/PanelVlcNew",                         // imediasources
		"imediasources/PanelVlc",                            // imediasources
		"iindexer/PanelVlcNew",                              // iindexer
		"iindexer/PanelVlc",                                 // iindexer
		"uk/co/caprica/vlcj/discovery/mac/DefaultMacNativeDiscoveryStrategy"
	};

	private static final String[] OLD =
	{
		"/Applications/VLC.app/Contents/MacOS/lib",          // macOS lookup path
		"C:\\Program Files\\VideoLAN\\VLC\\libvlc.dll"       // Windows lookup path
	};

	static Object keepCore, keepVlc;          //  keep the loaded libraries referenced

	private final Map<String, byte[]> swap = new HashMap<>();

	/**
	 * Every old path maps to the same entry body: writeUTF emits a two-byte length then modified
	 * UTF-8, the exact layout of a constant pool UTF-8 entry after its tag.
	 */
	private InumVlcAgent(String libPath) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new DataOutputStream(os).writeUTF(libPath);
		for (String k : OLD)
			swap.put(k, os.toByteArray());
	}

	public static void premain(String args, Instrumentation ins)
	{
		try
		{
			// Windows is tested by "win" and macOS by "mac"; any other system takes the
			// non-Windows layout.
			String os = System.getProperty("os.name").toLowerCase();
			boolean win = os.contains("win"), mac = os.contains("mac");

			// packaged vlc folder next to this jar:
			//   libvlc in vlc/ on windows, in vlc/lib elsewhere, plugins in vlc/plugins
			File jar = new File(InumVlcAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File vlc = new File(jar.getParentFile(), "vlc");
			File libDir = win ? vlc : new File(vlc, "lib");
			// Without the packaged libvlc no transformer is added, so the listed classes keep
			// their installed-VLC paths.
			if (!new File(libDir, win ? "libvlc.dll" : "libvlc.dylib").isFile())
			{
				System.out.println("[inum-vlc] no packaged VLC in " + libDir + ": the application looks for an installed one");
				return;
			}
			String libPath = libDir.getAbsolutePath();

			// The transformer goes in before the listed classes are loaded, so their first
			// definition already carries the new path.
			ins.addTransformer(new InumVlcAgent(libPath));
			Loader.load(libPath, win, mac, new File(vlc, "plugins").getAbsolutePath());
			System.out.println("[inum-vlc] packaged VLC: " + libPath);
		}
		catch (Throwable t)
		{
			System.out.println("[inum-vlc] not active: " + t);
		}
	}

	// the JNA calls are kept in their own class: a missing JNA ends in the catch of premain
	private static final class Loader
	{
		static void load (String libPath, boolean win, boolean mac, String pluginPath)
		{
			// JNA names: "libvlccore" finds libvlccore.dll on Windows, "vlccore" finds
			// libvlccore.dylib on macOS.
			String core = win ? "libvlccore" : "vlccore", vlc = win ? "libvlc" : "vlc";
			NativeLibrary.addSearchPath(core, libPath);
			NativeLibrary.addSearchPath(vlc, libPath);

			// outside windows, libvlc finds its plugins through VLC_PLUGIN_PATH
			if (!win)
				Native.loadLibrary("c", LibC.class).setenv("VLC_PLUGIN_PATH", pluginPath, 1);

			// libs kept referenced as long as the JVM lives
			keepCore = NativeLibrary.getInstance(core);
			// vlccore is loaded first, so it is already in memory when libvlc needs it.
			keepVlc = NativeLibrary.getInstance(vlc);
		}

		/**
		 * Maps onto the C library's setenv; overwrite = 1 replaces an existing VLC_PLUGIN_PATH.
		 */
		public interface LibC extends Library
		{
			int setenv(String name, String value, int overwrite);
		}
	}

	@Override public byte[] transform (ClassLoader loader, String name, Class<?> redef, ProtectionDomain domain, byte[] b)
	{
		// Names come in internal form, with '/' as separator, as in CLASSES.
		if (name == null || !Arrays.asList(CLASSES).contains(name))
			return null;

		try
		{
			// replaces the matching UTF-8 entries (tag 1) of the constant pool
			ByteArrayOutputStream o = new ByteArrayOutputStream(b.length + 512);
			// Class file header: magic (4), minor (2), major (2), then constant_pool_count at
			// bytes 8-9. The count is one more than the entries, since indexes start at 1.
			int pos = 10, count = (b[8] & 255) << 8 | (b[9] & 255), rep = 0;
			o.write(b, 0, 10);
			for (int i = 1; i < count ; i++)
			{
				int size;
				switch (b[pos] & 255)
				{
					case 1:                                         // UTF-8 entry of the constant pool
						int len = (b[pos + 1] & 255) << 8 | (b[pos + 2] & 255);
						byte[] r = swap.get(asciiOrNull(b, pos + 3, len));
						if (r != null)
						{
							// The tag is kept and the new length plus bytes follow, so the entry
							// may grow or shrink without touching any index.
							o.write(1);
							o.write(r, 0, r.length);
							++rep;
						}
						else
							o.write(b, pos, 3 + len);
						pos += 3 + len;
						continue;
					// A long or double takes two indexes, so i skips the next one.
					case 5: case 6: size = 9; ++i; break;           // long, double: two entries
					case 7: case 8: case 16: case 19: case 20: size = 3; break;     //  Class, String, MethodType, Module and Package
					case 15: size = 4; break;                       //  MethodHandle
					case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: size = 5; break; //  Integer, Float, Fieldref...
					// Entry sizes differ per tag, so past an unknown one every later position
					// would be wrong.
					default: return null;                           //   unknown tag: leave the class alone
				}
				o.write(b, pos, size);
				pos += size;
			}

			if (rep == 0) return null;                              //  nothing replaced: class left as is
			// Everything after the constant pool refers to entries by index only, so it is copied
			// byte for byte.
			o.write(b, pos, b.length - pos);                        // the rest, as it was
			System.out.println("[inum-vlc] " + name.substring(name.lastIndexOf('/') + 1) + ": VLC location replaced (" + rep + ")");
			return o.toByteArray();
		}
		catch (Throwable t)
		{
			System.out.println("[inum-vlc] " + name + " left unchanged: " + t);
			return null;                                            // null means: leave the class as is
		}
	}

	/**
	 * Both old paths are 40 characters, inside the 30 to 60 window.
	 */
	private static String asciiOrNull(byte[] b, int off, int len)
	{
		// only strings about as long as the old paths are compared
		if (len < 30 || len > 60)
			return null;
		// Bytes from 0x80 up read as negative in Java, and modified UTF-8 never holds 0, so only
		// plain ASCII passes.
		for (int k = 0; k < len; k++)
			if (b[off + k] <= 0)  // non-ASCII byte: not one of the paths
				return null;
		return new String(b, off, len, StandardCharsets.US_ASCII);
	}
}
