package standin;

class MemberApi {
	private final State state;

	MemberApi(PlatformStandIn server) {
		this.state = server.state;
	}
}
