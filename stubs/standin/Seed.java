package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;

/** The stand-in's seed: the app and what it offers (seed.json beside this file). */
public final class Seed {
	private Seed() {
	}

	static JsonObject load() {
		try (Reader r = new InputStreamReader(Seed.class.getResourceAsStream("seed.json"), "UTF-8")) {
			return JsonParser.parseReader(r).getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException("no seed", e);
		}
	}
}
