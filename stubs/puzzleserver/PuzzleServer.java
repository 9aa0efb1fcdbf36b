/*
 * STAND-IN: the game's online puzzle server (the mobile_*.php pages at
 * http://puzzle-server.example/Prism/). That server is not part of this project and is not
 * rebuilt here. This plain in-memory HTTP server answers the same form posts with the JSON the
 * app reads, from what has been posted to it since it started; nothing is stored on disk. The app
 * reaches it through the JVM proxy settings (http.proxyHost/http.proxyPort), so its URLs stay as
 * they are.
 */
package puzzleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PuzzleServer implements HttpHandler {

	private final Map<String, String> accounts;
	private final Map<Long, Map<String, Float>> ratings = new HashMap<Long, Map<String, Float>>();
	/** Each player's best score per puzzle: player, tools, seconds, bonus. */
	private final Map<Long, Map<String, int[]>> scores = new HashMap<Long, Map<String, int[]>>();
	private final Map<Long, String> titles = new HashMap<Long, String>();
	private final Map<Long, String> owners = new HashMap<Long, String>();
	private final Map<Long, Integer> downloads = new HashMap<Long, Integer>();
	private final List<Map<String, String>> performanceRows = new ArrayList<Map<String, String>>();
	private long nextId = 1001;
	private HttpServer server;

	/**
	 * @param accounts The players that may log in, each with their password.
	 */
	public PuzzleServer(Map<String, String> accounts) {
		this.accounts = new HashMap<String, String>(accounts);
	}

	/**
	 * Starts listening on a free port of this machine and returns that port.
	 */
	public synchronized int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/Prism/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		server.stop(0);
	}

	/** The average rating of a puzzle, or -1 when nobody rated it. */
	public synchronized float rating(long globalId) {
		Map<String, Float> byPlayer = ratings.get(globalId);
		if (byPlayer == null || byPlayer.isEmpty()) {
			return -1;
		}
		float sum = 0;
		for (Float rating : byPlayer.values()) {
			sum += rating;
		}
		return sum / byPlayer.size();
	}

	/** The best score of a puzzle as player,tools,seconds,bonus, or null. */
	public synchronized String topScore(long globalId) {
		Map<String, int[]> byPlayer = scores.get(globalId);
		String best = null;
		int[] bestScore = null;
		if (byPlayer != null) {
			for (Map.Entry<String, int[]> entry : byPlayer.entrySet()) {
				if (bestScore == null || better(entry.getValue(), bestScore)) {
					best = entry.getKey();
					bestScore = entry.getValue();
				}
			}
		}
		return best == null ? null
				: best + "," + bestScore[0] + "," + bestScore[1] + "," + bestScore[2];
	}

	public synchronized String title(long globalId) {
		return titles.get(globalId);
	}

	public synchronized int downloads(long globalId) {
		Integer count = downloads.get(globalId);
		return count == null ? 0 : count;
	}

	public synchronized List<Map<String, String>> performanceRows() {
		return new ArrayList<Map<String, String>>(performanceRows);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> form = readForm(exchange.getRequestBody());
		String answer;
		synchronized (this) {
			answer = answer(page, form);
		}
		byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The JSON answer to a page, or null for a page this server doesn't have. */
	private String answer(String page, Map<String, String> form) {
		if (page.equals("mobile_login.php")) {
			return loggedIn(form) ? ok("") : error("Invalid username or password.");
		} else if (page.equals("mobile_info.php")) {
			StringBuilder info = new StringBuilder();
			for (long id : ids(form.get("ids"))) {
				if (!known(id)) {
					continue;
				}
				info.append(info.length() == 0 ? "" : ",").append("{\"global_id\":").append(id);
				if (rating(id) != -1) {
					info.append(",\"rating\":").append(rating(id));
				}
				if (topScore(id) != null) {
					info.append(",\"top_score\":").append(quote(topScore(id)));
				}
				if (titles.containsKey(id)) {
					info.append(",\"title\":").append(quote(titles.get(id)));
				}
				info.append('}');
			}
			return ok(",\"info\":[" + info + "]");
		} else if (page.equals("mobile_download.php")) {
			for (long id : ids(form.get("ids"))) {
				if (!known(id)) {
					return error("No such puzzle.");
				}
				downloads.put(id, downloads(id) + 1);
			}
			return ok("");
		} else if (page.equals("mobile_data.php")) {
			performanceRows.add(form);
			return ok("");
		} else if (!page.equals("mobile_upload.php") && !page.equals("mobile_rename.php")
				&& !page.equals("mobile_rate.php") && !page.equals("mobile_score.php")) {
			return null;
		}

		// The pages below need a known player.
		if (!loggedIn(form)) {
			return error("Invalid username or password.");
		}
		String player = form.get("username");
		if (page.equals("mobile_upload.php")) {
			long id = nextId++;
			titles.put(id, form.get("title"));
			owners.put(id, player);
			return ok(",\"global_id\":" + id);
		} else if (page.equals("mobile_rename.php")) {
			long id = Long.parseLong(form.get("id"));
			if (!player.equals(owners.get(id))) {
				return error("Only the puzzle's author may rename it.");
			}
			titles.put(id, form.get("new_title"));
			return ok("");
		} else if (page.equals("mobile_rate.php")) {
			long[] ids = ids(form.get("ids"));
			String[] values = form.get("ratings").split(",");
			for (int i = 0; i < ids.length; i++) {
				if (!ratings.containsKey(ids[i])) {
					ratings.put(ids[i], new HashMap<String, Float>());
				}
				ratings.get(ids[i]).put(player, Float.parseFloat(values[i]));
			}
			return ok("");
		} else {
			long[] ids = ids(form.get("ids"));
			String[] values = form.get("scores").split(";");
			for (int i = 0; i < ids.length; i++) {
				String[] fields = values[i].split(",", -1);
				int[] score = new int[] { Integer.parseInt(fields[1]), Integer.parseInt(fields[2]),
						Integer.parseInt(fields[3]) };
				if (!scores.containsKey(ids[i])) {
					scores.put(ids[i], new HashMap<String, int[]>());
				}
				int[] old = scores.get(ids[i]).get(player);
				if (old == null || better(score, old)) {
					scores.get(ids[i]).put(player, score);
				}
			}
			return ok("");
		}
	}

	/** Fewer tools, then a bigger bonus, then fewer seconds. */
	private static boolean better(int[] score, int[] than) {
		return score[0] < than[0] || (score[0] == than[0] && score[2] > than[2])
				|| (score[0] == than[0] && score[2] == than[2] && score[1] < than[1]);
	}

	private boolean known(long id) {
		return ratings.containsKey(id) || scores.containsKey(id) || titles.containsKey(id);
	}

	private boolean loggedIn(Map<String, String> form) {
		String password = accounts.get(form.get("username"));
		return password != null && password.equals(form.get("password"));
	}

	private static long[] ids(String text) {
		List<Long> ids = new ArrayList<Long>();
		for (String id : (text == null ? "" : text).split(",")) {
			if (!id.trim().equals("")) {
				ids.add(Long.parseLong(id.trim()));
			}
		}
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	private static String ok(String more) {
		return "{\"status\":\"ok\"" + more + "}";
	}

	private static String error(String message) {
		return "{\"status\":\"error\",\"error_msg\":" + quote(message) + "}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return form;
	}
}
