// Stand-in for the AdClip REST backend and the news feeds (stubs/, not the real service): the user area (account, personal details, my ads, favourites, contacts, content providers) and push registration.
package standin;

import static standin.StandInServer.netDate;
import static standin.StandInServer.reply;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Request;
import standin.Store.Ad;
import standin.Store.Contact;
import standin.Store.Photo;
import standin.Store.User;

final class Conta {

	/** Error codes (the app shows R.string.error_code_N): 18 wrong e-mail or password, 19 e-mail unknown or invalid, 23 invalid UserToken,
	 * 24 not found (or not yours), 25 e-mail already registered, 26 not allowed in the current status, 27 account not activated,
	 * 39 wrong old password, 41 wrong PIN (with NumRetriesLeft), 42 no PIN pending (or none left), 49 bad request, 91 registered, waiting for activation. */
	static final int LOGIN = 18, EMAIL = 19, TOKEN = 23, NOT_FOUND = 24, EXISTS = 25, NOT_ALLOWED = 26, INACTIVE = 27, OLD_PASSWORD = 39,
			PIN = 41, NO_PIN = 42, BAD = 49, PENDING = 91;

	private final Store store;
	private final Ads ads;

	Conta(Store store) {
		this.store = store;
		this.ads = new Ads(store);
	}

	Object answer(Request r) throws JSONException {
		User u = store.byToken(r.get("UserToken"));
		switch (r.route) {
		case "userarea/authentication/registeruser":
			return register(r);
		case "userarea/authentication/activateuser":
			return activate(r);
		case "userarea/authentication/login":
			return login(r);
		case "userarea/authentication/logout":
			if (u != null)
				u.tokens.remove(r.get("UserToken"));
			return reply(u == null ? TOKEN : 0, "IsUserLoggedOut", u != null);
		case "userarea/authentication/retrievepassword":
			return retrievePassword(r);
		case "userarea/authentication/changepasswordpin":
			return changePasswordPin(r);
		case "userarea/authentication/changepassword":
			if (u == null || !u.password.equals(r.get("OldPassword")))
				return reply(u == null ? TOKEN : OLD_PASSWORD, "IsPasswordChanged", false);
			u.password = r.get("NewPassword");
			return reply(0, "IsPasswordChanged", true);
		case "userarea/personalarea/getpersonaldetails":
			return personalDetails(u);
		case "userarea/personalarea/savepersonaldetails":
			return savePersonalDetails(u, r);
		case "userarea/myads/insertad":
			return insertAd(u, r);
		case "userarea/myads/activateadpin":
			return activateAdPin(r);
		case "userarea/myads/resendadactivationpin": {
			Ad a = store.ad(r.arg(1));
			if (a == null || a.status() != 0)
				return reply(a == null ? NOT_FOUND : NOT_ALLOWED, "IsSent", false);
			a.pin = store.pin();
			a.pinTries = 3;
			return reply(0, "IsSent", true);
		}
		case "userarea/myads/getmyads": {
			if (u == null)
				return reply(TOKEN, "TotalRecordsFound", 0, "Results", new JSONArray());
			List<Ad> mine = mine(u, r);
			ads.sort(mine, r.get("idOrderBy"), "MyAdsSortOptions");
			return reply(0, "TotalRecordsFound", mine.size(), "Results", Ads.page(mine, r));
		}
		case "userarea/myads/getmyad": {
			Ad a = store.ad(r.arg(1));
			if (u == null || a == null || !a.owner.equalsIgnoreCase(u.email))
				return reply(u == null ? TOKEN : NOT_FOUND, "AdDetail", new JSONObject());
			return reply(0, "AdDetail", ads.detail(a, r.arg(2), true));
		}
		case "userarea/myads/getmyadscategorycount": {
			List<Ad> mine = u == null ? new ArrayList<>() : mine(u, r);
			return reply(u == null ? TOKEN : 0, "TotalResultsFound", mine.size(), "Categories", ads.perCategory(mine));
		}
		case "userarea/myads/getmyadsstatuscount":
			return statusCount(u, r);
		case "userarea/myads/editad":
			return editAd(u, r);
		case "userarea/myads/changeadstatus":
			return changeStatus(u, r);
		case "userarea/myads/manageadimage":
			return manageImage(u, r);
		case "userarea/myads/savefavorites":
			return saveFavorites(u, r);
		case "userarea/myads/getfavorites":
			return favorites(u);
		case "userarea/contentproviders/getmycontentproviders":
			return contentProviders(u, r.get("AdPublicKey"));
		case "userarea/contentproviders/setcontentproviderauthorization":
			return authorizeProviders(u, r);
		case "userarea/contacts/getcontactsreceived":
			return contacts(u, r.get("AdPublicKey"), true);
		case "userarea/contacts/getcontactssent":
			return contacts(u, r.get("AdPublicKey"), false);
		case "userarea/contacts/setcontactread": {
			Contact c = store.contact(r.get("ContactPublicKey"));
			boolean ok = u != null && c != null && c.owner.equalsIgnoreCase(u.email);
			if (ok)
				c.read = true;
			return reply(ok ? 0 : u == null ? TOKEN : NOT_FOUND, "IsRead", ok);
		}
		case "userarea/contacts/setcontactreceivedresult":
		case "userarea/contacts/setcontactsentresult":
			return contactResult(u, r, r.route.endsWith("receivedresult"));
		case "pushnotifications/devices/registerdevice": {
			String id = r.get("DeviceId").trim();
			if (id.isEmpty())
				return reply(BAD, "DeviceToken", "", "IsDeviceAllowed", false);
			if (!store.devices.containsKey(id))
				store.devices.put(id, store.token());
			return reply(0, "DeviceToken", store.devices.get(id), "IsDeviceAllowed", true);
		}
		case "pushnotifications/notifications/getnotificationstype":
			return reply(0, "Items", store.adclip.getJSONArray("NotificationTypes"));
		case "pushnotifications/notifications/registerforpushnotifications":
		case "pushnotifications/notifications/unregisterforpushnotifications":
			return push(u, r, r.route.endsWith("/registerforpushnotifications"));
		default:
			return null;
		}
	}

	// ---- account

	private JSONObject register(Request r) throws JSONException {
		String email = r.get("Email").trim();
		if (!email.contains("@"))
			return reply(EMAIL, "IsUserRegistered", false);
		User u = store.user(email);
		if (u != null && u.active)
			return reply(EXISTS, "IsUserRegistered", false);
		boolean created = u == null;
		if (created)
			u = store.addUser(email);
		if (!r.get("Name").trim().isEmpty())
			u.details.put("Name", r.get("Name").trim());
		u.pin = store.pin();
		u.pinTries = 3;
		return reply(created ? 0 : PENDING, "IsUserRegistered", created);
	}

	private JSONObject activate(Request r) throws JSONException {
		User u = store.user(r.get("Email"));
		int code = u == null ? EMAIL : u.active ? EXISTS : u.pin.isEmpty() ? NO_PIN : !u.pin.equals(r.get("PIN")) ? PIN : 0;
		if (code == PIN && --u.pinTries == 0)
			u.pin = "";
		if (code != 0)
			return reply(code, "IsUserActivated", false, "NumRetriesLeft", u == null ? 0 : u.pinTries);
		u.active = true;
		u.pin = "";
		u.password = r.get("Password");
		if (!r.get("Name").trim().isEmpty())
			u.details.put("Name", r.get("Name").trim());
		u.details.put("IdGender", r.get("IdSex")).put("Birthdate", birthdate(r.get("BirthDate"), u.details.getString("Birthdate")))
				.put("IdCountry", r.get("IdRegion")).put("IdCurrency", r.get("IdCurrency")).put("IdTimeZone", r.get("IdTimezone"));
		JSONObject country = store.country(r.get("IdRegion"));
		if (country != null && u.details.getString("IdLanguage").isEmpty())
			u.details.put("IdLanguage", country.getString("Language"));
		return reply(0, "IsUserActivated", true, "NumRetriesLeft", u.pinTries);
	}

	/** "d/M/yyyy" (a month of 0 read as January: ActivarConta sends Calendar.MONTH unchanged) to "dd/MM/yyyy"; the old value if unreadable. */
	private static String birthdate(String s, String old) {
		try {
			String[] p = s.trim().split("/");
			return LocalDate.of(Integer.parseInt(p[2]), Math.max(1, Integer.parseInt(p[1])), Integer.parseInt(p[0]))
					.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		} catch (RuntimeException e) {
			return old;
		}
	}

	private JSONObject login(Request r) throws JSONException {
		User u = store.user(r.get("Email"));
		int code = u == null ? LOGIN : !u.active ? INACTIVE : !u.password.equals(r.get("Password")) ? LOGIN : 0;
		if (code != 0)
			return reply(code, "IsUserLogged", false, "UserToken", "");
		String token = store.token();
		u.tokens.add(token);
		return reply(0, "IsUserLogged", true, "UserToken", token);
	}

	private JSONObject retrievePassword(Request r) throws JSONException {
		User u = store.user(r.get("Email"));
		if (u == null || !u.active)
			return reply(u == null ? EMAIL : INACTIVE, "IsEmailSent", false);
		u.passwordPin = store.pin();
		u.passwordPinTries = 3;
		return reply(0, "IsEmailSent", true);
	}

	private JSONObject changePasswordPin(Request r) throws JSONException {
		User u = store.user(r.get("Email"));
		int code = u == null ? EMAIL : u.passwordPin.isEmpty() ? NO_PIN : !u.passwordPin.equals(r.get("PIN")) ? PIN
				: r.get("NewPassword").isEmpty() ? BAD : 0;
		if (code == PIN && --u.passwordPinTries == 0)
			u.passwordPin = "";
		if (code != 0)
			return reply(code, "IsPasswordChanged", false, "NumRetriesLeft", u == null ? 0 : u.passwordPinTries);
		u.passwordPin = "";
		u.password = r.get("NewPassword");
		return reply(0, "IsPasswordChanged", true, "NumRetriesLeft", u.passwordPinTries);
	}

	private JSONObject personalDetails(User u) throws JSONException {
		JSONObject d = u == null ? Store.emptyDetails() : u.details, out = reply(u == null ? TOKEN : 0);
		for (String k : Store.DETAILS)
			out.put(k, d.getString(k));
		JSONObject country = store.regions.get(d.getString("IdCountry")), currency = store.currencies.get(d.getString("IdCurrency"));
		out.put("Email", u == null ? "" : u.email).put("Country", country == null ? "" : country.getString("Name"))
				.put("Gender", store.adclip.getJSONObject("Genders").optString(d.getString("IdGender")))
				.put("Language", find("Languages", "ID", d.getString("IdLanguage"), "Description"))
				.put("Currency", currency == null ? "" : currency.getString("Name"))
				.put("TimeZone", find("Timezones", "IdTimeZone", d.getString("IdTimeZone"), "DisplayName"))
				.put("ShowContacts", d.getBoolean("ShowContacts"));
		return out;
	}

	private String find(String list, String idKey, String id, String key) throws JSONException {
		for (JSONObject o : Store.list(store.adclip.getJSONArray(list)))
			if (o.getString(idKey).equals(id))
				return o.getString(key);
		return "";
	}

	private JSONObject savePersonalDetails(User u, Request r) throws JSONException {
		if (u == null || !r.get("UserInformation").trim().startsWith("{"))
			return reply(u == null ? TOKEN : BAD, "IsInformationSaved", false);
		JSONObject info = new JSONObject(r.get("UserInformation"));
		for (String k : Store.DETAILS)
			if (info.has(k))
				u.details.put(k, k.equals("Birthdate") ? birthdate(info.getString(k), u.details.getString(k)) : info.getString(k));
		if (info.has("ShowContacts"))
			u.details.put("ShowContacts", info.getBoolean("ShowContacts"));
		return reply(0, "IsInformationSaved", true);
	}

	// ---- my ads

	private JSONObject insertAd(User u, Request r) throws JSONException {
		if (u == null && !r.get("UserToken").isEmpty())
			return reply(TOKEN, "AdPublicKey", "", "AdAuthenticationToken", "");
		if (u == null && !r.get("Email").contains("@"))
			return reply(EMAIL, "AdPublicKey", "", "AdAuthenticationToken", "");
		JSONObject json = new JSONObject(r.get("Ad"));
		if (!store.categories.containsKey(json.optString("IdCategory")))
			return reply(NOT_FOUND, "AdPublicKey", "", "AdAuthenticationToken", "");
		if (u == null)
			u = store.user(r.get("Email")) != null ? store.user(r.get("Email")) : store.addUser(r.get("Email"));
		Ad a = store.addAd();
		a.owner = u.email;
		a.status = 0;
		a.created = a.modified = System.currentTimeMillis();
		a.expires = a.created + Store.VALIDITY;
		a.authToken = store.token();
		if (r.get("UserToken").isEmpty()) {
			a.pin = store.pin();
			a.pinTries = 3;
		}
		fill(a, json);
		JSONObject image = json.optJSONObject("Image");
		if (image != null && !image.optString("ImageBase64").isEmpty())
			store.addPhoto(a, Base64.getMimeDecoder().decode(image.getString("ImageBase64")), 1);
		return reply(0, "AdPublicKey", a.key, "AdAuthenticationToken", a.authToken);
	}

	/** Category, country, advertiser type and the category's fields from an InsertAd / EditAd "Ad" object. */
	private void fill(Ad a, JSONObject json) throws JSONException {
		a.category = json.getString("IdCategory");
		a.trade = json.optString("IsTrade").equalsIgnoreCase("true");
		a.fields.clear();
		JSONArray allowed = store.categories.get(a.category).getJSONArray("Fields");
		for (JSONObject f : Store.list(json.optJSONArray("CategoryFields")))
			for (int i = 0; i < allowed.length(); i++)
				if (allowed.getString(i).equals(f.optString("IdField")) && !f.optString("ValueField").trim().isEmpty())
					a.fields.put(f.getString("IdField"), f.getString("ValueField").trim());
		JSONObject country = store.country(json.optString("IdRegion"));
		a.country = country != null ? country.getString("IdRegion") : store.country(store.regionOf(a)).getString("IdRegion");
	}

	private JSONObject activateAdPin(Request r) throws JSONException {
		Ad a = store.ad(r.arg(1));
		int code = a == null || !a.owner.equalsIgnoreCase(r.get("Email").trim()) ? NOT_FOUND : a.pin.isEmpty() ? NOT_ALLOWED
				: !a.pin.equals(r.get("PIN")) ? PIN : 0;
		if (code == PIN && --a.pinTries == 0)
			a.pin = "";
		if (code != 0)
			return reply(code, "IsActive", false, "NumRetriesLeft", a == null ? 0 : a.pinTries);
		a.pin = "";
		a.status = 1;
		a.modified = System.currentTimeMillis();
		a.expires = a.modified + Store.VALIDITY;
		return reply(0, "IsActive", true, "NumRetriesLeft", a.pinTries);
	}

	/** The user's ads that match the request: text, categories, JSON filters, country (IdRegion), statuses, reference. */
	private List<Ad> mine(User u, Request r) throws JSONException {
		List<Ad> pool = new ArrayList<>();
		List<String> statuses = Ads.split(r.get("Status"));
		for (Ad a : store.ads.values())
			if (a.owner.equalsIgnoreCase(u.email) && (statuses.isEmpty() || statuses.contains(String.valueOf(a.status())))
					&& (r.get("AdReference").isEmpty() || ("REF-" + a.key.substring(2)).equalsIgnoreCase(r.get("AdReference").trim())))
				pool.add(a);
		return ads.select(pool, r, r.get("IdRegion").trim());
	}

	private JSONObject statusCount(User u, Request r) throws JSONException {
		List<Ad> mine = u == null ? new ArrayList<>() : mine(u, r);
		JSONArray out = new JSONArray();
		for (String s : Ads.STATUSES) {
			int n = 0;
			for (Ad a : mine)
				n += String.valueOf(a.status()).equals(s) ? 1 : 0;
			out.put(new JSONObject().put("IdStatus", s).put("Status", store.adclip.getJSONObject("Statuses").getString(s)).put("ResultsFound", n));
		}
		return reply(u == null ? TOKEN : 0, "Statuses", out, "TotalResultsFound", mine.size());
	}

	private Ad owned(User u, String key) {
		Ad a = store.ad(key);
		return u != null && a != null && a.owner.equalsIgnoreCase(u.email) ? a : null;
	}

	private JSONObject editAd(User u, Request r) throws JSONException {
		JSONObject json = new JSONObject(r.get("Ad"));
		Ad a = owned(u, json.optString("AdPublicKey"));
		if (a == null || !store.categories.containsKey(json.optString("IdCategory")))
			return reply(u == null ? TOKEN : NOT_FOUND, "AdPublicKey", json.optString("AdPublicKey"));
		fill(a, json);
		a.modified = System.currentTimeMillis();
		return reply(0, "AdPublicKey", a.key);
	}

	/** Play from 0, 2, 3; Pause from 1, 2; Stop from 0, 1, 2, 3, 6; Renew from 1, 2, 3 (another 30 days). */
	private JSONObject changeStatus(User u, Request r) throws JSONException {
		JSONArray list = new JSONObject(r.get("AdPublicKeysOperations")).getJSONArray("AdsOperationList"), out = new JSONArray();
		int error = 0;
		long now = System.currentTimeMillis();
		for (JSONObject op : Store.list(list)) {
			Ad a = owned(u, op.optString("AdPublicKey"));
			String action = op.optString("Action");
			int s = a == null ? -1 : a.status(), code = u == null ? TOKEN : a == null ? NOT_FOUND : 0;
			if (code == 0 && action.equalsIgnoreCase("Play") && (s == 0 || s == 2 || s == 3)) {
				a.status = 1;
				a.pin = "";
				a.expires = s == 2 ? now + Store.VALIDITY : a.expires;
			} else if (code == 0 && action.equalsIgnoreCase("Pause") && (s == 1 || s == 2))
				a.status = 3;
			else if (code == 0 && action.equalsIgnoreCase("Stop") && s != 4 && s != 5)
				a.status = 5;
			else if (code == 0 && action.equalsIgnoreCase("Renew") && s >= 1 && s <= 3) {
				a.status = s == 2 ? 1 : s;
				a.expires = now + Store.VALIDITY;
			} else if (code == 0)
				code = NOT_ALLOWED;
			if (code == 0)
				a.modified = now;
			error = code != 0 ? code : error;
			out.put(new JSONObject().put("AdPublicKey", op.optString("AdPublicKey")).put("Action", action)
					.put("OperationType", code == 0 ? "info" : "error").put("IdStatus", String.valueOf(a == null ? -1 : a.status()))
					.put("ExpireDate", netDate(a == null ? now : a.expires)));
		}
		return reply(error, "AdsList", out);
	}

	/** insert (ImageBase64, Order), delete (ImageId), update (ImageId, Order, IsMain); AdAuthenticationToken or the owner's UserToken. */
	private JSONObject manageImage(User u, Request r) throws JSONException {
		Ad a = store.ad(r.arg(1));
		if (a == null || !(a.authToken.equals(r.get("AdAuthenticationToken")) || owned(u, a.key) != null
				|| owned(store.byToken(r.get("AdAuthenticationToken")), a.key) != null))
			return reply(a == null ? NOT_FOUND : TOKEN, "OperationResult", false);
		Photo photo = null;
		for (Photo p : a.photos)
			photo = p.id.equals(r.get("ImageId")) ? p : photo;
		String op = r.get("Operation").toLowerCase();
		int order = (int) Ads.number(r.get("Order"));
		if (op.equals("insert") && !r.get("ImageBase64").isEmpty())
			photo = store.addPhoto(a, Base64.getMimeDecoder().decode(r.get("ImageBase64")), order > 0 ? order : a.photos.size() + 1);
		else if (op.equals("delete") && photo != null) {
			a.photos.remove(photo);
			store.images.remove(photo.id);
			if (photo.main && !a.photos.isEmpty())
				a.photos.get(0).main = true;
		} else if (op.equals("update") && photo != null)
			photo.order = order > 0 ? order : photo.order;
		else
			return reply(photo == null && !op.equals("insert") ? NOT_FOUND : BAD, "OperationResult", false);
		if (!op.equals("delete") && r.get("IsMain").equalsIgnoreCase("true"))
			for (Photo p : a.photos)
				p.main = p == photo;
		a.modified = System.currentTimeMillis();
		return reply(0, "OperationResult", true);
	}

	// ---- favourites

	private JSONObject saveFavorites(User u, Request r) throws JSONException {
		if (u == null || !r.get("Favorites").trim().startsWith("{"))
			return reply(u == null ? TOKEN : BAD);
		for (JSONObject f : Store.list(new JSONObject(r.get("Favorites")).optJSONArray("Favorites"))) {
			String key = f.optString("AdPublicKey");
			if (store.ad(key) == null)
				continue;
			JSONObject old = u.favorites.get(key);
			u.favorites.put(key, new JSONObject().put("Order", f.optInt("Order", u.favorites.size() + 1)).put("Comments", f.optString("Comment"))
					.put("AddedOn", old == null ? System.currentTimeMillis() : old.getLong("AddedOn")));
		}
		return reply(0);
	}

	private JSONObject favorites(User u) throws JSONException {
		JSONArray out = new JSONArray();
		if (u != null) {
			List<Map.Entry<String, JSONObject>> list = new ArrayList<>(u.favorites.entrySet());
			list.sort(Comparator.comparingInt(e -> e.getValue().optInt("Order")));
			for (Map.Entry<String, JSONObject> e : list)
				if (store.ad(e.getKey()) != null)
					out.put(new JSONObject().put("AdPublicKey", e.getKey()).put("AddedOn", netDate(e.getValue().getLong("AddedOn")))
							.put("Comments", e.getValue().getString("Comments")).put("Order", e.getValue().getInt("Order")));
		}
		return reply(u == null ? TOKEN : 0, "TotalAdsFound", out.length(), "Favorites", out);
	}

	// ---- content providers

	private JSONObject contentProviders(User u, String key) throws JSONException {
		JSONArray out = new JSONArray();
		List<String> seen = new ArrayList<>();
		for (Ad a : store.ads.values())
			if (u != null && a.owner.equalsIgnoreCase(u.email) && !a.provider.isEmpty() && (key.isEmpty() || key.equals(a.key))
					&& !seen.contains(a.provider.toLowerCase())) {
				seen.add(a.provider.toLowerCase());
				out.put(new JSONObject().put("ContentProviderEmail", a.provider).put("CPStatus", a.providerStatus));
			}
		return reply(u == null ? TOKEN : 0, "ContentProviders", out);
	}

	/** Operations {"Operations":[{Email, Operation}]}: 1 authorises (status 6 to 1), 2 refuses (6 to 5) the user's ads from that provider. */
	private JSONObject authorizeProviders(User u, Request r) throws JSONException {
		if (u == null || !r.get("Operations").trim().startsWith("{"))
			return reply(u == null ? TOKEN : BAD, "OperationResult", false);
		int changed = 0;
		for (JSONObject op : Store.list(new JSONObject(r.get("Operations")).optJSONArray("Operations"))) {
			int operation = op.optInt("Operation");
			for (Ad a : store.ads.values())
				if (a.owner.equalsIgnoreCase(u.email) && a.status() == 6 && a.provider.equalsIgnoreCase(op.optString("Email"))
						&& (operation == 1 || operation == 2)) {
					a.status = operation == 1 ? 1 : 5;
					a.providerStatus = String.valueOf(operation);
					a.modified = System.currentTimeMillis();
					a.expires = a.modified + Store.VALIDITY;
					changed++;
				}
		}
		return reply(changed > 0 ? 0 : NOT_FOUND, "OperationResult", changed > 0);
	}

	// ---- contacts

	/** Received: the user's ads' contacts. Sent: the user's. */
	private JSONObject contacts(User u, String key, boolean received) throws JSONException {
		if (u == null)
			return reply(TOKEN, "Contacts", new JSONArray());
		JSONArray out = new JSONArray();
		List<Contact> list = new ArrayList<>(store.contacts);
		list.sort(Comparator.comparingLong((Contact c) -> c.date).reversed());
		JSONObject closing = store.adclip.getJSONObject("ClosingStates");
		for (Contact c : list) {
			boolean mine = u == null || (received ? c.owner : c.sender).equalsIgnoreCase(u.email);
			if (!mine || !(key.isEmpty() || key.equals(c.ad)))
				continue;
			Ad a = store.ad(c.ad);
			JSONObject cat = store.categories.get(a.category);
			String result = received ? c.receivedResult : c.sentResult;
			String title = a.fields.getOrDefault(Ads.TITLE, "");
			out.put(new JSONObject().put("IsRead", c.read).put("AdPublicKey", c.ad).put("ContactPublicKey", c.key).put("IdClosingState", result)
					.put("Message", c.message).put("IdCategory", a.category).put("Name", c.name)
					.put("ClosingState", closing.has(result) ? closing.getString(result) : JSONObject.NULL).put("Email", c.email)
					.put("Category", cat.getString("Name")).put("Phone", c.phone).put("NrContact", String.valueOf(c.number))
					.put("AdShortTitle", title.length() > 30 ? title.substring(0, 30) : title).put("Date", netDate(c.date)));
		}
		return reply(0, "Contacts", out);
	}

	private JSONObject contactResult(User u, Request r, boolean received) throws JSONException {
		Contact c = store.contact(r.arg(0));
		String result = r.get("ContactResult").trim();
		if (u == null || c == null || !(received ? c.owner : c.sender).equalsIgnoreCase(u.email)
				|| !store.adclip.getJSONObject("ClosingStates").has(result))
			return reply(u == null ? TOKEN : c == null ? NOT_FOUND : BAD, "IsStatusUpdated", false);
		if (received)
			c.receivedResult = result;
		else
			c.sentResult = result;
		return reply(0, "IsStatusUpdated", true);
	}

	// ---- push

	/** Subscribes (or unsubscribes) a registered device to each type in TypeOfNotification; types that need login need a valid UserToken. */
	private JSONObject push(User u, Request r, boolean register) throws JSONException {
		String device = r.get("DeviceToken").trim(), token = u == null ? "" : r.get("UserToken");
		int done = 0;
		for (String type : Ads.split(r.get("TypeOfNotification")))
			for (JSONObject t : Store.list(store.adclip.getJSONArray("NotificationTypes")))
				if (t.getString("Id").equals(type) && store.devices.containsValue(device) && (u != null || !t.getBoolean("RequiresLogin"))) {
					String key = device + "|" + type + "|" + token;
					if (register)
						store.subscriptions.put(key, r.get("UserRegistrationId"));
					done += register || store.subscriptions.remove(key) != null ? 1 : 0;
				}
		int code = done > 0 ? 0 : !store.devices.containsValue(device) ? NOT_FOUND : u == null ? TOKEN : NOT_FOUND;
		return reply(code, register ? "IsRegistered" : "IsUnregistered", done > 0);
	}
}
