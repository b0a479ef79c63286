package push;

/*
 * Stand-in for the push master, the server that commands the devices (not rebuilt here). It logs
 * in to the push's XMPP server as master.<package>@www.putsh.example, creating the account the
 * first time, waits for a device's KILL (the device announcing itself) and sends that device the
 * messages it is given, each with a TYPE property. Run: see README.
 */

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class Master {
	static final String HOST = "www.putsh.example";
	static final String PASSWORD = "master";

	private final XMPPConnection con = new XMPPConnection(HOST);
	/** Full addresses of the devices that sent a KILL, oldest first, with the ID of that KILL. */
	private final Map<String, String> devices = new LinkedHashMap<String, String>();

	public Master(String packageName) throws XMPPException {
		String user = "master." + packageName;
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
		con.connect();
		try {
			con.login(user, PASSWORD);
		} catch (XMPPException e) {
			con.getAccountManager().createAccount(user, PASSWORD);
			con.disconnect();
			con.connect();
			con.login(user, PASSWORD);
		}
		con.addPacketListener(new PacketListener() {
			public void processPacket(Packet p) {
				if ("KILL".equals(p.getProperty("TYPE"))) {
					synchronized (devices) {
						devices.put(p.getFrom(), (String) p.getProperty("ID"));
						devices.notifyAll();
					}
				}
			}
		}, new PacketTypeFilter(Message.class));
	}

	/** The first device whose address starts with prefix (in any case, as the server lowers it) to send a KILL, waiting up to ms for it; null if none. */
	public String awaitDevice(String prefix, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (devices) {
			while (true) {
				for (String d : devices.keySet()) if (d.toLowerCase().startsWith(prefix.toLowerCase())) return d;
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				devices.wait(left);
			}
		}
	}

	/** The ID that this device sent with its KILL. */
	public String killId(String device) {
		synchronized (devices) {
			return devices.get(device);
		}
	}

	/** Sends a chat message with the given TYPE and ID properties, each when not null. */
	public void send(String to, String type, String id, String body) {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		if (type != null) m.setProperty("TYPE", type);
		if (id != null) m.setProperty("ID", id);
		con.sendPacket(m);
	}

	public void close() {
		con.disconnect();
	}

	/** Arguments: the messages to send to the first device that announces itself. */
	public static void main(String[] args) throws Exception {
		Master m = new Master("com.solrezo.BBfocLite");
		System.out.println("master logged in; waiting for a device");
		String device = m.awaitDevice("", Long.MAX_VALUE);
		for (String body : args) {
			m.send(device, "MESSAGE", null, body);
			System.out.println("sent to " + device + ": " + body);
		}
		Thread.sleep(1000);
		m.close();
	}
}
