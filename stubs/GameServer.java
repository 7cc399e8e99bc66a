// Stand-in for the game server (not the real one): it keeps games and logs as files in a folder,
// and player lists and mailboxes in memory, and answers the calls that Main, Game, Logger and Connect make.
// Start: java stubs/GameServer.java [port] [folder]   (defaults 8080 and gamedata), on 127.0.0.1.
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
	static File folder;
	static int lastPlayer = 0;
	static int lastComputer = 0;
	static Map<String, List<String>> players = new HashMap<>(); // game -> player ids
	static Map<String, StringBuilder> mailboxes = new HashMap<>(); // player id -> lines

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		folder = new File(args.length > 1 ? args[1] : "gamedata");
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", GameServer::handle);
		server.start();
		System.out.println("Game server stand-in on http://127.0.0.1:" + port + "/ keeping games in " + folder);
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/gamedata/")) {
			File file = new File(folder, call);
			if (file.isFile())
				answer(exchange, 200, Files.readAllBytes(file.toPath()));
			else
				answer(exchange, 404, new byte[0]);
			return;
		}
		// the values come URL-encoded; their bytes are kept as ISO-8859-1 characters
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			int eq = field.indexOf('=');
			if (eq > 0)
				form.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.ISO_8859_1));
		}
		String reply = call(call, form);
		if (reply == null)
			answer(exchange, 404, new byte[0]);
		else
			answer(exchange, 200, reply.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String call(String call, Map<String, String> form) throws IOException {
		String data = form.get("data");
		switch (call) {
		case "gamesend.pl": {
			int game = 1;
			while (new File(folder, game + "data.txt").exists())
				game++;
			StringBuilder text = new StringBuilder(form.get("type") + "\n");
			for (int i = 1; form.containsKey("" + i); i++)
				text.append(form.get("" + i)).append("\n");
			write(game + "data.txt", text.toString(), false);
			return game + "\n";
		}
		case "gamelog.php": {
			String game = form.get("file");
			write(game + "log.txt", data + "\n", true);
			int count = Files.readAllLines(new File(folder, game + "log.txt").toPath(), StandardCharsets.ISO_8859_1).size();
			write(game + "data.new.txt", count + "\n", false);
			return "OK\n";
		}
		case "getport.pl":
			return ++lastPlayer + "\n";
		case "addcomm.pl":
			list(data).add(form.get("data1"));
			return "OK\n";
		case "readcomm.php":
			return lines(list(data));
		case "readcomminc.php":
			return from(lines(list(data)), form.get("data1"));
		case "startnow.pl":
			fillGroup(list(data), form.get("data1"), Integer.parseInt(form.get("data2")), true);
			return "OK\n";
		case "quitnow.pl":
			fillGroup(list(data), form.get("data1"), Integer.parseInt(form.get("data2")), false);
			return "OK\n";
		case "sendplayer.php": {
			StringBuilder mailbox = mailboxes.computeIfAbsent(data, k -> new StringBuilder());
			for (int i = 1; form.containsKey("data" + i); i++)
				mailbox.append(form.get("data" + i)).append("\n");
			return "OK\n";
		}
		case "readplayer.php":
			return from("" + mailboxes.getOrDefault(data, new StringBuilder()), form.get("data1"));
		}
		return null;
	}

	// the free places of the group of the given size that holds the id get computer players, or "-1" when it quits
	static void fillGroup(List<String> list, String id, int size, boolean computers) {
		int index = list.indexOf(id);
		if (index < 0)
			return;
		int end = index - index % size + size;
		while (list.size() < end)
			list.add(computers ? "0000" + ++lastComputer : "-1");
	}

	static List<String> list(String game) {
		return players.computeIfAbsent(game, k -> new ArrayList<>());
	}

	static String lines(List<String> list) {
		StringBuilder text = new StringBuilder();
		for (String line : list)
			text.append(line).append("\n");
		return text.toString();
	}

	// the text from byte pos on, nothing when there is nothing new
	static String from(String text, String pos) {
		int start = Integer.parseInt(pos);
		return start < text.length() ? text.substring(start) : "";
	}

	static void write(String name, String text, boolean append) throws IOException {
		Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.CREATE,
				append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
	}

	static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
