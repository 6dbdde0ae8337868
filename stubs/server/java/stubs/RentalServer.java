/*
 * Stand-in for the rental service, the geocoder and the image host that the app talks to, for its
 * tests and runs on this machine (shared API.md, "The stand-in in stubs/"). One https server
 * (port stub.tls.port) answers the service calls, the captcha images and the geocoder; one plain
 * http server (port stub.http.port) is the proxy the app's image downloads go through. Catalogue,
 * kiosks, stock, places, prices and the seeded account come from the data files in
 * stubs/server/data (on the test class path under /stubs/); everything else is kept in memory.
 * Login, accounts, cards and reservations are a plain stand-in, no more than the app needs.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class RentalServer {

	private static final String JSON = "application/json; charset=utf-8";
	private static final String PRODUCTION = "www.rental-service.example";
	private static final String QA = "qa.rental-service.example";
	private static final String GEOCODER = "maps.googleapis.com";
	private static final String IMAGES = "images.example";
	private static final double NEARBY_MILES = 10;

	private static RentalServer instance;

	static {
		// before anything in this JVM makes a TLS client (even one that finds no server)
		try {
			Tls.trust();
		} catch (IOException e) {
			throw new IllegalStateException("no certificate for the stand-in server", e);
		}
	}

	private final SecureRandom random = new SecureRandom();
	private final Service service;
	private final ImageHost imageHost;

	private List<JSONObject> titles;
	private long lastModified;
	private Map<Integer, JSONObject> kiosks;
	private Map<Integer, Map<Integer, Integer>> stock;
	private JSONArray places;
	private JSONObject pricing;
	private Map<String, Account> accounts;
	private List<String> keys;
	private Map<String, String> sessions;
	private Map<String, Cart> carts;
	private Map<String, String> captchas;
	private String secret;
	private int nextCardId;
	private List<String> log;
	private Map<String, String> answers;

	private RentalServer() throws IOException {
		service = new Service(Integer.getInteger("stub.tls.port", 18443));
		imageHost = new ImageHost(Integer.getInteger("stub.http.port", 18080));
		reset();
	}

	/**
	 * Starts both servers with the state of the data files, unless they run already.
	 */
	public static synchronized RentalServer start() {
		if (instance == null) {
			System.setProperty("java.awt.headless", "true");
			try {
				RentalServer server = new RentalServer();
				server.service.makeSecure(Tls.serverSocketFactory(), null);
				server.service.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
				try {
					server.imageHost.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
				} catch (IOException e) {
					server.service.stop();
					throw e;
				}
				instance = server;
			} catch (IOException e) {
				throw new IllegalStateException("stand-in server did not start", e);
			}
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.service.stop();
			instance.imageHost.stop();
			instance = null;
		}
	}

	/**
	 * Back to the data files: catalogue, stock, accounts; no keys, sessions, carts, captchas or log.
	 */
	public synchronized void reset() {
		try {
			titles = new ArrayList<JSONObject>();
			JSONArray array = new JSONArray(read("titles.json"));
			for (int i = 0; i < array.length(); i++) {
				titles.add(array.getJSONObject(i));
			}
			lastModified = Instant.now().getEpochSecond() * 1000;

			kiosks = new LinkedHashMap<Integer, JSONObject>();
			stock = new HashMap<Integer, Map<Integer, Integer>>();
			array = new JSONArray(read("kiosks.json"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject kiosk = array.getJSONObject(i);
				Map<Integer, Integer> inventory = new LinkedHashMap<Integer, Integer>();
				JSONObject inv = kiosk.getJSONObject("Inv");
				for (Iterator<String> ids = inv.keys(); ids.hasNext();) {
					String id = ids.next();
					inventory.put(Integer.valueOf(id), inv.getInt(id));
				}
				kiosks.put(kiosk.getInt("ID"), kiosk);
				stock.put(kiosk.getInt("ID"), inventory);
			}

			places = new JSONArray(read("places.json"));
			pricing = new JSONObject(read("pricing.json"));

			accounts = new HashMap<String, Account>();
			nextCardId = 1;
			array = new JSONArray(read("accounts.json"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject data = array.getJSONObject(i);
				Account account = new Account(data.getString("Email"), data.getString("Password"));
				account.credits = data.getInt("Credits");
				JSONArray cards = data.getJSONArray("Cards");
				for (int j = 0; j < cards.length(); j++) {
					JSONObject c = cards.getJSONObject(j);
					Card card = new Card();
					card.id = c.getLong("ID");
					card.number = c.getString("Number");
					card.type = cardType(card.number);
					card.cvv = c.getString("CVV");
					card.name = c.getString("Name");
					card.alias = c.getString("Alias");
					card.zip = c.getString("Zip");
					card.expMonth = c.getString("ExpMonth");
					card.expYear = String.format("%02d", (LocalDate.now().getYear() + c.getInt("ExpYearsAhead")) % 100);
					card.preferred = c.getBoolean("IsPreferred");
					card.store = true;
					account.cards.add(card);
					nextCardId = (int) Math.max(nextCardId, card.id + 1);
				}
				accounts.put(account.email.toLowerCase(Locale.US), account);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("bad stand-in data file", e);
		}
		keys = new ArrayList<String>();
		sessions = new HashMap<String, String>();
		carts = new HashMap<String, Cart>();
		captchas = new HashMap<String, String>();
		secret = token();
		log = new ArrayList<String>();
		answers = new HashMap<String, String>();
	}

	/**
	 * The next call (e.g. "GET /api/Cards") to the service gets this text as its JSON answer.
	 */
	public synchronized void answer(String call, String json) {
		answers.put(call, json);
	}

	/**
	 * Adds a title given as in titles.json (DaysAgo instead of Release, none for an empty Release); a
	 * title with the same ID is replaced. The catalogue's ETag and Last-Modified change.
	 */
	public synchronized void addTitle(String titleJson) {
		try {
			JSONObject title = new JSONObject(titleJson);
			for (int i = 0; i < titles.size(); i++) {
				if (titles.get(i).getInt("ID") == title.getInt("ID")) {
					titles.remove(i);
					break;
				}
			}
			titles.add(title);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		lastModified = Math.max(Instant.now().getEpochSecond() * 1000, lastModified + 1000);
	}

	/**
	 * The password the last reset gave this account, or null.
	 */
	public synchronized String temporaryPassword(String email) {
		Account account = accounts.get(email.toLowerCase(Locale.US));
		return account == null ? null : account.temporaryPassword;
	}

	/**
	 * The code drawn in the captcha that Hc names, or null.
	 */
	public synchronized String captchaCode(String hc) {
		return captchas.get(hc);
	}

	public synchronized int stock(int kioskId, int titleId) {
		Map<Integer, Integer> inventory = stock.get(kioskId);
		Integer qty = inventory == null ? null : inventory.get(titleId);
		return qty == null ? 0 : qty;
	}

	/**
	 * One line per request, oldest first: method, host (no port), path and query, e.g.
	 * "GET www.rental-service.example /api/Titles".
	 */
	public synchronized List<String> requests() {
		return new ArrayList<String>(log);
	}

	private static String read(String file) {
		try {
			InputStream in = RentalServer.class.getResourceAsStream("/stubs/" + file);
			if (in == null) {
				throw new IllegalStateException("no /stubs/" + file + " on the class path");
			}
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			return text;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String token() {
		byte[] bytes = new byte[12];
		random.nextBytes(bytes);
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02x", b));
		}
		return text.toString();
	}

	private static String sha256(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String host(NanoHTTPD.IHTTPSession session) {
		String host = session.getHeaders().get("host");
		if (host == null) {
			return "";
		}
		int colon = host.indexOf(':');
		return (colon < 0 ? host : host.substring(0, colon)).toLowerCase(Locale.US);
	}

	private void log(String method, String host, String path, String query) {
		log.add(method + " " + host + " " + path + (query == null ? "" : "?" + query));
	}

	private static NanoHTTPD.Response json(Object answer) {
		return NanoHTTPD.newFixedLengthResponse(Status.OK, JSON, answer.toString());
	}

	private static NanoHTTPD.Response status(Status status, String text) {
		return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, text);
	}

	private static NanoHTTPD.Response png(byte[] bytes) {
		return NanoHTTPD.newFixedLengthResponse(Status.OK, "image/png", new ByteArrayInputStream(bytes), bytes.length);
	}

	private static JSONObject d(Object value) throws JSONException {
		return new JSONObject().put("d", value);
	}

	// ---- the https server: service, captcha images, geocoder

	private synchronized NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) throws Exception {
		String host = host(session);
		String method = session.getMethod().name();
		String path = session.getUri();
		Map<String, String> parms = session.getParms();
		log(method, host, path, session.getQueryParameterString());

		// Geocoder requests are answered here without checking for a key parameter, unlike the
		// Google Geocoding API, which requires an API key. Only GET on the JSON endpoint is
		// served; any other method or path on this host gets a plain 404.
		if (host.equals(GEOCODER)) {
			if (method.equals("GET") && path.equals("/maps/api/geocode/json")) {
				return geocode(parms.get("address"));
			}
			return status(Status.NOT_FOUND, "not found");
		}
		if (!host.equals(PRODUCTION) && !host.equals(QA)) {
			return status(Status.NOT_FOUND, "unknown host");
		}

		if (method.equals("GET") && path.startsWith("/Account/Captcha/") && path.endsWith(".png")) {
			String code = captchas.get(path.substring("/Account/Captcha/".length(), path.length() - 4));
			return code == null ? status(Status.NOT_FOUND, "no such captcha") : png(Images.captcha(code));
		}

		boolean needsKey = path.equals("/api/Kiosks/Nearby") || path.equals("/api/Kiosks/Inventory")
				|| path.equals("/api/Account/Captcha");
		if ((needsKey || parms.containsKey("key")) && !keys.contains(parms.get("key"))) {
			return status(Status.FORBIDDEN, "unknown key");
		}

		JSONObject body = new JSONObject();
		if (method.equals("POST")) {
			Map<String, String> files = new HashMap<String, String>();
			session.parseBody(files);
			String data = files.get("postData");
			if (data != null && data.trim().length() > 0) {
				body = new JSONObject(data);
			}
		}
		if (answers.containsKey(method + " " + path)) {
			return json(answers.remove(method + " " + path));
		}
		String sessionToken = session.getCookies().read(".Redbox");
		Account account = sessionToken == null ? null : accounts.get(sessions.get(sessionToken));

		String call = method + " " + path;
		if (call.equals("POST /api/Init")) {
			String key = token();
			keys.add(key);
			return json(d(new JSONObject().put("Key", key)));
		}
		if (call.equals("GET /api/Titles")) {
			return titles(session.getHeaders());
		}
		if (method.equals("GET") && path.startsWith("/api/Titles/")) {
			return titleDetail(path.substring("/api/Titles/".length()));
		}
		if (call.equals("GET /api/Kiosks/Nearby")) {
			try {
				return nearby(Double.parseDouble(parms.get("lat")), Double.parseDouble(parms.get("lng")));
			} catch (RuntimeException e) {
				return status(Status.BAD_REQUEST, "lat and lng wanted");
			}
		}
		if (call.equals("GET /api/Kiosks/Inventory")) {
			JSONArray answer = new JSONArray();
			String ids = parms.get("ids") == null ? "" : parms.get("ids");
			for (String id : ids.split(",")) {
				try {
					if (kiosks.containsKey(Integer.valueOf(id.trim()))) {
						answer.put(state(Integer.parseInt(id.trim())));
					}
				} catch (NumberFormatException e) {
					// not a kiosk id
				}
			}
			return json(d(answer));
		}
		if (call.equals("POST /api/Account/Login")) {
			return login(body);
		}
		if (call.equals("POST /api/Account/ResetPassword")) {
			Account known = accounts.get(body.optString("email").trim().toLowerCase(Locale.US));
			if (known != null) {
				known.temporaryPassword = "T" + token().substring(0, 7).toUpperCase(Locale.US);
				System.out.println("[rental stand-in] temporary password for " + known.email + ": "
						+ known.temporaryPassword);
			}
			return json(d(new JSONObject().put("success", known != null)));
		}
		if (call.equals("GET /api/Account/Captcha")) {
			return json(d(newCaptcha()));
		}
		if (call.equals("POST /api/Account/Create")) {
			return create(body);
		}

		// the calls below need a session
		if (account == null) {
			return status(Status.UNAUTHORIZED, "no session");
		}
		if (call.equals("POST /api/Account/ChangePassword")) {
			String password = body.optString("password");
			boolean valid = password.length() >= 6 && password.length() <= 12;
			if (valid) {
				account.password = password;
				account.temporaryPassword = null;
			}
			return json(d(new JSONObject().put("success", valid)));
		}
		if (call.equals("GET /api/Cards")) {
			JSONArray answer = new JSONArray();
			for (Card card : account.cards) {
				answer.put(card.toJson());
			}
			return json(d(answer));
		}
		if (call.equals("POST /api/Cards")) {
			return saveCard(account, body);
		}
		if (call.equals("POST /api/Cart/AddItem")) {
			int titleId = body.optInt("titleId", -1);
			int kioskId = body.optInt("kioskId", -1);
			if (title(titleId) == null || !kiosks.containsKey(kioskId)) {
				return json(d(2));
			}
			if (stock(kioskId, titleId) <= 0) {
				return json(d(1));
			}
			carts.put(sessionToken, new Cart(titleId, kioskId));
			return json(d(0));
		}
		if (call.equals("POST /api/Cart/Refresh")) {
			Cart cart = carts.get(sessionToken);
			if (cart == null) {
				return status(Status.BAD_REQUEST, "the cart is empty");
			}
			cart.applyCredit = body.optBoolean("applyCredit") && account.credits > 0;
			return json(d(new JSONObject().put("cart", cart(cart, account))));
		}
		if (call.equals("POST /api/Cart/Reserve")) {
			return reserve(sessionToken, account, body.optJSONObject("card"));
		}
		return status(Status.NOT_FOUND, "not found");
	}

	private NanoHTTPD.Response geocode(String address) throws JSONException {
		String text = address == null ? "" : address.trim();
		for (int i = 0; i < places.length(); i++) {
			JSONObject place = places.getJSONObject(i);
			if (place.getString("Name").equalsIgnoreCase(text) || place.getString("Zip").equals(text)) {
				JSONObject location = new JSONObject().put("lat", place.getDouble("Lat")).put("lng", place.getDouble("Lng"));
				JSONObject result = new JSONObject().put("geometry", new JSONObject().put("location", location));
				return json(new JSONObject().put("status", "OK").put("results", new JSONArray().put(result)));
			}
		}
		return json(new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray()));
	}

	private JSONObject title(int id) throws JSONException {
		for (JSONObject title : titles) {
			if (title.getInt("ID") == id) {
				return title;
			}
		}
		return null;
	}

	/**
	 * The whole list, with ETag and Last-Modified; 304 when the client's copy is current.
	 */
	private NanoHTTPD.Response titles(Map<String, String> headers) throws JSONException {
		JSONArray list = new JSONArray();
		List<JSONObject> newestFirst = new ArrayList<JSONObject>(titles);
		newestFirst.sort((a, b) -> a.optInt("DaysAgo") - b.optInt("DaysAgo"));
		for (JSONObject title : newestFirst) {
			list.put(new JSONObject()
					.put("Cst", title.getString("Cst"))
					.put("ID", title.getInt("ID"))
					.put("Name", title.getString("Name"))
					.put("SortName", title.getString("SortName"))
					.put("Img", title.getString("Img"))
					.put("Release", !title.has("DaysAgo") ? "" : LocalDate.now().minusDays(title.getInt("DaysAgo")).format(DateTimeFormatter.BASIC_ISO_DATE))
					.put("GenreIDs", title.getJSONArray("GenreIDs"))
					.put("FormatID", title.getInt("FormatID"))
					.put("ProductType", title.getString("ProductType"))
					.put("Def", title.getString("Def"))
					.put("Limited", title.getString("Limited")));
		}
		byte[] bytes = list.toString().getBytes(StandardCharsets.UTF_8);
		String etag = "\"" + sha256(list.toString()).substring(0, 16) + "\"";
		String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(
				Instant.ofEpochMilli(lastModified), ZoneOffset.UTC));

		boolean current;
		String ifNoneMatch = headers.get("if-none-match");
		String ifModifiedSince = headers.get("if-modified-since");
		if (ifNoneMatch != null && ifNoneMatch.trim().length() > 0) {
			current = ifNoneMatch.trim().equals(etag);
		} else if (ifModifiedSince != null && ifModifiedSince.trim().length() > 0) {
			try {
				long since = ZonedDateTime.parse(ifModifiedSince.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
						.toInstant().toEpochMilli();
				current = lastModified <= since;
			} catch (RuntimeException e) {
				current = false;
			}
		} else {
			current = false;
		}

		NanoHTTPD.Response response;
		if (current) {
			// No body and no Content-Length: the app takes "Content-Length: 0" for an empty answer.
			response = new NanoHTTPD.Response(Status.NOT_MODIFIED, null, null, 0) {
				@Override
				protected long sendContentLengthHeaderIfNotAlreadyPresent(PrintWriter writer, long size) {
					return 0;
				}
			};
		} else {
			response = NanoHTTPD.newFixedLengthResponse(Status.OK, JSON, new ByteArrayInputStream(bytes), bytes.length);
		}
		response.addHeader("ETag", etag);
		response.addHeader("Last-Modified", modified);
		return response;
	}

	private NanoHTTPD.Response titleDetail(String id) throws JSONException {
		JSONObject title;
		try {
			title = title(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			title = null;
		}
		if (title == null) {
			return status(Status.NOT_FOUND, "no such title");
		}
		return json(d(new JSONObject()
				.put("ID", title.getInt("ID"))
				.put("Name", title.getString("Name"))
				.put("FormatID", title.getInt("FormatID"))
				.put("Img", title.getString("Img"))
				.put("Genre", title.getString("Genre"))
				.put("Actors", title.getString("Actors"))
				.put("Desc", title.getString("Desc"))
				.put("RunningTime", title.getString("RunningTime"))
				.put("Rating", title.getString("Rating"))));
	}

	/**
	 * Great-circle distance in miles.
	 */
	private static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private NanoHTTPD.Response nearby(double lat, double lng) throws JSONException {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject kiosk : kiosks.values()) {
			double distance = miles(lat, lng, kiosk.getDouble("Lat"), kiosk.getDouble("Lng"));
			if (distance <= NEARBY_MILES) {
				JSONObject profile = new JSONObject();
				for (String field : new String[] { "ID", "Vdr", "Lat", "Lng", "Addr", "St", "City", "Drv", "Ind", "Zip" }) {
					profile.put(field, kiosk.get(field));
				}
				profile.put("Dist", Math.round(distance * 10) / 10.0);
				profile.put("Name", kiosk.get("Name"));
				profile.put("miles", distance);
				found.add(profile);
			}
		}
		found.sort((a, b) -> Double.compare(a.optDouble("miles"), b.optDouble("miles")));
		JSONArray profiles = new JSONArray();
		JSONArray states = new JSONArray();
		for (JSONObject profile : found) {
			profile.remove("miles");
			profiles.put(profile);
			states.put(state(profile.getInt("ID")));
		}
		return json(d(new JSONObject().put("profiles", profiles).put("states", states)));
	}

	private JSONObject state(int kioskId) throws JSONException {
		JSONArray inv = new JSONArray();
		for (Map.Entry<Integer, Integer> entry : stock.get(kioskId).entrySet()) {
			inv.put(new JSONObject().put("ID", entry.getKey()).put("Qty", entry.getValue()));
		}
		return new JSONObject().put("KioskID", kioskId).put("Inv", inv);
	}

	// ---- accounts

	private String startSession(Account account) {
		String token = token();
		sessions.put(token, account.email.toLowerCase(Locale.US));
		return token;
	}

	private static NanoHTTPD.Response withCookie(NanoHTTPD.Response response, String token) {
		response.addHeader("Set-Cookie", ".Redbox=" + token + "; Path=/");
		return response;
	}

	private NanoHTTPD.Response login(JSONObject body) throws JSONException {
		Account account = accounts.get(body.optString("email").trim().toLowerCase(Locale.US));
		String password = body.optString("password");
		boolean temporary = account != null && password.equals(account.temporaryPassword);
		if (account == null || (!temporary && !password.equals(account.password))) {
			return json(d(new JSONObject().put("success", false).put("mustChange", false)));
		}
		return withCookie(json(d(new JSONObject().put("success", true).put("mustChange", temporary))),
				startSession(account));
	}

	private JSONObject newCaptcha() throws JSONException {
		String hc = token();
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			code.append(random.nextInt(10));
		}
		captchas.put(hc, code.toString());
		return new JSONObject().put("Hc", hc).put("Hcd", captchaHash(hc, code.toString()))
				.put("Img", "Captcha/" + hc + ".png");
	}

	private String captchaHash(String hc, String code) {
		return sha256(secret + "|" + hc + "|" + code.trim());
	}

	private NanoHTTPD.Response create(JSONObject body) throws JSONException {
		String email = body.optString("email").trim();
		String password = body.optString("password");
		String message = null;
		if (!captchaHash(body.optString("Hc"), body.optString("captcha")).equals(body.optString("Hcd"))) {
			message = "The characters you entered did not match the picture. Please try again.";
		} else if (accounts.containsKey(email.toLowerCase(Locale.US))) {
			message = "An account already exists for this email address.";
		}
		if (message != null) {
			return json(d(new JSONObject().put("success", false).put("message", message).put("captcha", newCaptcha())));
		}
		Account account = new Account(email, password);
		accounts.put(email.toLowerCase(Locale.US), account);
		return withCookie(json(d(new JSONObject().put("success", true))), startSession(account));
	}

	// ---- cards

	/**
	 * Visa, MasterCard, American Express or Discover from the number's first digits; null for
	 * another.
	 */
	private static String cardType(String number) {
		if (number.startsWith("4")) {
			return "Visa";
		}
		if (number.matches("5[1-5].*")) {
			return "MasterCard";
		}
		if (number.startsWith("34") || number.startsWith("37")) {
			return "AmericanExpress";
		}
		if (number.startsWith("6011")) {
			return "Discover";
		}
		return null;
	}

	private static boolean luhn(String number) {
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	private NanoHTTPD.Response cardRefused(String message) throws JSONException {
		return json(d(new JSONObject().put("success", false).put("message", message).put("card", new JSONObject())));
	}

	/**
	 * ID -1 adds a card; another ID changes that card of the account. A number that is not the
	 * stored masked one is checked as a new number.
	 */
	private NanoHTTPD.Response saveCard(Account account, JSONObject body) throws JSONException {
		long id = body.optLong("ID", -1);
		Card card = null;
		if (id != -1) {
			for (Card stored : account.cards) {
				if (stored.id == id) {
					card = stored;
				}
			}
			if (card == null) {
				return cardRefused("The card could not be found.");
			}
		}
		String number = body.optString("CardNumber").replaceAll("[ -]", "");
		boolean newNumber = card == null || !number.equals(card.masked());
		if (newNumber) {
			if (!number.matches("[0-9]{13,19}") || cardType(number) == null) {
				return cardRefused("We accept Visa, MasterCard, American Express and Discover cards.");
			}
			if (!luhn(number)) {
				return cardRefused("The card number is not valid.");
			}
		}
		YearMonth expiry;
		try {
			expiry = YearMonth.of(2000 + Integer.parseInt(body.optString("ExpYear").trim()),
					Integer.parseInt(body.optString("ExpMonth").trim()));
		} catch (RuntimeException e) {
			return cardRefused("The expiration date is not valid.");
		}
		if (expiry.isBefore(YearMonth.now())) {
			return cardRefused("The card has expired.");
		}
		if (card == null) {
			card = new Card();
			card.id = nextCardId++;
			account.cards.add(card);
		}
		if (newNumber) {
			card.number = number;
			card.type = cardType(number);
			card.cvv = null;
		}
		card.name = body.optString("Name");
		card.alias = body.optString("Alias");
		card.zip = body.optString("Zip");
		card.expMonth = String.format("%02d", expiry.getMonthValue());
		card.expYear = String.format("%02d", expiry.getYear() % 100);
		card.store = body.optBoolean("StoreCard", true);
		card.preferred = body.optBoolean("IsPreferred");
		if (card.preferred) {
			for (Card other : account.cards) {
				other.preferred = other == card;
			}
		}
		return json(d(new JSONObject().put("success", true).put("message", "").put("card", card.toJson())));
	}

	// ---- cart

	private JSONObject cart(Cart cart, Account account) throws JSONException {
		JSONObject title = title(cart.titleId);
		JSONObject kiosk = kiosks.get(cart.kioskId);
		BigDecimal subtotal = cart.applyCredit ? BigDecimal.ZERO
				: new BigDecimal(pricing.getJSONObject("NightlyByFormat").getString(String.valueOf(title.getInt("FormatID"))));
		BigDecimal rate = new BigDecimal(pricing.getJSONObject("TaxByState").optString(kiosk.getString("St"), "0"));
		BigDecimal tax = subtotal.multiply(rate).setScale(2, RoundingMode.HALF_UP);
		subtotal = subtotal.setScale(2, RoundingMode.HALF_UP);
		String pickupBy = LocalDateTime.now().plusDays(1).withHour(21).withMinute(0)
				.format(DateTimeFormatter.ofPattern("h:mm a 'on' EEE, MMM d", Locale.US));
		return new JSONObject()
				.put("DiscountedSubTotal", subtotal.toPlainString())
				.put("Tax", tax.toPlainString())
				.put("GrandTotal", subtotal.add(tax).toPlainString())
				.put("PickupBy", pickupBy)
				.put("NumberOfCredits", account.credits)
				.put("Kiosk", new JSONObject()
						.put("Vendor", kiosk.getString("Vdr"))
						.put("Address", kiosk.getString("Addr"))
						.put("City", kiosk.getString("City"))
						.put("State", kiosk.getString("St"))
						.put("Zip", kiosk.getString("Zip"))
						.put("AddressDisplayName", kiosk.getString("Name")));
	}

	private NanoHTTPD.Response reserve(String sessionToken, Account account, JSONObject sent) throws JSONException {
		Cart cart = carts.get(sessionToken);
		if (cart == null) {
			return refused("CartEmpty", "Your cart is empty.");
		}
		Card card = null;
		for (Card stored : account.cards) {
			if (sent != null && stored.id == sent.optLong("ID", -1)) {
				card = stored;
			}
		}
		if (card == null) {
			return refused("CardNotFound", "The card could not be found.<BR>Please choose another card.");
		}
		String cvv = sent.optString("CVV").trim();
		if (!cvv.matches(card.type.equals("AmericanExpress") ? "[0-9]{4}" : "[0-9]{3}")
				|| (card.cvv != null && !card.cvv.equals(cvv))) {
			return refused("InvalidCVV", "The security code (CVV) does not match the card.<BR>Please check it and try again.");
		}
		if (stock(cart.kioskId, cart.titleId) <= 0) {
			return refused("OutOfStock", "This title is no longer available at this kiosk.<BR>Please choose another kiosk.");
		}
		stock.get(cart.kioskId).put(cart.titleId, stock(cart.kioskId, cart.titleId) - 1);
		if (cart.applyCredit && account.credits > 0) {
			account.credits--;
		}
		carts.remove(sessionToken);
		return json(d(new JSONObject().put("msgKeys", new JSONArray()).put("msgs", new JSONArray())));
	}

	private static NanoHTTPD.Response refused(String key, String message) throws JSONException {
		return json(d(new JSONObject().put("msgKeys", new JSONArray().put(key)).put("msgs", new JSONArray().put(message))));
	}

	// ---- the plain http server: the image host, reached as a proxy

	private synchronized NanoHTTPD.Response serveImage(NanoHTTPD.IHTTPSession session) throws IOException {
		String uri = session.getUri();
		String host = host(session);
		if (uri.startsWith("http://")) {
			int slash = uri.indexOf('/', 7);
			host = (slash < 0 ? uri.substring(7) : uri.substring(7, slash)).toLowerCase(Locale.US);
			uri = slash < 0 ? "/" : uri.substring(slash);
			if (host.indexOf(':') >= 0) {
				host = host.substring(0, host.indexOf(':'));
			}
		}
		log(session.getMethod().name(), host, uri, session.getQueryParameterString());
		if (host.equals(IMAGES) && uri.startsWith("/Images/Thumbnails/") && uri.length() > 19) {
			return png(Images.poster(uri.substring(19), 60, 90));
		}
		if (host.equals(IMAGES) && uri.startsWith("/Images/Full/") && uri.length() > 13) {
			return png(Images.poster(uri.substring(13), 240, 360));
		}
		return status(Status.NOT_FOUND, "not found");
	}

	private class Service extends NanoHTTPD {

		Service(int port) {
			super("127.0.0.1", port);
		}

		@Override
		public Response serve(IHTTPSession session) {
			try {
				return RentalServer.this.serve(session);
			} catch (Exception e) {
				e.printStackTrace();
				return status(Status.BAD_REQUEST, String.valueOf(e));
			}
		}

		@Override
		protected boolean useGzipWhenAccepted(Response r) {
			return false;
		}
	}

	private class ImageHost extends NanoHTTPD {

		ImageHost(int port) {
			super("127.0.0.1", port);
		}

		@Override
		public Response serve(IHTTPSession session) {
			try {
				return serveImage(session);
			} catch (IOException e) {
				return status(Status.INTERNAL_ERROR, String.valueOf(e));
			}
		}

		@Override
		protected boolean useGzipWhenAccepted(Response r) {
			return false;
		}
	}

	private static class Account {
		final String email;
		String password;
		String temporaryPassword;
		int credits;
		final List<Card> cards = new ArrayList<Card>();

		Account(String email, String password) {
			this.email = email;
			this.password = password;
		}
	}

	private static class Card {
		long id;
		String type;
		String number;
		/** Known only for the seeded card; a number entered in the app has none stored. */
		String cvv;
		String name;
		String alias;
		String zip;
		String expMonth;
		String expYear;
		boolean preferred;
		boolean store;

		String masked() {
			return number.substring(0, number.length() - 4).replaceAll(".", "*") + number.substring(number.length() - 4);
		}

		JSONObject toJson() throws JSONException {
			return new JSONObject()
					.put("ID", id)
					.put("CardType", type)
					.put("CardNumber", masked())
					.put("CardNo4", number.substring(number.length() - 4))
					.put("ExpMonth", expMonth)
					.put("ExpYear", expYear)
					.put("Name", name)
					.put("Zip", zip)
					.put("CVV", "")
					.put("Alias", alias)
					.put("IsPreferred", preferred)
					.put("StoreCard", store);
		}
	}

	private static class Cart {
		final int titleId;
		final int kioskId;
		boolean applyCredit;

		Cart(int titleId, int kioskId) {
			this.titleId = titleId;
			this.kioskId = kioskId;
		}
	}
}
