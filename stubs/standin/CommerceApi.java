package standin;

class CommerceApi {
	private final State state;

	CommerceApi(PlatformStandIn server) {
		this.state = server.state;
	}
}
