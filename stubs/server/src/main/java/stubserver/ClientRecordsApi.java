// Part of the stand-in for the gym's web service (stubs/server): a client's records, that is physical
// evaluations and questionnaires (inquiries).
//
// Shapes of the endpoints that no screen of the first commit calls yet (for VirtualGymEditPhyEvalActivity
// and VirtualGymPhysicalCondictionData). "valores" is a free object of measures, e.g.
// {"peso": 79.8, "altura": 178, "massa_gorda": 21.7, "massa_muscular": 35.9}.
//   GET  apiPhysicalEvaluation.php?method=getPhysicalEvaluationById  idAvaliacaoFisica
//        -> {"successGetPhysicalEvaluationById": 1, "getPhysicalEvaluationById": {row as in getAllPhysicalEvaluations}}
//   POST apiPhysicalEvaluation.php?method=addPhysicalEvaluation  {"numSocio", "fk_idTiposAvaliacaoFisica", "observacoes",
//        "recomendacoes", "notas", "proximaAvaliacao" "yyyy-MM-dd", "dataRegisto" "yyyy-MM-dd HH:mm:ss" (optional, default now),
//        "valores": {...}}  -> {"successAddPhysicalEvaluation": 1, "idAvaliacaoFisica": int}
//   POST apiPhysicalEvaluation.php?method=updatePhysicalEvaluation  {"idAvaliacaoFisica", then any of the add fields}
//        -> {"successUpdatePhysicalEvaluation": 1}
//   GET  apiUsers.php?method=getLastPhysicConditionEvaluation  numSocio
//        -> {"successGetLastPhysicConditionEvaluation": 1, "sexo": "M"|"F", "dataDeNascimento": "yyyy-MM-dd",
//            "getLastPhysicConditionEvaluation": {row} or {} when the client has none}
// Rows of getAllPhysicalEvaluations also carry "valores".
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.pick;
import static stubserver.Store.num;
import static stubserver.Store.str;

class ClientRecordsApi {

    static final String[] EVAL_FIELDS = {"fk_idTiposAvaliacaoFisica", "observacoes", "recomendacoes", "notas", "proximaAvaliacao", "dataRegisto", "valores"};

    static void register(final StubServer s) {
        final Store db = s.data();

        s.on("apiPhysicalEvaluation.php", "getAllPhysicalEvaluations", r -> {
            JsonObject c = db.find("clients", "numSocio", r.str("numSocio"));
            if (c == null) return obj("successGetAllPhysicalEvaluations", 0);
            JsonArray rows = new JsonArray();
            for (JsonObject e : newestFirst(db.where("physicalEvaluations", "fk_numSocio", r.str("numSocio")))) rows.add(evaluationRow(db, e));
            JsonObject res = obj("successGetAllPhysicalEvaluations", 1, "sexo", str(c, "sexo"), "getAllPhysicalEvaluations", rows);
            if ("1".equals(r.str("getUserInfo"))) res.add("userInfo", userInfo(db, c));
            return res;
        });

        s.on("apiPhysicalEvaluation.php", "getPhysicalEvaluationById", r -> {
            JsonObject e = db.find("physicalEvaluations", "idAvaliacaoFisica", r.str("idAvaliacaoFisica"));
            return e == null ? obj("successGetPhysicalEvaluationById", 0)
                    : obj("successGetPhysicalEvaluationById", 1, "getPhysicalEvaluationById", evaluationRow(db, e));
        });

        s.on("apiPhysicalEvaluation.php", "addPhysicalEvaluation", r -> {
            if (db.find("clients", "numSocio", r.str("numSocio")) == null) return obj("successAddPhysicalEvaluation", 0);
            JsonObject e = obj("fk_numSocio", r.integer("numSocio"), "fk_numFuncionario", num(r.employee, "numFuncionario"), "dataRegisto", Store.now(),
                    "observacoes", "", "recomendacoes", "", "notas", "", "proximaAvaliacao", "", "valores", new JsonObject());
            for (String k : EVAL_FIELDS) if (r.body.has(k)) e.add(k, r.body.get(k));
            db.insert("physicalEvaluations", "idAvaliacaoFisica", e);
            return obj("successAddPhysicalEvaluation", 1, "idAvaliacaoFisica", num(e, "idAvaliacaoFisica"));
        });

        s.on("apiPhysicalEvaluation.php", "updatePhysicalEvaluation", r -> {
            JsonObject e = db.find("physicalEvaluations", "idAvaliacaoFisica", r.str("idAvaliacaoFisica"));
            if (e == null) return obj("successUpdatePhysicalEvaluation", 0);
            for (String k : EVAL_FIELDS) if (r.body.has(k)) e.add(k, r.body.get(k));
            return obj("successUpdatePhysicalEvaluation", 1);
        });

        s.on("apiPhysicalEvaluation.php", "deletePhysicalEvaluation", r ->
                obj("successDeletePhysicalEvaluation", db.delete("physicalEvaluations", "idAvaliacaoFisica", r.str("idAvaliacaoFisica")) > 0 ? 1 : 0));

        s.on("apiUsers.php", "getLastPhysicConditionEvaluation", r -> {
            JsonObject c = db.find("clients", "numSocio", r.str("numSocio"));
            if (c == null) return obj("successGetLastPhysicConditionEvaluation", 0);
            List<JsonObject> all = newestFirst(db.where("physicalEvaluations", "fk_numSocio", r.str("numSocio")));
            return obj("successGetLastPhysicConditionEvaluation", 1, "sexo", str(c, "sexo"), "dataDeNascimento", str(c, "dataDeNascimento"),
                    "getLastPhysicConditionEvaluation", all.isEmpty() ? new JsonObject() : evaluationRow(db, all.get(0)));
        });

        s.on("apiInquiries.php", "getEvaluationInquiries", r -> {
            JsonObject c = db.find("clients", "numSocio", r.str("fk_numSocio"));
            JsonObject type = db.find("inquiryTypes", "idTipoQuestionario", r.str("fk_idTipoQuestionario"));
            if (c == null || type == null) return obj("successGetEvaluationInquiries", 0, "message", "Sócio ou questionário desconhecido.");
            JsonArray rows = new JsonArray();
            for (JsonObject q : newestFirst(db.where("clientInquiries", "fk_numSocio", r.str("fk_numSocio")))) {
                if (!Store.is(q, "fk_idTipoQuestionario", r.str("fk_idTipoQuestionario"))) continue;
                JsonObject row = pick(q, "idQuestionarios", "dataRegisto", "numFuncionario");
                row.addProperty("nickname", str(db.find("employees", "numFuncionario", str(q, "numFuncionario")), "nickname"));
                row.addProperty("type1", str(type, "categoria"));
                row.addProperty("type2", str(type, "descricao"));
                rows.add(row);
            }
            JsonObject res = obj("successGetEvaluationInquiries", 1, "sexo", str(c, "sexo"), "getEvaluationInquiries", rows);
            if ("1".equals(r.str("getUserInfo"))) res.add("userInfo", userInfo(db, c));
            return res;
        });

        s.on("apiInquiries.php", "deleteClientInquiry", r -> {
            JsonObject q = db.find("clientInquiries", "idQuestionarios", r.str("idQuestionarios"));
            if (q == null || !Store.is(q, "fk_numSocio", r.str("fk_numSocio")))
                return obj("successDeleteClientInquiry", 0, "message", "Questionário não encontrado.");
            db.delete("clientInquiries", "idQuestionarios", r.str("idQuestionarios"));
            return obj("successDeleteClientInquiry", 1, "message", "Questionário apagado.");
        });
    }

    static JsonObject evaluationRow(Store db, JsonObject e) {
        JsonObject row = pick(e, "idAvaliacaoFisica", "dataRegisto", "fk_numFuncionario", "observacoes", "recomendacoes", "notas",
                "fk_idTiposAvaliacaoFisica", "proximaAvaliacao", "valores");
        JsonObject type = db.find("physicalEvaluationTypes", "idTiposAvaliacaoFisica", str(e, "fk_idTiposAvaliacaoFisica"));
        JsonObject emp = db.find("employees", "numFuncionario", str(e, "fk_numFuncionario"));
        row.addProperty("nickname", emp == null ? "" : str(emp, "nickname"));
        row.addProperty("type1", type == null ? "Avaliação física" : str(type, "categoria"));
        row.addProperty("type2", type == null ? "Avaliação física" : str(type, "descricao"));
        return row;
    }

    /** The client header of the history screens (LayoutUtilities.parseUserDataForHistoryLists). */
    static JsonObject userInfo(Store db, JsonObject c) {
        return obj("idStatusClientes", num(c, "idStatusClientes"), "numSocio", str(c, "numSocio"), "nome", str(c, "nome"),
                "descStatus", str(db.find("clientStatuses", "idStatusClientes", str(c, "idStatusClientes")), "descricao"),
                "codRegisto", str(c, "codRegisto"));
    }

    static List<JsonObject> newestFirst(List<JsonObject> rows) {
        rows.sort((a, b) -> str(b, "dataRegisto").compareTo(str(a, "dataRegisto")));
        return rows;
    }
}
