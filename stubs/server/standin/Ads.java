// Stand-in for the AdClip REST backend and the news feeds (stubs/, not the real service): what the ad endpoints share, an ad's detail, field values, and the query (text, category, region, filters, sort, page).
package standin;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Request;
import standin.Store.Ad;
import standin.Store.Photo;
import standin.Store.User;

final class Ads {

	static final String CURRENCY = "100", TITLE = "102", DESCRIPTION = "103", PRICE = "104";
	static final String[] STATUSES = {"0", "6", "1", "2", "3", "5", "4"};

	private final Store store;

	Ads(Store store) {
		this.store = store;
	}

	// ---- an ad as GetAd / GetMyAd answer it

	JSONObject detail(Ad a, String idCurrency, boolean owner) throws JSONException {
		JSONObject cat = store.categories.get(a.category);
		String region = store.regionOf(a);
		JSONArray path = store.path(region);
		StringBuilder place = new StringBuilder();
		for (int i = path.length() - 1; i > 0; i--)
			place.append(place.length() > 0 ? ", " : "").append(path.getJSONObject(i).getString("Name"));
		JSONObject own = store.currencies.get(a.fields.getOrDefault(CURRENCY, "32"));
		JSONObject shown = store.currencies.containsKey(idCurrency) ? store.currencies.get(idCurrency) : own;
		double price = number(a.fields.get(PRICE));
		String title = a.fields.getOrDefault(TITLE, "");
		User u = store.user(a.owner);
		JSONObject d = new JSONObject()
				.put("AdAge", String.valueOf((System.currentTimeMillis() - a.created) / Store.DAY))
				.put("AdPubKey", a.key)
				.put("AdUrl", store.base + "/Ads/" + a.key)
				.put("AdRegions", path)
				.put("AdUserRef", "REF-" + a.key.substring(2))
				.put("Category", cat.getString("IdAggregator"))
				.put("CategoryName", cat.getString("AggregatorName"))
				.put("Comments", "")
				.put("Currency", own.getString("IdCurrency"))
				.put("Description", a.fields.getOrDefault(DESCRIPTION, ""))
				.put("DisplayCurrency", shown.getString("Symbol"))
				.put("DisplayPrice", Double.isNaN(price) ? "" : money(price / own.getDouble("Rate") * shown.getDouble("Rate"), shown))
				.put("IsTrade", a.trade)
				.put("Language", u.details.optString("IdLanguage", "pt-PT"))
				.put("ModificationDateTime", StandInServer.netDate(a.modified))
				.put("OriginalPrice", Double.isNaN(price) ? JSONObject.NULL : a.fields.get(PRICE))
				.put("Price", Double.isNaN(price) ? JSONObject.NULL : money(price, own))
				.put("ShortTitle", title.length() > 30 ? title.substring(0, 30) : title)
				.put("SubCategory", a.category)
				.put("SubCategoryName", cat.getString("Name"))
				.put("TemplateTitle", title)
				.put("TemplateLine1", "")
				.put("TemplateLine2", place.length() > 0 ? place.toString() : path.optJSONObject(0) == null ? "" : path.getJSONObject(0).getString("Name"))
				.put("TemplateLine3", cat.getString("Name"))
				.put("TemplateLine4", new SimpleDateFormat("dd/MM/yyyy").format(new Date(a.modified)))
				.put("Title", title)
				.put("PhotosUrlTemplate", store.base + "/Photos/{ImageID}/{Size}")
				.put("IdStatus", String.valueOf(a.status()))
				.put("Status", store.adclip.getJSONObject("Statuses").getString(String.valueOf(a.status())))
				.put("ExpirationDate", StandInServer.netDate(a.expires));
		JSONArray photos = new JSONArray();
		a.photos.sort(Comparator.comparingInt(p -> p.order));
		for (Photo p : a.photos)
			photos.put(new JSONObject().put("ImageId", p.id).put("Size", String.valueOf(store.images.get(p.id).length))
					.put("IsMain", p.main).put("Order", p.order));
		d.put("Photos", photos);
		JSONArray props = new JSONArray();
		StringBuilder line1 = new StringBuilder();
		for (Map.Entry<String, String> e : a.fields.entrySet()) {
			JSONObject f = store.fields.get(e.getKey());
			boolean extra = !Arrays.asList(CURRENCY, TITLE, DESCRIPTION, PRICE).contains(e.getKey());
			if (f == null || !(owner || extra))
				continue;
			JSONArray values = new JSONArray();
			StringBuilder shownValue = new StringBuilder();
			for (String v : split(e.getValue())) {
				String label = label(f, v);
				values.put(new JSONObject().put("Key", v).put("Value", label));
				shownValue.append(shownValue.length() > 0 ? ", " : "").append(label);
			}
			boolean shortView = extra && !f.getString("Type").equals("RegionList");
			if (shortView)
				line1.append(line1.length() > 0 ? ", " : "").append(shownValue);
			props.put(new JSONObject().put("Label", f.getString("Name")).put("PropertyID", e.getKey()).put("Value", shownValue.toString())
					.put("ShortView", String.valueOf(shortView)).put("ShortViewOrder", String.valueOf(props.length() + 1))
					.put("ShowLabel", true).put("Show", extra).put("Values", values));
		}
		d.put("TemplateLine1", line1.toString()).put("Properties", props);
		d.put("OwnerInfo", new JSONObject().put("Address", u.details.optString("Address")).put("AdvName", u.name())
				.put("City", u.details.optString("City")).put("Fax", u.details.optString("Fax")).put("Icon", "")
				.put("Mobile", u.details.optString("Mobile")).put("Phone", u.details.optString("Phone")).put("Url", "")
				.put("ZipCode", u.details.optString("ZipCode")).put("ShowContactInfo", String.valueOf(u.details.optBoolean("ShowContacts")))
				.put("IsProfessional", a.trade));
		return d;
	}

	private static String money(double value, JSONObject currency) throws JSONException {
		return String.format(new Locale("pt", "PT"), "%,.2f %s", value, currency.getString("Symbol")).replace('\u00a0', ' ');
	}

	// ---- field values

	/** A field's values for a country, those of the given parent value when the field depends on another. */
	JSONArray values(JSONObject f, String country, String parentValue) throws JSONException {
		JSONArray out = new JSONArray();
		if (f.getString("Type").equals("RegionList")) {
			String parent = f.getInt("Level") == 1 ? country : parentValue;
			for (JSONObject r : store.children(parent))
				out.put(new JSONObject().put("Value", r.getString("IdRegion")).put("Father", parent).put("Label", r.getString("Name")));
		} else if ("Currencies".equals(f.opt("Values"))) {
			for (JSONObject c : store.currencies.values())
				out.put(new JSONObject().put("Value", c.getString("IdCurrency")).put("Father", "").put("Label", c.getString("Code")));
		} else
			for (JSONObject v : Store.list(f.optJSONArray("Values")))
				if (f.optJSONArray("Fathers") == null || parentValue.isEmpty() || parentValue.equals(v.optString("Father")))
					out.put(new JSONObject().put("Value", v.getString("Value")).put("Father", v.optString("Father")).put("Label", v.getString("Label")));
		return out;
	}

	String label(JSONObject f, String value) throws JSONException {
		String type = f.getString("Type");
		if (type.equals("RegionList"))
			return store.regions.containsKey(value) ? store.regions.get(value).getString("Name") : value;
		if (type.equals("String") || type.equals("Number"))
			return value;
		JSONArray all = values(f, "", "");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("Value").equals(value))
				return all.getJSONObject(i).getString("Label");
		return value;
	}

	// ---- the query shared by search and my ads

	/** The ads of the pool that match the request's text, category list, JSON filters and region. */
	List<Ad> select(Collection<Ad> pool, Request r, String region) throws JSONException {
		List<String> words = new ArrayList<>(Arrays.asList(plain(r.get("searchExpression")).trim().split("\\s+")));
		words.remove("");
		Set<String> cats = new HashSet<>(split(r.get("categoryList")));
		JSONArray filters = new JSONArray();
		if (r.get("jsonFilters").trim().startsWith("{"))
			filters = new JSONObject(r.get("jsonFilters")).optJSONArray("FilterValues");
		List<Ad> out = new ArrayList<>();
		for (Ad a : pool) {
			JSONObject cat = store.categories.get(a.category);
			if (!cats.isEmpty() && !cats.contains(a.category) && !cats.contains(cat.getString("IdAggregator")))
				continue;
			if (!region.isEmpty() && !region.equals("0") && !store.within(store.regionOf(a), region))
				continue;
			String text = plain(text(a, cat));
			boolean ok = true;
			for (String w : words)
				ok &= text.contains(w);
			for (int i = 0; ok && filters != null && i < filters.length(); i++) {
				String id = "", value = "";
				JSONObject fv = filters.getJSONObject(i);
				for (Iterator<String> it = fv.keys(); it.hasNext();) {
					String k = it.next();
					if (k.equalsIgnoreCase("idField"))
						id = fv.getString(k);
					else if (k.equalsIgnoreCase("value"))
						value = fv.getString(k);
				}
				ok = matches(a, id, value);
			}
			if (ok)
				out.add(a);
		}
		return out;
	}

	private String text(Ad a, JSONObject cat) throws JSONException {
		StringBuilder s = new StringBuilder(cat.getString("Name")).append(' ').append(cat.getString("AggregatorName"));
		for (Map.Entry<String, String> e : a.fields.entrySet())
			if (store.fields.containsKey(e.getKey()))
				for (String v : split(e.getValue()))
					s.append(' ').append(label(store.fields.get(e.getKey()), v));
		return s.toString();
	}

	private boolean matches(Ad a, String id, String value) throws JSONException {
		if (value.isEmpty())
			return true;
		if (id.equals(store.adclip.getJSONObject("PhotoFilter").getString("Id")))
			return !value.equals("1") || !a.photos.isEmpty();
		JSONObject f = store.fields.get(id);
		if (f == null)
			return true;
		String type = f.getString("Type"), mine = a.fields.getOrDefault(id, "");
		if (type.equals("Number")) {
			String[] range = value.split(",", -1);
			double x = number(mine), min = number(range[0]), max = range.length > 1 ? number(range[1]) : Double.NaN;
			return !Double.isNaN(x) && (Double.isNaN(min) || x >= min) && (Double.isNaN(max) || x <= max);
		}
		for (String v : split(value))
			if (type.equals("RegionList") ? store.within(store.regionOf(a), v) : split(mine).contains(v))
				return true;
		return false;
	}

	/** Sorts by the option whose Key is given ("" or unknown: most recent first). */
	void sort(List<Ad> list, String key, String optionsName) throws JSONException {
		String order = "date-desc";
		for (JSONObject o : Store.list(store.adclip.getJSONArray(optionsName)))
			if (o.getString("Key").equals(key))
				order = o.getString("Order");
		Comparator<Ad> byDate = Comparator.comparingLong(a -> a.modified);
		switch (order) {
		case "date-asc":
			list.sort(byDate);
			break;
		case "expires":
			list.sort(Comparator.comparingLong(a -> a.expires));
			break;
		case "title":
			list.sort(Comparator.comparing(a -> plain(a.fields.getOrDefault(TITLE, ""))));
			break;
		case "price-asc":
		case "price-desc":
			Comparator<Ad> byPrice = Comparator.comparingDouble(this::euros);
			list.sort(order.equals("price-asc") ? byPrice : byPrice.reversed());
			break;
		default:
			list.sort(byDate.reversed());
		}
	}

	private double euros(Ad a) {
		double p = number(a.fields.get(PRICE));
		JSONObject c = store.currencies.get(a.fields.getOrDefault(CURRENCY, "32"));
		return Double.isNaN(p) ? Double.MAX_VALUE : p / (c == null ? 1 : c.optDouble("Rate", 1));
	}

	/** The keys of one page ("page" from 1, "resultsPerPage"; empty = everything) as [{AdPublickey}]. */
	static JSONArray page(List<Ad> list, Request r) throws JSONException {
		int per = (int) number(r.get("resultsPerPage")), page = (int) number(r.get("page"));
		int from = per > 0 && page > 1 ? (page - 1) * per : 0, to = per > 0 ? Math.min(list.size(), from + per) : list.size();
		JSONArray out = new JSONArray();
		for (int i = from; i < to; i++)
			out.put(new JSONObject().put("AdPublickey", list.get(i).key));
		return out;
	}

	/** [{IdCategory, ResultsFound, IdAggregator}] for the categories that have ads in the list. */
	JSONArray perCategory(List<Ad> list) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : store.categories.values()) {
			int n = 0;
			for (Ad a : list)
				n += a.category.equals(c.getString("IdCategory")) ? 1 : 0;
			if (n > 0)
				out.put(new JSONObject().put("IdCategory", c.getString("IdCategory")).put("ResultsFound", n).put("IdAggregator", c.getString("IdAggregator")));
		}
		return out;
	}

	static List<String> split(String s) {
		List<String> l = new ArrayList<>();
		for (String v : s.split(","))
			if (!v.trim().isEmpty())
				l.add(v.trim());
		return l;
	}

	static double number(String s) {
		try {
			return Double.parseDouble(s.trim().replace(',', '.'));
		} catch (RuntimeException e) {
			return Double.NaN;
		}
	}

	static String plain(String s) {
		return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
