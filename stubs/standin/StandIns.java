package standin;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts all stand-ins on 127.0.0.1 at the addresses of the app's settings file
 * (src/main/res/values/settings.xml): the devices (Devices), the cloud service (Cloud) and the
 * upgrade server (UpgradeServer), and prints what it started.
 * {@code java standin.StandIns [versionCode:versionName:apkFile ...]} offers those app versions
 * for upgrade. The app's start and its screen tests call main in-process and reach the stand-ins
 * through the static fields.
 */
public class StandIns {

	public static Devices devices;
	public static Cloud cloud;
	public static UpgradeServer upgradeServer;

	public static void main(String[] args) throws Exception {
		Map<String, String> settings = new HashMap<String, String>();
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/values/settings.xml")).getDocumentElement().getChildNodes();
		for (int i = 0; i < items.getLength(); i++) {
			if (items.item(i) instanceof Element) {
				Element e = (Element) items.item(i);
				settings.put(e.getAttribute("name"), e.getTextContent().trim());
			}
		}
		int udpPort = Integer.parseInt(settings.get("local_udp_port"));
		// the phone binds smartlink_port; on one host the devices hear its smart link one port below
		int smartlinkPort = Integer.parseInt(settings.get("smartlink_port")) - 1;
		devices = new Devices(settings.get("def_local_key"), udpPort, smartlinkPort);
		devices.start();
		System.out.println("Devices on 127.0.0.0/8, UDP port " + udpPort + ", smart link port " + smartlinkPort);

		URL cloudUrl = new URL(settings.get("cloud_service_url"));
		cloud = new Cloud(devices);
		cloud.start(cloudUrl.getPort());
		System.out.println("Cloud at " + cloudUrl);

		upgradeServer = new UpgradeServer();
		for (String arg : args) {
			String[] v = arg.split(":", 3);
			upgradeServer.addVersion(Integer.parseInt(v[0]), v[1], Files.readAllBytes(new File(v[2]).toPath()));
			System.out.println("Upgrade offers version " + v[0] + " (" + v[1] + ") from " + v[2]);
		}
		int upgradePort = new URL(settings.get("upgrade_service_url").replace("%s", "")).getPort();
		upgradeServer.start(upgradePort);
		System.out.println("Upgrade server at " + settings.get("upgrade_service_url"));
	}
}
