// Stand-in for the AdClip REST backend and the news feeds (stubs/, not the real service): the public side, configuration, search, an ad, contacting its owner, sending by e-mail, feedback, short links and ad photos.
package standin;

import static standin.StandInServer.netDate;
import static standin.StandInServer.reply;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;
import standin.Store.Ad;
import standin.Store.Contact;
import standin.Store.User;

final class Publico {

	private final Store store;
	private final Ads ads;

	Publico(Store store) {
		this.store = store;
		this.ads = new Ads(store);
	}

	Object answer(Request r) throws JSONException {
		switch (r.route) {
		case "configurations/categories/getcategories":
			return categories();
		case "configurations/categories/getcategoryfields":
			return categoryFields(r.arg(1));
		case "configurations/categories/getsortoptions":
			return new JSONObject().put("Options", options("SortOptions"));
		case "configurations/categories/getmyadssortoptions":
			return new JSONObject().put("Options", options("MyAdsSortOptions"));
		case "configurations/categories/getsearchfilters":
			return searchFilters(r.arg(0), r.arg(1));
		case "configurations/adclip/getfieldvalues":
			return fieldValues(r.arg(0), r.arg(1), r.get("parentValue"));
		case "configurations/adclip/getterms":
			return new JSONObject().put("Terms", store.adclip.getString("Terms"));
		case "configurations/adclip/getpolicy":
			return new JSONObject().put("Policy", store.adclip.getString("Policy"));
		case "configurations/currencies/getcurrencies":
			return new JSONObject().put("Items", store.adclip.getJSONArray("Currencies"));
		case "configurations/languages/getlanguages":
			return new JSONObject().put("Items", store.adclip.getJSONArray("Languages"));
		case "configurations/timezones/gettimezones":
			return new JSONObject().put("Items", store.adclip.getJSONArray("Timezones"));
		case "configurations/regions/getchildregions":
			return childRegions(r.arg(0));
		case "configurations/regions/getcountrydefaults":
			return countryDefaults(r.arg(0));
		case "configurations/regions/getfromcoords":
			return fromCoords(r.arg(0), r.arg(1));
		case "search/counters/getcounters":
			return counters(r.arg(0));
		case "search/ads/getsearchresults": {
			List<Ad> hits = search(r);
			ads.sort(hits, r.get("idOrderBy"), "SortOptions");
			return reply(0, "TotalRecordsFound", hits.size(), "Results", Ads.page(hits, r));
		}
		case "search/ads/getsearchcounter":
			return reply(0, "TotalRecordsFound", search(r).size());
		case "search/ads/getsearchcategorycount":
			return reply(0, "Categories", ads.perCategory(search(r)));
		case "ads/ad/getad": {
			Ad a = store.ad(r.arg(1));
			return a == null ? reply(Conta.NOT_FOUND, "AdDetail", new JSONObject()) : reply(0, "AdDetail", ads.detail(a, r.arg(2), false));
		}
		case "ads/ad/reportabuse":
			return reportAbuse(r);
		case "ads/ad/contactadvertiser":
			return contact(r);
		case "adclip/ads/sendtoemail":
			return sendToEmail(r);
		case "adclip/feedback/sendfeedback":
			return feedback(r);
		case "utilities/links/shortenlink":
			return shorten(r.get("LongUrl"));
		default:
		}
		if (r.first.equals("s") && r.all.length == 2 && store.links.containsKey(r.all[1]))
			return new Reply(302, "text/plain", new byte[0], store.links.get(r.all[1]));
		if (r.first.equals("photos") && r.all.length >= 2 && store.images.containsKey(r.all[1]))
			return new Reply(200, store.images.get(r.all[1])[0] == (byte) 0x89 ? "image/png" : "image/jpeg", store.images.get(r.all[1]));
		return null;
	}

	// ---- configuration

	private JSONObject categories() throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject ag : Store.list(store.adclip.getJSONArray("Aggregators"))) {
			JSONArray cats = new JSONArray();
			for (JSONObject c : Store.list(ag.getJSONArray("Categories")))
				cats.put(new JSONObject().put("IdCategory", c.getString("IdCategory")).put("Name", c.getString("Name")));
			items.put(new JSONObject().put("IdAggregator", ag.getString("IdAggregator")).put("Name", ag.getString("Name")).put("Categories", cats));
		}
		return new JSONObject().put("Items", items)
				.put("UrlTemplateCategories", store.base + "/img/categories/{IdCategory}_{ImageNumber}.png")
				.put("UrlTemplateSubCategories", store.base + "/img/subcategories/{IdSubCategory}_{ImageNumber}.png");
	}

	private List<JSONObject> fieldsOf(String category) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONObject c = store.categories.get(category);
		for (int i = 0; c != null && i < c.getJSONArray("Fields").length(); i++)
			l.add(store.fields.get(c.getJSONArray("Fields").getString(i)));
		return l;
	}

	private JSONObject categoryFields(String category) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject f : fieldsOf(category)) {
			JSONArray fathers = new JSONArray();
			for (int i = 0; f.optJSONArray("Fathers") != null && i < f.getJSONArray("Fathers").length(); i++)
				fathers.put(new JSONObject().put("IdFather", f.getJSONArray("Fathers").getString(i)));
			list.put(new JSONObject().put("IdField", f.getString("IdField")).put("Name", f.getString("Name")).put("Type", f.getString("Type"))
					.put("Required", f.getBoolean("Required")).put("Length", f.optInt("Length", 0)).put("DecimalPlaces", f.optInt("DecimalPlaces", 0))
					.put("ImageUrl", store.base + "/img/fields/{ApplicationKey}/" + f.getString("IdField") + "_{ImageNumber}.png").put("Fathers", fathers));
		}
		return new JSONObject().put("FieldList", list);
	}

	private JSONArray options(String name) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject o : Store.list(store.adclip.getJSONArray(name)))
			out.put(new JSONObject().put("Label", o.getString("Label")).put("Key", o.getString("Key")).put("ImageUrl", ""));
		return out;
	}

	private JSONObject searchFilters(String idCountry, String category) throws JSONException {
		JSONObject country = store.country(idCountry);
		JSONArray main = new JSONArray(), group = new JSONArray();
		for (JSONObject f : fieldsOf(category)) {
			if (!f.has("Filter"))
				continue;
			JSONArray fathers = f.optJSONArray("Fathers");
			boolean dependent = fathers != null && fathers.length() > 0;
			JSONArray values = dependent || country == null && f.getString("Type").equals("RegionList") ? new JSONArray()
					: ads.values(f, country == null ? "" : country.getString("IdRegion"), "");
			(f.optBoolean("Group") ? group : main).put(filter(f.getString("IdField"), f.getString("Name"), f.getString("Filter"),
					dependent ? fathers.getString(0) : "", values));
		}
		JSONArray groups = new JSONArray();
		if (store.categories.containsKey(category)) {
			JSONObject pf = store.adclip.getJSONObject("PhotoFilter");
			group.put(filter(pf.getString("Id"), pf.getString("Label"), pf.getString("FilterType"), "", new JSONArray()));
			groups.put(new JSONObject().put("ListFilters", group));
		}
		return new JSONObject().put("Groups", groups).put("ListFilters", main);
	}

	private JSONObject filter(String id, String label, String type, String dependsOn, JSONArray values) throws JSONException {
		return new JSONObject().put("DefaultValue", "").put("FilterType", type).put("Label", label).put("DependsOn", dependsOn).put("AdField", id)
				.put("Id", id).put("Suggestions", "").put("ImageUrl", store.base + "/img/filters/{ApplicationKey}/" + id + "_{ImageNumber}.png")
				.put("Values", values);
	}

	private JSONObject fieldValues(String region, String field, String parentValue) throws JSONException {
		JSONObject f = store.fields.get(field), country = store.country(region);
		JSONArray defaults = new JSONArray();
		if (f != null && "Currencies".equals(f.opt("Values")) && country != null)
			defaults.put(new JSONObject().put("Value", country.getString("IdCurrency")));
		JSONArray values = f == null ? new JSONArray() : ads.values(f, country == null ? "" : country.getString("IdRegion"), parentValue);
		return new JSONObject().put("Values", new JSONObject().put("Values", values)).put("DefaultValues", defaults);
	}

	private JSONObject childRegions(String id) throws JSONException {
		String parent = id.isEmpty() ? "0" : id;
		JSONArray items = new JSONArray();
		for (JSONObject r : store.children(parent))
			items.put(region(r));
		return new JSONObject().put("Items", items).put("Parents", store.path(parent));
	}

	private JSONObject region(JSONObject r) throws JSONException {
		return new JSONObject().put("IdRegion", r.getString("IdRegion")).put("Name", r.getString("Name"))
				.put("HasChildRegions", !store.children(r.getString("IdRegion")).isEmpty()).put("IdParent", r.getString("IdParent"));
	}

	private JSONObject countryDefaults(String id) throws JSONException {
		JSONObject c = store.country(id);
		if (c == null)
			return reply(Conta.NOT_FOUND, "CountryDefaults", new JSONArray());
		return reply(0, "CountryDefaults", new JSONArray().put(new JSONObject().put("IdCountry", c.getString("IdRegion")).put("Country", c.getString("Name"))
				.put("IdTimezone", c.getString("IdTimezone")).put("Language", c.getString("Language")).put("IdCurrency", c.getString("IdCurrency"))));
	}

	/** The nearest seeded region that has no children. */
	private JSONObject fromCoords(String latitude, String longitude) throws JSONException {
		double lat = Ads.number(latitude), lon = Ads.number(longitude), best = Double.MAX_VALUE;
		JSONObject nearest = null;
		for (JSONObject r : store.regions.values()) {
			double d = Math.pow(r.getDouble("Lat") - lat, 2) + Math.pow((r.getDouble("Lon") - lon) * Math.cos(Math.toRadians(lat)), 2);
			if (store.children(r.getString("IdRegion")).isEmpty() && d < best) {
				best = d;
				nearest = r;
			}
		}
		if (nearest == null)
			return reply(Conta.BAD, "IdRegion", "", "Name", "", "HasChildRegions", false, "IdParent", "", "Parents", new JSONArray());
		JSONObject o = region(nearest).put("Parents", store.path(nearest.getString("IdRegion")));
		return o.put("Status", reply(0).get("Status"));
	}

	// ---- search

	private List<Ad> search(Request r) throws JSONException {
		List<Ad> pool = new ArrayList<>();
		String owner = r.get("emailUserOwnerAds").trim();
		for (Ad a : store.ads.values())
			if (a.status() == 1 && (owner.isEmpty() || owner.equalsIgnoreCase(a.owner)))
				pool.add(a);
		return ads.select(pool, r, r.arg(0));
	}

	private JSONObject counters(String region) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject ag : Store.list(store.adclip.getJSONArray("Aggregators"))) {
			int n = 0;
			for (Ad a : store.ads.values())
				if (a.status() == 1 && store.categories.get(a.category).getString("IdAggregator").equals(ag.getString("IdAggregator"))
						&& (region.isEmpty() || region.equals("0") || store.within(store.regionOf(a), region)))
					n++;
			out.put(new JSONObject().put("IdAgregator", ag.getString("IdAggregator")).put("NumberOfAds", n));
		}
		return new JSONObject().put("Categories", out);
	}

	// ---- an ad's visitors

	private JSONObject reportAbuse(Request r) throws JSONException {
		Ad a = store.ad(r.arg(1));
		if (a == null || r.get("AbuseReason").trim().isEmpty())
			return reply(a == null ? Conta.NOT_FOUND : Conta.BAD, "AbuseReported", false);
		User u = store.byToken(r.get("UserToken"));
		store.abuseReports.add(new JSONObject().put("AdPublicKey", a.key).put("AbuseReason", r.get("AbuseReason"))
				.put("User", u == null ? "" : u.email).put("Date", netDate(System.currentTimeMillis())));
		return reply(0, "AbuseReported", true);
	}

	private JSONObject contact(Request r) throws JSONException {
		Ad a = store.ad(r.arg(1));
		if (a == null || a.status() != 1)
			return reply(a == null ? Conta.NOT_FOUND : Conta.NOT_ALLOWED, "IsContactSent", false);
		if (!r.get("contactEmail").contains("@") || r.get("message").trim().isEmpty())
			return reply(r.get("message").trim().isEmpty() ? Conta.BAD : Conta.EMAIL, "IsContactSent", false);
		User sender = store.byToken(r.get("userToken"));
		int number = 1;
		for (Contact c : store.contacts)
			number += c.ad.equals(a.key) ? 1 : 0;
		store.contacts.add(new Contact("C" + store.code(), a.key, a.owner, sender == null ? "" : sender.email, r.get("contactName"),
				r.get("contactEmail").trim(), r.get("contactPhone"), r.get("message"), number));
		return reply(0, "IsContactSent", true);
	}

	private JSONObject sendToEmail(Request r) throws JSONException {
		JSONArray to = r.get("ToEmails").trim().startsWith("{") ? new JSONObject(r.get("ToEmails")).optJSONArray("Emails") : null;
		boolean ok = to != null && to.length() > 0 && r.get("FromEmail").contains("@");
		for (int i = 0; ok && i < to.length(); i++)
			ok = to.getJSONObject(i).optString("Email").contains("@");
		if (!ok)
			return reply(Conta.EMAIL);
		JSONArray keys = new JSONArray();
		for (String k : Ads.split(r.get("AdPublicKeyList"))) {
			if (store.ad(k) == null)
				return reply(Conta.NOT_FOUND);
			keys.put(k);
		}
		if (keys.length() == 0)
			return reply(Conta.NOT_FOUND);
		User u = store.byToken(r.get("UserToken"));
		store.mails.add(new JSONObject().put("FromName", r.get("FromName").trim()).put("FromEmail", r.get("FromEmail")).put("Message", r.get("Message"))
				.put("To", to).put("AdPublicKeys", keys).put("User", u == null ? "" : u.email).put("Date", netDate(System.currentTimeMillis())));
		return reply(0);
	}

	private JSONObject feedback(Request r) throws JSONException {
		if (r.get("Message").trim().isEmpty())
			return reply(Conta.BAD, "IsFeedbackSent", false);
		if (!r.get("Email").isEmpty() && !r.get("Email").contains("@"))
			return reply(Conta.EMAIL, "IsFeedbackSent", false);
		JSONObject f = new JSONObject().put("IdRegion", r.arg(0));
		for (String k : new String[] {"Name", "Email", "Message", "UserToken", "DeviceId", "DeviceBrand", "DeviceModel", "BrowserInformation",
				"OperatingSystem", "ApplicationVersion"})
			f.put(k, r.get(k));
		store.feedback.add(f.put("Date", netDate(System.currentTimeMillis())));
		return reply(0, "IsFeedbackSent", true);
	}

	private JSONObject shorten(String longUrl) throws JSONException {
		if (!longUrl.contains("://"))
			return reply(Conta.BAD, "ShortUrl", "");
		for (Map.Entry<String, String> e : store.links.entrySet())
			if (e.getValue().equals(longUrl))
				return reply(0, "ShortUrl", store.base + "/s/" + e.getKey());
		String code = store.code();
		store.links.put(code, longUrl);
		return reply(0, "ShortUrl", store.base + "/s/" + code);
	}
}
