package vip.czfuture.plugins.printer;

import com.alibaba.fastjson.JSONObject;

/**
 * One print command: runs it with the page's parameters and returns the result for the page.
 */
public interface CommandActuator {
    JSONObject execute(JSONObject param);
}
