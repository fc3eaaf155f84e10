package standin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A member as the stand-in keeps it. Written to the SDK as its Member / MemberInfo. */
public class Account {
	long memberId;
	String email;
	String nickname;
	String profileImgUrl;
	String feeling;
	String friendAcceptCd = "MANUAL";
	String anonymousYn;
	/** Y once the member passed adult verification. */
	String adultAuthYn = "N";
	long crtDt = System.currentTimeMillis();
	long recentLoginDt;
	transient String passwd;
	/** SNS service name to the token the member registered. */
	transient Map<String, String> snsTokens = new LinkedHashMap<String, String>();
	/** The apps the member signed in to, each with its last sign-in time. */
	transient Map<Long, Long> apps = new LinkedHashMap<Long, Long>();
	/** The devices (udids) that signed in with the member's current password and did not log out since. */
	transient Set<String> trustedDevices = new HashSet<String>();

	Account(long memberId) {
		this.memberId = memberId;
	}
}
