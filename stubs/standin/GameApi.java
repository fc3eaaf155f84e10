package standin;

/** Apps, scores, leaderboards, achievements, quests, storage, regions, notices and banners. */
class GameApi {
	private final State state;

	GameApi(PlatformStandIn server) {
		this.state = server.state;
		server.route("/app/info", this::appInfo);
	}

	private Object appInfo(Call c) throws ApiError {
		Object app = state.app(c.appId());
		if (app == null) {
			throw new ApiError("API_ERR_REQ_WRONG").with("app_id", c.appId());
		}
		return app;
	}
}
