/*
 * Stand-in for the ad server behind Constant.BaseUrl, which commands the screens and is not
 * rebuilt. It uses only the JDK and answers every endpoint the app calls from a data folder:
 * settings.properties (read again on each request), plans.csv (ad plans, times in hours from now)
 * and files/ (creatives and the update package), plus its own state: the device codes it gave and
 * the plans the screen reported downloaded. It prints one line per request.
 *
 * The app reaches it unchanged through the JVM's proxy settings (http.proxyHost=127.0.0.1,
 * http.proxyPort=the port), so requests arrive with absolute targets and are answered by path.
 * Alone: java stubs/server/adserver/AdServer.java [data folder] [port]
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdServer {
    private static final String[] CONFIG_KEYS = {"adDeliveryCount", "getDeliveryPlanTime", "getDeletePlanTime",
            "sendLogTime", "sendHeartbeatTime", "getDownloadStatusTime", "creativeUrlPrefix",
            "recordLogStartTime", "recordLogEndTime", "appRunLogSwitchStatus"};
    private static final String[] DEVICE_KEYS = {"screenStyle", "isBind", "needReboot", "mediaLevelId"};

    private final File data;
    private final PrintStream out;
    private final HttpServer server;
    private final Set<String> downloaded = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();

    public AdServer(File data, int port, PrintStream out) throws IOException {
        this.data = data;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(new File(args.length > 0 ? args[0] : "stubs/server/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8080, System.out);
        System.out.println("ad server on 127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = parseForm(body);
            Properties settings = load();
            Object data = null;
            String line;
            switch (path.replaceFirst("^/ad-device-app", "")) {
                case "/device/code/get": {
                    String code = form.getOrDefault("deviceCode", "");
                    line = "code: " + (code.isEmpty() ? "new " : "kept ") + "appVersion=" + form.get("appVersion");
                    if (code.isEmpty()) {
                        code = String.format("%08d", random.nextInt(100000000));
                    }
                    Map<String, Object> appInfo = pick(settings, "version");
                    appInfo.put("deviceCode", code);
                    if (settings.getProperty("apkFile") != null) {
                        appInfo.put("installPackageUrl", settings.getProperty("creativeUrlPrefix") + settings.getProperty("apkFile"));
                    }
                    line += " -> " + code;
                    data = map("appInfo", appInfo);
                    break;
                }
                case "/config/get":
                    if (settings.isEmpty()) {
                        out.println("[ad server] settings: none to give");
                        send(exchange, 503, new byte[0]);
                        return;
                    }
                    data = map("configInfo", pick(settings, CONFIG_KEYS));
                    line = "settings: " + data;
                    break;
                case "/device/heartbeat/send":
                    data = map("deviceInfo", pick(settings, DEVICE_KEYS));
                    line = "heartbeat: " + data;
                    break;
                case "/adplan/undownload/get": {
                    List<Object> plans = new ArrayList<>();
                    List<Object> extra = new ArrayList<>();
                    for (Map<String, Object> plan : plans()) {
                        String id = "" + plan.get("planId");
                        if (downloaded.contains(id)) {
                            extra.add(map("planId", plan.get("planId"), "disableStatus", plan.get("disableStatus")));
                        } else if ((Long) plan.get("endTime") > System.currentTimeMillis()) {
                            plans.add(plan);
                        }
                    }
                    data = map("adPlanList", plans, "extraAdPlanList", extra);
                    line = "plan sync: " + plans.size() + " to download, " + extra.size() + " downloaded";
                    break;
                }
                case "/download/status/get":
                    data = map("status", settings.getProperty("downloadStatus", "1"));
                    line = "download status: " + settings.getProperty("downloadStatus", "1");
                    break;
                case "/download/status/delete":
                    line = "download status cleared";
                    break;
                case "/adplan/downloaded/notice":
                    downloaded.add(form.get("planId"));
                    line = "downloaded notice: plan " + form.get("planId");
                    break;
                case "/adplan/completed/get": {
                    List<Object> completed = new ArrayList<>();
                    Set<String> current = ConcurrentHashMap.newKeySet();
                    for (Map<String, Object> plan : plans()) {
                        if ((Long) plan.get("endTime") > System.currentTimeMillis()) {
                            current.add("" + plan.get("planId"));
                        }
                    }
                    for (String id : downloaded) {
                        if (!current.contains(id)) {
                            completed.add(map("planId", Integer.parseInt(id)));
                        }
                    }
                    if ("1".equals(settings.getProperty("clearAll"))) {
                        completed = List.of(map("planId", -999));
                    }
                    data = map("adPlanList", completed);
                    line = "completed: " + completed;
                    break;
                }
                case "/adplan/cleared/notice":
                    downloaded.remove(form.get("planId"));
                    line = "cleared notice: plan " + form.get("planId");
                    break;
                case "/delivery/log/send":
                    line = "play log: " + body;
                    break;
                case "/device/log/send":
                    line = "run log " + form.get("logType") + ": " + form.get("logContent");
                    break;
                default: {
                    File file = new File(new File(this.data, "files"), new File(path).getName());
                    out.println("[ad server] file " + path + (file.isFile() ? "" : " (missing)"));
                    if (file.isFile()) {
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        send(exchange, 404, new byte[0]);
                    }
                    return;
                }
            }
            out.println("[ad server] " + line);
            Map<String, Object> reply = map("message", "success", "msg", "ok");
            if (data != null) {
                reply.put("data", data);
            }
            send(exchange, 200, json(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace(out);
            send(exchange, 500, new byte[0]);
        }
    }

    /** Empty when the data folder has no settings file. */
    private Properties load() throws IOException {
        Properties settings = new Properties();
        File file = new File(data, "settings.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return settings;
    }

    /**
     * plans.csv: planId,creativeType,file,playTime,startHours,endHours,hasIncome,mediaLevelId,disabled
     */
    private List<Map<String, Object>> plans() throws IOException {
        List<Map<String, Object>> plans = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String row : Files.readAllLines(new File(data, "plans.csv").toPath())) {
            if (row.isBlank() || row.startsWith("#")) {
                continue;
            }
            String[] f = row.split(",");
            plans.add(map("planId", Integer.parseInt(f[0].trim()), "creativeType", Integer.parseInt(f[1].trim()),
                    "fileName", f[2].trim(), "creativeUrl", f[2].trim(), "playTime", Long.parseLong(f[3].trim()),
                    "startTime", now + (long) (Double.parseDouble(f[4].trim()) * 3600000),
                    "endTime", now + (long) (Double.parseDouble(f[5].trim()) * 3600000),
                    "hasIncome", Integer.parseInt(f[6].trim()), "mediaLevelId", Integer.parseInt(f[7].trim()),
                    "disableStatus", Integer.parseInt(f[8].trim())));
        }
        return plans;
    }

    private static Map<String, Object> pick(Properties settings, String... keys) {
        Map<String, Object> picked = new LinkedHashMap<>();
        for (String key : keys) {
            if (settings.getProperty(key) != null) {
                picked.put(key, settings.getProperty(key));
            }
        }
        return picked;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append(']').toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        return '"' + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
