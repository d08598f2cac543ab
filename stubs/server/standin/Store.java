// Stand-in for the AdClip REST backend and the news feeds (stubs/, not the real service): the state in memory, seeded from data/*.json, that tests can read.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	static final long DAY = 24L * 3600 * 1000, VALIDITY = 30 * DAY;
	static final String[] DETAILS = {"Name", "Address", "ZipCode", "City", "IdCountry", "Mobile", "Phone", "Fax", "IdGender", "Birthdate",
			"IdLanguage", "IdCurrency", "IdTimeZone"};

	/** Accounts by lower-case e-mail. */
	public final Map<String, User> users = new LinkedHashMap<>();
	/** Ads by AdPublicKey. */
	public final Map<String, Ad> ads = new LinkedHashMap<>();
	public final List<Contact> contacts = new ArrayList<>();
	/** What SendFeedback, SendToEmail and ReportAbuse received, one JSON object per call. */
	public final List<JSONObject> feedback = new ArrayList<>(), mails = new ArrayList<>(), abuseReports = new ArrayList<>();
	/** RegisterDevice: DeviceId to DeviceToken. */
	public final Map<String, String> devices = new LinkedHashMap<>();
	/** Push subscriptions: "DeviceToken|TypeOfNotification|UserToken (empty when anonymous)" to UserRegistrationId. */
	public final Map<String, String> subscriptions = new LinkedHashMap<>();
	/** ShortenLink: code to long URL. */
	public final Map<String, String> links = new LinkedHashMap<>();
	/** Photo bytes by ImageId (seeded ones are generated PNGs, uploaded ones the JPEGs the app sent). */
	final Map<String, byte[]> images = new HashMap<>();

	final String base;
	final long started = System.currentTimeMillis();
	final JSONObject adclip, news;
	final Map<String, JSONObject> regions = new LinkedHashMap<>(), categories = new LinkedHashMap<>(), fields = new LinkedHashMap<>(),
			currencies = new LinkedHashMap<>();
	private final Random random = new SecureRandom();
	private int sequence = 2000;

	Store(File data, String base) throws IOException, JSONException {
		this.base = base;
		adclip = read(new File(data, "adclip.json"));
		news = read(new File(data, "news.json"));
		JSONObject seed = read(new File(data, "ads.json"));
		addRegions(adclip.getJSONArray("Regions"), "0");
		JSONArray aggregators = adclip.getJSONArray("Aggregators");
		for (int i = 0; i < aggregators.length(); i++) {
			JSONObject ag = aggregators.getJSONObject(i);
			JSONArray cats = ag.getJSONArray("Categories");
			for (int j = 0; j < cats.length(); j++)
				categories.put(cats.getJSONObject(j).getString("IdCategory"),
						cats.getJSONObject(j).put("IdAggregator", ag.getString("IdAggregator")).put("AggregatorName", ag.getString("Name")));
		}
		for (JSONObject f : list(adclip.getJSONArray("Fields")))
			fields.put(f.getString("IdField"), f);
		for (JSONObject c : list(adclip.getJSONArray("Currencies")))
			currencies.put(c.getString("IdCurrency"), c);
		for (JSONObject s : list(seed.getJSONArray("Users"))) {
			User u = addUser(s.getString("Email"));
			u.password = s.getString("Password");
			u.active = true;
			for (String k : DETAILS)
				u.details.put(k, s.getString(k));
			u.details.put("ShowContacts", s.getBoolean("ShowContacts"));
		}
		for (JSONObject s : list(seed.getJSONArray("Ads"))) {
			Ad a = new Ad(s.getString("Key"));
			a.owner = s.getString("Owner");
			a.category = s.getString("Category");
			a.country = s.getString("Country");
			a.status = s.getInt("Status");
			a.trade = s.getBoolean("Trade");
			a.provider = s.optString("Provider");
			a.providerStatus = a.provider.isEmpty() ? "" : "0";
			a.created = a.modified = started - s.getInt("Age") * DAY;
			a.expires = a.created + VALIDITY;
			a.authToken = token();
			JSONObject f = s.getJSONObject("Fields");
			for (Iterator<String> it = f.keys(); it.hasNext();) {
				String k = it.next();
				a.fields.put(k, f.getString(k));
			}
			for (int i = 1; i <= s.getInt("Photos"); i++)
				addPhoto(a, Png.make(320, 240, a.key + i), i);
			ads.put(a.key, a);
		}
	}

	private static JSONObject read(File f) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	private void addRegions(JSONArray list, String parent) throws JSONException {
		for (JSONObject r : list(list)) {
			regions.put(r.getString("IdRegion"), r.put("IdParent", parent));
			addRegions(r.optJSONArray("Children"), r.getString("IdRegion"));
			r.remove("Children");
		}
	}

	// ---- what tests read

	public User user(String email) {
		return users.get(email.trim().toLowerCase(Locale.ROOT));
	}

	public User byToken(String token) {
		for (User u : users.values())
			if (u.tokens.contains(token))
				return u;
		return null;
	}

	public Ad ad(String key) {
		return ads.get(key);
	}

	/** The PIN RegisterUser sent to this account (by e-mail/SMS), "" when none is pending. */
	public String accountPin(String email) {
		return user(email) == null ? "" : user(email).pin;
	}

	/** The PIN RetrievePassword sent to this account, "" when none is pending. */
	public String passwordPin(String email) {
		return user(email) == null ? "" : user(email).passwordPin;
	}

	/** The PIN InsertAd / ResendAdActivationPIN sent for this ad, "" when none is pending. */
	public String adPin(String key) {
		return ad(key) == null ? "" : ad(key).pin;
	}

	public Contact contact(String key) {
		for (Contact c : contacts)
			if (c.key.equals(key))
				return c;
		return null;
	}

	// ---- helpers for the handlers

	static JSONObject emptyDetails() throws JSONException {
		JSONObject d = new JSONObject().put("ShowContacts", false);
		for (String k : DETAILS)
			d.put(k, "");
		return d;
	}

	User addUser(String email) throws JSONException {
		User u = new User(email.trim(), emptyDetails());
		users.put(u.email.toLowerCase(Locale.ROOT), u);
		return u;
	}

	Ad addAd() {
		Ad a = new Ad("AD" + (++sequence));
		ads.put(a.key, a);
		return a;
	}

	Photo addPhoto(Ad a, byte[] bytes, int order) {
		Photo p = new Photo(a.key + "-" + (++sequence), order);
		p.main = a.photos.isEmpty();
		a.photos.add(p);
		images.put(p.id, bytes);
		return p;
	}

	String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	String pin() {
		return String.format("%04d", random.nextInt(10000));
	}

	String code() {
		return Integer.toString(++sequence, 36);
	}

	List<JSONObject> children(String id) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject r : regions.values())
			if (r.getString("IdParent").equals(id))
				l.add(r);
		return l;
	}

	/** From the country down to the region itself, as {IdRegion, Name}; empty for an unknown id. */
	JSONArray path(String id) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject r = regions.get(id); r != null; r = regions.get(r.getString("IdParent")))
			l.add(0, new JSONObject().put("IdRegion", r.getString("IdRegion")).put("Name", r.getString("Name")));
		for (int i = 0; i < l.size(); i++)
			l.get(i).put("Level", i);
		return new JSONArray(l);
	}

	JSONObject country(String id) throws JSONException {
		JSONArray p = path(id);
		return p.length() == 0 ? null : regions.get(p.getJSONObject(0).getString("IdRegion"));
	}

	/** Whether region id is the region ancestor or lies inside it. */
	boolean within(String id, String ancestor) throws JSONException {
		JSONArray p = path(id);
		for (int i = 0; i < p.length(); i++)
			if (p.getJSONObject(i).getString("IdRegion").equals(ancestor))
				return true;
		return false;
	}

	/** The deepest region the ad names (its RegionList fields), else its country. */
	String regionOf(Ad a) throws JSONException {
		String best = a.country;
		for (Map.Entry<String, String> e : a.fields.entrySet()) {
			JSONObject f = fields.get(e.getKey());
			if (f != null && f.getString("Type").equals("RegionList") && path(e.getValue()).length() > path(best).length())
				best = e.getValue();
		}
		return best;
	}

	public static class User {
		public final String email;
		public String password = "";
		public boolean active;
		/** Activation PIN (RegisterUser) and password PIN (RetrievePassword); "" when none is pending. */
		public String pin = "", passwordPin = "";
		int pinTries, passwordPinTries;
		/** Personal details as GetPersonalDetails returns their ids: Name, Address, ..., Birthdate (dd/MM/yyyy), ShowContacts. */
		public final JSONObject details;
		public final Set<String> tokens = new HashSet<>();
		/** Favourites by AdPublicKey: {Order, Comments, AddedOn}. */
		public final Map<String, JSONObject> favorites = new LinkedHashMap<>();

		User(String email, JSONObject details) {
			this.email = email;
			this.details = details;
		}

		public String name() {
			return details.optString("Name");
		}
	}

	public static class Ad {
		public final String key;
		public String owner, category, country, authToken;
		/** Activation PIN while the ad waits for one, else "". */
		public String pin = "";
		/** Content provider that posted the ad for its owner, and its authorisation: "0" pending, "1" authorised, "2" refused. */
		public String provider = "", providerStatus = "";
		public boolean trade;
		/** 0 preactive, 1 active, 2 expired, 3 paused, 4 fraud, 5 stopped, 6 pending provider authorisation. */
		public int status;
		public long created, modified, expires;
		/** Category field values by IdField; multi-values joined with ", ". */
		public final Map<String, String> fields = new LinkedHashMap<>();
		public final List<Photo> photos = new ArrayList<>();
		int pinTries;

		Ad(String key) {
			this.key = key;
		}

		/** The status, with an active ad past its expiry date counted as expired. */
		public int status() {
			return status == 1 && expires < System.currentTimeMillis() ? 2 : status;
		}
	}

	public static class Photo {
		public final String id;
		public int order;
		public boolean main;

		Photo(String id, int order) {
			this.id = id;
			this.order = order;
		}
	}

	public static class Contact {
		public final String key, ad, owner, sender;
		public final String name, email, phone, message;
		public final long date;
		public final int number;
		/** Read by the ad's owner. */
		public boolean read;
		/** IdClosingState each side set ("0" = open). */
		public String receivedResult = "0", sentResult = "0";

		Contact(String key, String ad, String owner, String sender, String name, String email, String phone, String message, int number) {
			this.key = key;
			this.ad = ad;
			this.owner = owner;
			this.sender = sender;
			this.name = name;
			this.email = email;
			this.phone = phone;
			this.message = message;
			this.number = number;
			this.date = System.currentTimeMillis();
		}
	}
}
