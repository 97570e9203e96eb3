package com.zallenix.bluetoothmeter.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallenix.bluetoothmeter.config.AppConstant;
import com.zallenix.bluetoothmeter.jetsonblereader.BleMessageBase;
import com.zallenix.bluetoothmeter.jetsonblereader.JetsonBelRead;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.util.HexTools;
import com.zallenix.bluetoothmeter.util.Security;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the meter company's HTTP server: the *.aspx URLs of config/ServerConfig and
 * ServerConfig.BINDING, answered as the app's callers read them. It keeps its state (members,
 * meters, communities, trades) in memory, loaded from a seed JSON file (meter-server.json beside
 * this package's root). A body is DES-encoded (util/Security) under a session key that GET_KEY
 * gave to the device id in the query string (the card-reader calls: GET_READER_KEY's key)
 * and that stays good for its lifetime; an
 * answer is DES-encoded JSON under the same key, a plain {"message":...} refusal, "NULL" for a
 * fault, or, for an unknown or expired key, an empty answer with the StringCallback.KEY_EXPIRED
 * header. Card data (28 bytes, checksum of bytes 0..22 at 23): a time card is 0x61 with the time
 * as BCD yyMMddHHmmss at 8; a purchase is 0x62, the meter number as BCD at 1..7, the buy count at
 * 8 and the amount as BCD xxxx.xxxx at 9..12. A Bluetooth meter (type 12, 15) gets it scrambled
 * with HexTools.handleData inside a JetsonBelRead.card frame, a card-reader meter gets it as is.
 */
public class MeterServer {

    public static final String SEED = "stubs/test/meter-server.json";
    private static final String DES_KEY = "YOUR_DES_KEY";
    private static final String PASSWORD = "YOUR_PASSWORD";

    private static class Expired extends Exception {
    }

    private static class Refuse extends Exception {
        Refuse(String message) {
            super(message);
        }
    }

    private static class Session {
        String key;
        long until;
    }

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, List<Session>> keys = new HashMap<>();
    private final Map<String, List<Session>> readerKeys = new HashMap<>();
    private final Map<String, JsonObject> readerTrades = new HashMap<>();
    /** The file served at GET_VERSION_CODE's apk path: by default that path beside the seed file */
    public volatile File apk;
    /** Logs posted to UPLOAD_LOGCAT, "hid: info" */
    public final List<String> logs = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextClientID = 1;

    private MeterServer(File seed) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        apk = new File(seed.getAbsoluteFile().getParentFile(), str(data.getAsJsonObject("version"), "apk"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
    }

    public static MeterServer start() throws IOException {
        return start(SEED);
    }

    public static MeterServer start(String seedPath) throws IOException {
        MeterServer server = new MeterServer(new File(seedPath));
        server.http.start();
        System.out.println("MeterServer " + server.url());
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : SEED);
    }

    /** The base URL for ServerConfig.MAIN_URL, ending with "/" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Ends the lifetime of every key handed out so far */
    public synchronized void expireKeys() {
        keys.values().forEach(l -> l.forEach(s -> s.until = 0));
        readerKeys.values().forEach(l -> l.forEach(s -> s.until = 0));
    }

    /** The live state, e.g. state().getAsJsonArray("trades") */
    public JsonObject state() {
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        byte[] out;
        try {
            if (path.equals("/" + str(data.getAsJsonObject("version"), "apk"))) {
                File file = apk;
                if (file.isFile()) {
                    out = Files.readAllBytes(file.toPath());
                } else {
                    status = 404;
                    out = new byte[0];
                }
            } else {
                out = answer(path, query, body).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Expired e) {
            ex.getResponseHeaders().add(StringCallback.KEY_EXPIRED, "1");
            out = new byte[0];
        } catch (Refuse e) {
            out = obj("message", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            t.printStackTrace();
            out = "NULL".getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String answer(String path, String query, String body) throws Exception {
        String devId = query.split("&")[0];
        switch (path) {
            case "/SmartMeter/V2/GetKey.aspx":
                return newKey(keys, devId, body);
            case "/PortableRecharge/GetKey.aspx":
                return newKey(readerKeys, devId, body);
            case "/SmartMeter/Config/GetSysVersion.aspx":
                return obj("code", -1, "version", str(data, "sysVersion")).toString();
            case "/app/GetVersonCode.aspx":
                JsonObject v = data.getAsJsonObject("version").deepCopy();
                boolean latest = str(v, "versionName").equals(param(query, "appVersion"));
                v.addProperty("code", latest ? 1 : -1);
                v.addProperty("message", latest ? "当前已是最新版本" : "发现新版本");
                return v.toString();
            case "/qr.aspx":
                if (!PASSWORD.equals(param(query, "pwd"))) throw new Refuse("密码错误");
                logs.add(param(body, "hid") + ": " + param(body, "info"));
                return obj("code", -1, "message", "上传成功").toString();
            case "/GetSysQrCode.aspx":
                if (!data.getAsJsonObject("qrCodes").has(query)) throw new Refuse("无效的二维码");
                String content = Security.desEncode(str(data.getAsJsonObject("qrCodes"), query), DES_KEY);
                return Security.desEncode(obj("message", content).toString(), DES_KEY);
            case "/Binding.aspx":
                if (!data.getAsJsonArray("bindings").contains(new JsonPrimitive(query))) {
                    throw new Refuse("无效的绑定码");
                }
                return obj("apiUrl", url()).toString();
        }
        boolean reader = path.equals("/PortableRecharge/GetMemberInfo.aspx") || path.equals("/PortableRecharge/GetCardInfo2.aspx");
        List<Session> given = (reader ? readerKeys : keys).getOrDefault(devId, new ArrayList<>());
        Session s = null;
        String plain = null;
        for (int i = given.size() - 1; i >= 0 && s == null; i--) {
            try {
                plain = body.isEmpty() ? "" : Security.desDecode(body, given.get(i).key);
                // what another key decodes to is neither JSON nor a plain number or id
                if (plain.matches("(?s)\\{.*}|\\w*")) s = given.get(i);
            } catch (Exception e) {
                // not this key
            }
        }
        if (s == null || s.until < System.currentTimeMillis()) throw new Expired();
        JsonObject req = plain.startsWith("{") ? JsonParser.parseString(plain).getAsJsonObject() : new JsonObject();
        Object result = keyed(path, devId, plain, req);
        return result instanceof JsonObject ? Security.desEncode(result.toString(), s.key) : (String) result;
    }

    private Object keyed(String path, String devId, String plain, JsonObject req) throws Exception {
        switch (path) {
            case "/SmartMeter/V2/Member/Login.aspx":
                for (JsonElement e : data.getAsJsonArray("members")) {
                    JsonObject m = e.getAsJsonObject();
                    if (str(m, "account").equals(str(req, "account")) && str(m, "name").equals(str(req, "name"))) {
                        return memberInfo(m);
                    }
                }
                throw new Refuse("用户号或姓名不正确");
            case "/SmartMeter/V2/Member/GetMemberInfo.aspx":
                return memberInfo(member(str(req, "loginID")));
            case "/SmartMeter/V2/Meter/GetMeterList.aspx":
                String loginID = member(plain.startsWith("{") ? str(req, "loginID") : plain).get("loginID").getAsString();
                JsonArray meters = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("meters")) {
                    if (loginID.equals(str(e.getAsJsonObject(), "owner"))) meters.add(e);
                }
                return obj("code", -1, "message", "查询成功", "meters", meters);
            case "/SmartMeter/V2/Meter/GetMeterInfo.aspx":
                return obj("code", -1, "message", "查询成功", "meter", meter(str(req, "hardwareID")));
            case "/Bluetooth/GetMeterInfo.aspx": {
                JsonObject meter = meter(plain);
                JsonObject m = member(owner(meter));
                return obj("code", -1, "name", str(m, "name"), "address", str(meter, "address"), "mobile", str(m, "mobile"));
            }
            case "/SmartMeter/V2/Meter/GetWarnings.aspx":
                return obj("code", -1, "warnings", warnings(meter(str(req, "hardwareID"))));
            case "/SmartMeter/Config/GetClockCard.aspx": {
                JsonObject meter = meter(plain);
                if (!bluetooth(meter)) throw new Refuse("该表不是蓝牙表");
                byte[] card = new byte[28];
                card[0] = 0x61;
                System.arraycopy(HexTools.hexStr2Bytes(new SimpleDateFormat("yyMMddHHmmss").format(new Date())), 0, card, 8, 6);
                return obj("code", -1, "cardInfo", frame(meter, card));
            }
            case "/SmartMeter/V2/Sale/BrushResult.aspx":
                return uploadHex(req);
            case "/SmartMeter/V2/Meter/BroadcastResult.aspx": {
                JsonObject meter = meter(str(req, "hardwareID"));
                meter.add("signal", req.get("signal"));
                meter.addProperty("broadcast", str(req, "hex"));
                meter.addProperty("date", now());
                return obj("code", -1, "message", "上传成功");
            }
            case "/SmartMeter/V2/Meter/GetCardInfo.aspx":
            case "/Bluetooth/GetRechargeCardInfo.aspx":
            case "/PortableRecharge/GetCardInfo2.aspx": {
                String id = req.has("meterHardwareID") ? str(req, "meterHardwareID") : str(req, "hardwareID");
                JsonObject t = pending(meter(id));
                if (t == null) return obj("code", -42010, "message", "没有需要写入的购买数据").toString();
                if (path.startsWith("/PortableRecharge/")) readerTrades.put(devId, t);
                return obj("code", -1, "message", "查询成功", "hardwareID", id, "coding", str(t, "coding"), "cardInfo", str(t, "cardInfo"));
            }
            case "/PortableRecharge/GetMemberInfo.aspx":
                return readerCard(devId, plain);
            case "/PortableRecharge/SetCardStatus.aspx": {
                JsonObject t = readerTrades.remove(devId);
                if (t == null) return obj("code", 1, "message", "没有待写入的卡");
                t.addProperty("written", true);
                return obj("code", -1, "message", "写卡成功");
            }
            case "/SmartMeter/V2/Member/GetPropertyFeeInfo.aspx":
                return obj("code", -1, "message", "查询成功", "PropertyFeeInfos", fees(meter(str(req, "hardwareID"))));
            case "/SmartMeter/V2/Sale/Sales.aspx":
                return order(req, false);
            case "/Bluetooth/Sales.aspx":
                return order(req, true);
            case "/SmartMeter/V2/Sale/GetSalesResult.aspx": {
                JsonObject t = find("trades", "coding", str(req, "out_trade_no"));
                if (t == null) throw new Refuse("订单不存在");
                if (!bool(t, "paid")) throw new Refuse("订单尚未支付");
                return obj("code", -1, "message", "支付成功", "out_trade_no", str(t, "coding"), "cardInfo", str(t, "cardInfo"));
            }
            case "/SmartMeter/V2/Member/GetTradeHistory.aspx":
                return history(req);
            case "/SmartMeter/V3/Area/GetCommunity.aspx":
            case "/Bluetooth/AreaCommunity.aspx":
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("communities")) {
                    JsonObject c = e.getAsJsonObject();
                    if ((!req.has("meterType") || num(c, "meterType") == num(req, "meterType"))
                            && (num(req, "area") <= 0 || num(c, "area") == num(req, "area"))) {
                        list.add(obj("communityID", c.get("communityID"), "name", str(c, "name"), "area", c.get("area")));
                    }
                }
                return obj("code", -1, "message", "查询成功", "communitys", list);
            case "/SmartMeter/V3/Member/MemberInfoModify.aspx":
                return openAccount(req);
            case "/SmartMeter/V2/Config/GetConfig.aspx": {
                JsonObject c = find("communities", "communityID", str(meter(str(req, "hardwareID")), "community"));
                return obj("code", -1, "message", "查询成功", "payment", c == null ? 0 : c.get("payment").getAsInt());
            }
        }
        throw new Refuse("接口不存在");
    }

    private String newKey(Map<String, List<Session>> map, String devId, String body) throws Exception {
        try {
            Security.desDecode(body, AppConstant.SECRET_KEY);
        } catch (Exception e) {
            throw new Refuse("密钥请求无效");
        }
        Session s = new Session();
        s.key = Long.toHexString(random.nextLong());
        long lifetime = data.get("keyLifetime").getAsLong();
        s.until = System.currentTimeMillis() + lifetime * 1000;
        map.computeIfAbsent(devId, d -> new ArrayList<>()).add(s);
        return Security.desEncode(obj("code", -1, "key", s.key, "clientID", nextClientID++, "time", lifetime).toString(), AppConstant.SECRET_KEY);
    }

    private JsonObject memberInfo(JsonObject member) {
        JsonObject o = member.deepCopy();
        o.addProperty("code", -1);
        o.addProperty("message", "成功");
        return o;
    }

    private JsonObject member(String loginID) throws Refuse {
        JsonObject m = find("members", "loginID", loginID);
        if (m == null) throw new Refuse("用户不存在");
        return m;
    }

    private JsonObject meter(String hardwareID) throws Refuse {
        JsonObject m = find("meters", "hardwareID", hardwareID);
        if (m == null) throw new Refuse("表具不存在");
        return m;
    }

    private static String owner(JsonObject meter) throws Refuse {
        if (str(meter, "owner").isEmpty()) throw new Refuse("该表尚未开户");
        return str(meter, "owner");
    }

    private static boolean bluetooth(JsonObject meter) {
        int type = meter.get("type").getAsInt();
        return type == AppConstant.BLUETOOTH_METER || type == AppConstant.NB_BLUETOOTH_METER;
    }

    private static JsonArray warnings(JsonObject meter) {
        JsonArray list = new JsonArray();
        if (num(meter, "battery") <= 1) list.add(obj("category", "电池", "errMsg", "电池电量低"));
        if ("阀异常".equals(str(meter, "valve"))) list.add(obj("category", "阀门", "errMsg", "阀门异常"));
        if (num(meter, "value2") <= num(meter, "shutOffValue")) list.add(obj("category", "余额", "errMsg", "剩余金额不足"));
        if (!bool(meter, "clockFlag")) list.add(obj("category", "时钟", "errMsg", "时间未设置"));
        return list;
    }

    /** The card as the meter takes it: checksum at 23, then a card frame or, for a reader card, as is */
    private static String frame(JsonObject meter, byte[] card) {
        int sum = 0;
        for (int i = 0; i <= 22; i++) sum += card[i];
        card[23] = (byte) sum;
        if (!bluetooth(meter)) return HexTools.getHexString(card);
        HexTools.handleData(card);
        return HexTools.getHexString(JetsonBelRead.card(card, HexTools.hexStr2Bytes(str(meter, "hardwareID"))));
    }

    /** The oldest paid purchase whose card has not reached the meter */
    private JsonObject pending(JsonObject meter) {
        for (JsonElement e : data.getAsJsonArray("trades")) {
            JsonObject t = e.getAsJsonObject();
            if (str(t, "hardwareID").equals(str(meter, "hardwareID")) && bool(t, "paid")
                    && !str(t, "cardInfo").isEmpty() && !bool(t, "written")) {
                return t;
            }
        }
        return null;
    }

    /** A meter's reply frame (DeviceFragment's layout) updates its readings; a card it took is written */
    private JsonObject uploadHex(JsonObject req) throws Exception {
        JsonObject meter = find("meters", "hardwareID", str(req, "hardwareID"));
        if (meter == null) return obj("code", 1, "message", "表具不存在");
        BleMessageBase reply = new BleMessageBase(HexTools.hexStr2Bytes(str(req, "hex")), false);
        byte[] d = reply.getData();
        // an NB meter (type 15) counts in thousandths with its own sampling table, as DeviceFragment reads it
        boolean nb = meter.get("type").getAsInt() == AppConstant.NB_BLUETOOTH_METER;
        int index = (d.length > 30 ? d[30] & 0b00111000 : 0) >> 3;
        if (!reply.isSuccess() || d.length < 94 || !HexTools.getHexString(reply.getMeter()).equals(str(meter, "hardwareID"))
                || nb && index >= AppConstant.NB_BLE_SAMPLINGS.length) {
            return obj("code", 1, "message", "表具数据无效");
        }
        double sampling = nb ? AppConstant.NB_BLE_SAMPLINGS[index] : AppConstant.SAMPLINGS[index];
        double money = Double.parseDouble(HexTools.getHexString(new byte[]{d[4], d[5], d[6], d[7]})) / 10000;
        int used = Integer.parseInt(HexTools.getHexString(new byte[]{d[18], d[19], d[20]}), 16);
        double total = nb ? used / 1000.0 * (sampling == 0.001 ? 100 : sampling == 0.01 ? 10 : 1)
                : used * (sampling == 0.01 || sampling == 0.1 ? 0.1 : 1);
        meter.addProperty("value2", (d[25] & 0b00010000) != 0 ? -money : money);
        meter.addProperty("value", Math.round(total * 1000) / 1000.0);
        meter.addProperty("coefficient", sampling);
        meter.addProperty("valve", (d[29] & 0b10) != 0 ? "阀异常" : (d[29] & 1) == 0 ? "阀关" : "阀开");
        meter.addProperty("valveStatus", (d[29] & 0b00100000) != 0);
        meter.addProperty("clockFlag", (d[29] & 0b00010000) == 0);
        meter.addProperty("battery", d[30] & 0b111);
        meter.addProperty("meterStatus", (d[29] & 0xFF) >> 6);
        meter.addProperty("date", now());
        if (req.has("signal")) meter.add("signal", req.get("signal"));
        int count = d[3] & 0xFF;
        for (JsonElement e : data.getAsJsonArray("trades")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("buyCount") && str(t, "hardwareID").equals(str(meter, "hardwareID")) && num(t, "buyCount") <= count) {
                t.addProperty("written", true);
            }
        }
        JsonObject t = pending(meter);
        if (t != null) return obj("code", 1, "message", "请写入购买数据", "coding", str(t, "coding"), "cardInfo", str(t, "cardInfo"));
        return obj("code", -1, "message", "上传成功", "meter", meter);
    }

    private JsonObject readerCard(String devId, String hex) throws Refuse {
        if (hex.length() != 56) throw new Refuse("卡数据无效");
        JsonObject meter = find("meters", "hardwareID", hex.substring(2, 16));
        if (meter == null) throw new Refuse("该卡未登记");
        JsonObject m = member(owner(meter));
        JsonArray history = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("trades")) {
            JsonObject t = e.getAsJsonObject();
            if (str(t, "hardwareID").equals(hex.substring(2, 16)) && bool(t, "paid")) {
                history.add(obj("buyMoney", t.get("buyMoney"), "buyTime", str(t, "logDate"), "buyCount", num(t, "buyCount"), "wp", meter.get("wp")));
            }
        }
        JsonObject info = obj("account", str(m, "account"), "name", str(m, "name"), "address", str(meter, "address"),
                "hotPhone", str(m, "mobile"), "cardType", meter.get("type"), "balance", meter.get("value2"),
                "useValue", (int) num(meter, "value"), "waterPrice", meter.get("wpList"), "buyHistory", history);
        JsonObject t = pending(meter);
        if (t != null) readerTrades.put(devId, t);
        return obj("code", -1, "message", "读卡成功", "memberinfo", info, "cardInfo", t == null ? "" : str(t, "cardInfo"));
    }

    private static JsonArray fees(JsonObject meter) {
        JsonArray fees = new JsonArray();
        for (JsonElement e : meter.getAsJsonArray("fees")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            f.addProperty("amount", Math.round(num(f, "price") * num(f, "area") * num(f, "period") * 100) / 100.0);
            fees.add(f);
        }
        return fees;
    }

    /** An order: a balance payment is paid at once, an Alipay or WeChat one stays unpaid (no payment service here) */
    private JsonObject order(JsonObject req, boolean sales) throws Exception {
        JsonObject meter = meter(str(req, "hardwareID"));
        if (num(meter, "meterStatus") != 0) throw new Refuse("该表不是开户状态，无法充值");
        int payType = (int) num(req, "payType");
        if (payType < 2 || payType > 4) throw new Refuse("不支持的支付方式");
        double pay = num(req, "payAmount");
        double buy = sales ? num(req, "buyAmount") : num(req, "buyMoney");
        double use = sales ? (req.has("loginID") ? buy - pay : 0) : num(req, "useBalance");
        JsonObject member = payType == 2 || use > 0 ? member(str(req, "loginID")) : null;
        if (payType == 2 && num(member, "balance") < use + pay) throw new Refuse("账户余额不足");
        String coding = "T" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + data.getAsJsonArray("trades").size();
        JsonObject t = obj("coding", coding, "hardwareID", str(meter, "hardwareID"), "loginID", str(req, "loginID"),
                "logDate", now(), "payType", payType, "payAmount", pay, "useBalance", use, "buyMoney", buy > 0 ? buy : use + pay,
                "buyValue", num(req, "buyValue"), "platform", req.has("platform") ? str(req, "platform") : "3", "paid", false, "written", false);
        data.getAsJsonArray("trades").add(t);
        String payInfo;
        if (payType == 2) {
            member.addProperty("balance", Math.round((num(member, "balance") - use - pay) * 100) / 100.0);
            settle(meter, t);
            payInfo = "";
        } else if (payType == 3) {
            payInfo = "app_id=" + str(data, "alipayAppId") + "&method=alipay.trade.app.pay&out_trade_no=" + coding + "&total_amount=" + pay;
            payInfo += "&sign=" + Security.md5(payInfo);
        } else {
            JsonObject wx = obj("appid", str(data, "wxAppId"), "partnerId", str(data, "wxPartnerId"), "prepayId", "wx" + coding,
                    "packageValue", "Sign=WXPay", "nonceStr", Long.toHexString(random.nextLong()),
                    "timeStamp", String.valueOf(System.currentTimeMillis() / 1000), "out_trade_no", coding);
            wx.addProperty("sign", Security.md5(wx.toString()));
            payInfo = wx.toString();
        }
        if (sales) {
            return obj("code", -1, "message", payType == 2 ? "购买成功" : payInfo, "coding", coding, "cardInfo", str(t, "cardInfo"));
        }
        return obj("code", -1, "message", "下单成功", "out_trade_no", coding, "payInfo", payInfo);
    }

    /** A paid purchase: a card meter gets a card to write, a remote (NB, LoRa) meter is credited at once */
    private void settle(JsonObject meter, JsonObject t) {
        t.addProperty("paid", true);
        int type = meter.get("type").getAsInt();
        if (type == AppConstant.NB_METER || type == AppConstant.LORA_METER || type == AppConstant.RANGE_METER) {
            meter.addProperty("value2", Math.round((num(meter, "value2") + num(t, "buyMoney")) * 100) / 100.0);
            t.addProperty("written", true);
            return;
        }
        int count = (int) num(meter, "buyCount") + 1;
        meter.addProperty("buyCount", count);
        t.addProperty("buyCount", count);
        byte[] card = new byte[28];
        card[0] = 0x62;
        System.arraycopy(HexTools.hexStr2Bytes(str(meter, "hardwareID")), 0, card, 1, 7);
        card[8] = (byte) count;
        System.arraycopy(HexTools.hexStr2Bytes(String.format("%08d", Math.round(num(t, "buyMoney") * 10000))), 0, card, 9, 4);
        t.addProperty("cardInfo", frame(meter, card));
    }

    private JsonObject history(JsonObject req) throws Refuse {
        String id = str(meter(str(req, "hardwareID")), "hardwareID");
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("trades")) {
            if (id.equals(str(e.getAsJsonObject(), "hardwareID"))) all.add(0, e.getAsJsonObject());
        }
        int size = Math.max(1, (int) num(req, "pageSize"));
        int from = (Math.max(1, (int) num(req, "pageNo")) - 1) * size;
        if (from >= all.size()) throw new Refuse(from == 0 ? "暂无购买记录" : "没有更多记录了");
        JsonArray trades = new JsonArray();
        String[] payTypes = {"", "", "余额支付", "支付宝", "微信支付"};
        for (JsonObject t : all.subList(from, Math.min(all.size(), from + size))) {
            trades.add(obj("coding", str(t, "coding"), "logDate", str(t, "logDate"),
                    "status", bool(t, "paid") ? "已支付" : "未支付", "payType", payTypes[(int) num(t, "payType")],
                    "payAmount", String.format("%.2f元", num(t, "payAmount")), "useBalance", String.format("%.2f元", num(t, "useBalance")),
                    "platform", "3".equals(str(t, "platform")) ? "手机APP" : str(t, "platform")));
        }
        return obj("code", -1, "message", "查询成功", "trades", trades);
    }

    private JsonObject openAccount(JsonObject req) throws Refuse {
        JsonObject meter = meter(str(req, "hardwareID"));
        if (!str(meter, "owner").isEmpty()) throw new Refuse("该表已开户");
        if (find("communities", "communityID", str(req, "community")) == null) throw new Refuse("小区不存在");
        if (str(req, "name").isEmpty() || str(req, "mobile").isEmpty()) throw new Refuse("姓名和手机号不能为空");
        JsonArray members = data.getAsJsonArray("members");
        String loginID = String.format("M%04d", members.size() + 1);
        String account = String.valueOf(100001 + members.size());
        members.add(obj("loginID", loginID, "account", account, "name", str(req, "name"), "address", str(req, "address"),
                "mobile", str(req, "mobile"), "balance", 0.0));
        meter.addProperty("owner", loginID);
        meter.addProperty("address", str(req, "address"));
        meter.add("community", req.get("community"));
        meter.addProperty("meterStatus", 0);
        meter.addProperty("openDate", new SimpleDateFormat("yyMMdd").format(new Date()));
        return obj("code", -1, "message", "开户成功，用户号：" + account, "loginID", loginID, "account", account);
    }

    private JsonObject find(String array, String field, String value) {
        for (JsonElement e : data.getAsJsonArray(array)) {
            if (str(e.getAsJsonObject(), field).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) o.add((String) pairs[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) pairs[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) pairs[i], (Boolean) v);
            else o.addProperty((String) pairs[i], (String) v);
        }
        return o;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static boolean bool(JsonObject o, String field) {
        return o.has(field) && o.get(field).getAsBoolean();
    }

    private static double num(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() && !str(o, field).isEmpty() ? o.get(field).getAsDouble() : 0;
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
