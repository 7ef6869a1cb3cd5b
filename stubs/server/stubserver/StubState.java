// Stand-in part: the state and the business rules of the merchant back-end stand-in (see StubServer).
// Everything a reply says is computed from what is held here: merchants and logins (from the data file),
// sessions and signing keys, payments, refunds, coupons, member cards, bills, shifts, messages, invoices,
// mall orders and after-sales, the app list, uploaded logs. Callers hold StubServer.LOCK.
package stubserver;

import static stubserver.Json.obj;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StubState {
    /** Pay states as the app shows and compares them (its pay_money_success / pay_money_refund_part /
     *  pay_money_complete texts). */
    public static final String ST_PENDING = "待支付", ST_SUCCESS = "支付成功", ST_REFUND_PART = "部分退款",
            ST_REFUNDED = "已全额退款", ST_FAILED = "支付失败";
    static final int PAGE_SIZE = 10;

    /** A refusal: the reply is HTTP 200 with isResultTrue false and this text. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public Fail(String msg) {
            super(msg);
        }
    }

    public static final class Merchant {
        public String id, name;
        public List<Object> payTypes, invoiceSubjects;
        public final List<Account> accounts = new ArrayList<Account>();
        public boolean autoAccept, openAutoCancel = true;
        public int autoCancelMinute;
    }

    public static final class Account {
        public String uid, password, refundPassword, name, terminalNo;
        public int role;
        public Merchant merchant;
        public boolean logSwitch;
        public Shift shift;
        public final List<Shift> closedShifts = new ArrayList<Shift>();
    }

    public static final class Session {
        public Account account;
        public String token;
        public PublicKey publicKey;
    }

    public static final class Payment {
        public String outTradeNo, payid, codeUrl, type, channel, state = ST_PENDING, nickname = "", payorderid,
                couponCode, attach = "", tradeno = "", goods, vipcardid, failReason;
        public BigDecimal orderMoney, money, merfav = BigDecimal.ZERO.setScale(2), alifav = BigDecimal.ZERO.setScale(2),
                feeMoney = BigDecimal.ZERO.setScale(2), remoney = BigDecimal.ZERO.setScale(2);
        public Account cashier;
        public long time;
        public int seq;
        public PayCode code;
        public Coupon coupon;
        public List<String> leftOut = new ArrayList<String>(); // fields its record leaves out (set by tests)
    }

    public static final class Refund {
        public Payment payment;
        public BigDecimal amount;
        public long time;
        public Account by;
    }

    public static final class PayCode {
        public String code, type, nickname;
        public BigDecimal balance;
        public boolean confirm;
    }

    public static final class Coupon {
        public String id, code, title, merchantId;
        public BigDecimal discount, minMoney, sell;
        public boolean used;
    }

    public static final class Card {
        public String cardId, name, tel, vipLevel, merchantId;
        public long credit;
        public boolean bound;
    }

    public static final class WriteOff {
        public String payid, code, sell, title, merchantId, merchantName;
        public long time;
    }

    public static final class Bill {
        public Account account;
        public String type, remark, vipcardid;
        public BigDecimal money;
        public long time;
    }

    public static final class Message {
        public String id, title, content, type, merchantId;
        public long time;
        public boolean isnew = true;
    }

    public static final class Shift {
        public int num;
        public long begin, end;
        public Map<String, Object> totals;
    }

    public static final class MallOrder {
        public String id, payid, status, remark = "", name = "", tel = "", address = "", exchangeCode = "",
                subcashierId = "", subcashierName = "", merchantId;
        public long createTime;
        public int paytype, reprints;
        public boolean selfMention, prePurchase;
        public List<Map<String, Object>> goods = new ArrayList<Map<String, Object>>();
        public BigDecimal actual, original, shippingFee, remoney = BigDecimal.ZERO.setScale(2);
        public AfterSale afterSale;
        public String beforeRequest;
    }

    public static final class AfterSale {
        public String id, type, status = "APPLY", userRemarks = "", merchantRemarks = "", refundGoods = "";
        public BigDecimal amt;
        public long time;
        public int batch;
        public boolean receiveGoods;
    }

    public static final class Invoice {
        public String id, merchantId, state = "-1", customerName, customerCode, custType, message = "", items = "";
        public BigDecimal total;
        public long date;
    }

    public static final class App {
        public String packageName, appName, versionName, remark;
        public int versionCode, downloads;
    }

    // ---- the state ----
    public final List<Merchant> merchants = new ArrayList<Merchant>();
    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    public final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    public final Map<String, Account> adminCookies = new LinkedHashMap<String, Account>();
    public final List<Payment> payments = new ArrayList<Payment>();
    public final List<Refund> refunds = new ArrayList<Refund>();
    public final Map<String, PayCode> payCodes = new LinkedHashMap<String, PayCode>();
    public final List<Coupon> coupons = new ArrayList<Coupon>();
    public final List<Card> cards = new ArrayList<Card>();
    public final List<WriteOff> writeOffs = new ArrayList<WriteOff>();
    public final List<Bill> bills = new ArrayList<Bill>();
    public final List<Message> messages = new ArrayList<Message>();
    public final List<MallOrder> mallOrders = new ArrayList<MallOrder>();
    public final List<Invoice> invoices = new ArrayList<Invoice>();
    public final List<App> apps = new ArrayList<App>();
    public final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> logUploads = new ArrayList<Map<String, Object>>();
    public final Map<String, Map<String, Object>> heartbeats = new LinkedHashMap<String, Map<String, Object>>();
    private int seq;

    @SuppressWarnings("unchecked")
    public StubState(String dataJson) {
        Map<String, Object> root = (Map<String, Object>) Json.parse(dataJson);
        long now = System.currentTimeMillis();
        for (Object mo : (List<Object>) root.get("merchants")) {
            Map<String, Object> mm = (Map<String, Object>) mo;
            Merchant m = new Merchant();
            m.id = (String) mm.get("id");
            m.name = (String) mm.get("name");
            m.payTypes = (List<Object>) mm.get("payTypes");
            m.invoiceSubjects = (List<Object>) mm.get("invoiceSubjects");
            for (Object ao : (List<Object>) mm.get("accounts")) {
                Map<String, Object> am = (Map<String, Object>) ao;
                Account a = new Account();
                a.uid = (String) am.get("uid");
                a.password = (String) am.get("password");
                a.refundPassword = (String) am.get("refundPassword");
                a.name = (String) am.get("name");
                a.terminalNo = (String) am.get("terminalNo");
                a.role = ((BigDecimal) am.get("role")).intValue();
                a.merchant = m;
                a.shift = new Shift();
                a.shift.num = 1;
                a.shift.begin = now;
                m.accounts.add(a);
                accounts.put(a.uid, a);
            }
            merchants.add(m);
        }
        for (Object ao : (List<Object>) root.get("apps")) {
            Map<String, Object> am = (Map<String, Object>) ao;
            App a = new App();
            a.packageName = (String) am.get("packageName");
            a.appName = (String) am.get("appName");
            a.versionName = (String) am.get("versionName");
            a.remark = (String) am.get("remark");
            a.versionCode = ((BigDecimal) am.get("versionCode")).intValue();
            apps.add(a);
        }
    }

    // ---- helpers ----
    static Map<String, Object> ok(String msg, Object... kv) {
        Map<String, Object> r = obj("isResultTrue", true, "resultMsg", msg);
        r.putAll(obj(kv));
        return r;
    }

    static BigDecimal money(String s) {
        try {
            return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            throw new Fail("金额格式错误");
        }
    }

    static String moneyText(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    static String text(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    static int intOf(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    /** Page number sent by the app's paging DTOs (first page 1). */
    static int pageOf(Map<String, ?> p) {
        for (String k : new String[] {"page", "pageNo", "pageIndex", "pageindex", "pagenum", "pageNum", "currentPage"}) {
            Object v = p.get(k);
            if (v != null && intOf(v.toString(), 0) > 0) return intOf(v.toString(), 1);
        }
        return 1;
    }

    static int pageCount(int n) {
        return (n + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    static <T> List<T> page(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    private String nextId(String prefix) {
        seq++;
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", seq);
    }

    String typeName(Merchant mer, String type) {
        if (mer != null) {
            for (Object o : mer.payTypes) {
                @SuppressWarnings("unchecked")
                Map<String, Object> t = (Map<String, Object>) o;
                if (type.equals(t.get("paytype"))) return (String) t.get("typename");
            }
        }
        String[][] names = {{"wxpay", "微信支付"}, {"alipay", "支付宝"}, {"tenpay", "QQ钱包"}, {"yipay", "翼支付"},
            {"cupwallet", "云闪付"}, {"coupon", "优惠券"}, {"bankcard", "刷卡支付"}, {"all", "聚合支付"}};
        for (String[] n : names) if (n[0].equals(type)) return n[1];
        return type;
    }

    boolean supports(Merchant mer, String type) {
        for (Object o : mer.payTypes) {
            @SuppressWarnings("unchecked")
            Map<String, Object> t = (Map<String, Object>) o;
            if (type.equals(t.get("paytype")) && Boolean.TRUE.equals(t.get("isSupportCode"))) return true;
        }
        return false;
    }

    /** Merchant named by a control route: merchant id or account uid; else the first one (a mall one if asked). */
    public Merchant merchantOf(Map<String, String> p, boolean mall) {
        String k = text(p, "merchant");
        for (Merchant mer : merchants) if (mer.id.equals(k)) return mer;
        if (accounts.containsKey(k)) return accounts.get(k).merchant;
        if (k.length() > 0) throw new Fail("商户不存在: " + k);
        for (Merchant mer : merchants) {
            if (!mall) return mer;
            for (Account a : mer.accounts) if (a.role == 3 || a.role == 31) return mer;
        }
        throw new Fail("没有商户");
    }

    Merchant merchantById(String id) {
        for (Merchant mer : merchants) if (mer.id.equals(id)) return mer;
        return null;
    }

    // ---- logins ----
    /** port/pay/login with decrypted uid and password. */
    public Map<String, Object> login(String uid, String pwd, String privateKey, PublicKey pub, String host) {
        Account a = accounts.get(uid);
        if (a == null || !a.password.equals(pwd)) throw new Fail("用户名或密码错误");
        Session s = new Session();
        s.account = a;
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.publicKey = pub;
        sessions.put(uid, s);
        Map<String, Object> data = obj("token", s.token, "merchantname", a.merchant.name, "payTypeList", a.merchant.payTypes,
                "logo", "http://" + host + "/files/logo/" + a.merchant.id + ".png", "role", a.role, "name", a.name);
        return ok("登录成功", "data", data, "terminalNo", a.terminalNo, "privateKey", privateKey);
    }

    public Map<String, Object> adminLogin(String uid, String pwd) {
        Account a = accounts.get(uid);
        if (a == null || !a.password.equals(pwd)) throw new Fail("用户名或密码错误");
        String cookie = UUID.randomUUID().toString();
        adminCookies.put(cookie, a);
        return ok("登录成功", "data", obj("userCookieMsg", cookie, "merchantname", a.merchant.name));
    }

    public Map<String, Object> autoStatus(Account a) {
        return ok("查询成功", "data", obj("automaticOrderStatus", a.merchant.autoAccept, "openAutoCancel", a.merchant.openAutoCancel,
                "autoCancelMinute", a.merchant.autoCancelMinute));
    }

    // ---- cashier QR payment, bills, logs ----
    public Map<String, Object> qrOrder(Account a, Map<String, String> p, String host) {
        BigDecimal amount = money(text(p, "money"));
        if (amount.signum() <= 0) throw new Fail("收款金额必须大于0");
        String type = text(p, "type");
        if (!"all".equals(type) && !supports(a.merchant, type)) throw new Fail("商户未开通" + typeName(a.merchant, type) + "收款");
        Payment pay = newPayment(a, type, "qr", amount);
        pay.payorderid = text(p, "payorderid");
        pay.codeUrl = "http://" + host + "/stub/qr/" + pay.outTradeNo;
        return ok(pay.outTradeNo, "code_url", pay.codeUrl, "payId", pay.payid);
    }

    Payment newPayment(Account a, String type, String channel, BigDecimal amount) {
        Payment pay = new Payment();
        pay.outTradeNo = nextId(a.terminalNo);
        pay.payid = nextId("");
        pay.seq = seq;
        pay.codeUrl = pay.payid;
        pay.type = type;
        pay.channel = channel;
        pay.orderMoney = amount;
        pay.money = amount;
        pay.cashier = a;
        pay.time = System.currentTimeMillis();
        payments.add(pay);
        return pay;
    }

    Payment payment(Merchant mer, String id) {
        for (Payment pay : payments) {
            if ((mer == null || pay.cashier.merchant == mer)
                    && (id.equals(pay.outTradeNo) || id.equals(pay.payid) || id.equals(pay.codeUrl))) return pay;
        }
        return null;
    }

    public Map<String, Object> verify(Account a, Map<String, String> p) {
        Payment pay = payment(a.merchant, text(p, "out_trade_no"));
        if (pay == null) return obj("isResultTrue", false, "isend", true, "resultMsg", "订单不存在");
        if (ST_PENDING.equals(pay.state)) return obj("isResultTrue", false, "isend", false, "resultMsg", "等待用户付款");
        if (ST_FAILED.equals(pay.state)) return obj("isResultTrue", false, "isend", true, "resultMsg", pay.failReason);
        return ok(typeName(a.merchant, pay.type) + "|" + pay.payid + "|" + pay.codeUrl, "isend", true, "merfav", pay.merfav,
                "feeMoney", pay.feeMoney, "alifav", pay.alifav, "money", moneyText(pay.money), "payType", typeName(a.merchant, pay.type),
                "orderId", pay.outTradeNo);
    }

    /** The customer pays a pending order (QR order, or a scan payment waiting for the customer). */
    public Map<String, Object> customerPay(Map<String, String> p) {
        Payment pay = payment(null, text(p, "order"));
        if (pay == null) throw new Fail("订单不存在");
        if (!ST_PENDING.equals(pay.state)) throw new Fail("订单状态为" + pay.state);
        String type = text(p, "type");
        if ("all".equals(pay.type)) pay.type = type.length() > 0 ? type : "wxpay";
        else if (type.length() > 0 && !type.equals(pay.type)) throw new Fail("请使用" + typeName(pay.cashier.merchant, pay.type) + "扫码");
        if (text(p, "nickname").length() > 0) pay.nickname = text(p, "nickname");
        if (pay.code != null) settleFromCode(pay);
        else markPaid(pay);
        return ok(pay.state, "payment", paymentJson(pay));
    }

    public Map<String, Object> customerFail(Map<String, String> p) {
        Payment pay = payment(null, text(p, "order"));
        if (pay == null || !ST_PENDING.equals(pay.state)) throw new Fail("订单不存在或已结束");
        pay.state = ST_FAILED;
        pay.failReason = text(p, "reason").length() > 0 ? text(p, "reason") : "用户取消支付";
        return ok(pay.state, "payment", paymentJson(pay));
    }

    void markPaid(Payment pay) {
        pay.state = ST_SUCCESS;
        pay.tradeno = "T" + pay.payid;
        if (pay.coupon != null) {
            pay.coupon.used = true;
            WriteOff w = new WriteOff();
            w.payid = pay.payid;
            w.code = pay.coupon.code;
            w.sell = moneyText(pay.coupon.sell);
            w.title = pay.coupon.title;
            w.merchantId = pay.cashier.merchant.id;
            w.merchantName = pay.cashier.merchant.name;
            w.time = System.currentTimeMillis();
            writeOffs.add(w);
        }
        Card c = card(pay.cashier.merchant, pay.vipcardid);
        if (c != null) c.credit += pay.money.longValue();
    }

    void settleFromCode(Payment pay) {
        if (pay.code.balance.compareTo(pay.money) < 0) {
            pay.state = ST_FAILED;
            pay.failReason = "余额不足";
            return;
        }
        pay.code.balance = pay.code.balance.subtract(pay.money);
        markPaid(pay);
    }

    public Map<String, Object> saveBill(Account a, Map<String, String> p) {
        BigDecimal amount = money(text(p, "paymoney"));
        if (amount.signum() <= 0) throw new Fail("记账金额必须大于0");
        String vip = text(p, "vipcardid");
        Card c = null;
        if (vip.length() > 0 && (c = card(a.merchant, vip)) == null) throw new Fail("会员卡不存在");
        Bill b = new Bill();
        b.account = a;
        b.type = "0".equals(text(p, "type")) ? "0" : "1";
        b.money = amount;
        b.remark = text(p, "remark");
        b.vipcardid = vip;
        b.time = System.currentTimeMillis();
        bills.add(b);
        if (c != null) c.credit += amount.longValue();
        return ok("记账成功");
    }

    public Map<String, Object> billList(Account a, Map<String, String> p) {
        List<Bill> mine = new ArrayList<Bill>();
        for (Bill b : bills) if (b.account.merchant == a.merchant) mine.add(0, b);
        int pg = pageOf(p);
        List<Object> out = new ArrayList<Object>();
        for (Bill b : page(mine, pg)) {
            out.add(obj("remark", b.remark, "paymoney", moneyText(b.money), "type", Integer.parseInt(b.type), "paytime", time(b.time),
                    "vipcardid", b.vipcardid, "page", pg, "pagecount", pageCount(mine.size())));
        }
        return ok(Json.write(out));
    }

    public Map<String, Object> checkLog(Account a) {
        return ok(a.logSwitch ? "1" : "0");
    }

    public void logUpload(Account a, Map<String, String> files) {
        logUploads.add(obj("uid", a.uid, "terminalNo", a.terminalNo, "time", time(System.currentTimeMillis()), "files", files));
        a.logSwitch = false;
    }

    public Map<String, Object> heartbeat(Account a, Map<String, String> p, String terminalHeader) {
        Map<String, Object> h = new LinkedHashMap<String, Object>(p);
        h.remove("sign");
        h.put("time", time(System.currentTimeMillis()));
        h.put("header_terminalNo", terminalHeader);
        heartbeats.put(a.terminalNo, h);
        return ok("心跳正常");
    }

    // ---- scan payment, coupons, member cards ----
    Coupon coupon(Merchant mer, String code) {
        for (Coupon c : coupons) if (c.merchantId.equals(mer.id) && (c.code.equals(code) || c.id.equals(code))) return c;
        return null;
    }

    Card card(Merchant mer, String id) {
        if (id == null || id.length() == 0) return null;
        for (Card c : cards) if (c.merchantId.equals(mer.id) && (c.cardId.equals(id) || id.equals(c.tel))) return c;
        return null;
    }

    Map<String, Object> discountInfo(Coupon c, BigDecimal amount) {
        boolean canUse = !c.used && amount.compareTo(c.minMoney) >= 0;
        BigDecimal disc = c.discount.min(amount);
        return obj("money", moneyText(amount), "discount", moneyText(disc), "relPay", moneyText(amount.subtract(disc)), "couponId", c.id,
                "couponCode", c.code, "canUse", canUse, "title", c.title);
    }

    static Map<String, Object> cardJson(Card c) {
        return obj("vipcarid", c.cardId, "name", c.name, "vipLevel", c.vipLevel, "tel", c.tel, "credit", String.valueOf(c.credit));
    }

    public Map<String, Object> smartScan(Account a, Map<String, String> p, String host) {
        String code = text(p, "code");
        if (code.length() == 0) throw new Fail("请扫描或输入付款码");
        BigDecimal amount = text(p, "money").length() > 0 ? money(text(p, "money")) : BigDecimal.ZERO.setScale(2);
        Coupon c = coupon(a.merchant, code);
        if (c != null) {
            if (c.used) throw new Fail("优惠券已使用");
            return ok(Json.write(discountInfo(c, amount)), "type", 4);
        }
        Card card = card(a.merchant, code);
        if (card != null) {
            if (!card.bound) return ok("http://" + host + "/stub/bind?card=" + card.cardId, "type", 6);
            return ok(Json.write(cardJson(card)), "type", 7);
        }
        Payment old = payment(a.merchant, code);
        if (old != null && !ST_PENDING.equals(old.state)) {
            return ok(Json.write(historyPage(Collections.singletonList(old), 1, a.merchant)), "type", 0);
        }
        PayCode pc = payCodes.get(code);
        if (pc == null) throw new Fail("无效的付款码");
        if (!supports(a.merchant, pc.type)) return ok("不支持该付款码", "type", 2);
        if (amount.signum() <= 0) throw new Fail("收款金额必须大于0");
        Coupon use = null;
        if (text(p, "rsv2").length() > 0) {
            use = coupon(a.merchant, text(p, "rsv2"));
            if (use == null || !Boolean.TRUE.equals(discountInfo(use, amount).get("canUse"))) throw new Fail("优惠券不可用");
        }
        Payment pay = newPayment(a, pc.type, "scan", amount);
        pay.code = pc;
        pay.nickname = pc.nickname;
        pay.goods = text(p, "gc");
        pay.vipcardid = text(p, "vipcardid");
        if (use != null) {
            pay.coupon = use;
            pay.couponCode = use.code;
            pay.merfav = use.discount.min(amount);
            pay.money = amount.subtract(pay.merfav);
        }
        if (!pc.confirm) settleFromCode(pay);
        return ok(pay.outTradeNo, "type", 3, "code_url", pay.codeUrl, "merfav", pay.merfav);
    }

    public Map<String, Object> couponOnly(Account a, Map<String, String> p) {
        BigDecimal amount = money(text(p, "money"));
        Coupon c = coupon(a.merchant, text(p, "couponCode"));
        if (c == null || !c.id.equals(text(p, "couponId"))) throw new Fail("优惠券不存在");
        Map<String, Object> d = discountInfo(c, amount);
        if (!Boolean.TRUE.equals(d.get("canUse"))) throw new Fail("优惠券不可用");
        if (c.discount.compareTo(amount) < 0) throw new Fail("优惠券不足以抵扣全部金额");
        Payment pay = newPayment(a, "coupon", "coupon", amount);
        pay.coupon = c;
        pay.couponCode = c.code;
        pay.merfav = amount;
        pay.money = BigDecimal.ZERO.setScale(2);
        markPaid(pay);
        // the app counts the amount the coupon covers itself (as feeMoney), so the reply's merfav leaves it out
        return ok("优惠券核销成功|" + c.title + "|" + pay.payid, "type", 5, "merfav", BigDecimal.ZERO.setScale(2), "feeMoney",
                pay.feeMoney, "alifav", pay.alifav, "money", moneyText(pay.money), "payType", typeName(a.merchant, pay.type), "orderId", pay.outTradeNo);
    }

    public Map<String, Object> vipCredit(Account a, Map<String, String> p) {
        Card c = card(a.merchant, text(p, "carid"));
        if (c == null) throw new Fail("会员不存在");
        return ok(Json.write(cardJson(c)));
    }

    // ---- records ----
    Map<String, Object> paymentJson(Payment pay) {
        Map<String, Object> json = obj("id", String.valueOf(pay.seq), "money", moneyText(pay.money), "payid", pay.payid, "paystate", pay.state,
                "time", time(pay.time), "paytype", typeName(pay.cashier.merchant, pay.type), "nickname", pay.nickname, "alifav", moneyText(pay.alifav),
                "otherfav", "0.00", "merfav", pay.merfav, "remoney", moneyText(pay.remoney), "realmoney", moneyText(pay.money.subtract(pay.remoney)),
                "ordermoney", moneyText(pay.orderMoney), "out_trade_no", pay.outTradeNo, "usedDiscount", pay.couponCode != null,
                "lamicDiscountInfo", pay.couponCode != null ? moneyText(pay.merfav) : "", "lamicCouponCode",
                pay.couponCode != null ? pay.couponCode : "", "attach", pay.attach, "cashierName", pay.cashier.name,
                "tradeno", pay.tradeno);
        json.keySet().removeAll(pay.leftOut);
        return json;
    }

    static boolean done(Payment pay) {
        return ST_SUCCESS.equals(pay.state) || ST_REFUND_PART.equals(pay.state) || ST_REFUNDED.equals(pay.state);
    }

    Map<String, Object> historyPage(List<Payment> all, int pg, Merchant mer) {
        BigDecimal total = BigDecimal.ZERO, ali = BigDecimal.ZERO, wx = BigDecimal.ZERO;
        for (Payment pay : all) {
            BigDecimal net = pay.money.subtract(pay.remoney);
            total = total.add(net);
            if ("alipay".equals(pay.type)) ali = ali.add(net);
            if ("wxpay".equals(pay.type)) wx = wx.add(net);
        }
        List<Object> list = new ArrayList<Object>();
        for (Payment pay : page(all, pg)) list.add(paymentJson(pay));
        return obj("pagecount", pageCount(all.size()), "pagesize", PAGE_SIZE, "page", pg, "list", list,
                "totalmoney", moneyText(total), "alipaymoney", moneyText(ali), "wxpaymoney", moneyText(wx));
    }

    public Map<String, Object> history(Account a, Map<String, String> p) {
        String find = text(p, "findPayid");
        List<Payment> all = new ArrayList<Payment>();
        for (Payment pay : payments) {
            if (pay.cashier.merchant == a.merchant && done(pay) && (find.length() == 0 || pay.payid.contains(find)
                    || pay.outTradeNo.contains(find))) all.add(0, pay);
        }
        return ok(Json.write(historyPage(all, pageOf(p), a.merchant)));
    }

    public Map<String, Object> refundPwd(Account a, Map<String, String> p) {
        if (!a.refundPassword.equals(text(p, "refundpwd"))) throw new Fail("退款密码错误");
        return ok("退款密码正确");
    }

    Map<String, Object> refund(Account a, Payment pay, String pwd, BigDecimal amount) {
        if (!a.refundPassword.equals(pwd)) throw new Fail("退款密码错误");
        if (pay == null) throw new Fail("订单不存在");
        if (!ST_SUCCESS.equals(pay.state) && !ST_REFUND_PART.equals(pay.state)) throw new Fail("该订单不能退款");
        BigDecimal left = pay.money.subtract(pay.remoney);
        if (amount.signum() <= 0 || amount.compareTo(left) > 0) throw new Fail("退款金额超出可退金额" + moneyText(left) + "元");
        pay.remoney = pay.remoney.add(amount);
        pay.state = pay.remoney.compareTo(pay.money) >= 0 ? ST_REFUNDED : ST_REFUND_PART;
        if (pay.code != null) pay.code.balance = pay.code.balance.add(amount);
        Refund r = new Refund();
        r.payment = pay;
        r.amount = amount;
        r.time = System.currentTimeMillis();
        r.by = a;
        refunds.add(r);
        return ok("退款成功，已退" + moneyText(amount) + "元");
    }

    public Map<String, Object> rebates(Account a, Map<String, String> p) {
        return refund(a, payment(a.merchant, text(p, "orderid")), text(p, "retmoneypwd"), money(text(p, "rebatesMoney")));
    }

    public Map<String, Object> bankPay(Account a, Map<String, String> p) {
        String no = text(p, "out_trade_no");
        if (no.length() == 0) throw new Fail("缺少交易号");
        if (payment(a.merchant, no) != null) return ok("交易已同步");
        Payment pay = newPayment(a, "bankcard", "bank", money(text(p, "total_amount")));
        pay.outTradeNo = no;
        pay.attach = text(p, "attach");
        markPaid(pay);
        return ok("交易同步成功");
    }

    public Map<String, Object> bankRefund(Account a, Map<String, String> p) {
        return refund(a, payment(a.merchant, text(p, "out_trade_no")), text(p, "refund_pwd"), money(text(p, "refund_amount")));
    }

    public Map<String, Object> messageList(Account a, Map<String, String> p) {
        List<Message> mine = new ArrayList<Message>();
        for (Message msg : messages) if (msg.merchantId.equals(a.merchant.id)) mine.add(0, msg);
        List<Object> list = new ArrayList<Object>();
        for (Message msg : page(mine, pageOf(p))) {
            list.add(obj("id", msg.id, "title", msg.title, "time", time(msg.time), "content", msg.content, "type", msg.type,
                    "isnew", msg.isnew));
            msg.isnew = false;
        }
        return ok(Json.write(obj("list", list, "pagecount", pageCount(mine.size()))));
    }

    public Map<String, Object> writeOffList(Account a, Map<String, String> p, String payId) {
        List<WriteOff> mine = new ArrayList<WriteOff>();
        for (WriteOff w : writeOffs) {
            if (w.merchantId.equals(a.merchant.id) && (payId == null || w.payid.contains(payId) || w.code.equals(payId))) mine.add(0, w);
        }
        List<Object> list = new ArrayList<Object>();
        for (WriteOff w : payId == null ? page(mine, pageOf(p)) : mine) {
            list.add(obj("payid", w.payid, "code", w.code, "sell", w.sell, "title", w.title, "merchantname", w.merchantName,
                    "delivertime", time(w.time)));
        }
        return ok(Json.write(obj("list", list, "pagecount", payId == null ? pageCount(mine.size()) : 1)));
    }

    /** Totals of one cashier's shift, from the payments and refunds made in it (keys of the app's DTO setters). */
    Map<String, Object> shiftTotals(Account a, Shift s) {
        long end = s.end == 0 ? Long.MAX_VALUE : s.end;
        String[][] ch = {{"wxpay", "wxmoney", "wxnum", "wxretmoney", "wxretnum"},
            {"alipay", "alimoney", "alinum", "aliretmoney", "aliretnum"},
            {"tenpay", "qqpaymoney", "qqpaynum", "qqpayretmoney", "qqpayretnum"},
            {"yipay", "yipaymoney", "yipaynum", "yipayretmoney", "yipayretnum"},
            {"cupwallet", "cupwalletMoney", "cupwalletNum", "cupwalletRetmoney", "cupwalletRetnum"}};
        Map<String, BigDecimal> sum = new LinkedHashMap<String, BigDecimal>();
        for (String k : new String[] {"totalmoney", "totalnum", "totalremoney", "totalrenum", "coupenmoney", "coupennum",
            "onlineAliMoney", "onlineAliNum", "onlineAliRetMoney", "onlineAliRetNum", "onlineWxMoney", "onlineWxNum",
            "onlineWxRetMoney", "onlineWxRetNum"}) sum.put(k, BigDecimal.ZERO);
        for (String[] c : ch) for (int i = 1; i < 5; i++) sum.put(c[i], BigDecimal.ZERO);
        for (Payment pay : payments) {
            if (pay.cashier != a || !done(pay) || pay.time < s.begin || pay.time >= end) continue;
            add(sum, "totalmoney", "totalnum", pay.money);
            if (pay.coupon != null) add(sum, "coupenmoney", "coupennum", pay.merfav);
            for (String[] c : ch) if (c[0].equals(pay.type)) add(sum, c[1], c[2], pay.money);
        }
        for (Refund r : refunds) {
            if (r.by != a || r.time < s.begin || r.time >= end) continue;
            add(sum, "totalremoney", "totalrenum", r.amount);
            for (String[] c : ch) if (c[0].equals(r.payment.type)) add(sum, c[3], c[4], r.amount);
        }
        for (MallOrder o : mallOrders) {
            if (!o.merchantId.equals(a.merchant.id) || o.createTime < s.begin || o.createTime >= end) continue;
            String k = o.paytype == 1 ? "onlineAli" : o.paytype == 2 ? "onlineWx" : null;
            if (k == null) continue;
            add(sum, k + "Money", k + "Num", o.actual);
            if (o.remoney.signum() > 0) add(sum, k + "RetMoney", k + "RetNum", o.remoney);
        }
        Map<String, Object> out = obj("num", s.num, "v_begintime", time(s.begin), "v_endtime", s.end == 0 ? "" : time(s.end));
        for (Map.Entry<String, BigDecimal> e : sum.entrySet()) {
            boolean count = e.getKey().endsWith("num") || e.getKey().endsWith("Num");
            out.put(e.getKey(), count ? (Object) e.getValue().intValue() : e.getValue().setScale(2, RoundingMode.HALF_UP));
        }
        return out;
    }

    private static void add(Map<String, BigDecimal> sum, String money, String num, BigDecimal v) {
        sum.put(money, sum.get(money).add(v));
        sum.put(num, sum.get(num).add(BigDecimal.ONE));
    }

    public Map<String, Object> shiftList(Account a, Map<String, String> p) {
        List<Object> all = new ArrayList<Object>();
        all.add(shiftTotals(a, a.shift));
        for (int i = a.closedShifts.size() - 1; i >= 0; i--) all.add(a.closedShifts.get(i).totals);
        return ok(Json.write(obj("list", page(all, pageOf(p)), "pagecount", pageCount(all.size()))));
    }

    public Map<String, Object> closeShift(Account a) {
        Shift s = a.shift;
        s.end = System.currentTimeMillis();
        s.totals = shiftTotals(a, s);
        a.closedShifts.add(s);
        a.shift = new Shift();
        a.shift.num = s.num + 1;
        a.shift.begin = s.end;
        Map<String, Object> t = s.totals;
        return ok(Json.write(obj("name", a.name, "begintime", time(s.begin), "endtime", time(s.end),
                "totalmoney", t.get("totalmoney"), "wxtotalmoney", t.get("wxmoney"), "wxpaynum", t.get("wxnum"),
                "alitotalmoney", t.get("alimoney"), "alipaynum", t.get("alinum"), "qqtotalmoney", t.get("qqpaymoney"),
                "qqpaynum", t.get("qqpaynum"), "yitotalmoney", t.get("yipaymoney"), "yipaynum", t.get("yipaynum"),
                "cupwalletMoney", t.get("cupwalletMoney"), "cupwalletNum", t.get("cupwalletNum"))));
    }

    // ---- mall orders (admin) ----
    MallOrder order(Account a, String id) {
        for (MallOrder o : mallOrders) if (o.merchantId.equals(a.merchant.id) && o.id.equals(id)) return o;
        throw new Fail("订单不存在");
    }

    static long[] window(String key) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long day = 24L * 3600 * 1000, midnight = c.getTimeInMillis();
        if ("today".equals(key)) return new long[] {midnight, Long.MAX_VALUE};
        if ("yesterday".equals(key)) return new long[] {midnight - day, midnight};
        if ("week".equals(key)) return new long[] {midnight - 6 * day, Long.MAX_VALUE};
        if ("month".equals(key)) return new long[] {midnight - 29 * day, Long.MAX_VALUE};
        return new long[] {0, Long.MAX_VALUE};
    }

    static boolean statusMatches(MallOrder o, String want) {
        if (want.length() == 0) return true;
        if ("REFUND".equals(want)) return o.status.equals("REFUND") || o.status.endsWith("_REFUND");
        if ("READYING".equals(want)) return o.selfMention && o.status.equals("RECEIVED");
        if ("FINISHREADY".equals(want)) return o.selfMention && o.status.equals("DEPARTED");
        return o.status.equals(want);
    }

    Map<String, Object> orderJson(MallOrder o) {
        List<Object> goods = new ArrayList<Object>();
        for (Map<String, Object> g : o.goods) {
            goods.add(obj("goodsName", g.get("goodsName"), "quantity", g.get("quantity"), "actual_price", moneyText((BigDecimal) g.get("price"))));
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(o.createTime + 30 * 60 * 1000L);
        String est = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
        c.add(Calendar.MINUTE, 30);
        est = o.selfMention ? est.substring(0, 16) : est + " " + new SimpleDateFormat("HH:mm").format(c.getTime());
        Map<String, Object> r = obj("id", o.id, "payid", o.payid, "createTime", o.createTime, "orderStatus", o.status,
                "paytype", o.paytype, "remark", o.remark, "receivingUserName", o.name, "receivingUserTel", o.tel,
                "receivingUserAddress", o.address, "isSelfMention", o.selfMention, "isPrePurchase", o.prePurchase,
                "estimateTimesStr", est, "goodsDetail", Json.write(goods), "subcashierId", o.subcashierId,
                "subcashierName", o.subcashierName, "actualPrice", o.actual, "discountPrice", o.original.subtract(o.actual),
                "originalPrice", o.original, "shippingFee", moneyText(o.shippingFee), "shoppingbagPrice", "0.00",
                "remoney", moneyText(o.remoney), "exchangeCode", o.exchangeCode, "distributionMode", o.selfMention ? "SELF" : "MERCHANT",
                "orderingType", o.selfMention ? "SELF_MENTION" : "TAKEAWAY", "mealNumber", o.id.substring(o.id.length() - 3));
        if (o.prePurchase) r.put("userPrePurchaseInfo", obj("exchangeCode", o.exchangeCode));
        return r;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> mallOrderList(Account a, Object body) {
        Map<String, Object> req = body instanceof Map ? (Map<String, Object>) body : new LinkedHashMap<String, Object>();
        Map<String, Object> par = req.get("parameter") instanceof Map ? (Map<String, Object>) req.get("parameter")
                : new LinkedHashMap<String, Object>();
        long[] w = window(par.get("timeQuery") == null ? "" : par.get("timeQuery").toString());
        String find = par.get("productNameOrTel") == null ? "" : par.get("productNameOrTel").toString();
        String status = par.get("orderStatus") == null ? "" : par.get("orderStatus").toString();
        List<MallOrder> all = new ArrayList<MallOrder>();
        for (MallOrder o : mallOrders) {
            if (!o.merchantId.equals(a.merchant.id) || o.createTime < w[0] || o.createTime >= w[1] || !statusMatches(o, status)) continue;
            boolean hit = find.length() == 0 || o.tel.contains(find) || o.payid.contains(find) || o.name.contains(find)
                    || find.equals(o.exchangeCode);
            for (Map<String, Object> g : o.goods) hit |= g.get("goodsName").toString().contains(find);
            if (hit) all.add(0, o);
        }
        int pg = pageOf(req), pages = pageCount(all.size());
        List<Object> list = new ArrayList<Object>();
        for (MallOrder o : page(all, pg)) list.add(orderJson(o));
        return ok("查询成功", "data", obj("list", list, "pageNo", pg, "pageSize", PAGE_SIZE,
                "nextPageNo", pg < pages ? pg + 1 : pg, "totalPageCount", pages, "totalCount", all.size()));
    }

    public Map<String, Object> acceptOrders(Account a, Object body) {
        if (!(body instanceof List)) throw new Fail("请选择订单");
        int n = 0;
        for (Object id : (List<?>) body) {
            MallOrder o = order(a, String.valueOf(id));
            if ("MISSED".equals(o.status)) {
                o.status = "RECEIVED";
                take(a, o);
                n++;
            }
        }
        if (n == 0) throw new Fail("所选订单都不是未接单状态");
        return ok("成功接单" + n + "个");
    }

    static void take(Account a, MallOrder o) {
        o.subcashierId = a.uid;
        o.subcashierName = a.name;
    }

    public Map<String, Object> orderCounts(Account a, String key) {
        long[] w = window(key);
        int mt = 0, ms = 0, rt = 0, rs = 0;
        for (MallOrder o : mallOrders) {
            if (!o.merchantId.equals(a.merchant.id) || o.createTime < w[0] || o.createTime >= w[1]) continue;
            if ("MISSED".equals(o.status)) {
                if (o.selfMention) ms++;
                else mt++;
            } else if ("RECEIVED".equals(o.status) && a.uid.equals(o.subcashierId)) {
                if (o.selfMention) rs++;
                else rt++;
            }
        }
        return ok("查询成功", "data", obj("missedTakeawayOrder", mt, "missedSelfMentionOrder", ms, "receivedTakeawayOrder", rt,
                "receivedSelfMentionOrder", rs));
    }

    /** One status step of an order: from one of the given states to the next one. */
    public Map<String, Object> orderStep(Account a, String id, String action) {
        MallOrder o = order(a, id);
        String s = o.status;
        if ("depart".equals(action) && ("RECEIVED".equals(s) || o.selfMention && "MISSED".equals(s))) {
            o.status = "DEPARTED";
            take(a, o);
            return ok(o.selfMention ? "备货完成，等待顾客自提" : "订单已出发");
        }
        if ("complete".equals(action) && "DEPARTED".equals(s)) {
            o.status = "COMPLETE";
            return ok("订单已完成");
        }
        if ("toMe".equals(action) && ("RECEIVED".equals(s) || "DEPARTED".equals(s))) {
            if (a.uid.equals(o.subcashierId)) throw new Fail("该订单已由您处理");
            take(a, o);
            return ok("订单已转给" + a.name);
        }
        if ("cancel".equals(action) && ("MISSED".equals(s) || "RECEIVED".equals(s) || "PRE_PURCHASE".equals(s))) {
            cancelOrder(o);
            return ok("订单已取消");
        }
        if ("reprint".equals(action)) {
            o.reprints++;
            return ok("已发送打印指令");
        }
        if ("agreeCancel".equals(action) && "APPLY_CANCEL".equals(s)) {
            cancelOrder(o);
            return ok("已同意取消，款项原路退回");
        }
        if ("rejectCancel".equals(action) && "APPLY_CANCEL".equals(s)) {
            o.status = "COMPLETE";
            return ok("已拒绝取消申请");
        }
        throw new Fail("订单当前状态(" + s + ")不能进行该操作");
    }

    /** Auto-cancel is on when openAutoCancel is false (as the app reads it): MISSED orders older than the minutes are cancelled. */
    public void autoCancel(Merchant mer) {
        if (mer.openAutoCancel || mer.autoCancelMinute <= 0) return;
        long due = System.currentTimeMillis() - mer.autoCancelMinute * 60000L;
        for (MallOrder o : mallOrders) if (o.merchantId.equals(mer.id) && "MISSED".equals(o.status) && o.createTime < due) cancelOrder(o);
    }

    static void cancelOrder(MallOrder o) {
        o.status = "CANCEL";
        o.remoney = o.actual;
    }

    public Map<String, Object> refundInfo(Account a, String id, String host) {
        MallOrder o = order(a, id);
        AfterSale s = o.afterSale;
        if (s == null) throw new Fail("该订单没有售后申请");
        List<Object> goods = new ArrayList<Object>();
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> g : o.goods) {
            if (!g.containsKey("refundQuantity")) continue;
            goods.add(obj("goodsId", g.get("goodsId"), "goodsName", g.get("goodsName"), "quantity", g.get("refundQuantity"),
                    "actualPrice", g.get("price"), "originalPrice", g.get("originalPrice"), "refundPrice", g.get("price"),
                    "mallCommodityId", g.get("mallCommodityId"), "image", "http://" + host + g.get("image")));
            sum = sum.add(((BigDecimal) g.get("price")).multiply(new BigDecimal(g.get("refundQuantity").toString())));
        }
        Map<String, Object> dto = obj("id", s.id, "createTime", s.time, "afterSaleRemarks", s.merchantRemarks,
                "afterSaleStatus", s.status, "applyRefundType", s.type, "type", o.selfMention ? "SELF_MENTION" : "TAKEAWAY",
                "amtSum", sum.intValue(), "goodsDetail", Json.write(goods), "bathNumber", s.batch, "cashierid", o.subcashierId,
                "userRemarks", s.userRemarks, "payOrderId", o.payid, "refund", moneyText(o.remoney), "isRefund", o.remoney.signum() > 0);
        return ok("查询成功", "resultObject", Json.write(dto));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> afterSaleDecision(Account a, String id, Object body, boolean agree, boolean goods) {
        MallOrder o = order(a, id);
        AfterSale s = o.afterSale;
        if (s == null || !"APPLY_AFTER_SALES".equals(o.status)) throw new Fail("该订单没有待处理的售后申请");
        Map<String, Object> req = body instanceof Map ? (Map<String, Object>) body : new LinkedHashMap<String, Object>();
        s.merchantRemarks = req.get("remarks") == null ? "" : req.get("remarks").toString();
        if (!agree) {
            s.status = "REJECT";
            o.status = "COMPLETE";
            return ok("已拒绝售后申请");
        }
        if (goods != "REFUND_GOODSANDMONEY".equals(s.type)) throw new Fail("售后类型不符");
        BigDecimal amt = money(String.valueOf(req.get("amt")));
        BigDecimal left = o.actual.subtract(o.remoney);
        if (amt.signum() <= 0 || amt.compareTo(left) > 0) throw new Fail("退款金额超出可退金额" + moneyText(left) + "元");
        if (goods) {
            s.refundGoods = String.valueOf(req.get("goods"));
            s.receiveGoods = "true".equals(String.valueOf(req.get("isReceiveGoods")));
        }
        s.amt = amt;
        s.status = "AGREE";
        o.remoney = o.remoney.add(amt);
        o.status = "REFUND";
        return ok("已同意退款" + moneyText(amt) + "元");
    }

    public Map<String, Object> usePrePurchase(Account a, String code) {
        for (MallOrder o : mallOrders) {
            if (o.merchantId.equals(a.merchant.id) && o.prePurchase && o.exchangeCode.equals(code)) {
                if (!"PRE_PURCHASE".equals(o.status)) throw new Fail("核销码已使用");
                o.status = "COMPLETE";
                take(a, o);
                return ok("核销成功");
            }
        }
        throw new Fail("核销码无效");
    }

    // ---- invoices ----
    static final String[][] INVOICE_STATES = {{"-1", "待开票", "开票"}, {"0", "开票中", ""}, {"1", "已开票", "红冲"},
        {"2", "已作废", ""}, {"3", "已红冲", ""}, {"4", "红冲中", ""}, {"5", "开票失败", "重新开票"}};

    Map<String, Object> invoiceJson(Invoice v) {
        String[] st = INVOICE_STATES[0];
        for (String[] s : INVOICE_STATES) if (s[0].equals(v.state)) st = s;
        return obj("id", v.id, "custType", v.custType, "customerCode", v.customerCode, "customerName", v.customerName,
                "invoiceDate", time(v.date), "invoiceState", v.state, "invoiceStateWord", st[1], "invoiceStateOperation", st[2],
                "message", v.message, "totalAmount", moneyText(v.total), "items", v.items);
    }

    public Map<String, Object> invoiceList(Account a, Map<String, String> p) {
        String state = text(p, "invoice_state"), date = text(p, "invoice_date");
        List<Invoice> all = new ArrayList<Invoice>();
        for (Invoice v : invoices) {
            if (!v.merchantId.equals(a.merchant.id)) continue;
            if (!"10000".equals(state) && !v.state.equals(state.length() == 0 ? "-1" : state)) continue;
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(v.date);
            if (date.length() > 0 && !date.equals(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1))) continue;
            all.add(0, v);
        }
        List<Object> list = new ArrayList<Object>();
        for (Invoice v : page(all, pageOf(p))) list.add(invoiceJson(v));
        return ok("查询成功", "data", obj("pageCount", pageCount(all.size()), "inv_item", a.merchant.invoiceSubjects, "invoice_order", list));
    }

    Invoice invoice(Account a, String id) {
        for (Invoice v : invoices) if (v.merchantId.equals(a.merchant.id) && v.id.equals(id)) return v;
        throw new Fail("发票不存在");
    }

    public Map<String, Object> invoiceRed(Account a, Map<String, String> p) {
        Invoice v = invoice(a, text(p, "id"));
        if (!"1".equals(v.state)) throw new Fail("只有已开票的发票可以红冲");
        if (text(p, "reason").length() == 0) throw new Fail("请填写红冲原因");
        v.state = "3";
        v.message = text(p, "reason");
        return ok("红冲成功");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> invoiceSubmit(Account a, Map<String, String> p) {
        Invoice v = invoice(a, text(p, "id"));
        if (!"-1".equals(v.state) && !"5".equals(v.state)) throw new Fail("该发票申请已处理");
        List<Object> items;
        try {
            items = (List<Object>) Json.parse(text(p, "inv_item"));
        } catch (RuntimeException e) {
            throw new Fail("开票项目格式错误");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Object o : items) {
            Map<String, Object> it = (Map<String, Object>) o;
            boolean known = false;
            for (Object s : a.merchant.invoiceSubjects) known |= ((Map<String, Object>) s).get("subject_id").equals(it.get("subject_id"));
            if (!known) throw new Fail("开票项目不存在");
            sum = sum.add(money(String.valueOf(it.get("price"))).multiply(new BigDecimal(String.valueOf(it.get("quantity")))));
        }
        if (items.isEmpty() || sum.compareTo(money(text(p, "totalAmount"))) != 0) throw new Fail("开票金额不符");
        v.items = Json.write(items);
        v.total = sum.setScale(2, RoundingMode.HALF_UP);
        v.state = "0";
        v.message = "";
        return ok("开票申请已提交，等待开具");
    }

    // ---- Me tab, apps ----
    public Map<String, Object> updatePwd(Account a, Map<String, String> p) {
        if (!a.uid.equals(text(p, "uid"))) throw new Fail("用户不符");
        if (!a.password.equals(text(p, "oldpwd"))) throw new Fail("原密码错误");
        if (text(p, "newpwd").length() == 0) throw new Fail("新密码不能为空");
        a.password = text(p, "newpwd");
        return ok("密码修改成功");
    }

    public Map<String, Object> suggest(Account a, Map<String, String> p) {
        String s = text(p, "suggestion");
        if (s.length() == 0 || s.length() > 200) throw new Fail("反馈内容应为1到200个字");
        feedback.add(obj("uid", a.uid, "merchant", a.merchant.name, "time", time(System.currentTimeMillis()), "suggestion", s));
        return ok("感谢您的反馈");
    }

    App latest(String pkg) {
        App best = null;
        for (App x : apps) if (x.packageName.equals(pkg) && (best == null || x.versionCode > best.versionCode)) best = x;
        return best;
    }

    Map<String, Object> appJson(App x, String host) {
        return obj("appName", x.appName, "appIconUrl", "http://" + host + "/files/icon/" + x.packageName + ".png",
                "downloadTimes", x.downloads, "versionCode", x.versionCode, "versionName", x.versionName,
                "packageName", x.packageName, "remark", x.remark,
                "dowloadUrl", "http://" + host + "/files/apk/" + x.packageName + "-" + x.versionCode + ".apk");
    }

    public Map<String, Object> checkVersion(Map<String, String> p, String host) {
        App x = latest(text(p, "packageName"));
        if (x == null || x.versionCode <= intOf(text(p, "versionCode"), 0)) throw new Fail("当前已是最新版本");
        return ok(Json.write(appJson(x, host)));
    }

    public Map<String, Object> appList(String host) {
        List<Object> list = new ArrayList<Object>();
        List<String> seen = new ArrayList<String>();
        for (App x : apps) {
            if (seen.contains(x.packageName)) continue;
            seen.add(x.packageName);
            list.add(appJson(latest(x.packageName), host));
        }
        return ok(Json.write(list));
    }

    // ---- the customer's side (control routes) ----
    public Map<String, Object> addPayCode(Map<String, String> p) {
        String code = text(p, "code");
        if (code.length() == 0) throw new Fail("缺少code");
        PayCode pc = payCodes.containsKey(code) ? payCodes.get(code) : new PayCode();
        pc.code = code;
        String t = text(p, "type");
        if (t.length() == 0) t = code.matches("1[0-5].*") ? "wxpay" : code.matches("(2[5-9]|30).*") ? "alipay" : "tenpay";
        pc.type = t;
        pc.nickname = text(p, "nickname").length() > 0 ? text(p, "nickname") : "顾客" + code.substring(Math.max(0, code.length() - 4));
        pc.balance = money(text(p, "balance").length() > 0 ? text(p, "balance") : "0");
        pc.confirm = "true".equals(text(p, "confirm"));
        payCodes.put(code, pc);
        return ok("ok", "code", pc.code, "type", pc.type, "balance", moneyText(pc.balance), "confirm", pc.confirm);
    }

    public Map<String, Object> addCoupon(Map<String, String> p) {
        Coupon c = new Coupon();
        c.merchantId = merchantOf(p, false).id;
        c.code = text(p, "code");
        if (c.code.length() == 0 || coupon(merchantById(c.merchantId), c.code) != null) throw new Fail("code为空或已存在");
        c.id = "C" + (coupons.size() + 1);
        c.title = text(p, "title").length() > 0 ? text(p, "title") : "代金券";
        c.discount = money(text(p, "discount"));
        c.minMoney = money(text(p, "minMoney").length() > 0 ? text(p, "minMoney") : "0");
        c.sell = money(text(p, "sell").length() > 0 ? text(p, "sell") : moneyText(c.discount));
        coupons.add(c);
        return ok("ok", "couponId", c.id, "code", c.code);
    }

    public Map<String, Object> addCard(Map<String, String> p) {
        Card c = new Card();
        c.merchantId = merchantOf(p, false).id;
        c.cardId = text(p, "cardId");
        if (c.cardId.length() == 0) throw new Fail("缺少cardId");
        c.name = text(p, "name");
        c.tel = text(p, "tel");
        c.vipLevel = text(p, "vipLevel").length() > 0 ? text(p, "vipLevel") : "普通会员";
        c.credit = intOf(text(p, "credit"), 0);
        c.bound = !"false".equals(text(p, "bound"));
        cards.add(c);
        return ok("ok", "card", cardJson(c));
    }

    public Map<String, Object> bindCard(Map<String, String> p) {
        for (Card c : cards) {
            if (c.cardId.equals(text(p, "card"))) {
                c.bound = true;
                return ok("会员卡" + c.cardId + "绑定成功");
            }
        }
        throw new Fail("会员卡不存在");
    }

    public Map<String, Object> addMessage(Map<String, String> p) {
        Message msg = new Message();
        msg.merchantId = merchantOf(p, false).id;
        msg.id = String.valueOf(messages.size() + 1);
        msg.title = text(p, "title");
        msg.content = text(p, "content");
        msg.type = text(p, "type").length() > 0 ? text(p, "type") : "1";
        msg.time = System.currentTimeMillis();
        messages.add(msg);
        return ok("ok", "id", msg.id);
    }

    /** goods: name:quantity:price[,...] */
    public Map<String, Object> placeOrder(Map<String, String> p) {
        Merchant mer = merchantOf(p, true);
        MallOrder o = new MallOrder();
        o.merchantId = mer.id;
        o.id = String.valueOf(100000 + mallOrders.size() + 1);
        o.payid = nextId("");
        o.createTime = System.currentTimeMillis() - intOf(text(p, "minutesAgo"), 0) * 60000L;
        o.paytype = intOf(text(p, "paytype"), 2);
        o.selfMention = "true".equals(text(p, "selfMention"));
        o.prePurchase = "true".equals(text(p, "prePurchase"));
        o.name = text(p, "name").length() > 0 ? text(p, "name") : "顾客";
        o.tel = text(p, "tel");
        o.address = text(p, "address");
        o.remark = text(p, "remark");
        o.shippingFee = money(text(p, "shippingFee").length() > 0 ? text(p, "shippingFee") : "0");
        String goods = text(p, "goods").length() > 0 ? text(p, "goods") : "商品:1:10.00";
        BigDecimal sum = BigDecimal.ZERO;
        int n = 0;
        for (String g : goods.split(",")) {
            String[] f = g.split(":");
            BigDecimal price = money(f.length > 2 ? f[2] : "0");
            int q = intOf(f.length > 1 ? f[1] : "1", 1);
            n++;
            o.goods.add(obj("goodsId", "G" + o.id + n, "goodsName", f[0], "quantity", q, "price", price, "originalPrice", price,
                    "mallCommodityId", "MC" + n, "image", "/files/icon/goods" + n + ".png"));
            sum = sum.add(price.multiply(new BigDecimal(q)));
        }
        o.original = sum.add(o.shippingFee);
        o.actual = text(p, "actualPrice").length() > 0 ? money(text(p, "actualPrice")) : o.original;
        if (o.prePurchase) {
            o.exchangeCode = String.format("%08d", (seq * 7919 + 13579) % 100000000);
            o.status = "PRE_PURCHASE";
        } else if (mer.autoAccept) {
            o.status = "RECEIVED";
            for (Account a : mer.accounts) if (a.role == 3 || a.role == 31) { take(a, o); break; }
        } else {
            o.status = "MISSED";
        }
        mallOrders.add(o);
        return ok("ok", "id", o.id, "status", o.status, "exchangeCode", o.exchangeCode, "payid", o.payid);
    }

    MallOrder anyOrder(String id) {
        for (MallOrder o : mallOrders) if (o.id.equals(id) || o.payid.equals(id)) return o;
        throw new Fail("订单不存在");
    }

    public Map<String, Object> askCancel(Map<String, String> p) {
        MallOrder o = anyOrder(text(p, "id"));
        if (!"MISSED".equals(o.status) && !"RECEIVED".equals(o.status) && !"DEPARTED".equals(o.status)) throw new Fail("该订单不能申请取消");
        o.beforeRequest = o.status;
        o.status = "APPLY_CANCEL";
        return ok("ok", "status", o.status);
    }

    /** goods: goodsName:quantity[,...] of the order's goods; default all of them. */
    public Map<String, Object> askAfterSale(Map<String, String> p) {
        MallOrder o = anyOrder(text(p, "id"));
        if (!"COMPLETE".equals(o.status) && !"DEPARTED".equals(o.status)) throw new Fail("该订单不能申请售后");
        for (Map<String, Object> g : o.goods) g.remove("refundQuantity");
        String want = text(p, "goods");
        for (Map<String, Object> g : o.goods) {
            if (want.length() == 0) g.put("refundQuantity", g.get("quantity"));
            for (String w : want.split(",")) {
                String[] f = w.split(":");
                if (f[0].equals(g.get("goodsName"))) g.put("refundQuantity", intOf(f.length > 1 ? f[1] : "1", 1));
            }
        }
        AfterSale s = new AfterSale();
        s.id = "AS" + o.id;
        s.type = "goods".equals(text(p, "type")) || "REFUND_GOODSANDMONEY".equals(text(p, "type")) ? "REFUND_GOODSANDMONEY" : "ONLY_MONEY";
        s.userRemarks = text(p, "remarks");
        s.time = System.currentTimeMillis();
        s.batch = o.afterSale == null ? 1 : o.afterSale.batch + 1;
        o.afterSale = s;
        o.beforeRequest = o.status;
        o.status = "APPLY_AFTER_SALES";
        return ok("ok", "status", o.status, "afterSaleId", s.id);
    }

    public Map<String, Object> askInvoice(Map<String, String> p) {
        Invoice v = new Invoice();
        v.merchantId = merchantOf(p, false).id;
        v.id = "INV" + (invoices.size() + 1);
        v.customerName = text(p, "customerName").length() > 0 ? text(p, "customerName") : "个人";
        v.customerCode = text(p, "customerCode");
        v.custType = "0".equals(text(p, "custType")) ? "0" : "1";
        v.total = money(text(p, "amount").length() > 0 ? text(p, "amount") : "0");
        v.date = System.currentTimeMillis();
        invoices.add(v);
        return ok("ok", "id", v.id);
    }

    public Map<String, Object> finishInvoice(Map<String, String> p) {
        for (Invoice v : invoices) {
            if (v.id.equals(text(p, "id"))) {
                if (!"0".equals(v.state)) throw new Fail("该发票不在开票中");
                boolean ok = !"false".equals(text(p, "ok"));
                v.state = ok ? "1" : "5";
                v.message = ok ? "" : (text(p, "message").length() > 0 ? text(p, "message") : "税控服务开具失败");
                v.date = System.currentTimeMillis();
                return ok("ok", "invoice", invoiceJson(v));
            }
        }
        throw new Fail("发票不存在");
    }

    public Map<String, Object> offerApp(Map<String, String> p) {
        App x = new App();
        x.packageName = text(p, "packageName");
        App old = latest(x.packageName);
        x.versionCode = intOf(text(p, "versionCode"), old == null ? 1 : old.versionCode + 1);
        x.versionName = text(p, "versionName").length() > 0 ? text(p, "versionName") : "1." + x.versionCode;
        x.appName = text(p, "appName").length() > 0 ? text(p, "appName") : old != null ? old.appName : x.packageName;
        x.remark = text(p, "remark").length() > 0 ? text(p, "remark") : "新版本" + x.versionName;
        if (x.packageName.length() == 0) throw new Fail("缺少packageName");
        apps.add(x);
        return ok("ok", "versionCode", x.versionCode);
    }

    public Map<String, Object> logSwitch(Map<String, String> p) {
        Account a = accounts.get(text(p, "uid"));
        if (a == null) throw new Fail("用户不存在");
        a.logSwitch = !"false".equals(text(p, "on"));
        return ok("ok", "logSwitch", a.logSwitch);
    }

    /** A readable dump of what the stand-in holds (for tests and runs). */
    public Map<String, Object> dump() {
        List<Object> pays = new ArrayList<Object>(), orders = new ArrayList<Object>(), invs = new ArrayList<Object>(),
                bl = new ArrayList<Object>(), cs = new ArrayList<Object>(), pcs = new ArrayList<Object>(), msgs = new ArrayList<Object>();
        for (Payment x : payments) pays.add(paymentJson(x));
        for (MallOrder o : mallOrders) orders.add(orderJson(o));
        for (Invoice v : invoices) invs.add(invoiceJson(v));
        for (Bill b : bills) bl.add(obj("uid", b.account.uid, "type", b.type, "paymoney", moneyText(b.money), "remark", b.remark, "vipcardid", b.vipcardid));
        for (Card c : cards) cs.add(cardJson(c));
        for (PayCode c : payCodes.values()) pcs.add(obj("code", c.code, "type", c.type, "balance", moneyText(c.balance)));
        for (Message x : messages) msgs.add(obj("id", x.id, "title", x.title, "isnew", x.isnew));
        Map<String, Object> acc = new LinkedHashMap<String, Object>();
        for (Account a : accounts.values()) {
            acc.put(a.uid, obj("password", a.password, "shift", a.shift.num, "closedShifts", a.closedShifts.size(),
                    "logSwitch", a.logSwitch, "loggedIn", sessions.containsKey(a.uid), "autoAccept", a.merchant.autoAccept,
                    "openAutoCancel", a.merchant.openAutoCancel, "autoCancelMinute", a.merchant.autoCancelMinute));
        }
        return ok("ok", "accounts", acc, "payments", pays, "refunds", refunds.size(), "writeOffs", writeOffs.size(),
                "payCodes", pcs, "cards", cs, "bills", bl, "messages", msgs, "mallOrders", orders, "invoices", invs,
                "feedback", feedback, "logUploads", logUploads, "heartbeats", heartbeats);
    }
}
