package standin;

import java.util.LinkedHashMap;
import java.util.Map;

/** A result code other than OK, with its error parameters. */
public class ApiError extends Exception {
	final String code;
	final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public ApiError(String code) {
		super(code);
		this.code = code;
	}

	public ApiError with(String name, Object value) {
		params.put(name, value);
		return this;
	}
}
