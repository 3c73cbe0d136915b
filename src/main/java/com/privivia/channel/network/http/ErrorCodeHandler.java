/*
 * Turns a numeric error code from a server response into client feedback: most codes show a toast
 * from a string resource, some send a broadcast intent carrying the response data so other
 * components can react, one code starts an automatic login, and any unrecognised code shows a
 * generic message that includes the code. A single eagerly created instance is reached through
 * getInstance, and handleErrorCode does all the work. It keeps no state of its own, so calls are
 * independent of one another and of their order.
 */
package com.privivia.channel.network.http;

import android.content.Intent;

import com.privivia.channel.R;
import com.privivia.channel.activity2.LoginUpdateHelper;
import com.privivia.channel.base.SApplication;
import com.privivia.channel.utils.LogUtils;
import com.privivia.channel.utils.AppUtils;

public class ErrorCodeHandler {
  /**
   * Created when the class loads, so getInstance never returns null and needs no locking.
   */
  private static ErrorCodeHandler instance = new ErrorCodeHandler();

  public static ErrorCodeHandler getInstance() {
    return instance;
  }

  /**
   * Gives feedback for one error code and always returns the code it was given, so callers can
   * return its result and still branch on the value. url_success_data is passed on untouched as
   * the url_success_data extra in the broadcast cases and is logged for 99001; the toast-only
   * cases ignore it.
   */
  public int handleErrorCode(String url_success_data, int success) {
    // Zero means no message has been chosen yet. Every case that breaks out of the switch assigns
    // a real resource id, so the shared toast after the switch never receives zero.
    int msgId = 0;
    // -1 is handled before the switch: it shows the server-exception toast and skips the shared
    // toast call, so only one message appears.
    if (success == -1) {
      SApplication.showToast(R.string.toast_server_exception);
      success = -1;
    } else {
      // Cases take one of three shapes. Some set msgId and break to reach the single showToastRes
      // call after the switch. Some broadcast an intent and return early, with no toast from that
      // call. Others do extra work besides choosing msgId. For example, 10001 picks
      // toast_error_10001 and reaches that call, while 10005 only broadcasts
      // action_error_code_10005 with the data attached.
      switch (success) {
        case 10001:
          msgId = R.string.toast_error_10001;
          break;
        case 10002:
          msgId = R.string.toast_error_10002;
          break;
        case 10003:
          msgId = R.string.toast_error_10003;
          break;
        case 10004:
          msgId = R.string.toast_error_10004;
          break;
        case 10005:
          // The early return matters: a break would reach showToastRes with msgId still zero.
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_10005").putExtra("url_success_data", url_success_data));
          return success;
        case 10006:
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_10006").putExtra("url_success_data", url_success_data));
          return success;
        case 10007:
          msgId = R.string.toast_error_10007;
          break;
        case 10008:
          msgId = R.string.toast_error_10008;
          break;
        case 10009:
          msgId = R.string.toast_error_10009;
          break;
        case 10010:
          msgId = R.string.toast_error_10010;
          break;
        case 10011:
          msgId = R.string.toast_error_10011;
          break;
        case 10012:
          msgId = R.string.toast_error_10012;
          break;
        case 10013:
          msgId = R.string.toast_error_10013;
          break;
        case 10014:
          msgId = R.string.toast_error_10014;
          break;
        case 10018:
          msgId = R.string.toast_error_10018;
          break;
        case 10020:
          msgId = R.string.toast_error_10020;
          break;
        case 10021:
          msgId = R.string.toast_error_10021;
          break;
        case 10022:
          msgId = R.string.toast_error_10022;
          break;
        case 10023:
          msgId = R.string.toast_error_10023;
          break;
        case 10024:
          msgId = R.string.toast_error_10024;
          break;
        // 10025 and 10026 share one message, as do 10040 with 10041, 10311 with 10312, and 10501
        // with 10502 further down.
        case 10025:
        case 10026:
          msgId = R.string.toast_error_10025;
          break;
        case 10027:
          msgId = R.string.toast_error_10027;
          break;
        case 10028:
          msgId = R.string.toast_error_10028;
          break;
        case 10029:
          msgId = R.string.toast_error_10029;
          break;
        case 10030:
          msgId = R.string.toast_error_10030;
          break;
        case 10031:
          msgId = R.string.toast_error_10031;
          break;
        case 10032:
          msgId = R.string.toast_error_10032;
          break;
        case 10033:
          msgId = R.string.toast_error_10033;
          break;
        case 10034:
          msgId = R.string.toast_error_10034;
          break;
        case 10035:
          msgId = R.string.toast_error_10035;
          break;
        case 10038:
          msgId = R.string.toast_error_10038;
          break;
        case 10039:
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_10038").putExtra("url_success_data", url_success_data));
          return success;
        case 10040:
        case 10041:
          msgId = R.string.toast_error_10040;
          break;
        case 10201:
          msgId = R.string.toast_error_10201;
          break;
        case 10202:
          msgId = R.string.toast_error_10202;
          break;
        case 10203:
          msgId = R.string.toast_error_10203;
          break;
        case 10301:
          msgId = R.string.toast_error_10301;
          break;
        case 10302:
          msgId = R.string.toast_error_10302;
          break;
        case 10303:
          msgId = R.string.toast_error_10303;
          break;
        case 10304:
          msgId = R.string.toast_error_10304;
          break;
        case 10305:
          msgId = R.string.toast_error_10305;
          break;
        case 10306:
          msgId = R.string.toast_error_10306;
          break;
        case 10307:
          msgId = R.string.toast_error_10307;
          break;
        case 10308:
          msgId = R.string.toast_error_10308;
          break;
        case 10309:
          msgId = R.string.toast_error_10309;
          break;
        case 10310:
          msgId = R.string.toast_error_10310;
          break;
        case 10311:
          msgId = R.string.toast_error_10311;
          break;
        case 10312:
          msgId = R.string.toast_error_10311;
          break;
        // Besides the toast, logs the code through LogUtils with a message about a missing order.
        case 10401:

          LogUtils.logInfo("订单不存在：" + success);
          msgId = R.string.toast_error_10401;
          break;
        case 10402:
          msgId = R.string.toast_error_10402;
          break;
        case 10403:
          msgId = R.string.toast_error_10403;
          break;
        case 10404:
          msgId = R.string.toast_error_10404;
          break;
        case 10405:
          msgId = R.string.toast_error_10405;
          break;
        case 10406:
          msgId = R.string.toast_error_10406;
          break;
        case 10407:
          msgId = R.string.toast_error_10407;
          break;
        case 10408:
          msgId = R.string.toast_error_10408;
          break;
        case 10409:
          msgId = R.string.toast_error_10409;
          break;
        case 10410:
          msgId = R.string.toast_error_10410;
          break;
        case 10411:
          msgId = R.string.toast_error_10411;
          break;
        case 10501:
          msgId = R.string.toast_error_10501;
          break;
        case 10502:
          msgId = R.string.toast_error_10501;
          break;
        case 10601:
          msgId = R.string.toast_error_10601;
          break;
        case 10602:
          msgId = R.string.toast_error_10602;
          break;
        case 10603:
          msgId = R.string.toast_error_10603;
          break;
        case 10604:
          msgId = R.string.toast_error_10604;
          break;
        case 10605:
          msgId = R.string.toast_error_10605;
          break;
        case 10606:
          msgId = R.string.toast_error_10606;
          break;
        case 10701:
          msgId = R.string.toast_error_10701;
          break;
        case 10801://此频道已经存在
          SApplication.getInstance().sendBroadcast(new Intent("tp_creat_same_channel_existence").putExtra("url_success_data", url_success_data));
          return success;
        case 10802:
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_10802").putExtra("url_success_data", url_success_data));
          return success;
        case 10803:
          msgId = R.string.toast_error_10803;
          break;
        case 10805:
          SApplication.getInstance().sendBroadcast(new Intent("tp_with_draw_my_same_channel").putExtra("url_success_data", url_success_data));
          return success;
        // Unlike the other broadcast cases, 10806 also shows a fixed-text toast before
        // broadcasting. It still returns early, so no second toast appears.
        case 10806:
          SApplication.showToastText("您所在的城市和该同频频道不匹配");
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_10806").putExtra("url_success_data", url_success_data));
          return success;
        case 10809:
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_10809").putExtra("url_success_data", url_success_data));
          return success;
        case 10810:
          SApplication.getInstance().sendBroadcast(new Intent("tp_refresh_my_same_channel").putExtra("url_success_data", url_success_data));
          return success;
        // Shows its toast directly through showToastRes and then broadcasts, returning so the call
        // after the switch does not show the same message twice.
        case 10811:
          SApplication.showToastRes(R.string.toast_error_10811);
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_10811").putExtra("url_success_data", url_success_data));
          return success;
        case 10812:
          msgId = R.string.toast_error_10812;
          break;
        case 10813:
          msgId = R.string.toast_error_10813;
          break;
        case 10814:
          msgId = R.string.toast_error_10814;
          break;
        case 10902:
          msgId = R.string.toast_error_80001;
          break;
        case 10905:
          msgId = R.string.toast_error_10905;
          break;
        case 10906:
          msgId = R.string.toast_error_10906;
          break;
        case 10907:
          msgId = R.string.toast_error_10907;
          break;
        case 20101:
          msgId = R.string.toast_error_20101;
          break;
        case 20102:
          msgId = R.string.toast_error_20102;
          break;
        case 20103:
          msgId = R.string.toast_error_20103;
          break;
        case 20104:
          msgId = R.string.toast_error_20104;
          break;
        case 20105:
          msgId = R.string.toast_error_20105;
          break;
        case 20401:
          msgId = R.string.toast_error_20401;
          break;
        case 20402:
          msgId = R.string.toast_error_20402;
          break;
        case 20403:
          msgId = R.string.toast_error_20403;
          break;
        case 20404:
          msgId = R.string.toast_error_20404;
          break;
        case 20405:
          msgId = R.string.toast_error_20405;
          break;
        case 20406:
          msgId = R.string.toast_error_20406;
          break;
        case 20408:
          msgId = R.string.toast_error_20408;
          break;
        case 20409:
          msgId = R.string.toast_error_20409;
          break;
        case 20501:
          // The coupon screen shows its own "send failed" dialog on this action.
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_20501").putExtra("url_success_data", url_success_data));
          return success;
        // All five codes send the same action_error_code_29995 intent with no code extra, so a
        // receiver cannot tell from the intent which of them occurred.
        case 29995:
        case 29996:
        case 29997:
        case 29998:
        case 29999:
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_29995").putExtra("url_success_data", url_success_data));
          return success;
        case 80001:
          msgId = R.string.toast_error_80001;
          break;
        case 80002:
          msgId = R.string.toast_error_80002;
          break;
        case 80003:
          msgId = R.string.toast_error_80003;
          break;
        // The full response data is logged only here; the toast itself carries no detail.
        case 99001:
          msgId = R.string.toast_error_99001;
          LogUtils.logInfo("系统异常" + url_success_data);
          break;
        // Two effects: a refresh-token broadcast with no extras, then the toast chosen above,
        // shown through the shared call after the switch.
        case 99002:
          msgId = R.string.toast_error_99002;
          SApplication.getInstance().sendBroadcast(new Intent("com.privivia.channel.constant.ACTION_REFRESHTOKEN"));
          break;
        // No toast for this code. The automatic login is skipped when AppUtils.isRapidRepeat(2000)
        // returns true.
        case 99003:
          if (!AppUtils.isRapidRepeat(2000)) {
            LoginUpdateHelper.autoLogin();
          }
          return success;
        case 99004:
          msgId = R.string.toast_error_99004;
          break;
        case 99005:
          msgId = R.string.toast_error_99005;
          break;
        case 99006:
          msgId = R.string.toast_error_99006;
          break;
        // Broadcasts with an int extra type of 1 instead of the response data, then shows the
        // generic server-exception message rather than a code-specific one.
        case 99007:
          SApplication.getInstance().sendBroadcast(new Intent("action_error_code_99007").putExtra("type", 1));
          msgId = R.string.toast_server_exception;
          break;
        // Any code not listed, including 0, gets toast_unknown_error formatted with the code; for
        // example, 12345 fills the format argument with 12345. It returns directly because msgId
        // is still zero.
        default:
          SApplication.showToastText(AppUtils.getResources2().getString(R.string.toast_unknown_error, success));
          return success;
      }
      // Reached only by cases that broke out of the switch, each of which has set msgId to a
      // string resource.
      SApplication.showToastRes(msgId);
    }
    return success;
  }
}
