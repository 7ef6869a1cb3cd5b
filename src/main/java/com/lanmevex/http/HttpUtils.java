/*
 * Sends the app's HTTP requests to its shop backend through Apache HttpClient and wraps each
 * outcome in a result DTO that holds a success flag, an error code and the response text. Relative
 * paths go through getNewUrl, which prefixes the production host and, once initHttpDns has set up
 * the HTTPDNS service, swaps the host name for a resolved IPv4 address; setReqHeader keeps the
 * original name in the Host header. Before most form posts, addCommonNetParas writes signType, uid
 * and a sign into the caller's parameter map, using the logged-in user read from
 * LauncherApplication. Each call builds a fresh client with getHttpClient and shuts its connection
 * manager down when it is done, so requests never share connections. Admin and login calls skip
 * HTTPDNS and go to a separate HTTPS domain.
 */
package com.lanmevex.http;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.DegradationFilter;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.android.launcher2.LauncherApplication;
import com.common.LauncherHelper;
import com.common.SignUtils;
import com.common.StringUtils;
import com.welnerel.http.CResultBlockDTO;
import com.welnerel.utils.LogMi;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The host fields and path strings are mutable public statics, so
 * reassigning one redirects every later request that reads it.
 */
public class HttpUtils {
    /**
     * Both values are in milliseconds. A request can wait up to 60 s to connect and then up to 60
     * s between packets before it fails with an IOException, which the callers turn into an error
     * code.
     */
    private static final int DEF_CONN_TIMEOUT = 60000;
    private static final int DEF_SOCKET_TIMEOUT = 60000;
    private static final String TAG = "ShopTag";
    /**
     * Sent as the signType form field by addCommonNetParas and getCommonNetParas, alongside the
     * computed sign.
     */
    protected static final String SIGN_TYPE = "RSA";
    /**
     * Values for the DTO errorType. 0 is set only on HTTP 200. -1 means the request could not be
     * sent or read. -2 means a non-200 status, and also I/O failures in post4TrueDomain and
     * postJson4Admin. -3 means an empty path or a null map, detected before any network work.
     */
    public static final int REQUEST_SUCCESS = 0;
    public static final int CONNECT_ERROR = -1;
    public static final int SERVER_ERROR = -2;
    public static final int URL_PARA_ERROR = -3;
    //基础域名
    public static List<String> HOST_LIST = new ArrayList<String>() {
        {
            // Each base URL keeps its trailing slash because getNewUrl appends relative paths such
            // as port/pay/login directly to it.
            add("http://api.shop-one.example/");//正式
            add("http://api.shop-two.example/");//正式
            add("http://api.shop-three.example/");//正式
        }
    };
    /**
     * Same hosts as HOST_LIST, in the same order, without scheme or slash. HOST_DNS is taken from
     * index 0, and getNewUrl can swap in an IP only when HOST_DNS appears inside HOST, so the two
     * lists must stay aligned.
     */
    public static List<String> HOST_DNS_LIST = new ArrayList<String>() {
        {
            add("api.shop-one.example");//正式
            add("api.shop-two.example");//正式
            add("api.shop-three.example");//正式
        }
    };
    //基础域名
    public static String HOST = HOST_LIST.get(0);
    /**
     * HTTPS domain used by getAdminLoginInfo and postJson4Admin outside the test environment.
     * These calls never go through getNewUrl, so HTTPDNS is not applied to them.
     */
    public static String URL_DOMAIN_HTTPS = "https://business.shop-one.example/";
    /**
     * Prefixed by getNewUrl instead of HOST when isTestEnvironment is true; it is plain HTTP with
     * no IP substitution.
     */
    public static final String TEST_URL_DOMAIN = "http://dev-business.shop-one.example/";
    public static final String TEST_URL_DOMAIN_HTTPS = "https://dev-business.shop-one.example/";
    //基础域名DNS
    public static String HOST_DNS = HOST_DNS_LIST.get(0);
    //测试dns
    public static String TEST_HOST_DNS = "dev-gateway.shop-one.example";
    /**
     * When true, getNewUrl, getAdminLoginInfo and postJson4Admin switch to the dev domains;
     * post4TrueDomain and getRequest take full URLs and are not affected. The flag is read on
     * every call, so changing it takes effect on the next request.
     */
    public static boolean isTestEnvironment = false;
    /**
     * Relative paths are appended to HOST or to the test domain by getNewUrl, which adds no
     * separator of its own.
     */
    public static String LOGIN_URL = "port/pay/login";
    public static String PAY_CODE_URL = "port/pay/ospaymoney";
    public static String PAY_STATE_URL = "port/pay/mverify";
    public static String PAY_HISTORY_URL = "port/pay/orderhistory";
    public static String PAY_HISTORY_SEARCH_URL = "port/pay/findByPayidhistory";
    public static String PAY_REFUND_URL = "port/pay/cancelorder";
    public static String PAY_REFUND_URL_P_CHECK = "port/pay/refundPwd";
    public static String PAY_REFUND_PART_URL = "port/pay/rebatesRecord";
    public static String PAY_NOTIFY_URL = "port/pay/ostickmsg";
    public static String MESSAGE_CHECK_URL = "port/pay/checknewmsg";
    public static String MESSAGE_LIST_URL = "port/pay/message";
    public static String MARKET_APPS_URL = "port/pay/appList";
    public static String MARKET_APP_CHECK_URL = "port/pay/checkNewVersion";
    public static String PAY_CHECK_OUT = "/port/pay/billend";
    public static String PAY_CHECK_OUT_LIST = "port/pay/findbilllist";
    public static String PAY_BE_SCAN_URL = "port/pay/smartScan";
    public static String PASS_MODIFY_URL = "port/pay/updatepwd";
    public static String FEEDBACK = "port/pay/suggest";

    public static String REQ_4_CARD_LIST = "/port/coupon/delivercouponlist";
    public static String REQ_4_CARD_INFO = "port/coupon/serch";
    public static String REQ_4_CARD_JUST_MONEY = "port/pay/createorder";
    public static String REQ_4_POINT_MANAGER = "port/pay/smartScan";
    public static String REQ_4_POINT_CHECK = "port/pay/vipCredit";
    public static String REQ_4_RECORD_Bill = "port/pay/saveWriteBill";
    public static String REQ_4_RECORD_Bill_LIST = "port/pay/getWriteBillList";
    public static String REQ_4_LOG_CHECK_URL = "port/pay/checkCashierLog";
    public static String REQ_4_LOG_UPLOAD = "servlet/logupload";
    public static String REQ_4_PRINT_MSG = "port/pay/findPrintMsg";
    public static String REQ_4_TRUE_URL = "port/pay/test";
    public static String REQ_4_INVOICE_LIST = "invoicesdk/epiaoList";
    public static String REQ_4_INVOICE_HC = "inovicesdk/epiaoHc";
    public static String REQ_4_INVOICE_REQUEST = "invoicesdk/authSubmit";
    public static String REQ_4_HEARTBEAT_REQUEST = "port/pay/pcHeartbeatCheck";

    // httpdns预解析的域名
    private final static ArrayList<String> LAMIC_HOSTS = new ArrayList<String>() {{
        // Handed to setPreResolveHosts in initHttpDns so this name can be resolved before the
        // first getNewUrl call; it matches HOST_DNS at index 0.
        add("api.shop-one.example");
    }};

    /**
     * Account identifier passed to HttpDns.getService when initHttpDns builds the service.
     */
    public static final String ACCOUNT_ID = "YOUR_HTTPDNS_ACCOUNT_ID";
    /**
     * Stays null until initHttpDns succeeds. getNewUrl dereferences it whenever isTestEnvironment
     * is false, so initHttpDns must run first or building a production URL throws a
     * NullPointerException to the caller.
     */
    public static HttpDnsService httpdns;
    public static String SIGN_URL = "port/pay/sdkGetCrt";
    public static String SYNC_BANK_PAY_URL = "port/pay/sdkPay";
    public static String SYNC_BANK_REFUND_URL = "port/pay/sdkRefund";

    //PC收银pcpos
    public static String REQ_4_ADMIN_LOGIN = "adminLogin";//管理员登录
    public static String REQ_4_MALL_ORDER_LIST = "cashier/mallOrder";//订单列表
    public static String REQ_4_MALL_ORDERS_ACCEPT = "cashier/updateOrderForReceived";//接单
    public static String REQ_4_MALL_MY_LIST = "cashier/orderInformation/";//我的订单
    public static String REQ_4_MALL_DEPART = "cashier/updateOrderForDeparted/";//配送
    public static String REQ_4_MALL_MODIFY_2_ME = "cashier/changeToMeForOrder/";//转单
    public static String REQ_4_MALL_2_COMPLETE = "cashier/updateOrderForComplete/";//完成
    public static String REQ_4_MALL_2_CANCEL = "cashier/updateOrderForCancel/";//取消
    public static String REQ_4_MALL_2_REPRINT = "cashier/sendMsgToIOTDevice/";//重新打印
    public static String REQ_4_MALL_AUTO_STATUS = "cashier/queryAutomaticOrderStatus/";//查询自动接单状态
    public static String REQ_4_MALL_AUTO_STATUS_UPDATE = "cashier/updateAutomaticOrderStatus/";//更新自动接单状态

    public static String REQ_4_MALL_AGREE_CANCEL = "cashier/agreeCancel/";//同意取消订单
    public static String REQ_4_MALL_REFUSE_CANCEL = "cashier/rejectCancel/";//不同意取消

    public static String REQ_4_MALL_REFUND_INFO = "cashier/refundInfo/";//查询退款请求信息
    public static String REQ_4_MALL_AGREE_MONEY = "cashier/agreeRefundOnlyMoney/";//同意退款
    public static String REQ_4_MALL_AGREE_MONEY_GOODS = "cashier/agreeRefund/";//同意退款货
    public static String REQ_4_MALL_REFUSE_MONEY = "cashier/rejectRefundOnlyMoney/";//拒绝退款
    public static String REQ_4_MALL_REFUND_VERIFY = "cashier/validateRefundPwd";//退款密码校验
    public static String REQ_4_MALL_AUTO_CANCEL_SETTING = "cashier/configAutoCancel";
    public static String REQ_4_MALL_USEPREPURCHASECODE = "cashier/cashierMall/usePrePurchaseCode";

    /**
     * 版本号,作为请求头version上送
     */
    private static String versionName = LauncherHelper.getVersionName(LauncherApplication.getDefaultApplication().getPackageName());


    /**
     * post方式获取数据
     *
     * @param urlStrOld 相对路径
     * @param urlParas  请求参数
     * @return ResultBlockDTO中的字段有：
     * <ul>
     * <li>requestResult ：是否请求到数据
     * <li>errorType ：请求出错类型
     * <li>resultFromServer：服务端返回的数据
     * </ul>
     */
    public static ResultBlockDTO postRequest(String urlStrOld, Map<String, String> urlParas) {
        // Validates the input, builds the full URL with getNewUrl, sets the common headers, signs
        // the caller's map in place and posts it as a UTF-8 form; on HTTP 200 the trimmed body is
        // stored with REQUEST_SUCCESS. Because signing mutates urlParas, the map must accept put.
        // Reusing the map for a second call sends it with the signType, uid and sign left by the
        // first call.
        ResultBlockDTO stateInfo = new ResultBlockDTO();
        // An empty path or a null map returns URL_PARA_ERROR at once, before any URL is built or
        // any network call is made.
        if (StringUtils.hasText(urlStrOld) && (urlParas != null)) {//入参有效
        } else {//入参校验错误
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(URL_PARA_ERROR);
            return stateInfo;
        }
        // getNewUrl runs outside the try blocks, so an exception it raises, such as one caused by
        // httpdns not being initialised yet, reaches the caller instead of becoming CONNECT_ERROR.
        String urlStr = getNewUrl(urlStrOld);
        // Post请求必须要http的前缀
        HttpPost postMethod = null;
        try {
            URI uri = new URI(urlStr);
            postMethod = new HttpPost(uri);
        } catch (URISyntaxException e) {
            // URI格式错误时把空格替换为+后重试
            urlStr = urlStr.replace(' ', '+');
            postMethod = new HttpPost(urlStr);
            e.printStackTrace();
        }
        // Header values come from static state and the current user, not from the parameters, so
        // setting them before signing changes nothing in the body.
        setReqHeader(postMethod);
        HttpClient httpClient = getHttpClient();
        // Must run before the pair list is built so that signType, uid and sign are part of the
        // posted form. It sits outside the try, so a map that rejects put throws to the caller.
        addCommonNetParas(urlParas);
        HttpResponse response = null;
        try {
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : urlParas.entrySet()) {
                String key = entry.getKey();
                // A null value is posted as an empty string rather than dropped, so the key still
                // reaches the server.
                String value = entry.getValue() == null ? "" : entry.getValue();
                LogMi.i(TAG, "key=" + key + " value=" + value);
                NameValuePair pair = new BasicNameValuePair(key, value);
                data.add(pair);
            }
            // The pairs are percent-encoded in UTF-8 into a form body; for example a value of 1 2
            // under key a is sent as a=1+2.
            postMethod.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            response = httpClient.execute(postMethod);
            if (response != null) {
                int code = response.getStatusLine().getStatusCode();
                LogMi.i(TAG, "code=" + code);
                // Only exactly 200 counts as success. Any other status, including other 2xx codes,
                // gives SERVER_ERROR, and the request is aborted so its connection is dropped
                // without the body being read.
                if (code == HttpStatus.SC_OK) {
                    // 返回服务端结果, 其中有可能是json数据
                    String result = EntityUtils.toString(response.getEntity())
                            .trim();
                    stateInfo.setRequestResult(true);
                    stateInfo.setResultFromServer(result);
                    stateInfo.setErrorType(REQUEST_SUCCESS);
                } else {
                    // 服务端返回错误
                    stateInfo.setRequestResult(false);
                    stateInfo.setErrorType(SERVER_ERROR);
                    postMethod.abort();
                }
            } else {
                postMethod.abort();
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException, HttpHostConnectException and UnknownHostException are
            // IOException subtypes caught ahead of IOException only so the log names which one
            // occurred; every catch here sets CONNECT_ERROR.
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "ClientProtocolException e: ", e);
        } catch (HttpHostConnectException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "HttpHostConnectException e: ", e);
        } catch (UnknownHostException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "UnknownHostException e: ", e);
        } catch (IOException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "IOException e: ", e);
        } catch (Exception e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "Exception e: ", e);
        } finally {
            // The client belongs to this call alone, so shutting its connection manager down in
            // finally closes the socket on every path, including aborts and exceptions.
            if (httpClient != null) {
                (httpClient.getConnectionManager()).shutdown();
            }
        }
        return stateInfo;
    }

    /**
     * Adds the headers shared by the backend calls. Host is forced to HOST_DNS so the server still
     * sees the host name when getNewUrl has put an IP in the URL. channel, version and publicIP
     * come from static state, and terminalNo is added only once a user is logged in.
     */
    private static void setReqHeader(HttpRequestBase requestBase) {
        //设置统一域名
        requestBase.setHeader("Host", HttpUtils.HOST_DNS);
        // 增加channel头(客户数据类型:如安卓, ios, pc, wxapp)
        requestBase.setHeader("channel", DeviceTypeEnum.LAMIC_ANDROID.getIndex() + "");
        // 增加version头
        requestBase.setHeader("version", versionName);
        // 增加终端IP
        requestBase.setHeader("publicIP", LauncherApplication.PUB_NET_IP);
        //添加终端号信息
        UserDTO userInfo = LauncherApplication.getDefaultApplication().getUserInfo();
        if (userInfo != null) {
            requestBase.setHeader("terminalNo", userInfo.getTerminalNo());
        }
    }


    public static CResultBlockDTO postRequestCommon(String urlStrOld, Map<String, String> urlParas) {
        // Same flow as postRequest, including in-place signing of urlParas, but it returns a
        // CResultBlockDTO and also reports a null response as CONNECT_ERROR.
        CResultBlockDTO stateInfo = new CResultBlockDTO();
        if (StringUtils.hasText(urlStrOld) && (urlParas != null)) {//入参有效
        } else {//入参校验错误
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(URL_PARA_ERROR);
            return stateInfo;
        }
        String urlStr = getNewUrl(urlStrOld);
        // Post请求必须要http的前缀
        HttpPost postMethod = null;
        try {
            URI uri = new URI(urlStr);
            postMethod = new HttpPost(uri);
        } catch (URISyntaxException e) {
            // URI格式错误时把空格替换为+后重试
            urlStr = urlStr.replace(' ', '+');
            postMethod = new HttpPost(urlStr);
            e.printStackTrace();
        }
        setReqHeader(postMethod);
        HttpClient httpClient = getHttpClient();
        addCommonNetParas(urlParas);
        HttpResponse response = null;
        try {
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : urlParas.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue() == null ? "" : entry.getValue();
                LogMi.i(TAG, "key=" + key + " value=" + value);
                NameValuePair pair = new BasicNameValuePair(key, value);
                data.add(pair);
            }
            postMethod.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            response = httpClient.execute(postMethod);
            if (response != null) {
                int code = response.getStatusLine().getStatusCode();
                LogMi.i(TAG, "code=" + code);
                if (code == HttpStatus.SC_OK) {
                    // 返回服务端结果, 其中有可能是json数据
                    String result = EntityUtils.toString(response.getEntity())
                            .trim();
                    stateInfo.setRequestResult(true);
                    stateInfo.setResultFromServer(result);
                    stateInfo.setErrorType(REQUEST_SUCCESS);
                } else {
                    // 服务端返回错误
                    stateInfo.setRequestResult(false);
                    stateInfo.setErrorType(SERVER_ERROR);
                    postMethod.abort();
                }
            } else {
                // 未到达服务器
                stateInfo.setRequestResult(false);
                stateInfo.setErrorType(CONNECT_ERROR);
                postMethod.abort();
            }
        } catch (ClientProtocolException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "ClientProtocolException e: ", e);
        } catch (HttpHostConnectException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "HttpHostConnectException e: ", e);
        } catch (UnknownHostException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "UnknownHostException e: ", e);
        } catch (IOException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "IOException e: ", e);
        } catch (Exception e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "Exception e: ", e);
        } finally {
            if (httpClient != null) {
                (httpClient.getConnectionManager()).shutdown();
            }
        }
        return stateInfo;
    }

    public static CResultBlockDTO postRequestCommonNoSign(String urlStrOld, Map<String, String> urlParas) {
        // Same as postRequestCommon except that addCommonNetParas is never called. The form
        // carries only the caller's own pairs, and urlParas is left unmodified.
        CResultBlockDTO stateInfo = new CResultBlockDTO();
        if (StringUtils.hasText(urlStrOld) && (urlParas != null)) {//入参有效
        } else {//入参校验错误
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(URL_PARA_ERROR);
            return stateInfo;
        }
        String urlStr = getNewUrl(urlStrOld);
        // Post请求必须要http的前缀
        HttpPost postMethod = null;
        try {
            URI uri = new URI(urlStr);
            postMethod = new HttpPost(uri);
        } catch (URISyntaxException e) {
            // URI格式错误时把空格替换为+后重试
            urlStr = urlStr.replace(' ', '+');
            postMethod = new HttpPost(urlStr);
            e.printStackTrace();
        }
        setReqHeader(postMethod);
        HttpClient httpClient = getHttpClient();
        // There is no signing step here, but the headers from setReqHeader, including terminalNo,
        // are still sent.
        HttpResponse response = null;
        try {
            List<NameValuePair> data = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> entry : urlParas.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue() == null ? "" : entry.getValue();
                LogMi.i(TAG, "key=" + key + " value=" + value);
                NameValuePair pair = new BasicNameValuePair(key, value);
                data.add(pair);
            }
            postMethod.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
            response = httpClient.execute(postMethod);
            if (response != null) {
                int code = response.getStatusLine().getStatusCode();
                LogMi.i(TAG, "code=" + code);
                if (code == HttpStatus.SC_OK) {
                    // 返回服务端结果, 其中有可能是json数据
                    String result = EntityUtils.toString(response.getEntity())
                            .trim();
                    stateInfo.setRequestResult(true);
                    stateInfo.setResultFromServer(result);
                    stateInfo.setErrorType(REQUEST_SUCCESS);
                } else {
                    // 服务端返回错误
                    stateInfo.setRequestResult(false);
                    stateInfo.setErrorType(SERVER_ERROR);
                    postMethod.abort();
                }
            } else {
                // 未到达服务器
                stateInfo.setRequestResult(false);
                stateInfo.setErrorType(CONNECT_ERROR);
                postMethod.abort();
            }
        } catch (ClientProtocolException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "ClientProtocolException e: ", e);
        } catch (HttpHostConnectException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "HttpHostConnectException e: ", e);
        } catch (UnknownHostException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "UnknownHostException e: ", e);
        } catch (IOException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "IOException e: ", e);
        } catch (Exception e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "Exception e: ", e);
        } finally {
            if (httpClient != null) {
                (httpClient.getConnectionManager()).shutdown();
            }
        }
        return stateInfo;
    }

    /**
     * 真实环境接口
     *
     * @param urlStr
     * @param urlParas
     * @return
     */
    public static ResultBlockDTO post4TrueDomain(String urlStr, String urlParas) {
        // Posts urlParas as a raw UTF-8 string body to a full URL taken as given. It uses no
        // getNewUrl, no HTTPDNS, no common headers and no signing.
        ResultBlockDTO stateInfo = new ResultBlockDTO();
        if (!StringUtils.hasText(urlStr)) {//入参不合法
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(URL_PARA_ERROR);
            return stateInfo;
        }
        HttpPost postMethod;
        try {
            URI uri = new URI(urlStr);
            postMethod = new HttpPost(uri);
        } catch (URISyntaxException e) {
            // URI格式错误时把空格替换为+后重试
            urlStr = urlStr.replace(' ', '+');
            postMethod = new HttpPost(urlStr);
            Log.e(TAG, "URISyntaxException e: ", e);
        }
        HttpClient httpClient = getHttpClient();
        HttpResponse response = null;
        try {
            StringEntity se = null;
            // When urlParas has no text, an empty entity is sent instead of passing urlParas to
            // StringEntity.
            if (!StringUtils.hasText(urlParas)) {
                se = new StringEntity("", "UTF-8");
            } else {
                se = new StringEntity(urlParas, "UTF-8");
            }
            postMethod.setEntity(se);
            response = httpClient.execute(postMethod);
            if (response != null) {
                int code = response.getStatusLine().getStatusCode();
                String reasonPhrase = response.getStatusLine().getReasonPhrase();
                if (code == HttpStatus.SC_OK) {
                    LogMi.i(TAG, "Request success!");
                    HttpEntity entity = response.getEntity();
                    // 返回服务端结果, 其中有可能是json数据
                    String result = EntityUtils.toString(entity).trim();
                    stateInfo.setRequestResult(true);
                    stateInfo.setResultFromServer(result);
                    stateInfo.setErrorType(REQUEST_SUCCESS);
                } else {
                    // 服务端返回错误
                    LogMi.i(TAG, "Except uri::" + urlStr + " code=" + code + "\n" + reasonPhrase);
                    postMethod.abort();
                }
            } else {
                postMethod.abort();
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException maps to CONNECT_ERROR, but every other IOException,
            // including connect timeouts and unknown hosts, maps to SERVER_ERROR here, unlike
            // postRequest.
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "ClientProtocolException e: ", e);
        } catch (IOException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(SERVER_ERROR);
            Log.e(TAG, "IOException e: ", e);
        } catch (Exception e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(SERVER_ERROR);
            Log.e(TAG, "Exception e: ", e);
        } catch (Throwable e) {
            // 其余错误不再抛出,直接返回当前结果
        } finally {
            if (httpClient != null) {
                (httpClient.getConnectionManager()).shutdown();
            }
        }
        return stateInfo;
    }

    /**
     * 使用get方式请求
     *
     * @param urlStr    ：url
     * @param urlParas  ：后边名称-值对
     * @return 请求成功时返回服务端数据,否则返回null
     */
    public static String getRequest(String urlStr, Map<String, String> urlParas) {
        // Appends urlParas to urlStr as a query string, runs a GET and returns the untrimmed body
        // on HTTP 200. Every other outcome returns null: a non-200 status, an exception or an
        // OutOfMemoryError. urlStr is used as a full URL, without getNewUrl, common headers or
        // signing.
        if (!StringUtils.hasText(urlStr)) {//入参不合法
            return null;
        }
        // A null map sends urlStr unchanged. Keys are appended raw and only values are
        // URL-encoded, in the map's iteration order.
        if (urlParas != null) {
            StringBuilder url = new StringBuilder(urlStr);
            url.append('?');
            Iterator<Map.Entry<String, String>> its = urlParas.entrySet().iterator();
            while (its.hasNext()) {
                Map.Entry<String, String> entry = its.next();
                String key = entry.getKey();
                String value = (entry.getValue() == null) ? "" : entry.getValue();
                url.append(key);
                url.append('=');
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                    url.append(value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                url.append('&');
            }
            // Every pair ends with '&', so removing the last character drops the trailing one:
            // {a=1 2, b=null} gives url?a=1+2&b=. With an empty map the only character appended is
            // '?', which is removed again, leaving urlStr as it was.
            url.deleteCharAt(url.length() - 1);
            urlStr = url.toString();
        }
        HttpGet getMethod;
        try {
            URI uri = new URI(urlStr);
            getMethod = new HttpGet(uri);
        } catch (URISyntaxException e) {
            // URI格式错误时把空格替换为+后重试
            urlStr = urlStr.replace(' ', '+');
            getMethod = new HttpGet(urlStr);
            Log.e(TAG, "URISyntaxException e: ", e);
        }
        HttpClient httpClient = getHttpClient();
        HttpResponse response = null;
        try {
            response = httpClient.execute(getMethod);
            // 判断是否到达服务器
            if (response != null) {
                int httpCode = response.getStatusLine().getStatusCode();
                Log.d(TAG, "getRequest httpCode: " + httpCode);
                if (httpCode == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    // Returning inside the try still runs finally, which shuts the client down
                    // after the body has been read fully into the string.
                    return EntityUtils.toString(entity);
                } else {
                    // 服务端返回错误
                    getMethod.abort();
                }
            } else {
                getMethod.abort();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception e: ", e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OutOfMemoryError e: ", e);
            return null;
        } finally {
            if (httpClient != null) {
                (httpClient.getConnectionManager()).shutdown();
            }
        }
        return null;
    }

    /**
     * 获取HttpClient对象
     *
     * @return
     */
    public static HttpClient getHttpClient() {
        // Builds a fresh DefaultHttpClient on every call, with 60 s connect and read timeouts,
        // redirect following and a fixed browser User-Agent. The caller owns the returned client
        // and must shut down its connection manager.
        HttpParams httpParameters = new BasicHttpParams();
        // 连接超时(接口调用超时时间)
        HttpConnectionParams.setConnectionTimeout(httpParameters, DEF_CONN_TIMEOUT);
        // 套接字超时(网络传送超时时间)
        HttpConnectionParams.setSoTimeout(httpParameters, DEF_SOCKET_TIMEOUT);
        // 8 KB socket buffer size hint for the client's reads and writes.
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);

        // 设置重定向
        HttpClientParams.setRedirecting(httpParameters, true);

        // 设置 user-agent
        String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
        // Every request made through these clients carries this same desktop-browser User-Agent
        // rather than one naming the app.
        HttpProtocolParams.setUserAgent(httpParameters, userAgent);

        return new DefaultHttpClient(httpParameters);
    }

    /**
     * 向服务器上传文件
     *
     * @param multipartEntity ：二进制多部件实体：用于一次传送<文件+基本的String名-值对>的需求
     * @param urlServer       ：url
     * @return 服务端返回的success字段
     * @throws IOException
     * @throws JSONException
     */
    public static boolean postFile(MultipartEntity multipartEntity, String urlServer) throws IOException, JSONException {
        // Uploads a multipart entity to a path resolved with getNewUrl and returns the boolean
        // success field of the JSON reply. The result is false when there is no response entity,
        // the JSON is malformed or the success key is missing. Exceptions from execute are not
        // caught and reach the caller as IOException.
        urlServer = getNewUrl(urlServer);
        HttpPost httppost = new HttpPost(urlServer);
        setReqHeader(httppost);
        httppost.setEntity(multipartEntity);
        HttpClient httpclient = getHttpClient();
        HttpResponse response = httpclient.execute(httppost);
        HttpEntity resEntity = response.getEntity();
        boolean result = false;
        System.out.println(response.getStatusLine());// 通信ok?
        if (resEntity != null) {
            String json = EntityUtils.toString(resEntity, "utf-8");
            try {
                JSONObject jobj = new JSONObject(json);
                result = jobj.getBoolean("success");
                LogMi.e(TAG, "upload success result=" + result);
            } catch (Exception e) {
                LogMi.e(TAG, "upload failure e=" + e.getMessage());
            }
        }
        // consumeContent releases the response stream before the client is shut down.
        if (resEntity != null) {
            resEntity.consumeContent();
        }

        httpclient.getConnectionManager().shutdown();
        return result;
    }

    public static String getNewUrl(String oldUrl) {
        String newUrl = "";
        if (isTestEnvironment) {
            // 测试环境不走httpdns方案
            newUrl = TEST_URL_DOMAIN + oldUrl;
            Log.d(TAG, "testUrl: " + newUrl);
        } else {
            newUrl = HOST + oldUrl;
            String ip = httpdns.getIpByHostAsync(HOST_DNS);
            Log.d(TAG, "url1: " + newUrl + "\n" + "ip=" + ip);
            // An answer that is empty or contains no dot, such as an IPv6 address, leaves the
            // domain URL untouched. replaceFirst treats HOST_DNS as a regular expression in which
            // each dot matches any character, but because HOST contains the name literally, the
            // first match is still the host part.
            if (StringUtils.hasText(ip) && ip.contains(".")) {
                // 用httpdns解析到的IP替换域名
                newUrl = newUrl.replaceFirst(HOST_DNS, ip);
            }
            Log.d(TAG, "url2: " + newUrl);
        }
        return newUrl;
    }

    /**
     * Creates the HTTPDNS service, installs a filter that disables it while an HTTP proxy is
     * configured, and pre-resolves LAMIC_HOSTS. It must run before the first production getNewUrl
     * call. If any step throws, the error is only logged, and httpdns may stay null or be only
     * partly configured.
     */
    public static void initHttpDns(final Context ctx) {
        try {
            // 初始化httpdns sdk
            HttpUtils.httpdns = HttpDns.getService(ctx, ACCOUNT_ID);
            // 设置降级过滤器,根据当前网络状况返回是否降级
            DegradationFilter degradationFilter = new DegradationFilter() {


                // 存在代理时降级
                @Override
                public boolean shouldDegradeHttpDNS(String hostName) {
                    // Evaluated on each call of the filter, so a proxy set or cleared later is
                    // seen on the next check; the filter keeps ctx for as long as the service
                    // holds it.
                    return HttpUtils.detectIfProxyExist(ctx);
                }
            };

            httpdns.setDegradationFilter(degradationFilter);
            // 预请求host
            httpdns.setPreResolveHosts(LAMIC_HOSTS);
        } catch (Exception e) {
            Log.e(TAG, "initHttpDns e= ", e);
        }
    }

    public static boolean detectIfProxyExist(Context context) {
        String ip = null;
        int port = -1;
        boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        if (IS_ICS_OR_LATER) {
            ip = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // A missing port property is parsed as "-1", the same value the check below treats as
            // no proxy.
            port = Integer.parseInt((portStr != null ? portStr : "-1"));
        } else {
            ip = Proxy.getHost(context);
            port = Proxy.getPort(context);
        }
        if (ip == null || port == -1) {
            return false;
        }
        return true;
    }

    /**
     * Sends the admin login as a GET to the HTTPS business domain chosen by isTestEnvironment.
     * getRequest URL-encodes the parameter values and returns the body, or null on any failure,
     * with no Host header, signing or HTTPDNS involved.
     */
    public static String getAdminLoginInfo(Map<String, String> urlParas) {
        String host = isTestEnvironment ? TEST_URL_DOMAIN_HTTPS : URL_DOMAIN_HTTPS;
        return getRequest(host + REQ_4_ADMIN_LOGIN, urlParas);
    }

    /**
     * A form post like postRequest, but the caller chooses the charset, which is used both to
     * encode the form and to decode the reply; the reply is read through changeInputStream without
     * trimming. params is signed in place first, so the sign covers the same pairs that are
     * posted.
     */
    public static CResultBlockDTO postByForm(String path, Map<String, String> params, String encode) {
        CResultBlockDTO stateInfo = new CResultBlockDTO();
        if (StringUtils.hasText(path) && (params != null)) {//入参有效

        } else {//入参校验错误
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(URL_PARA_ERROR);
            return stateInfo;
        }
        String newUrl = getNewUrl(path);
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        addCommonNetParas(params);
        // Values are passed through unchanged here, null included, whereas postRequest turns null
        // into an empty string.
        if (!params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                pairs.add(new BasicNameValuePair(entry.getKey(), entry
                        .getValue()));
            }
        }
        UrlEncodedFormEntity entity = null;
        HttpClient client = getHttpClient();
        try {
            // An unknown charset name makes this constructor throw UnsupportedEncodingException
            // before any request is sent, and that is reported as CONNECT_ERROR.
            entity = new UrlEncodedFormEntity(pairs, encode);
            HttpPost request = new HttpPost(newUrl);
            setReqHeader(request);
            request.setEntity(entity);

            HttpResponse response = client.execute(request);
            if (response != null) {
                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    // 返回字符串结果
                    InputStream inputStream = response.getEntity().getContent();
                    String resultStr = changeInputStream(inputStream, encode);
                    stateInfo.setRequestResult(true);
                    stateInfo.setResultFromServer(resultStr);
                    stateInfo.setErrorType(REQUEST_SUCCESS);
                } else {
                    LogMi.i(TAG, "Except uri::" + newUrl + " code=" + code + "\n" + response.getStatusLine().getReasonPhrase());
                    // 服务端返回错误
                    stateInfo.setRequestResult(false);
                    stateInfo.setErrorType(SERVER_ERROR);
                    request.abort();
                }
            } else {
                request.abort();
            }

        } catch (UnsupportedEncodingException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "UnsupportedEncodingException e: ", e);
        } catch (ClientProtocolException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "ClientProtocolException e: ", e);
        } catch (IOException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "IOException e: ", e);
        } catch (Exception e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "Exception e: ", e);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error and passes the Exception catch, so it is caught
            // separately and also reported as CONNECT_ERROR.
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "OutOfMemoryError e: ", e);
        } finally {
            if (client != null) {
                (client.getConnectionManager()).shutdown();
            }
        }
        return stateInfo;
    }

    /**
     * Collects the whole stream in 1 KB reads and decodes the bytes only at the end, so a
     * multibyte character split across two reads still decodes correctly. A null stream, a read
     * error or an unknown charset name all yield an empty string; UnsupportedEncodingException is
     * an IOException and lands in the same catch.
     */
    private static String changeInputStream(InputStream inputStream, String encode) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        String result = "";
        if (inputStream != null) {
            try {
                while ((len = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, len);
                }
                result = new String(outputStream.toByteArray(), encode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * addCommonNetParas:为请求添加公共参数. <br/>
     * 1.添加用户ID<br>
     * 2.添加签名以及签名标示
     *
     * @param params
     */
    private static void addCommonNetParas(Map<String, String> params) {
        //用户信息，登陆后获得
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        // Adds signType and uid to the caller's map, then computes sign over the map as it stands,
        // so the signed content includes signType and uid but not the sign itself; sign must
        // therefore be put last. With no logged-in user the map is left untouched and the request
        // goes out unsigned.
        if (userDTO != null) {
            params.put("signType", SIGN_TYPE);
            params.put("uid", userDTO.getUid());
            params.put("sign", SignUtils.sign(userDTO.getSignKey(), params));
            Log.d(TAG, "userDTO sign added");
        } else {
            Log.d(TAG, "this request has no user");
        }
    }

    /**
     * 获取到当前用户参数
     *
     * @param params
     * @return 无用户时返回null
     */
    public static Map<String, String> getCommonNetParas(Map<String, String> params) {
        //用户信息，登陆后获得
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        // Same signing steps as addCommonNetParas, returning the same map instance it modified.
        // With no logged-in user it returns null without touching params, so callers must check
        // the result before using it.
        if (userDTO != null) {
            params.put("signType", SIGN_TYPE);
            params.put("uid", userDTO.getUid());
            params.put("sign", SignUtils.sign(userDTO.getSignKey(), params));
        } else {
            return null;
        }
        return params;
    }


    /**
     * addCommonNetParas:为请求添加公共参数. <br/>
     * 1.添加用户ID<br>
     * 2.添加签名以及签名标示
     *
     * @param params
     */
    private static void addCommonNetParas(JSONObject params) {
        //用户信息，登陆后获得
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        // Signs a JSON body. signType and uid are added to the object, the object is flattened by
        // json2Map for signing, and sign is added last. If any step throws, the exception is only
        // logged, so the object may hold signType and uid without sign.
        if (userDTO != null) {
            try {
                params.put("signType", SIGN_TYPE);
                params.put("uid", userDTO.getUid());
                params.put("sign", SignUtils.sign(userDTO.getSignKey(), json2Map(params)));
                Log.d(TAG, "userDTO sign added");
            } catch (Exception e) {
                Log.e(TAG, "addCommonNetParas ex=" + e.getMessage());
            }
        } else {
            Log.w(TAG, "this request has no user");
        }
    }

    /**
     * 将 JSONObject 转换为 Map
     *
     * @param jsonObject
     * @return
     */
    private static Map<String, String> json2Map(JSONObject jsonObject) {
        // Copies each top-level key with its getString value, which turns numbers, booleans and
        // nested objects into text. A key whose read throws JSONException is logged and left out
        // of the map, and so out of the signature.
        Map<String, String> result = new HashMap<String, String>();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = null;
            try {
                value = jsonObject.getString(key);
                result.put(key, value);
            } catch (JSONException e) {
                Log.e(TAG, "addCommonNetParas json ex=" + e.getMessage());
            }

        }
        return result;
    }

    public static String getPubNetIp() {
        String netIP = "";
        try {
            URL infoUrl = null;
            InputStream inStream = null;
            HttpURLConnection httpConnection = null;

            infoUrl = new URL("http://pv.sohu.com/cityjson?ie=utf-8");
            URLConnection connection = infoUrl.openConnection();
            httpConnection = (HttpURLConnection) connection;
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inStream = httpConnection.getInputStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inStream, "utf-8"));

                StringBuilder strber = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    strber.append(line + "\n");
                }

                inStream.close();

                // 从反馈的结果中提取出IP地址
                int start = strber.indexOf("{");
                int end = strber.indexOf("}");
                // The cut stops at the first '}', so the JSON object must be flat; a nested object
                // would be truncated and fail to parse.
                String json = strber.substring(start, end + 1);
                if (json != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        netIP = jsonObject.optString("cip");
                    } catch (JSONException e) {
                        Log.w(TAG, "JSONException e::", e);
                    }
                }
            }

        } catch (MalformedURLException e) {
            Log.w(TAG, "MalformedURLException e::", e);
        } catch (Exception e) {
            Log.w(TAG, "Exception e::", e);
        } catch (Throwable e) {
            // 其余错误不再抛出,直接返回当前结果
        }
        return netIP;
    }

    /**
     * 获取管理员相关信息
     *
     * @param srcUri
     * @param jsonParas
     * @return
     */
    public static CResultBlockDTO postJson4Admin(String srcUri, String jsonParas) {
        // Posts a JSON string to the admin HTTPS domain chosen by isTestEnvironment, using
        // setReqHeader4Admin's headers instead of the common ones, with no signing or HTTPDNS. On
        // HTTP 200 the trimmed body is returned with REQUEST_SUCCESS. On any other status the
        // error body is still read and stored as resultFromServer with SERVER_ERROR, so callers
        // can show the server's message.
        CResultBlockDTO stateInfo = new CResultBlockDTO();
        if (!StringUtils.hasText(srcUri)) {//入参不合法
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(URL_PARA_ERROR);
            return stateInfo;
        }
        String host = isTestEnvironment ? TEST_URL_DOMAIN_HTTPS : URL_DOMAIN_HTTPS;
        String uriStr = host + srcUri;
        LogMi.d(TAG, "postJson4Admin url=" + uriStr);
        HttpPost postMethod = null;
        try {
            URI uri = new URI(uriStr);
            postMethod = new HttpPost(uri);
        } catch (URISyntaxException e) {
            // URI格式错误时把空格替换为+后重试
            uriStr = uriStr.replace(' ', '+');
            postMethod = new HttpPost(uriStr);
            Log.e(TAG, "URISyntaxException e: ", e);
        }
        setReqHeader4Admin(postMethod);
        HttpClient httpClient = getHttpClient();
        HttpResponse response = null;
        try {
            StringEntity se = null;
            if (jsonParas == null) {
                se = new StringEntity("UTF-8");
            } else {
                LogMi.d(TAG, "params=" + jsonParas);
                // These logs read the headers set by setReqHeader4Admin; tmpayadminid is present
                // only when a user is logged in.
                LogMi.v(TAG, "head1=" + postMethod.getFirstHeader("tmpayadminid").getValue());
                LogMi.v(TAG, "head2=" + postMethod.getFirstHeader("Content-type").getValue());
                se = new StringEntity(jsonParas, "UTF-8");
            }
            se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
            postMethod.setEntity(se);
            response = httpClient.execute(postMethod);
            if (response != null) {
                int code = response.getStatusLine().getStatusCode();
                if (code == HttpStatus.SC_OK) {
                    LogMi.i(TAG, "Request success!");
                    HttpEntity entity = response.getEntity();
                    // 返回服务端结果, 其中有可能是json数据
                    String result = EntityUtils.toString(entity).trim();
                    stateInfo.setRequestResult(true);
                    stateInfo.setResultFromServer(result);
                    stateInfo.setErrorType(REQUEST_SUCCESS);
                } else {
                    LogMi.e(TAG, "Except uri::" + uriStr + " code=" + code + "\n"
                            + response.getStatusLine().getReasonPhrase() + "\n"
                            + response.getStatusLine().toString());
                    // 服务端返回错误
                    stateInfo.setErrorType(SERVER_ERROR);
                    stateInfo.setServerErrorCode(URL_PARA_ERROR);
                    String msg = EntityUtils.toString(response.getEntity()).trim();
                    stateInfo.setResultFromServer(msg);
                    postMethod.abort();
                }
            } else {
                postMethod.abort();
            }
        } catch (ClientProtocolException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(CONNECT_ERROR);
            Log.e(TAG, "ClientProtocolException e: ", e);
        } catch (IOException e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(SERVER_ERROR);
            Log.e(TAG, "IOException e: ", e);
        } catch (Exception e) {
            stateInfo.setRequestResult(false);
            stateInfo.setErrorType(SERVER_ERROR);
            Log.e(TAG, "Exception e: ", e);
        } catch (Throwable e) {
            // 其余错误不再抛出,直接返回当前结果
        } finally {
            if (httpClient != null) {
                (httpClient.getConnectionManager()).shutdown();
            }
        }
        return stateInfo;
    }

    /**
     * Marks the body as JSON and identifies the admin through the tmpayadminid header, taken from
     * the user's cookie message; with no logged-in user only Content-Type is set. Unlike
     * setReqHeader, it sends no Host, channel, version, publicIP or terminalNo.
     */
    private static void setReqHeader4Admin(HttpRequestBase requestBase) {
        requestBase.setHeader("Content-Type", "application/json");
        //添加管理员标识
        UserDTO userInfo = LauncherApplication.getDefaultApplication().getUserInfo();
        if (userInfo != null) {
            requestBase.setHeader("tmpayadminid", userInfo.getUserCookieMsg());
        }
    }
}
