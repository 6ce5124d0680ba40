/*
 * Checks that parsing a launcher document and writing it back with toXml loses nothing. A
 * field-by-field comparison covers the round trip, and spot checks show that values were really
 * read from the document.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StateXmlTest {
	/**
	 * Uses most of the document's elements and attributes, including LOCAL_ ones, escaped
	 * entities, a whitelisted network, a teaser strip with its own shortcut, and a set-aside
	 * non-deletable shortcut.
	 */
	static final String DOCUMENT = "<instantlauncher>"
			+ "<configuration heartbeaturl='http://hb.example/a?x=1&amp;y=2' handset_type='W910' disableurl='http://off.example'"
			+ " disable='false' home_network_mcc='222' home_network_mnc='1' heartbeatinterval='600' LOCAL_previousHBinterval='3600'"
			+ " numretries='3' retryinterval='5' roaming_gprs_teasers='true' roaming_gprs_heartbeat='true'"
			+ " roaming_3g_teasers='false' roaming_3g_heartbeat='false'>"
			+ "<roamingnetworkwhitelist mcc='262' mnc='2'/></configuration>"
			+ "<upgrade client_url='http://up.example/next'/>"
			+ "<teaser id='T7' posn='1' LOCAL_click_count='4' tts='3' ttl='60' LOCAL_teaser_appeared='1234'>"
			+ "<strip href='http://offer.example' type='teaser_image_text' href_type='application'>"
			+ "<img src='http://img.example/strip.png' srcdwl='http://img.example/back.png' align='right'/>"
			+ "<title text='Offer' color='16711680'/>"
			+ "<shortcut alwaysdisplay='false' deletable='true'><web href='http://offer.example/app'/></shortcut></strip></teaser>"
			+ "<shortcuts list_version='42'>"
			+ "<shortcut type='link_image_text' alwaysdisplay='true' deletable='false' LOCAL_fromteaser='true' bgcolor='0xff8800'"
			+ " position='down' LOCAL_click_count='9' LOCAL_flexed='true'>"
			+ "<img src='icon.png'/><title text='Chess &amp; more' color='255'/><body text='Play' color='65280'/>"
			+ "<roamingnotification disable='false'><roamingtext>Costs apply abroad</roamingtext></roamingnotification>"
			+ "<application><midlet MIDlet-Vendor='Acme' MIDlet-Name='Chess' MIDlet-X='c1' substituteURL='http://get.example/chess.jad'"
			+ " LOCAL_installed='true' LOCAL_previously_installed='true' LOCAL_midletversion='1.2' LOCAL_updateurl='http://run.example/chess'/>"
			+ "</application></shortcut>"
			+ "<shortcut><application><midlet MIDlet-Vendor='Acme &amp; \"Sons\"' MIDlet-Name='Maps' MIDlet-X='m1'/></application></shortcut>"
			+ "</shortcuts>"
			+ "<LOCAL_notdeletables><shortcut deletable='false'><web href='http://kept.example'/></shortcut></LOCAL_notdeletables>"
			+ "<appmidlet MIDlet-Name='Chess' MIDlet-Vendor='Acme' MIDlet-X='c1' updateURL='http://run.example/chess2'/>"
			+ "</instantlauncher>";

	@Test
	public void aDocumentWrittenWithToXmlParsesBackToTheSameFields() throws Exception {
		State parsed = Emulator.parse(DOCUMENT);
		// The XML that parsed produces is parsed again, and every instance field of both results
		// must match.
		assertSameFields("state", parsed, Emulator.parse(parsed.toXml()));

		// Values that only the document can show were read, not just kept alike
		assertEquals("http://hb.example/a?x=1&y=2", parsed.config.serverUrl);
		// A round trip alone would also pass if a field were never read, so these checks use
		// values that only the document supplies.
		assertEquals(262, ((Network)parsed.config.networks.elementAt(0)).mcc);
		assertEquals("http://up.example/next", parsed.updateUrl);
		assertEquals("http://offer.example/app", parsed.overlay.strip.item.url);
		assertEquals(16711680, parsed.overlay.strip.titleColor);
		LaunchItem chess = parsed.getItem(0);
		assertEquals("Chess & more", chess.title);
		assertEquals(65280, chess.bodyColor);
		assertEquals("Costs apply abroad", chess.message);
		MidletInfo midlet = (MidletInfo)chess.application;
		assertTrue(midlet.installed && midlet.confirmed);
		assertEquals("1.2", midlet.version);
		// The Maps midlet has no substituteURL, so its download URL stays null.
		assertNull(((MidletInfo)parsed.getItem(1).application).downloadUrl);
		// The single shortcut under LOCAL_notdeletables is counted here.
		assertEquals(1, parsed.getDeletableCount());
		assertEquals("http://run.example/chess2", parsed.getUpdatedApplication(0).updatedUrl);
		// The appmidlet entry shares name, vendor and MIDlet-X with Chess and is expected to equal
		// its MidletInfo, although its update URL differs.
		assertTrue(midlet.equals(parsed.getUpdatedApplication(0)));
		assertFalse(parsed.usesRecord("http://img.example/other.png"));
		// back.png appears only as the strip image's srcdwl, yet it still counts as a used record.
		assertTrue(parsed.usesRecord("http://img.example/back.png"));
	}

	/**
	 * Compares two object graphs recursively and names each mismatch by its path, such as
	 * state.config.serverUrl. Strings, numbers, booleans and nulls are compared with equals.
	 * Vectors are compared by size and then element by element.
	 */
	static void assertSameFields(String path, Object a, Object b) throws Exception {
		if (a == null || b == null || a instanceof String || a instanceof Number || a instanceof Boolean) {
			assertEquals(path, a, b);
		} else if (a instanceof Vector) {
			assertEquals(path, ((Vector)a).size(), ((Vector)b).size());
			for (int i = 0; i < ((Vector)a).size(); i++) {
				assertSameFields(path + "[" + i + "]", ((Vector)a).elementAt(i), ((Vector)b).elementAt(i));
			}
		} else {
			// Walks up to Object so that inherited fields are compared too; static fields are
			// skipped because they are shared and not part of either parsed state.
			for (Class c = a.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (!Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						assertSameFields(path + "." + field.getName(), field.get(a), field.get(b));
					}
				}
			}
		}
	}
}
