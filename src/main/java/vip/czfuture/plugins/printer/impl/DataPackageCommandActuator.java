/*
 * Sends one raw print data string and waits for the printer to report how the job ended. It reads
 * "data" and "timeout", switches end-status monitoring on, sends with printText, then turns the
 * getEndStatus code into a result. Every exit after monitoring is switched on tries to switch it
 * off.
 */
package vip.czfuture.plugins.printer.impl;

import com.alibaba.fastjson.JSONObject;

import cpcl.PrinterHelper;

import vip.czfuture.plugins.printer.CommandActuator;
import vip.czfuture.plugins.printer.util.ResultUtil;

public class DataPackageCommandActuator implements CommandActuator {

    @Override
    public JSONObject execute(JSONObject param) {
        String data = param.getString("data");
        // fastjson's getIntValue gives 0 when "timeout" is absent.
        int timeout = param.getIntValue("timeout");
        try {
            // Status monitoring must be on before sending so getEndStatus can report this job. The
            // send-failure paths and the finally below switch it off again.
            PrinterHelper.openEndStatic(true);
        } catch (Exception e) {
            return ResultUtil.buildErrorResult("开启打印机状态监控失败");
        }
        try {
            long result = PrinterHelper.printText(data);
            // A non-positive return, such as 0 bytes sent, is treated as a failed send.
            if (result <= 0) {
                PrinterHelper.openEndStatic(false);
                return ResultUtil.buildErrorResult("发送打印指令失败");
            }
        } catch (Exception e) {
            // Nested so that a failure while switching monitoring off cannot replace the send
            // error that is returned.
            try {
                PrinterHelper.openEndStatic(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ResultUtil.buildErrorResult("发送打印数据错误", e);
        }
        JSONObject returnValue;
        try {
            // 0 is success, 1 a send failure, 2 an open cover and -1 no result; other codes are
            // echoed, e.g. 7 gives "打印失败：未知的打印结果7".
            int result = PrinterHelper.getEndStatus(timeout);
            if (result == 0) {
                returnValue = ResultUtil.buildSuccessResult();
            } else if (result == 1) {
                returnValue = ResultUtil.buildErrorResult("发送失败：1");
            } else if (result == 2) {
                returnValue = ResultUtil.buildErrorResult("打印失败：打印机开盖");
            } else if (result == -1) {
                returnValue = ResultUtil.buildErrorResult("打印失败：获取打印结果失败，-1");
            } else {
                returnValue = ResultUtil.buildErrorResult("打印失败：未知的打印结果" + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = ResultUtil.buildErrorResult("ERR:获取打印结果失败", e);
        } finally {
            try {
                PrinterHelper.openEndStatic(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return returnValue;
    }
}
