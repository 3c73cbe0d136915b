// Part of the API server stand-in (stubs/example/api/ApiStandIn): the channels' activities, their
// comments, praises and sign-ups, and the channels' sign-in.
package example.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class ActivityRoutes {

    private final ApiStandIn api;

    private ActivityRoutes(ApiStandIn api) {
        this.api = api;
    }

    static void install(ApiStandIn api) {
        ActivityRoutes a = new ActivityRoutes(api);
    }

    /** The server's time format, "yyyy-MM-dd HH:mm:ss". */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    static String str(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** One page (pageNum from 1, pageSize) of the list, as {activiteList, lastPage, total}. */
    static JsonObject page(List<JsonObject> list, ApiStandIn.Request r) {
        int pageNum = r.body.get("pageNum").getAsInt();
        int pageSize = r.body.get("pageSize").getAsInt();
        JsonArray rows = new JsonArray();
        int from = Math.max(0, (pageNum - 1) * pageSize);
        for (int i = from; i < Math.min(list.size(), from + pageSize); i++) {
            rows.add(list.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("activiteList", rows);
        data.addProperty("lastPage", from + pageSize >= list.size());
        data.addProperty("total", list.size());
        return data;
    }
}
