// Stand-in for the app's backend HTTP API (the HttpUrls endpoints, as the app calls them): an in-memory
// server on the JDK's com.sun.net.httpserver for tests, seeded from stubs/backend/seed.json.
package com.wt.car.merchants.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    /** A stored row, a request body or a reply object. */
    public static class M extends LinkedHashMap<String, Object> {
        public String s(String k) { return str(get(k)); }
        public int i(String k) { return (int) dbl(get(k)); }
        M with(Object... kv) { for (int j = 0; j < kv.length; j += 2) put((String) kv[j], kv[j + 1]); return this; }
    }

    interface H { Object run(M p, M u) throws Exception; }

    static final Set<String> OPEN = new HashSet<>(Arrays.asList("/index/check_version", "/themes/auth", "/themes/sendcode", "/login/yzm_login",
            "/login/login", "/themes/upload", "/upload/upload_file", "/message/help_list", "/message/help_details"));
    static final List<String> MONTHS = Arrays.asList("6个月", "12个月", "24个月", "36个月", "48个月");
    static final String FLAGS = "new_car,hard_car,lend_car,repair,safe,drive";
    final Map<String, H> routes = new HashMap<>();
    final Map<String, List<M>> db = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    final Random rnd = new Random();
    M seed;
    int next = 10000;
    HttpServer server;

    /** Starts a server with the seed data on a free loopback port. */
    public static Backend start() throws IOException {
        Backend b = new Backend();
        b.seed = (M) val(new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), UTF_8)));
        b.seed.forEach((k, v) -> {
            if (v instanceof List && !k.equals("zones")) for (Object r : (List<?>) v) if (r instanceof M) b.t(k).add(((M) r).with("create_time", ((M) r).getOrDefault("create_time", now("yyyy-MM-dd HH:mm"))));
        });
        ((M) b.seed.get("files")).forEach((k, v) -> b.blobs.put(k, Base64.getDecoder().decode(str(v))));
        b.routes();
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        b.server.createContext("/", x -> {
            try { b.serve(x); } catch (Exception e) { e.printStackTrace(); x.sendResponseHeaders(500, -1); } finally { x.close(); }
        });
        b.server.start();
        return b;
    }

    public static void main(String[] a) throws IOException {
        System.out.println("Backend stand-in at " + start().baseUrl());
    }

    public void stop() { server.stop(0); }

    /** What HttpUrls.IP should be. */
    public String baseUrl() { return host() + "/app"; }

    /** The last SMS code sent to this mobile. */
    public synchronized String code(String mobile) { return codes.get(mobile); }

    /** The push id stored for the account with this mobile or username. */
    public synchronized String pushId(String mobile) { return account(mobile).s("push_id"); }

    /** Makes check_version answer this version; force 1 makes the update forced. */
    public synchronized void setVersion(int code, String name, int force) {
        ((M) seed.get("version")).with("vsersion_code", code, "version_name", name, "is_gengxin", force);
    }

    /** The live rows of a table (users, stores, customers, cars, batteries, orders, messages, ...). */
    public synchronized List<M> table(String name) { return t(name); }

    String host() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    synchronized void serve(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), key = path.substring(Math.min(4, path.length())).toLowerCase();
        byte[] in = bytes(x.getRequestBody()), out;
        if (path.equals("/files/qr")) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(x.getRequestURI().getQuery().substring(5), BarcodeFormat.QR_CODE, 240, 240), "PNG", png);
            out = png.toByteArray();
        } else if (path.startsWith("/files/")) {
            out = blobs.get(path.substring(7));
        } else if (path.startsWith("/app/news/")) {
            M n = find("news", r -> r.s("id").equals(path.substring(10)));
            out = n == null ? null : ("<h3>" + n.s("title") + "</h3>" + n.s("content")).getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        } else if (path.startsWith("/app/") && routes.containsKey(key)) {
            out = new Gson().toJson(call(key, x.getRequestHeaders().getFirst("Content-Type"), in)).getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else out = null;
        x.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) x.getResponseBody().write(out);
    }

    M call(String path, String type, byte[] in) throws Exception {
        M p = type != null && type.startsWith("multipart") ? multipart(type, in)
                : in.length == 0 ? new M() : (M) val(new JsonParser().parse(new String(in, UTF_8)));
        M u = find("users", r -> !p.s("token").isEmpty() && r.s("token").equals(p.s("token")));
        if (u == null && !OPEN.contains(path)) return new M().with("code", 210, "msg", "登录已失效，请重新登录", "data", "");
        try {
            Object d = routes.get(path).run(p, u);
            return new M().with("code", 200, "msg", "操作成功", "data", d == null ? "" : d);
        } catch (IllegalArgumentException e) {
            return new M().with("code", 201, "msg", e.getMessage(), "data", "");
        }
    }

    void on(String path, H h) { routes.put(path.toLowerCase(), h); }

    void routes() {
        on("/index/check_version", (p, u) -> seed.get("version"));
        H upload = (p, u) -> {
            Object f = p.values().stream().filter(v -> v instanceof byte[]).findFirst().orElseThrow(() -> no("请选择文件"));
            String id = "" + ++next;
            blobs.put(id, (byte[]) f);
            return new M().with("id", next, "url", url(id), "path", url(id));
        };
        on("/themes/upload", upload);
        on("/Upload/upload_file", upload);
        on("/Themes/china_ad", (p, u) -> seed.get("zones"));
        on("/themes/auth", (p, u) -> Optional.ofNullable(((M) seed.get("auth")).get(p.s("id"))).orElseThrow(() -> no("协议不存在")));
        on("/themes/sendCode", (p, u) -> {
            String m = req(p, "mobile"), c = String.format("%06d", rnd.nextInt(1000000));
            codes.put(m, c);
            System.out.println("[backend SMS] code for " + m + ": " + c);
            return null;
        });
        on("/login/yzm_login", (p, u) -> {
            if (!req(p, "yzm").equals(codes.get(req(p, "mobile")))) throw no("验证码错误");
            return login(account(p.s("mobile")));
        });
        on("/login/login", (p, u) -> {
            M a = account(req(p, "mobile"));
            if (!a.s("password").equals(p.s("password"))) throw no("密码错误");
            return login(a);
        });
        on("/Agent/bang_pushId", (p, u) -> done(u.put("push_id", p.s("push_id"))));

        // profile
        on("/user/store", (p, u) -> pick(u, "name,mobile,icon").with("icon_url", url(u.get("icon")), "yqm_code", "YQ" + u.s("id"),
                "qr_url", qr(u), "imgarr_url", imgs(u.get("imgarr"))));
        on("/user/cr_qrcode", (p, u) -> qr(u));
        on("/User/up_store", (p, u) -> {
            for (String k : "icon,name,imgarr,password,give_num".split(",")) if (p.containsKey(k)) u.put(k, p.get(k));
            return null;
        });
        on("/User/cancel", (p, u) -> done(t("users").remove(u)));

        // stores and agent shops (one table)
        on("/Store/add_store", (p, u) -> {
            M s = free(p, p.s("id").isEmpty() ? null : get("stores", p.get("id")));
            if (s == null) s = add("stores", new M().with("parent", org(u), "agent", 0, "price", 1));
            copy(p, s, "icon,name,mobile,address,usermobile,is_rule,is_invest,is_reduce,china_ad,city,small_ad,szm");
            return account(s, p, 0, p.s("usermobile"));
        });
        on("/Store/store_list", (p, u) -> page(all("stores", r -> r.s("parent").equals(org(u))), p).stream()
                .map(r -> pick(r, "id,name,small_ad,address,mobile").with("icon", url(r.get("icon")))).collect(Collectors.toList()));
        on("/Store/store_detail", (p, u) -> {
            M s = get("stores", p.get("id"));
            return pick(s, "id,name,mobile,address,usermobile,is_rule,is_invest,is_reduce,china_ad,city,small_ad,szm")
                    .with("icon", url(s.get("icon")), "icon_url", url(s.get("icon")), "username", get("users", s.get("user")).get("username"));
        });
        on("/Store/del_store", (p, u) -> {
            for (String id : req(p, "id").split(",")) {
                M s = get("stores", id);
                t("stores").remove(s);
                t("users").removeIf(r -> r.s("id").equals(s.s("user")));
            }
            return null;
        });
        on("/Store/reset_pwd", (p, u) -> done(get("users", get("stores", p.get("id")).get("user")).put("password", req(p, "password"))));
        on("/Store/get_store", (p, u) -> all("stores", r -> r.s("id").equals(org(u)) || r.s("parent").equals(org(u))).stream()
                .map(r -> pick(r, "id,name")).collect(Collectors.toList()));
        on("/Agent/get_shopList", (p, u) -> {
            List<M> l = all("stores", r -> r.s("agent").equals(u.s("id")));
            return new M().with("info", new M().with("cr_num", l.size(), "use_num", l.size(), "close_num", 0), "list", page(l, p).stream()
                    .map(r -> pick(r, "id,name,address,mobile").with("icon", url(r.get("icon")), "username", get("users", r.get("user")).get("username"),
                            "password", get("users", r.get("user")).get("password"),
                            "customer_num", all("customers", c -> c.s("org").equals(r.s("id")) && c.i("type") == 1).size()))
                    .collect(Collectors.toList()));
        });
        on("/Agent/add_shoper", (p, u) -> {
            free(p, null);
            M s = copy(p, add("stores", new M().with("parent", 0, "agent", u.get("id"), "price", 1)), "icon,name,mobile,address");
            return account(s, p, 1, p.s("mobile"));
        });

        // customers, cars, batteries
        on("/Store/get_upTime", (p, u) -> parts(null, p.s("car_type"), req(p, "car_time")));
        on("/Store/add_car", (p, u) -> saveCar(cust(u, p.get("user_id"), true), p));
        on("/Store/customer_car_detail", (p, u) -> car(get("cars", p.get("id"))));
        on("/Store/add_battery", (p, u) -> done(add("batteries", new M().with("cust", cust(u, p.get("user_id"), true).get("id"),
                "name", req(p, "name"), "buy_time", p.s("buy_time")))));
        on("/Customer/add_customer", (p, u) -> {
            if (!p.s("id").isEmpty()) return done(get("customers", p.get("id")).put("really_name", req(p, "really_name")));
            if (cust(u, req(p, "user_id"), false) != null) throw no("该客户已存在");
            return done(copy(p, add("customers", new M().with("type", 1, "org", org(u), "store", u.get("store"), "num", 0, "deposit", 0)),
                    "user_id,really_name,mobile"));
        });
        on("/Customer/add_saleCustomer", (p, u) -> {
            if (!(p.get("user") instanceof M)) throw no("请填写客户信息");
            M c = add("customers", new M().with("type", 2, "org", org(u), "store", u.get("store"), "num", 0, "deposit", 0));
            copy((M) p.get("user"), c, "really_name,mobile");
            c.put("user_id", c.get("id"));
            if (p.get("car") instanceof M) saveCar(c, (M) p.get("car"));
            if (p.get("battery") instanceof M) add("batteries", pick((M) p.get("battery"), "name,buy_time").with("cust", c.get("id")));
            return null;
        });
        on("/Customer/customer_list", (p, u) -> {
            String kw = p.s("keyword"), in = p.s("in");
            int ob = p.i("orderby");
            List<M> l = new ArrayList<>();
            for (M c : all("customers", r -> r.i("type") == 1 && r.s("org").equals(org(u)))) {
                boolean mine = c.s("store").equals(u.s("store"));
                if (!c.s("really_name").contains(kw) && !c.s("mobile").contains(kw) || in.equals("1") && !mine || in.equals("2") && mine) continue;
                M due = cars(c).stream().flatMap(r -> ((List<M>) r.get("up_time_array")).stream()).filter(r -> ob == 0 || r.i("id") == ob)
                        .min(Comparator.comparing(r -> r.s("up_time"))).orElse(null);
                if (ob > 0 && due == null) continue;
                l.add(pick(c, "id,user_id,really_name,mobile,num").with("up_time", due == null ? "0" : due.get("up_time"), "up_name", due == null ? "" : due.get("name")));
            }
            if (ob > 0) l.sort(Comparator.comparing(r -> r.s("up_time")));
            return page(l, p);
        });
        on("/Customer/seal_customer", (p, u) -> page(rev(all("customers", c -> c.i("type") == 2 && c.s("org").equals(org(u))
                && (p.s("store_id").isEmpty() || c.s("store").equals(p.s("store_id")) || cars(c).stream().anyMatch(r -> r.s("store_id").equals(p.s("store_id"))))
                && (p.s("start_time").isEmpty() || c.s("create_time").compareTo(p.s("start_time")) >= 0)
                && (p.s("end_time").isEmpty() || c.s("create_time").substring(0, 10).compareTo(p.s("end_time")) <= 0))), p)
                .stream().map(c -> pick(c, "id,user_id,really_name,mobile,create_time").with("car_list", cars(c))).collect(Collectors.toList()));
        on("/Customer/customer_detail", (p, u) -> {
            M c = cust(u, p.get("id"), false);
            if (c == null) return new M().with("userinfo", new M(), "car_list", new ArrayList<M>(), "battery_list", new ArrayList<M>());
            M last = rev(all("orders", r -> r.s("cust").equals(c.s("id")) && r.i("type") == 2)).stream().findFirst().orElse(new M());
            return new M().with("userinfo", pick(c, "id,user_id,really_name,mobile,num,deposit").with("use_time", last.s("create_time")),
                    "car_list", cars(c), "battery_list", batteries(c));
        });
        on("/Customer/del_customer", (p, u) -> {
            M c = cust(u, p.get("user_id"), true);
            t("customers").remove(c);
            t("cars").removeIf(r -> r.s("cust").equals(c.s("id")));
            return done(t("batteries").removeIf(r -> r.s("cust").equals(c.s("id"))));
        });
        on("/Customer/customer_mobile", (p, u) -> {
            M c = find("customers", r -> r.s("org").equals(org(u)) && r.s("mobile").equals(p.s("mobile")));
            return c == null ? new M().with("status", 0) : new M().with("status", 1, "id", c.get("user_id"), "customer_type", c.get("type"));
        });

        // points: scan, recharge, redeem, records
        on("/Battery/sel_customer", (p, u) -> {
            M c = cust(u, p.get("user_id"), false);
            List<M> b = c == null ? new ArrayList<M>() : batteries(c);
            return new M().with("status", c == null ? 0 : b.isEmpty() ? 1 : 2, "user_info", c == null ? new M() : pick(c, "user_id,really_name,mobile,num"),
                    "price", get("stores", org(u)).getOrDefault("price", 1), "battery_info", b);
        });
        on("/Battery/chongzhi", (p, u) -> {
            M c = cust(u, p.get("user_id"), true);
            int n = num(req(p, "num"));
            if (flag(u, "is_invest") == 0) throw no("本店未开通充值");
            if (n <= 0) throw no("请输入充值次数");
            c.put("num", c.i("num") + n);
            return order(u, c, 1, n, p.s("money"));
        });
        on("/Battery/reduce", (p, u) -> {
            M c = cust(u, p.get("user_id"), true);
            int n = num(req(p, "num"));
            if (flag(u, "is_reduce") == 0) throw no("本店未开通核销");
            if (n <= 0 || n > c.i("num")) throw no("剩余次数不足");
            c.put("num", c.i("num") - n);
            return order(u, c, 2, n, "0");
        });
        on("/Battery/store_order", (p, u) -> {
            List<M> os = period(u, p, r -> r.s("store").equals(u.s("store")));
            return new M().with("result", stats(os), "list", page(rev(os.stream().filter(r -> r.s("type").equals(p.s("type"))).collect(Collectors.toList())), p)
                    .stream().map(r -> pick(r, "id,really_name,money,create_time,num,up_status")).collect(Collectors.toList()));
        });
        on("/Battery/shopOrder", (p, u) -> new M().with("result", stats(period(u, p, r -> true)).with("date", p.s("date").isEmpty() ? now("yyyy-MM") : p.s("date")),
                "list", page(all("stores", r -> r.s("id").equals(org(u)) || r.s("parent").equals(org(u))), p).stream()
                        .map(s -> stats(period(u, p, r -> r.s("store").equals(s.s("id")))).with("id", s.get("id"), "name", s.get("name"))).collect(Collectors.toList())));
        on("/Battery/up_num", (p, u) -> {
            M o = get("orders", p.get("id")), c = find("customers", r -> r.s("id").equals(o.s("cust")));
            int n = num(req(p, "up_num"));
            if (o.i("up_status") != 0) throw no("该记录已修改过");
            if (c != null) c.put("num", c.i("num") + n - o.i("num"));
            return done(o.with("num", n, "up_num", n, "up_status", 2));
        });
        on("/Battery/chongzhi_list", (p, u) -> {
            M c = cust(u, p.get("user_id"), true);
            return page(rev(all("orders", r -> r.s("cust").equals(c.s("id")) && r.s("type").equals(p.s("type")))), p).stream()
                    .map(r -> pick(r, "id,create_time,num,money,username").with("name", sname(r.get("store")))).collect(Collectors.toList());
        });
        on("/Shop/home", (p, u) -> {
            M s = find("stores", r -> r.s("id").equals(org(u)));
            List<M> os = all("orders", r -> r.s("org").equals(org(u)) && r.s("create_time").compareTo(p.s("start_time")) >= 0
                    && (p.s("end_time").isEmpty() || r.s("create_time").substring(0, 10).compareTo(p.s("end_time")) <= 0));
            List<M> cs = all("customers", r -> r.s("org").equals(org(u)) && r.i("type") == 1);
            return new M().with("userinfo", pick(u, "name,mobile,give_num,is_clear").with("id", s == null ? u.get("id") : s.get("id"), "icon", url(u.get("icon"))),
                    "news_msg", find("messages", r -> r.s("to").contains("," + u.s("id") + ",") && !u.s("read").contains("," + r.s("id") + ",")) == null ? 0 : 1,
                    "result", stats(os),
                    "customer", new M().with("user_num", cs.size(), "battery_num", cs.stream().mapToInt(c -> batteries(c).size()).sum()),
                    "banner", t("banners").stream().map(r -> new M().with("icon", url(r.get("icon")))).collect(Collectors.toList()),
                    "list", page(all("stores", r -> r.s("id").equals(org(u)) || r.s("parent").equals(org(u))), p).stream()
                            .map(r -> stats(os.stream().filter(o -> o.s("store").equals(r.s("id"))).collect(Collectors.toList())).with("id", r.get("id"), "name", r.get("name")))
                            .collect(Collectors.toList()));
        });

        // shop services, cars for sale, news
        on("/Shop/server", (p, u) -> {
            M s = get("stores", org(u)), v = new M();
            for (String k : FLAGS.split(",")) v.put(k, s.i(k));
            return v;
        });
        on("/Shop/set_server", (p, u) -> done(copy(p, get("stores", org(u)), FLAGS)));
        on("/Shop/server_detail", (p, u) -> {
            M r = find("services", s -> s.s("org").equals(org(u)) && s.s("type").equals(p.s("type")));
            return r == null ? null : media(r, "type,title,subtitle,content");
        });
        on("/Shop/server_content", (p, u) -> {
            M r = find("services", s -> s.s("org").equals(org(u)) && s.s("type").equals(req(p, "type")));
            return done(copy(p, r == null ? add("services", new M().with("org", org(u))) : r, "type,title,subtitle,icon,content,imgarr,video"));
        });
        on("/Shop/add_car", (p, u) -> save("shopcars", p, u, "type,name,price,unit,cash,use_year,distance,icon,content,imgarr,video,specs_android"));
        on("/Shop/car_list", (p, u) -> page(rev(all("shopcars", r -> r.s("org").equals(org(u)) && r.s("type").equals(p.s("type"))
                && r.s("name").contains(p.s("keyword")))), p).stream().map(r -> {
            M sp = r.get("specs_android") instanceof M ? (M) r.get("specs_android") : new M();
            return pick(r, "id,name,type,use_year,distance,price,unit,cash").with("icon", url(r.get("icon")),
                    "show_specs1", sp.s("tag1"), "show_specs2", sp.s("tag2"), "show_specs3", sp.s("tag11"));
        }).collect(Collectors.toList()));
        on("/Shop/del_car", (p, u) -> del("shopcars", p));
        on("/Shop/add_news", (p, u) -> save("news", p, u, "title,content,imgarr,video"));
        on("/Shop/news_list", (p, u) -> page(rev(all("news", r -> r.s("org").equals(org(u)))), p).stream()
                .map(r -> media(r, "title,create_time,content")).collect(Collectors.toList()));
        on("/Shop/news_detail", (p, u) -> media(get("news", p.get("id")), "title,create_time,content").with("share_url", baseUrl() + "/news/" + p.s("id")));
        on("/Shop/del_news", (p, u) -> del("news", p));

        // agent goods, pushes, stock
        on("/Agent/add_products", (p, u) -> save("products", p, u, "name,content,price,imgarr,video"));
        on("/Agent/agent_products", (p, u) -> {
            String owner = u.i("is_admin") == 2 ? u.s("id") : get("stores", org(u)).s("agent");
            return page(rev(all("products", r -> r.s("owner").equals(owner))), p).stream().map(r -> pick(r, "id,name,content,price")
                    .with("icon", imgs(r.get("imgarr")).stream().map(i -> i.get("imgurl")).findFirst().orElse(""))).collect(Collectors.toList());
        });
        on("/Agent/agent_productsDetails", (p, u) -> media(get("products", p.get("id")), "name,content,price"));
        on("/Agent/del_products", (p, u) -> del("products", p));
        on("/Agent/send_msg", (p, u) -> {
            String to = "," + p.s("to_user") + ",";
            return push(u, p, all("stores", r -> r.s("agent").equals(u.s("id")) && (to.equals(",0,") || to.contains("," + r.s("id") + ",")))
                    .stream().map(r -> r.s("user")).collect(Collectors.joining(",")));
        });
        on("/Agent/send_msgByUser", (p, u) -> push(u, p, ""));
        on("/Message/push_list", (p, u) -> messages(p, r -> r.s("from").equals(u.s("id"))));
        on("/Message/my_message", (p, u) -> messages(p, r -> r.s("to").contains("," + u.s("id") + ",") && (!p.s("type").equals("2") || r.i("from") != 0)));
        on("/Message/message", (p, u) -> {
            M m = get("messages", p.get("id"));
            u.put("read", u.s("read") + "," + m.s("id") + ",");
            return pick(m, "id,title,content,create_time").with("imgarr", imgs(m.get("imgarr")));
        });
        on("/Message/help_list", (p, u) -> page(t("helps"), p).stream().map(r -> pick(r, "id,title,create_time")).collect(Collectors.toList()));
        on("/Message/help_details", (p, u) -> pick(get("helps", p.get("id")), "id,title,content,create_time"));
        on("/Agent/goods_list", (p, u) -> page(all("stores", r -> u.i("is_admin") == 2 ? r.s("agent").equals(u.s("id")) : r.s("id").equals(org(u))), p)
                .stream().map(s -> pick(s, "id,name").with("goods_list", all("goods", g -> g.s("shop").equals(s.s("id"))).stream()
                        .map(g -> pick(g, "id,name").with("num", stock(g).get("num"))).collect(Collectors.toList()))).collect(Collectors.toList()));
        on("/Agent/add_goods", (p, u) -> {
            M g = p.i("goods_id") != 0 ? get("goods", p.get("goods_id"))
                    : add("goods", new M().with("shop", p.i("shop_id") != 0 ? p.s("shop_id") : org(u), "name", req(p, "name")));
            int type = p.i("type") == 2 ? 2 : 1;
            return done(add("moves", new M().with("goods", g.get("id"), "type", type, "name", type == 1 ? "进货" : "销售", "num", num(req(p, "num")),
                    "date_time", p.s("date_time").isEmpty() ? now("yyyy-MM-dd") : p.s("date_time"))));
        });
        on("/Agent/goods_details", (p, u) -> {
            M g = get("goods", p.get("goods_id"));
            return new M().with("goods_info", stock(g).with("name", g.get("name")), "list", page(rev(all("moves", r -> r.s("goods").equals(g.s("id")))), p)
                    .stream().map(r -> pick(r, "id,name,date_time,type,num")).collect(Collectors.toList()));
        });
        on("/Agent/up_goodsNum", (p, u) -> done(get("moves", p.get("id")).put("num", num(req(p, "num")))));
    }

    // ---- behaviour helpers

    M login(M u) {
        u.put("token", UUID.randomUUID().toString().replace("-", ""));
        return pick(u, "id,token,name,mobile,username,is_admin").with("uid", u.get("id"), "icon", url(u.get("icon")),
                "is_invest", flag(u, "is_invest"), "is_reduce", flag(u, "is_reduce"));
    }

    /** The account whose mobile or username is m. */
    M account(String m) {
        return Optional.ofNullable(find("users", r -> r.s("mobile").equals(m) || r.s("username").equals(m))).orElseThrow(() -> no("账号不存在"));
    }

    /** Checks a store form (s null: a new store): name, a username no other account has, a password for a new one. */
    M free(M p, M s) {
        String n = req(p, "username"), a = s == null ? "" : s.s("user");
        if (s == null) req(p, "password");
        req(p, "name");
        if (find("users", r -> r.s("username").equals(n) && !r.s("id").equals(a)) != null) throw no("账号已存在");
        return s;
    }

    /** Creates or updates the login account of store s from username/password. */
    Object account(M s, M p, int role, String mobile) {
        M a = find("users", r -> r.s("id").equals(s.s("user")));
        if (a == null) {
            a = add("users", new M().with("is_admin", role, "store", s.get("id"), "give_num", "", "is_clear", 0));
            s.put("user", a.get("id"));
        }
        if (!p.s("password").isEmpty() && !p.s("password").equals("******")) a.put("password", p.s("password"));
        a.with("username", p.get("username"), "mobile", mobile, "name", p.get("name"));
        return null;
    }

    /** The head store of the user's organisation ("" for agents). */
    String org(M u) {
        M s = find("stores", r -> r.s("id").equals(u.s("store")));
        return s == null ? "" : s.i("parent") != 0 ? s.s("parent") : s.s("id");
    }

    /** Staff inherit is_invest / is_reduce from their store; admins have both. */
    int flag(M u, String k) {
        return u.i("is_admin") != 0 ? 1 : find("stores", r -> r.s("id").equals(u.s("store"))).i(k);
    }

    /** The customer of the user's organisation with this user_id (sales customers have user_id = id). */
    M cust(M u, Object userId, boolean must) {
        M c = find("customers", r -> r.s("org").equals(org(u)) && r.s("user_id").equals(str(userId)));
        if (c == null && must) throw no("客户不存在");
        return c;
    }

    Object saveCar(M c, M p) {
        M car = p.s("id").isEmpty() ? add("cars", new M().with("cust", c.get("id"))) : get("cars", p.get("id"));
        car.keySet().removeIf(k -> k.startsWith("parts"));
        p.forEach((k, v) -> { if (k.startsWith("parts")) car.put(k, v); });
        copy(p, car, "brand,price,car_type,store_id,store_name,car_time");
        return null;
    }

    M car(M r) {
        M c = find("customers", x -> x.s("id").equals(r.s("cust")));
        List<M> rows = parts(r, null, null);
        String late = rows.stream().filter(x -> x.i("up_time_status") == 1).map(x -> x.s("name")).collect(Collectors.joining("、"));
        return pick(r, "id,brand,price,car_type,store_id,car_time").with("user_id", c == null ? 0 : c.get("user_id"), "up_time_array", rows,
                "store_name", r.s("store_id").isEmpty() ? r.s("store_name") : sname(r.get("store_id")),
                "tips", late.isEmpty() ? "" : late + " 已到建议更换时间");
    }

    List<M> cars(M c) { return all("cars", r -> r.s("cust").equals(c.s("id"))).stream().map(this::car).collect(Collectors.toList()); }

    List<M> batteries(M c) {
        return all("batteries", r -> r.s("cust").equals(c.s("id"))).stream().map(r -> pick(r, "id,name,buy_time")).collect(Collectors.toList());
    }

    /** Maintenance rows: those stored on a car, or the defaults for a car type bought on a date (seed "parts"). */
    List<M> parts(M car, String type, String time) {
        List<M> l = new ArrayList<>();
        for (M pt : t("parts")) {
            int n = pt.i("id");
            String k = "parts" + n, month, up;
            if (car != null) {
                if (!car.containsKey(k + "_up_time")) continue;
                month = car.s(k + "_use_time");
                up = car.s(k + "_up_time");
            } else {
                if ("3".equals(type) ? n < 2 : n > 3) continue;
                month = pt.s("month") + "个月";
                try { up = LocalDate.parse(time).plusMonths(pt.i("month")).toString(); } catch (Exception e) { throw no("日期格式错误"); }
            }
            l.add(new M().with("id", n, "name", pt.get("name"), "month", month, "up_time", up, "option", MONTHS,
                    "up_time_status", up.compareTo(LocalDate.now().toString()) < 0 ? 1 : 0));
        }
        return l;
    }

    Object order(M u, M c, int type, int n, String money) {
        add("orders", new M().with("org", org(u), "store", u.get("store"), "cust", c.get("id"), "really_name", c.get("really_name"),
                "type", type, "num", n, "money", money, "up_status", 0, "username", u.get("name")));
        return null;
    }

    /** The organisation's point records of the picked day (or this month) that pass f. */
    List<M> period(M u, M p, Predicate<M> f) {
        String d = p.s("date").isEmpty() ? now("yyyy-MM") : p.s("date");
        return all("orders", r -> r.s("org").equals(org(u)) && r.s("create_time").startsWith(d) && f.test(r));
    }

    /** Totals of point records: recharged money, points and count, redeemed points and count. */
    static M stats(List<M> os) {
        double money = 0;
        int cz = 0, czn = 0, hx = 0, n = 0;
        for (M o : os) {
            if (o.i("type") == 1) { money += dbl(o.get("money")); cz += o.i("num"); czn++; } else { hx += o.i("num"); n++; }
        }
        return new M().with("money", String.format("%.2f", money), "cz_num", cz, "money_num", czn, "up_num", hx, "hx_num", hx,
                "battery_money", hx, "battery_num", n);
    }

    M stock(M g) {
        int in = 0, out = 0;
        for (M r : all("moves", r -> r.s("goods").equals(g.s("id")))) if (r.i("type") == 1) in += r.i("num"); else out += r.i("num");
        return new M().with("in_num", in, "out_num", out, "num", "" + (in - out));
    }

    Object push(M u, M p, String to) {
        copy(p, add("messages", new M().with("from", u.get("id"), "to", "," + to + ",", "is_toCustomer", p.s("is_toCustomer"))), "title,content,imgarr");
        return null;
    }

    List<M> messages(M p, Predicate<M> f) {
        return page(rev(all("messages", f)), p).stream().map(r -> pick(r, "id,title,content,create_time")).collect(Collectors.toList());
    }

    String sname(Object id) { return Optional.ofNullable(find("stores", r -> r.s("id").equals(str(id)))).orElse(new M()).s("name"); }

    String qr(M u) { return host() + "/files/qr?code=YQ" + u.s("id"); }

    /** Ids and URLs of a comma-joined list of upload ids. */
    List<M> imgs(Object csv) {
        List<M> l = new ArrayList<>();
        for (String id : str(csv).split(",")) if (!url(id).isEmpty()) l.add(new M().with("img_id", num(id), "imgurl", url(id)));
        return l;
    }

    /** An upload id as its URL; a URL stays as it is. */
    String url(Object id) {
        String s = str(id);
        return s.isEmpty() || s.equals("0") || s.equals("-1") ? "" : s.startsWith("http") ? s : host() + "/files/" + s;
    }

    /** Row keys plus its cover, images and video as ids and URLs. */
    M media(M r, String keys) {
        String video = url(r.get("video")).isEmpty() ? "" : r.s("video");
        return pick(r, "id,icon," + keys).with("icon_url", url(r.get("icon")), "imgarr", imgs(r.get("imgarr")), "imgarr_url", imgs(r.get("imgarr")),
                "video", video, "video_url", url(video));
    }

    // ---- table helpers

    List<M> t(String n) { return db.computeIfAbsent(n, k -> new ArrayList<>()); }

    M find(String n, Predicate<M> f) { return t(n).stream().filter(f).findFirst().orElse(null); }

    List<M> all(String n, Predicate<M> f) { return t(n).stream().filter(f).collect(Collectors.toList()); }

    M get(String n, Object id) {
        return Optional.ofNullable(find(n, r -> r.s("id").equals(str(id)))).orElseThrow(() -> no("记录不存在"));
    }

    M add(String n, M r) {
        r.with("id", ++next, "create_time", now("yyyy-MM-dd HH:mm"));
        t(n).add(r);
        return r;
    }

    /** Creates (no id) or updates (id) a row of the user's organisation. */
    Object save(String n, M p, M u, String keys) {
        copy(p, p.i("id") == 0 ? add(n, new M().with("org", org(u), "owner", u.get("id"))) : get(n, p.get("id")), keys);
        return null;
    }

    /** Deletes the rows whose ids are in the comma-joined id. */
    Object del(String n, M p) {
        for (String id : req(p, "id").split(",")) t(n).remove(get(n, id));
        return null;
    }

    /** Sets each key from the request; a key the request leaves out becomes "". */
    static M copy(M p, M r, String keys) {
        for (String k : keys.split(",")) r.put(k, p.getOrDefault(k, ""));
        return r;
    }

    /** No data in the reply: the arguments did the work. */
    static Object done(Object... x) { return null; }

    static M pick(M r, String keys) {
        M m = new M();
        for (String k : keys.split(",")) m.put(k, r.getOrDefault(k, ""));
        return m;
    }

    static List<M> page(List<M> l, M p) {
        int from = (Math.max(1, p.i("page")) - 1) * 20;
        return l.subList(Math.min(from, l.size()), Math.min(from + 20, l.size()));
    }

    static List<M> rev(List<M> l) { Collections.reverse(l); return l; }

    static String req(M p, String k) {
        if (p.s(k).isEmpty()) throw no("缺少参数 " + k);
        return p.s(k);
    }

    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        return o.toByteArray();
    }

    static IllegalArgumentException no(String msg) { return new IllegalArgumentException(msg); }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    static double dbl(Object o) { try { return Double.parseDouble(str(o)); } catch (NumberFormatException e) { return 0; } }

    static int num(Object o) { return (int) dbl(o); }

    static String now(String f) { return new SimpleDateFormat(f).format(new Date()); }

    /** JSON as M / List / Long / String (decimals stay strings). */
    static Object val(JsonElement e) {
        if (e.isJsonObject()) {
            M m = new M();
            e.getAsJsonObject().entrySet().forEach(x -> m.put(x.getKey(), val(x.getValue())));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> l.add(val(x)));
            return l;
        }
        if (e.isJsonNull()) return "";
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() && !p.getAsString().contains(".") ? (Object) p.getAsLong() : p.getAsString();
    }

    static M multipart(String type, byte[] in) {
        M p = new M();
        String b = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String part : new String(in, ISO_8859_1).split(Pattern.quote(b))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            byte[] body = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(ISO_8859_1);
            p.put(m.group(1), part.substring(0, h).contains("filename=") ? body : new String(body, UTF_8));
        }
        return p;
    }
}
