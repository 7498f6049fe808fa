// Part of the stand-in for the gym's web service (stubs/server): the in-memory data, loaded from the seed
// file data.json (top-level keys are tables: arrays of row objects, plus the "settings" object), the issued
// tokens, and small query helpers that the handlers and the tests use. Values compare by their text form,
// so 12 and "12" are the same key.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

    public final JsonObject db;
    /** token -> numFuncionario */
    public final Map<String, String> tokens = new HashMap<>();

    Store(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            db = JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    public synchronized JsonObject settings() {
        if (!db.has("settings")) db.add("settings", new JsonObject());
        return db.getAsJsonObject("settings");
    }

    /** The rows of a table (created empty when absent). The list is a copy; the rows are live. */
    public synchronized List<JsonObject> rows(String table) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(table)) list.add(e.getAsJsonObject());
        return list;
    }

    public synchronized List<JsonObject> where(String table, String key, Object value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : rows(table)) if (is(row, key, value)) list.add(row);
        return list;
    }

    public synchronized JsonObject find(String table, String key, Object value) {
        List<JsonObject> list = where(table, key, value);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Adds a row; when idKey is given the row gets the next integer id in that column. */
    public synchronized JsonObject insert(String table, String idKey, JsonObject row) {
        if (idKey != null) {
            int max = 0;
            for (JsonObject r : rows(table)) if (r.has(idKey)) max = Math.max(max, r.get(idKey).getAsInt());
            row.addProperty(idKey, max + 1);
        }
        array(table).add(row);
        return row;
    }

    /** Removes the rows whose key has the value; returns how many went. */
    public synchronized int delete(String table, String key, Object value) {
        int n = 0;
        for (Iterator<JsonElement> it = array(table).iterator(); it.hasNext(); ) {
            if (is(it.next().getAsJsonObject(), key, value)) { it.remove(); n++; }
        }
        return n;
    }

    public synchronized String issueToken(Object numFuncionario) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, String.valueOf(numFuncionario));
        return token;
    }

    public synchronized JsonObject employeeByToken(String token) {
        String num = tokens.get(token);
        return num == null ? null : find("employees", "numFuncionario", num);
    }

    private JsonArray array(String table) {
        if (!db.has(table)) db.add(table, new JsonArray());
        return db.getAsJsonArray(table);
    }

    // ---- value helpers ----

    public static boolean is(JsonObject row, String key, Object value) {
        String s = str(row, key);
        return s != null && value != null && s.equals(String.valueOf(value));
    }

    /** The text of a value; null when absent or JSON null. Whole numbers lose their ".0". */
    public static String str(JsonObject row, String key) {
        JsonElement e = row.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return e.toString();
        if (e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            if (d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long) d);
        }
        return e.getAsString();
    }

    public static int num(JsonObject row, String key) {
        String s = str(row, key);
        return s == null || s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
