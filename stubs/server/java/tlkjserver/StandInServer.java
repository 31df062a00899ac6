// Stand-in for the app's server, written for tests and tries: a small HTTP server on 127.0.0.1
// that answers the app's requests from the in-memory State (seeded from stubs/server/data).
package tlkjserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import tlkjserver.State.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    public static final String COMPLAINT_BOARD = "1109252b-b895-4ec7-84d1-b0abf5cc14a9";
    public static final String PRAISE_BOARD = "1a317cb7-e8c5-4b10-950d-68d5e40b1c18";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Everything the server knows; requests are served while holding its monitor. */
    public final State state;
    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, Function<Req, Object>> apis = new HashMap<>();

    /** A refusal: answered as {"code":"0","message":...}. */
    static class No extends RuntimeException {
        private static final long serialVersionUID = 1L;
        No(String m) { super(m, null, false, false); }
    }

    /** Merged query and body parameters, file parts, and the Host used for absolute URLs. */
    static class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, FileItem> files = new LinkedHashMap<>();
        String host;
        String get(String k) { String v = p.get(k); return v == null ? "" : v; }
        boolean has(String k) { return p.containsKey(k); }
        int num(String k, int dflt) {
            try { return Integer.parseInt(get(k).trim()); } catch (NumberFormatException e) { return dflt; }
        }
        String url(String path) {
            if (path == null || path.isEmpty() || path.startsWith("http")) return path == null ? "" : path;
            return "http://" + host + "/" + path;
        }
    }

    private StandInServer(State state, int port) throws IOException {
        this.state = state;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        api("Account/UserLogin.ashx", this::login);
        api("api/get_users_msg.ashx", this::usersMsg);
        api("Account/UserUpdate.ashx", this::userUpdate);
        api("Account/UserUpload.ashx", this::upload);
        api("api/get_notice.ashx", this::notices);
        api("api/get_linqbbs.ashx", this::posts);
        api("api/get_linqbbstype.ashx", r -> ok("获取成功", map(state.boards, b -> row("id", b.id, "name", b.name, "title", b.title))));
        api("api/post_linqbbs_add.ashx", this::addPost);
        api("api/get_linqbbs-detail.ashx", this::detail);
        api("api/get_linqbbs-replylist.ashx", this::replies);
        api("api/post_linqBBsdingG.ashx", this::agree);
        api("api/get_sugProcessHis.ashx", this::processHistory);
        api("api/get_qasklist.ashx", this::questions);
        api("api/post_qaskadd.ashx", this::ask);
        api("api/get_tels.ashx", this::tels);
        api("api/post_tels.ashx", this::editTels);
        api("api/get_getRepairType.ashx", r -> ok("获取成功", types(state.repairTypes)));
        api("api/get_SuggestionType.ashx", r -> ok("获取成功", types(state.suggestionTypes)));
        api("api/post_addRepairInfo.ashx", this::addRepair);
        api("api/get_ldbh.ashx", this::buildings);
        api("api/get_ownerFeeTotal.ashx", this::feeTotal);
        api("api/get_ownerFeeType.ashx", r -> ok("获取成功", map(sorted(state.feeTypes, Comparator.comparingInt(t -> num(t.showorder))),
                t -> row("typeid", t.typeid, "title", t.title, "showorder", t.showorder))));
        api("api/get_ownerfee.ashx", this::fees);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with state seeded afresh from the data folder. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(State.load(Paths.get(System.getProperty("stub.data", "stubs/server/data"))), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9912);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + s.port() + "/");
    }

    private void api(String path, Function<Req, Object> f) { apis.put(path.toLowerCase(Locale.ROOT), f); }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), UTF_8).replaceFirst("^/+", "");
            String lp = path.toLowerCase(Locale.ROOT);
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null || host.isEmpty() ? "127.0.0.1:" + port() : host;
            parse(ex, r);
            synchronized (state) {
                Function<Req, Object> api = apis.get(lp);
                if (api != null) {
                    Object body;
                    try { body = api.apply(r); } catch (No no) { body = row("code", "0", "message", no.getMessage()); }
                    send(ex, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
                } else if (lp.equals("repair") || lp.startsWith("repair/")) {
                    send(ex, 200, "text/html; charset=utf-8", repairPage(r));
                } else if (lp.equals("suggestion") || lp.startsWith("suggestion/")) {
                    send(ex, 200, "text/html; charset=utf-8", suggestionPage(r));
                } else if (lp.equals("account/resetpassword.aspx")) {
                    send(ex, 200, "text/html; charset=utf-8", page("找回密码", "<p>请输入注册手机号，或联系物业服务中心重置密码。</p>"));
                } else if (lp.equals("account/register.aspx")) {
                    send(ex, 200, "text/html; charset=utf-8", page("注册", "<p>请携带身份证件到物业服务中心登记后开通账号。</p>"));
                } else if (state.files.containsKey(path)) {
                    byte[] b = state.files.get(path);
                    send(ex, 200, contentType(path, b), b);
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(UTF_8));
                }
            }
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8",
                    GSON.toJson(row("code", "0", "message", "服务器错误：" + e)).getBytes(UTF_8));
        } finally {
            for (FileItem f : r.files.values()) f.delete();
            ex.close();
        }
    }

    private static void parse(HttpExchange ex, Req r) throws Exception {
        form(ex.getRequestURI().getRawQuery(), r.p);
        String ct = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
        if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            FileUpload fu = new FileUpload(new DiskFileItemFactory(1 << 20, null));
            fu.setHeaderEncoding("UTF-8");
            fu.setSizeMax(50L << 20);
            for (List<FileItem> items : fu.parseParameterMap(new Ctx(ex, ct)).values()) {
                for (FileItem it : items) {
                    if (it.isFormField()) r.p.put(it.getFieldName(), it.getString("UTF-8"));
                    else r.files.put(it.getFieldName(), it);
                }
            }
        } else {
            try (InputStream in = ex.getRequestBody()) { form(new String(in.readAllBytes(), UTF_8), r.p); }
        }
    }

    /** commons-fileupload's view of the exchange's request body. */
    private static class Ctx implements UploadContext {
        final HttpExchange ex; final String ct;
        Ctx(HttpExchange ex, String ct) { this.ex = ex; this.ct = ct; }
        public String getCharacterEncoding() { return "UTF-8"; }
        public String getContentType() { return ct; }
        public long contentLength() {
            try { return Long.parseLong(ex.getRequestHeaders().getFirst("Content-Length")); } catch (Exception e) { return -1; }
        }
        @Deprecated public int getContentLength() { return (int) Math.min(Integer.MAX_VALUE, contentLength()); }
        public InputStream getInputStream() { return ex.getRequestBody(); }
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String message, List<?> result) {
        return row("code", "1", "message", message, "result", result);
    }

    static <T> List<Map<String, Object>> map(Collection<T> l, Function<T, Map<String, Object>> f) {
        return l.stream().map(f).collect(Collectors.toList());
    }

    static <T> List<T> filter(Collection<T> l, Predicate<T> p) { return l.stream().filter(p).collect(Collectors.toList()); }

    static <T> List<T> sorted(Collection<T> l, Comparator<T> c) { List<T> o = new ArrayList<>(l); o.sort(c); return o; }

    /** Newest first by a "yyyy-MM-dd HH:mm:ss" key; among equal keys the later-stored comes first. */
    static <T> List<T> newest(Collection<T> l, Function<T, String> date) {
        List<T> o = new ArrayList<>(l);
        Collections.reverse(o);
        o.sort(Comparator.comparing((T t) -> Objects.toString(date.apply(t), "")).reversed());
        return o;
    }

    /** Rows n (1-based) with startindex <= n <= endindex; absent bounds are open. */
    static <T> List<T> page(Req r, List<T> l) {
        int s = r.num("startindex", 0), e = r.num("endindex", Integer.MAX_VALUE);
        List<T> o = new ArrayList<>();
        for (int n = Math.max(1, s); n <= l.size() && n <= e; n++) o.add(l.get(n - 1));
        return o;
    }

    static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    static String now() { return LocalDateTime.now().format(TS); }

    static No no(String m) { return new No(m); }

    static String money(BigDecimal d) { return d.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    private User user(Req r) {
        User u = state.user(r.get("ukey"));
        if (u == null) throw no("用户不存在，请重新登录");
        return u;
    }

    /** The user's record in the request's project (xmid, else the last opened, else the first). */
    private Home home(Req r, User u) {
        String xmid = r.get("xmid");
        if (xmid.isEmpty() || xmid.equals("null")) xmid = u.lastXmid != null ? u.lastXmid : u.homes.isEmpty() ? "" : u.homes.get(0).xmid;
        Home h = u.home(xmid);
        if (h == null) throw no("您不是该项目的住户");
        return h;
    }

    /** The poster's record in a project (else their first), or a blank one named by uid. */
    private Home homeOf(String uid, String xmid) {
        User u = state.user(uid);
        Home h = u == null ? null : u.home(xmid) != null ? u.home(xmid) : u.homes.isEmpty() ? null : u.homes.get(0);
        if (h == null) { h = new Home(); h.name = uid; h.unitid = ""; }
        return h;
    }

    private List<Map<String, Object>> types(List<State.Type> l) { return map(l, t -> row("id", t.id, "name", t.name, "title", t.title)); }

    // ---------------------------------------------------------------- account

    private Object login(Req r) {
        String name = r.get("name").trim(), pwd = r.get("pwd");
        if (name.isEmpty() || pwd.isEmpty()) throw no("用户名或密码不能为空");
        User u = state.user(name);
        if (u == null) throw no("用户不存在");
        if (!pwd.equals(u.pwd)) throw no("密码错误");
        if (u.homes.isEmpty()) throw no("该账号尚未绑定项目");
        u.lastLogInTime = now();
        return ok("登录成功", map(u.homes, h -> {
            Project p = state.project(h.xmid);
            return row("id", h.xmid, "title", p == null ? "" : p.title);
        }));
    }

    private Object usersMsg(Req r) {
        User u = user(r);
        Home h = home(r, u);
        u.lastXmid = h.xmid;
        Project p = state.project(h.xmid);
        return ok("获取成功", List.of(row("uid", u.uid, "tel", h.tel, "name", h.name, "signed", h.signed, "note", h.note,
                "photo", h.photo, "Score", h.Score, "xmmc", p == null ? "" : p.title, "xmadd", p == null ? "" : p.address,
                "unitid", h.unitid, "lastLogInTime", u.lastLogInTime, "roomid", h.roomid, "ldbh", h.ldbh, "ldmc", h.ldmc)));
    }

    private Object userUpdate(Req r) {
        User u = user(r);
        Home h = home(r, u);
        List<String> keys = filter(List.of("tel", "email", "room", "ldbh", "dybh", "pwd"), r::has);
        if (keys.isEmpty()) throw no("没有要修改的内容");
        for (String k : keys) if (r.get(k).trim().isEmpty()) throw no("修改内容不能为空");
        Building b = state.building(h.xmid, r.has("ldbh") ? r.get("ldbh").trim() : h.ldbh);
        if (r.has("ldbh") && b == null) throw no("楼栋不存在");
        String unit = r.has("dybh") ? r.get("dybh").trim() : h.unitid;
        if (r.has("dybh") && (b == null ? num(unit) < 1 : num(unit) < 1 || num(unit) > b.unitcount)) throw no("单元号不存在");
        if (r.has("tel")) h.tel = r.get("tel").trim();
        if (r.has("email")) u.email = r.get("email").trim();
        if (r.has("room")) h.roomid = r.get("room").trim();
        if (r.has("pwd")) u.pwd = r.get("pwd").trim();
        if (r.has("ldbh")) {
            h.ldbh = String.valueOf(b.ldbh);
            h.ldmc = b.ldmc;
            if (!r.has("dybh") && num(h.unitid) > b.unitcount) unit = "1";
        }
        h.unitid = unit;
        return ok("修改成功", List.of());
    }

    private Object upload(Req r) {
        User u = user(r);
        if (r.files.isEmpty()) throw no("没有收到文件");
        String target = r.get("targetid");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, FileItem> e : r.files.entrySet()) {
            String field = e.getKey();
            Post post = null;
            Repair rep = null;
            switch (field) {
                case "LinqBbsImg": if ((post = state.post(target)) == null) throw no("帖子不存在"); break;
                case "repairimg": case "audio": if ((rep = state.repair(target)) == null) throw no("报修记录不存在"); break;
                case "faceimg": break;
                default: throw no("不支持的上传字段：" + field);
            }
            byte[] bytes = e.getValue().get();
            if (bytes.length == 0) throw no("文件为空");
            String name = Objects.toString(e.getValue().getName(), "");
            String type = contentType(name, bytes);
            if (field.equals("audio") && type.equals("application/octet-stream")) type = "audio/amr";
            String ext = type.startsWith("image/") ? "." + type.substring(6).replace("jpeg", "jpg")
                    : name.matches(".*\\.[A-Za-z0-9]{1,5}") ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".bin";
            String path = "upload/" + field.toLowerCase(Locale.ROOT) + "/" + state.nextId() + ext;
            state.files.put(path, bytes);
            Upload up = new Upload();
            up.field = field; up.targetid = target; up.uid = u.uid; up.xmid = r.get("xmid");
            up.fileName = name; up.path = path; up.contentType = type; up.size = bytes.length;
            state.uploads.add(up);
            if (post != null) post.pics.add(path);
            if (rep != null) (field.equals("audio") ? rep.audio : rep.pics).add(path);
            if (field.equals("faceimg")) for (Home h : u.homes) h.photo = path;
            out.add(row("path", path, "url", r.url(path)));
        }
        return ok("上传成功", out);
    }

    // ---------------------------------------------------------------- notices, posts, questions

    private Object notices(Req r) {
        User u = user(r);
        Home h = home(r, u);
        List<Notice> l = newest(filter(state.notices, n -> n.xmid.equals(h.xmid) && (n.yzzh.isEmpty() || n.yzzh.equals(u.uid))), n -> n.pubdt);
        return ok("获取成功", map(page(r, l), n -> row("id", n.id, "xmid", n.xmid, "noticeid", n.noticeid, "yzzh", n.yzzh,
                "ifread", n.ifread, "readtime_str", n.readtime, "unitid", n.unitid, "author", n.author, "title", n.title,
                "content", n.content, "pubdt_str", n.pubdt)));
    }

    private Map<String, Object> postRow(Req r, Post p) {
        Board b = state.board(p.bordid);
        return row("bbsid", p.bbsid, "bordname", b == null ? "" : b.name, "bordopt1", b == null ? "" : b.color,
                "content", p.content, "optint", String.valueOf(p.optint), "pic", p.pics.isEmpty() ? null : r.url(p.pics.get(0)),
                "pubdt_str", p.pubdt, "title", p.title, "tag", p.type, "replycount", String.valueOf(state.replies(p.bbsid).size()));
    }

    private Object posts(Req r) {
        User u = user(r);
        Home h = home(r, u);
        String mine = r.get("mine");
        if (!List.of("", "send", "reply").contains(mine)) throw no("未知的筛选条件：" + mine);
        Predicate<Post> mineOk = mine.equals("send") ? p -> p.uid.equals(u.uid)
                : mine.equals("reply") ? p -> state.replies(p.bbsid).stream().anyMatch(x -> x.uid.equals(u.uid)) : p -> true;
        List<Post> l = newest(filter(state.posts, p -> p.xmid.equals(h.xmid) && p.replyto.isEmpty() && mineOk.test(p)), p -> p.pubdt);
        return ok("获取成功", map(page(r, l), p -> postRow(r, p)));
    }

    private Post needPost(String bbsid) {
        Post p = state.post(bbsid);
        if (p == null) throw no("帖子不存在或已删除");
        return p;
    }

    private Object addPost(Req r) {
        User u = user(r);
        String content = r.get("content").trim();
        if (content.isEmpty()) throw no("内容不能为空");
        Post p = new Post();
        String replyto = r.get("replyto").trim();
        if (!replyto.isEmpty()) {
            Post parent = needPost(replyto);
            p.xmid = parent.xmid;
            p.bordid = parent.bordid;
            p.replyto = parent.bbsid;
        } else {
            Board b = state.board(r.get("bordid"));
            if (b == null) throw no("请选择版块");
            p.xmid = home(r, u).xmid;
            p.bordid = b.id;
        }
        p.bbsid = state.nextId();
        p.uid = u.uid;
        p.title = r.get("title").trim();
        p.content = content;
        p.type = r.get("type").trim();
        p.pubdt = now();
        state.posts.add(p);
        return ok(replyto.isEmpty() ? "发布成功" : "评论成功", List.of(row("targetid", p.bbsid)));
    }

    private Object detail(Req r) {
        Post p = needPost(r.get("bbsid"));
        User u = Optional.ofNullable(state.user(p.uid)).orElseGet(User::new);
        Home h = homeOf(p.uid, p.xmid);
        Map<String, Object> pub = row("yzid", u.yzid, "yzxm", h.name, "yzzh", p.uid, "ldbh", num(h.ldbh), "sex", u.sex,
                "tel", h.tel, "email", u.email, "roomid", h.roomid, "photo", r.url(h.photo), "unitid", num(h.unitid),
                "ifrent", h.ifrent, "state", h.state, "xmid", num(p.xmid), "regdt", u.regdt, "note", h.note);
        Map<String, Object> m = postRow(r, p);
        m.put("optint", p.optint);
        m.put("bordid", p.bordid);
        m.put("picarray", map(p.pics, s -> row("small", r.url(s), "big", r.url(s))));
        m.put("publisher", pub);
        return ok("获取成功", List.of(m));
    }

    private Object replies(Req r) {
        Post parent = needPost(r.get("toid"));
        List<Post> l = sorted(state.replies(parent.bbsid), Comparator.comparing(p -> Objects.toString(p.pubdt, "")));
        return ok("获取成功", map(page(r, l), p -> {
            Map<String, Object> m = postRow(r, p);
            Home who = homeOf(p.uid, p.xmid);
            m.put("publishername", who.name);
            m.put("ifrent", who.ifrent);
            return m;
        }));
    }

    private Object agree(Req r) {
        User u = user(r);
        Post p = needPost(r.get("toid"));
        if (p.agreedBy.contains(u.uid)) throw no("您已经认同过啦");
        p.agreedBy.add(u.uid);
        p.optint++;
        return ok("认同成功", List.of(row("optint", p.optint)));
    }

    /** A post's process history, oldest first. */
    private List<Step> steps(String bbsid) {
        return sorted(filter(state.history, s -> bbsid.equals(s.sugid)), Comparator.comparing(s -> Objects.toString(s.pubdt, "")));
    }

    private Object processHistory(Req r) {
        List<Step> l = steps(needPost(r.get("toid")).bbsid);
        return ok("获取成功", map(page(r, l), s -> row("hisid", s.hisid, "sugid", s.sugid, "title", s.title,
                "content", s.content, "publisher", s.publisher, "pubdt_str", s.pubdt, "mark", s.mark)));
    }

    private Object questions(Req r) {
        User u = user(r);
        Home h = home(r, u);
        String rec = r.get("rec").trim();
        List<Question> l = newest(filter(state.questions, q -> q.xmid.equals(h.xmid) && (rec.isEmpty() || String.valueOf(q.recommand).equals(rec))), q -> q.pubdt);
        return ok("获取成功", map(page(r, l), q -> row("ansdt_str", q.ansdt, "ansperson", q.ansperson, "answer", q.answer,
                "content", q.content, "mark", q.mark, "optint", q.optint, "pubdt_str", q.pubdt, "publisher", homeOf(q.uid, q.xmid).name,
                "recommand", q.recommand, "title", q.title, "id", q.id)));
    }

    private Object ask(Req r) {
        User u = user(r);
        Home h = home(r, u);
        String content = r.get("content").trim();
        if (content.isEmpty()) throw no("提问内容不能为空");
        Question q = new Question();
        q.id = state.nextId(); q.xmid = h.xmid; q.uid = u.uid; q.content = content; q.pubdt = now();
        q.title = content.length() > 20 ? content.substring(0, 20) : content;
        state.questions.add(q);
        return ok("提问成功，请等待物业回复", List.of(row("targetid", q.id)));
    }

    // ---------------------------------------------------------------- phone book, repairs

    private Object tels(Req r) {
        User u = user(r);
        Home h = home(r, u);
        String type = r.get("type").trim();
        List<Tel> l = filter(state.tels, t -> t.xmid.equals(h.xmid) && (t.yzzh.isEmpty() || t.yzzh.equals(u.uid))
                && (type.isEmpty() || type.equals(t.type)));
        return ok("获取成功", map(page(r, l), t -> row("telid", t.telid, "title", t.title, "xmid", num(t.xmid), "yzzh", t.yzzh,
                "status", t.status, "type", t.type, "telnum", t.telnum, "opt", t.opt, "optint", t.optint, "mark", t.mark)));
    }

    private Object editTels(Req r) {
        User u = user(r);
        Home h = home(r, u);
        switch (r.get("action")) {
            case "add": {
                Tel t = new Tel();
                t.title = r.get("title").trim(); t.telnum = r.get("telnum").trim(); t.type = r.get("type").trim();
                if (t.title.isEmpty() || t.telnum.isEmpty() || t.type.isEmpty()) throw no("名称、号码和类别都不能为空");
                t.telid = state.nextId(); t.xmid = h.xmid; t.yzzh = u.uid;
                state.tels.add(t);
                return ok("添加成功", List.of(row("telid", t.telid)));
            }
            case "del": {
                String id = r.get("telId");
                Tel t = state.tels.stream().filter(x -> x.telid.equals(id)).findFirst().orElseThrow(() -> no("号码不存在"));
                if (!t.yzzh.equals(u.uid)) throw no("只能删除自己添加的号码");
                state.tels.remove(t);
                return ok("删除成功", List.of());
            }
            default: throw no("未知操作：" + r.get("action"));
        }
    }

    private Object addRepair(Req r) {
        User u = user(r);
        Home h = home(r, u);
        String content = r.get("content").trim(), type = r.get("type").trim();
        if (content.isEmpty()) throw no("报修内容不能为空");
        State.Type t = state.repairTypes.stream().filter(x -> x.id.equals(type) || x.name.equals(type)).findFirst()
                .orElseThrow(() -> no("请选择报修类型"));
        Repair rp = new Repair();
        rp.id = state.nextId(); rp.xmid = h.xmid; rp.uid = u.uid; rp.type = t.id; rp.content = content;
        rp.tel = r.get("tel").trim(); rp.contacts = r.get("contacts").trim(); rp.pubdt = now();
        state.repairs.add(rp);
        return ok("提交成功", List.of(row("targetid", rp.id)));
    }

    private Object buildings(Req r) {
        Home h = home(r, user(r));
        return ok("获取成功", map(filter(state.buildings, b -> b.xmid.equals(h.xmid)),
                b -> row("ldbh", b.ldbh, "ldmc", b.ldmc, "unitcount", b.unitcount, "xmid", num(b.xmid))));
    }

    // ---------------------------------------------------------------- fees

    private Object feeTotal(Req r) {
        User u = user(r);
        Home h = home(r, u);
        BigDecimal sum = BigDecimal.ZERO;
        for (Fee f : state.fees) if (!f.paid && f.uid.equals(u.uid) && f.xmid.equals(h.xmid)) sum = sum.add(BigDecimal.valueOf(f.fee));
        return ok("获取成功", List.of(row("uncash", money(sum))));
    }

    private static final Pattern DAY = Pattern.compile("(\\d{4})-(\\d{1,2})(?:-(\\d{1,2}))?");

    private Object fees(Req r) {
        User u = user(r);
        Home h = home(r, u);
        String typeid = r.get("typeid").trim(), date = r.get("date").trim(), month;
        if (date.isEmpty()) month = "";
        else {
            Matcher m = DAY.matcher(date);
            if (!m.matches() || num(m.group(2)) < 1 || num(m.group(2)) > 12) throw no("日期格式不正确");
            month = String.format("%s-%02d", m.group(1), num(m.group(2)));
        }
        List<Fee> l = newest(filter(state.fees, f -> f.uid.equals(u.uid) && f.xmid.equals(h.xmid)
                && (typeid.isEmpty() || typeid.equals(f.typeid)) && f.logdt.startsWith(month)), f -> f.logdt);
        return ok("获取成功", map(page(r, l), f -> row("Fee", money(BigDecimal.valueOf(f.fee)), "Title", f.title,
                "logDt_STR", f.logdt, "status", f.paid ? "已缴" : "未缴")));
    }

    // ---------------------------------------------------------------- web pages and files

    static String esc(String s) {
        return Objects.toString(s, "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8);
    }

    private static String list(List<String> items, String none) {
        return items.isEmpty() ? "<p>" + none + "</p>" : "<ul>" + String.join("", items) + "</ul>";
    }

    private byte[] repairPage(Req r) {
        User u = state.user(r.get("ukey"));
        if (u == null) return page("我的报修记录", "<p>用户不存在</p>");
        String xmid = r.get("xmid");
        List<String> items = new ArrayList<>();
        for (Repair rp : newest(filter(state.repairs, x -> x.uid.equals(u.uid) && (xmid.isEmpty() || x.xmid.equals(xmid))), x -> x.pubdt)) {
            State.Type t = state.repairTypes.stream().filter(x -> x.id.equals(rp.type)).findFirst().orElse(null);
            items.add("<li><b>" + esc(t == null ? rp.type : t.title) + "</b> " + esc(rp.status)
                    + "<br>" + esc(rp.content) + "<br><small>" + esc(rp.pubdt) + " · 图片 " + rp.pics.size()
                    + " · 语音 " + rp.audio.size() + "</small></li>");
        }
        return page("我的报修记录", list(items, "暂无报修记录"));
    }

    private byte[] suggestionPage(Req r) {
        User u = state.user(r.get("ukey"));
        if (u == null) return page("我的投诉建议", "<p>用户不存在</p>");
        String xmid = r.get("xmid");
        List<String> items = new ArrayList<>();
        for (Post p : newest(filter(state.posts, x -> x.uid.equals(u.uid) && x.bordid.equals(COMPLAINT_BOARD)
                && x.replyto.isEmpty() && (xmid.isEmpty() || x.xmid.equals(xmid))), x -> x.pubdt)) {
            List<Step> steps = steps(p.bbsid);
            items.add("<li><b>" + esc(p.title) + "</b> [" + esc(p.type) + "] "
                    + esc(steps.isEmpty() ? "待受理" : steps.get(steps.size() - 1).title) + "<br>" + esc(p.content)
                    + "<br><small>" + esc(p.pubdt) + " · 回复 " + state.replies(p.bbsid).size() + "</small></li>");
        }
        return page("我的投诉建议", list(items, "暂无投诉建议"));
    }

    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[0] == 'R' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        if (b.length > 1 && b[0] == 'B' && b[1] == 'M') return "image/bmp";
        return null;
    }

    static String byExtension(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        String[][] t = {{".png", "image/png"}, {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".gif", "image/gif"},
                {".webp", "image/webp"}, {".bmp", "image/bmp"}, {".amr", "audio/amr"}, {".3gp", "audio/3gpp"},
                {".mp3", "audio/mpeg"}, {".m4a", "audio/mp4"}, {".aac", "audio/aac"}, {".wav", "audio/wav"}};
        for (String[] e : t) if (n.endsWith(e[0])) return e[1];
        return null;
    }

    static String contentType(String path, byte[] b) {
        String t = sniff(b);
        if (t == null) t = byExtension(path);
        return t == null ? "application/octet-stream" : t;
    }
}
