// Stand-in for the data.gouv.fr tabular API and dataset API, for tests and the start command; every answer is computed from the CSV files and the request.
package com.draroren.mamairie2026.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET /api/resources/{rid}/data/ serves dataDir/resources/{rid}.csv; GET /api/1/datasets/{slug}/
 * serves dataDir/datasets/{slug}.csv. Files are read on every request. Listens on 127.0.0.1 only.
 * Run alone: java TabularStubServer.java DATA_DIR PORT (0 = free port); prints the base URL.
 */
public final class TabularStubServer {

    private static final Pattern DATA_PATH = Pattern.compile("/api/resources/([A-Za-z0-9][A-Za-z0-9_-]*)/data/?");
    private static final Pattern DATASET_PATH = Pattern.compile("/api/1/datasets/([A-Za-z0-9][A-Za-z0-9_-]*)/?");
    private static final Pattern INTEGER = Pattern.compile("-?(0|[1-9][0-9]*)");
    private static final Pattern DECIMAL = Pattern.compile("-?(0|[1-9][0-9]*)\\.[0-9]+");

    private final Path dataDir;
    private final HttpServer server;
    private final ExecutorService executor;

    private TabularStubServer(Path dataDir, HttpServer server, ExecutorService executor) {
        this.dataDir = dataDir;
        this.server = server;
        this.executor = executor;
    }

    /** Starts serving dataDir on 127.0.0.1:port; port 0 picks a free port. */
    public static TabularStubServer start(Path dataDir, int port) throws IOException {
        if (!Files.isDirectory(dataDir)) throw new IllegalArgumentException("Not a directory: " + dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "tabular-stub");
            t.setDaemon(true);
            return t;
        });
        TabularStubServer stub = new TabularStubServer(dataDir, http, pool);
        http.createContext("/", stub::handle);
        http.setExecutor(pool);
        http.start();
        return stub;
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        System.out.println(start(dir, port).baseUrl());
        System.out.flush();
    }

    // ─── HTTP ────────────────────────────────────────────────────────────────

    private record Reply(int status, String body) { }

    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;
        BadRequest(String message) { super(message); }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            Matcher m;
            if (!"GET".equals(ex.getRequestMethod())) {
                reply = error(404, "Not found");
            } else if ((m = DATA_PATH.matcher(path)).matches()) {
                reply = data(m.group(1), path, query == null ? "" : query);
            } else if ((m = DATASET_PATH.matcher(path)).matches()) {
                reply = dataset(m.group(1));
            } else {
                reply = error(404, "Not found");
            }
        } catch (BadRequest e) {
            reply = error(400, e.getMessage());
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply error(int status, String message) {
        return new Reply(status, "{\"error\":" + quote(message) + ",\"status\":" + status + "}");
    }

    // ─── /api/resources/{rid}/data/ ──────────────────────────────────────────

    private record Filter(int column, String op, String value, double number) { }

    private Reply data(String rid, String path, String rawQuery) throws IOException, BadRequest {
        Path file = dataDir.resolve("resources").resolve(rid + ".csv");
        if (!Files.isRegularFile(file)) return error(404, "Resource " + rid + " not found");
        List<List<String>> table = readCsv(file);
        List<String> header = table.isEmpty() ? List.of() : table.get(0);
        List<List<String>> rows = table.isEmpty() ? List.of() : table.subList(1, table.size());

        int page = 1;
        int pageSize = 20;
        List<Integer> selected = null;
        List<Filter> filters = new ArrayList<>();
        for (String[] kv : params(rawQuery)) {
            String key = kv[0], value = kv[1];
            if (key.equals("page")) {
                page = positive(key, value);
            } else if (key.equals("page_size")) {
                pageSize = positive(key, value);
            } else if (key.equals("columns")) {
                Set<Integer> cols = new LinkedHashSet<>();
                for (String name : value.split(",")) {
                    if (header.contains(name.trim())) cols.add(header.indexOf(name.trim()));
                }
                selected = new ArrayList<>(cols);
            } else if (key.matches(".+__(exact|contains|greater)")) {
                int sep = key.lastIndexOf("__");
                String op = key.substring(sep + 2);
                double number = op.equals("greater") ? parseNumber(value) : 0;
                if (Double.isNaN(number)) throw new BadRequest(key + " expects a number, got: " + value);
                filters.add(new Filter(header.indexOf(key.substring(0, sep)), op, value, number));
            }
        }

        List<List<String>> matching = new ArrayList<>();
        for (List<String> row : rows) {
            if (filters.stream().allMatch(f -> matches(f, row))) matching.add(row);
        }
        if (selected == null) {
            selected = new ArrayList<>();
            for (int i = 0; i < header.size(); i++) selected.add(i);
        }
        char[] types = new char[header.size()];
        for (int i = 0; i < header.size(); i++) types[i] = columnType(rows, i);

        int total = matching.size();
        long from = (long) (page - 1) * pageSize;
        StringBuilder sb = new StringBuilder("{\"data\":[");
        for (long r = from; r < Math.min(total, from + pageSize); r++) {
            List<String> row = matching.get((int) r);
            sb.append(r > from ? ",{" : "{");
            for (int c = 0; c < selected.size(); c++) {
                int col = selected.get(c);
                sb.append(c > 0 ? "," : "").append(quote(header.get(col))).append(':').append(value(cell(row, col), types[col]));
            }
            sb.append('}');
        }
        String origin = "http://127.0.0.1:" + port();
        // The profile and swagger links point at paths that handle does not route, so following
        // them gives a 404 from this stub, while the real tabular API answers both.
        String base = origin + path.substring(0, path.indexOf("/resources/")) + "/resources/" + rid;
        boolean more = (long) page * pageSize < total;
        sb.append("],\"links\":{\"profile\":").append(quote(base + "/profile/"))
          .append(",\"swagger\":").append(quote(base + "/swagger/"))
          .append(",\"next\":").append(quote(more ? origin + path + "?" + withPage(rawQuery, page + 1) : null))
          .append(",\"prev\":").append(quote(page > 1 ? origin + path + "?" + withPage(rawQuery, page - 1) : null))
          .append("},\"meta\":{\"page\":").append(page).append(",\"page_size\":").append(pageSize)
          .append(",\"total\":").append(total).append("}}");
        return new Reply(200, sb.toString());
    }

    private static boolean matches(Filter f, List<String> row) {
        if (f.column() < 0) return false; // a filter on a column the file lacks matches nothing
        String cell = cell(row, f.column());
        double n = f.op().equals("greater") ? parseNumber(cell) : Double.NaN;
        return switch (f.op()) {
            case "exact" -> cell.equals(f.value());
            case "contains" -> cell.toLowerCase(Locale.ROOT).contains(f.value().toLowerCase(Locale.ROOT));
            default -> !Double.isNaN(n) && n > f.number();
        };
    }

    /** Query parameters as decoded {key, value} pairs: split on '&' and the first '='. */
    private static List<String[]> params(String rawQuery) throws BadRequest {
        List<String[]> out = new ArrayList<>();
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            out.add(new String[] {decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1))});
        }
        return out;
    }

    /** The same raw query with its page parameter set to page (added at the end if missing). */
    private static String withPage(String rawQuery, int page) throws BadRequest {
        List<String> parts = new ArrayList<>();
        boolean replaced = false;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            boolean isPage = params(part).get(0)[0].equals("page");
            if (!isPage) parts.add(part);
            else if (!replaced) parts.add("page=" + page);
            replaced |= isPage;
        }
        if (!replaced) parts.add("page=" + page);
        return String.join("&", parts);
    }

    /** I integer, N decimal number, B boolean, S string: one type per column, from its non-empty cells. */
    private static char columnType(List<List<String>> rows, int col) {
        boolean any = false, allInt = true, allNum = true, allBool = true;
        for (List<String> row : rows) {
            String v = cell(row, col);
            if (v.isEmpty()) continue;
            any = true;
            boolean isInt = INTEGER.matcher(v).matches();
            allInt &= isInt;
            allNum &= isInt || DECIMAL.matcher(v).matches();
            allBool &= v.equals("true") || v.equals("false");
        }
        return !any ? 'S' : allInt ? 'I' : allNum ? 'N' : allBool ? 'B' : 'S';
    }

    // ─── /api/1/datasets/{slug}/ ─────────────────────────────────────────────

    private Reply dataset(String slug) throws IOException {
        Path file = dataDir.resolve("datasets").resolve(slug + ".csv");
        if (!Files.isRegularFile(file)) return error(404, "Dataset " + slug + " not found");
        List<List<String>> table = readCsv(file);
        List<String> header = table.isEmpty() ? List.of() : table.get(0);
        // The real dataset API gives a dataset an id separate from its slug and returns many more
        // fields, such as its title, organization and resource URLs. Here the id is the slug
        // itself, and each resource carries only id, title and format.
        StringBuilder sb = new StringBuilder("{\"id\":" + quote(slug) + ",\"slug\":" + quote(slug) + ",\"resources\":[");
        for (int r = 1; r < table.size(); r++) {
            List<String> row = table.get(r);
            sb.append(r > 1 ? "," : "")
              .append("{\"id\":").append(quote(cell(row, header.indexOf("id"))))
              .append(",\"title\":").append(quote(cell(row, header.indexOf("title"))))
              .append(",\"format\":").append(quote(cell(row, header.indexOf("format")))).append('}');
        }
        return new Reply(200, sb.append("]}").toString());
    }

    // ─── CSV, JSON and small helpers ─────────────────────────────────────────

    /** RFC 4180: comma separated, double-quoted fields may hold commas, quotes ("") and line breaks. */
    static List<List<String>> readCsv(Path file) throws IOException {
        String s = Files.readString(file, StandardCharsets.UTF_8);
        if (s.startsWith("\uFEFF")) s = s.substring(1);
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                if (c != '"') field.append(c);
                else if (i + 1 < s.length() && s.charAt(i + 1) == '"') { field.append('"'); i++; }
                else quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',' || c == '\n' || c == '\r') {
                row.add(field.toString());
                field.setLength(0);
                if (c == ',') continue;
                if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') i++;
                if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row); // skip blank lines
                row = new ArrayList<>();
            } else {
                field.append(c);
            }
        }
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rows.add(row);
        }
        return rows;
    }

    private static String cell(List<String> row, int col) {
        return col >= 0 && col < row.size() ? row.get(col) : "";
    }

    private static double parseNumber(String s) {
        String t = s.trim();
        boolean numeric = INTEGER.matcher(t).matches() || DECIMAL.matcher(t).matches();
        return numeric ? Double.parseDouble(t) : Double.NaN;
    }

    private static int positive(String key, String value) throws BadRequest {
        try {
            int n = Integer.parseInt(value.trim());
            if (n >= 1) return n;
        } catch (NumberFormatException ignored) { }
        throw new BadRequest(key + " must be a positive integer, got: " + value);
    }

    private static String decode(String s) throws BadRequest {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new BadRequest("Bad URL encoding: " + s);
        }
    }

    /** A CSV cell as JSON: empty is null, numbers and booleans bare (as typed by the column), else a string. */
    private static String value(String v, char type) {
        return v.isEmpty() ? "null" : type == 'S' ? quote(v) : v;
    }

    private static String quote(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
