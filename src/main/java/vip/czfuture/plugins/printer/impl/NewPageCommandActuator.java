/*
 * Sets up a new label page for the printer connection opened by Printer.ready. It reads "height"
 * and "qty" from the command parameters, queries printer status, then calls printAreaSize with
 * fixed first three arguments. A return value above zero becomes a success result; anything else,
 * including an exception, becomes the height-setting error.
 */
package vip.czfuture.plugins.printer.impl;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import cpcl.PrinterHelper;

import vip.czfuture.plugins.printer.CommandActuator;
import vip.czfuture.plugins.printer.util.ResultUtil;

public class NewPageCommandActuator implements CommandActuator {
    static final String TAG = "NewPageCommand";

    @Override
    public JSONObject execute(JSONObject param) {
        String height = param.getString("height");
        String qty = param.getString("qty");
        try {
            // The status result is not used; a failure is only logged, so page setup still goes
            // ahead.
            PrinterHelper.getstatus();
        } catch (Exception e) {
            Log.e(TAG, "获取状态失败.", e);
        }
        JSONObject returnValue;
        try {
            // height and qty are passed through as strings and are null when their keys are
            // missing. A result of 0 counts as failure along with negatives, and thrown exceptions
            // become the same error with the cause attached.
            long result = PrinterHelper.printAreaSize("0", "200", "200", height, qty);
            if (result > 0) {
                returnValue = ResultUtil.buildSuccessResult();
            } else {
                returnValue = ResultUtil.buildErrorResult("标签高度设置失败");
            }
        } catch (Exception e) {
            returnValue = ResultUtil.buildErrorResult("标签高度设置失败", e);
        }
        return returnValue;
    }
}
