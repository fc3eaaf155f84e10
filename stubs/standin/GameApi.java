package standin;

class GameApi {
	private final State state;

	GameApi(PlatformStandIn server) {
		this.state = server.state;
	}
}
