// Part of the stand-in for the gym's web service (stubs/server): a client's records, that is physical
// evaluations (with their types and body photos), questionnaires (inquiries, with the form page that
// GenericWebView opens) and the anamnesis form.
//
// "valores" is a free object of measures, e.g. {"peso": 79.8, "altura": 178, "massa_gorda": 21.7, "massa_muscular": 35.9}.
//   GET  apiPhysicalEvaluation.php?method=getPhysicalEvaluationTypes
//        -> {"successGetPhysicalEvaluationTypes": 1, "getPhysicalEvaluationTypes": [{"idTiposAvaliacaoFisica", "descricao"}]}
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
//   GET  apiPhysicalEvaluation.php?method=getEvaluationImages  numSocio
//        -> {"successGetEvaluationImages": 1, "getEvaluationImages": [{"idImagem", "dataRegisto", "url"}]} oldest first;
//        "url" is served without a token by method=evaluationImage&idImagem=N as image/jpeg.
//   POST apiPhysicalEvaluation.php?method=addEvaluationImage&numSocio=N  body: the JPEG bytes (image/jpeg)
//        -> {"successAddEvaluationImage": 1, "message"}
//   GET  apiInquiries.php?method=getClientAnamnesis  numSocio
//        -> {"successGetClientAnamnesis": 1, "getClientAnamnesis": [{"idAnamnesePerguntas", "pergunta", "order", "respostas":
//            [{"fk_idTipoPergunta", "fk_idTipoAnamnese", "sexo" (0 both, 1 M, 2 F), "idAnamneseQuestionarioClientes" (null until
//            saved), "idAnamneseRespostas", "placeHolder", "resposta"}]}]}, the answers of the client's sex only
//   POST apiInquiries.php?method=saveClientAnamnesis  {"numSocio", "respostas": [{"idAnamnesePerguntas", "idAnamneseRespostas",
//        "idAnamneseQuestionarioClientes" (absent until saved), "resposta"}]}  -> {"successSaveClientAnamnesis": 1, "message"}
//   GET  closeInquiryForm/?numSocio&numFuncionario&idTipoQuestionario&typeOS&token[&updateInquiry&idQuestionarios]&lang
//        the questionnaire form page; its script posts the answers to
//   POST apiInquiries.php?method=saveClientInquiry  {"numSocio", "idTipoQuestionario", "respostas": [str], and with
//        "updateInquiry": 1 "idQuestionarios" (edit that one; 0 = a new one from it)}
//        -> {"successSaveClientInquiry": 1, "idQuestionarios", "message"}, and writes "1##message" to the page's console.
//   GET  userUtilities/clientTimeline/clientTimeline.php?fk_numSocio&types&fk_numFuncionarioAtribuidor
//        the client's history page: the member's tasks, evaluations and questionnaires, newest first.
// Rows of getAllPhysicalEvaluations also carry "valores".
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static stubserver.StubServer.Access.OPEN;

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

        s.on("apiPhysicalEvaluation.php", "getPhysicalEvaluationTypes", r -> {
            JsonArray rows = new JsonArray();
            for (JsonObject t : db.rows("physicalEvaluationTypes")) rows.add(pick(t, "idTiposAvaliacaoFisica", "descricao"));
            return obj("successGetPhysicalEvaluationTypes", 1, "getPhysicalEvaluationTypes", rows);
        });

        s.on("apiPhysicalEvaluation.php", "getEvaluationImages", r -> {
            JsonArray rows = new JsonArray();
            List<JsonObject> images = db.where("evaluationImages", "fk_numSocio", r.str("numSocio"));
            images.sort((a, b) -> str(a, "dataRegisto").compareTo(str(b, "dataRegisto")));
            for (JsonObject x : images)
                rows.add(obj("idImagem", num(x, "idImagem"), "dataRegisto", str(x, "dataRegisto"),
                        "url", s.baseUrl() + "apiPhysicalEvaluation.php?method=evaluationImage&idImagem=" + str(x, "idImagem")));
            return obj("successGetEvaluationImages", 1, "getEvaluationImages", rows);
        });

        s.on("apiPhysicalEvaluation.php", "addEvaluationImage", r -> {
            if (db.find("clients", "numSocio", r.str("numSocio")) == null || r.raw.length == 0)
                return obj("successAddEvaluationImage", 0, "message", "Imagem ou sócio em falta.");
            db.insert("evaluationImages", "idImagem", obj("fk_numSocio", r.integer("numSocio"), "dataRegisto", Store.now(),
                    "jpeg", Base64.getEncoder().encodeToString(r.raw)));
            return obj("successAddEvaluationImage", 1, "message", "Imagem adicionada.");
        });

        s.on("apiPhysicalEvaluation.php", "evaluationImage", OPEN, r -> {
            JsonObject image = db.find("evaluationImages", "idImagem", r.str("idImagem"));
            return image == null ? obj("message", "Imagem não encontrada.") : Base64.getDecoder().decode(str(image, "jpeg"));
        });

        s.on("apiInquiries.php", "getClientAnamnesis", r -> {
            JsonObject c = db.find("clients", "numSocio", r.str("numSocio"));
            if (c == null) return obj("successGetClientAnamnesis", 0);
            int sexo = "M".equals(str(c, "sexo")) ? 1 : 2;
            JsonArray rows = new JsonArray();
            for (JsonObject q : db.rows("anamnesisQuestions")) {
                JsonArray respostas = new JsonArray();
                for (JsonElement e : q.getAsJsonArray("respostas")) {
                    JsonObject t = e.getAsJsonObject();
                    if (num(t, "sexo") != 0 && num(t, "sexo") != sexo) continue;
                    JsonObject saved = savedAnswer(db, r.str("numSocio"), str(t, "idAnamneseRespostas"));
                    JsonObject a = pick(t, "fk_idTipoPergunta", "fk_idTipoAnamnese", "sexo", "idAnamneseRespostas", "placeHolder", "resposta");
                    a.add("idAnamneseQuestionarioClientes", saved == null ? null : saved.get("idAnamneseQuestionarioClientes"));
                    if (saved != null) a.add("resposta", saved.get("resposta"));
                    respostas.add(a);
                }
                if (respostas.size() == 0 && q.getAsJsonArray("respostas").size() > 0) continue;
                JsonObject row = pick(q, "idAnamnesePerguntas", "pergunta", "order");
                row.add("respostas", respostas);
                rows.add(row);
            }
            return obj("successGetClientAnamnesis", 1, "getClientAnamnesis", rows);
        });

        s.on("apiInquiries.php", "saveClientAnamnesis", r -> {
            if (db.find("clients", "numSocio", r.str("numSocio")) == null)
                return obj("successSaveClientAnamnesis", 0, "message", "Sócio desconhecido.");
            for (JsonElement e : r.array("respostas")) {
                JsonObject a = e.getAsJsonObject();
                JsonObject saved = savedAnswer(db, r.str("numSocio"), str(a, "idAnamneseRespostas"));
                if (saved == null) saved = db.insert("clientAnamnesis", "idAnamneseQuestionarioClientes",
                        obj("fk_numSocio", r.integer("numSocio"), "idAnamneseRespostas", num(a, "idAnamneseRespostas")));
                saved.add("resposta", a.get("resposta"));
            }
            return obj("successSaveClientAnamnesis", 1, "message", "Ficha de anamnese guardada.");
        });

        s.page("closeInquiryForm/", r -> {
            JsonObject c = db.find("clients", "numSocio", r.str("numSocio"));
            JsonObject type = db.find("inquiryTypes", "idTipoQuestionario", r.str("idTipoQuestionario"));
            if (c == null || type == null) return TasksApi.page(null, "Sócio ou questionário desconhecido.");
            JsonObject old = db.find("clientInquiries", "idQuestionarios", r.str("idQuestionarios"));
            StringBuilder page = new StringBuilder("<h3>" + str(type, "descricao") + " - " + str(c, "nome") + "</h3><form id=\"f\">");
            JsonArray perguntas = type.getAsJsonArray("perguntas");
            for (int i = 0; i < perguntas.size(); i++)
                page.append("<p>").append(perguntas.get(i).getAsString()).append("<br><input name=\"r").append(i).append("\" value=\"")
                        .append(old == null ? "" : old.getAsJsonArray("respostas").get(i).getAsString()).append("\"></p>");
            return TasksApi.page(null, page.append("<button>Guardar</button></form><script>\n")
                    .append("document.getElementById('f').onsubmit = function (ev) {\n ev.preventDefault();\n var respostas = [];\n")
                    .append(" for (var i = 0; i < ").append(perguntas.size()).append("; i++) respostas.push(this['r' + i].value);\n")
                    .append(" fetch('../apiInquiries.php?method=saveClientInquiry', {method: 'POST', headers: {'Content-Type': 'application/json', ")
                    .append("'Authorization': 'Bearer ").append(r.str("token")).append("'}, body: JSON.stringify({numSocio: ").append(r.str("numSocio"))
                    .append(", idTipoQuestionario: ").append(r.str("idTipoQuestionario")).append(", updateInquiry: ").append(r.str("updateInquiry"))
                    .append(", idQuestionarios: ").append(r.str("idQuestionarios")).append(", respostas: respostas})})\n")
                    .append("  .then(function (res) { return res.json(); })\n")
                    .append("  .then(function (j) { console.log((j.successSaveClientInquiry == 1 ? '1' : '0') + '##' + j.message); });\n")
                    .append("};\n</script>").toString());
        });

        s.on("apiInquiries.php", "saveClientInquiry", r -> {
            JsonObject type = db.find("inquiryTypes", "idTipoQuestionario", r.str("idTipoQuestionario"));
            if (db.find("clients", "numSocio", r.str("numSocio")) == null || type == null)
                return obj("successSaveClientInquiry", 0, "message", "Sócio ou questionário desconhecido.");
            JsonObject q = "1".equals(r.str("updateInquiry")) ? db.find("clientInquiries", "idQuestionarios", r.str("idQuestionarios")) : null;
            if (q == null) q = db.insert("clientInquiries", "idQuestionarios", obj("fk_numSocio", r.integer("numSocio"),
                    "fk_idTipoQuestionario", r.integer("idTipoQuestionario"), "dataRegisto", Store.now(), "numFuncionario", num(r.employee, "numFuncionario")));
            q.add("respostas", r.array("respostas"));
            return obj("successSaveClientInquiry", 1, "idQuestionarios", num(q, "idQuestionarios"), "message", "Questionário guardado.");
        });

        s.on("apiInquiries.php", "deleteClientInquiry", r -> {
            JsonObject q = db.find("clientInquiries", "idQuestionarios", r.str("idQuestionarios"));
            if (q == null || !Store.is(q, "fk_numSocio", r.str("fk_numSocio")))
                return obj("successDeleteClientInquiry", 0, "message", "Questionário não encontrado.");
            db.delete("clientInquiries", "idQuestionarios", r.str("idQuestionarios"));
            return obj("successDeleteClientInquiry", 1, "message", "Questionário apagado.");
        });

        s.page("userUtilities/clientTimeline/clientTimeline.php", r -> {
            JsonObject c = db.find("clients", "numSocio", r.str("fk_numSocio"));
            if (c == null) return TasksApi.page(null, "Sócio desconhecido.");
            List<JsonObject> entries = new ArrayList<>();
            for (JsonObject t : db.where("tasks", "fk_numSocio", r.str("fk_numSocio"))) {
                JsonObject row = TasksApi.row(db, t, null, null);
                String when = str(t, "data_tarefa") == null ? TasksApi.of(t, "dataUltimaAlteracao") : str(t, "data_tarefa") + (str(t, "hora_tarefa") == null ? "" : " " + str(t, "hora_tarefa"));
                entries.add(TasksApi.entry(when, str(row, "tipoTarefa") + " (" + str(row, "statusGlobalTarefa") + ")", str(t, "numFuncionarioResponsavel")));
            }
            for (JsonObject e : db.where("physicalEvaluations", "fk_numSocio", r.str("fk_numSocio")))
                entries.add(TasksApi.entry(str(e, "dataRegisto"), str(evaluationRow(db, e), "type2"), str(e, "fk_numFuncionario")));
            for (JsonObject q : db.where("clientInquiries", "fk_numSocio", r.str("fk_numSocio")))
                entries.add(TasksApi.entry(str(q, "dataRegisto"), str(db.find("inquiryTypes", "idTipoQuestionario", str(q, "fk_idTipoQuestionario")), "descricao"), str(q, "numFuncionario")));
            return TasksApi.history(db, str(c, "nome"), entries);
        });
    }

    /** The client's saved answer to one anamnesis answer template, or null. */
    static JsonObject savedAnswer(Store db, String numSocio, String idAnamneseRespostas) {
        for (JsonObject a : db.where("clientAnamnesis", "fk_numSocio", numSocio))
            if (Store.is(a, "idAnamneseRespostas", idAnamneseRespostas)) return a;
        return null;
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
