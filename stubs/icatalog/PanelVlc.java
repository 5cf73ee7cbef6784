package icatalog;

/**
 * Stand-in for the host application that the agent is started with, which is not part of this
 * project: a class listed in CLASSES that holds the installed-VLC paths as string constants.
 */
public class PanelVlc
{
	public static void main(String[] args)
	{
		System.out.println("/Applications/VLC.app/Contents/MacOS/lib");
		System.out.println("C:\\Program Files\\VideoLAN\\VLC\\libvlc.dll");
	}
}
