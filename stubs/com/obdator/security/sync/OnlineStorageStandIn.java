package com.obdator.security.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Stand-in for the online storage web service of Sync (https://mydata-<region>.../v1/OnlineStorage).
 * A small working replacement: it keeps accounts, linked devices, storage containers, items and file bytes
 * in memory and answers the OData-style routes SyncAccount and SyncOnlineStore use. It speaks TLS with a
 * self-signed certificate made at start (keytool) for 127.0.0.1 and listens on a free loopback port; the
 * app is pointed at it through the SyncAccount setting "SS_WebService" (see serviceUri()), and only a test
 * trusts its certificate (clientSocketFactory()).
 */
public class OnlineStorageStandIn {
	private static final String BASE = "/v1/OnlineStorage";
	private static final int PAGE_SIZE = 50;
	private static final long TOTAL_MEGABYTES = 2048;
	private static final Pattern ITEM = Pattern.compile("/Items\\(ContainerID=guid'([^']*)',ID=guid'([^']*)'\\)(/Children)?");
	private static final Pattern CONTAINER = Pattern.compile("/StorageContainers\\(guid'([^']*)'\\)");
	private static final Pattern LINKED_DEVICE = Pattern.compile("/LinkedDevices\\(guid'([^']*)'\\)");
	private static final Pattern GUID_PARAM = Pattern.compile("(\\w+)=guid'([^']*)'");

	private static class Device {
		String user, deviceId, secret, linkedId;
	}

	private static class Container {
		String id, name, type, rootId, created;
		long generation = 1;
		final List<Long> changeGenerations = new ArrayList<>();
		final List<String> changedParents = new ArrayList<>();
	}

	private static class Item {
		String id, parentId, containerId, name, type, hash = "";
		byte[] data;
		long generation, modified;
	}

	private final HttpsServer m_server;
	private final SSLContext m_clientContext;
	private final Map<String, Device> m_devices = new HashMap<>();
	private final Map<String, List<Container>> m_accounts = new HashMap<>();
	private final Map<String, Item> m_items = new LinkedHashMap<>();

	private OnlineStorageStandIn(HttpsServer server, SSLContext clientContext) {
		m_server = server;
		m_clientContext = clientContext;
	}

	public static OnlineStorageStandIn start() throws Exception {
		char[] pass = "standin".toCharArray();
		File dir = Files.createTempDirectory("storage-standin").toFile();
		File store = new File(dir, "server.p12");
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "storage", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		store.delete();
		dir.delete();

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);

		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		trust.setCertificateEntry("storage", ks.getCertificate("storage"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		final OnlineStorageStandIn standIn = new OnlineStorageStandIn(server, clientContext);
		server.createContext(BASE, exchange -> standIn.handle(exchange));
		server.start();
		return standIn;
	}

	public void stop() {
		m_server.stop(0);
	}

	// the value for the "SS_WebService" setting: host, port and base path of this service
	public String serviceUri() {
		return "127.0.0.1:" + m_server.getAddress().getPort() + BASE;
	}

	// sockets that trust this stand-in's certificate (for tests: HttpsURLConnection.setDefaultSSLSocketFactory)
	public SSLSocketFactory clientSocketFactory() {
		return m_clientContext.getSocketFactory();
	}

	private void handle(HttpExchange ex) throws IOException {
		int code;
		byte[] body = new byte[0];
		String type = "application/json";
		try {
			byte[] request = ex.getRequestBody().readAllBytes();
			Object[] answer;
			synchronized (this) {
				answer = route(ex, request);
			}
			code = (Integer) answer[0];
			if (answer[1] instanceof byte[]) {
				body = (byte[]) answer[1];
				type = "application/octet-stream";
			} else if (answer[1] != null) {
				body = answer[1].toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = 400;
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, (code == 204 || body.length == 0) ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object[] route(HttpExchange ex, byte[] request) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().substring(BASE.length());
		String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
		String auth = ex.getRequestHeaders().getFirst("Authorization");

		if ("POST".equals(method) && path.equals("/Account/RegisterUserLinkedDevice")) {
			return register(auth, new JSONObject(new String(request, StandardCharsets.UTF_8)));
		}

		Device device = deviceOf(auth);
		if (device == null) {
			return answer(401, null);
		}
		List<Container> containers = m_accounts.get(device.user);
		Matcher m;

		if ("DELETE".equals(method) && (m = LINKED_DEVICE.matcher(path)).matches()) {
			for (Device d : new ArrayList<>(m_devices.values())) {
				if (d.user.equals(device.user) && (m.group(1).equals(d.linkedId) || m.group(1).equals(d.deviceId))) {
					m_devices.remove(d.secret);
					return answer(204, null);
				}
			}
			return answer(404, null);
		}
		if ("GET".equals(method) && path.equals("/Account/Details")) {
			long used = 0;
			for (Container c : containers) {
				used += megabytesUsed(c);
			}
			return answer(200, new JSONObject().put("UserName", device.user).put("TotalStorageMegabytes", String.valueOf(TOTAL_MEGABYTES))
					.put("UsedStorageMegabytes", String.valueOf(used)));
		}
		if (path.equals("/StorageContainers")) {
			if ("POST".equals(method)) {
				JSONObject in = new JSONObject(new String(request, StandardCharsets.UTF_8));
				Container c = newContainer(device.user, in.getString("Name"), in.getString("Type"));
				return answer(201, new JSONObject().put("d", toJson(c)));
			}
			JSONArray results = new JSONArray();
			for (Container c : containers) {
				results.put(toJson(c));
			}
			return answer(200, new JSONObject().put("d", new JSONObject().put("results", results)));
		}
		if ("PUT".equals(method) && (m = CONTAINER.matcher(path)).matches()) {
			Container c = container(containers, m.group(1));
			if (c == null) {
				return answer(404, null);
			}
			c.name = new JSONObject(new String(request, StandardCharsets.UTF_8)).getString("Name");
			return answer(204, null);
		}
		if ((m = ITEM.matcher(path)).matches()) {
			Container c = container(containers, m.group(1));
			Item item = m_items.get(m.group(2));
			if (c == null || item == null || !item.containerId.equals(c.id)) {
				return answer(404, null);
			}
			if (m.group(3) == null) {
				if ("DELETE".equals(method)) {
					delete(c, item);
					return answer(204, null);
				}
				return answer(200, new JSONObject().put("d", toJson(item)));
			}
			if ("POST".equals(method)) {
				JSONObject in = new JSONObject(new String(request, StandardCharsets.UTF_8));
				Item child = newItem(c, item.id, in.getString("Name"), in.getString("Type"));
				return answer(201, new JSONObject().put("d", toJson(child)));
			}
			return children(ex, c, item, query);
		}
		if ("GET".equals(method) && path.equals("/ItemHierarchy")) {
			Map<String, String> ids = guids(query);
			JSONArray results = new JSONArray();
			for (Item i = m_items.get(ids.get("itemId")); i != null; i = m_items.get(i.parentId)) {
				results.put(new JSONObject().put("ID", i.id).put("ParentID", i.parentId).put("Name", i.name));
			}
			return answer(200, new JSONObject().put("d", new JSONObject().put("results", results)));
		}
		if (path.equals("/FileStream") || path.equals("/ThumbnailStream")) {
			Map<String, String> ids = guids(query);
			Container c = container(containers, ids.get("ContainerID"));
			Item item = m_items.get(ids.get("ItemID"));
			if (c == null || item == null || !item.containerId.equals(c.id) || !"File".equals(item.type)) {
				return answer(404, null);
			}
			if ("PUT".equals(method)) {
				String tag = ex.getRequestHeaders().getFirst("If-None-Match");
				if (item.data != null && ("\"" + item.data.length + ";" + item.hash + "\"").equalsIgnoreCase(tag)) {
					return answer(412, null);
				}
				item.data = request;
				item.hash = SkyDbService.md5Hex(request);
				changed(c, item);
				return answer(200, null);
			}
			if (item.data == null) {
				return answer(404, null);
			}
			if (path.equals("/FileStream")) {
				return answer(200, item.data);
			}
			byte[] thumb = thumbnail(item.data, intParam(query, "thumbWidth"), intParam(query, "thumbHeight"));
			return thumb == null ? answer(404, null) : answer(200, thumb);
		}
		if ("POST".equals(method) && path.equals("/Sync/DownloadChanges")) {
			JSONObject sync = new JSONObject(new String(request, StandardCharsets.UTF_8)).getJSONObject("__sync");
			Container c = container(containers, sync.getString("storageContainerId"));
			if (c == null) {
				return answer(404, null);
			}
			long since = sync.getLong("generation");
			JSONArray results = new JSONArray();
			for (int i = 0; i < c.changeGenerations.size(); i++) {
				if (c.changeGenerations.get(i) > since) {
					results.put(new JSONObject().put("ParentID", c.changedParents.get(i)));
				}
			}
			return answer(200, new JSONObject().put("__sync", new JSONObject().put("generation", c.generation)
					.put("moreChangesAvailable", false)).put("results", results));
		}
		return answer(404, null);
	}

	private Object[] register(String token, JSONObject in) throws Exception {
		String user = SkyDbService.userOfToken(token);
		if (user == null || !user.equals(in.optString("UserName"))) {
			return answer(401, null);
		}
		JSONObject linked = in.getJSONObject("LinkedDevice");
		if (!m_accounts.containsKey(user)) {
			m_accounts.put(user, new ArrayList<Container>());
			newContainer(user, "Anywhere", "AnywhereContainer");
		}
		Device d = new Device();
		d.user = user;
		d.deviceId = linked.getString("DeviceID");
		d.secret = UUID.randomUUID().toString();
		d.linkedId = UUID.randomUUID().toString();
		m_devices.put(d.secret, d);
		return answer(200, new JSONObject().put("DeviceSecret", d.secret)
				.put("LinkedDevice", new JSONObject().put("ID", d.linkedId).put("DeviceID", d.deviceId).put("DisplayName", linked.optString("DisplayName"))));
	}

	// WRAuth base64("2:<user>:<deviceId>:<deviceSecret>") of a linked device, or null
	private Device deviceOf(String auth) {
		if (auth == null || !auth.startsWith("WRAuth ")) {
			return null;
		}
		try {
			String[] parts = new String(Base64.getDecoder().decode(auth.substring(7)), StandardCharsets.UTF_8).split(":");
			Device d = parts.length == 4 ? m_devices.get(parts[3]) : null;
			return (d != null && d.user.equals(parts[1]) && d.deviceId.equals(parts[2])) ? d : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private Container newContainer(String user, String name, String type) {
		Container c = new Container();
		c.id = UUID.randomUUID().toString();
		c.name = name;
		c.type = type;
		c.created = "/Date(" + System.currentTimeMillis() + ")/";
		Item root = new Item();
		root.id = UUID.randomUUID().toString();
		root.parentId = "";
		root.containerId = c.id;
		root.name = "__root";
		root.type = "Container";
		root.generation = c.generation;
		root.modified = System.currentTimeMillis();
		m_items.put(root.id, root);
		c.rootId = root.id;
		m_accounts.get(user).add(c);
		return c;
	}

	private Item newItem(Container c, String parentId, String name, String type) {
		Item i = new Item();
		i.id = UUID.randomUUID().toString();
		i.parentId = parentId;
		i.containerId = c.id;
		i.name = name;
		i.type = type;
		m_items.put(i.id, i);
		changed(c, i);
		return i;
	}

	private void delete(Container c, Item item) {
		for (Item child : new ArrayList<>(m_items.values())) {
			if (item.id.equals(child.parentId)) {
				delete(c, child);
			}
		}
		m_items.remove(item.id);
		changed(c, item);
	}

	// every change bumps the container's generation and is listed for DownloadChanges
	private void changed(Container c, Item item) {
		c.generation++;
		item.generation = c.generation;
		item.modified = System.currentTimeMillis();
		c.changeGenerations.add(c.generation);
		c.changedParents.add(item.parentId);
	}

	private Object[] children(HttpExchange ex, Container c, Item parent, String query) throws Exception {
		int skip = intParam(query, "$skip");
		List<Item> all = new ArrayList<>();
		for (Item i : m_items.values()) {
			if (parent.id.equals(i.parentId)) {
				all.add(i);
			}
		}
		JSONArray results = new JSONArray();
		for (int i = skip; i < Math.min(all.size(), skip + PAGE_SIZE); i++) {
			results.put(toJson(all.get(i)));
		}
		JSONObject d = new JSONObject().put("results", results);
		if (skip + PAGE_SIZE < all.size()) {
			d.put("__next", "https://" + serviceUri() + "/Items(ContainerID=guid'" + c.id + "',ID=guid'" + parent.id + "')/Children?$skip=" + (skip + PAGE_SIZE));
		}
		return answer(200, new JSONObject().put("d", d));
	}

	private long megabytesUsed(Container c) {
		long bytes = 0;
		for (Item i : m_items.values()) {
			if (c.id.equals(i.containerId) && i.data != null) {
				bytes += i.data.length;
			}
		}
		return (bytes + 1024 * 1024 - 1) / (1024 * 1024);
	}

	private JSONObject toJson(Container c) throws Exception {
		return new JSONObject().put("ID", c.id).put("Name", c.name).put("Type", c.type).put("RootID", c.rootId)
				.put("CreatedUtc", c.created).put("MegabytesUsed", megabytesUsed(c))
				.put("Attributes", new JSONObject().put("results", new JSONArray()));
	}

	private static JSONObject toJson(Item i) throws Exception {
		return new JSONObject().put("ID", i.id).put("ParentID", i.parentId).put("Name", i.name).put("Type", i.type)
				.put("Size", String.valueOf(i.data == null ? 0 : i.data.length)).put("Hash", i.hash)
				.put("Generation", i.generation).put("LastModifiedUtc", "/Date(" + i.modified + ")/");
	}

	private static Container container(List<Container> containers, String id) {
		for (Container c : containers) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	private static Map<String, String> guids(String query) {
		Map<String, String> ids = new HashMap<>();
		Matcher m = GUID_PARAM.matcher(query);
		while (m.find()) {
			ids.put(m.group(1), m.group(2));
		}
		return ids;
	}

	private static int intParam(String query, String name) {
		Matcher m = Pattern.compile("(?:^|&)" + Pattern.quote(name) + "=(\\d+)").matcher(query);
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	// the picture scaled to fit the asked size, as PNG; null when the bytes are no picture
	private static byte[] thumbnail(byte[] data, int width, int height) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			return null;
		}
		double scale = Math.min(width > 0 ? (double) width / image.getWidth() : 1, height > 0 ? (double) height / image.getHeight() : 1);
		int w = Math.max(1, (int) (image.getWidth() * Math.min(scale, 1)));
		int h = Math.max(1, (int) (image.getHeight() * Math.min(scale, 1)));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		thumb.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "png", out);
		return out.toByteArray();
	}

	private static Object[] answer(int code, Object body) {
		return new Object[] { code, body };
	}
}
