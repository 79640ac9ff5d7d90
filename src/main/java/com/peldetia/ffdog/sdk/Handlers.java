/*
 * Builds the loopj response handlers that every sdk call passes to BctClient, adapting loopj's
 * callbacks to BctClientCallback. object and list are factories over the abstract Forwarding base,
 * and each adds only onSuccess with an optional Parser. Calls that need more, such as logout,
 * subclass Forwarding directly.
 */
package com.peldetia.ffdog.sdk;

import com.peldetia.common.BctClientCallback;
import com.peldetia.common.JSONHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response handlers the sdk calls share. Each forwards start and finish to the callback, and
 * a failure as its plain-text answer (or failureText) to onFailure.
 */
class Handlers {

	private Handlers() {
	}

	/**
	 * Turns one answer object into what the callback gets; a model's JSONObject constructor fits,
	 * e.g. Favorite::new.
	 */
	interface Parser {
		Object parse(JSONObject json);
	}

	/**
	 * For an object answer: onSuccess gets parser's result, or the JSONObject itself when parser
	 * is null.
	 */
	static JsonHttpResponseHandler object(final BctClientCallback callback, final Parser parser) {
		return new Forwarding(callback) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A null parser passes the JSONObject through unchanged; this is how calls such as
				// getOrderInfo give callers the raw answer.
				callback.onSuccess(parser == null ? response : parser.parse(response));
			}
		};
	}

	/**
	 * For an array answer: onSuccess gets an ArrayList of parser's result for each element, in
	 * array order, or the JSONArray itself when parser is null.
	 */
	static JsonHttpResponseHandler list(final BctClientCallback callback, final Parser parser) {
		return new Forwarding(callback) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// With no parser the JSONArray itself is handed on, not a List.
				if (parser == null) {
					callback.onSuccess(response);
					return;
				}
				ArrayList<Object> items = new ArrayList<Object>();
				for (int i = 0; i < response.length(); i++) {
					// An element that is not an object comes back from getJSONObject as null and
					// is still parsed, so the model sees a null source and fills in its defaults.
					items.add(parser.parse(JSONHelper.getJSONObject(response, i)));
				}
				// The list holds one entry per array element, in array order; an empty array gives
				// an empty list.
				callback.onSuccess(items);
			}
		};
	}

	/**
	 * Forwards start, finish and a failure's text to the callback; the factories, and the sdk
	 * calls that parse their answers themselves, add onSuccess.
	 */
	abstract static class Forwarding extends JsonHttpResponseHandler {
		private final BctClientCallback callback;

		Forwarding(BctClientCallback callback) {
			this.callback = callback;
		}

		@Override
		public void onStart() {
			callback.onStart();
		}

		@Override
		public void onFinish() {
			callback.onFinish();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			// loopj calls this variant when the answer body is not JSON, passing that body as
			// text.
			callback.onFailure(responseString);
		}

		/** A failure with no answer (no network, timeout) or a JSON answer. */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			callback.onFailure(failureText(throwable, errorResponse));
		}
	}

	/** The text a failure with no answer, or with a JSON answer, gives the callback. */
	static String failureText(Throwable throwable, JSONObject errorResponse) {
		// A JSON answer takes precedence and is sent as its text, for example {"error":"x"};
		// otherwise the throwable's toString is used, or "null" when the throwable is null too.
		return errorResponse != null ? errorResponse.toString() : String.valueOf(throwable);
	}
}
