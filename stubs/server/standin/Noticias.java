// Stand-in for the AdClip REST backend and the news feeds (stubs/, not the real service): the news config (GetConfigValues, GetResources), the feed folder FUrl points at (version.xml, settings.xml, one RSS feed per section) and the pictures they name.
package standin;

import static standin.StandInServer.reply;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

final class Noticias {

	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	private final Store store;

	Noticias(Store store) {
		this.store = store;
	}

	Object answer(Request r) throws JSONException {
		if (r.route.equals("configurations/config/getconfigvalues"))
			return configValues(r.arg(1), r.arg(2));
		if (r.route.equals("configurations/translations/getresources"))
			return resources(r.arg(1), r.arg(2));
		String last = r.all[r.all.length - 1];
		if (r.first.equals("img"))
			return picture(last, true);
		if (!r.first.equals("news") || r.all.length < 2)
			return null;
		if (r.all.length == 2 && last.equalsIgnoreCase("version.xml"))
			return Reply.xml(XML + "<version>" + esc(store.news.getString("Version")) + "</version>\n");
		if (r.all.length == 2 && last.equalsIgnoreCase("settings.xml"))
			return settings();
		if (r.all.length == 3 && r.all[1].equalsIgnoreCase("feeds"))
			return feed(last.replaceFirst("(?i)\\.xml$", ""));
		if (r.all.length == 4 && r.all[1].equalsIgnoreCase("images"))
			return picture(r.all[2] + "_" + last, false);
		return null;
	}

	/** Keys under the $-path (a subtree: "$" is everything), all of them or the one named; Status.IsRead tells whether any was found. */
	private JSONObject configValues(String path, String key) throws JSONException {
		String node = path.endsWith("$") ? path : path + "$";
		JSONArray keys = new JSONArray();
		for (JSONObject group : Store.list(store.news.getJSONArray("Config"))) {
			if (!group.getString("Path").toLowerCase(Locale.ROOT).startsWith(node.toLowerCase(Locale.ROOT)))
				continue;
			JSONObject values = group.getJSONObject("Keys");
			for (Iterator<String> it = values.keys(); it.hasNext();) {
				String k = it.next();
				if (key.isEmpty() || key.equalsIgnoreCase(k))
					keys.put(new JSONObject().put("Key", k).put("Value", values.getString(k).replace("{base}", store.base))
							.put("Type", group.getString("Type")));
			}
		}
		JSONObject out = reply(keys.length() > 0 ? 0 : Conta.NOT_FOUND, "Keys", keys);
		out.getJSONObject("Status").put("IsRead", keys.length() > 0);
		return out;
	}

	private JSONObject resources(String type, String key) throws JSONException {
		JSONObject all = store.news.getJSONObject("Resources").optJSONObject(type);
		JSONArray out = new JSONArray();
		for (Iterator<String> it = all == null ? null : all.keys(); it != null && it.hasNext();) {
			String k = it.next();
			if (key.isEmpty() || key.equals(k))
				out.put(new JSONObject().put("ResourceKey", k).put("ResourceType", type).put("Translation", all.getString(k)));
		}
		return reply(out.length() > 0 ? 0 : Conta.NOT_FOUND, "Resources", out);
	}

	/** <settings><module id name type><section id name url/></module></settings>: the modules and their sections' feed URLs. */
	private Reply settings() throws JSONException {
		StringBuilder x = new StringBuilder(XML).append("<settings version=\"").append(esc(store.news.getString("Version"))).append("\">\n");
		for (JSONObject m : Store.list(store.news.getJSONArray("Modules"))) {
			x.append("\t<module id=\"").append(m.getInt("Id")).append("\" name=\"").append(esc(m.getString("Name")))
					.append("\" type=\"").append(esc(m.getString("Type"))).append("\">\n");
			for (JSONObject s : Store.list(m.getJSONArray("Sections")))
				x.append("\t\t<section id=\"").append(s.getInt("Id")).append("\" name=\"").append(esc(s.getString("Name")))
						.append("\" url=\"").append(store.base).append("/news/feeds/").append(s.getInt("Id")).append(".xml\"/>\n");
			x.append("\t</module>\n");
		}
		return Reply.xml(x.append("</settings>\n").toString());
	}

	/** RSS with the elements NoticiasHandler reads; every item carries every element, since the handler keeps values between items. */
	private Reply feed(String id) throws JSONException {
		for (JSONObject m : Store.list(store.news.getJSONArray("Modules")))
			for (JSONObject s : Store.list(m.getJSONArray("Sections"))) {
				if (!String.valueOf(s.getInt("Id")).equals(id))
					continue;
				StringBuilder x = new StringBuilder(XML).append("<rss version=\"2.0\">\n<channel>\n<title>").append(esc(s.getString("Name")))
						.append("</title>\n<link>").append(store.base).append("/news/</link>\n");
				for (JSONObject a : Store.list(s.getJSONArray("Articles"))) {
					long date = store.started - a.getInt("Hours") * 3600_000L;
					String pic = store.base + "/news/images/l/" + a.getString("Id") + ".jpg", video = a.optString("Video");
					x.append("<item>\n");
					element(x, "id", a.getString("Id"));
					element(x, "title", a.getString("Title"));
					element(x, "link", store.base + "/news/articles/" + a.getString("Id"));
					element(x, "pubDate", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(date)));
					element(x, "author", a.optString("Author"));
					element(x, "pretitle", a.optString("Pretitle"));
					element(x, "strapline", a.optString("Strapline"));
					element(x, "lead", a.optString("Lead"));
					element(x, "category", s.getString("Name"));
					element(x, "imagecredits", a.optString("Credits"));
					element(x, "imagecaption", a.optBoolean("Cover") ? new SimpleDateFormat("dd/MM/yyyy").format(new Date(date)) : a.optString("Caption"));
					element(x, "encoded", a.optString("Body"));
					x.append("<content url=\"").append(pic).append("\"/>\n<thumbnail url=\"").append(pic.replace("/l/", "/s/")).append("\"/>\n");
					// as a feed does, an article with no video has no videourl
					if (!video.isEmpty())
						x.append("<videourl url=\"").append(store.base + "/news/videos/" + video + ".mp4").append("\" title=\"").append(esc(a.optString("VideoTitle")))
								.append("\" thumbnail=\"").append(pic.replace("/l/", "/s/")).append("\"/>\n");
					x.append("</item>\n");
				}
				return Reply.xml(x.append("</channel>\n</rss>\n").toString());
			}
		return null;
	}

	private static void element(StringBuilder x, String name, String text) {
		x.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append(">\n");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A generated picture; the size letter is the folder (news: images/l/N101.jpg) or the end of the name (icons: NHMImage_m.png). */
	private static Reply picture(String name, boolean icon) {
		String stem = name.replaceFirst("\\.[A-Za-z]+$", "");
		int cut = icon ? stem.lastIndexOf('_') : stem.indexOf('_');
		String letter = cut < 0 ? "" : icon ? stem.substring(cut + 1) : stem.substring(0, cut), id = icon && cut >= 0 ? stem.substring(0, cut) : stem.substring(cut + 1);
		int[] size = Png.size(letter, icon);
		if (!icon && id.startsWith("C"))
			size = new int[] {size[1], size[0] * 4 / 3};
		return Reply.png(Png.make(size[0], size[1], id));
	}
}
