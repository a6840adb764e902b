package vip.czfuture.plugins.printer.util;

import com.alibaba.fastjson.JSONObject;

/**
 * Results handed back to the page: success, and data or msg (with the exception's text in error).
 */
public class ResultUtil {

    public static JSONObject buildSuccessResult() {
        JSONObject result = new JSONObject();
        result.put("success", true);
        return result;
    }

    public static JSONObject buildSuccessResult(Object data) {
        JSONObject result = buildSuccessResult();
        result.put("data", data);
        return result;
    }

    public static JSONObject buildErrorResult(String msg) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("msg", msg);
        return result;
    }

    public static JSONObject buildErrorResult(String msg, Exception e) {
        JSONObject result = buildErrorResult(msg);
        result.put("error", String.valueOf(e));
        return result;
    }
}
