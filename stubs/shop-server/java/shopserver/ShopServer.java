/*
 * Stands in for the shop backend the app posts its actions to (one URL, form field "params" =
 * the request's JSON), which can't be had. It holds shops, users, goods, orders, bills,
 * withdrawals and comments in memory, loaded from stubs/shop-server/seed.json (dates there are
 * day offsets from today), and really does each action.
 */
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
    private static final String RELOGIN = "登录已失效，请重新登录";
    private static final String[] STATES = {"待付款", "待发货", "已发货", "已送达", "已完成", "已取消"};
    private static final String[] BACKS = {"", "退款中", "已退款", "退款被拒绝"};
    /**
     * The shop's share of what a buyer pays. For example, 10.00 paid books 9.50 for the shop in
     * order lines, order totals and their income bills.
     */
    private static final BigDecimal SHOP_SHARE = new BigDecimal("0.95");
    /**
     * Captures the field name from a multipart part's headers. The lookbehind stops it from
     * matching the name inside filename="...".
     */
    private static final Pattern PART_NAME = Pattern.compile("(?<![a-z])name=\"([^\"]*)\"");

    private final HttpServer http;
    /**
     * The threads are daemons, so a running server never keeps the JVM alive on its own.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "shop-server");
        t.setDaemon(true);
        return t;
    });
    private final Random random = new Random();
    /**
     * Shops keyed by shop_iid, in seed order. Each is the seed object itself, and it is changed in
     * place by style, description, protocol, head image and withdrawal actions.
     */
    private final Map<String, JSONObject> shops = new LinkedHashMap<>();
    private final List<JSONObject> users = new ArrayList<>();
    private JSONArray classes;
    /**
     * Maps each second-level goods_class_sid to its top-level sid. get_goods_spu_list uses it so
     * that picking a top class also lists goods of its subclasses.
     */
    private final Map<String, String> topClass = new HashMap<>();
    /**
     * The catalog keyed by goods_spu_iid and by goods_iid. Each spu's "skus" array holds the same
     * objects as the skus map, so both views share one copy.
     */
    private final Map<Integer, JSONObject> spus = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> skus = new LinkedHashMap<>();
    /** A shop's own prices and on-sale state, by shop_iid + "/s" + spu or "/g" + goods_iid. */
    private final Map<String, JSONObject> prices = new HashMap<>();
    /**
     * Rows of [name, mobile, address, remark]. An order's "buyer" number picks one of these rows.
     */
    private JSONArray buyers;
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> bills = new ArrayList<>();
    private final List<JSONObject> draws = new ArrayList<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    /**
     * Sids of orders that check_new_order has not yet reported, in arrival order.
     */
    private final Set<String> newOrders = new LinkedHashSet<>();
    /**
     * Session token to user object. Tokens only go away through invalidateTokens, so several
     * tokens may map to one user at once.
     */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /**
     * The last code sent per mobile. A newer send replaces an older code.
     */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int latestVersion = 1011;
    private int updateCode = 1000;
    /**
     * One counter shared by addOrder sids and head-image paths, so neither ever repeats a number.
     */
    private int serial;

    private ShopServer(int port) throws Exception {
        // The seed must be loaded before the server starts, so the first request already sees
        // every shop and order.
        load(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/shop-server/seed.json")), UTF_8)));
        // Binds to the loopback address only. A backlog of 0 lets the system choose its default
        // queue length.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api", this::serveApi);
        // Answers any path under /update/ with the same fixed bytes, so the apk_file URL of any
        // offered version downloads.
        http.createContext("/update/", ex -> {
            byte[] apk = "stand-in update package\n".getBytes(UTF_8);
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on the loopback port given (0 = a free one). */
    public static ShopServer start(int port) {
        try {
            return new ShopServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("shop server did not start", e);
        }
    }

    public String apiUrl() {
        return base() + "/api";
    }

    /**
     * Stops the listener without waiting for exchanges in progress, then interrupts the worker
     * threads.
     */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last code sent to this phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** A new order for today arrives at the shop; the next check_new_order returns it. */
    public synchronized String addOrder(String shopIid) {
        try {
            JSONObject line = null;
            for (JSONObject sku : skus.values()) {
                if (line == null && priced(shopIid, sku).getInt("state_tag") == 1) {
                    line = sku;
                }
            }
            // The sid is the shop iid's last character, then "9", then the serial padded to five
            // digits. For example, shop "12" with serial 3 gives "2900003".
            String sid = shopIid.charAt(shopIid.length() - 1) + "9" + String.format("%05d", ++serial);
            JSONObject o = order(new JSONObject().put("order_sid", sid).put("shop_iid", shopIid).put("day", 0)
                    .put("time", "00:00:00").put("issue_time_range_name", "16:00-18:00").put("state_tag", 1)
                    .put("buyer", 0).put("goods", new JSONArray().put(new JSONArray().put(line.get("goods_iid")).put(1).put(0))));
            // order() dates the creation to the day before issue. This overwrites it so the order
            // counts as created now.
            orders.add(o.put("create_time", now()).put("create_date", today(0)));
            newOrders.add(sid);
            return sid;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An order moves on to another state_tag (delivered, say), as the buyer's side would move it. */
    public synchronized void setOrderState(String orderSid, int stateTag) {
        // Looks through every shop's orders, because a test names the order only by its sid.
        try {
            find(orders, "order_sid", orderSid).put("state_tag", stateTag);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the version actions offer from now on (1011 = the app's own version, no update). */
    public synchronized void setLatestVersion(int version, int updateCode) {
        this.latestVersion = version;
        this.updateCode = updateCode;
    }

    /** Every session ends, as when the backend expires them. */
    public synchronized void invalidateTokens() {
        // Afterwards any action that needs a session gets the RELOGIN message until the user logs
        // in again.
        tokens.clear();
    }

    private String base() {
        // Uses the port actually bound, which matters when start was given 0.
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Every reply is JSON with a "message" field ("ok" on success) and HTTP status 200. Failures
     * differ only in that message text.
     */
    private void serveApi(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            Map<String, byte[]> form = readForm(ex);
            // The form is read outside the lock. All state changes run under this object's
            // monitor, the same one the synchronized test hooks use, so requests and hooks never
            // interleave.
            synchronized (this) {
                reply = act(new JSONObject(new String(form.get("params"), UTF_8)), form);
            }
        } catch (Refusal e) {
            reply = message(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure (missing "params", malformed JSON, a non-numeric iid, a missing
            // seed field) still gets a JSON reply whose message starts with the invalid-request
            // text.
            reply = message("请求无效：" + e);
        }
        byte[] out = reply.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * Runs in two steps. The first switch handles actions that need no session. Any action not
     * returned there falls through to the token check, and the second switch handles it, refusing
     * unknown actions in its default.
     */
    private JSONObject act(JSONObject p, Map<String, byte[]> form) throws Exception {
        String action = p.optString("action");
        JSONObject r = message("ok");
        switch (action) {
            case "send_random_code": {
                String mobile = p.optString("mobile");
                if (find(users, "mobile", mobile) == null) {
                    throw new Refusal("该手机号未注册");
                }
                // A random four-digit code, zero-padded, so 42 becomes "0042". It is printed to
                // stdout and lastCode also returns it.
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(mobile, code);
                System.out.println("[shop-server] " + (p.optInt("type") == 1 ? "voice" : "sms") + " code for " + mobile + ": " + code);
                return r;
            }
            case "login": {
                String mobile = p.optString("mobile");
                // The code must equal the last one sent to that mobile. When none was sent,
                // codes.get gives null and equals always fails.
                if (!p.optString("random_code").equals(codes.get(mobile)) || find(users, "mobile", mobile) == null) {
                    throw new Refusal("验证码错误");
                }
                return login(find(users, "mobile", mobile));
            }
            case "login2": {
                JSONObject user = find(users, "account", p.optString("account"));
                // load replaced each seeded password with its MD5 hex digest, so the client must
                // send that digest, not the plain password.
                if (user == null || !user.getString("password").equals(p.optString("password"))) {
                    throw new Refusal("账号或密码错误");
                }
                return login(user);
            }
            case "get_new_app_version":
            case "get_new_api_version":
                // Both version actions give the same reply. The download URL points at this
                // server's /update/ path for latestVersion.
                return r.put("apk_file", base() + "/update/b7shop-" + latestVersion + ".apk")
                        .put("app_version", String.valueOf(latestVersion)).put("update_code", updateCode);
            case "clear_session":
                return r; // cached tokens stay valid: switching back to an account reuses its token
            case "get_shop_info":
                // With a token, this case returns nothing and falls out of the first switch as its
                // last label. The second switch then answers with the full shop info.
                if (p.optString("user_token").isEmpty()) { // a first start asks as a guest
                    return r.put("data", new JSONObject().put("user", new JSONObject().put("user_iid", 0)));
                }
        }
        JSONObject user = tokens.get(p.optString("user_token"));
        if (user == null) {
            throw new Refusal(RELOGIN);
        }
        // Every action below acts only on the session user's shop. Orders, bills and prices of
        // other shops are never reachable with this token.
        final String shopIid = user.getString("shop_iid");
        JSONObject shop = shops.get(shopIid);
        switch (action) {
            case "update_user_password":
                if (!user.getString("password").equals(p.optString("old_password"))) {
                    throw new Refusal("原密码错误");
                }
                user.put("password", p.optString("new_password"));
                return r;
            case "get_shop_info": {
                // A copy made by round-tripping through text, so the user block and money totals
                // are added to the reply without changing the stored shop.
                JSONObject data = new JSONObject(shop.toString()).put("user", new JSONObject()
                        .put("user_iid", user.getInt("user_iid")).put("mobile", user.get("mobile")).put("account", user.get("account")));
                BigDecimal ystd = BigDecimal.ZERO;
                // Yesterday's income: the sum of shop_price over this shop's orders whose
                // finish_date is yesterday.
                for (JSONObject o : select(orders, shopIid, o -> o.optString("finish_date").equals(today(-1)))) {
                    ystd = ystd.add(dec(o.get("shop_price")));
                }
                BigDecimal total = BigDecimal.ZERO;
                // The shop's total is the sum of its settled, invalid, pending and withdrawable
                // balances. For example, 100.00 + 0.00 + 20.00 + 30.50 gives "150.50".
                for (String k : new String[]{"settle_money", "invalid_draw_price", "drawing_price", "valid_draw_price"}) {
                    total = total.add(dec(shop.get(k)));
                }
                return r.put("data", data.put("ystd_money", money(ystd)).put("total_money", money(total)));
            }
            case "set_shop_style":
                shop.put("style_tag", p.getInt("style_tag"));
                return r;
            case "set_shop_desc":
                shop.put("shop_desc", p.optString("shop_desc"));
                return r;
            case "upload_head_img": {
                byte[] image = form.get("files");
                if (image == null || image.length == 0) {
                    throw new Refusal("没有收到图片");
                }
                // The stored path takes a fresh serial each time, so every upload gets a new
                // image_url.
                String path = "/shop/" + shopIid + "/head-" + (++serial) + ".jpg";
                files.put(path, image);
                shop.put("image_url", path);
                return r;
            }
            case "add_feedback":
                feedback.add(new JSONObject().put("shop_iid", shopIid).put("user_iid", user.get("user_iid"))
                        .put("source_tag", p.optInt("source_tag")).put("content", p.optString("content")).put("create_time", now()));
                return r;
            case "check_shop_protocol":
                return r.put("data", shop.optInt("protocol"));
            case "accept_shop_protocol":
                shop.put("protocol", 1);
                return r;
            case "get_today_order_list":
                // Today's and tomorrow's lists go by issue (delivery) date, not by creation date.
                return r.put("data", page(select(orders, shopIid, o -> o.optString("issue_date").equals(today(0))), p));
            case "get_tomorrow_order_list":
                return r.put("data", page(select(orders, shopIid, o -> o.optString("issue_date").equals(today(1))), p));
            case "get_order_list":
                return r.put("data", page(select(orders, shopIid, o -> inRange(o.optString("issue_date"), p)), p));
            case "check_new_order": {
                JSONArray data = new JSONArray();
                // Each new order is reported once, because its sid is removed as it is returned. A
                // new order of another shop stays queued until that shop asks.
                for (JSONObject o : select(orders, shopIid, o -> newOrders.contains(o.optString("order_sid")))) {
                    data.put(o);
                    newOrders.remove(o.getString("order_sid"));
                }
                return r.put("data", data);
            }
            case "get_order_info":
                return r.put("data", order(shopIid, p.optString("order_sid")));
            case "get_print_label_list": {
                // One label per goods line, so an order with three lines gives three labels. An
                // unknown sid refuses the whole request.
                JSONArray sids = p.getJSONArray("orders"), data = new JSONArray();
                for (int i = 0; i < sids.length(); i++) {
                    JSONObject o = order(shopIid, sids.getString(i));
                    JSONArray goods = o.getJSONArray("goods");
                    for (int j = 0; j < goods.length(); j++) {
                        JSONObject g = goods.getJSONObject(j), label = new JSONObject().put("shop_name", shop.get("shop_name"));
                        for (String k : new String[]{"goods_name", "goods_spec_name", "goods_attr1_name", "goods_amount", "valid_date_desc"}) {
                            label.put(k, g.get(k));
                        }
                        for (String k : new String[]{"order_sid", "issue_tag", "issue_time_range_name", "create_time"}) {
                            label.put(k, o.get(k));
                        }
                        data.put(label);
                    }
                }
                return r.put("data", data);
            }
            case "finish_print_label": {
                JSONArray sids = p.getJSONArray("orders");
                for (int i = 0; i < sids.length(); i++) {
                    order(shopIid, sids.getString(i)).put("is_print_label", 1);
                }
                return r;
            }
            case "get_finished_order_list1":
                // Per-day totals of shop_price over finished orders, newest day first, limited to
                // the begin/end range and then paged.
                return r.put("data", page(byDay(select(orders, shopIid, o -> o.has("finish_date")), "shop_price", p), p));
            case "get_finished_order_list2":
                return r.put("data", page(newest(select(orders, shopIid,
                        o -> o.optString("finish_date").equals(p.optString("finish_date"))), "finish_time"), p));
            case "get_unfinished_order_list": {
                List<JSONObject> rows = new ArrayList<>();
                // Orders whose issue date is already past and whose state_tag is not 4, created
                // within the requested range, newest created first.
                for (JSONObject o : newest(select(orders, shopIid, o -> o.optString("issue_date").compareTo(today(0)) < 0
                        && o.optInt("state_tag") != 4 && inRange(o.optString("create_date"), p)), "create_time")) {
                    int back = o.getInt("back_tag"), state = o.getInt("state_tag");
                    // The status text comes from BACKS when a refund is under way or settled
                    // (back_tag > 0), and otherwise from STATES by state_tag. For example,
                    // back_tag 2 gives BACKS[2] whatever the state_tag.
                    rows.add(new JSONObject().put("order_sid", o.get("order_sid")).put("create_date", o.get("create_date"))
                            .put("goods_price", o.get("goods_price")).put("state_tag", back > 0 ? BACKS[back] : STATES[state]));
                }
                return r.put("data", page(rows, p));
            }
            case "get_account_list_0":
                // List 1 holds the income and refund bills that order() books for finished orders,
                // summed per finish day.
                return r.put("data", page(byDay(select(bills, shopIid, b -> b.optInt("list") == 1), "price", p), p));
            case "get_account_list_1":
                return r.put("data", page(newest(select(bills, shopIid, b -> b.optInt("list") == 1
                        && b.optString("finish_date").equals(p.optString("finish_date"))), "create_time"), p));
            case "get_account_list_2":
            case "get_account_list_3":
            case "get_account_list_4":
            case "get_account_list_103": {
                // The list number is the action's numeric suffix, so "get_account_list_103" reads
                // bills of list 103. add_draw books its bills in list 2.
                int list = Integer.parseInt(action.substring("get_account_list_".length()));
                return r.put("data", page(newest(select(bills, shopIid, b -> b.optInt("list") == list), "create_time"), p));
            }
            case "get_draw_money":
                return r.put("draw_money", shop.get("valid_draw_price")).put("data", new JSONObject().put("draw_money", shop.get("valid_draw_price")));
            case "add_draw": {
                // An empty draw_price becomes zero and is refused by the sign check. A non-numeric
                // one fails in dec and gets the invalid-request reply.
                BigDecimal amount = dec(p.optString("draw_price")), valid = dec(shop.get("valid_draw_price"));
                if (amount.signum() <= 0) {
                    throw new Refusal("提现金额无效");
                }
                if (amount.compareTo(valid) > 0) {
                    throw new Refusal("可提现余额不足");
                }
                // Moves the amount from withdrawable to pending. For example, 30.50 available and
                // 10 drawn leave "20.50", and pending grows by 10.00.
                shop.put("valid_draw_price", money(valid.subtract(amount)))
                        .put("drawing_price", money(dec(shop.get("drawing_price")).add(amount)));
                // The sid is D, the shop iid and the shop's draw count so far plus one, in three
                // digits. The third draw of shop "12" is "D12003".
                String sid = String.format("D%s%03d", shopIid, select(draws, shopIid, d -> true).size() + 1);
                draws.add(new JSONObject().put("shop_iid", shopIid).put("shop_draw_sid", sid)
                        .put("draw_price", money(amount)).put("state_tag", 1).put("create_time", now()));
                // Each withdrawal also appears as a negative bill in list 2.
                bills.add(new JSONObject().put("shop_iid", shopIid).put("list", 2).put("bill_sid", "B" + sid).put("create_time", now())
                        .put("price", money(amount.negate())).put("style_tag", "提现").put("state_tag", "处理中"));
                return r;
            }
            case "get_draw_list":
                return r.put("data", page(newest(select(draws, shopIid, d -> true), "create_time"), p));
            case "get_comment_list":
                return r.put("data", page(newest(select(comments, shopIid, c -> true), "create_time"), p));
            case "get_goods_class_list":
                return r.put("data", classes);
            case "get_goods_spu_list": {
                String cls = p.optString("goods_class_sid"), name = p.optString("goods_name");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject spu : spus.values()) {
                    String c = spu.getString("goods_class_sid");
                    // An empty class matches every spu. Otherwise the spu matches when its own
                    // class or its top-level class is the one asked for. An empty name matches
                    // every name, because every string contains "".
                    if ((cls.isEmpty() || cls.equals(c) || cls.equals(topClass.get(c))) && spu.getString("goods_name").contains(name)) {
                        rows.add(spuRow(shopIid, spu));
                    }
                }
                // total counts every match before paging, so the client can tell how many pages
                // exist.
                return r.put("total", rows.size()).put("data", page(rows, p));
            }
            case "get_goods_spu_info": {
                // The top-level prices are this shop's spu prices from priced, and each spec row
                // carries this shop's sku prices and state.
                JSONObject spu = spu(p.opt("goods_spu_iid")), pr = priced(shopIid, spu), data = new JSONObject();
                for (String k : new String[]{"goods_name", "image_url", "goods_unit_name", "is_convert"}) {
                    data.put(k, spu.get(k));
                }
                for (String k : new String[]{"price0", "price1", "price2"}) {
                    data.put(k, pr.get(k));
                }
                JSONArray goods = new JSONArray(), list = spu.getJSONArray("skus");
                for (int i = 0; i < list.length(); i++) {
                    goods.put(skuRow(shopIid, list.getJSONObject(i)));
                }
                return r.put("data", data.put("goods", goods));
            }
            case "add_goods2": {
                // Only keys present in the request change, and each is rounded to two places. For
                // example, "9.9" is stored as "9.90".
                JSONObject spu = spu(p.opt("goods_spu_iid")), spuPrices = setPrices(priced(shopIid, spu), p, "price0", "price1", "price2");
                JSONArray goods = p.optJSONArray("goods");
                for (int i = 0; goods != null && i < goods.length(); i++) {
                    JSONObject g = goods.getJSONObject(i), sku = sku(g.opt("goods_iid"));
                    // Every spec in the request must belong to the spu being edited, or nothing
                    // further is saved. Specs handled before the refusal keep their changes.
                    if (sku.getInt("goods_spu_iid") != spu.getInt("goods_spu_iid")) {
                        throw new Refusal("规格不属于该商品");
                    }
                    // A spec sent without state_tag gets 0, which takes it off sale.
                    setPrices(priced(shopIid, sku), g, "price1", "price2").put("state_tag", g.optInt("state_tag"));
                    // For non-converted goods, the spu's own price is derived back from the spec's
                    // price1, and spec style 1 decides whether it lands in price1 or price2. For
                    // example, spec price1 19.80 with convert_value 2.00 gives 9.9, which is
                    // stored as "9.90".
                    if (spu.getInt("is_convert") == 0 && g.has("price1")) {
                        // the detail shows a spec's price as price1 (spec style 1) or price2 times convert_value
                        BigDecimal price = dec(g.get("price1")), convert = dec(sku.get("convert_value"));
                        // DECIMAL64 keeps division exact enough without throwing on
                        // non-terminating results such as 10 / 3. stripTrailingZeros then the
                        // max(2, scale) step give at least two decimals: 100 (scale -2) becomes
                        // "100.00", while 3.333333333333333 keeps all its digits.
                        BigDecimal base = convert.signum() == 0 ? price : price.divide(convert, MathContext.DECIMAL64).stripTrailingZeros();
                        spuPrices.put(sku.getInt("goods_spec_style") == 1 ? "price1" : "price2",
                                base.setScale(Math.max(2, base.scale())).toPlainString());
                    }
                }
                return r;
            }
            case "set_goods_state":
                priced(shopIid, sku(p.opt("goods_iid"))).put("state_tag", p.optInt("state_tag"));
                return r;
            case "set_goods_info":
                // The new name goes into the shop's own entry, so skuRow shows it for this shop
                // only. The catalog name stays unchanged.
                setPrices(priced(shopIid, sku(p.opt("goods_iid"))), p, "price1").put("goods_name", p.optString("goods_name"));
                return r;
            case "remove_goods":
                // Only takes the spec off sale. It stays in the catalog and in get_goods_list with
                // state_tag 0.
                priced(shopIid, sku(p.opt("goods_iid"))).put("state_tag", 0);
                return r;
            case "get_goods_list":
            case "get_base_goods_list": {
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject sku : skus.values()) {
                    JSONObject row = skuRow(shopIid, sku);
                    // The base list filters by name substring. The shop's list filters by exact
                    // state_tag, where an absent state_tag asks for 0, the off-sale goods.
                    if (action.equals("get_base_goods_list") ? row.getString("goods_name").contains(p.optString("goods_name"))
                            : row.getInt("state_tag") == p.optInt("state_tag")) {
                        rows.add(row);
                    }
                }
                return r.put("data", page(rows, p));
            }
            default:
                throw new Refusal("未知的操作：" + action);
        }
    }

    private JSONObject login(JSONObject user) throws JSONException {
        // A random UUID without dashes, 32 hex characters. Each login adds a new token and leaves
        // the user's older ones valid.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JSONObject shop = shops.get(user.getString("shop_iid"));
        JSONObject data = new JSONObject().put("shop_iid", shop.get("shop_iid")).put("user_iid", user.getInt("user_iid"))
                .put("user_token", token).put("shop_name", shop.get("shop_name")).put("mobile", user.get("mobile"))
                .put("account", user.get("account")).put("image_url", shop.get("image_url"));
        return message("ok").put("data", data).put("user_token", token);
    }

    private JSONObject order(String shopIid, String sid) {
        // Matches both sid and shop, so a sid of another shop is refused as not found.
        for (JSONObject o : orders) {
            if (o.optString("order_sid").equals(sid) && o.optString("shop_iid").equals(shopIid)) {
                return o;
            }
        }
        throw new Refusal("订单不存在：" + sid);
    }

    private JSONObject spu(Object iid) {
        // Accepts the iid as a number or as text, since both go through String.valueOf. Text that
        // is not a number throws NumberFormatException, which serveApi reports as an invalid
        // request.
        JSONObject spu = spus.get(Integer.valueOf(String.valueOf(iid)));
        if (spu == null) {
            throw new Refusal("商品不存在");
        }
        return spu;
    }

    private JSONObject sku(Object iid) {
        JSONObject sku = skus.get(Integer.valueOf(String.valueOf(iid)));
        if (sku == null) {
            throw new Refusal("规格不存在");
        }
        return sku;
    }

    /** The shop's own prices and state for a catalog spu or sku, starting from the catalog's prices, off sale. */
    private JSONObject priced(String shopIid, JSONObject item) throws JSONException {
        // A sku is told from a spu by having goods_iid. For example, shop "12" and sku 305 give
        // "12/g305", and shop "12" and spu 7 give "12/s7".
        String key = shopIid + (item.has("goods_iid") ? "/g" + item.get("goods_iid") : "/s" + item.get("goods_spu_iid"));
        JSONObject pr = prices.get(key);
        if (pr == null) {
            // A first look-up creates the entry from catalog prices, off sale. Skus carry no
            // price0, so theirs defaults to "0.00".
            pr = new JSONObject().put("price0", item.optString("price0", "0.00")).put("price1", item.get("price1"))
                    .put("price2", item.get("price2")).put("state_tag", 0);
            prices.put(key, pr);
        }
        return pr;
    }

    /**
     * Keys absent from the request keep their current value in target.
     */
    private static JSONObject setPrices(JSONObject target, JSONObject from, String... keys) throws JSONException {
        for (String k : keys) {
            if (from.has(k)) {
                target.put(k, money(dec(from.get(k))));
            }
        }
        return target;
    }

    private JSONObject skuRow(String shopIid, JSONObject sku) throws JSONException {
        // Works on a copy, so the shop's prices, state and name never change the shared catalog
        // sku.
        JSONObject row = new JSONObject(sku.toString()), pr = priced(shopIid, sku);
        for (String k : new String[]{"price1", "price2", "state_tag", "goods_name"}) {
            if (pr.has(k)) {
                row.put(k, pr.get(k));
            }
        }
        return row;
    }

    private JSONObject spuRow(String shopIid, JSONObject spu) throws JSONException {
        JSONObject pr = priced(shopIid, spu), row = new JSONObject();
        for (String k : new String[]{"goods_spu_iid", "goods_name", "image_url", "goods_class_sid", "is_recommend", "goods_unit_name"}) {
            row.put(k, spu.get(k));
        }
        JSONArray list = spu.getJSONArray("skus"), specs = new JSONArray();
        int state = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject sku = list.getJSONObject(i);
            // The spu row is on sale (1) when any of its specs is, given state tags of 0 and 1.
            state |= priced(shopIid, sku).getInt("state_tag");
            specs.put(new JSONObject().put("goods_iid", sku.get("goods_iid")).put("goods_spec_name", sku.get("goods_spec_name"))
                    .put("convert_value", sku.get("convert_value")));
        }
        return row.put("state_tag", state).put("price1", pr.get("price1")).put("price0", dec(pr.get("price0")))
                .put("price2", dec(pr.get("price2"))).put("specs", specs);
    }

    /** Per-day summaries (newest day first) of rows with a finish_date: order_count and the sum of sumKey. */
    private static List<JSONObject> byDay(List<JSONObject> rows, String sumKey, JSONObject p) throws JSONException {
        // Reverse ordering of ISO dates puts the newest day first.
        Map<String, JSONObject> days = new TreeMap<>(Comparator.reverseOrder());
        for (JSONObject o : rows) {
            String day = o.getString("finish_date");
            if (!inRange(day, p)) {
                continue;
            }
            JSONObject d = days.get(day);
            if (d == null) {
                days.put(day, d = new JSONObject().put("finish_date", day).put("order_count", "0").put(sumKey, "0.00"));
            }
            // Only rows with an order_sid count as orders. A refund bill adds to the day's sum but
            // not to its count, so income 9.50 and refund -1.90 on one day give order_count "1"
            // and "7.60".
            if (o.has("order_sid")) {
                d.put("order_count", String.valueOf(d.getInt("order_count") + 1));
            }
            d.put(sumKey, money(dec(d.get(sumKey)).add(dec(o.get(sumKey)))));
        }
        return new ArrayList<>(days.values());
    }

    /**
     * Returns a new list, so callers may reorder or trim it without touching the stored rows.
     */
    private static List<JSONObject> select(List<JSONObject> rows, String shopIid, Predicate<JSONObject> test) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : rows) {
            if (shopIid.equals(o.optString("shop_iid")) && test.test(o)) {
                out.add(o);
            }
        }
        return out;
    }

    private static List<JSONObject> newest(List<JSONObject> rows, String timeKey) {
        // The list is reversed first, and List.sort is stable. Rows with equal times therefore
        // come out newest-added first.
        Collections.reverse(rows);
        rows.sort(Comparator.comparing((JSONObject o) -> o.optString(timeKey)).reversed());
        return rows;
    }

    private static JSONArray page(List<JSONObject> rows, JSONObject p) {
        JSONArray out = new JSONArray();
        // Gives rows offset to offset+rows-1, 20 by default. For example, offset 20 with rows 20
        // gives rows 20 to 39. A negative offset starts at 0 but still shortens the page.
        for (int i = Math.max(0, p.optInt("offset")); i < rows.size() && i < p.optInt("offset") + p.optInt("rows", 20); i++) {
            out.put(rows.get(i));
        }
        return out;
    }

    private static boolean inRange(String day, JSONObject p) {
        String begin = p.optString("begin_time"), end = p.optString("end_time");
        // ISO dates compare correctly as text, so "2024-01-05" comes after "2024-01-04". An empty
        // bound leaves that side open, and both bounds are inclusive.
        return (begin.isEmpty() || day.compareTo(begin) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0);
    }

    /**
     * Returns the first match in list order, or null when none matches.
     */
    private static JSONObject find(List<JSONObject> rows, String key, String value) {
        for (JSONObject o : rows) {
            if (o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String today(int days) {
        return LocalDate.now().plusDays(days).toString();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static BigDecimal dec(Object value) {
        // Blank text counts as zero, so an empty price field adds nothing.
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private static String money(BigDecimal value) {
        // Two decimals, halves rounded up. For example, 9.405 becomes "9.41".
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * The order of loading matters. Skus must exist before sells, orders and goods-bearing bills
     * look them up, and buyers must be set before orders, because order() reads them.
     */
    private void load(JSONObject seed) throws Exception {
        JSONArray a = seed.getJSONArray("shops");
        for (int i = 0; i < a.length(); i++) {
            shops.put(a.getJSONObject(i).getString("shop_iid"), a.getJSONObject(i));
        }
        a = seed.getJSONArray("users");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        for (int i = 0; i < a.length(); i++) {
            JSONObject u = a.getJSONObject(i);
            // Stores each password as its MD5 digest in 32 lower-case hex digits. %032x keeps
            // leading zeros that BigInteger would drop.
            users.add(u.put("password", String.format("%032x", new BigInteger(1, md5.digest(u.getString("password").getBytes(UTF_8))))));
        }
        classes = seed.getJSONArray("classes");
        for (int i = 0; i < classes.length(); i++) {
            String top = classes.getJSONObject(i).getString("goods_class_sid");
            JSONArray subs = classes.getJSONObject(i).optJSONArray("classes");
            // Only one level of subclasses is mapped. A class nested deeper is not linked to its
            // top class.
            for (int j = 0; subs != null && j < subs.length(); j++) {
                topClass.put(subs.getJSONObject(j).getString("goods_class_sid"), top);
            }
        }
        a = seed.getJSONArray("spus");
        for (int i = 0; i < a.length(); i++) {
            // goods: [goods_iid, goods_spec_name, goods_attr1_name, convert_value, goods_spec_style]
            JSONObject spu = a.getJSONObject(i);
            JSONArray goods = (JSONArray) spu.remove("goods"), list = new JSONArray();
            for (int j = 0; j < goods.length(); j++) {
                JSONArray g = goods.getJSONArray(j);
                // Catalog spec prices are the spu's prices times the spec's convert_value. For
                // example, spu price1 5.00 with convert 2 gives sku price1 "10.00".
                BigDecimal convert = dec(g.get(3));
                JSONObject sku = new JSONObject().put("goods_iid", g.getInt(0)).put("goods_spu_iid", spu.getInt("goods_spu_iid"))
                        .put("goods_name", spu.get("goods_name")).put("goods_spec_name", g.get(1)).put("goods_attr1_name", g.get(2))
                        .put("image_url", spu.get("image_url")).put("convert_value", money(convert)).put("goods_spec_style", g.getInt(4))
                        .put("is_required_attrl", 0).put("is_required_spec", 0).put("valid_date_desc", spu.optString("valid_date_desc"))
                        .put("price1", money(dec(spu.get("price1")).multiply(convert)))
                        .put("price2", money(dec(spu.get("price2")).multiply(convert)));
                skus.put(g.getInt(0), sku);
                list.put(sku);
            }
            spus.put(spu.getInt("goods_spu_iid"), spu.put("skus", list));
        }
        a = seed.getJSONArray("sells");
        for (int i = 0; i < a.length(); i++) {
            JSONArray sold = a.getJSONObject(i).getJSONArray("spus");
            for (int j = 0; j < sold.length(); j++) {
                JSONArray list = spus.get(sold.getInt(j)).getJSONArray("skus");
                for (int k = 0; k < list.length(); k++) {
                    // Each listed spu puts all its specs on sale for that shop. The spu's own
                    // entry is created only later, on first use.
                    priced(a.getJSONObject(i).getString("shop_iid"), list.getJSONObject(k)).put("state_tag", 1);
                }
            }
        }
        buyers = seed.getJSONArray("buyers");
        a = seed.getJSONArray("orders");
        for (int i = 0; i < a.length(); i++) {
            orders.add(order(a.getJSONObject(i)));
        }
        for (String list : new String[]{"bills", "draws", "comments"}) {
            a = seed.getJSONArray(list);
            for (int i = 0; i < a.length(); i++) {
                // Seed rows give a day offset and optional time. For example, day -2 with no time
                // becomes two days ago at 12:00:00.
                JSONObject o = a.getJSONObject(i).put("create_time", today(a.getJSONObject(i).getInt("day")) + " " + a.getJSONObject(i).optString("time", "12:00:00"));
                if (o.has("goods_iid")) {
                    // Rows that name a spec get its name, spec and attribute copied in, so the
                    // seed need not repeat them.
                    JSONObject sku = sku(o.get("goods_iid"));
                    for (String k : new String[]{"goods_name", "goods_spec_name", "goods_attr1_name"}) {
                        o.put(k, sku.get(k));
                    }
                }
                (list.equals("bills") ? bills : list.equals("draws") ? draws : comments).add(o);
            }
        }
    }

    /**
     * An order from its seed form: issued "day" days from today, created the day before at "time",
     * finished at "finish" on its issue day if given; goods lines are [goods_iid, amount, amount returned].
     * A finished order also books its income (and any refund) as bills of list 1.
     */
    private JSONObject order(JSONObject s) throws JSONException {
        // Day 1 means issued tomorrow and created today.
        String issue = today(s.getInt("day")), created = today(s.getInt("day") - 1);
        JSONArray buyer = buyers.getJSONArray(s.getInt("buyer")), lines = s.getJSONArray("goods"), goods = new JSONArray();
        JSONObject o = new JSONObject().put("order_sid", s.get("order_sid")).put("shop_iid", s.get("shop_iid"))
                .put("issue_date", issue).put("create_date", created).put("create_time", created + " " + s.getString("time"))
                .put("issue_time_range_name", s.get("issue_time_range_name")).put("buyer_name", buyer.get(0))
                .put("buyer_mobile", buyer.get(1)).put("buyer_address", buyer.get(2)).put("buyer_remark", buyer.get(3));
        for (String k : new String[]{"issue_tag", "state_tag", "state_tag2", "back_tag", "is_print_label"}) {
            // Tags missing from the seed row default to 0.
            o.put(k, s.optInt(k));
        }
        BigDecimal paid = BigDecimal.ZERO, refund = BigDecimal.ZERO;
        int count = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONArray line = lines.getJSONArray(i);
            JSONObject sku = sku(line.get(0));
            // Line prices use the catalog price1 of the spec, not the shop's own price.
            BigDecimal unit = dec(sku.get("price1"));
            int amount = line.getInt(1), back = line.getInt(2);
            BigDecimal price = unit.multiply(BigDecimal.valueOf(amount)), backPrice = unit.multiply(BigDecimal.valueOf(back));
            goods.put(new JSONObject().put("goods_iid", sku.get("goods_iid")).put("goods_name", sku.get("goods_name"))
                    .put("goods_spec_name", sku.get("goods_spec_name")).put("goods_attr1_name", sku.get("goods_attr1_name"))
                    .put("image_url", sku.get("image_url")).put("valid_date_desc", sku.get("valid_date_desc"))
                    .put("goods_amount", amount).put("goods_price", money(price)).put("shop_price", money(price.multiply(SHOP_SHARE)))
                    .put("back_amount", back).put("back_price", money(backPrice)));
            paid = paid.add(price);
            refund = refund.add(backPrice);
            count += amount;
        }
        // shop_price is what the shop keeps after refunds. For example, 2 × 10.00 with 1 returned
        // gives goods_price "20.00" and shop_price "9.50".
        o.put("goods", goods).put("goods_amount", count).put("goods_price", money(paid))
                .put("shop_price", money(paid.subtract(refund).multiply(SHOP_SHARE)));
        if (s.has("finish")) {
            String at = issue + " " + s.getString("finish"), sid = s.getString("order_sid");
            o.put("finish_date", issue).put("finish_time", at);
            // The income bill books the share of the full paid price, 19.00 in the example above.
            // A separate negative refund bill, -9.50, follows when anything was returned.
            bills.add(new JSONObject().put("shop_iid", s.get("shop_iid")).put("list", 1).put("bill_sid", "B" + sid).put("order_sid", sid)
                    .put("finish_date", issue).put("finish_time", at).put("create_time", at).put("price", money(paid.multiply(SHOP_SHARE)))
                    .put("style_tag", "订单收入").put("state_tag", "已结算").put("remark", "订单 " + sid));
            if (refund.signum() > 0) {
                bills.add(new JSONObject().put("shop_iid", s.get("shop_iid")).put("list", 1).put("bill_sid", "R" + sid)
                        .put("finish_date", issue).put("finish_time", at).put("create_time", at).put("price", money(refund.multiply(SHOP_SHARE).negate()))
                        .put("style_tag", "售后退款").put("state_tag", "已结算").put("remark", "订单 " + sid + " 退款"));
            }
        }
        return o;
    }

    /** A refusal: its text becomes the reply's message. */
    private static class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private static Map<String, byte[]> readForm(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> form = new HashMap<>();
        if (type.startsWith("multipart/")) {
            // The body is read as ISO-8859-1 so that each byte maps to one char and back, which
            // keeps uploaded image bytes intact. The boundary is taken from the Content-Type
            // header, with or without quotes.
            String text = new String(body, ISO_8859_1), sep = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            // Each part lies between one separator and the next. The closing "--boundary--" has no
            // separator after it, so the loop ends there.
            for (int at = text.indexOf(sep), next; at >= 0 && (next = text.indexOf(sep, at + sep.length())) > 0; at = next) {
                String part = text.substring(at + sep.length(), next);
                int split = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part.substring(0, Math.max(split, 0)));
                if (split > 0 && name.find()) {
                    // The value runs from after the blank line that ends the part headers to just
                    // before the CRLF that precedes the next separator. Parts without headers or
                    // without a name are skipped.
                    form.put(name.group(1), part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1));
                }
            }
        } else {
            // Plain form bodies are split on "&" and URL-decoded as UTF-8. Pairs without a key
            // before "=" are skipped, and a later duplicate key replaces an earlier one.
            for (String pair : new String(body, UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8).getBytes(UTF_8));
                }
            }
        }
        return form;
    }
}
