/*
 * Builds, signs and sends JSON "Method" requests to a payment server and wraps the replies as
 * ApiResult objects. The API groups (PaymentApi, ReverseApi, EmvConfigApi, ReportApi) fill a
 * HashMap with a "Name", an "Args" JSONObject and optional byte[] images, then call the signed
 * send wrappers. The first signed call for a session asks ServerDispatcher for the server URL and
 * stores it on the session. executeJsonRequest runs the upload on a one-thread executor bounded by
 * the timeout, as a multipart body through MultipartRequest or as a url-encoded form through
 * postForm. HTTPS multipart connections use CertificatePinning's socket factory, and most failures
 * surface as null.
 */
package com.galvevik.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.galvevik.sdk.entities.ApiResult;
import com.galvevik.sdk.entities.EmptyJsonEntity;
import com.galvevik.sdk.entities.EmvConfigResponse;
import com.galvevik.sdk.entities.TransactionListResponse;
import com.galvevik.sdk.entities.TransactionResponse;
import com.galvevik.sdk.hardware.reader.ReaderListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import devices.ReaderInfo;

/** @noinspection ForLoopReplaceableByForEach, MismatchedReadAndWriteOfArray, unchecked, unused, TryFinallyCanBeTryWithResources */
abstract class ApiRequests {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
	/**
	 * Chooses the transport in executeJsonRequest: URLENCODED goes through sendUrlEncodedRequest
	 * and postForm, and any other value goes through MultipartRequest. It starts as MULTIPART, and
	 * this class only reads it.
	 */
	private static PaymentController.RequestType requestType = PaymentController.RequestType.MULTIPART;

	static PaymentController.RequestType getRequestType() {
		return requestType;
	}

	/**
	 * Splits a reply of the form {"Method":[{...},{...}]} into its per-method objects. Callers
	 * here always take position 0, the result of the single method they sent.
	 */
	static class ResponseParser {

		private HashMap methodIndex;
		private JSONArray methods;

		/**
		 * For {"Method":[{"Name":"Payment.Submit",...}]}, methodIndex maps "Payment.Submit" to 0,
		 * and a repeated name keeps the later index. A malformed reply is swallowed and leaves
		 * both fields null.
		 */
		protected ResponseParser(String response) {
			try {
				JSONObject json = new JSONObject(response);

				methods = json.getJSONArray("Method");
				methodIndex = new HashMap(methods.length());

				for (int i = 0; i < methods.length(); i++) {
					JSONObject jsonMethod = methods.getJSONObject(i);
					methodIndex.put(jsonMethod.getString("Name"), i);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Returns the method object at pos. It returns null when pos is out of range or the reply
		 * did not parse, because the null-field and index errors are caught here.
		 */
		public JSONObject getMethodResult(int pos) {
			JSONObject result = null;
			try {
				result = methods.getJSONObject(pos);
			} catch (Exception e) {}
			return result;
		}

		/**
		 * Unlike getMethodResult this has no guard, so it needs a reply that parsed.
		 */
		@Override
		public final String toString() {
			return methods.toString();
		}
	}

	/**
	 * SimpleDateFormat keeps mutable state, and requests run on executor threads, so
	 * fillClientInfo formats with this instance only while holding its lock.
	 */
	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * The package-visible static methods from here to sha256Hex only forward to the private
	 * implementations further down.
	 */
	static void addClientInfo(Context context, JSONObject out) throws PackageManager.NameNotFoundException, JSONException {
		ApiRequests.fillClientInfo(context, out);
	}

	static void addReaderInfo(JSONObject params, ReaderInfo readerInfo) throws JSONException {
		fillReaderInfo(params, readerInfo);
	}

	static String md5Hex(String value) {
		return ApiRequests.computeMd5(value);
	}

	/**
	 * Unsigned request with the default 30 000 ms timeout. ServerDispatcher uses it to reach the
	 * dispatch endpoints, where serverUrl is the full endpoint URL.
	 */
	static String sendRequest(Context context, String serverUrl, HashMap method) {
		return ApiRequests.sendRequestDefault(context, serverUrl, method);
	}

	/**
	 * Signed request with the default 30 000 ms timeout. The target URL comes from the session,
	 * not from an argument.
	 */
	static String sendSignedRequest(Context context, HashMap method, Session session) {
		return ApiRequests.sendSignedDefault(context, method, session);
	}

	static String sendSignedRequestWithTimeout(Context context, HashMap method, Session session, int timeout) {
		return ApiRequests.sendSignedWithTimeout(context, method, session, timeout);
	}

	/**
	 * Always uses the url-encoded form transport, whatever requestType says. Here referenceId
	 * carries the server URL.
	 */
	static String sendPackageRequest(Context context, String referenceId, ArrayList methods, Session session, int timeout) {
		return ApiRequests.sendUrlEncodedRequest(context, referenceId, methods, session, timeout);
	}

	static String sha256Hex(String value) {
		return ApiRequests.computeSha256(value);
	}

	/**
	 * Fills the "Params" object that accompanies every request with app, device, locale, time zone
	 * and optional location data. A new object is built for each request, so "datetime" is the
	 * send time formatted as yyyyMMddHHmmss.
	 */
	private static void fillClientInfo(Context context, JSONObject out) throws PackageManager.NameNotFoundException, JSONException {
		out.put("AppID", "com.galvevik.sdk");
		out.put("DeviceID", ResourceHelper.getResourceValue(context, "device_id"));
		out.put("DeviceType", ResourceHelper.getResourceValue(context, "DeviceType"));
		synchronized (ApiRequests.compactFormat) {
			out.put("datetime", ApiRequests.compactFormat.format(new Date()));
		}
		out.put("BuildNumber", "2.1.9-light");
		out.put("Lang", context.getResources().getConfiguration().locale.getLanguage());
		out.put("OS", "Android");
		out.put("OSVersion", Build.VERSION.RELEASE);
		out.put("PhoneManufacturer", Build.MANUFACTURER);
		out.put("PhoneModel", Build.MODEL);
		out.put("AppFramework", "java");
		// JSONObject.put replaces an existing key, so this value overwrites the locale language
		// stored a few lines earlier.
		out.put("Lang", ResourceHelper.getLanguage());
		if (PaymentController.getSessionId() != null) {
			// Uses the session id when one is set. Otherwise it sends the host app's package name
			// and versionName joined by a space, for example "pkg 1.4".
			out.put("ClientProductCode", PaymentController.getSessionId());
		} else {
			final String packageName = context.getPackageName();
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			out.put("ClientProductCode", info.packageName + " " + info.versionName);
		}
		// Converts the zone plus daylight offset from milliseconds to hours. For example, +19 800
		// 000 ms gives 5.5 and is sent as "5.5", while -18 000 000 ms gives -5.0. Java's % keeps
		// the sign of the dividend, so negative offsets stay negative.
		float hours = (Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET)) / (1000 * 60 * 60F) % 24;
		out.put("GMT", String.format(Locale.ENGLISH, "%.1f", hours));
		// Latitude and Longitude are added only when the tracker has a location, so the server
		// must accept their absence.
		LocationTracker.GeoLocation geoLocation = LocationTracker.getInstance().getLocation();
		if (geoLocation != null) {
			out.put("Latitude", geoLocation.getLatitude());
			out.put("Longitude", geoLocation.getLongitude());
		}
	}

	/**
	 * Copies the reader's three version strings and serial number into params. It does nothing
	 * when either argument is null.
	 */
	private static void fillReaderInfo(JSONObject params, ReaderInfo readerInfo) throws JSONException {
		if (params != null && readerInfo != null) {
			params.put("ReaderBV", readerInfo.getBv());
			params.put("ReaderFV", readerInfo.getFv());
			params.put("ReaderHV", readerInfo.getHv());
			params.put("ReaderSN", readerInfo.getSerialNumber());
		}
	}

	/**
	 * Joins the fields as key=value pairs separated by "&", encoding both sides as UTF-8. The
	 * order follows HashMap iteration, so it is not fixed. For example, Request={"a":1} becomes
	 * Request=%7B%22a%22%3A1%7D.
	 */
	private static String buildFormBody(HashMap fields) throws UnsupportedEncodingException {
		StringBuilder bodyBuilder = new StringBuilder();
		boolean isFirstKeyValuePair = true;
		// iterate over all the fields to put in the POST request
		for (String key : (Set<String>) fields.keySet()) {

			// check if it is the first key/value pair to put in the POST request to
			// avoid a leading & sign
			if (isFirstKeyValuePair) {
				// we know if there is no previous key/value pair that it is the first
				isFirstKeyValuePair = false;
			} else {
				// if we have at least 1 key/value pair, we can add the & sign
				bodyBuilder.append("&");
			}

			// we encode the parameter to avoid errors when white spaces or other
			// special characters are used for the value
			String encodedKey = URLEncoder.encode(key, "UTF-8");
			bodyBuilder.append(encodedKey);
			bodyBuilder.append("=");
			// Each value is cast to String, so every map value must be a non-null String; a null
			// or non-String value fails here.
			String value = URLEncoder.encode((String) fields.get(key), "UTF-8");
			bodyBuilder.append(value);
		}

		String body = bodyBuilder.toString();
		return body;
	}

	/**
	 * Returns the MD5 digest of the string's platform-default-charset bytes as 32 uppercase hex
	 * characters, or null if hashing throws. ServerDispatcher uses it to hash the uppercased login
	 * email.
	 */
	private static String computeMd5(String stringToEncrypt) {
		String md5Encrypted = null;
		try {
			MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.reset();
			md.update(stringToEncrypt.getBytes());
			byte[] digest = md.digest();
			{
				int len = digest.length;
				StringBuilder buf = new StringBuilder(len << 1);
				for (int i = 0; i < len; i++) {
					// Masking with 0xF0 before shifting stops a negative byte from sign-extending.
					// For example, byte -1 (0xFF) yields the digits 'f' and 'f', which become "FF"
					// after uppercasing.
					buf.append(Character.forDigit((digest[i] & 0xF0) >> 4, 16));
					buf.append(Character.forDigit(digest[i] & 0x0F, 16));
				}
				md5Encrypted = buf.toString().toUpperCase(Locale.ENGLISH);
			}
		} catch (Exception e) {
			if (PaymentController.debug)
				e.printStackTrace();
		}
		return md5Encrypted;
	}

	@SuppressWarnings("InfiniteLoopStatement")
	public static String postForm(String serverUrl, HashMap fields, int timeout) {
		String responseMessage = null;
		try {
			URL url = new URL(serverUrl);
			HttpURLConnection httpconn;
			if (serverUrl.startsWith("https"))
				httpconn = (HttpsURLConnection) url.openConnection();
			else
				httpconn = (HttpURLConnection) url.openConnection();

			if (httpconn != null) {
				// The read timeout is ten times the connect timeout. A timeout of 30 000 gives 30
				// s to connect and 300 s to read.
				try {
					// on commence par spécifier des paramètres
					// de temporisation
					httpconn.setReadTimeout(timeout * 10);
					httpconn.setConnectTimeout(timeout);
					// spécification de la méthode de requête
					httpconn.setRequestMethod("POST");
					httpconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					httpconn.setDoInput(true);
					// utilisation de la connexion pour l'écriture
					httpconn.setDoOutput(true);

					byte[] bodyBytes = buildFormBody(fields).getBytes(Charset.forName("UTF-8"));

					// The body is URL-encoded and therefore pure ASCII, so its UTF-8 byte count
					// equals its character count.
					httpconn.setRequestProperty("Content-Length", "" + bodyBytes.length);

					OutputStream outputStream = httpconn.getOutputStream();
					outputStream.write(bodyBytes);
					outputStream.flush();
					outputStream.close();

					// Writing the body sends the request, and getResponseCode then blocks until
					// the status line arrives or the read timeout expires.
					int errorcode = httpconn.getResponseCode();

					if (errorcode == HttpURLConnection.HTTP_OK) {
						// Reads one char at a time through the platform-default charset until end
						// of stream.
						BufferedReader in = new BufferedReader(new InputStreamReader(httpconn.getInputStream()));
						StringBuffer sb = new StringBuffer("");
						int res = -1;
						while (true) {
							res = in.read();
							if (res < 0) {
								break;
							}
							sb.append((char) res);
						}
						in.close();
						responseMessage = sb.toString();
					} else {
						// une erreur, on retourne l'entête
						responseMessage = "false : " + errorcode;
					}
				} catch (Exception e) {
					if (PaymentController.debug)
						e.printStackTrace();
				} finally {
					// Runs in finally so that the connection is released even when writing or
					// reading fails.
					httpconn.disconnect();
				}
			}
		} catch (Exception e) {
			if (PaymentController.debug)
				e.printStackTrace();
			Log.i("com.galvevik.sdk", e.toString());
		}
		return responseMessage;
	}

	/**
	 * @noinspection TryFinallyCanBeTryWithResources
	 */
	private static String sendRequestDefault(Context context, final String referenceId, final HashMap method) {
		// The unsigned path passes a null session, so executeJsonRequest adds no Login or
		// Signature fields.
		return sendRequestWithTimeout(context, referenceId, method, 30000);
	}

	private static String sendRequestWithTimeout(Context context, final String referenceId, final HashMap method, final int timeout) {
		final ArrayList methods = new ArrayList(1);
		methods.add(method);
		return executeJsonRequest(context, referenceId, methods, null, timeout);
	}

	private static String sendSignedDefault(Context context, final HashMap method, final Session session) {
		return sendSignedWithTimeout(context, method, session, 30000);
	}

	/**
	 * Resolves the session's server URL the first time it is needed. The primary token is passed
	 * to the dispatcher as the email and the expiry as the instance. The resulting URL is stored
	 * together with whether its host is pinned, so later calls skip dispatch. When dispatch finds
	 * no URL, nothing is sent and null is returned. The session is read unconditionally when the
	 * request is built, so callers must pass one.
	 */
	private static String sendSignedWithTimeout(Context context, final HashMap method, final Session session, final int timeout) {
		String referenceId = null;
		if (session != null && (session.getReferenceId() == null || session.getReferenceId().length() == 0)) {
			referenceId = ServerDispatcher.getServerUrl(context, session.getPrimaryToken(), session.getExpiry());
			session.setReferenceId(referenceId, CertificatePinning.isPinnedUrl(referenceId));
		}

		if (session != null && session.getReferenceId() == null)
			return null;

		final ArrayList methods = new ArrayList(1);
		methods.add(method);
		return executeJsonRequest(context, session.getReferenceId(), methods, session, timeout);
	}

	/**
	 * Runs the HTTP exchange as a Callable on a fresh single-thread pool and waits at most timeout
	 * ms for it. A timeout or any failure yields null. Both transports also apply their own socket
	 * timeouts, but this get() bounds the caller's total wait.
	 */
	private static String executeJsonRequest(Context context, final String referenceId, final ArrayList methods, final Session session, final int timeout) {
		String responseMessage = null;
		FutureTask futureTask = null;
		ExecutorService service = null;
		try {
			Callable executor = new Callable() {
				@Override
				public String call() throws PackageManager.NameNotFoundException, IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
					// The url-encoded path has no file parts, so byte[] values in the methods are
					// not sent on this branch.
					if (ApiRequests.getRequestType() == PaymentController.RequestType.URLENCODED) {
						return ApiRequests.sendPackageRequest(context, referenceId, methods, session, timeout);
					}
					// referenceId is the server URL here. The constructor only prepares the
					// connection; the socket opens when the first bytes are written.
					MultipartRequest multipartRequest = new MultipartRequest(referenceId, "UTF-8");
					multipartRequest.setTimeout(timeout);
					try {
						JSONObject request = new JSONObject();
						JSONArray jsonMethods = new JSONArray();
						if (methods != null) {
							for (HashMap methodFields : (ArrayList<HashMap>) methods) {
								JSONObject methodJson = new JSONObject();
								if (methodFields != null) {
									// Each non-null value is handled by type. A byte[] is streamed
									// at once as a file part named by its key, a JSONObject is
									// nested, and anything else is stored as its toString(). For
									// {"Name":..., "Args":{...}, "Photo":byte[]}, the method JSON
									// gets Name and Args, and "Photo" becomes a file part. File
									// parts therefore precede the buffered text fields in the
									// body.
									for (Map.Entry entry : (Set<Map.Entry>) methodFields.entrySet()) {
										Object value = entry.getValue();
										if (value != null) {
											if (value instanceof byte[]) {
												multipartRequest.addFileField((String) entry.getKey(), (byte[]) value);
											} else if (value instanceof JSONObject) {
												methodJson.put((String) entry.getKey(), (JSONObject) value);
											} else {
												methodJson.put((String) entry.getKey(), value.toString());
											}
										}
									}
								}
								jsonMethods.put(methodJson);
							}
						}

						JSONObject params = new JSONObject();
						// Params are built after the methods so that the same request timestamp
						// goes into the signed text.
						ApiRequests.addClientInfo(context, params);
						request.put("Method", jsonMethods);
						request.put("Params", params);
						String jsonRequest = request.toString();
						// The signature is the uppercase hex SHA-256 of the exact jsonRequest text
						// followed by the secondary token. The same string is sent as "Request",
						// so the server can recompute it over identical bytes. Sessions without
						// tokens send an unsigned request.
						if (session != null && session.hasTokens()) {
							multipartRequest.addField("Login", session.getPrimaryToken());
							String toEncrypt = jsonRequest + session.getSecondaryToken();
							multipartRequest.addField("Signature", ApiRequests.sha256Hex(toEncrypt));
						}
						multipartRequest.addField("Request", jsonRequest);
						// Writes the buffered text fields and the closing boundary, then returns
						// the body or "false : <code>".
						String response = multipartRequest.execute();
						return response;
					} finally {
						// Disconnects whether execute succeeded or threw.
						multipartRequest.disconnect();
					}
				}
			};
			// A new executor is created and shut down for each call, so there is no shared pool
			// between requests.
			futureTask = new FutureTask(executor);
			service = Executors.newFixedThreadPool(1);
			service.execute(futureTask);
			// A TimeoutException, an interruption or a failure inside call() all land in the catch
			// below and leave responseMessage null.
			responseMessage = (String) futureTask.get(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			if (PaymentController.debug)
				e.printStackTrace();
		} finally {
			// cancel(true) interrupts a worker still blocked on the network. shutdown() then lets
			// the pool's single thread end once the task finishes.
			if (futureTask != null && !futureTask.isDone())
				futureTask.cancel(true);
			if (service != null)
				service.shutdown();
		}
		return responseMessage;
	}

	/**
	 * Builds the same Method/Params JSON as the multipart path but skips byte[] values, then sends
	 * Login, Signature and Request as form fields through postForm. Any exception is logged and
	 * gives null.
	 */
	private static String sendUrlEncodedRequest(Context context, String referenceId, ArrayList methods, Session session, int timeout) {
		String responseMessage;
		try {
			Log.i("com.galvevik.sdk", "sendRequestPackage_URLEncoded");
			HttpPost postRequest = new HttpPost(referenceId);

			JSONObject request = new JSONObject();
			JSONArray jsonMethods = new JSONArray();
			if (methods != null) {
				for (HashMap methodFields : (ArrayList<HashMap>) methods) {
					JSONObject methodJson = new JSONObject();
					if (methodFields != null) {
						for (Map.Entry entry : (Set<Map.Entry>) methodFields.entrySet()) {

							Object value = entry.getValue();
							if (value != null) {
								// Binary values cannot go in a url-encoded form here, so image
								// bytes attached to a method are dropped on this path.
								if (!(value instanceof byte[])) {
									if (value instanceof JSONObject) {
										methodJson.put((String) entry.getKey(), (JSONObject) value);
									} else {
										methodJson.put((String) entry.getKey(), value.toString());
									}
								}
							}
						}
					}
					jsonMethods.put(methodJson);
				}
			}
			JSONObject params = new JSONObject();
			ApiRequests.fillClientInfo(context, params);
			request.put("Method", jsonMethods);
			request.put("Params", params);
			String jsonRequest = request.toString();
			HashMap<String, String> parameters = new HashMap<>();
			// Sends the same signature rule as the multipart path: SHA-256 over jsonRequest plus
			// the secondary token, with the primary token as Login.
			if (session != null && session.hasTokens()) {
				parameters.put("Login", session.getPrimaryToken());
				String toEncrypt = jsonRequest + session.getSecondaryToken();
				parameters.put("Signature", ApiRequests.computeSha256(toEncrypt));
			}
			parameters.put("Request", request.toString());
			// postForm applies timeout to connect and ten times it to read, and returns "false :
			// <code>" for non-200 replies.
			responseMessage = ApiRequests.postForm(referenceId, parameters, timeout);
		} catch (Exception e) {
			responseMessage = null;
			Log.i("com.galvevik.sdk", e.toString());
		}
		return responseMessage;
	}

	/**
	 * Returns the SHA-256 digest of the string's platform-default-charset bytes as 64 uppercase
	 * hex characters, or null if hashing throws. It uses the same nibble conversion as computeMd5.
	 */
	private static String computeSha256(String stringToEncrypt) {
		String sha256Encrypted = null;
		try {
			MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
			digest.reset();
			digest.update(stringToEncrypt.getBytes());
			byte[] sha256 = digest.digest();
			{
				int len = sha256.length;
				StringBuilder buf = new StringBuilder(len << 1);
				for (int i = 0; i < len; i++) {
					buf.append(Character.forDigit((sha256[i] & 0xF0) >> 4, 16));
					buf.append(Character.forDigit(sha256[i] & 0x0F, 16));
				}
				sha256Encrypted = buf.toString().toUpperCase(Locale.ENGLISH);
			}
		} catch (Exception e) {
			if (PaymentController.debug)
				e.printStackTrace();
		}
		return sha256Encrypted;
	}

	/**
	 * Holds host patterns and RSA moduli paired by index, and the TLS pieces that check server
	 * chains against them. MultipartRequest installs TlsSocketFactory on HTTPS connections, and
	 * sendSignedWithTimeout uses isPinnedUrl when it stores a session URL.
	 */
	private abstract static class CertificatePinning {

		/**
		 * hosts[j] pairs with moduli[j], so both arrays must keep the same length and order. A
		 * pattern may start with "*" as a wildcard.
		 */
		private static String[] hosts = new String[]{"*.pay-alpha.example", "*.pay-beta.example", "*.pay-gamma.example", "api.pay-delta.example"};
		private static String[] moduli = new String[]{"a715499955f1592a5ecb12319f157fa1dee3855734b4515607f3b2e15f49f7f046f40b7dd1f3b70c68a15af881b86178f7fdfde6556f3624e8844324875dbf62207ce0d2c7077b527ab5ae069de7fcc894840fccca42674f57900b1a6ff2664a239896a66b2790d1d401361fb5c2f7e4651af592c2ae1679f3e306f8fe6291ba73f1b27dc41d97747588f24a3cafbe9bbfd6a68a1ae314b65f1da753ac4800c406d11e3043ef77dd431cca1cb11bf4db016e305ae53f84306e59d7a4e7d9c65abe631d9c4712d3d8b39231d42c3aa8e926c1bafedef18512ce83e727bc319d9aaa8fefc5bc966c1f152cceab1ae09b79a047bea9654a5a36a06af00da1598e5d", "a8be967fde368834257dcf3ab3db294b1f776d252bd8470522c81cf5452b78f7603d2a5c01ea50a2cb1cd167814139679ace39d33b6ea18f1e80085012727becf9cb52b26ba99510899df510f6b3b36630c8e0344647a8e267a3b423f7cefa31653a515150d83c5c6e8c3ba670b9419eea832fcb9805dd0ea33edf7b157b857bc5778c0afc39fe9f0e310afe83c48cd66ac79bfc1e99f5698bd857163e40baf996e21e28e7b9267f918ea74a04f439b455c753988abff443089144746cac83a2efa7e3bc5e68cd4cc6e6299aece5a45995075d5b641513e91a2e50768318b01fc05988a651204d5fcde362e83c6f559a6ee4213daa0339038f3ca040c92e574d", "aa39d0303b2c5b63bcf9ebb0c9f7fc861ffa602a3155600b14323b097940e05f97ae6ef24c58d93b52fa98d7ffe5addf086fea0db9917a51906d315a3cf931f16496dc2f1d1cfcd1dfe4fad20fd1874b94eea67bfea862cb7c2740016daab932661ce75db326c8cdfd18f6545a93526724e4d66ecf42d6a42aa5f541776c914dbdb295ec4096583353575ee103f5e7637fbecb0ef0175356a93781bbc67ddc90134ef110535ee1306677f41edfd78f23c92deb12cad2b8005d993dcef753d0d009d5b99f58f719aefdc417a7cbfc258acc0d929e0653fe57e539bbe1c3a88aa205ecd3c18f62fe164b8513805221f1930b8cf0a531c68fb02d5cf3e045ea4deb", "8909dae1110eae3958a448d44ea12bc59dba897e83ce1d07729f263199d58c6a69cf564682101c6f4d09988c89278261fde91efd10b976089a531e6f06fcf2f687148582cd4d5d10d063db5545eda635fec29b1d38059c0df1ec419c3ffe73470aa30cc18be0674e09562b2e08ac1c9a5e68cadeb9000fdc736203518192deab6c2c2df8f85fa36baa1b44bff1f5323b4690cc0b63fce424f3f285c23a9b3ec7ee71e2bcad1134d4f8a5e381c34a6bbd31dc2d02c5636a9c231fcf615d22a5d69a6f678363852a3defe533ab7b8183b611815114248da89972167359b3547fcb3a510bf7aaf85de546057ebdbd82fa3b1254ede172b645011e167b9762cbbe43"};

		static String[] getHosts() {
			return hosts;
		}

		static String[] getModuli() {
			return moduli;
		}

		static boolean hostMatches(String expected, String actual) {
			return matchesPattern(expected, actual);
		}

		static boolean isPinnedUrl(String url) {
			return isPinnedHost(url);
		}

		/**
		 * Matches on exact equality, or treats "*" as ".*" in a regex. quoteReplacement escapes
		 * only backslash and dollar, so the dots stay regex wildcards. For example, "*.x.test"
		 * becomes ".*.x.test$", which matches "api.x.test".
		 */
		private static boolean matchesPattern(String expectedPattern, String input) {
			return expectedPattern.equals(input) || input.matches(Matcher.quoteReplacement(expectedPattern.replace("*", ".*")) + "$");
		}

		/**
		 * Extracts the host from the URL and reports whether any pinned pattern matches it. An
		 * empty or null URL is never pinned.
		 */
		private static boolean isPinnedHost(String url) {
			if (StringUtils.isNotEmpty(url)) {
				String host = Uri.parse(url).getHost();

				for (int i = 0; i < hosts.length; i++) {
					if (matchesPattern(hosts[i], host)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Produces TLS sockets whose trust decisions are made by a PinningTrustManager bound to
		 * one URL. Every socket it creates is restricted to TLSv1.2.
		 */
		private static final class TlsSocketFactory extends SSLSocketFactory {

			private SSLSocketFactory delegate;

			/**
			 * Passing null key managers and null randomness makes SSLContext use its defaults, so
			 * only the trust manager is custom.
			 */
			public TlsSocketFactory(String url) throws KeyManagementException, NoSuchAlgorithmException {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[]{new PinningTrustManager(url)}, null);
				delegate = context.getSocketFactory();
			}

			/**
			 * Sockets that are not SSLSockets are returned unchanged. Every createSocket overload
			 * below passes its result through here.
			 */
			private Socket enableTls12(Socket socket) {
				if (socket != null && (socket instanceof SSLSocket)) {
					((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
				}
				return socket;
			}

			@Override
			public String[] getDefaultCipherSuites() {
				return delegate.getDefaultCipherSuites();
			}

			@Override
			public String[] getSupportedCipherSuites() {
				return delegate.getSupportedCipherSuites();
			}

			@Override
			public Socket createSocket() throws IOException {
				return enableTls12(delegate.createSocket());
			}

			@Override
			public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
				return enableTls12(delegate.createSocket(s, host, port, autoClose));
			}

			@Override
			public Socket createSocket(String host, int port) throws IOException {
				return enableTls12(delegate.createSocket(host, port));
			}

			@Override
			public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
				return enableTls12(delegate.createSocket(host, port, localHost, localPort));
			}

			@Override
			public Socket createSocket(InetAddress host, int port) throws IOException {
				return enableTls12(delegate.createSocket(host, port));
			}

			@Override
			public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
				return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
			}

		}

		/**
		 * Decides trust for one connection URL. Pinned hosts need a certificate carrying the
		 * pinned key, while other hosts fall back to the platform's default trust store.
		 */
		private static class PinningTrustManager implements X509TrustManager {

			private final String url;

			public PinningTrustManager(String url) {
				this.url = url;
			}

			@Override
			public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
			}

			/**
			 * For a pinned URL it scans the chain for a certificate whose subject contains "CN="
			 * plus the pattern and whose key matches that pattern's modulus. The pattern must also
			 * match the URL's host. On success it checks that certificate's dates and the
			 * signatures from the leaf up to it. No match throws CertificateException. For other
			 * URLs it checks every certificate's dates and then defers to the system trust
			 * manager.
			 */
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (isPinnedUrl(url)) {
					String host = Uri.parse(url).getHost();
					boolean chainIsValid = false;
					for (int i = 0; i < chain.length; i++) {
						for (int j = 0; j < getHosts().length; j++) {
							// Public key toString() output differs between providers, so both
							// "modulus=" and "modulus: " forms are accepted. The CN test uses the
							// pattern literally, so a wildcard pattern must appear as a wildcard
							// CN.
							if ((chain[i].getSubjectX500Principal().getName().contains("CN=" + getHosts()[j])) && hostMatches(getHosts()[j], host)
									&& ((chain[i].getPublicKey().toString().contains("modulus=" + getModuli()[j])) || (chain[i].getPublicKey().toString().contains("modulus: " + getModuli()[j])))) {
								// checkValidity throws CertificateExpiredException or
								// CertificateNotYetValidException, and either one aborts the
								// handshake.
								chain[i].checkValidity(new Date());
								// The pinned certificate may sit anywhere in the chain, so every
								// certificate below it must be linked to it by signatures.
								verifyPathToPinned(chain, i);
								chainIsValid = true;
								break;
							}
						}
						if (chainIsValid) {
							break;
						}
					}
					// No certificate satisfied all three conditions (CN, host and modulus), so the
					// chain is rejected.
					if (!chainIsValid) {
						throw new CertificateException("Certificate validation failure");
					}
				} else {
					// Checking dates first makes an expired certificate fail before the system
					// trust manager is consulted.
					for (X509Certificate passedChain : chain) {
						passedChain.checkValidity(new Date());
					}
					// hosts without a pinned key must chain up to a trusted root
					systemTrustManager().checkServerTrusted(chain, authType);
				}
			}

			/**
			 * Checks that each certificate from index 0 up to, but not including, pinnedIndex is
			 * in date and signed by the key of the next one. With pinnedIndex 2, chain[0] is
			 * verified with chain[1]'s key and chain[1] with chain[2]'s. With pinnedIndex 0
			 * nothing runs, because the leaf itself carries the pin.
			 */
			private static void verifyPathToPinned(X509Certificate[] chain, int pinnedIndex) throws CertificateException {
				for (int k = 0; k < pinnedIndex; k++) {
					chain[k].checkValidity(new Date());
					try {
						chain[k].verify(chain[k + 1].getPublicKey());
					} catch (GeneralSecurityException e) {
						throw new CertificateException(e);
					}
				}
			}

			/**
			 * Builds a TrustManagerFactory for each call and returns its first X509TrustManager.
			 * It throws CertificateException if the factory fails or offers none.
			 */
			private static X509TrustManager systemTrustManager() throws CertificateException {
				try {
					TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					// A null KeyStore makes the factory use the platform's default CA
					// certificates.
					factory.init((KeyStore) null);
					for (TrustManager manager : factory.getTrustManagers()) {
						if (manager instanceof X509TrustManager) {
							return (X509TrustManager) manager;
						}
					}
				} catch (GeneralSecurityException e) {
					throw new CertificateException(e);
				}
				throw new CertificateException("No system trust manager");
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		}

	}

	/**
	 * Builds and sends a multipart/form-data POST. File parts are streamed the moment they are
	 * added, while text fields are buffered in fields and written by execute. The required order
	 * is constructor, setTimeout, any addFileField, any addField, execute, then disconnect. Once
	 * openStream has run, the connection has started.
	 */
	private static class MultipartRequest {

		/**
		 * The boundary alphabet has 64 characters: letters, digits, '-' and '_'.
		 */
		private static final char[] BOUNDARY_CHARS =
				"-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

		/**
		 * A boundary is chosen once per request and appears both in the Content-Type header and
		 * between the parts.
		 */
		private final String boundary;
		private HttpURLConnection connection;
		private String charset;
		private PrintWriter writer;
		private OutputStream outputStream;
		private StringBuilder fields;

		/**
		 * Opens the connection object and sets the headers before any output. On HTTPS it installs
		 * the pinning socket factory for requestURL, which must happen before the socket connects.
		 */
		public MultipartRequest(String requestURL, String charset) throws IOException, KeyManagementException, NoSuchAlgorithmException {
			this.charset = charset;
			this.boundary = generateBoundary();
			URL url = new URL(requestURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			if (connection instanceof HttpsURLConnection) {
				((HttpsURLConnection) connection).setSSLSocketFactory(new CertificatePinning.TlsSocketFactory(requestURL));
			}
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + this.boundary);
			fields = new StringBuilder();
		}

		/**
		 * Asking for the output stream starts the connection. Headers, the socket factory and the
		 * timeouts must therefore be set before the first call.
		 */
		private void openStream() throws IOException {
			// The stream is opened only once. The writer autoflushes only on println, so text
			// appended later needs an explicit flush before raw bytes are written.
			if (writer == null) {
				outputStream = connection.getOutputStream();
				writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
			}
		}

		/**
		 * Produces a boundary of 30 to 40 random characters, because nextInt(11) returns 0 to 10.
		 */
		private static String generateBoundary() {
			StringBuilder buffer = new StringBuilder();
			Random rand = new Random();
			int count = rand.nextInt(11) + 30; // a random size from 30 to 40
			for (int i = 0; i < count; i++) {
				buffer.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
			}
			return buffer.toString();
		}

		/**
		 * Only appends to the buffer. For example, name "Login" with value "abc" adds "--B", a
		 * CRLF, Content-Disposition: form-data; name="Login", a CRLF, an empty line, then "abc"
		 * and a CRLF, where B is the boundary.
		 */
		public void addField(String name, String value) {
			fields.append("--").append(boundary).append("\r\n");
			fields.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append("\r\n");
			fields.append("\r\n");
			fields.append(value).append("\r\n");
		}

		/**
		 * Writes the part headers through the writer, flushes them, then writes the raw bytes
		 * directly to the underlying stream. This keeps the bytes from being mixed into the
		 * writer's buffered text. The filename is the field name, and a CRLF closes the part.
		 */
		public void addFileField(String name, byte[] bytes) throws IOException {
			openStream();
			writer.append("--").append(boundary).append("\r\n");
			writer.append("Content-Disposition: form-data; name=\"").append(name)
					.append("\"; filename=\"").append(name).append("\"").append("\r\n");
			String binaryType = "application/octet-stream";
			writer.append("Content-Type: ").append(binaryType).append("\r\n");
			writer.append("\r\n");
			writer.flush();

			InputStream inputStream = new ByteArrayInputStream(bytes);
			byte[] buffer = new byte[4096];
			int bytesRead;
			// Copies in 4096-byte chunks; a 10 000-byte image goes out as 4096, 4096 and 1808
			// bytes.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
			inputStream.close();

			writer.append("\r\n");
			writer.flush();
		}

		/**
		 * Clears the field after disconnecting, so a second call does nothing.
		 */
		public void disconnect() {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		/**
		 * If no file part was added, this call opens the stream and starts the connection. It
		 * appends the closing delimiter, "--" boundary "--", writes all buffered fields, then
		 * closes the writer so the request body ends before the status is read.
		 */
		public String execute() throws IOException {
			openStream();
			fields.append("--").append(boundary).append("--").append("\r\n");
			writer.append(fields.toString());
			writer.flush();
			writer.close();

			String responseMessage;
			// A non-200 status gives "false : <code>" instead of an exception, so callers receive
			// a string that is not JSON.
			int errorCode = connection.getResponseCode();
			if (errorCode == HttpURLConnection.HTTP_OK) {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuffer sb = new StringBuffer("");
				int res;
				while (true) {
					res = in.read();
					if (res < 0) {
						break;
					}
					sb.append((char) res);
				}
				in.close();
				responseMessage = sb.toString();
			} else {
				// une erreur, on retourne l'entête
				responseMessage = "false : " + errorCode;
			}
			return responseMessage;
		}

		/**
		 * Uses the same value for connect and read timeouts and returns this for chaining. It must
		 * run before openStream starts the connection.
		 */
		public MultipartRequest setTimeout(int timeout) {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			return this;
		}

	}

	private abstract static class ServerDispatcher {

		static String getServerUrl(Context context, String email, String guid) {
			return fetchServerUrl(context, email, guid);
		}

		/**
		 * Asks the dispatch endpoints, in order, which server to use with an unsigned
		 * Dispatch.GetServer call, and stops at the first usable reply. A reply is usable when it
		 * is a success, or when it has error code 126 and a non-null "Hosts" array. The first
		 * host's "URL" is returned. Any failure for one endpoint, such as a null reply, a parse
		 * error or an empty Hosts array, moves on to the next endpoint. If all endpoints fail, the
		 * result is null.
		 */
		private static String fetchServerUrl(Context context, String email, String guid) {
			String serverUrl = null;
			try {
				HashMap method = new HashMap();
				method.put("Name", "Dispatch.GetServer");
				JSONObject args = new JSONObject();
				String emailHash = !StringUtils.isNotEmpty(email) ? "0" : ApiRequests.md5Hex(email.toUpperCase(Locale.ENGLISH));  // Do not generate hash if email is empty
				args.put("EmailHash", emailHash);
				args.put("ComponentType", "API_ROBOT");
				if (guid != null)
					args.put("Instance", guid);
				method.put("Args", args);
				// getEndpoints() is read again on each pass; the loop relies on it returning the
				// same array every time.
				for (int i = 0; i < DispatchEndpoints.getEndpoints().length; i++) {
					String response = ApiRequests.sendRequest(context, DispatchEndpoints.getEndpoints()[i], method);
					try {
						ApiResult apiResult = new ApiResult(new ResponseParser(response).getMethodResult(0));
						if (apiResult.isSuccess() || (apiResult.getErrorCode() == 126 && apiResult.getJson().has("Hosts") && !apiResult.getJson().isNull("Hosts"))) {
							// getJSONArray or getJSONObject(0) throws when Hosts is missing or
							// empty, and the inner catch then moves on to the next endpoint.
							JSONObject firstHost = apiResult.getJson().getJSONArray("Hosts").getJSONObject(0);
							serverUrl = firstHost.getString("URL");
							break;
						}
					} catch (Exception e) {
						if (PaymentController.debug)
							e.printStackTrace();
					}
				}

			} catch (Exception e) {
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return serverUrl;
		}

	}

	abstract static class PaymentResponse extends TransactionResponse {

		public abstract EmptyJsonEntity getTransaction2();

		protected PaymentResponse() throws JSONException {
			super(null);
		}

	}

	/**
	 * Transaction result of an EMV confirmation, with access to its critical-error flag.
	 */
	static class EmvResponse extends TransactionResponse {

		public EmvResponse(JSONObject jsonObject) throws JSONException {
			super(jsonObject);
		}

		/**
		 * Returns a three-state flag: true or false when the key holds a boolean value, and null
		 * when the key is absent, JSON null, or not convertible.
		 */
		public Boolean getEmvCriticalError() {
			Boolean value = null;
			try {
				if (getJson().has("EMVResultCriticalError") && !getJson().isNull("EMVResultCriticalError")) {
					value = getJson().getBoolean("EMVResultCriticalError");
				}
			} catch (Exception e) {
			}
			return value;
		}
	}

	abstract static class SummaryResponse extends ApiResult {

		public abstract double getTotal();

		public abstract ArrayList getItems();

		protected SummaryResponse() throws JSONException {
			super(null);
		}

	}

	abstract static class TimedAmount {

		public abstract double getAmount();

		public abstract Date getDate();

	}

	abstract static class PaymentApi {

		/**
		 * Sends one Payment.Submit request and returns its first method result, or null on any
		 * failure. TransactionID defaults to a new uppercase UUID. Product image fields refer to
		 * compressed JPEG bytes stored in the method map under fresh GUID keys, and
		 * executeJsonRequest sends those bytes as file parts named by the same GUIDs.
		 */
		public static TransactionResponse submitPayment(
				Context context,
				Session session,
				String transactionID,
				String currencyId,
				String description,
				BigDecimal amount,
				BigDecimal amountCashGot,
				String readerType,
				String readerData,
				ReaderInfo readerInfo,
				Integer linkedCardId,
				PaymentController.PaymentInputType inputType,
				boolean allowSwipeOverChip,
				String photoPath,
				String productCode,
				Map imageCodes,
				Map imagePaths,
				boolean singleStepAuthMode,
				JSONObject auxData,
				String acquirerCode,
				String receiptEmail,
				String receiptPhone,
				String extId,
				String extTranData,
				boolean forceSignature,
				boolean skipFiscalization,
				String fiscalRouteProfileCode
		) {
			try {
				HashMap method = new HashMap();
				method.put("Name", "Payment.Submit");
				JSONObject args = new JSONObject();
				JSONObject params = new JSONObject();
				args.put("Args", params);
				args.put("CurrencyID", currencyId);
				// An uppercase random UUID looks like "3F2504E0-4F89-11D3-9A0C-0305E82C3301" and
				// serves as the client-side transaction id when the caller supplies none.
				args.put("TransactionID", transactionID == null ? UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH) : transactionID);
				args.put("ServiceID", "CARDPORT-PRO.ACCEPT-PAYMENT");
				args.put("Description", description);
				args.put("Amount", amount);
				args.put("ReceiptEmail", receiptEmail);
				args.put("ReceiptPhone", receiptPhone);
				// AllowSwipeOverChip is sent only for swiped cards when allowed.
				// SingleStepAuthMode below is sent only for chip or NFC input when requested, so
				// it is always 1 when present.
				if (inputType == PaymentController.PaymentInputType.SWIPE && allowSwipeOverChip) {
					args.put("AllowSwipeOverChip", 1);
				}
				if ((inputType == PaymentController.PaymentInputType.CHIP || inputType == PaymentController.PaymentInputType.NFC) && singleStepAuthMode) {
					args.put("SingleStepAuthMode", singleStepAuthMode ? 1 : 0);
				}
				if (inputType == PaymentController.PaymentInputType.CASH) {
					args.put("AmountCashGot", amountCashGot);
				}
				if (readerType != null) {
					args.put("ReaderType", readerType);
				}
				if (readerData != null) {
					args.put("ReaderData", readerData);
				}
				if (readerInfo != null) {
					ApiRequests.addReaderInfo(args, readerInfo);
				}
				if (linkedCardId != null) {
					args.put("LinkedCardID", linkedCardId);
				}
				// inputType is dereferenced here, so a null input type makes the outer catch
				// return null for the whole payment.
				args.put("InputType", inputType.getValue());
				if (auxData != null) {
					try {
						args.put("AuxData", auxData);
					} catch (JSONException e) {
						if (PaymentController.debug)
							e.printStackTrace();
						args.put("AuxDataFailed", auxData);
					}
				}
				if (extId != null)
					args.put("ExtID", extId);
				if (extTranData != null)
					args.put("ExtTranData", extTranData);
				if (acquirerCode != null) {
					args.put("AcquirerCode", acquirerCode);
				}
				// Products are sent only when productCode is set. Text values become TextVal
				// fields, and image paths become ImageBytesGuid fields whose bytes travel as
				// separate parts.
				if (productCode != null) {
					JSONArray products = new JSONArray();
					JSONObject product = new JSONObject();
					product.put("ProductCode", productCode);
					if (imageCodes != null || imagePaths != null) {
						JSONArray fields = new JSONArray();
						if (imageCodes != null) {
							for (Map.Entry entry : (Set<Map.Entry>) imageCodes.entrySet()) {
								// Image codes with an empty string value are left out of Fields.
								if (entry != null && ((String) entry.getValue()).length() > 0) {
									JSONObject field = new JSONObject();
									field.put("FieldCode", entry.getKey());
									field.put("TextVal", entry.getValue());
									fields.put(field);
								}
							}
						}

						if (imagePaths != null) {
							for (Map.Entry entry : (Set<Map.Entry>) imagePaths.entrySet()) {
								if (entry != null && entry.getValue() != null) {
									JSONObject field = new JSONObject();
									String guid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
									field.put("FieldCode", entry.getKey());
									field.put("ImageBytesGuid", guid);
									// The GUID links this field to its file part. The bytes go
									// into the method map rather than into args because
									// executeJsonRequest turns byte[] map values into file parts.
									method.put(guid, ImageEncoder.compressImage((String) entry.getValue()));
									fields.put(field);
								}
							}
						}

						product.put("Fields", fields);
					}
					products.put(product);
					args.put("Products", products);
				}
				if (forceSignature) {
					args.put("ForceSignatureRequirement", 0);
				}
				if (skipFiscalization) {
					args.put("SkipFiscalization", 1);
				}
				if (fiscalRouteProfileCode != null) {
					args.put("FiscalRouteProfileCode", fiscalRouteProfileCode);
				}
				method.put("Args", args);

				// The photo is attached as a file part named "Photo" when photoPath is given.
				if (photoPath != null) {
					method.put("Photo", ImageEncoder.compressImage(photoPath));
				}
				// All three branches evaluate to 30 000 ms, so every input type uses the same
				// timeout.
				int timeout = inputType == PaymentController.PaymentInputType.CASH
						? 30000
						: inputType == PaymentController.PaymentInputType.CREDIT
							? 30000 : 30000;
				String response = ApiRequests.sendSignedRequestWithTimeout(context, method, session, timeout);
				// A null reply, meaning a timeout, a transport failure or no server URL, returns
				// null without parsing.
				if (response != null) {
					try {
						return new TransactionResponse(new ApiRequests.ResponseParser(response).getMethodResult(0));
					} catch (Exception e) {
						if (PaymentController.debug)
							e.printStackTrace();
					}
				}
			} catch (Exception e) {
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return null;
		}

		/**
		 * Resubmits a transaction found by its RRN. It sends the same fields that submitReSubmit
		 * builds.
		 */
		public static TransactionResponse reSubmitByRrn(Context context, Session session, String rrn, String productCode, Map imageCodes, Map imagePaths, JSONObject auxData, String photoPath, String receiptEmail, String receiptPhone, String extId, String extTranData, boolean forceSignature, boolean skipFiscalization, String fiscalRouteProfileCode) {
			return submitReSubmit(context, session, APIClient.Consts.Payment.ReSubmit.BY.RRN, rrn, productCode, imageCodes, imagePaths, auxData, photoPath, receiptEmail, receiptPhone, extId, extTranData, forceSignature, skipFiscalization, fiscalRouteProfileCode);
		}

		/**
		 * Sends Payment.EMVConfirm with the reader's result code, or the literal text "null" when
		 * result is null. It returns an EmvResponse for the first method result, or null on
		 * failure.
		 */
		public static EmvResponse confirmEmv(Context context, Session session,
											 String transactionId, ReaderListener.TransactionResult result, String batchData) {
			EmvResponse resultJson = null;
			try {
				HashMap method = new HashMap();
				method.put("Name", "Payment.EMVConfirm");
				JSONObject args = new JSONObject();
				args.put("TransactionID", transactionId);
				if (batchData != null) {
					args.put("batchData", batchData);
				}
				args.put("EMVResultCode", result == null ? "null" : result.getValue());
				method.put("Args", args);
				String response = ApiRequests.sendSignedRequest(context, method, session);
				if (response != null) {
					ResponseParser rp = new ResponseParser(response);
					resultJson = new EmvResponse(rp.getMethodResult(0));
				}
			} catch (Exception e) {
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return resultJson;
		}

		/**
		 * Builds Payment.ReSubmit with product, image, aux and receipt fields following the same
		 * rules as submitPayment, and uses a fixed 30 000 ms timeout. The by value selects whether
		 * byValue is sent as "RRN" or as "TransactionID".
		 */
		private static TransactionResponse submitReSubmit(Context context, Session session, APIClient.Consts.Payment.ReSubmit.BY by, String byValue, String productCode, Map imageCodes, Map imagePaths, JSONObject auxData, String photoPath, String receiptEmail, String receiptPhone, String extId, String extTranData, boolean forceSignature, boolean skipFiscalization, String fiscalRouteProfileCode) {
			TransactionResponse resultJson = null;
			try {
				HashMap method = new HashMap();
				method.put("Name", "Payment.ReSubmit");

				JSONObject args = new JSONObject();
				args.put("Args", new JSONObject());
				// A null by makes the switch throw, so the catch returns null.
				switch (by) {
					case RRN:
						args.put("RRN", byValue);
						break;
					case TRAN_ID:
						args.put("TransactionID", byValue);
						break;
				}
				args.put("ReceiptEmail", receiptEmail);
				args.put("ReceiptPhone", receiptPhone);
				if (auxData != null) {
					try {
						args.put("AuxData", auxData);
					} catch (JSONException e) {
						if (PaymentController.debug)
							e.printStackTrace();
						args.put("AuxDataFailed", auxData);
					}

				}
				if (extId != null)
					args.put("ExtID", extId);
				if (extTranData != null)
					args.put("ExtTranData", extTranData);
				if (productCode != null) {
					JSONArray products = new JSONArray();
					JSONObject product = new JSONObject();
					product.put("ProductCode", productCode);
					if (imageCodes != null || imagePaths != null) {
						JSONArray fields = new JSONArray();
						if (imageCodes != null) {
							for (Map.Entry entry : (Set<Map.Entry>) imageCodes.entrySet()) {
								if (entry != null && ((String) entry.getValue()).length() > 0) {
									JSONObject field = new JSONObject();
									field.put("FieldCode", entry.getKey());
									field.put("TextVal", entry.getValue());
									fields.put(field);
								}
							}
						}

						if (imagePaths != null) {
							for (Map.Entry entry : (Set<Map.Entry>) imagePaths.entrySet()) {
								if (entry != null && entry.getValue() != null) {
									JSONObject field = new JSONObject();
									String guid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
									field.put("FieldCode", entry.getKey());
									field.put("ImageBytesGuid", guid);
									method.put(guid, ImageEncoder.compressImage((String) entry.getValue()));
									fields.put(field);
								}
							}
						}

						product.put("Fields", fields);
					}
					products.put(product);
					args.put("Products", products);
				}
				if (forceSignature) {
					args.put("ForceSignatureRequirement", 0);
				}
				if (skipFiscalization) {
					args.put("SkipFiscalization", 1);
				}
				if (fiscalRouteProfileCode != null) {
					args.put("FiscalRouteProfileCode", fiscalRouteProfileCode);
				}
				method.put("Args", args);

				if (photoPath != null) {
					method.put("Photo", ImageEncoder.compressImage(photoPath));
				}
				String response = ApiRequests.sendSignedRequestWithTimeout(context, method, session, 30000);
				if (response != null) {
					ResponseParser rp = new ResponseParser(response);
					resultJson = new TransactionResponse(rp.getMethodResult(0));
				}
			} catch (Exception e) {
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return resultJson;
		}

	}

	abstract static class ReverseApi {

		/**
		 * Sends Reverse.Submit for an existing transaction and returns its first method result, or
		 * null on failure. Amount is sent only for a partial reverse, while PartialReverse itself
		 * is always sent.
		 */
		public static TransactionResponse submitReverse(
				Context context,
				Session session,
				String transactionId,
				String readerType,
				String readerData,
				ReaderInfo readerInfo,
				boolean allowSwipeOverChip,
				PaymentController.PaymentInputType inputType,
				String mode,
				boolean isPartialReverse,
				BigDecimal amount,
				JSONObject auxData,
				String receiptEmail,
				String receiptPhone,
				String extId,
				String extTranData,
				boolean forceSignature,
				boolean skipFiscalization,
				String fiscalRouteProfileCode
		) {
			TransactionResponse resultJson = null;
			try {
				HashMap method = new HashMap();
				method.put("Name", "Reverse.Submit");
				JSONObject args = new JSONObject();
				args.put("TransactionID", transactionId);
				// JSONObject.put with a null value removes the key, so a null inputType leaves
				// InputType out of the request.
				args.put("InputType", inputType == null ? null : inputType.getValue());
				args.put("ReceiptEmail", receiptEmail);
				args.put("ReceiptPhone", receiptPhone);
				if (readerType != null) {
					args.put("ReaderType", readerType);
				}
				if (readerData != null) {
					args.put("ReaderData", readerData);
				}
				if (readerInfo != null) {
					ApiRequests.addReaderInfo(args, readerInfo);
				}
				args.put("Mode", mode);
				if (inputType == PaymentController.PaymentInputType.SWIPE && allowSwipeOverChip) {
					args.put("AllowSwipeOverChip", allowSwipeOverChip ? 1 : 0);
				}
				// Unlike submitPayment, chip and NFC reversals always request single-step mode,
				// without a caller flag.
				if (inputType == PaymentController.PaymentInputType.CHIP || inputType == PaymentController.PaymentInputType.NFC) {
					args.put("SingleStepAuthMode", 1);
				}

				args.put("PartialReverse", isPartialReverse);
				if (isPartialReverse) {
					args.put("Amount", amount);
				}
				if (auxData != null) {
					try {
						args.put("AuxData", auxData);
					} catch (JSONException e) {
						if (PaymentController.debug)
							e.printStackTrace();
						args.put("AuxDataFailed", auxData);
					}

				}
				if (extId != null)
					args.put("ExtID", extId);
				if (extTranData != null)
					args.put("ExtTranData", extTranData);
				if (forceSignature) {
					args.put("ForceSignatureRequirement", 0);
				}
				if (skipFiscalization) {
					args.put("SkipFiscalization", 1);
				}
				if (fiscalRouteProfileCode != null) {
					args.put("FiscalRouteProfileCode", fiscalRouteProfileCode);
				}
				method.put("Args", args);
				// Every branch evaluates to 30 000 ms.
				int timeout = inputType == PaymentController.PaymentInputType.CASH || inputType == PaymentController.PaymentInputType.PREPAID
						? 30000
						: inputType == PaymentController.PaymentInputType.CREDIT
							? 30000 : 30000;
				String response = ApiRequests.sendSignedRequestWithTimeout(context, method, session, timeout);
				// Unlike the payment calls, the reply is not checked for null before parsing; any
				// resulting exception is caught below.
				resultJson = new TransactionResponse(new ApiRequests.ResponseParser(response).getMethodResult(0));
			} catch (Exception e) {
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return resultJson;
		}

		/**
		 * Cancels or returns a card-not-present transaction through submitReverse, with no reader
		 * data. It uses "ReturnCNP" when mode equals the RETURN action's value ignoring case, and
		 * "CancelCNP" otherwise, including when mode is null.
		 */
		public static TransactionResponse submitCancelReturn(
				Context context,
				Session session,
				String transactionId,
				String mode,
				boolean isPartialReverse,
				BigDecimal amount,
				JSONObject auxData,
				String receiptEmail,
				String receiptPhone,
				String extId,
				String extTranData,
				boolean forceSignature,
				boolean skipFiscalization,
				String fiscalRouteProfileCode
		) {
			return submitReverse(
					context, session, transactionId, null, null,
					null, false, null,
					PaymentController.ReverseAction.RETURN.getValue().equalsIgnoreCase(mode) ? "ReturnCNP" : "CancelCNP",
					isPartialReverse, amount, auxData, receiptEmail, receiptPhone,
					extId, extTranData, forceSignature, skipFiscalization, fiscalRouteProfileCode
			);
		}

		/**
		 * Reverses a card operation that has no known transaction id, marked with OrphanReverse =
		 * 1. action is dereferenced for Mode, so a null action returns null. Amount is always
		 * sent.
		 */
		public static TransactionResponse submitOrphanReverse(
				Context context,
				Session session,
				String readerType,
				String readerData,
				ReaderInfo readerInfo,
				boolean allowSwipeOverChip,
				PaymentController.PaymentInputType inputType,
				PaymentController.ReverseAction action,
				BigDecimal amount,
				String acquirerCode,
				JSONObject auxData,
				String receiptEmail,
				String receiptPhone,
				String extId,
				String extTranData,
				boolean forceSignature,
				boolean skipFiscalization,
				String fiscalRouteProfileCode
		) {
			TransactionResponse resultJson = null;
			try {
				HashMap method = new HashMap();
				method.put("Name", "Reverse.Submit");
				JSONObject args = new JSONObject();

				args.put("OrphanReverse", 1);
				args.put("ServiceID", "CARDPORT-PRO.ACCEPT-PAYMENT");
				if (inputType != null)
					args.put("InputType", inputType.getValue());
				if (acquirerCode != null) {
					args.put("AcquirerCode", acquirerCode);
				}
				if (readerType != null) {
					args.put("ReaderType", readerType);
				}
				if (readerData != null) {
					args.put("ReaderData", readerData);
				}
				if (readerInfo != null) {
					ApiRequests.addReaderInfo(args, readerInfo);
				}
				args.put("Mode", action.getValue());
				if (inputType == PaymentController.PaymentInputType.SWIPE && allowSwipeOverChip) {
					args.put("AllowSwipeOverChip", allowSwipeOverChip ? 1 : 0);
				}
				if (inputType == PaymentController.PaymentInputType.CHIP || inputType == PaymentController.PaymentInputType.NFC) {
					args.put("SingleStepAuthMode", 1);
				}
				args.put("Amount", amount);
				if (auxData != null) {
					try {
						args.put("AuxData", auxData);
					} catch (JSONException e) {
						if (PaymentController.debug)
							e.printStackTrace();
						args.put("AuxDataFailed", auxData);
					}
				}
				args.put("ReceiptEmail", receiptEmail);
				args.put("ReceiptPhone", receiptPhone);
				if (extId != null)
					args.put("ExtID", extId);
				if (extTranData != null)
					args.put("ExtTranData", extTranData);
				if (forceSignature) {
					args.put("ForceSignatureRequirement", 0);
				}
				if (skipFiscalization) {
					args.put("SkipFiscalization", 1);
				}
				if (fiscalRouteProfileCode != null) {
					args.put("FiscalRouteProfileCode", fiscalRouteProfileCode);
				}
				method.put("Args", args);
				int timeout = inputType == PaymentController.PaymentInputType.CASH || inputType == PaymentController.PaymentInputType.PREPAID
						? 30000
						: inputType == PaymentController.PaymentInputType.CREDIT
						? 30000 : 30000;
				String response = ApiRequests.sendSignedRequestWithTimeout(context, method, session, timeout);
				resultJson = new TransactionResponse(new ApiRequests.ResponseParser(response).getMethodResult(0));
			} catch (Exception e) {
				resultJson = null;
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return resultJson;
		}

	}

	abstract static class EmvConfigApi {

		/**
		 * Asks whether the EMV configuration for the reader is up to date. readerInfo is
		 * dereferenced, so a null value makes the call return null through the catch.
		 */
		public static EmvConfigResponse checkUpdate(Context context, Session session, String readerType, ReaderInfo readerInfo, boolean forceUpdate) {
			EmvConfigResponse resultJson = null;
			try {
				HashMap method = new HashMap();
				method.put("Name", "EMVConfig.CheckUpdate");
				JSONObject args = new JSONObject();
				args.put("ReaderType", readerType);
				args.put("ReaderSN", readerInfo.getSerialNumber());
				args.put("ReaderFV", readerInfo.getFv());
				args.put("ForceUpdate", forceUpdate);
				method.put("Args", args);
				String response = ApiRequests.sendSignedRequest(context, method, session);
				ResponseParser rp = new ResponseParser(response);
				resultJson = new EmvConfigResponse(rp.getMethodResult(0));
			} catch (Exception e) {
				resultJson = null;
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return resultJson;
		}

		/**
		 * Reports the outcome of a configuration download: Code is 1 on success and 0 otherwise,
		 * and Message is included only when given.
		 */
		public static ApiResult confirmDownload(Context context, Session session, String readerType, String readerSN, boolean isSuccess, String errorMessage) {
			ApiResult resultJson = null;
			try {
				HashMap method = new HashMap();
				method.put("Name", "EMVConfig.ConfirmDownload");
				JSONObject args = new JSONObject();
				args.put("ReaderType", readerType);
				args.put("ReaderSN", readerSN);
				JSONObject resultArgs = new JSONObject();
				// A nested Result object carries the outcome, rather than flat keys in args.
				resultArgs.put("Code", isSuccess ? 1 : 0);
				if (errorMessage != null) {
					resultArgs.put("Message", errorMessage);
				}
				args.put("Result", resultArgs);
				method.put("Args", args);
				String response = ApiRequests.sendSignedRequest(context, method, session);
				ResponseParser rp = new ResponseParser(response);
				resultJson = new ApiResult(rp.getMethodResult(0));
			} catch (Exception e) {
				resultJson = null;
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return resultJson;
		}

	}

	abstract static class ReportApi {

		/**
		 * Looks up history by transaction id with Report.History, and returns null when there is
		 * no reply or parsing fails.
		 */
		public static TransactionListResponse getHistoryById(Context context, Session session, String id) {
			TransactionListResponse resultJson = null;
			try {
				HashMap method = new HashMap();
				method.put("Name", "Report.History");
				JSONObject args = new JSONObject();
				args.put("ID", id);
				method.put("Args", args);
				String response = ApiRequests.sendSignedRequest(context, method, session);
				if (response != null) {
					ResponseParser rp = new ResponseParser(response);
					resultJson = new TransactionListResponse(rp.getMethodResult(0));
				}
			} catch (Exception e) {
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return resultJson;
		}

		/**
		 * Same Report.History call, keyed by RRN instead of ID.
		 */
		public static TransactionListResponse getHistoryByRrn(Context context, Session session, String rrn) {
			TransactionListResponse resultJson = null;
			try {
				HashMap method = new HashMap();
				method.put("Name", "Report.History");
				JSONObject args = new JSONObject();
				args.put("RRN", rrn);
				method.put("Args", args);
				String response = ApiRequests.sendSignedRequest(context, method, session);
				if (response != null) {
					ResponseParser rp = new ResponseParser(response);
					resultJson = new TransactionListResponse(rp.getMethodResult(0));
				}
			} catch (Exception e) {
				if (PaymentController.debug)
					e.printStackTrace();
			}
			return resultJson;
		}

	}

	private abstract static class ImageEncoder {
		/**
		 * Turns an image file into JPEG bytes at quality 60, after downsampling, EXIF rotation and
		 * fitting within 1280 by 1024 (or 1024 by 1280 for portrait images). It returns null for a
		 * null path, an image that cannot be decoded, or a stream error.
		 */
		static byte[] compressImage(String path) {
			if (path != null) {
				try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
					Bitmap bitmap = null;
					try {
						// The two bounds are passed as maxWidth 1280 and maxHeight 1024. Both
						// helpers swap them for portrait images.
						bitmap = decodeScaledBitmap(path, 1280, 1024);
						if (bitmap == null)
							return null;
						bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
						return stream.toByteArray();
					} finally {
						// The bitmap is recycled after compressing because its bytes have already
						// been copied into the stream.
						if (bitmap != null)
							bitmap.recycle();
					}

				} catch (IOException e) {
					// falls through and returns null
				}
			}
			return null;
		}


		/**
		 * Chooses the decode sample factor from the shorter side. A landscape image compares its
		 * height with maxHeight, and a portrait image compares its width with maxHeight. For
		 * example, 4000x3000 with bounds 1280x1024 gives round(3000/1024) = 3, and an 800x600
		 * image keeps 1. BitmapFactory rounds the factor down to a power of two, so 3 decodes as
		 * 2. A result of 0 is treated as 1.
		 */
		static int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			// Landscape images compare their width with maxWidth and their height with maxHeight.
			if (width > height) {
				if (height > maxHeight || width > maxWidth) {

					// Ratio of the shorter side to the requested height
					final int heightRatio = Math.round((float) height / (float) maxHeight);

					inSampleSize = heightRatio;
				}
			} else {
				// Portrait images swap the bounds, so a 3000x4000 image compares 3000 with 1024
				// and gets round(2.93) = 3.
				if (width > maxHeight || height > maxWidth) {

					// Ratio of the shorter side to the requested height
					final int widthRatio = Math.round((float) width / (float) maxHeight);

					inSampleSize = widthRatio;

				}
			}

			return inSampleSize;
		}


		/**
		 * Decodes in two passes: first only the dimensions, to choose a sample factor, then the
		 * pixels at that reduced size. This keeps a large photo from being fully decoded into
		 * memory.
		 */
		static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {

			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth
			// and outHeight.
			BitmapFactory.decodeFile(path, options);

			// Decode bitmap with inSampleSize set
			final BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
			// A fresh Options object is used so that the bounds-only flag does not carry over into
			// the real decode.
			sampledOptions.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
			return BitmapFactory.decodeFile(path, sampledOptions);
		}

		/**
		 * Decodes a reduced bitmap, rotates it upright from its EXIF orientation, and scales it
		 * down when either side exceeds maxHeight. Any exception is swallowed and whatever bitmap
		 * exists at that moment is returned, which may be null or still unrotated.
		 */
		static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight) {
			Bitmap bmp = null;
			try {
				// decode a downsampled bitmap
				bmp = decodeSampledBitmap(path, maxWidth, maxHeight);

				// Only the three rotation tags are mapped to degrees; every other orientation
				// value, including mirrored ones, becomes 0.
				int rotation = 0;
				ExifInterface exif = new ExifInterface(path);
				// get image's rotation data
				rotation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL
				);
				// convert to degrees of rotation
				switch (rotation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotation = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotation = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotation = 270;
						break;
					default:
						rotation = 0;
				}

				// bmp is null when decoding failed, and this line then throws into the silent
				// catch, giving null.
				int width = bmp.getWidth();
				int height = bmp.getHeight();
				// Rotating by 90 or 270 degrees swaps the dimensions, so width and height are read
				// again afterwards.
				if (rotation != 0) {
					// create matrix for rotate bitmap
					final Matrix matrix = new Matrix();
					// pre rotate matrix
					matrix.preRotate(rotation);
					// rotate bitmap
					bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, false);
					// copy bitmap - immutable changed to mutable
					bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
					width = bmp.getWidth();
					height = bmp.getHeight();
				}

				// The scale factor is the larger of the two side ratios, with the bounds swapped
				// for portrait images. For example, 2000x1500 gives max(2000/1280, 1500/1024) =
				// 1.5625 and scales to 1280x960, while 1500x2000 gives 960x1280.
				if (width > maxHeight || height > maxHeight) {
					boolean isWidePhoto = width > height;
					double scaleRatio = Math.max(1.0 * width / (isWidePhoto ? maxWidth : maxHeight), 1.0 * height / (isWidePhoto ? maxHeight : maxWidth));
					Bitmap scaledBmp = ImageEncoder.scaleBitmap(bmp, (int) Math.round(1.0 * width / scaleRatio), (int) Math.round(1.0 * height / scaleRatio), true);
					bmp.recycle();
					bmp = scaledBmp;
				}

			} catch (Exception e) {
			}
			return bmp;
		}

		/**
		 * Resizes the bitmap and recycles the source when a new bitmap was created. It returns an
		 * immutable RGB_565 copy, which has no alpha and uses half the memory of ARGB_8888.
		 */
		static Bitmap scaleBitmap(Bitmap bmp, int newWidth, int newHeight, boolean filter) {
			Bitmap result = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, filter);
			// createScaledBitmap can return the same object when the size is unchanged, so
			// recycling it then would destroy the result.
			if (result != bmp)
				bmp.recycle();
			// return an immutable RGB_565 copy
			return result.copy(Bitmap.Config.RGB_565, false);
		}
	}

}
