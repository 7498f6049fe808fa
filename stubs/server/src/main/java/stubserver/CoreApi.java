// Part of the stand-in for the gym's web service (stubs/server): start, login and shared endpoints
// (login, gyms, token, registration, usage reporting, crash reports, OVG surveys, employee / task type /
// plan pickers, predefined filters).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.Access.NO_HEADER_OK;
import static stubserver.StubServer.Access.OPEN;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.pick;
import static stubserver.Store.is;
import static stubserver.Store.num;
import static stubserver.Store.str;

class CoreApi {

    static void register(final StubServer s) {
        final Store db = s.data();

        s.on("apiUsers.php", "loginUserEmployee", OPEN, r -> {
            JsonObject e = account(db, r);
            if (e == null) return obj("successLoginUserEmployee", 0, "loginUserEmployee", new JsonArray(), "getModulesOfGym", new JsonArray());
            JsonObject row = pick(e, "numFuncionario", "nickname", "cod_cargo", "email", "dataDeNascimentoCompleta", "numeroTelemovel", "nome", "gcm_reg_id");
            row.addProperty("descricao", str(db.find("roles", "cod_cargo", str(e, "cod_cargo")), "descricao"));
            JsonArray tipos = new JsonArray(), status = new JsonArray(), modules = new JsonArray();
            for (JsonObject t : db.rows("clientTypes")) tipos.add(pick(t, "idTipoSocio", "descricao", "activeFilter"));
            for (JsonObject t : db.rows("clientStatuses")) status.add(pick(t, "idStatusClientes", "descricao", "activeFilter"));
            for (JsonObject m : db.where("modules", "numFuncionario", str(e, "numFuncionario"))) modules.add(pick(m, "idModulos", "active"));
            JsonObject res = obj("token", db.issueToken(str(e, "numFuncionario")), "successLoginUserEmployee", 1,
                    "tiposSocio", tipos, "statusSocio", status, "loginUserEmployee", list(row), "getModulesOfGym", modules);
            for (String k : new String[]{"languageProduction", "versaoMinima"}) if (db.settings().has(k)) res.add(k, db.settings().get(k));
            if (!gymsOf(db, e).isEmpty()) res.add("newInquiry", gymsOf(db, e).get(0).get("newInquiry"));
            return res;
        });

        s.on("apiUsers.php", "getAllGymsOfEmployees", r -> {
            JsonArray gyms = new JsonArray();
            for (JsonObject g : gymsOf(db, employee(db, r))) gyms.add(pick(g, "descricao", "idGinasio"));
            return obj("getAllGymsOfEmployees", gyms);
        });

        s.on("apiUsers.php", "generateTokenByEmployee", OPEN, r -> {
            JsonObject e = account(db, r);
            return e == null ? obj("successGenerateTokenByEmployee", 0)
                    : obj("successGenerateTokenByEmployee", 1, "token", db.issueToken(str(e, "numFuncionario")));
        });

        s.on("apiUsers.php", "createEmployeeAccount", OPEN, r -> {
            String code = r.str("codRegisto") == null ? "" : r.str("codRegisto").trim();
            JsonObject e = null;
            for (JsonObject x : db.rows("employees"))
                if (!code.isEmpty() && code.equalsIgnoreCase(str(x, "codRegisto")) && blank(str(x, "username"))) e = x;
            if (e == null)
                return obj("successCreateEmployeeAccount", 0, "title", "Registo", "message", "O código de registo não é válido.");
            if (blank(r.str("username")) || blank(r.str("password")) || db.find("employees", "username", r.str("username")) != null)
                return obj("successCreateEmployeeAccount", 0, "title", "Registo", "message", "Esse nome de utilizador não está disponível.");
            e.addProperty("username", r.str("username"));
            e.addProperty("password", r.str("password"));
            return obj("successCreateEmployeeAccount", 1, "title", "Registo", "message", "Conta criada, " + str(e, "nickname") + ".");
        });

        s.on("apiUsers.php", "addUserOperation", NO_HEADER_OK, r -> {
            db.insert("userOperations", null, obj("numFuncionario", r.str("numFuncionario"), "fk_idOperacoesUtilizador", r.integer("fk_idOperacoesUtilizador"),
                    "typeOS", r.integer("typeOS"), "versionOS", r.integer("versionOS"), "data", Store.now()));
            JsonArray open = new JsonArray();
            for (JsonObject q : db.where("ovgSurveys", "aberto", 1)) {
                boolean answered = false;
                for (JsonObject a : db.where("ovgSurveyAnswers", "idQuestionariosOVG", str(q, "idQuestionariosOVG")))
                    answered |= is(a, "numFuncionario", r.str("numFuncionario"));
                if (!answered) open.add(pick(q, "idQuestionariosOVG", "fk_idAberturaQuestionarioOVG"));
            }
            JsonObject res = obj("successAddUserOperation", 1);
            if (open.size() > 0) res.add("userInquiries", open);
            return res;
        });

        s.on("apiUsers.php", "sendCrashingErrorToJira", r -> {
            db.insert("crashReports", "id", obj("title", r.str("title"), "message", r.str("message"), "labels", r.array("labels"), "data", Store.now()));
            return obj("successSendCrashingErrorToJira", 1);
        });

        s.on("apiInquiriesOVG.php", "getOVGInquiryById", NO_HEADER_OK, r -> {
            JsonObject q = db.find("ovgSurveys", "idQuestionariosOVG", r.str("idQuestionariosOVG"));
            if (q == null) return obj("successGetOVGInquiryById", 0);
            return obj("successGetOVGInquiryById", 1, "info", pick(q, "titulo"), "perguntas", q.get("perguntas").deepCopy());
        });

        s.on("apiInquiriesOVG.php", "saveOVGInquiry", NO_HEADER_OK, r -> {
            JsonObject q = db.find("ovgSurveys", "idQuestionariosOVG", r.str("idQuestionariosOVG"));
            if (q == null || num(q, "aberto") != 1) return obj("successSaveOVGInquiry", 0, "message", "Este questionário já não está aberto.");
            db.insert("ovgSurveyAnswers", null, obj("idQuestionariosOVG", num(q, "idQuestionariosOVG"),
                    "numFuncionario", r.employee == null ? null : str(r.employee, "numFuncionario"), "respostas", r.array("respostas"), "data", Store.now()));
            return obj("successSaveOVGInquiry", 1);
        });

        s.on("apiUsers.php", "getAllEmployeesOfGym", r -> {
            JsonObject gym = r.str("fk_idGinasio") != null ? db.find("gyms", "idGinasio", r.str("fk_idGinasio")) : db.find("gyms", "descricao", r.str("gymName"));
            if (gym == null) return obj("successGetAllEmployeesOfGym", 0);
            JsonArray list = new JsonArray();
            for (JsonObject e : db.rows("employees"))
                if (e.getAsJsonArray("gyms").contains(gym.get("idGinasio"))) list.add(pick(e, "numFuncionario", "nickname"));
            return obj("successGetAllEmployeesOfGym", 1, "getAllEmployeesOfGym", list);
        });

        s.on("apiTasks.php", "getAllTaskTypeByEmployee", r ->
                obj("successGetAllTaskTypeByEmployee", 1, "getAllTaskTypeByEmployee", taskTypes(db, r.str("fk_idGinasio"), r.str("numFuncionario"))));

        s.on("api.php", "getAllTrainingPlanThatProfCanOpen", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject p : db.where("trainingPlans", "fk_numSocio", r.str("numSocio")))
                if (num(p, "archived") == 0) list.add(pick(p, "id_planoTreino", "descricao"));
            return obj("successGetAllTrainingPlanThatProfCanOpen", 1, "getAllTrainingPlanThatProfCanOpen", list);
        });

        s.on("apiDynamicFilters.php", "updatePreDefinedFilterByArea", r -> {
            JsonObject p = null;
            for (JsonObject x : db.where("predefinedFilters", "fk_idAreas", r.str("fk_idAreas")))
                if (is(x, "fk_numFuncionario", r.str("fk_numFuncionario"))) p = x;
            if (p == null) p = db.insert("predefinedFilters", null, obj("fk_idAreas", r.integer("fk_idAreas"), "fk_numFuncionario", r.integer("fk_numFuncionario")));
            p.addProperty("fk_idFiltros", r.integer("fk_idFiltros"));
            return obj("successUpdatePreDefinedFilterByArea", 1);
        });
    }

    /** The task types of this gym that this employee may use. */
    static JsonArray taskTypes(Store db, String gym, String numFuncionario) {
        JsonArray list = new JsonArray();
        for (JsonObject t : db.rows("taskTypes"))
            if (ClientsApi.ids(t.get("gyms")).contains(gym) && ClientsApi.ids(t.get("employees")).contains(numFuncionario)) list.add(t.deepCopy());
        return list;
    }

    /** The employee with these credentials and an account, or null. */
    static JsonObject account(Store db, StubServer.Request r) {
        JsonObject e = blank(r.str("username")) ? null : db.find("employees", "username", r.str("username"));
        return e != null && !blank(str(e, "password")) && str(e, "password").equals(r.str("password")) ? e : null;
    }

    /** The employee named by the numFuncionario parameter, else the token's employee. */
    static JsonObject employee(Store db, StubServer.Request r) {
        JsonObject e = r.str("numFuncionario") == null ? null : db.find("employees", "numFuncionario", r.str("numFuncionario"));
        return e != null ? e : r.employee;
    }

    static List<JsonObject> gymsOf(Store db, JsonObject employee) {
        List<JsonObject> list = new ArrayList<>();
        if (employee != null) for (JsonObject g : db.rows("gyms")) if (employee.getAsJsonArray("gyms").contains(g.get("idGinasio"))) list.add(g);
        return list;
    }

    /** The employee's predefined filter id for an area: the stored choice, else the first saved filter
     *  of that area the employee can use. */
    static Integer predefined(Store db, String area, String numFuncionario) {
        for (JsonObject p : db.where("predefinedFilters", "fk_idAreas", area))
            if (is(p, "fk_numFuncionario", numFuncionario)) return num(p, "fk_idFiltros");
        for (JsonObject f : savedFilters(db, area, numFuncionario)) return num(f, "idFiltros");
        return null;
    }

    /** Saved filters of an area shared with everyone (numFuncionario 0) or owned by the employee. */
    static List<JsonObject> savedFilters(Store db, String area, String numFuncionario) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : db.where("filters", "fk_idAreas", area))
            if (num(f, "numFuncionario") == 0 || is(f, "numFuncionario", numFuncionario)) list.add(f);
        return list;
    }

    static JsonArray list(JsonObject... rows) {
        JsonArray a = new JsonArray();
        for (JsonObject o : rows) a.add(o);
        return a;
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
}
