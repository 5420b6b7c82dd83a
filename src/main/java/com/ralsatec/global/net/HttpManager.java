/*
 * Sends signed POST requests to API endpoints on a background pool and delivers the parsed result
 * to a ModelCallback on the main thread. doRequest first lets CdnServerManager try servers through
 * a ServerSelector, which builds each server's URL, signs the params and runs the call. If no pair
 * comes back, it falls back to the first configured direct address, reached over plain http with
 * the original host name in the Host header. handleResponse parses a successful body into the
 * callback's model, and ResponseTask carries the outcome to the main thread, where onSuccess or
 * onFailure is chosen.
 */
package com.ralsatec.global.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.ralsatec.global.api.UrlConfig;
import com.ralsatec.global.stub.Placeholder;
import com.ralsatec.global.model.KeyCodePair;
import com.ralsatec.global.cache.NetworkUtils;
import com.ralsatec.global.cache.ThreadPoolHelper;
import com.ralsatec.global.cache.TrackDataBuilder;
import com.ralsatec.global.cache.UiTextUtils;
import com.ralsatec.global.error.ErrorCode2;
import com.ralsatec.global.support.EventTracker;
import com.ralsatec.global.utils.CommonUtils;
import com.ralsatec.global.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public final class HttpManager {

	protected static HttpClient httpClient;

	/**
	 * Supplies request ids that tie a parse-failure event to one doRequest call.
	 */
	static final Random random = new Random();

	private final CdnServerManager hostResolver;

	/**
	 * volatile, so a thread that sees a non-null instance in getInstance also sees its fully
	 * constructed state.
	 */
	private volatile static HttpManager instance;

	private Context context;
	private HttpCacheConfig config;


	private HttpManager() {
		hostResolver = new CdnServerManager();
	}

	/**
	 * The first read takes no lock. The second null check inside the lock stops two threads that
	 * both saw null from creating two managers.
	 */
	public static HttpManager getInstance() {

		if (null != instance) {
			return instance;
		}

		synchronized (HttpManager.class) {
			if (null == instance) {
				instance = new HttpManager();
			}
		}

		return instance;
	}


	public boolean isInitialized() {
		return config != null;
	}

	/**
	 * Keeps the application context from config and builds the static client with a 3000 ms
	 * connect and 12000 ms read timeout; isInitialized turns true only after this runs.
	 */
	synchronized public void init(HttpCacheConfig config) {
		context = config.context.getApplicationContext();
		this.config = config;
		httpClient = new HttpClient.ClientBuilder().setConnectTimeout(3000).setReadTimeout(12000).build();
	}

	private String resolveSuffix(String basic_url)
	{
		String r = null;
		int acStart = basic_url.indexOf('?');
		if (acStart > 0)
			basic_url = basic_url.substring(0, acStart);
		for (UrlConfig.ApiEndpoint api_endpoint: UrlConfig.ApiEndpoint.values())
		{
			String tmpUrl = api_endpoint.getPath();
			if (tmpUrl != null && !tmpUrl.isEmpty() && basic_url.endsWith(tmpUrl))
				return tmpUrl;
		}
		return r;
	}

	/**
	 * Takes the timeout in seconds and converts it to milliseconds with a 3000 ms floor: 5 gives
	 * 5000, while 2 or 0 give 3000.
	 */
	public HttpClient createClient(int connectTimeout) {
		return new HttpClient.ClientBuilder().setConnectTimeout(Math.max(connectTimeout * 1000, 3000)).setReadTimeout(12000).build();
	}

	/**
	 * HttpRequest's hostname verifier also reads this list and accepts only the hosts it contains.
	 */
	public List<ServerInfo> getHosts() {
		return hostResolver.getServers();
	}

	public void setup(Context ctx, boolean isTestUrl) {
	}

	/**
	 * Returns null at once. All the work runs on the pool, and the outcome reaches callback only
	 * through a ResponseTask posted to the main thread. Puts "redirectUriDo" into the caller's
	 * params map and overwrites it for each server tried.
	 */
	public <T extends JsonModel> Placeholder doRequest(final Context context, final String url, final HashMap<String, Object> params,
													   final ModelCallback<T> callback) {
		Logger.d( "doRequest basic url:" + url);
		ThreadPoolHelper.getInstance().execute(()->{
			// One-element array so the anonymous selector can record the last failure; the final
			// fallback uses its message when no direct address is tried.
			final Exception[] exeception = new Exception[1];
			final Pair<String, HttpResponse> pair = hostResolver.selectServer(new CdnServerManager.ServerSelector() {
				@Override
				public HttpResponse select(ServerInfo serverInfo) {
						String ips = serverInfo.getUrl();
						if (!ips.endsWith("/"))
							ips = ips + "/";

						String urlIp = ips + resolveSuffix(url);//拼容错的地址信息-----
						String redirectUriDo = CdnServerManager.getProtocol2(ips)+"://"+CdnServerManager.getHost2(ips);
						Logger.d("ddlogin domain param:" + redirectUriDo);//拼容错的地址信息
						params.put("redirectUriDo", redirectUriDo);
						String signString = "";
						try {
							// A signing failure is only logged, leaving an empty query so the
							// request is still sent.
							signString = TrackDataBuilder.buildSignedQuery(context, params);
						} catch (Throwable th) {
							Logger.d("sign string catch:" + th);
						}
						String requestUrl = urlIp + "?" + signString;//拼容错的地址参数

						Logger.d("request url:" + requestUrl);
						HttpResponse response = null;
						Exception e = null;

						// A POST whose body has no parameters added; the signed parameters travel
						// in the query string of requestUrl.
						Request.Builder requestBuilder = new Request.Builder().post();
						requestBuilder.body(new RequestBody.Builder().build());

						// Copies each per-server extra header from the server's JSON object, with
						// every value read as a string.
						JSONObject jo = serverInfo.getHeaders();
						if(jo!=null) {
							if (jo.length() != 0) {
								Iterator<String> iterator = jo.keys();
								while (iterator.hasNext()) {
									String key = iterator.next();
									String value = jo.optString(key);
									requestBuilder.headers.add(key, value);
								}
							}
						}

						// Millisecond timestamp used as the s_id that links the start, end and
						// error events of this attempt.
						String trackId = String.valueOf(System.currentTimeMillis());
						try {
							Request request = requestBuilder.url(requestUrl).build();
							EventTracker.track(context, "g_api_start",
									"s_id", trackId,
									"api_url", urlIp,
									"api_sign", signString,
									"api_params", request.getBody()!=null?request.getBody().toString():null);

							// Each server's own timeout goes through createClient, so the 3000 ms
							// floor applies per server.
							HttpClient httpClient = createClient(serverInfo.getTimeout());
							response = httpClient.withRequest(request).execute();

						} catch (Exception e1) {
							e = e1;
						}
						// A response of any HTTP status is returned to the selector as it is. Only
						// an exception while executing or reading leads to the error event and to
						// the exception being recorded.
						if (e == null) {
							try {
								String content = null;
								if (response != null) {
									content = response.getText();
								}

								int code = -1;
								if (response != null) {
									code = response.getStatusCode();
								}
								Logger.d("hgsdk.HttpUtils", "doRequest response url:" + urlIp +",content:" + content);

								EventTracker.track(context, "g_api_end",
										"s_id", trackId,
										"api_url", urlIp,
										"api_resp_code", code,
										"api_resp_body", content);

								return response;
							} catch (Exception e2) {
								e = e2;
							}
						}

						EventTracker.trackError(context, "g_api_error", e,
								"s_id", trackId,
								"api_url", urlIp);

						Logger.e("hgsdk.HttpUtils", "doRequest execute Exception:" + e);
						exeception[0] = e;

						// Null when execute itself threw.
						return response;
					}
				});
				long requestId = random.nextLong();
			// The task starts not done, with error code -1003. Any path below that calls neither
			// setResult nor setError ends in onFailure(-1003, null).
			ResponseTask<T> task = new ResponseTask<T>(context, url, requestId, callback);
			// A non-null pair holds the chosen server string and its response; that server is
			// stored as preferred after the response is handled.
			if(pair!=null) {//获取数据
				String domain = pair.first;
				HttpResponse response = pair.second;
				handleResponse(context, requestId, domain, task, response, callback);
				UrlConfig.setPreferredUrl(domain);
			}else{

				String trackId = String.valueOf(System.currentTimeMillis());
				// Fallback: only the first rewritten direct address is tried, and only when direct
				// access is enabled.
				List<KeyCodePair> url_ips = buildHostList(UrlConfig.getDirectAddresses(), url);
				if (UrlConfig.directEnabled && url_ips != null && !url_ips.isEmpty()) {
					final KeyCodePair container = url_ips.get(0);
					String ips = container.getKey();
					if (!ips.endsWith("/"))
						ips = ips + "/";

					Logger.d("ip a url:" + ips + "; ip:" + container.getCode());
					String urlIp = ips + resolveSuffix(url);//拼容错的地址信息
					// Always http here, matching the http URLs that buildHostList produces.
					String redirectUriDo = "http://" + CdnServerManager.getHost2(ips);
					Logger.d("ddlogin domain param:" + redirectUriDo);//拼容错的地址信息
					params.put("redirectUriDo", redirectUriDo);
					String signString = "";
					try {
						signString = TrackDataBuilder.buildSignedQuery(context, params);
					} catch (Throwable th) {
						Logger.d("sign string catch:" + th);
					}
					String requestUrl = urlIp + "?" + signString;//拼容错的地址参数


					Logger.d("request url:" + requestUrl);

					EventTracker.trackNamed(context,"g_api_error","retry2","s_id", trackId,"api_host",container.getCode(),"api_url",container.getKey());

					Request.Builder requestBuilder = new Request.Builder().post();
					requestBuilder.body(new RequestBody.Builder().build());
					// The rewritten URL targets the entry's code value, so this header puts back
					// the host name taken from the configured URL.
					requestBuilder.headers.set("Host", container.getCode());

					try {
						Request request = requestBuilder.url(requestUrl).build();
						EventTracker.track(context, "g_api_start",
								"s_id", trackId,
								"api_url", container.getKey(),
								"api_sign", signString,
								"api_params", request.getBody()!=null?request.getBody().toString():null);

						// Three seconds becomes 3000 ms in createClient.
						HttpClient httpClient = createClient(3);
						HttpResponse response = httpClient.withRequest(request).execute();

						String content = null;
						if (response != null) {
							content = response.getText();
						}

						int code = -1;
						if (response != null) {
							code = response.getStatusCode();
						}
						Logger.d("hgsdk.HttpUtils", "doRequest response url:" + urlIp +",content:" + content);

						EventTracker.track(context, "g_api_end",
								"s_id", trackId,
								"api_url", urlIp,
								"api_resp_code", code,
								"api_resp_body", content);
						// An empty body leaves the task untouched, so the callback gets
						// onFailure(-1003, null) from the constructor defaults.
						if(!TextUtils.isEmpty(content)) {
							handleResponse(context, requestId, container.getKey(), task, response, callback);
							UrlConfig.setPreferredUrl(ips);
						}
					} catch (Exception e) {
						EventTracker.trackError(context, "g_api_error", e,
								"s_id", trackId,
								"api_url", urlIp);

						Logger.e("hgsdk.HttpUtils", "doRequest execute Exception:" + e);
						task.setError(-1006, e.getMessage());
					}
				} else {

					// No direct address was usable, so the last exception recorded by the
					// selector, if there is one, supplies the message.
					Throwable t = exeception[0];
					task.setError(-1006, t == null ? "network error!" : t.getMessage());
				}
			}
			// Every path reaches this post, so each doRequest call hands one task to the main
			// thread.
			CommonUtils.runOnMainThread(context, task);
		});

		return null;

	}

	/**
	 * Marks the task done. Success needs status 200 and a non-null body; the callback then
	 * supplies a model that parses the body. A parse failure is tracked with the request id and
	 * leaves the model null, which ResponseTask.run turns into error -1003 "Invalid". The raw body
	 * is stored as the task's message in every case.
	 */
	private <T extends JsonModel> void handleResponse(final Context context, final long requestId, final String u,
													   final ResponseTask<T> task, final HttpResponse response, final ModelCallback<T> callback) {
		boolean isSuccess = response.isSuccess();
		int errCode = response.getStatusCode();
		String content = response.getText();

		T model = null;
		if (isSuccess && null != content) {
			try {
				model = callback.getResponseResultObject();
				model.parseJson(content);
			} catch (Exception e) {
				Logger.e("hgsdk.HttpUtils", "doRequest parse failed. " + e);

				EventTracker.trackNamedError(context, "g_api_end", "parseJson", e,
						"api_reqId", requestId,
						"api_url", u,
						"api_resp_code", errCode,
						"api_resp_body", content);
				model = null;
			}
		}


		task.setResult(true,errCode, isSuccess, content, model);
	}

	static List<KeyCodePair> buildHostList(List<KeyCodePair> hosts, String url) {

		if (null == hosts) {
			return null;
		}

		try {
			if (!UiTextUtils.isEmpty(url)) {
				new URL(url);
			}
		} catch (MalformedURLException e) {
		}

		List<KeyCodePair> result = new ArrayList<KeyCodePair>(hosts.size());

		for (KeyCodePair pair : hosts) {
			String key = pair.getKey();
			String code = pair.getCode();
			if (UiTextUtils.isEmpty(key) || UiTextUtils.isEmpty(code)) {
				continue;
			}

			try {
				URL original = new URL(key);
				KeyCodePair keyCodePair = new KeyCodePair();
				keyCodePair.setCode(original.getHost());

				key = new URL("http", code, original.getPort(), original.getFile()).toString();
				keyCodePair.setKey(key);

				result.add(keyCodePair);
			} catch (MalformedURLException e) {
			}
		}

		return result;
	}

	/**
	 * Runs on the main thread and turns the outcome stored by setResult or setError into exactly
	 * one callback call.
	 */
	public static class ResponseTask<T extends JsonModel> implements Runnable {
        Context context;
        String url;
        long requestId;
        T result;
        ModelCallback<T> callback;
        boolean done;
        int resultCode;
        boolean success;
        String message;

        public ResponseTask(Context context, String url, long requestId, ModelCallback<T> callback) {
            this.context = context;
            this.url = url;
            this.requestId = requestId;
            this.callback = callback;
            this.done = false;
            // Default error reported when the task runs without setResult or setError having been
            // called.
            errorCode = -1003;
        }

        public ResponseTask<T> setResult(boolean done,int resultCode, boolean success, String message, T result) {
            this.done = done;
            this.resultCode = resultCode;
            this.success = success;
            this.message = message;
            this.result = result;
            return this;
        }


        @Override
        public void run() {
            // When done: success with a model goes to onSuccess; success without a model gives
            // -1003 "Invalid"; failure gives -1002 when offline or the HTTP status when online; a
            // null context gives -1003 "Miss". Every case except the first falls through to
            // onFailure below.
            if (this.done) {
                if (this.success) {
                    if (this.result != null) {
                        Logger.d("hgsdk.HttpUtils", "doRequest success");
                        callback.onSuccess(result, false);
                        return;
                    }
                    setError(-1003, "Invalid");
                } else {

                    Logger.d("hgsdk.HttpUtils","doRequest failed");

                    if (null != context) {

                        boolean connected = NetworkUtils.isConnected(context);
                        String networkErrMsg = null;
                        try {
                            ErrorCode2 err2 = ErrorCode2.NETWORK_ERROR;
                            networkErrMsg = err2.describeWithContext(context);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                        // Fallback text used when ErrorCode2 returns null or throws.
                        if (null == networkErrMsg) {
                            networkErrMsg = "connection error!";
                        }


                        if (!connected) {
                            // 网络不通
                            Logger.d("hgsdk.HttpUtils","doRequest failed...network not connected");
                            errorCode = -1002;
                            errorMessage = networkErrMsg;
                            setError(errorCode, errorMessage);
                        } else {
                            Logger.d("hgsdk.HttpUtils","doRequest failed code:" + resultCode);
                            // The HTTP status, for example 500, becomes the error code passed to
                            // onFailure.
                            setError(resultCode, networkErrMsg);
                        }
                    } else {
                        Logger.e("hgsdk.HttpUtils","doRequest failed...context is null error");
                        setError(-1003, "Miss");
                    }
                }
            }

            // Reached by every path except a success with a model, using the last values set by
            // setError or by the constructor.
            callback.onFailure(errorCode, errorMessage);
        }

        int errorCode;
        String errorMessage;

        public ResponseTask<T> setError(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            return this;
        }
    }

}
