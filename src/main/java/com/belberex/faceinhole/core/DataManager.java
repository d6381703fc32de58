/*
 * Client for the scenario API. getScenarios and viewScenario queue their work on one worker
 * thread, so requests run one at a time in the order they were submitted. Each builds a query URL
 * and fetches it through ServerManager.fetch. For scenarios, the answer is parsed with Gson and
 * posted back to the main looper, where the request's listener gets either the list or a failure.
 * getInstance creates one shared instance lazily.
 */
package com.belberex.faceinhole.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belberex.faceinhole.model.CacheRemote;
import com.belberex.faceinhole.model.CacheScenario;
import com.belberex.faceinhole.model.ScenariosRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenrodor.MyLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to the scenario API: lists and searches scenarios page by page, and counts views. Calls
 * run on one worker thread; listeners are called on the main thread.
 */
public class DataManager {
	public static final String API_URL = "http://api.scenarios.example/api/";

	/**
	 * Receives the answer to a ScenariosRequest.
	 */
	public interface DataManagerInterface {
		public void onScenariosLoaded(ScenariosRequest request, CacheRemote remote, ArrayList<CacheScenario> scenarios);

		public void onScenariosFailed(ScenariosRequest request);
	}

	private static DataManager instance;
	/**
	 * With a single thread, a view count and a scenario page never run at the same time.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	private DataManager() {
	}

	/**
	 * Synchronized so that two threads calling at once still share one instance.
	 */
	public static synchronized DataManager getInstance(Context context) {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	public void getScenarios(final ScenariosRequest request) {
		worker.execute(new Runnable() {
			public void run() {
				CacheRemote remote = null;
				ArrayList<CacheScenario> scenarios = null;
				try {
					// A null query or userID becomes an empty parameter through encode; page,
					// maxPage, category, holes and safeSearch are appended without encoding.
					StringBuilder url = new StringBuilder(API_URL).append("scenarios?page=").append(request.page)
							.append("&maxpage=").append(request.maxPage).append("&category=").append(request.category)
							.append("&holes=").append(request.holes).append("&safesearch=").append(request.safeSearch)
							.append("&query=").append(encode(request.query)).append("&userid=").append(encode(request.userID));
					remote = gson.fromJson(get(url.toString()), CacheRemote.class);
					// The envelope's result is parsed a second time as a scenario array, with a
					// plain Gson that has no @Expose filter.
					CacheScenario[] list = new Gson().fromJson(remote.getmResult(), CacheScenario[].class);
					// A null array becomes an empty list, so the listener still gets
					// onScenariosLoaded with no items.
					scenarios = new ArrayList<CacheScenario>(Arrays.asList(list != null ? list : new CacheScenario[0]));
				} catch (Exception e) {
					// Any failure here, such as a non-200 answer, bad JSON or a null remote,
					// leaves scenarios null.
					MyLog.d("FACEINHOLE", "scenarios: " + e);
				}
				final CacheRemote result = remote;
				final ArrayList<CacheScenario> found = scenarios;
				mainHandler.post(new Runnable() {
					public void run() {
						// A request whose listener is null gets no callback.
						if (request.listener == null) {
							return;
						}
						// found is null exactly when the try block failed; in that case remote may
						// be non-null, but it is not passed on.
						if (found != null) {
							request.listener.onScenariosLoaded(request, result, found);
						} else {
							request.listener.onScenariosFailed(request);
						}
					}
				});
			}
		});
	}

	/**
	 * Counts one view of the scenario on the server; failures are ignored.
	 */
	public void viewScenario(final String scenarioId) {
		worker.execute(new Runnable() {
			public void run() {
				try {
					get(API_URL + "view?id=" + encode(scenarioId));
				} catch (IOException e) {
					MyLog.d("FACEINHOLE", "view: " + e);
				}
			}
		});
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		// A null value is sent as an empty parameter.
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	private static String get(String url) throws IOException {
		// The body is decoded as UTF-8; a non-200 status arrives here as the IOException thrown by
		// fetch.
		return new String(ServerManager.fetch(url), "UTF-8");
	}
}
