// Stand-in for the news backend the app reads (section feeds, one article, comments read and post,
// login, newsletter sign-up, toaster, magazine covers, election results and zone files, the realtime
// database node, the Mediametrie ping, images), which cannot be had: a small JDK HTTP server over the
// JSON files of stubs/backend-data/ (system property "backend.data", read on each request), on
// http://localhost:8321.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    public static final int DEFAULT_PORT = 8321;

    /** Folders served as plain files: path + ".json" unless the path names a file already. */
    private static final List<String> FILE_ROOTS = Arrays.asList("toaster", "mag", "elections", "db");

    /** Objects as maps, arrays as lists, numbers written back as they were read, nulls kept. */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
            .serializeNulls().disableHtmlEscaping().create();

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static int sPort;
    private static int sCommentCount;
    /** Comments posted since start, newest first, by article id. */
    private static final Map<String, List<Object>> sComments = new HashMap<>();
    private static final List<Map<String, String>> sNewsletters = new ArrayList<>();
    /** Mediametrie pings received since start (GET mediametrie/received lists them). */
    private static final List<Object> sPings = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in on http://localhost:" + sPort + "/ serving " + data().getAbsolutePath());
    }

    public static synchronized void start(int port) throws IOException {
        if (sServer != null) {
            return;
        }
        sPort = port;
        sComments.clear();
        sNewsletters.clear();
        sServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "{\"error\":" + GSON.toJson(String.valueOf(e.getMessage())) + "}");
                } finally {
                    exchange.close();
                }
            }
        });
        sExecutor = Executors.newFixedThreadPool(4);
        sServer.setExecutor(sExecutor);
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sExecutor.shutdown();
            sServer = null;
        }
    }

    private static void route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.substring(1).split("/");
        String root = parts[0];

        if (root.equals("img")) {
            sendImage(exchange, parts[parts.length - 1]);
            return;
        }
        // the app sends its Api-Key on every API call; the database and images go without
        if (!root.equals("db") && isBlank(exchange.getRequestHeaders().getFirst("Api-Key"))) {
            send(exchange, 403, "{\"error\":\"missing Api-Key\"}");
            return;
        }
        if (method.equals("POST")) {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            if (root.equals("comments")) {
                postComment(exchange, form);
            } else if (root.equals("login")) {
                login(exchange, form);
            } else if (root.equals("newsletter")) {
                newsletter(exchange, form);
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
            return;
        }
        if (!method.equals("GET")) {
            send(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }

        String last = parts[parts.length - 1];
        if (root.equals("mediametrie") && parts.length == 2 && last.equals("received")) {
            // the pings received since start, as their query strings
            synchronized (sPings) {
                send(exchange, 200, envelope(new ArrayList<>(sPings)));
            }
        } else if (root.equals("mediametrie")) {
            synchronized (sPings) {
                sPings.add(String.valueOf(exchange.getRequestURI().getQuery()));
            }
            send(exchange, 200, "");
        } else if (root.equals("feeds") && parts.length == 2 && isId(last)) {
            feed(exchange, last);
        } else if (root.equals("articles") && parts.length == 3 && isId(last)) {
            Map<String, Object> article = article(last);
            send(exchange, article == null ? 404 : 200, article == null ? "{\"error\":\"no article " + last + "\"}" : envelope(article));
        } else if (root.equals("comments") && parts.length == 3 && isId(last)) {
            // comments/<channel slug>/<article id>: the slug must be the article's channel
            Map<String, Object> article = article(last);
            Object channel = article == null ? null : article.get("channel");
            if (!(channel instanceof Map) || !parts[1].equals(((Map<?, ?>) channel).get("slug"))) {
                send(exchange, 404, "{\"error\":\"no article " + last + " in " + parts[1] + "\"}");
                return;
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("comments", comments(last));
            send(exchange, 200, envelope(response));
        } else if (FILE_ROOTS.contains(root) && !path.contains("..")) {
            File file = new File(data(), path.endsWith(".json") ? path : path + ".json");
            if (file.isFile()) {
                send(exchange, 200, read(file));
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** A feed file lists article ids; the answer holds the articles themselves. */
    private static void feed(HttpExchange exchange, String slug) throws IOException {
        File file = new File(data(), "feeds/" + slug + ".json");
        if (!file.isFile()) {
            send(exchange, 404, "{\"error\":\"no feed " + slug + "\"}");
            return;
        }
        List<Object> articles = new ArrayList<>();
        for (Object id : (List<?>) parse(read(file))) {
            Map<String, Object> article = article((String) id);
            if (article != null) {
                articles.add(article);
            }
        }
        send(exchange, 200, envelope(articles));
    }

    /**
     * One article from articles/<id>.json; a groupement's "articles" may list ids, which are replaced
     * by those articles. Comments posted since start come first in "comments" and count in comments_nb.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> article(String id) throws IOException {
        File file = new File(data(), "articles/" + id + ".json");
        if (!isId(id) || !file.isFile()) {
            return null;
        }
        Map<String, Object> article = (Map<String, Object>) parse(read(file));
        Object children = article.get("articles");
        if (children instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object child : (List<Object>) children) {
                list.add(child instanceof String ? article((String) child) : child);
            }
            article.put("articles", list);
        }
        synchronized (sComments) {
            List<Object> posted = sComments.get(id);
            if (posted != null) {
                List<Object> all = new ArrayList<>(posted);
                if (article.get("comments") instanceof List) {
                    all.addAll((List<Object>) article.get("comments"));
                }
                article.put("comments", all);
                String count = String.valueOf(article.get("comments_nb"));
                article.put("comments_nb", String.valueOf((count.matches("\\d+") ? Integer.parseInt(count) : 0) + posted.size()));
            }
        }
        return article;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> comments(String id) throws IOException {
        List<Object> all = new ArrayList<>();
        synchronized (sComments) {
            if (sComments.containsKey(id)) {
                all.addAll(sComments.get(id));
            }
        }
        File file = new File(data(), "comments/" + id + ".json");
        if (file.isFile()) {
            all.addAll((List<Object>) parse(read(file)));
        }
        return all;
    }

    /**
     * As CommentActivity posts: 401 without a known access_token, 412 for a message outside 10-2000 characters
     * or an article that is unknown or closed to comments.
     */
    private static void postComment(HttpExchange exchange, Map<String, String> form) throws IOException {
        Map<String, Object> user = findUser("access_token", form.get("access_token"));
        if (user == null) {
            send(exchange, 401, "{\"error\":\"access refused\"}");
            return;
        }
        String message = form.containsKey("comment[message]") ? form.get("comment[message]").trim() : "";
        String contentId = form.get("comment[content_id]");
        Map<String, Object> article = article(contentId);
        if (message.length() < 10 || message.length() > 2000 || article == null || Boolean.FALSE.equals(article.get("comments_open"))) {
            send(exchange, 412, "{\"error\":\"data invalidated\"}");
            return;
        }
        Map<String, Object> avatar = new LinkedHashMap<>();
        avatar.put("host", "http://localhost:" + sPort + "/img");
        avatar.put("folder", "avatars");
        avatar.put("default_crop", "c_fill,g_face");
        avatar.put("slug", user.get("username"));
        avatar.put("reference", "gris");
        avatar.put("extension", "png");
        avatar.put("media_id", "0");
        Map<String, Object> comment = new LinkedHashMap<>();
        synchronized (sComments) {
            comment.put("id", "c" + (++sCommentCount));
            comment.put("username", user.get("username"));
            comment.put("name", user.get("name"));
            comment.put("comment", "<p>" + escapeHtml(message) + "</p>");
            comment.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            comment.put("url", "http://localhost:" + sPort + "/membre/" + user.get("username"));
            comment.put("avatar", avatar);
            if (!sComments.containsKey(contentId)) {
                sComments.put(contentId, new ArrayList<>());
            }
            sComments.get(contentId).add(0, comment);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("comment", comment);
        send(exchange, 200, envelope(response));
    }

    /** Checks email and password against users.json; answers the user as User.fromJson reads it, or 401. */
    private static void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        Map<String, Object> user = findUser("email", form.get("email"));
        if (user == null || form.get("password") == null || !form.get("password").equals(user.get("password"))) {
            send(exchange, 401, "{\"error\":\"wrong email or password\"}");
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>(user);
        answer.remove("password");
        send(exchange, 200, envelope(answer));
    }

    private static void newsletter(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            send(exchange, 412, "{\"error\":\"invalid email\"}");
            return;
        }
        synchronized (sNewsletters) {
            sNewsletters.add(form);
        }
        System.out.println("BackendServer: newsletter sign-up " + form);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("email", email);
        response.put("status", "subscribed");
        send(exchange, 200, envelope(response));
    }

    /** Newsletter sign-ups received since start, as posted. */
    public static List<Map<String, String>> newsletters() {
        synchronized (sNewsletters) {
            return new ArrayList<>(sNewsletters);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> findUser(String field, String value) throws IOException {
        if (isBlank(value)) {
            return null;
        }
        for (Object user : (List<Object>) parse(read(new File(data(), "users.json")))) {
            if (value.equalsIgnoreCase(String.valueOf(((Map<String, Object>) user).get(field)))) {
                return (Map<String, Object>) user;
            }
        }
        return null;
    }

    /** Image names end with "_<colour>": img/<colour>.png is served, img/gris.png when there is none. */
    private static void sendImage(HttpExchange exchange, String name) throws IOException {
        String colour = name.replaceAll("\\.[a-z]+$", "");
        colour = colour.substring(colour.lastIndexOf('_') + 1);
        File file = new File(data(), "img/" + colour + ".png");
        if (!isId(colour) || !file.isFile()) {
            file = new File(data(), "img/gris.png");
        }
        byte[] png = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        exchange.getResponseBody().write(png);
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return form;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String envelope(Object response) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("response", response);
        return GSON.toJson(map);
    }

    private static Object parse(String json) {
        return GSON.fromJson(json, Object.class);
    }

    private static File data() {
        return new File(System.getProperty("backend.data", "stubs/backend-data"));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean isId(String s) {
        return s != null && s.matches("[A-Za-z0-9_-]+");
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
