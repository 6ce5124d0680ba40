package unnamed;

import java.util.Vector;

/**
 * Server addresses, heartbeat timing and the network rules that allow a heartbeat while roaming.
 */
public final class Configuration {
	public String serverUrl;
	public String handsetType;
	// Address that a reset (disable) GET goes to
	public String resetData;
	public Boolean reset;
	public int homeMcc;
	public int homeMnc;
	// Seconds between heartbeats
	public int heartbeatInterval;
	// The interval before the last change; it holds until one heartbeat is sent
	public int previousInterval;
	public int heartbeatRetries;
	public int retryInterval;
	public Boolean roamingGprsTeasers;
	public Boolean voiceRoamingAllowed;
	public Boolean roaming3gTeasers;
	public Boolean dataRoamingAllowed;
	// Whitelist of Network: a heartbeat is allowed while roaming on one of them
	public Vector networks = new Vector();

	public final String toXml() {
		StringBuffer xml = new StringBuffer("<configuration");
		State.attribute(xml, "heartbeaturl", serverUrl);
		State.attribute(xml, "handset_type", handsetType);
		State.attribute(xml, "disableurl", resetData);
		State.attribute(xml, "disable", reset);
		State.attribute(xml, "home_network_mcc", "" + homeMcc);
		State.attribute(xml, "home_network_mnc", "" + homeMnc);
		State.attribute(xml, "heartbeatinterval", "" + heartbeatInterval);
		State.attribute(xml, "LOCAL_previousHBinterval", "" + previousInterval);
		State.attribute(xml, "numretries", "" + heartbeatRetries);
		State.attribute(xml, "retryinterval", "" + retryInterval);
		State.attribute(xml, "roaming_gprs_teasers", roamingGprsTeasers);
		State.attribute(xml, "roaming_gprs_heartbeat", voiceRoamingAllowed);
		State.attribute(xml, "roaming_3g_teasers", roaming3gTeasers);
		State.attribute(xml, "roaming_3g_heartbeat", dataRoamingAllowed);
		xml.append(">\n");
		for (int i = 0; i < networks.size(); i++) {
			Network network = (Network)networks.elementAt(i);
			xml.append("<roamingnetworkwhitelist mcc=\"" + network.mcc + "\" mnc=\"" + network.mnc + "\"/>\n");
		}
		return xml.append("</configuration>\n").toString();
	}
}
