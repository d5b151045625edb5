// ContentServer: a stand-in for the Gramophone Monthly magazine's content server, for running and
// testing the app here (the real server cannot be reached). Every answer is computed from the plain
// data files of a content directory (see stubs/README.md); the protocol is the one the app's code
// parses (ConnectionManager, StringDecoder, the *Key classes, SyncService, LocalStore).
//
//   java stubs/ContentServer.java stubs/content 8765        (binds 127.0.0.1, prints its URL)
//   ContentServer s = new ContentServer(Path.of("stubs/content"), 0); s.start(); s.baseUrl(); s.stop();
//
// JDK only: com.sun.net.httpserver, javax.imageio, java.util.zip.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

    // ---------------------------------------------------------------- data model

    static final class TitleRec {
        int publisherSiteId, siteId, pageSize;
        String name;
        boolean singleIssue;
        final List<IssueRec> issues = new ArrayList<>(); // newest first

        String line() { // StringDecoder.titleFromStringTokenizer: 5 fields
            return publisherSiteId + "\t" + siteId + "\t" + name + "\t" + singleIssue + "\t" + pageSize;
        }
    }

    static final class IssueRec {
        TitleRec title;
        int siteId, numPages, contentsPage, supplementGroup, supplementIndex, zoom, byPlaceMember;
        String name, pubDate, ranges, media, coverDate, zipFileSize;
        final List<PageRec> pages = new ArrayList<>();

        boolean restricted() { return !ranges.equals("."); }

        /** Same reading as StringDecoder.parsePageRanges: ranges widen to whole spreads. */
        boolean freePage(int page) {
            if (!restricted()) return true;
            for (String r : ranges.split(",")) {
                String[] lh = r.split("-");
                int low = Integer.parseInt(lh[0].trim()), high = Integer.parseInt(lh[1].trim());
                if (low > 1) low = (low / 2) * 2;
                if (high < numPages) high = (high / 2) * 2 + 1;
                if (page >= low && page <= high) return true;
            }
            return false;
        }
    }

    static final class Box { int l, t, w, h; String text; }

    static final class PageRec {
        int number;
        String label;
        Color colour = Color.WHITE;
        final List<Box> text = new ArrayList<>();
        final List<Box> links = new ArrayList<>(); // text = payload

        String plainText() { return text.stream().map(b -> b.text).collect(Collectors.joining(" ")); }
    }

    static final class User {
        String name, password, expiry, status, via;
        boolean deletable;
        Date expiryDate;
    }

    static final class IpEntry {
        String address, institution, imageUrl, message;
        List<Integer> titleIds = new ArrayList<>();
    }

    /** One parsed request. */
    final class Req {
        final HttpExchange ex;
        final Map<String, String> q;
        final String action;
        final String[] parts;
        final User user; // null unless username/password are right

        Req(HttpExchange ex, Map<String, String> q) {
            this.ex = ex;
            this.q = q;
            this.action = q.get("appaction");
            this.parts = action.split("\\.", -1);
            this.user = authenticate(q.getOrDefault("username", ""), q.getOrDefault("password", ""),
                    q.getOrDefault("device", ""));
        }

        String part(int i) { return i < parts.length ? parts[i] : ""; }

        int intPart(int i) { return Integer.parseInt(part(i)); }

        boolean freeOn() { return "on".equals(q.get("free")); }

        String remote() {
            if (callerAddress != null) return callerAddress;
            String fwd = ex.getRequestHeaders().getFirst("X-Forwarded-For");
            if (fwd != null && !fwd.isBlank()) return fwd.split(",")[0].trim();
            return ex.getRemoteAddress().getAddress().getHostAddress();
        }

        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return host != null && !host.isBlank() ? "http://" + host : baseUrl();
        }
    }

    // ---------------------------------------------------------------- state

    private static final String EXPIRY_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    private static final LocalDateTime ZIP_ENTRY_TIME = LocalDateTime.of(2024, 1, 1, 0, 0); // fixed: zips are byte-identical
    private static final int[] IMAGE_WIDTH = {0, 300, 300, 900}; // by size code; height is 4/3 of width

    private final Path contentDir;
    private final int requestedPort;
    private final Map<Integer, TitleRec> titles = new LinkedHashMap<>();
    private final Map<Integer, IssueRec> issues = new LinkedHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> sharedAccess = new LinkedHashMap<>();
    private final List<String[]> products = new ArrayList<>();
    private final Map<String, String> config = new LinkedHashMap<>();
    private final Map<String, IpEntry> ipAccess = new LinkedHashMap<>();
    private final Set<String> joinedDevices = ConcurrentHashMap.newKeySet(); // "username|device"
    private final Map<String, byte[]> zipCache = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private boolean logRequests;
    private volatile String callerAddress;
    private final List<String> answered = new CopyOnWriteArrayList<>();

    /** Loads every data file of contentDir now (a malformed file fails here); port 0 = any free port. */
    public ContentServer(Path contentDir, int port) throws IOException {
        this.contentDir = contentDir;
        this.requestedPort = port;
        load();
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    /** e.g. "http://127.0.0.1:8765" (only valid after start()). */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    public void setLogRequests(boolean log) { this.logRequests = log; }

    /** Answers every caller as if it came from this address (null: its own), so tests can pretend. */
    public void setCallerAddress(String address) { this.callerAddress = address; }
    /** Every request answered so far, oldest first, as "<status> <method> <URI>". */
    public List<String> answered() { return answered; }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/ContentServer.java <content dir> <port>");
            System.exit(2);
        }
        ContentServer s = new ContentServer(Path.of(args[0]), Integer.parseInt(args[1]));
        s.setLogRequests(true);
        s.start();
        System.out.println("Content server stand-in serving " + args[0] + " at " + s.baseUrl());
        Thread.currentThread().join(); // until killed
    }

    // ---------------------------------------------------------------- loading

    private List<String[]> rows(String file, int fields) throws IOException {
        List<String[]> out = new ArrayList<>();
        Path p = contentDir.resolve(file);
        if (!Files.exists(p)) return out;
        int n = 0;
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            n++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length != fields) throw new IllegalArgumentException(p + ":" + n + ": expected " + fields
                    + " tab-separated fields, found " + f.length);
            for (String x : f) if (x.isEmpty()) throw new IllegalArgumentException(p + ":" + n + ": empty field");
            out.add(f);
        }
        return out;
    }

    private void load() throws IOException {
        for (String[] f : rows("titles.tsv", 5)) {
            TitleRec t = new TitleRec();
            t.publisherSiteId = Integer.parseInt(f[0]);
            t.siteId = Integer.parseInt(f[1]);
            t.name = f[2];
            t.singleIssue = Boolean.parseBoolean(f[3]);
            t.pageSize = Integer.parseInt(f[4]);
            titles.put(t.siteId, t);
        }
        for (String[] f : rows("issues.tsv", 14)) {
            IssueRec i = new IssueRec();
            i.title = titles.get(Integer.parseInt(f[0]));
            if (i.title == null) throw new IllegalArgumentException("issues.tsv: unknown title " + f[0]);
            i.siteId = Integer.parseInt(f[1]);
            i.name = f[2];
            i.numPages = Integer.parseInt(f[3]);
            i.contentsPage = Integer.parseInt(f[4]);
            i.pubDate = checkDate(f[5]);
            i.supplementGroup = Integer.parseInt(f[6]);
            i.supplementIndex = Integer.parseInt(f[7]);
            i.ranges = f[8];
            i.zoom = Integer.parseInt(f[9]);
            i.media = f[10];
            i.coverDate = checkDate(f[11]);
            i.zipFileSize = f[12];
            if (!i.zipFileSize.equals("auto")) Integer.parseInt(i.zipFileSize);
            i.byPlaceMember = Integer.parseInt(f[13]);
            i.freePage(1); // validates the ranges
            loadPages(i);
            issues.put(i.siteId, i);
            i.title.issues.add(i);
        }
        for (TitleRec t : titles.values())
            t.issues.sort(Comparator.comparing((IssueRec i) -> i.pubDate).thenComparingInt(i -> i.siteId).reversed());
        SimpleDateFormat sdf = new SimpleDateFormat(EXPIRY_FORMAT, Locale.ROOT);
        for (String[] f : rows("users.tsv", 6)) {
            User u = new User();
            u.name = f[0];
            u.password = f[1];
            u.expiry = f[2];
            try {
                u.expiryDate = sdf.parse(f[2]);
            } catch (ParseException e) {
                throw new IllegalArgumentException("users.tsv: bad expiry " + f[2]);
            }
            u.status = f[3];
            u.deletable = Boolean.parseBoolean(f[4]);
            u.via = f[5];
            users.put(u.name, u);
        }
        for (String[] f : rows("sharedaccess.tsv", 2)) sharedAccess.put(f[0], f[1]);
        products.addAll(rows("products.tsv", 3));
        for (String[] f : rows("config.tsv", 2)) config.put(f[0], f[1]);
        for (String[] f : rows("ipaccess.tsv", 5)) {
            IpEntry e = new IpEntry();
            e.address = f[0];
            e.institution = f[1];
            e.imageUrl = f[2];
            for (String id : f[3].split(",")) e.titleIds.add(Integer.parseInt(id.trim()));
            e.message = f[4].replace("\\n", "\n");
            ipAccess.put(e.address, e);
        }
    }

    private static String checkDate(String d) {
        if (!d.matches("\\d{8}")) throw new IllegalArgumentException("bad date (want yyyyMMdd): " + d);
        return d;
    }

    private static Color colour(String hex) { return new Color(Integer.parseInt(hex.replace("#", ""), 16)); }

    private void loadPages(IssueRec issue) throws IOException {
        Path p = contentDir.resolve("pages").resolve(issue.siteId + ".txt");
        PageRec page = null;
        int n = 0;
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            n++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            String where = p + ":" + n + ": ";
            if (f[0].equals("page")) {
                page = new PageRec();
                page.number = Integer.parseInt(f[1]);
                page.label = page.number + "";
                issue.pages.add(page);
                if (page.number != issue.pages.size()) throw new IllegalArgumentException(where + "pages out of order");
            } else if (page == null) {
                throw new IllegalArgumentException(where + "no 'page' line yet");
            } else if (f[0].equals("label") && f.length == 2 && !f[1].isBlank()) {
                page.label = f[1];
            } else if (f[0].equals("colour") && f.length == 2) {
                page.colour = colour(f[1]);
            } else if ((f[0].equals("text") || f[0].equals("link")) && f.length == 6) {
                Box b = new Box();
                b.l = Integer.parseInt(f[1]);
                b.t = Integer.parseInt(f[2]);
                b.w = Integer.parseInt(f[3]);
                b.h = Integer.parseInt(f[4]);
                b.text = f[5];
                if (b.text.isBlank()) throw new IllegalArgumentException(where + "empty " + f[0]);
                if (f[0].equals("link") && (b.text.length() < 2 || b.text.charAt(1) != ':'))
                    throw new IllegalArgumentException(where + "link payload must look like X:destination");
                (f[0].equals("text") ? page.text : page.links).add(b);
            } else {
                throw new IllegalArgumentException(where + "cannot read line: " + line);
            }
        }
        if (issue.pages.size() != issue.numPages)
            throw new IllegalArgumentException(p + ": " + issue.pages.size() + " pages, issues.tsv says " + issue.numPages);
    }

    // ---------------------------------------------------------------- who may read what

    private User authenticate(String username, String password, String device) {
        User u = username.isEmpty() ? null : users.get(username);
        if (u == null) return null;
        if (u.password.equals(password)) return u;
        if (u.password.equals(".") && password.isEmpty() && joinedDevices.contains(u.name + "|" + device)) return u;
        return null;
    }

    /** A subscriber: right credentials, subscription not expired, status OK or GRACE. */
    private static boolean subscriber(User u) {
        return u != null && u.expiryDate.after(new Date()) && (u.status.equals("OK") || u.status.equals("GRACE"));
    }

    private IpEntry ipEntry(Req r) { return ipAccess.get(r.remote()); }

    /** Whole issues open: subscribers, or (free=on) callers from an IP-access address listing the title. */
    private boolean entitled(Req r, TitleRec t) {
        if (subscriber(r.user)) return true;
        IpEntry e = r.freeOn() ? ipEntry(r) : null;
        return e != null && e.titleIds.contains(t.siteId);
    }

    private boolean previewOnly(Req r, IssueRec i) { return i.restricted() && !entitled(r, i.title); }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            Reply reply;
            if (q.containsKey("appaction")) reply = action(new Req(ex, q));
            else if (path.startsWith("/zip/")) reply = zip(ex, path);
            else reply = Reply.error(404, "not found");
            status = reply.status;
            reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean noBody = reply.body.length == 0 || ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
            if (!noBody) try (OutputStream os = ex.getResponseBody()) { os.write(reply.body); }
        } catch (RuntimeException e) {
            status = 500;
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
            String line = status + " " + ex.getRequestMethod() + " " + ex.getRequestURI();
            answered.add(line);
            if (logRequests) System.out.println(line);
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

        static Reply json(String s) { return new Reply(200, "application/json", s.getBytes(StandardCharsets.UTF_8)); }

        static Reply error(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", (s + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(decode(k), decode(v));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private Reply action(Req r) {
        try {
            switch (r.part(0)) {
                case "listTitles": return Reply.text(listTitles());
                case "listIssues": return Reply.text(listIssues(r));
                case "listOverviewIssues": return Reply.text(overview(r, r.part(1).isEmpty() ? 3 : r.intPart(1), false));
                case "listSyncIssues": return Reply.text(overview(r, 1, true));
                case "getPageDetails": return pageDetails(r);
                case "getImage": return image(r);
                case "search": return Reply.text(search(r));
                case "checkCredentials": return Reply.text(r.user != null ? "OK\n" : "INVALID\n");
                case "listSubscriptions": return Reply.text(r.user == null ? ""
                        : r.user.name + "\t" + r.user.via + "\t" + r.user.expiry + "\n");
                case "checkSubscriptionStatus":
                    return r.user == null ? Reply.error(403, "not signed in") : Reply.text(r.user.status + "\n");
                case "listInventory": return Reply.text(inventory(r.part(1)));
                case "listConfig": return Reply.text(config.entrySet().stream()
                        .map(e -> e.getKey() + "\t" + e.getValue() + "\n").collect(Collectors.joining()));
                case "accountInfo": return accountInfo(r);
                case "deleteAccount": return deleteAccount(r);
                case "joinSharedAccess": return joinSharedAccess(r);
                case "getIPAccessDetails": return Reply.text(ipAccessDetails(r));
                case "registerInstallation": return Reply.text("OK\n");
                case "getPolicy": return Reply.error(404, "no image policy: use getImage");
                case "verifyGooglePlayReceipt": return Reply.error(403, "ERROR\nreceipts are not verified by the stand-in");
                default: return Reply.error(404, "unknown action " + r.part(0));
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return Reply.error(400, "malformed action " + r.action);
        }
    }

    // ---------------------------------------------------------------- lists

    /** Issue line, 14 fields (StringDecoder.issueFromStringTokenizer, protocol 29). */
    private String issueLine(Req r, IssueRec i) {
        boolean preview = previewOnly(r, i);
        String zipSize = i.zipFileSize.equals("auto") ? Integer.toString(zipBytes(i, !preview).length) : i.zipFileSize;
        String zipUrl = r.base() + "/zip/" + i.siteId + (preview ? "/preview" : "");
        return i.siteId + "\t" + i.name + "\t" + i.numPages + "\t" + i.contentsPage + "\t" + i.pubDate
                + "\t" + i.supplementGroup + "\t" + i.supplementIndex + "\t" + (preview ? i.ranges : ".")
                + "\t" + i.zoom + "\t" + i.media + "\t" + i.coverDate + "\t" + zipSize + "\t" + i.byPlaceMember
                + "\t" + zipUrl;
    }

    private List<TitleRec> titlesByName() {
        List<TitleRec> l = new ArrayList<>(titles.values());
        l.sort(Comparator.comparing((TitleRec t) -> t.name.toUpperCase(Locale.ROOT)));
        return l;
    }

    private String listTitles() {
        StringBuilder sb = new StringBuilder();
        String group = null;
        for (TitleRec t : titlesByName()) {
            String initial = t.name.substring(0, 1).toUpperCase(Locale.ROOT);
            if (!initial.equals(group)) sb.append('\t').append(group = initial).append('\n');
            sb.append(t.line()).append('\n');
        }
        return sb.toString();
    }

    private String listIssues(Req r) {
        TitleRec t = titles.get(r.intPart(1));
        StringBuilder sb = new StringBuilder();
        if (t != null) for (IssueRec i : t.issues) sb.append(issueLine(r, i)).append('\n');
        return sb.toString();
    }

    /** "T", Title line, its latest issues; per title. For sync: only for a subscriber, latest issue each. */
    private String overview(Req r, int perTitle, boolean sync) {
        StringBuilder sb = new StringBuilder();
        if (sync && !subscriber(r.user)) return "";
        for (TitleRec t : titlesByName()) {
            if (t.issues.isEmpty()) continue;
            sb.append("T\n").append(t.line()).append('\n');
            for (IssueRec i : t.issues.subList(0, Math.min(perTitle, t.issues.size())))
                sb.append(issueLine(r, i)).append('\n');
        }
        return sb.toString();
    }

    private String inventory(String app) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : products) if (p[0].equals(app)) sb.append(p[1]).append(' ').append(p[2]).append('\n');
        return sb.toString();
    }

    // ---------------------------------------------------------------- pages, highlights, search

    private PageRec page(int issueId, int page) {
        IssueRec i = issues.get(issueId);
        return i == null || page < 1 || page > i.pages.size() ? null : i.pages.get(page - 1);
    }

    /** The search words: the app sends the term URL-encoded with dots turned into spaces; "-" or "" = none. */
    private static List<String> words(String term) {
        String t = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty() || t.equals("-")) return List.of();
        return Arrays.asList(t.split("\\s+"));
    }

    /** Rectangles (L,T,W,H in the 1000x1000 page space) of every occurrence of each word in the page's text. */
    private static List<int[]> highlights(PageRec p, List<String> words) {
        List<int[]> out = new ArrayList<>();
        for (Box b : p.text) {
            String lower = b.text.toLowerCase(Locale.ROOT);
            double cw = (double) b.w / b.text.length();
            for (String w : words)
                for (int at = lower.indexOf(w); at >= 0; at = lower.indexOf(w, at + w.length()))
                    out.add(new int[]{(int) Math.round(b.l + at * cw), b.t, (int) Math.round(w.length() * cw), b.h});
        }
        return out;
    }

    private static String pageDetailsText(PageRec p, List<String> words) {
        StringBuilder sb = new StringBuilder("label\t").append(p.label).append('\n');
        for (Box b : p.links)
            sb.append("link\t").append(b.l).append('\t').append(b.t).append('\t').append(b.w).append('\t')
                    .append(b.h).append('\t').append(b.text).append('\n');
        for (int[] h : highlights(p, words))
            sb.append("highlight\t").append(h[0]).append('\t').append(h[1]).append('\t').append(h[2]).append('\t')
                    .append(h[3]).append('\n');
        return sb.toString();
    }

    private Reply pageDetails(Req r) {
        PageRec p = page(r.intPart(1), r.intPart(2));
        return p == null ? Reply.error(404, "no such page") : Reply.text(pageDetailsText(p, words(r.part(3))));
    }

    private String search(Req r) {
        int titleId = r.intPart(1), issueId = r.intPart(2), start = r.intPart(4), perBlock = r.intPart(5);
        int extractSize = r.intPart(6);
        List<String> words = words(r.part(7));
        String dateTo = r.part(8), dateFrom = r.part(9);
        if (words.isEmpty()) return "";
        List<IssueRec> candidates = new ArrayList<>(issues.values());
        candidates.sort(Comparator.comparing((IssueRec i) -> i.pubDate).thenComparingInt(i -> i.siteId).reversed());
        List<String> hits = new ArrayList<>();
        for (IssueRec i : candidates) {
            if (titleId != 0 && i.title.siteId != titleId) continue;
            if (issueId != 0 && i.siteId != issueId) continue;
            // The app's date ranges run backwards: dateTo is the older end, dateFrom the newer.
            if (!dateTo.equals("0") && i.pubDate.compareTo(dateTo) < 0) continue;
            if (!dateFrom.equals("0") && i.pubDate.compareTo(dateFrom) > 0) continue;
            for (PageRec p : i.pages) {
                String text = p.plainText(), lower = text.toLowerCase(Locale.ROOT);
                if (!words.stream().allMatch(lower::contains)) continue;
                hits.add(i.title.line() + "\t" + issueLine(r, i) + "\t" + p.number + "\t" + p.label + "\t"
                        + extract(text, lower.indexOf(words.get(0)), words.get(0).length(), extractSize));
            }
        }
        return hits.stream().skip(Math.max(0, start)).limit(Math.max(0, perBlock))
                .map(h -> h + "\n").collect(Collectors.joining());
    }

    /** About size characters of text around the match, cut at word boundaries. */
    private static String extract(String text, int at, int len, int size) {
        size = Math.max(size, len + 20);
        int from = Math.max(0, at - (size - len) / 2), to = Math.min(text.length(), from + size);
        from = Math.max(0, Math.min(from, to - size));
        if (from > 0) { int sp = text.indexOf(' ', from); if (sp >= 0 && sp < at) from = sp + 1; }
        if (to < text.length()) { int sp = text.lastIndexOf(' ', to); if (sp > at + len) to = sp; }
        String s = text.substring(from, to).trim();
        return (from > 0 ? "..." : "") + s + (to < text.length() ? "..." : "");
    }

    // ---------------------------------------------------------------- images

    private Reply image(Req r) {
        int issueId = r.intPart(1), size = r.intPart(2), pageNo = r.intPart(3), numStrips = r.intPart(4);
        int strip = r.intPart(5);
        IssueRec i = issues.get(issueId);
        PageRec p = page(issueId, pageNo);
        if (p == null || size < 1 || size > 3 || numStrips < 1 || strip < 0 || strip >= numStrips)
            return Reply.error(404, "no such image");
        if (size == 3 && !i.freePage(pageNo) && previewOnly(r, i))
            return Reply.error(403, "page " + pageNo + " is for subscribers");
        return new Reply(200, "image/png", png(p, size, numStrips, strip, words(r.part(7))));
    }

    /** A page image: its colour, darker bars where its text stands, yellow where the search words stand. */
    static byte[] png(PageRec p, int size, int numStrips, int strip, List<String> words) {
        int w = IMAGE_WIDTH[size], h = w * 4 / 3;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(p.colour);
        g.fillRect(0, 0, w, h);
        Color c = p.colour;
        boolean dark = c.getRed() + c.getGreen() + c.getBlue() < 384;
        g.setColor(dark ? c.brighter().brighter() : c.darker().darker());
        for (Box b : p.text) g.fillRect(b.l * w / 1000, b.t * h / 1000, Math.max(1, b.w * w / 1000), Math.max(1, b.h * h / 1000));
        g.setColor(new Color(255, 230, 0));
        for (int[] r : highlights(p, words)) g.fillRect(r[0] * w / 1000, r[1] * h / 1000, Math.max(1, r[2] * w / 1000), Math.max(1, r[3] * h / 1000));
        g.dispose();
        int y0 = h * strip / numStrips, y1 = h * (strip + 1) / numStrips; // strips stacked top to bottom
        BufferedImage out = numStrips == 1 ? img : img.getSubimage(0, y0, w, y1 - y0);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ImageIO.write(out, "png", bos);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    // ---------------------------------------------------------------- issue zip

    /** Entries as SyncService/LocalStore store them: page_<issue>_<page> (the getPageDetails text, plain: the
     *  app XORs on writing), image_<issue>_<page>_1_1_0 (thumbnail, fetched as size 2) and image_..._3_1_0
     *  (full size; in the preview zip only for the pages a non-subscriber may open). */
    byte[] zipBytes(IssueRec i, boolean full) {
        return zipCache.computeIfAbsent(i.siteId + (full ? "" : "/preview"), k -> {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                for (PageRec p : i.pages) {
                    String stem = i.siteId + "_" + p.number;
                    entry(zos, "page_" + stem, pageDetailsText(p, List.of()).getBytes(StandardCharsets.UTF_8));
                    entry(zos, "image_" + stem + "_1_1_0", png(p, 2, 1, 0, List.of()));
                    if (full || i.freePage(p.number)) entry(zos, "image_" + stem + "_3_1_0", png(p, 3, 1, 0, List.of()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return bos.toByteArray();
        });
    }

    private static void entry(ZipOutputStream zos, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTimeLocal(ZIP_ENTRY_TIME);
        zos.putNextEntry(e);
        zos.write(data);
        zos.closeEntry();
    }

    private static final Pattern ZIP_PATH = Pattern.compile("/zip/(\\d+)(/preview)?/?");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private Reply zip(HttpExchange ex, String path) {
        Matcher m = ZIP_PATH.matcher(path);
        IssueRec i = m.matches() ? issues.get(Integer.parseInt(m.group(1))) : null;
        if (i == null) return Reply.error(404, "no such issue zip");
        byte[] all = zipBytes(i, m.group(2) == null || !i.restricted());
        String range = ex.getRequestHeaders().getFirst("Range");
        Reply reply;
        Matcher rm = range == null ? null : RANGE.matcher(range.trim());
        if (rm == null || !rm.matches()) {
            reply = new Reply(200, "application/zip", all);
        } else {
            long from = Long.parseLong(rm.group(1));
            long to = rm.group(2).isEmpty() ? all.length - 1 : Math.min(Long.parseLong(rm.group(2)), all.length - 1);
            if (from >= all.length || from > to) {
                reply = new Reply(416, "application/zip", new byte[0]);
                reply.headers.put("Content-Range", "bytes */" + all.length);
            } else {
                reply = new Reply(206, "application/zip", Arrays.copyOfRange(all, (int) from, (int) to + 1));
                reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            }
        }
        reply.headers.put("Accept-Ranges", "bytes");
        return reply;
    }

    // ---------------------------------------------------------------- accounts, shared access, IP access

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private Reply accountInfo(Req r) {
        User u = r.user;
        if (u == null) return Reply.error(403, "not signed in");
        return Reply.json("{\"account\":{\"username\":" + json(u.name) + ",\"deletable\":" + u.deletable
                + ",\"status\":" + json(u.status) + ",\"subscriptions\":{" + json(u.via) + ":{\"expires\":"
                + json(u.expiry) + "}}}}\n");
    }

    private Reply deleteAccount(Req r) {
        User u = r.user;
        if (u == null) return Reply.error(403, "not signed in");
        if (!u.deletable) return Reply.json("{\"status\":\"not_deletable\"}\n");
        users.remove(u.name);
        return Reply.json("{\"status\":\"ok\"}\n");
    }

    private Reply joinSharedAccess(Req r) {
        String username = sharedAccess.get(r.part(2));
        if (username == null || !users.containsKey(username)) return Reply.text("INVALID_CODE\n");
        String device = r.part(3).isEmpty() ? r.q.getOrDefault("device", "") : r.part(3);
        joinedDevices.add(username + "|" + device);
        return Reply.text("OK\n" + username + "\n");
    }

    private String ipAccessDetails(Req r) {
        IpEntry e = ipEntry(r);
        if (e == null) return "";
        StringBuilder sb = new StringBuilder("I:" + e.institution + "\nU:" + e.imageUrl + "\n");
        for (int id : e.titleIds) if (titles.containsKey(id)) sb.append("T:").append(titles.get(id).line()).append('\n');
        return sb.append("M:").append(e.message).append('\n').toString();
    }
}
