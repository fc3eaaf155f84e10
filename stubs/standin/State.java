package standin;

import com.google.gson.JsonObject;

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
	private long nextMemberId = 1001;

	State(JsonObject seed) {
		this.seed = seed;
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
