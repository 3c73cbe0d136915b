// Part of the API server stand-in (stubs/example/api/ApiStandIn): what the server answers when the app
// sends it a scanned user's QR code.
package example.api;

import com.google.gson.JsonObject;

/**
 * A user's QR code (the qrCodeUrl of /user/summary) is a URL under /user/qr/ that ends in the user's
 * id. The scanner posts it to the server, which makes the scanned user the scanner's friend (one he
 * follows, in store("attention") as /user/attention keeps it) and answers the user's id.
 */
final class ScanRoutes {

    private ScanRoutes() {
    }

    static void install(ApiStandIn api) {
        api.route("/user/qr/", r -> {
            String me = r.user();
            String target = r.path.substring(r.path.lastIndexOf('/') + 1);
            if (api.store("user").get(target) == null || me.equals(target)) {
                throw new ApiStandIn.ApiError(ApiStandIn.ERR_ACCOUNT);
            }
            JsonObject attention = new JsonObject();
            attention.addProperty("userId", me);
            attention.addProperty("targetUserId", target);
            attention.addProperty("time", System.currentTimeMillis());
            api.store("attention").put(me + ">" + target, attention);
            JsonObject data = new JsonObject();
            data.addProperty("userId", target);
            return data;
        });
    }
}
