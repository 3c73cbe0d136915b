// Part of the API server stand-in (stubs/example/api): the login with a WeChat sign-in code.
package example.api;

import com.google.gson.JsonObject;

final class WeChatLoginRoutes {

    private WeChatLoginRoutes() {
    }

    /**
     * store("weixinCode"): code -> {userId}: the sign-in codes WeChat (a host that is not rebuilt)
     * has issued for the app's users. A code logs its user in once; the app sends it as "phone".
     */
    static void install(ApiStandIn api) {
        api.route("/user/weixinLogin", r -> {
            JsonObject grant = api.store("weixinCode").remove(String.valueOf(r.str("phone")));
            if (grant == null) {
                throw new ApiStandIn.ApiError(ApiStandIn.ERR_CODE);
            }
            return api.session(api.store("user").get(grant.get("userId").getAsString()));
        });
    }
}
