// Stand-in for the app's server, written for tests and tries: the in-memory data it holds.
// Tests may read and change every field; the server reads it afresh on each request.
package tlkjserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {
    public List<Project> projects = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Building> buildings = new ArrayList<>();
    public List<Notice> notices = new ArrayList<>();
    public List<Board> boards = new ArrayList<>();
    /** Top-level posts and replies (a reply has replyto = the parent's bbsid). */
    public List<Post> posts = new ArrayList<>();
    /** Process history of posts (complaints): Step.sugid = the post's bbsid. */
    public List<Step> history = new ArrayList<>();
    public List<Question> questions = new ArrayList<>();
    public List<Tel> tels = new ArrayList<>();
    public List<Type> repairTypes = new ArrayList<>();
    public List<Type> suggestionTypes = new ArrayList<>();
    public List<Repair> repairs = new ArrayList<>();
    public List<FeeType> feeTypes = new ArrayList<>();
    public List<Fee> fees = new ArrayList<>();
    public List<Upload> uploads = new ArrayList<>();
    /** Servable files by path relative to the server root, e.g. "photos/u1.png", "upload/faceimg/9001.png". */
    public Map<String, byte[]> files = new LinkedHashMap<>();
    /** New ids are String.valueOf(++lastId). */
    public int lastId = 9000;

    public static class Project { public String id, title, address = ""; }

    /** A login account; homes holds its record per project. */
    public static class User {
        public String uid, pwd, sex = "0", email = "", regdt = "", lastLogInTime = "";
        public int yzid;
        /** Project last opened with get_users_msg; used when a request carries no xmid. */
        public String lastXmid;
        public List<Home> homes = new ArrayList<>();

        public Home home(String xmid) {
            for (Home h : homes) if (h.xmid.equals(xmid)) return h;
            return null;
        }
    }

    /** The user's record in one project. ifrent: 0 owner, 1 tenant, 3 admin. */
    public static class Home {
        public String xmid, name = "", tel = "", signed = "", note = "", photo = "", Score = "0";
        public String unitid = "1", roomid = "", ldbh = "", ldmc = "";
        public int ifrent, state = 1;
    }

    public static class Building { public String xmid, ldmc; public int ldbh, unitcount; }

    /** yzzh "" = for everyone in the project, else only for that user. */
    public static class Notice {
        public String id, xmid, noticeid = "", yzzh = "", unitid = "", author = "", title, content = "", pubdt;
        public String ifread = "0", readtime = "";
    }

    /** color is sent as bordopt1 ("#RRGGBB"). */
    public static class Board { public String id, name, title, color = ""; }

    public static class Post {
        public String bbsid, xmid, bordid, uid, title = "", content, type = "", replyto = "", pubdt;
        /** Agree count. */
        public int optint;
        /** Picture paths relative to the server root. */
        public List<String> pics = new ArrayList<>();
        /** Users who agreed through the server (each once). */
        public List<String> agreedBy = new ArrayList<>();
    }

    public static class Step { public String hisid, sugid, title, content = "", publisher = "", pubdt, mark = ""; }

    /** recommand 2 = recommended. */
    public static class Question {
        public String id, xmid, uid, title = "", content, pubdt, answer = "", ansperson = "", ansdt = "";
        public String mark = "", optint = "0";
        public int recommand;
    }

    /** yzzh "" = shared by the project, else the owner's uid. */
    public static class Tel {
        public String telid, xmid, yzzh = "", title, telnum, type, opt = "", mark = "";
        public int status = 1, optint;
    }

    public static class Type { public String id, name, title; }

    public static class Repair {
        public String id, xmid, uid, type, content, tel = "", contacts = "", pubdt, status = "待处理";
        public List<String> pics = new ArrayList<>();
        public List<String> audio = new ArrayList<>();
    }

    public static class FeeType { public String typeid, title, showorder = "0"; }

    /** logdt "yyyy-MM-dd HH:mm:ss". */
    public static class Fee {
        public String id, uid, xmid, typeid, title, logdt;
        public double fee;
        public boolean paid;
    }

    /** One stored file part of Account/UserUpload.ashx. */
    public static class Upload {
        public String field, targetid, uid, xmid, fileName, path, contentType;
        public long size;
    }

    // ---- look-ups (null when absent) ----

    public User user(String uid) {
        for (User u : users) if (u.uid.equals(uid)) return u;
        return null;
    }

    public Project project(String id) {
        for (Project p : projects) if (p.id.equals(id)) return p;
        return null;
    }

    public Board board(String id) {
        for (Board b : boards) if (b.id.equals(id)) return b;
        return null;
    }

    public Post post(String bbsid) {
        for (Post p : posts) if (p.bbsid.equals(bbsid)) return p;
        return null;
    }

    public Repair repair(String id) {
        for (Repair r : repairs) if (r.id.equals(id)) return r;
        return null;
    }

    public Building building(String xmid, String ldbh) {
        for (Building b : buildings) if (b.xmid.equals(xmid) && String.valueOf(b.ldbh).equals(ldbh)) return b;
        return null;
    }

    /** Replies to a post, in the order they were stored. */
    public List<Post> replies(String bbsid) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts) if (bbsid.equals(p.replyto)) out.add(p);
        return out;
    }

    public String nextId() { return String.valueOf(++lastId); }

    /** Reads dir/seed.json and every file in dir/photos (served as "photos/<name>"). */
    public static State load(Path dir) throws IOException {
        State s;
        try (Reader in = Files.newBufferedReader(dir.resolve("seed.json"), StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(in, State.class);
        }
        Path photos = dir.resolve("photos");
        if (Files.isDirectory(photos)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(photos)) {
                for (Path p : ds) if (Files.isRegularFile(p)) s.files.put("photos/" + p.getFileName(), Files.readAllBytes(p));
            }
        }
        return s;
    }
}
