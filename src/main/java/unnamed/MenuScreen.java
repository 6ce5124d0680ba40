/*
 * Builds an implicit list whose rows are the 21 labels of testStrings, in order, and exposes the
 * 21 URLs of addresses at the same indices. The list holds only the labels, so the index of the
 * selected row is what pairs a choice with its URL: a caller reading row 5, "Disable", reaches
 * addresses[5]. Nothing checks that the two arrays keep the same length.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.List;

/**
 * Implicit MIDP list used as the engineering menu. Its rows are the labels of the static block.
 */
public final class MenuScreen extends List
{
	/**
	 * Each label in the static block below describes the URL at the same index. Keep both in the
	 * same order.
	 */
	public static final String[] addresses =
	{
		"http://test.vendor.example/users/devuser/il2/teaser_alwaystrue_deletetrue.xml",
		"http://test.vendor.example/users/devuser/il2/teaser_alwaysfalse_deletefalse.xml",
		"http://test.vendor.example/users/devuser/il2/teaser_alwaystrue_deletefalse.xml",
		"http://test.vendor.example/users/devuser/il2/teaser_alwaystrue_deletefalse_sub.xml",
		"http://test.vendor.example/users/devuser/il2/teaser_alwaysfalse_deletetrue.xml",
		"http://test.vendor.example/users/devuser/il2/disable.xml",
		"http://test.vendor.example/users/devuser/il2/appupgrade.xml",
		"http://www.devlab.example/devuser/vnd/il/vendor/heartbeat/301.php",
		"http://test.vendor.example/users/devuser/il2/it/IT_long.xml",
		"http://test.vendor.example/users/devuser/il2/dk/DK.xml",
		"http://www.devlab.example/devuser/vnd/il/it/IT_long.xml",
		"http://test.vendor.example/users/devuser/il2/IT_nowhitelist.xml",
		"http://www.devlab.example/devuser/vnd/il/vendor/heartbeat/500.php",
		"http://www.devlab.example/devuser/vnd/il/test/example_teaser_shortcut_1a.xml",
		"http://www.devlab.example/devuser/vnd/il/test/example_teaser_shortcut_1b.xml",
		"http://www.devlab.example/devuser/vnd/il/test/example_teaser_shortcut_1bb.xml",
		"http://www.devlab.example/devuser/vnd/il/test/example_teaser_shortcut_1c.xml",
		"http://www.devlab.example/devuser/vnd/il/test/example_teaser_shortcut_1d.xml",
		"http://www.devlab.example/devuser/vnd/il/test/example_teaser_shortcut_2a.xml",
		"http://www.devlab.example/devuser/vnd/il/test/example_teaser_shortcut_2b.xml",
		"http://test.vendor.example/users/devuser/il2/sample.xml",
	};

	/**
	 * Private and filled once, so the rows can change only by editing the static block.
	 */
	private static final String[] testStrings;

	/**
	 * Runs when the class is loaded, before any constructor can run, so the constructor's loop
	 * always sees the full array.
	 */
	static
	{
		testStrings = new String[]
		{
			"T1 true/true",
			"T1 false/false",
			"T1 true/false",
			"T1 true/false (sub)",
			"T1 false/true",
			"Disable",
			"Appupgrade TEST",
			"Redirect",
			"IT",
			"DK",
			"IT GDO",
			"IT NOT whitelist",
			"Try Server Error",
			"Teaser ID 1 (a)",
			"Teaser ID 1 (always)",
			"Teaser ID 1 (replace)",
			"Teaser ID 1 (c installed)",
			"Teaser ID 1 (d was installed)",
			"Teaser ID 2 (a)",
			"Teaser ID 2 (b)",
			"Upgrade",
		};
	}
	
	public MenuScreen()
	{
		// IMPLICIT makes selecting an entry fire the list's select command immediately.
		super("Engineering Menu", Choice.IMPLICIT);
		// Appending to a list that starts empty gives row i the index i, which keeps each row
		// aligned with addresses[i]. No image is given, so the rows are text only.
		for (int i = 0; i < testStrings.length; i++)
			append(testStrings[i], null);
	}
}
