/*
 * Stand-in for the REST message server that RestServicePool calls, which can't be had here.
 * It runs in-process on a loopback port, keeps its state in memory and loads its users, their
 * messages and the organisation's branding from stubs/data/data.json; the attachment and branding
 * files lie beside that file.
 */
package com.accenture.securemessenger.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every endpoint lies under BASE. Login, getmessages and changepassword answer their status in
 * the JSON body; a call with an unknown auth id gets 401.
 */
public class MessageServer {
	public static final String BASE = "/service";
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final Gson GSON = new Gson();

	private final HttpServer server;
	private final File dataFolder;
	private final Data data;
	private final Map<String, Account> sessions = new HashMap<String, Account>();

	static class Data {
		String version;
		int maxAttempts;
		int lockMinutes;
		String colour;
		Map<String, String[]> brandingImages;
		List<Account> users;
	}

	static class Account {
		String username;
		String password;
		boolean active;
		boolean ownBranding;
		List<String> securityQuestions;
		List<JsonObject> messages;
		int failedAttempts;
		long lockedUntil;
		Set<Integer> received = new HashSet<Integer>();
		String token;
		int securityQuestionId;
		String securityQuestionAnswer;
	}

	private MessageServer(File dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		String json = new String(Files.readAllBytes(new File(dataFolder, "data.json").toPath()), StandardCharsets.UTF_8);
		data = GSON.fromJson(json, Data.class);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(BASE, exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", e.toString());
			}
		});
		server.start();
	}

	/** Starts the server on a free loopback port with the data in the given folder. */
	public static MessageServer start(File dataFolder) throws IOException {
		return new MessageServer(dataFolder);
	}

	public void stop() {
		server.stop(0);
	}

	/** The base address that the app's server settings take. */
	public String getURL() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + BASE;
	}

	public synchronized void setVersion(String version) {
		data.version = version;
	}

	/** Adds a message for a user, as a sender would; it is new until the app says it was received. */
	public synchronized int addMessage(String username, String messageName, String messageContent) {
		Account account = account(username);
		int id = 0;
		for (Account each : data.users) {
			for (JsonObject message : each.messages) {
				id = Math.max(id, message.get("messageID").getAsInt());
			}
		}
		JsonObject message = new JsonObject();
		message.addProperty("messageID", id + 1);
		message.addProperty("messageName", messageName);
		message.addProperty("messageContent", messageContent);
		message.addProperty("sentBy", "Head Office");
		message.addProperty("dateCreated", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date()));
		message.addProperty("actionTime", new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(System.currentTimeMillis() + 86400000L)));
		message.addProperty("audioLink", "");
		message.addProperty("videoLink", "");
		message.addProperty("documents", "");
		message.addProperty("forceMedia", false);
		message.addProperty("hasRead", false);
		account.messages.add(message);
		return id + 1;
	}

	public synchronized String getToken(String username) {
		return account(username).token;
	}

	public synchronized boolean isActive(String username) {
		return account(username).active;
	}

	public synchronized boolean hasRead(String username, int messageID) {
		return message(account(username), messageID).get("hasRead").getAsBoolean();
	}

	private Account account(String username) {
		for (Account account : data.users) {
			if (account.username.equalsIgnoreCase(username)) {
				return account;
			}
		}
		return null;
	}

	private JsonObject message(Account account, int messageID) {
		for (JsonObject message : account.messages) {
			if (message.get("messageID").getAsInt() == messageID) {
				return message;
			}
		}
		return null;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
		String call = path.length > 1 ? path[1] : "";
		JsonObject body = readBody(exchange);

		if (call.equals("version")) {
			send(exchange, 200, "text/plain", data.version);
		} else if (call.equals("newlogin") || call.equals("login")) {
			login(exchange, body, call.equals("newlogin"));
		} else if (call.equals("deactivateuser")) {
			Account account = account(body.get("username").getAsString());
			if (account != null && account.password.equals(body.get("password").getAsString())) {
				account.active = false;
				send(exchange, 200, "text/xml", "<response><status>200</status><errorMessages/></response>");
			} else {
				send(exchange, 200, "text/xml", "<response><status>401</status><errorMessages>Wrong email or password</errorMessages></response>");
			}
		} else if (call.equals("branding") && path.length == 3) {
			sendFile(exchange, path[2]);
		} else if (path.length == 4 && (call.equals("orgimages") || call.equals("audio") || call.equals("video") || call.equals("doc"))) {
			Account account = sessions.get(path[2]);
			if (account == null) {
				send(exchange, 401, "text/plain", "Unknown auth id");
			} else if (call.equals("orgimages")) {
				String[] images = data.brandingImages.get(path[3]);
				String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + BASE + "/branding/";
				JsonObject branding = new JsonObject();
				branding.addProperty("logoImage", host + images[0]);
				branding.addProperty("titleImage", host + images[1]);
				branding.addProperty("colour", data.colour);
				branding.addProperty("authId", path[2]);
				send(exchange, 200, "application/json", branding.toString());
			} else {
				JsonObject message = message(account, Integer.parseInt(path[3]));
				String link = message == null ? "" : message.get(call.equals("audio") ? "audioLink" : call.equals("video") ? "videoLink" : "documents").getAsString();
				sendFile(exchange, link);
			}
		} else {
			Account account = body == null || !body.has("authId") ? null : sessions.get(body.get("authId").getAsString());
			if (account == null) {
				send(exchange, 401, "text/plain", "Unknown auth id");
			} else {
				authenticated(exchange, call, body, account);
			}
		}
	}

	private void login(HttpExchange exchange, JsonObject body, boolean newLogin) throws IOException {
		Account account = account(body.get("username").getAsString());
		JsonObject user = new JsonObject();
		if (account == null) {
			user.addProperty("status", 1002);
		} else if (account.lockedUntil > System.currentTimeMillis()) {
			user.addProperty("status", 1003);
			user.addProperty("errorMessage", String.valueOf((account.lockedUntil - System.currentTimeMillis() + 59999) / 60000));
		} else if (account.password.equals(body.get("password").getAsString())) {
			account.failedAttempts = 0;
			String authId = UUID.randomUUID().toString();
			sessions.put(authId, account);
			user.addProperty("status", 200);
			user.addProperty("authId", authId);
			user.addProperty("active", account.active);
			user.addProperty("ownBranding", account.ownBranding);
			user.add("securityQuestions", GSON.toJsonTree(account.securityQuestions));
		} else if (++account.failedAttempts >= data.maxAttempts) {
			account.failedAttempts = 0;
			account.lockedUntil = System.currentTimeMillis() + data.lockMinutes * 60000L;
			user.addProperty("status", 1003);
			user.addProperty("errorMessage", String.valueOf(data.lockMinutes));
		} else {
			user.addProperty("status", 1001);
			user.addProperty("errorMessage", String.valueOf(data.maxAttempts - account.failedAttempts));
		}
		// The old login knows no status codes: anything but success is a refusal.
		if (!newLogin && user.get("status").getAsInt() != 200) {
			send(exchange, 401, "text/plain", "Login refused");
		} else {
			send(exchange, 200, "application/json", user.toString());
		}
	}

	private void authenticated(HttpExchange exchange, String call, JsonObject body, Account account) throws IOException {
		String authId = body.get("authId").getAsString();
		JsonObject answer = new JsonObject();
		answer.addProperty("authId", authId);
		if (call.equals("getmessages")) {
			answer.add("messages", GSON.toJsonTree(account.messages));
		} else if (call.equals("messages")) {
			List<Integer> ids = new ArrayList<Integer>();
			for (JsonObject message : account.messages) {
				if (!account.received.contains(message.get("messageID").getAsInt())) {
					ids.add(message.get("messageID").getAsInt());
				}
			}
			answer.add("msgIds", GSON.toJsonTree(ids));
		} else if (call.equals("message")) {
			JsonObject message = message(account, body.get("msgId").getAsInt());
			if (message == null) {
				send(exchange, 404, "text/plain", "No such message");
				return;
			}
			answer = message.deepCopy();
			answer.addProperty("authId", authId);
		} else if (call.equals("changepassword")) {
			if (account.password.equals(body.get("password").getAsString())) {
				answer.addProperty("status", 400);
				answer.addProperty("errorMessages", "The new password must differ from the old one");
			} else {
				account.password = body.get("password").getAsString();
				account.securityQuestionId = body.get("securityQuestionId").getAsInt();
				account.securityQuestionAnswer = body.get("securityQuestionAnswer").getAsString();
				account.active = true;
				answer.addProperty("status", 200);
			}
		} else {
			if (call.equals("hasrecieved")) {
				account.received.add(body.get("msgId").getAsInt());
			} else if (call.equals("hasrecievedmultiple")) {
				for (Integer id : GSON.fromJson(body.get("msgIds"), Integer[].class)) {
					account.received.add(id);
				}
			} else if (call.equals("hasread")) {
				message(account, body.get("msgId").getAsInt()).addProperty("hasRead", true);
			} else if (call.equals("updatetoken")) {
				account.token = body.get("token").getAsString();
			} else {
				send(exchange, 404, "text/plain", "No such call");
				return;
			}
			send(exchange, 200, "application/json", GSON.toJson(authId));
			return;
		}
		send(exchange, 200, "application/json", answer.toString());
	}

	private JsonObject readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		String text = out.toString(StandardCharsets.UTF_8).trim();
		return text.startsWith("{") ? GSON.fromJson(text, JsonObject.class) : null;
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException {
		File file = new File(dataFolder, name);
		if (name.isEmpty() || !file.isFile()) {
			send(exchange, 404, "text/plain", "No such file");
		} else {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
