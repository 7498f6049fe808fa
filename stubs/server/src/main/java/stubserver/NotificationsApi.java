// Part of the stand-in for the gym's web service (stubs/server): app notifications (messages) between the
// logged-in employee and clients or other employees, kept in table "notifications". All are in apiUsers.php
// and need the token; "me" is the employee the token belongs to.
//
// A message row, as every endpoint below returns it ("details row"):
//   {"idFuncionariosMensagens": int, "assunto": str, "mensagem": str, "data_registo": "yyyy-MM-dd HH:mm:ss",
//    "enviada": 1 when me sent it / 0 when me received it, "remetenteTipo": "CLIENT"|"EMPLOYEE", "remetenteId": int,
//    "destinatarioTipo": "CLIENT"|"EMPLOYEE", "destinatarioId": int (numSocio or numFuncionario),
//    "nicknameRemetente": str or null (sender is an employee), "nomeSocioRemetente": str or null (sender is a client),
//    "lida": 0|1, "media": str ("" = none), "mediaType": 0 none, 1 jpg, 2 mp4, 3 pdf, "fk_idTarefas": int (0 = none)}
// A conversation is every message between me and one contact (tipoContacto + idContacto) with one assunto.
//
// GET  getAllNotificationsOfEmployee  (no params)
//   -> {"successGetAllNotificationsOfEmployee": 1, "getAllNotificationsOfEmployee": [conversation, newest first]}
//      conversation = {"idFuncionariosMensagens": id of its newest message, "assunto", "mensagem" and "data_registo" of
//      the newest message, "tipoContacto": "CLIENT"|"EMPLOYEE", "idContacto": int, "nomeContacto": str,
//      "naoLidas": unread messages received by me, "total": messages}
// GET  getNumberOfUnreadNotificationsOfEmployee  (no params)
//   -> {"successGetNumberOfUnreadNotificationsOfEmployee": 1, "getNumberOfUnreadNotificationsOfEmployee": int}
// GET  getAllNotificationDetails  idFuncionariosMensagens (e.g. the push extra messageToRead)
//   -> {"successGetAllNotificationDetails": 1, "tipoContacto", "idContacto", "nomeContacto", "assunto",
//       "getAllNotificationDetails": [details rows of that message's conversation, oldest first]}; 0 when unknown
// POST setNotificationAsReaded  {"idFuncionariosMensagens": int}
//   marks read every message received by me in that message's conversation -> {"successSetNotificationAsReaded": 1}
// POST deleteNotificationOfClientOrEmployee  {"idFuncionariosMensagens": int}
//   -> {"successDeleteNotificationOfClientOrEmployee": 1} (0 when unknown or not mine)
// POST deleteAllNotificationOfClientOrEmployeeBySubject  {"tipoContacto", "idContacto", "assunto"}
//   -> {"successDeleteAllNotificationOfClientOrEmployeeBySubject": 1, "total": messages deleted}
// POST sendNotificationToClientOrEmployee  {"mensagem", "numSocioDestino": int | "numFuncionarioDestino": int,
//   "assunto" (optional, default ""), "fk_idTarefas" (optional), "media"/"mediaType" (optional)}
//   -> {"successSendNotificationToClientManager": 1, "idFuncionariosMensagens": int} (this success key is the one the
//      task editor reads); 0 with "message" when the text is empty or the receiver unknown
// POST sendNotificationToMultipleClients  {"mensagem", "assunto" (optional), "socios": [numSocio...] and/or
//   "funcionarios": [numFuncionario...]}  one message per receiver
//   -> {"successSendNotificationToMultipleClients": 1, "total": messages sent}; 0 with "message" as above
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.pick;
import static stubserver.Store.is;
import static stubserver.Store.num;
import static stubserver.Store.str;

class NotificationsApi {

    static final Comparator<JsonObject> OLDEST_FIRST =
            Comparator.comparing((JsonObject m) -> str(m, "data_registo")).thenComparingInt(m -> num(m, "idFuncionariosMensagens"));

    static void register(final StubServer s) {
        final Store db = s.data();
        final String F = "apiUsers.php";

        s.on(F, "getAllNotificationsOfEmployee", r -> {
            Map<String, JsonObject> convs = new LinkedHashMap<>();
            for (JsonObject m : newestFirst(mine(db, r.employee))) {
                JsonObject c = convs.get(key(m, r.employee));
                if (c == null) {
                    String[] other = other(m, r.employee);
                    c = pick(m, "idFuncionariosMensagens", "assunto", "mensagem", "data_registo");
                    c.add("tipoContacto", StubServer.json(other[0]));
                    c.addProperty("idContacto", Integer.parseInt(other[1]));
                    c.addProperty("nomeContacto", name(db, other[0], other[1]));
                    c.addProperty("naoLidas", 0);
                    c.addProperty("total", 0);
                    convs.put(key(m, r.employee), c);
                }
                c.addProperty("total", num(c, "total") + 1);
                if (received(m, r.employee) && num(m, "lida") == 0) c.addProperty("naoLidas", num(c, "naoLidas") + 1);
            }
            JsonArray list = new JsonArray();
            for (JsonObject c : convs.values()) list.add(c);
            return obj("successGetAllNotificationsOfEmployee", 1, "getAllNotificationsOfEmployee", list);
        });

        s.on(F, "getNumberOfUnreadNotificationsOfEmployee", r -> {
            int n = 0;
            for (JsonObject m : mine(db, r.employee)) if (received(m, r.employee) && num(m, "lida") == 0) n++;
            return obj("successGetNumberOfUnreadNotificationsOfEmployee", 1, "getNumberOfUnreadNotificationsOfEmployee", n);
        });

        s.on(F, "getAllNotificationDetails", r -> {
            JsonObject m = message(db, r);
            if (m == null) return obj("successGetAllNotificationDetails", 0);
            String[] other = other(m, r.employee);
            return obj("successGetAllNotificationDetails", 1, "tipoContacto", other[0], "idContacto", Integer.parseInt(other[1]),
                    "nomeContacto", name(db, other[0], other[1]), "assunto", str(m, "assunto"),
                    "getAllNotificationDetails", rows(db, conversation(db, r.employee, key(m, r.employee)), r.employee));
        });

        s.on(F, "setNotificationAsReaded", r -> {
            JsonObject m = message(db, r);
            if (m == null) return obj("successSetNotificationAsReaded", 0);
            for (JsonObject x : conversation(db, r.employee, key(m, r.employee))) if (received(x, r.employee)) x.addProperty("lida", 1);
            return obj("successSetNotificationAsReaded", 1);
        });

        s.on(F, "deleteNotificationOfClientOrEmployee", r -> {
            JsonObject m = message(db, r);
            if (m != null) db.delete("notifications", "idFuncionariosMensagens", str(m, "idFuncionariosMensagens"));
            return obj("successDeleteNotificationOfClientOrEmployee", m == null ? 0 : 1);
        });

        s.on(F, "deleteAllNotificationOfClientOrEmployeeBySubject", r -> {
            List<JsonObject> conv = conversation(db, r.employee, requestedKey(r));
            for (JsonObject m : conv) db.delete("notifications", "idFuncionariosMensagens", str(m, "idFuncionariosMensagens"));
            return obj("successDeleteAllNotificationOfClientOrEmployeeBySubject", 1, "total", conv.size());
        });

        s.on(F, "sendNotificationToClientOrEmployee", r -> {
            String tipo = r.str("numSocioDestino") != null ? "CLIENT" : "EMPLOYEE";
            String id = tipo.equals("CLIENT") ? r.str("numSocioDestino") : r.str("numFuncionarioDestino");
            String error = check(db, r, tipo, id);
            if (error != null) return obj("successSendNotificationToClientManager", 0, "message", error);
            JsonObject m = send(db, r, tipo, id);
            return obj("successSendNotificationToClientManager", 1, "idFuncionariosMensagens", num(m, "idFuncionariosMensagens"));
        });

        s.on(F, "sendNotificationToMultipleClients", r -> {
            List<String[]> to = new ArrayList<>();
            for (JsonElement n : r.array("socios")) to.add(new String[]{"CLIENT", n.getAsString()});
            for (JsonElement n : r.array("funcionarios")) to.add(new String[]{"EMPLOYEE", n.getAsString()});
            if (to.isEmpty()) return obj("successSendNotificationToMultipleClients", 0, "message", "Sem destinatários.");
            for (String[] t : to) {
                String error = check(db, r, t[0], t[1]);
                if (error != null) return obj("successSendNotificationToMultipleClients", 0, "message", error);
            }
            for (String[] t : to) send(db, r, t[0], t[1]);
            return obj("successSendNotificationToMultipleClients", 1, "total", to.size());
        });
    }

    static String check(Store db, StubServer.Request r, String tipo, String id) {
        if (CoreApi.blank(r.str("mensagem"))) return "A mensagem está vazia.";
        if (id == null || name(db, tipo, id) == null) return "Destinatário desconhecido.";
        return null;
    }

    static JsonObject send(Store db, StubServer.Request r, String tipo, String id) {
        return db.insert("notifications", "idFuncionariosMensagens", obj("assunto", r.str("assunto") == null ? "" : r.str("assunto"),
                "mensagem", r.str("mensagem"), "data_registo", Store.now(), "remetenteTipo", "EMPLOYEE", "remetenteId", num(r.employee, "numFuncionario"),
                "destinatarioTipo", tipo, "destinatarioId", Integer.parseInt(id), "lida", 0,
                "fk_idTarefas", r.integer("fk_idTarefas") == null ? 0 : r.integer("fk_idTarefas"),
                "media", r.str("media") == null ? "" : r.str("media"), "mediaType", r.integer("mediaType") == null ? 0 : r.integer("mediaType")));
    }

    static boolean sent(JsonObject m, JsonObject me) {
        return is(m, "remetenteTipo", "EMPLOYEE") && is(m, "remetenteId", str(me, "numFuncionario"));
    }

    static boolean received(JsonObject m, JsonObject me) {
        return is(m, "destinatarioTipo", "EMPLOYEE") && is(m, "destinatarioId", str(me, "numFuncionario"));
    }

    static List<JsonObject> mine(Store db, JsonObject me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : db.rows("notifications")) if (sent(m, me) || received(m, me)) list.add(m);
        return list;
    }

    /** A message of mine named by idFuncionariosMensagens, or null. */
    static JsonObject message(Store db, StubServer.Request r) {
        JsonObject m = db.find("notifications", "idFuncionariosMensagens", r.str("idFuncionariosMensagens"));
        return m != null && (sent(m, r.employee) || received(m, r.employee)) ? m : null;
    }

    /** The contact of a message seen from me: {tipo, id}. */
    static String[] other(JsonObject m, JsonObject me) {
        return sent(m, me) ? new String[]{str(m, "destinatarioTipo"), str(m, "destinatarioId")}
                : new String[]{str(m, "remetenteTipo"), str(m, "remetenteId")};
    }

    static String key(JsonObject m, JsonObject me) {
        String[] o = other(m, me);
        return o[0] + "#" + o[1] + "#" + str(m, "assunto");
    }

    static String requestedKey(StubServer.Request r) {
        return r.str("tipoContacto") + "#" + r.str("idContacto") + "#" + (r.str("assunto") == null ? "" : r.str("assunto"));
    }

    static List<JsonObject> conversation(Store db, JsonObject me, String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : mine(db, me)) if (key(m, me).equals(key)) list.add(m);
        list.sort(OLDEST_FIRST);
        return list;
    }

    static List<JsonObject> newestFirst(List<JsonObject> list) {
        list.sort(OLDEST_FIRST.reversed());
        return list;
    }

    static JsonArray rows(Store db, List<JsonObject> messages, JsonObject me) {
        JsonArray a = new JsonArray();
        for (JsonObject m : messages) {
            JsonObject row = m.deepCopy();
            boolean client = is(m, "remetenteTipo", "CLIENT");
            row.addProperty("enviada", sent(m, me) ? 1 : 0);
            row.add("nicknameRemetente", StubServer.json(client ? null : name(db, "EMPLOYEE", str(m, "remetenteId"))));
            row.add("nomeSocioRemetente", StubServer.json(client ? name(db, "CLIENT", str(m, "remetenteId")) : null));
            a.add(row);
        }
        return a;
    }

    /** A client's name or an employee's nickname; null when unknown. */
    static String name(Store db, String tipo, String id) {
        JsonObject x = "CLIENT".equals(tipo) ? db.find("clients", "numSocio", id) : db.find("employees", "numFuncionario", id);
        return x == null ? null : str(x, "CLIENT".equals(tipo) ? "nome" : "nickname");
    }
}
