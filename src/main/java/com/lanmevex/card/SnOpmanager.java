/*
 * Reads and changes the push setting of the logged-in terminal over HTTP, and pulls an sn value
 * out of scanned URLs. Both requests take the terminal number from the current user and set it as
 * parameters on the shared ApiHttp instance just before posting. Each reply is parsed with
 * fastjson and reported through one SnOpCallBack.SnOpResult call. The parameters live on the
 * shared instance, so each setParamsWithMap call must come right before its post.
 */
package com.lanmevex.card;

import com.alibaba.fastjson.JSONObject;
import com.android.launcher2.LauncherApplication;
import com.lanmevex.http.UserDTO;
import com.lanmevex.http.hlhttp.ApiCallback;
import com.lanmevex.http.hlhttp.ApiHttp;
import com.lanmevex.http.hlhttp.ApiRequest;

import java.util.HashMap;
import java.util.Map;

public class SnOpmanager {


    /**
     * Created lazily by getInstance. The class-level lock serializes its first creation.
     */
    private static SnOpmanager instance = null;

    private SnOpmanager() {
    }

    public static SnOpmanager getInstance() {
        if (instance == null) {
            synchronized (SnOpmanager.class) {
                if (instance == null) {
                    instance = new SnOpmanager();
                }
            }
        }
        return instance;
    }

    /**
     * 请求云喇叭开启状态
     */
    public void reqYunBugleFlag(final SnOpCallBack snOpCallBack) {

        //get terminal no
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        String terminalNo = userDTO.getTerminalNo();


        Map<String, String> reqMap = new HashMap<>();
        reqMap.put("terminalNo", terminalNo);


        // Sets the parameters on the shared ApiHttp instance, and the post on the next line sends
        // them.
        ApiHttp.getInstance().setParamsWithMap(reqMap);
        ApiHttp.getInstance().postToList("https://api.example/business/device/queryPushType", null, new ApiCallback() {
            @Override
            public void onSuccess(Object _resultData, ApiRequest.RequestFlag flag) {

                JSONObject jsonObject = JSONObject.parseObject((String) _resultData);
                boolean isResultTrue = jsonObject.getBoolean("isResultTrue");
                if (isResultTrue == true) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    Integer pushType = data.getInteger("pushType");
                    // pushType 1 reports success with an empty message, and 2 reports success with
                    // the sn from data. Any other value makes no callback at all.
                    if (pushType == 1) {
                        snOpCallBack.SnOpResult(true, "");
                    } else if (pushType == 2) {
                        String snNum = data.getString("sn");
                        snOpCallBack.SnOpResult(true, snNum);
                    }

                } else {
                    // When the server reports failure, its resultMsg is passed through as the
                    // message.
                    String resultMsg = jsonObject.getString("resultMsg");
                    snOpCallBack.SnOpResult(false, resultMsg);
                }


            }

            @Override
            public void onError(String _errors, ApiRequest.RequestFlag flag) {
                // A network error reports a fixed message, and the error text in _errors is not
                // passed on.
                snOpCallBack.SnOpResult(false, "\u8bf7\u6c42\u5f02\u5e38");
            }
        });
    }

    /**
     * 修改云喇叭状态
     */
    public void changeYunBugleReq(final boolean isOpen, String sn, final SnOpCallBack snOpCallBack) {
        //get terminal no
        UserDTO userDTO = LauncherApplication.getDefaultApplication().getUserInfo();
        String terminalNo = userDTO.getTerminalNo();


        Map<String, String> reqMap = new HashMap<>();
        reqMap.put("terminalNo", terminalNo);
        reqMap.put("sn", sn);
        // Sends "2" when opening and "1" when closing. These are the same values the query reads
        // back, where 2 comes with an sn.
        reqMap.put("pushtype", isOpen ? "2" : "1");

        ApiHttp.getInstance().setParamsWithMap(reqMap);
        ApiHttp.getInstance().postToList("https://api.example/business/device/bindVoicebox", null, new ApiCallback() {
            @Override
            public void onSuccess(Object _resultData, ApiRequest.RequestFlag flag) {
                JSONObject jsonObject = JSONObject.parseObject((String) _resultData);

                boolean isResultTrue = jsonObject.getBoolean("isResultTrue");
                if (isResultTrue == true) {
                    // The fixed success message depends on isOpen.
                    String s = isOpen ? "\u5f00\u542f\u4e91\u5587\u53ed\u6210\u529f" : "\u5173\u95ed\u4e91\u5587\u53ed\u6210\u529f";
                    snOpCallBack.SnOpResult(true, s);
                } else {
                    String resultMsg = jsonObject.getString("resultMsg");
                    snOpCallBack.SnOpResult(false, resultMsg);
                }
            }

            @Override
            public void onError(String _errors, ApiRequest.RequestFlag flag) {
                // The fixed failure message likewise depends on isOpen, and _errors is ignored.
                String s = isOpen ? "\u5f00\u542f\u4e91\u5587\u53ed\u5931\u8d25" : "\u5173\u95ed\u4e91\u5587\u53ed\u5931\u8d25";
                snOpCallBack.SnOpResult(false, s);
            }
        });

    }

    public interface SnOpCallBack {
        void SnOpResult(boolean success, String msg);
    }


    public boolean isSnNum(String url) {
        // True whenever "?sn=" appears anywhere in the string, not only in the query part.
        if (url.contains("?sn=")) {
            return true;
        }
        return false;

    }

    /**
     * 获取sn 编号
     */
    public String getSnNumByUrlCode(String url) {
        // The ? is escaped because split takes a regex. "a?sn=123" gives ["a","123"], so the
        // result is "123". "a?sn=1?sn=2" gives three parts, so the result is "". "a?sn=" loses its
        // trailing empty part, which leaves one part and also gives "".
        String[] sns = url.split("\\?sn=");
        if (sns.length == 2) {
            return sns[1];
        } else {
            return "";
        }
    }
}
