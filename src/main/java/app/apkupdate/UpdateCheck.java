/*
 * Queries the GitHub releases API for the release tagged continuous and turns the answer into an
 * UpdateStatus. invokeSuspend makes a blocking HTTP request with 5-second timeouts and reads the
 * body as UTF-8 JSON. It then pulls a build number from the release notes with
 * UpdateInstaller.BUILDNUM_PATTERN and compares it with the local build 4250. check runs this
 * directly on the calling thread, while create and invoke let it run as a coroutine lambda. HTTP,
 * JSON and I/O failures become UpdateFailure, and finally disconnects the connection.
 */
package app.apkupdate;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;

public final class UpdateCheck extends SuspendLambda implements Function2<Object, Object, Object> {

	public UpdateCheck(final int arity, final Continuation completion) {
		super(arity, completion);
	}

	/** Runs one check on the calling thread. */
	public static UpdateStatus check() {
		// Passes a null completion and casts the result. This works because invokeSuspend only
		// returns an UpdateStatus or throws, and never suspends.
		return (UpdateStatus) new UpdateCheck(2, null).invokeSuspend(Unit.INSTANCE);
	}

	@Override
	public final Object invokeSuspend(final Object $result) {
		kotlin.ResultKt.throwOnFailure($result);
		HttpURLConnection conn = null;
		Object update;
		try {
			final URL url = new URL("https://api.github.com/repos/example-dev/xash3d-fwgs-COF/releases/tags/continuous");
			URLConnection urlConnection = url.openConnection();
			final HttpURLConnection connector = (HttpURLConnection) urlConnection;
			conn = connector;
			connector.setConnectTimeout(5000);
			connector.setReadTimeout(5000);
			connector.setRequestProperty("Accept", "application/vnd.github+json");
			connector.connect();
			if (connector.getResponseCode() != 200) {
				Log.w("AppUpdater", "Release API check failed: HTTP " + connector.getResponseCode());
				// Any status other than 200 yields an UpdateFailure naming the code, and the body
				// is not read.
				update = new UpdateFailure("HTTP " + connector.getResponseCode());
			} else {
				Integer buildnum;

				final String content = kotlin.io.TextStreamsKt.readText(new BufferedReader(new InputStreamReader(connector.getInputStream(), Charsets.UTF_8), 8192));
				final JSONObject json = new JSONObject(content);
				final String body = json.optString("body", "");
				final String tagc = json.optString("tag_name");
				// optString gives an empty string for a missing tag_name, and an empty tag falls
				// back to continuous.
				final String tag = tagc.length() == 0 ? "continuous" : tagc;

				final kotlin.text.MatchResult match = UpdateInstaller.BUILDNUM_PATTERN.find(body, 0);
				String group;
				// Group 1 of the first match in the release body is the build number. No match, or
				// a group that is not an integer, gives null, which ends as NoUpdate.
				if (match != null && (group = match.getGroupValues().get(1)) != null) {
					buildnum = kotlin.text.StringsKt.toIntOrNull(group);
				} else {
					buildnum = null;
				}

				Log.i("AppUpdater", "Remote buildnum: " + buildnum + " (tag=" + tag + "), local: 4250");
				update = null;
				if (buildnum != null) {
					// 4250 is the local build; only releases at least 3 builds newer count as an update
					int diff = buildnum - 4250;
					// For example, remote 4253 gives a diff of 3 and Available, while 4252 gives a
					// diff of 2 and NoUpdate.
					if (diff >= 3) {
						update = new Available(new UpdateInfo(buildnum, tag));
					}
				}
				if (update == null) {
					update = NoUpdate.INSTANCE;
				}
			}
			return update;
		} catch (final CancellationException e) {
			throw e;
		} catch (final JSONException e) {
			Log.w("AppUpdater", "Update check parse failed: " + e.getMessage());
			return new UpdateFailure(e.getMessage());
		} catch (final IOException e) {
			Log.w("AppUpdater", "Update check failed: " + e.getMessage());
			return new UpdateFailure(e.getMessage());
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	@Override
	public final Continuation create(final Object value, final Continuation completion) {
		return new UpdateCheck(2, completion);
	}

	@Override
	public final Object invoke(final Object p1, final Object p2) {
		return ((UpdateCheck) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
	}

}
