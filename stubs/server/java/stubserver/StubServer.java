/*
 * Stand-in for the app's backend server (http://HOST//index.php?controller=app&action=...): a small HTTP server on
 * 127.0.0.1 that the app reaches as its HTTP proxy. It answers every action with real work on in-memory state
 * (users, orders, cars, addresses, red packets, wallet, oil records, messages, chat, uploaded files); reset()
 * re-seeds that state. Its SMS gateway stand-in keeps the codes (lastCode) and prints them. Not the real backend.
 */
package stubserver;

import com.baidu.mapapi.search.Place;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Each request passes through handle, which is synchronized, as are reset, lastCode, pushes and
 * banners. So the tables change only under the server's lock, one request at a time. act holds the
 * logic of each action and answers with a JSON object whose code is 0 on success and 1 on failure.
 */
public class StubServer {

    /** One table of records (field name → String or Number), each with a string "id" given in order. */
    static class Table extends ArrayList<Map<String, Object>> {
        /**
         * The id the next add gives out. It is never lowered, so after removals ids have gaps and
         * a deleted id is not given again. newOrder and recharge read next - 1 right after an add
         * to get the id just assigned.
         */
        int next = 1;

        /**
         * Arguments alternate key, value. The id is put first, and LinkedHashMap keeps insertion
         * order, so JSON built from a record lists id first. A later pair named id would overwrite
         * the generated one.
         */
        Map<String, Object> add(Object... kv) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", String.valueOf(next++));
            for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
            add(r);
            return r;
        }

        /**
         * Linear scan by id string, giving null when nothing matches. Callers that default a
         * missing parameter to "" therefore get null.
         */
        Map<String, Object> get(String id) {
            for (Map<String, Object> r : this) if (r.get("id").equals(id)) return r;
            return null;
        }

        /**
         * Compares through s(), so a record lacking the field reads as "" and matches an empty
         * value. The result is a new list holding the same record maps, so reordering it leaves
         * the table's own order alone, while edits to a record change the table.
         */
        List<Map<String, Object>> where(String key, String value) {
            return stream().filter(r -> s(r, key).equals(value)).collect(Collectors.toList());
        }
    }

    /**
     * Eleven digits: a 1, then 3 to 9, then nine more. sendCode refuses any other number before it
     * makes a code.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /**
     * reset assigns new tables to all of these. A reference handed out earlier, such as the list
     * returned by banners(), goes on pointing at the old table after a reset.
     */
    private Table users, orders, changes, cars, addresses, tickets, logs, recharges, oils, messages, chats, pushes, banners;
    /**
     * Served as image/png to any request that has no action, keyed by the path without leading
     * slashes, such as upload/head1.png.
     */
    private Map<String, byte[]> files;
    /**
     * codes is keyed by mobile|type, so each purpose keeps one code and a newer code replaces the
     * older one; car_edit looks up type 4. lastCodes keeps only the latest code per mobile, for
     * tests to read.
     */
    private Map<String, String> codes, lastCodes;
    /**
     * Part of stored file names, so two uploads in the same millisecond still get distinct paths.
     */
    private int uploads;

    /**
     * Binds to the loopback address only; a backlog of 0 means the system default. With port 0 the
     * system picks a free port, which port() reports.
     */
    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        // State is seeded before start() opens the server, so the first request already sees the
        // seed.
        reset();
    }

    /**
     * Wraps the IOException of a failed bind, such as a port already in use, in a
     * RuntimeException, so callers need no checked handling.
     */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        http.stop(0);
    }

    public synchronized String lastCode(String mobile) {
        // Null when no code has been sent to that mobile since the last reset.
        return lastCodes.get(mobile);
    }

    /** The push service's stand-in: the json of each push sent to that staff member, oldest first. */
    public synchronized List<String> pushes(String staffId) {
        return pushes.where("staff_id", staffId).stream().map(r -> s(r, "json")).collect(Collectors.toList());
    }

    /** The home page's banner ads, which a test may change before the app asks for them. */
    public synchronized List<Map<String, Object>> banners() {
        // Returns the table itself, not a copy. Changes made through it show up in the next index
        // answer, until reset replaces the table.
        return banners;
    }

    public static void main(String[] args) {
        // Listens on port 8080 when no argument is given.
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server on " + server.port());
    }

    // ---------------------------------------------------------------- seed

    public synchronized void reset() {
        // Fresh tables restart every id at 1. The seed below therefore gets fixed ids that later
        // lines and tests rely on: users 1 and 2, cars 1 to 3, orders 1 to 14 and ticket 8.
        users = new Table(); orders = new Table(); changes = new Table(); cars = new Table(); addresses = new Table();
        tickets = new Table(); logs = new Table(); recharges = new Table(); oils = new Table(); messages = new Table();
        chats = new Table(); pushes = new Table(); banners = new Table();
        files = new HashMap<>(); codes = new HashMap<>(); lastCodes = new HashMap<>(); uploads = 0;
        // Generated checkered PNGs, so the head_ico, banner img and message img paths of the seed
        // all resolve.
        files.put("upload/head1.png", png(120, 120, 0x3F8EDB));
        files.put("upload/banner1.png", png(360, 150, 0x2F80ED));
        files.put("upload/banner2.png", png(360, 150, 0xFB782A));
        files.put("upload/msg.png", png(200, 100, 0x27AE60));

        banners.add("name", "送油上门", "url", "http://203.0.113.10/", "img", "upload/banner1.png");
        banners.add("name", "新用户红包", "url", "http://203.0.113.10/", "img", "upload/banner2.png");
        // The user ids come from the order of these two adds. The cars, addresses, orders and
        // tickets below refer to them by the uid strings "1" and "2".
        users.add("username", "13800138000", "mobile", "13800138000", "pwd", "123456", "true_name", "小明", "sex", "1",
                "head_ico", "upload/head1.png", "balance", "500.00", "point", "120");
        users.add("username", "13900139000", "mobile", "13900139000", "pwd", "654321", "true_name", "小红", "sex", "2",
                "head_ico", "", "balance", "10.00", "point", "0");

        // These become cars 1 to 3. f1 below names car 1 and f2 names car 3, so newOrder copies
        // those cars' type, brand, model and colour into the orders.
        car("1", "闽D12345", "1", "白色", "小明", "13800138000", "1", "轿车", "丰田", "卡罗拉");
        car("1", "闽DA8888", "2", "黑色", "小明", "13800138000", "0", "SUV", "本田", "CR-V");
        car("2", "闽D66666", "1", "红色", "小红", "13900139000", "1", "轿车", "大众", "朗逸");
        // Coordinates are kept as Double, as address_edit also stores them, while order
        // coordinates are kept as formatted strings.
        addresses.add("user_id", "1", "accept_name", "小明", "mobile", "13800138000",
                "address", "福建省厦门市思明区厦禾路900号", "default", "1", "longitude", 118.1100, "latitude", 24.4690);
        addresses.add("user_id", "1", "accept_name", "小明", "mobile", "13800138000",
                "address", "福建省厦门市湖里区湖里大道33号", "default", "0", "longitude", 118.1123, "latitude", 24.5118);

        // A template shaped like a make_order request. seedOrder copies it for each order, so the
        // template itself never changes.
        Map<String, String> f1 = map("uid", "1", "goods_id", "1", "car_id", "1", "car_num", "闽D12345", "accept_name", "小明",
                "mobile", "13800138000", "address", "福建省厦门市思明区厦禾路900号", "car_longitude", "118.11",
                "car_latitude", "24.469", "postscript", "到了打电话");
        // For i from 6 down to 1, createdMin runs from -(4+6)*1440 = -14400 (ten days ago) to
        // -(4+1)*1440 = -7200 (five days ago). Ids 1 to 6 thus rise with creation time, which the
        // newest-first sorts rely on.
        for (int i = 6; i >= 1; i--)   // older finished orders, oldest first (ids 1-6)
            seedOrder(f1, -(4 + i) * 1440L, "200", 60, "status", "5", "pay_status", "1", "pay_type", "6",
                    "comment_status", "1", "point", "5", "contents", "很好", "staff_id", "7", "phone", "13700137007");
        Map<String, Object> o;
        // Status 2 leaves get_time empty, because seedOrder sets it only for statuses other than 1
        // and 2.
        seedOrder(f1, -3 * 1440L, "200", 60, "status", "2");                                          // 7 cancelled
        seedOrder(f1, -2 * 1440L, "100", 60, "status", "5", "pay_status", "1", "pay_type", "1", "comment_status", "1",
                "point", "4.5", "contents", "送油很快，服务很好", "staff_id", "7", "phone", "13700137007"); // 8 commented
        seedOrder(f1, -1440, "200", 60, "status", "5", "pay_status", "1", "pay_type", "6",
                "staff_id", "7", "phone", "13700137007");                                           // 9 finished, not commented
        // The amount 加满 is not a number, so newOrder sets real_amount to "0". This extra then sets
        // it to 300.00, which checkpay and payment read.
        seedOrder(f1, -120, "加满", 60, "status", "4", "real_amount", "300.00",
                "staff_id", "7", "phone", "13700137007");                                           // 10 awaiting payment
        // is_change_time 1 goes with the changes record added next, so time_list for this order
        // returns one entry.
        o = seedOrder(f1, -40, "300", 60, "status", "3", "staff_id", "7", "phone", "13700137007",
                "longitude", "118.0921", "latitude", "24.4812", "is_change_time", 1, "send_time", time(25));  // 11 delivering
        changes.add("order_id", o.get("id"), "send_time", time(25), "create_time", time(-15));
        // No extras, so newOrder's status 1 stays, with no get_time and a 45-minute due time.
        seedOrder(f1, -5, "200", 45);                                                               // 12 not accepted
        Map<String, String> f2 = map("uid", "2", "goods_id", "2", "car_id", "3", "car_num", "闽D66666", "accept_name", "小红",
                "mobile", "13900139000", "address", "福建省厦门市湖里区湖里大道33号", "car_longitude", "118.1123",
                "car_latitude", "24.5118", "postscript", "");
        // The amount 300 gives a real_amount of 300.00 through newOrder's money().
        seedOrder(f2, -90, "300", 60, "status", "4", "staff_id", "7", "phone", "13700137007"); // 13 user 2, awaiting payment
        seedOrder(f2, -3 * 1440L, "80", 60, "status", "5", "pay_status", "1", "pay_type", "6",
                "staff_id", "7", "phone", "13700137007");                                           // 14 user 2, finished under 100

        // Arguments are uid, type, name, value, limit, used and closed. Tickets 1 to 5 are type 2
        // and belong to user 1; 4 is used and 5 is closed. redpackets with type 2 therefore lists
        // 1 to 3 for user 1. Tickets 6 and 7 are type 1, listed for any user.
        ticket("1", "2", "新用户红包", 10, 0, 0, 0);
        ticket("1", "2", "满200减50", 50, 200, 0, 0);
        ticket("1", "2", "满500减100", 100, 500, 0, 0);
        ticket("1", "2", "已使用红包", 30, 0, 1, 0);
        ticket("1", "2", "已关闭红包", 20, 0, 0, 1);
        ticket("0", "1", "商家红包", 5, 0, 0, 0);
        ticket("0", "1", "商家满300减20", 20, 300, 0, 0);
        ticket("2", "2", "立减5.5元", 0, 0, 0, 0);                                                   // 8: a fractional value, no limit_price
        // value becomes the Double 5.5 and limit_price is removed, so this ticket's JSON has no
        // limit_price field.
        tickets.get("8").put("value", 5.5);
        tickets.get("8").remove("limit_price");

        // Car 1's records sum to 120.7 of add_oil over 1480 of mileage. oilcount therefore answers
        // an avgoil of 8.16.
        oils.add("user_id", "1", "car_id", "1", "add_oil", "40.5", "mileage", "500", "create_time", time(-20 * 1440));
        oils.add("user_id", "1", "car_id", "1", "add_oil", "38.2", "mileage", "460", "create_time", time(-10 * 1440));
        oils.add("user_id", "1", "car_id", "1", "add_oil", "42", "mileage", "520", "create_time", time(-2 * 1440));

        // Types 1 and 0. message_list returns only the messages whose type equals the requested
        // one.
        messages.add("user_id", "1", "type", "1", "title", "系统升级通知", "time", time(-3 * 1440),
                "content", "<p>加油App已升级，新增油耗统计功能。</p><img src=\"upload/msg.png\"/><img src=\"upload/banner1.png\"/>");
        messages.add("user_id", "1", "type", "0", "title", "您的订单已送达", "time", time(-2 * 1440),
                "content", "<p>您的订单已送达，请及时支付。</p>");
        messages.add("user_id", "1", "type", "1", "title", "红包到账", "time", time(-1440),
                "content", "<p>您获得了一个新用户红包，下单即可使用。</p>");

        // Type 1 rows hold a question and type 2 rows an answer. Their times, -2880, -2875 and
        // -2874 minutes, keep the ids in time order.
        chats.add("user_id", "1", "time", time(-2 * 1440), "type", "1", "question", "你好，可以送到小区里面吗？", "answer", "");
        chats.add("user_id", "1", "time", time(-2 * 1440 + 5), "type", "2", "question", "", "answer", "您好，可以的，下单时请填写详细地址。");
        chats.add("user_id", "1", "time", time(-2 * 1440 + 6), "type", "1", "question", "好的，谢谢", "answer", "");

        logs.add("user_id", "1", "money", "+600.00", "content", "账户充值", "time", time(-10 * 1440));
        // Reads order 8's order_no, so this line must run after the orders are seeded.
        logs.add("user_id", "1", "money", "-100.00", "content", "订单支付 " + orders.get("8").get("order_no"), "time", time(-2 * 1440));
        logs.add("user_id", "2", "money", "+10.00", "content", "账户充值", "time", time(-5 * 1440));
    }

    private void car(String uid, String num, String oil, String color, String name, String mobile, String def,
                     String type, String brand, String model) {
        cars.add("user_id", uid, "car_num", num, "oil_num", oil, "car_color", color, "accept_name", name, "mobile", mobile,
                "default", def, "type", type, "car_brand", brand, "model", model);
    }

    /**
     * tickets.next is read before add increments it, so it equals the new ticket's id. Ticket 1
     * gets card_name JY1001 and card_pwd 100000 + 7919 = 107919. The dates keep only the
     * yyyy-MM-dd part of time(), running from thirty days back to sixty days ahead.
     */
    private void ticket(String uid, String type, String name, int value, int limit, int used, int closed) {
        tickets.add("user_id", uid, "type", type, "name", name, "card_name", "JY" + (tickets.next + 1000),
                "card_pwd", String.valueOf(100000 + tickets.next * 7919), "start_time", time(-30 * 1440).substring(0, 10)
                        + " 00:00:00", "end_time", time(60 * 1440).substring(0, 10) + " 23:59:59", "value", value,
                "limit_price", limit, "is_userd", used, "is_close", closed,
                "content", limit == 0 ? "无使用门槛" : "订单满" + limit + "元可用", "note", "每单限用一个", "notes", "不可兑换现金");
    }

    /** An order of the seed made createdMin minutes from now, due dueMin minutes after it was made. */
    private Map<String, Object> seedOrder(Map<String, String> form, long createdMin, String amount, long dueMin, Object... extra) {
        // Copies the form so the shared template stays unchanged. The extras are applied after
        // newOrder and overwrite its defaults. Order 10 is an example: created at -120 minutes,
        // due at -60, got at -117.
        Map<String, String> p = new HashMap<>(form);
        p.put("order_amount", amount);
        p.put("due_time", time(createdMin + dueMin));
        Map<String, Object> o = newOrder(p, System.currentTimeMillis() + createdMin * 60000);
        for (int i = 0; i < extra.length; i += 2) o.put((String) extra[i], extra[i + 1]);
        // get_time is set three minutes after creation, except for orders still new (status 1) or
        // cancelled (status 2).
        if (!"1".equals(o.get("status")) && !"2".equals(o.get("status"))) o.put("get_time", time(createdMin + 3));
        return o;
    }

    private Map<String, Object> newOrder(Map<String, String> p, long created) {
        String amount = p.get("order_amount");
        // An unknown or missing car_id gives null, and the car fields below become "".
        Map<String, Object> car = cars.get(p.getOrDefault("car_id", ""));
        String createTime = fmt(created);
        // add() with no pairs gives a record holding only its new id. The order fields are merged
        // in below.
        Map<String, Object> o = orders.add();
        // Made from the creation time as yyyyMMddHHmmss plus the id, zero-padded to four digits:
        // order 12 ends in 0012. Ids above 9999 add more digits.
        o.put("order_no", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(created)) + String.format("%04d", orders.next - 1));
        // Every new order starts as status 1, unpaid. Any goods_id other than "2" becomes "1",
        // estimated_time is ten minutes (600000 ms) after creation, and wait_time copies due_time.
        // real_amount is the amount to two decimals, or "0" for a non-number such as 加满. Car
        // coordinates use six decimals with Locale.ROOT, so the decimal sign is always a dot, and
        // a missing one gives 0.000000 through dbl.
        o.putAll(rec("user_id", p.get("uid"), "goods_id", "2".equals(p.get("goods_id")) ? "2" : "1", "status", "1",
                "pay_status", "0", "pay_type", "", "create_time", createTime, "get_time", "", "estimated_time", fmt(created + 600000),
                "due_time", p.get("due_time"), "wait_time", p.get("due_time"), "send_time", "",
                "reminder_time", "0000-00-00 00:00:00", "is_change_time", 0, "car_id", p.getOrDefault("car_id", ""),
                "car_num", p.get("car_num"), "type", car == null ? "" : car.get("type"),
                "car_brand", car == null ? "" : car.get("car_brand"), "model", car == null ? "" : car.get("model"),
                "car_color", car == null ? "" : car.get("car_color"), "accept_name", p.get("accept_name"),
                "mobile", p.get("mobile"), "address", p.get("address"), "postscript", p.getOrDefault("postscript", ""),
                "order_amount", amount, "real_amount", isMoney(amount) ? money(new BigDecimal(amount)) : "0",
                "invoice", "0", "invoice_title", "", "invoice_address", "", "landmark", p.getOrDefault("landmark", ""),
                "landmark2", p.getOrDefault("landmark2", ""), "landmark3", p.getOrDefault("landmark3", ""),
                "phone", "", "staff_id", "", "longitude", "", "latitude", "",
                "car_longitude", String.format(Locale.ROOT, "%.6f", dbl(p.get("car_longitude"))),
                "car_latitude", String.format(Locale.ROOT, "%.6f", dbl(p.get("car_latitude"))),
                "comment_status", "0", "point", "", "contents", ""));
        return o;
    }

    // ---------------------------------------------------------------- actions

    private JSONObject act(String action, Map<String, String> p, Map<String, byte[]> up) throws Exception {
        // user is null for a missing or unknown uid. Each case that needs a user checks this
        // itself. The listing cases do not, and for an unknown uid they return empty lists.
        String uid = p.getOrDefault("uid", "");
        Map<String, Object> user = users.get(uid);
        switch (action) {
            case "login": {
                // The first record whose mobile and password both match wins. The answer leaves
                // out pwd.
                for (Map<String, Object> u : users.where("mobile", p.getOrDefault("mobile", "")))
                    if (s(u, "pwd").equals(p.get("pwd")))
                        return ok("登录成功", pick(u, "id", "mobile", "true_name", "sex", "head_ico", "balance"));
                return fail("账号或密码错误");
            }
            case "myinformation":
                if (user == null) return fail("用户不存在");
                return ok("获取成功", pick(user, "id", "username", "head_ico", "mobile", "true_name", "sex", "balance", "point"));
            case "changename": {
                // Trimmed, so a name of only spaces is refused. An unknown user gets the same
                // message as an empty name.
                String name = p.getOrDefault("true_name", "").trim();
                if (user == null || name.isEmpty()) return fail("请输入昵称");
                user.put("true_name", name);
                return ok("修改成功", null);
            }
            case "changesex": {
                String sex = p.getOrDefault("sex", "");
                if (user == null || !(sex.equals("1") || sex.equals("2"))) return fail("修改失败");
                user.put("sex", sex);
                return ok("修改成功", null);
            }
            case "changepwd": {
                String pwd = p.getOrDefault("pwd", "");
                // The checks run in this order: old password, then a length of at least 6, then
                // the repeat. A missing oldpwd is null, which never equals the stored password.
                if (user == null || !s(user, "pwd").equals(p.get("oldpwd"))) return fail("原密码错误");
                if (pwd.length() < 6) return fail("新密码不能少于6位");
                if (!pwd.equals(p.get("repwd"))) return fail("两次输入的密码不一致");
                user.put("pwd", pwd);
                return ok("修改成功", null);
            }
            case "uploadheadimg": {
                byte[] img = up.get("headimg");
                // The file part must be named headimg. withMsg also copies message into msg on
                // both the failure and the success answer.
                if (user == null || img == null || img.length == 0) return withMsg(fail("上传失败"));
                // Stored as upload/head<uid>_<millis>_<n>.png, and that path is both saved as
                // head_ico and returned.
                user.put("head_ico", store("head" + uid + "_", img));
                return withMsg(ok("上传成功", s(user, "head_ico")));
            }
            case "uploadimg": {
                byte[] img = up.get("image");
                if (img == null || img.length == 0) return withMsg(fail("请选择图片"));
                return withMsg(ok("上传成功", store("img", img)));
            }
            case "sendCode": {
                String mobile = p.getOrDefault("mobile", "");
                if (!MOBILE.matcher(mobile).matches()) return withMsg(fail("手机号码格式错误"));
                // Six digits, zero-padded, drawn from SecureRandom, so the values run from 000000
                // to 999999.
                String code = String.format("%06d", random.nextInt(1000000));
                // The code is not removed when it is checked. It stays valid until the same mobile
                // and type get a new code, or until reset.
                codes.put(mobile + "|" + p.getOrDefault("type", ""), code);
                lastCodes.put(mobile, code);
                System.out.println("SMS to " + mobile + ": " + code);
                return withMsg(ok("发送成功", null));
            }
            case "appedition":
                return ok("获取成功", obj("app_android_name", "1.1", "app_android_url", "upload/app.apk",
                        "app_name", "1.1", "app_url", "upload/app.apk"));
            case "announcement":
                return ok("获取成功", "即日起厦门思明区、湖里区提供送油上门服务，欢迎下单！");
            case "oil_price":
                return ok("获取成功", new JSONArray().put(obj("name", "92#", "price", "7.25"))
                        .put(obj("name", "95#", "price", "7.72")).put(obj("name", "0#", "price", "6.98")));
            case "index":
                return ok("获取成功", array(banners));
            case "place_list":
                return ok("获取成功", obj("area", new JSONArray().put(obj("area_name", "思明区")).put(obj("area_name", "湖里区")),
                        "place", new JSONArray().put(obj("oil_name", "厦门加油站", "longitude", "118.0894",
                                "latitude", "24.4798", "ranges", 5000))));
            case "time_set":
                return ok("获取成功", obj("start_time", "00:00:00", "end_time", "23:59:59"));
            case "help":
                // Only id 48 is answered; any other id fails.
                if (!"48".equals(p.get("id"))) return fail("没有该信息");
                return ok("获取成功", obj("id", "48", "name", "400-800-8888"));

            // ---- orders
            case "make_order": {
                String amount = p.getOrDefault("order_amount", "");
                if (user == null) return fail("请先登录");
                // Accepts 加满 or a positive plain decimal. "0" fails the sign test, while "-5" and
                // "1e3" fail isMoney.
                if (!amount.equals("加满") && !(isMoney(amount) && new BigDecimal(amount).signum() > 0)) return fail("订单金额错误");
                for (String k : new String[]{"due_time", "car_num", "accept_name", "mobile", "address"})
                    if (p.getOrDefault(k, "").isEmpty()) return fail("请填写完整的订单信息");
                // The other fields are taken as given and copied into the order by newOrder. The
                // answer is the new id as a string.
                return ok("下单成功", s(newOrder(p, System.currentTimeMillis()), "id"));
            }
            case "myorderinfo": {
                // dbl truncates a fractional page, and anything below 1, or not a number, becomes
                // 1.
                int page = Math.max(1, (int) dbl(p.getOrDefault("page", "1")));
                List<Map<String, Object>> list = orders.where("user_id", uid);
                // create_time strings sort in time order, and ties go to the higher id after
                // reversal, so the list is newest first. User 1's seeded orders give ids 12 down
                // to 3 on page 1, then 2 and 1 on page 2. Page 3 is an empty subList.
                list.sort(Comparator.comparing((Map<String, Object> r) -> s(r, "create_time"))
                        .thenComparing(r -> Integer.parseInt(s(r, "id"))).reversed());
                return ok("获取成功", array(list.subList(Math.min(list.size(), (page - 1) * 10), Math.min(list.size(), page * 10))));
            }
            case "showorder": {
                Map<String, Object> o = orders.get(p.getOrDefault("id", ""));
                // json() hides the _pay and _ticket fields that checkpay leaves on an order.
                return o == null ? fail("订单不存在") : ok("获取成功", json(o));
            }
            case "time_list": {
                if (orders.get(p.getOrDefault("id", "")) == null) return fail("订单不存在");
                return ok("获取成功", array(changes.where("order_id", p.get("id"))));
            }
            case "cancelorder": {
                Map<String, Object> o = orders.get(p.getOrDefault("id", ""));
                // Only an order still at status 1 can be cancelled.
                if (o == null || !"1".equals(o.get("status"))) return fail("该订单不能取消");
                o.put("status", "2");
                return ok("取消成功", null);
            }
            case "reminder": {
                Map<String, Object> o = orders.get(p.getOrDefault("id", ""));
                // Allowed only at status 1 or 3, as in seed orders 12 and 11. reminder_time is
                // stamped with the current time.
                if (o == null || !("1".equals(o.get("status")) || "3".equals(o.get("status")))) return fail("该订单不能催单");
                o.put("reminder_time", time(0));
                return ok("催单成功", null);
            }
            case "assessorder": {
                Map<String, Object> o = orders.get(p.getOrDefault("id", ""));
                // A missing or non-numeric point gives 0, which the range check below refuses. The
                // raw string is stored, so "4.5" stays "4.5".
                double point = dbl(p.get("point"));
                if (o == null || !"5".equals(o.get("status")) || "1".equals(o.get("comment_status"))) return fail("该订单不能评价");
                if (point <= 0 || point > 5) return fail("请选择评分");
                o.putAll(rec("point", p.get("point"), "contents", p.getOrDefault("contents", ""), "comment_status", "1"));
                return ok("评价成功", null);
            }
            case "lookorder": {
                Map<String, Object> o = orders.get(p.getOrDefault("id", ""));
                if (o == null || !"1".equals(o.get("comment_status"))) return fail("该订单还未评价");
                return ok("获取成功", pick(o, "id", "point", "contents"));
            }
            case "invoice": {
                Map<String, Object> o = orders.get(p.getOrDefault("id", ""));
                if (o == null) return fail("订单不存在");
                if (p.getOrDefault("invoice_title", "").isEmpty() || p.getOrDefault("invoice_address", "").isEmpty())
                    return fail("请填写发票抬头和地址");
                o.putAll(rec("invoice", "1", "invoice_title", p.get("invoice_title"), "invoice_address", p.get("invoice_address")));
                return ok("提交成功", null);
            }
            case "oil_goods_del": {
                // Accepts id, id[0], id[1] and so on. Only orders at status 2 or 5 are removed,
                // and the action fails only when nothing was removed. id[0]=7&id[1]=10 removes 7
                // and keeps 10, which is at status 4, yet answers success.
                List<String> ids = list(p, "id");
                int before = orders.size();
                orders.removeIf(o -> ids.contains(s(o, "id")) && ("2".equals(o.get("status")) || "5".equals(o.get("status"))));
                return before == orders.size() ? fail("删除失败") : ok("删除成功", null);
            }
            case "oil_share": {
                Map<String, Object> o = orders.get(p.getOrDefault("order_id", ""));
                if (o == null) return fail("订单不存在");
                return ok("获取成功", "，订单" + o.get("order_no") + "加油成功，下载加油App领取红包：http://203.0.113.10/upload/app.apk");
            }
            case "pushes": {
                if (p.getOrDefault("staff_id", "").isEmpty()) return fail("没有派送员");
                pushes.add("staff_id", p.get("staff_id"), "json", p.getOrDefault("json", ""), "time", time(0));
                return ok("推送成功", null);
            }

            // ---- payment, wallet, red packets
            case "checkpay": {
                Map<String, Object> o = orders.get(p.getOrDefault("order_id", ""));
                // The order must belong to uid and be at status 4.
                if (o == null || !uid.equals(o.get("user_id")) || !"4".equals(o.get("status"))) return fail("订单不能支付");
                // Discounts are subtracted from pay, while each limit is compared with the full
                // amount, not with what remains.
                BigDecimal amount = new BigDecimal(s(o, "real_amount")), pay = amount;
                // ticket_id must name a type 2 ticket owned by uid. ticket_ids must name a type 1
                // ticket, whatever its owner. Either may be absent.
                String[][] kinds = {{"ticket_id", "2"}, {"ticket_ids", "1"}};
                for (String[] kind : kinds) {
                    String tid = p.getOrDefault(kind[0], "");
                    if (tid.isEmpty()) continue;
                    Map<String, Object> t = tickets.get(tid);
                    // A ticket is refused if it is used, closed, or has a limit_price above
                    // real_amount.
                    if (t == null || !kind[1].equals(t.get("type")) || (kind[1].equals("2") && !uid.equals(t.get("user_id")))
                            || num(t, "is_userd").signum() != 0 || num(t, "is_close").signum() != 0
                            || num(t, "limit_price").compareTo(amount) > 0) return fail("红包不可用");
                    pay = pay.subtract(num(t, "value"));
                }
                // Only the ticket_id ticket is remembered, so payment marks only that one as used.
                // _pay is never below 0.00. Order 10 at 300.00 with ticket 2 (50 off, limit 200)
                // and ticket 6 (5 off) gives 245.00.
                o.put("_ticket", p.getOrDefault("ticket_id", ""));
                o.put("_pay", money(pay.max(BigDecimal.ZERO)));
                return ok("校验成功", obj("real_amount", o.get("_pay")));
            }
            case "payment": {
                Map<String, Object> o = orders.get(p.getOrDefault("order_id", ""));
                if (user == null || o == null || !uid.equals(o.get("user_id")) || !"4".equals(o.get("status"))) return fail("订单不能支付");
                if (!"1".equals(p.get("pay_type"))) return fail("不支持的支付方式");
                // Uses the _pay of the latest successful checkpay when there is one; otherwise the
                // full real_amount.
                BigDecimal pay = new BigDecimal(s(o, o.containsKey("_pay") ? "_pay" : "real_amount"));
                BigDecimal balance = new BigDecimal(s(user, "balance"));
                if (balance.compareTo(pay) < 0) return fail("余额不足");
                // User 1, with 500.00, paying 245.00 is left with 255.00. A log entry records the
                // amount with a minus sign.
                user.put("balance", money(balance.subtract(pay)));
                logs.add("user_id", uid, "money", "-" + money(pay), "content", "订单支付 " + o.get("order_no"), "time", time(0));
                Map<String, Object> t = tickets.get(s(o, "_ticket"));
                if (t != null) t.put("is_userd", 1);
                // The temporary fields are cleared, so a later showorder cannot see them and a
                // later payment cannot reuse them.
                o.remove("_ticket");
                o.remove("_pay");
                o.putAll(rec("status", "5", "pay_status", "1", "pay_type", "1", "real_amount", money(pay)));
                return ok("支付成功", null);
            }
            case "account_log": {
                if (user == null) return fail("用户不存在");
                return ok("获取成功", obj("balance", user.get("balance"), "list", array(newest(logs.where("user_id", uid)))));
            }
            case "recharge": {
                double money = dbl(p.get("money"));
                // A missing or non-numeric money gives 0, which is refused. 5000 itself is
                // accepted.
                if (user == null || !(money > 0 && money <= 5000)) return fail("充值金额须在0到5000元之间");
                // The record keeps status "0", and the user's balance is not raised here.
                Map<String, Object> r = recharges.add("user_id", uid, "pay_type", p.getOrDefault("pay_type", ""),
                        "money", money(BigDecimal.valueOf(money)), "status", "0", "create_time", time(0),
                        "invoice_title", "", "invoice_address", "");
                // CZ, the current time as yyyyMMddHHmmss, and the recharge id padded to four
                // digits.
                r.put("recharge_no", "CZ" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", recharges.next - 1));
                return ok("提交成功", obj("recharge_no", r.get("recharge_no"), "recharge_id", r.get("id")));
            }
            case "recharge_invoice": {
                Map<String, Object> r = recharges.get(p.getOrDefault("id", ""));
                if (r == null) return fail("充值记录不存在");
                if (p.getOrDefault("invoice_title", "").isEmpty() || p.getOrDefault("invoice_address", "").isEmpty())
                    return fail("请填写发票抬头和地址");
                r.putAll(rec("invoice_title", p.get("invoice_title"), "invoice_address", p.get("invoice_address")));
                return ok("提交成功", null);
            }
            case "redpacket":
                // Lists every type 2 ticket of the user, including used and closed ones, unlike
                // redpackets.
                return ok("获取成功", array(tickets.stream().filter(t -> "2".equals(t.get("type")) && uid.equals(t.get("user_id")))
                        .collect(Collectors.toList())));
            case "redpacket_detail": {
                Map<String, Object> t = tickets.get(p.getOrDefault("ticket_id", ""));
                return t == null ? fail("红包不存在") : ok("获取成功", json(t));
            }
            case "redpackets": {
                String type = p.getOrDefault("type", "");
                // Type 1 tickets are listed for any uid, and type 2 tickets only for their owner.
                // Both must be unused and open.
                return ok("获取成功", array(tickets.stream().filter(t -> type.equals(t.get("type"))
                        && (type.equals("1") || uid.equals(t.get("user_id")))
                        && num(t, "is_userd").signum() == 0 && num(t, "is_close").signum() == 0).collect(Collectors.toList())));
            }

            // ---- cars, addresses, oil records
            case "car":
                return ok("获取成功", array(cars.where("user_id", uid)));
            case "car_edit": {
                String mobile = p.getOrDefault("mobile", "");
                // The code must have been sent to the mobile given here with type 4, and that
                // mobile is then saved on the car.
                String code = codes.get(mobile + "|4");
                if (code == null || !code.equals(p.get("code"))) return fail("验证码错误");
                // A plate of fewer than three characters is refused. The check runs before the id
                // lookup, so it applies to edits too.
                if (user == null || p.getOrDefault("car_num", "").length() < 3) return fail("车牌号输入错误");
                Map<String, Object> c;
                if (p.getOrDefault("id", "").isEmpty()) {
                    // A new car gets oil_num "1" and is not the default. Its type, brand and model
                    // are never filled by this action.
                    c = cars.add("user_id", uid, "car_num", "", "oil_num", "1", "car_color", "", "accept_name", "",
                            "mobile", "", "default", "0", "type", "", "car_brand", "", "model", "");
                } else if ((c = cars.get(p.get("id"))) == null || !uid.equals(c.get("user_id"))) {
                    return fail("车辆不存在");
                }
                // Only the fields present in the request are overwritten, so an edit may leave the
                // others alone.
                for (String k : new String[]{"car_num", "oil_num", "car_color", "accept_name", "mobile"})
                    if (p.containsKey(k)) c.put(k, p.get(k));
                return ok("保存成功", s(c, "id"));
            }
            case "car_default":
                return makeDefault(cars, p.getOrDefault("id", ""), uid);
            case "delcar":
                // An unknown id makes get return null, and removing null finds nothing, so the
                // answer is a failure.
                return cars.remove(cars.get(p.getOrDefault("id", ""))) ? ok("删除成功", null) : fail("车辆不存在");
            case "address":
                return ok("获取成功", array(addresses.where("user_id", uid)));
            case "address_edit": {
                String text = p.getOrDefault("address", "").trim();
                if (user == null || text.isEmpty()) return fail("请输入地址");
                Map<String, Object> a;
                if (p.getOrDefault("id", "").isEmpty()) {
                    // A new address takes the user's current name and mobile. It is not made the
                    // default.
                    a = addresses.add("user_id", uid, "accept_name", user.get("true_name"), "mobile", user.get("mobile"),
                            "address", "", "default", "0", "longitude", 0.0, "latitude", 0.0);
                } else if ((a = addresses.get(p.get("id"))) == null || !uid.equals(a.get("user_id"))) {
                    return fail("地址不存在");
                }
                a.put("address", text);
                // The coordinates come from the best prefix match in the places file, or 0.0 when
                // no address shares even its first character.
                Place place = geocode(text);
                a.put("longitude", place == null ? 0.0 : place.location.longitude);
                a.put("latitude", place == null ? 0.0 : place.location.latitude);
                return ok("保存成功", s(a, "id"));
            }
            case "address_default":
                return makeDefault(addresses, p.getOrDefault("id", ""), uid);
            case "deladdress":
                return addresses.remove(addresses.get(p.getOrDefault("id", ""))) ? ok("删除成功", null) : fail("地址不存在");
            case "oil_consumption":
                // Only the records of that car made by uid, newest first.
                return ok("获取成功", array(newest(oils.where("car_id", p.getOrDefault("car_id", "")).stream()
                        .filter(r -> uid.equals(r.get("user_id"))).collect(Collectors.toList()))));
            case "oilcount": {
                // For car 1 of the seed: oil 120.7, mileage 1480, avgoil = 120.7 × 100 / 1480 =
                // 8.1554, rounded HALF_UP to 8.16. With no mileage, avgoil is the string "null",
                // which also avoids a division by zero.
                BigDecimal oil = BigDecimal.ZERO, mile = BigDecimal.ZERO;
                for (Map<String, Object> r : oils.where("car_id", p.getOrDefault("car_id", "")))
                    if (uid.equals(r.get("user_id"))) {
                        oil = oil.add(new BigDecimal(s(r, "add_oil")));
                        mile = mile.add(new BigDecimal(s(r, "mileage")));
                    }
                return ok("获取成功", obj("oilcount", plain(oil), "milecount", plain(mile), "avgoil", mile.signum() == 0 ? "null"
                        : plain(oil.multiply(BigDecimal.valueOf(100)).divide(mile, 2, RoundingMode.HALF_UP))));
            }
            case "oil_consumption_add": {
                Map<String, Object> c = cars.get(p.getOrDefault("car_id", ""));
                String oil = p.getOrDefault("add_oil", ""), mile = p.getOrDefault("mileage", "");
                if (c == null || !uid.equals(c.get("user_id"))) return fail("车辆不存在");
                // Both values must be plain decimals. The oil must be above zero, while a mileage
                // of 0 is accepted.
                if (!isMoney(oil) || !isMoney(mile) || new BigDecimal(oil).signum() <= 0) return fail("请输入正确的加油量和里程");
                return ok("添加成功", s(oils.add("user_id", uid, "car_id", c.get("id"), "add_oil", oil, "mileage", mile,
                        "create_time", time(0)), "id"));
            }

            // ---- messages and chat
            case "message_list": {
                List<Map<String, Object>> list = new ArrayList<>();
                // Only id, title and time are sent, newest first. The type must match exactly, so
                // a missing type ("") matches none of the seeded messages.
                for (Map<String, Object> m : newest(messages.where("user_id", uid)))
                    if (s(m, "type").equals(p.getOrDefault("type", ""))) list.add(rec("id", m.get("id"), "title", m.get("title"), "time", m.get("time")));
                return ok("获取成功", array(list));
            }
            case "message_detail": {
                Map<String, Object> m = messages.get(p.getOrDefault("id", ""));
                // A message of another user is answered as though it did not exist.
                if (m == null || !uid.equals(m.get("user_id"))) return fail("消息不存在");
                return ok("获取成功", json(m));
            }
            case "message_empty":
                if (user == null) return fail("用户不存在");
                messages.removeIf(m -> uid.equals(m.get("user_id")));
                return ok("清空成功", null);
            case "chat": {
                String question = p.getOrDefault("question", "").trim();
                if (user == null || question.isEmpty()) return fail("请输入内容");
                // Stored as a type 1 question with an empty answer; no reply is generated.
                return ok("发送成功", s(chats.add("user_id", uid, "time", time(0), "type", "1", "question", question, "answer", ""), "id"));
            }
            case "get_chat": {   // with an id (the oldest message shown), only the messages before it
                String before = p.getOrDefault("id", "");
                // The ids are compared as numbers. For user 1, id=3 returns chats 2 and 1, newest
                // first.
                return ok("获取成功", array(newest(chats.where("user_id", uid).stream()
                        .filter(r -> before.isEmpty() || dbl(s(r, "id")) < dbl(before)).collect(Collectors.toList()))));
            }
            default:
                return fail("未知的接口 " + action);
        }
    }

    /**
     * Fails when the record is missing or belongs to someone else. Otherwise it is marked "1" and
     * every other record of that user "0", so each user keeps exactly one default. The == test
     * works because where returns the same map objects that the table holds.
     */
    private JSONObject makeDefault(Table table, String id, String uid) throws Exception {
        Map<String, Object> r = table.get(id);
        if (r == null || !uid.equals(r.get("user_id"))) return fail("设置失败");
        for (Map<String, Object> other : table.where("user_id", uid)) other.put("default", other == r ? "1" : "0");
        return ok("设置成功", null);
    }

    private String store(String prefix, byte[] bytes) {
        // Gives paths such as upload/img<millis>_<n>.png. From then on the file is served from
        // that path until reset.
        String path = "upload/" + prefix + System.currentTimeMillis() + "_" + (++uploads) + ".png";
        files.put(path, bytes);
        return path;
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        // The query is parsed first and the body after, into the same map. A body field therefore
        // overrides a query parameter of the same name, and action can only come from the query
        // string.
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> up = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String action = p.get("action");
            if (action == null) {
                // Leading slashes are stripped, so //upload/x.png and /upload/x.png name the same
                // file. An unknown path gets a 404 with an empty body.
                byte[] file = files.get(ex.getRequestURI().getPath().replaceFirst("^/+", ""));
                send(ex, file == null ? 404 : 200, "image/png", file == null ? new byte[0] : file);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            // Takes the boundary with or without quotes, stopping at a quote or semicolon.
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            // Any non-multipart body is parsed as urlencoded form data, whatever its Content-Type.
            if (type.startsWith("multipart/form-data") && boundary.find()) multipart(body, boundary.group(1), p, up);
            else form(new String(body, StandardCharsets.UTF_8), p);
            send(ex, 200, "application/json; charset=utf-8", act(action, p, up).toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close"); // no kept-alive connection that the idle timer may cut
        // HttpExchange treats -1 as no body and 0 as a chunked body, so an empty answer must pass
        // -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A pair without '=' gets "" as its value, empty pairs are skipped, and for a repeated key the
     * last one wins. URLDecoder also turns '+' into a space.
     */
    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Parts of a multipart/form-data body: text fields into p, file fields (with a filename) into up. */
    private static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> up) {
        // ISO-8859-1 gives one byte per character, so the delimiter bytes match the raw body
        // exactly.
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The leading ';' or space keeps the match from landing on filename="...", so only the
        // field's own name is taken.
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        // Stops at the closing delimiter, whose next byte is '-', or when fewer than two bytes
        // remain after a delimiter.
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            // The +2 skips the CRLF after the delimiter. next is where the following part starts.
            int start = pos + delim.length + 2, next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            // A part without a blank line before the next delimiter ends the parse. Fields read so
            // far are kept.
            if (next < 0 || headEnd < 0 || headEnd > next) return;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            // next - 2 drops the CRLF that comes before the next delimiter. The max keeps the
            // range from going negative for an empty part.
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher m = name.matcher(head);
            if (m.find()) {
                if (head.contains("filename=")) up.put(m.group(1), data);
                else p.put(m.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- small helpers

    /** A list parameter sent as key[0]=..&key[1]=.. (or a single key=..). */
    private static List<String> list(Map<String, String> p, String key) {
        List<String> out = new ArrayList<>();
        // id=5&id[0]=7&id[1]=8 gives [5, 7, 8]. Indexes are read from 0 upward and stop at the
        // first one missing, so id[1] without id[0] is ignored.
        if (p.containsKey(key)) out.add(p.get(key));
        for (int i = 0; p.containsKey(key + "[" + i + "]"); i++) out.add(p.get(key + "[" + i + "]"));
        return out;
    }

    private static JSONObject ok(String message, Object result) throws Exception {
        JSONObject o = new JSONObject().put("code", 0).put("message", message);
        // A null result leaves the result field out altogether.
        return result == null ? o : o.put("result", result);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("code", 1).put("message", message);
    }

    private static JSONObject withMsg(JSONObject answer) throws Exception {
        // Upload and sendCode answers carry the text under both message and msg.
        return answer.put("msg", answer.getString("message"));
    }

    /** The record as JSON, without the server's own fields (names starting with '_'). */
    private static JSONObject json(Map<String, Object> r) throws Exception {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Object> e : r.entrySet()) if (!e.getKey().startsWith("_")) o.put(e.getKey(), e.getValue());
        return o;
    }

    private static JSONObject pick(Map<String, Object> r, String... keys) throws Exception {
        JSONObject o = new JSONObject();
        // A key the record lacks gives null, and org.json's put with a null value drops the key,
        // so that field is simply absent.
        for (String k : keys) o.put(k, r.get(k));
        return o;
    }

    private static JSONArray array(List<Map<String, Object>> list) throws Exception {
        JSONArray a = new JSONArray();
        for (Map<String, Object> r : list) a.put(json(r));
        return a;
    }

    private static JSONObject obj(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static Map<String, Object> rec(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Newest first: records are added in time order, so by id descending. */
    private static List<Map<String, Object>> newest(List<Map<String, Object>> list) {
        // Sorts the given list in place and returns it. Ids are compared as integers, so 10 sorts
        // after 9.
        list.sort(Comparator.comparing((Map<String, Object> r) -> Integer.parseInt(s(r, "id"))).reversed());
        return list;
    }

    static String s(Map<String, Object> r, String key) {
        // A missing field and a null value both give "".
        return Objects.toString(r.get(key), "");
    }

    private static BigDecimal num(Map<String, Object> r, String key) {
        // The field must hold a number. A missing or non-numeric one makes BigDecimal throw, which
        // handle answers with a 500.
        return new BigDecimal(s(r, key));
    }

    private static double dbl(String s) {
        try {
            // null, empty and malformed text all give 0, because the NullPointerException and the
            // NumberFormatException are both caught.
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The place of the map stand-in's places file whose address shares the longest beginning with text, or null when none shares any. */
    private static Place geocode(String text) {
        // Counts the characters shared from the start of the text. Ties keep the earlier place in
        // file order, since only a strictly longer match replaces best. An empty text returns
        // null.
        Place best = null;
        int bestLength = 0;
        for (Place place : Place.all()) {
            int n = 0;
            while (n < text.length() && n < place.address.length() && text.charAt(n) == place.address.charAt(n)) n++;
            if (n > bestLength) {
                bestLength = n;
                best = place;
            }
        }
        return best;
    }

    private static boolean isMoney(String s) {
        // One or more digits with an optional fraction. It refuses a sign, an exponent, a leading
        // or trailing dot such as "12.", spaces, "" and null.
        return s != null && s.matches("\\d+(\\.\\d+)?");
    }

    private static String money(BigDecimal d) {
        // HALF_UP to two places: 2.005 gives 2.01 and 300 gives 300.00.
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String plain(BigDecimal d) {
        // Zero is handled apart and always prints as "0". Otherwise stripTrailingZeros turns
        // 120.70 into 120.7. It can also give 1.2E+3 for 1200, but toPlainString prints that as
        // 1200.
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    private static String fmt(long millis) {
        // Uses the JVM's default time zone. This format sorts as text in time order, which
        // myorderinfo relies on when it compares create_time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Now plus the given minutes, as yyyy-MM-dd HH:mm:ss. */
    private static String time(long minutes) {
        return fmt(System.currentTimeMillis() + minutes * 60000);
    }

    private static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Squares of 20 by 20 pixels alternate between the colour and white: x/20 + y/20 even
        // gives the colour, odd gives white.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (x / 20 + y / 20) % 2 == 0 ? rgb : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}
