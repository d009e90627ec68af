// Stand-in for the plants app's backend server (the real one cannot be had), written from the app's callers.
package com.teltario.plants.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves POST forms on api/user, api/index and api/product (field "type" picks the request; push_user_info comes
 * as multipart), plus /img/KEY.png placeholders, /avatar/ID uploads and /details/TOKEN pages. Every api answer is
 * {"code":0,"err":null,"data":...}; a refused request has a non-zero code, a Chinese err and null data.
 * Users, tokens and SMS codes live in memory only.
 */
public class StubServer {
    static final int PAGE_SIZE = 2, INDEX_PER_COLUMN = 4, SUGGESTIONS = 4, SMS_SECONDS = 60;
    static final String DEFAULT_AVATAR_COLOR = "#9E9E9E";

    // catalogue.json, read by Gson
    static class Catalogue {
        String serviceTel, about;
        List<Issue> issues; List<Label> labels; List<Col> columns; List<Cate> cates; List<String> banners;
        List<Seller> sellers; List<Plant> products;
    }
    static class Issue { String name, details; }
    static class Label { String labelToken, name; List<String> options; }
    static class Col { String columnToken, name; int style; }
    static class Cate { String cateToken, name; }
    static class Seller { String email, name, phone, position, region; }
    static class Plant {
        String productToken, title, name, time, color, column, cate, intro; int page_view; int[] sellers;
    }
    static class User { String phone, password, name, avatar; int gender = 1; List<String> label; }

    /** A refused request: its code and message go into the answer. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String err) { super(err, null, false, false); this.code = code; }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Catalogue cat;
    private final Map<String, User> users = new HashMap<String, User>();     // by phone
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, String> smsCodes = new HashMap<String, String>(); // "purpose:phone" -> code
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private int avatarSeq;
    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(int port) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/catalogue.json");
        if (in == null) throw new IOException("catalogue.json not on the class path");
        try {
            cat = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Catalogue.class);
        } finally {
            in.close();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start: " + e.getMessage(), e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server listening on " + s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5).replaceAll("/+$", ""));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                String color = colorOf(path.substring(5, path.length() - 4));
                if (color == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/png", png(color));
            } else if (path.startsWith("/avatar/")) {
                byte[] img;
                synchronized (this) { img = avatars.get(path.substring(8)); }
                if (img == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, imageType(img), img);
            } else if (path.startsWith("/details/")) {
                Plant p = plantOrNull(path.substring(9));
                if (p == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/html; charset=utf-8", detailsHtml(p).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String kind) throws IOException {
        Map<String, String> f = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), f);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) Multipart.parse(ct, body, f, files);
        else parseUrlEncoded(new String(body, StandardCharsets.UTF_8), f);

        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        try {
            Object data;
            synchronized (this) {
                if (kind.equals("user")) data = user(f, files);
                else if (kind.equals("index")) data = index(f);
                else if (kind.equals("product")) data = product(f);
                else throw new Fail(4, "接口不存在");
            }
            answer.put("code", 0);
            answer.put("err", null);
            answer.put("data", data);
        } catch (Fail e) {
            answer.put("code", e.code);
            answer.put("err", e.getMessage());
            answer.put("data", null);
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ---- api/user ----

    private Object user(Map<String, String> f, Map<String, byte[]> files) {
        String type = need(f, "type");
        if (type.equals("login")) {
            User u = users.get(need(f, "phone"));
            if (u == null) throw new Fail(11, "该手机号未注册");
            if (!u.password.equals(need(f, "password"))) throw new Fail(13, "密码错误");
            return map("uToken", newToken(u));
        }
        if (type.equals("register_sms") || type.equals("forget_sms")) {
            String phone = phone(f, type.equals("register_sms"));
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(type + ":" + phone, code);
            System.out.println("SMS code for " + phone + ": " + code);
            return map("time", SMS_SECONDS);
        }
        if (type.equals("register") || type.equals("forget")) {
            boolean register = type.equals("register");
            String phone = phone(f, register), code = need(f, "code");
            String password = need(f, "password"), passwordR = need(f, "passwordR");
            if (!password.matches("^[a-zA-Z\\d]{6,12}$")) throw new Fail(17, "密码格式错误，请输入6-12位字母或数字");
            if (!password.equals(passwordR)) throw new Fail(16, "两次输入的密码不一致");
            String key = type + "_sms:" + phone, sent = smsCodes.get(key);
            if (sent == null) throw new Fail(14, "请先获取验证码");
            if (!sent.equals(code)) throw new Fail(15, "验证码错误");
            smsCodes.remove(key);
            if (!register) {
                users.get(phone).password = password;
                return map();
            }
            User u = new User();
            u.phone = phone;
            u.password = password;
            u.name = "用户" + phone.substring(phone.length() - 4);
            users.put(phone, u);
            return map("uToken", newToken(u));
        }
        if (type.equals("detection_label")) return map("labelStatus", loggedIn(f).label == null ? 1 : 0);
        if (type.equals("set_label")) {
            User u = loggedIn(f);
            u.label = decodeLabel(need(f, "label"));
            return map("labelStatus", 0);
        }
        if (type.equals("get_user_info")) return userInfo(loggedIn(f));
        if (type.equals("push_user_info")) {
            User u = loggedIn(f);
            String name = need(f, "name").trim();
            if (name.isEmpty()) throw new Fail(35, "昵称不能为空");
            String gender = need(f, "gender").trim();
            if (!gender.equals("1") && !gender.equals("2")) throw new Fail(36, "性别错误");
            byte[] img = files.get("imgFile");
            if (img != null && img.length > 0) {
                if (u.avatar != null) avatars.remove(u.avatar);
                u.avatar = String.valueOf(++avatarSeq);
                avatars.put(u.avatar, img);
            }
            u.name = name;
            u.gender = Integer.parseInt(gender);
            return userInfo(u);
        }
        if (type.equals("get_service_tel")) return map("serviceTel", cat.serviceTel);
        if (type.equals("get_about")) return map("aboutValue", cat.about);
        if (type.equals("get_issue")) return cat.issues;
        throw unknownType(type);
    }

    /** The phone field, checked for format and for being registered (wanted) or not. */
    private String phone(Map<String, String> f, boolean mustBeNew) {
        String phone = need(f, "phone");
        if (!phone.matches("^1[0-9]{10}$")) throw new Fail(10, "手机号格式错误");
        if (mustBeNew && users.containsKey(phone)) throw new Fail(12, "该手机号已注册");
        if (!mustBeNew && !users.containsKey(phone)) throw new Fail(11, "该手机号未注册");
        return phone;
    }

    private String newToken(User u) {
        String t = new java.math.BigInteger(128, random).toString(16);
        tokens.put(t, u);
        return t;
    }

    private User loggedIn(Map<String, String> f) {
        String t = f.get("uToken");
        if (t == null || t.isEmpty()) throw new Fail(20, "请先登录");
        User u = tokens.get(t);
        if (u == null) throw new Fail(20, "登录已失效，请重新登录");
        return u;
    }

    /** Base64 (MIME, may hold line breaks) of a JSON array of 3 or 4 strings: area, type, source, other. */
    private List<String> decodeLabel(String label) {
        List<String> list = null;
        try {
            String json = new String(Base64.getMimeDecoder().decode(label), StandardCharsets.UTF_8);
            list = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
        } catch (RuntimeException e) {
            // refused below
        }
        if (list == null || list.size() < 3 || list.size() > 4) throw new Fail(30, "标签格式错误");
        for (int i = 0; i < 3; i++) {
            if (list.get(i) == null || list.get(i).trim().isEmpty()) throw new Fail(30, "标签格式错误");
        }
        return list;
    }

    private Map<String, Object> userInfo(User u) {
        String img = u.avatar != null ? baseUrl() + "avatar/" + u.avatar : baseUrl() + "img/avatar.png";
        return map("name", u.name, "phone", u.phone, "img", img, "gender", u.gender);
    }

    // ---- api/index ----

    private Object index(Map<String, String> f) {
        String type = need(f, "type");
        if (type.equals("get_index")) {
            List<Object> banners = new ArrayList<Object>();
            for (String token : cat.banners) banners.add(map("img", imgUrl(token), "productToken", token));
            List<Object> columns = new ArrayList<Object>();
            for (Col c : cat.columns) {
                List<Plant> in = plants(c.columnToken, null);
                columns.add(map("columnToken", c.columnToken, "name", c.name, "style", c.style,
                        "product", items(in.subList(0, Math.min(INDEX_PER_COLUMN, in.size())))));
            }
            return map("banner", banners, "column", columns);
        }
        if (type.equals("search")) {
            String val = need(f, "val").trim().toLowerCase();
            if (val.isEmpty()) throw new Fail(1, "缺少参数：val");
            int page = page(f);
            List<Plant> hits = new ArrayList<Plant>();
            for (Plant p : cat.products) {
                String text = (p.title + "\n" + p.name + "\n" + colOrNull(p.column).name).toLowerCase();
                if (text.contains(val)) hits.add(p);
            }
            if (!hits.isEmpty()) {
                Map<String, Object> m = pageOf(hits, page);
                m.put("isSearch", 1);
                return m;
            }
            List<Plant> top = new ArrayList<Plant>(cat.products);
            Collections.sort(top, new Comparator<Plant>() {
                public int compare(Plant a, Plant b) { return b.page_view - a.page_view; }
            });
            return map("product", items(top.subList(0, Math.min(SUGGESTIONS, top.size()))), "pageCount", 1, "isSearch", 0);
        }
        if (type.equals("get_label")) {
            List<Object> out = new ArrayList<Object>();
            for (Label l : cat.labels) out.add(map("name", l.name, "labelToken", l.labelToken));
            return out;
        }
        if (type.equals("label_info")) {
            String token = need(f, "labelToken");
            for (Label l : cat.labels) {
                if (!l.labelToken.equals(token)) continue;
                List<Object> out = new ArrayList<Object>();
                for (String o : l.options) out.add(map("name", o));
                return out;
            }
            throw new Fail(31, "未知的标签");
        }
        throw unknownType(type);
    }

    // ---- api/product ----

    private Object product(Map<String, String> f) {
        String type = need(f, "type");
        if (type.equals("get_product_detail")) {
            Plant p = plantOrNull(need(f, "productToken"));
            if (p == null) throw new Fail(32, "未找到该植物");
            p.page_view++;
            List<Object> sellers = new ArrayList<Object>();
            for (int i : p.sellers) sellers.add(cat.sellers.get(i));
            Map<String, Object> m = item(p);
            m.put("details", baseUrl() + "details/" + p.productToken);
            m.put("sellList", sellers);
            return m;
        }
        if (type.equals("get_column")) {
            List<Object> out = new ArrayList<Object>();
            for (Col c : cat.columns) out.add(map("name", c.name, "columnToken", c.columnToken));
            return out;
        }
        if (type.equals("get_cate")) {
            List<Object> out = new ArrayList<Object>();
            for (Cate c : cat.cates) out.add(map("name", c.name, "cateToken", c.cateToken));
            return out;
        }
        if (type.equals("get_product_list")) {
            String column = need(f, "columnToken"), cate = need(f, "cateToken");
            if (colOrNull(column) == null) throw new Fail(33, "未知的栏目");
            boolean known = false;
            for (Cate c : cat.cates) known |= c.cateToken.equals(cate);
            if (!known) throw new Fail(34, "未知的分类");
            return pageOf(plants(column, cate), page(f));
        }
        throw unknownType(type);
    }

    // ---- data helpers ----

    private List<Plant> plants(String column, String cate) {
        List<Plant> out = new ArrayList<Plant>();
        for (Plant p : cat.products) {
            if (p.column.equals(column) && (cate == null || p.cate.equals(cate))) out.add(p);
        }
        return out;
    }

    private Plant plantOrNull(String token) {
        for (Plant p : cat.products) if (p.productToken.equals(token)) return p;
        return null;
    }

    private Col colOrNull(String token) {
        for (Col c : cat.columns) if (c.columnToken.equals(token)) return c;
        return null;
    }

    private Map<String, Object> pageOf(List<Plant> all, int page) {
        int from = Math.min((page - 1) * PAGE_SIZE, all.size()), to = Math.min(from + PAGE_SIZE, all.size());
        int pageCount = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return map("product", items(all.subList(from, to)), "pageCount", pageCount);
    }

    private List<Object> items(List<Plant> plants) {
        List<Object> out = new ArrayList<Object>();
        for (Plant p : plants) out.add(item(p));
        return out;
    }

    private Map<String, Object> item(Plant p) {
        return map("productToken", p.productToken, "img", imgUrl(p.productToken), "title", p.title, "name", p.name,
                "time", p.time, "page_view", p.page_view);
    }

    private String imgUrl(String key) { return baseUrl() + "img/" + key + ".png"; }

    private String colorOf(String key) {
        if (key.equals("avatar")) return DEFAULT_AVATAR_COLOR;
        Plant p = plantOrNull(key);
        return p == null ? null : p.color;
    }

    private static String detailsHtml(Plant p) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + esc(p.title)
                + "</title></head><body><h2>" + esc(p.title) + "</h2><p>" + esc(p.name) + "</p><p>" + esc(p.intro)
                + "</p></body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A small solid-colour PNG. */
    private static byte[] png(String hex) throws IOException {
        int rgb = Integer.parseInt(hex.substring(1), 16);
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 2 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    // ---- request helpers ----

    private static String need(Map<String, String> f, String name) {
        String v = f.get(name);
        if (v == null || v.isEmpty()) throw new Fail(1, "缺少参数：" + name);
        return v;
    }

    private static int page(Map<String, String> f) {
        String s = f.get("page");
        if (s == null || s.isEmpty()) return 1;
        try {
            int page = Integer.parseInt(s.trim());
            if (page >= 1) return page;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Fail(3, "页码错误");
    }

    private static Fail unknownType(String type) { return new Fail(2, "未知的请求类型：" + type); }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void parseUrlEncoded(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** multipart/form-data: text parts go to fields, parts with a filename to files (raw bytes). */
    static final class Multipart {
        private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");
        private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

        static void parse(String contentType, byte[] body, Map<String, String> fields, Map<String, byte[]> files) {
            Matcher bm = BOUNDARY.matcher(contentType);
            if (!bm.find()) return;
            byte[] delim = ("--" + bm.group(2)).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delim, 0);
            while (at >= 0) {
                int start = at + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;  // closing delimiter
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2;  // the CRLF before the next delimiter belongs to it
                byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                Matcher nm = NAME.matcher(head);
                if (nm.find()) {
                    if (FILENAME.matcher(head).find()) files.put(nm.group(1), content);
                    else fields.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = from; i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
