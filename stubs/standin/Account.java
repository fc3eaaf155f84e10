package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/** A member as the stand-in keeps it. Written to the SDK as its Member / MemberInfo. */
public class Account {
	long memberId;
	String email;
	String nickname;
	String profileImgUrl;
	String feeling;
	String friendAcceptCd = "MANUAL";
	String anonymousYn;
	long crtDt = System.currentTimeMillis();
	long recentLoginDt;
	transient String passwd;
	/** SNS service name to the token the member registered. */
	transient Map<String, String> snsTokens = new LinkedHashMap<String, String>();

	Account(long memberId) {
		this.memberId = memberId;
	}
}
