// Part of the API server stand-in (stubs/example/api): the app versions an admin publishes, the update
// check that offers the newest one for a client type, and the download of its package.
package example.api;

import com.google.gson.JsonObject;

import java.util.Base64;

final class VersionRoutes {

    private VersionRoutes() {
    }

    /**
     * store("version"): id -> {clientType, versionCode (the version name shown), mustUpdate ("1"
     * forced, "2" not), apk (the package, Base64)}; a larger id is published later.
     */
    static void install(ApiStandIn api) {
        api.route("/channelVersion/getVersion", r -> {
            String newest = null;
            for (String id : api.store("version").keySet()) {
                JsonObject version = api.store("version").get(id);
                if (version.get("clientType").getAsString().equals(r.str("clientType"))
                        && (newest == null || Long.parseLong(id) > Long.parseLong(newest))) {
                    newest = id;
                }
            }
            if (newest == null) {
                return null;
            }
            JsonObject version = api.store("version").get(newest);
            JsonObject data = new JsonObject();
            data.add("versionCode", version.get("versionCode"));
            data.add("mustUpdate", version.get("mustUpdate"));
            data.addProperty("length", apk(version).length);
            data.addProperty("url", api.url() + "/channelVersion/package?id=" + newest);
            return data;
        });
        api.route("/channelVersion/package", r -> {
            JsonObject version = api.store("version").get(String.valueOf(r.str("id")));
            if (version == null) {
                throw new ApiStandIn.ApiError(404);
            }
            return apk(version);
        });
    }

    private static byte[] apk(JsonObject version) {
        return Base64.getDecoder().decode(version.get("apk").getAsString());
    }
}
