package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The stand-in's memory: members, devices, sessions, friendships and uploaded images. */
public class State {
	final JsonObject seed;
	final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	/** udid to the member the device logs in as. */
	final Map<String, Long> devices = new LinkedHashMap<String, Long>();
	/** session token to member id. */
	final Map<String, Long> sessions = new LinkedHashMap<String, Long>();
	/** Friendships, each as "smallerId:largerId". */
	final Set<String> friendships = new HashSet<String>();
	/** Image path to PNG bytes. */
	final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	/** http://host:port of the stand-in, for the addresses it hands out. */
	String baseUrl;
	private long nextMemberId = 1001;

	State(JsonObject seed) {
		this.seed = seed;
		for (JsonElement app : seed.getAsJsonArray("apps")) {
			long id = app.getAsJsonObject().get("app_id").getAsLong();
			images.put("/image/app/" + id + ".png", png(new Color(Color.HSBtoRGB(id * 0.17f, 0.6f, 0.9f))));
		}
	}

	/** A 48x48 PNG of one colour. */
	static byte[] png(Color color) {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The seeded app as the SDK reads it (App), with its icon's full address; null if unknown. */
	JsonObject app(long appId) {
		for (JsonElement e : seed.getAsJsonArray("apps")) {
			JsonObject app = e.getAsJsonObject();
			if (app.get("app_id").getAsLong() == appId) {
				app = app.deepCopy();
				app.addProperty("img_url", baseUrl + app.get("img_url").getAsString());
				return app;
			}
		}
		return null;
	}

	Account newAccount() {
		Account a = new Account(nextMemberId++);
		accounts.put(a.memberId, a);
		return a;
	}

	String newSession(Account a, String udid) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, a.memberId);
		if (udid != null) {
			devices.put(udid, a.memberId);
		}
		a.recentLoginDt = System.currentTimeMillis();
		return token;
	}

	/** The device forgets its member and sessions; it is new to the server. */
	void resetDevice(String udid) {
		Long memberId = devices.remove(udid);
		if (memberId != null) {
			sessions.values().removeIf(memberId::equals);
		}
	}

	private static String pair(long a, long b) {
		return Math.min(a, b) + ":" + Math.max(a, b);
	}

	boolean areFriends(long a, long b) {
		return friendships.contains(pair(a, b));
	}

	void setFriends(long a, long b, boolean friends) {
		if (friends) {
			friendships.add(pair(a, b));
		} else {
			friendships.remove(pair(a, b));
		}
	}

	Set<Long> friendsOf(long memberId) {
		Set<Long> ids = new HashSet<Long>();
		for (String f : friendships) {
			String[] p = f.split(":");
			long x = Long.parseLong(p[0]), y = Long.parseLong(p[1]);
			if (x == memberId) {
				ids.add(y);
			} else if (y == memberId) {
				ids.add(x);
			}
		}
		return ids;
	}
}
