package standin;

class SocialApi {
	private final State state;

	SocialApi(PlatformStandIn server) {
		this.state = server.state;
	}
}
