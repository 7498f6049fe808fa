// Part of the stand-in for the gym's web service (stubs/server): the client list and its filters
// (getAllMobileFilters for the client, task and calendar areas, getCustomersByPage), the change of a
// client's manager and the member search box (getAutoCompleteUserData).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.pick;
import static stubserver.Store.num;
import static stubserver.Store.str;

class ClientsApi {

    /** Option tables the client, task and calendar screens read without checking that they exist. */
    static final String[] ALWAYS = {"relacaoFiltrosGinasios", "relacaoFiltrosFuncionarios", "relacaoFiltrosTipoTarefa",
            "relacaoFiltrosCodCargo", "relacaoFiltrosStatusConfirmacao", "relacaoFiltrosTipoHorario"};

    static void register(final StubServer s) {
        final Store db = s.data();

        // idAreas: 3 clients, 1 tasks, 2 calendar.
        s.on("apiDynamicFilters.php", "getAllMobileFilters", r -> {
            JsonObject me = CoreApi.employee(db, r);
            String area = r.str("idAreas"), n = str(me, "numFuncionario");
            JsonArray types = new JsonArray(), saved = new JsonArray(), inquiries = new JsonArray();
            for (JsonObject t : db.where("filterTypes", "fk_idAreas", area)) types.add(pick(t, "idTiposFiltro", "descricao", "tableName", "widgetTypeTag"));
            for (JsonObject f : CoreApi.savedFilters(db, area, n)) saved.add(pick(f, "descricao", "idFiltros", "tag"));
            for (JsonObject q : db.rows("inquiryTypes")) inquiries.add(pick(q, "idTipoQuestionario", "descricao"));
            JsonObject res = obj("successGetAllMobileFilters", 1, "allFilters", types, "getAllFilterByEmployeeAndTypeAux", saved,
                    "getAllInquiryTypesByTypeOfEvaluation", inquiries);
            for (String k : new String[]{"minNumSocioEmployee", "maxNumSocioEmployee", "minNumSocioGuest", "maxNumSocioGuest"})
                res.add(k, db.settings().get(k));
            Integer predefined = CoreApi.predefined(db, area, n);
            if (predefined != null) res.addProperty("predefined", predefined);
            for (String t : ALWAYS) res.add(t, options(db, t, me, r.str("fk_idGinasio")));
            for (JsonElement t : types) {
                String table = str(t.getAsJsonObject(), "tableName");
                if (!"null".equals(table) && !res.has(table)) res.add(table, options(db, table, me, r.str("fk_idGinasio")));
            }
            return res;
        });

        s.on("apiUsers.php", "getCustomersByPage", r -> {
            JsonObject me = CoreApi.employee(db, r);
            JsonObject criteria = TasksApi.criteria(db, r);
            JsonObject search = r.object("clientFilters");
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject c : clientsOf(db, me)) if (matches(c, criteria) && matchesSearch(c, search)) hits.add(c);
            JsonObject pageFilters = r.object("pageFilters");
            JsonArray order = pageFilters.has("order") ? pageFilters.getAsJsonArray("order") : new JsonArray();
            JsonObject by = order.size() > 0 ? order.get(0).getAsJsonObject() : obj("key", "numSocio", "sortBy", "1");
            Comparator<JsonObject> cmp = "nome".equals(str(by, "key"))
                    ? Comparator.comparing(c -> plain(str(c, "nome"))) : Comparator.comparingInt(c -> num(c, "numSocio"));
            hits.sort("2".equals(str(by, "sortBy")) ? cmp.reversed() : cmp);
            JsonArray page = new JsonArray();
            int from = Math.max(0, num(pageFilters, "pageOffset")), size = pageFilters.has("pageSize") ? num(pageFilters, "pageSize") : 25;
            for (int i = from; i < hits.size() && i < from + size; i++) page.add(customerRow(db, hits.get(i)));
            JsonObject role = db.find("roles", "cod_cargo", str(me, "cod_cargo"));
            return obj("successGetCustomersByPage", 1, "getCustomersByPageCounts", obj("totalCustomers", hits.size()),
                    "canUpdateManagers", role == null ? 0 : num(role, "canUpdateManagers"), "getCustomersByPage", page, "filterDetails", criteria);
        });

        s.on("apiUsers.php", "updateClientsResponsables", r -> {
            int area = r.integer("fk_idAreaResponsavel"), responsavel = r.integer("numFuncionarioResponsavel");
            JsonObject e = db.find("employees", "numFuncionario", responsavel);
            List<JsonObject> clients = new ArrayList<>();
            for (JsonElement n : r.array("socios")) {
                JsonObject c = db.find("clients", "numSocio", n.getAsString());
                if (c == null) return obj("successUpdateClientsResponsables", 0, "title", "Responsável", "message", "Sócio " + n.getAsString() + " não encontrado.");
                if (responsavel != 0 && (e == null || !ids(e.get("gyms")).contains(str(c, "gym"))))
                    return obj("successUpdateClientsResponsables", 0, "title", "Responsável", "message", "O funcionário não trabalha no ginásio do sócio " + n.getAsString() + ".");
                clients.add(c);
            }
            for (JsonObject c : clients) {
                JsonArray managers = new JsonArray();
                for (JsonElement m : c.getAsJsonArray("managers"))
                    if (num(m.getAsJsonObject(), "fk_idAreaResponsavel") != area) managers.add(m);
                if (responsavel != 0) managers.add(obj("fk_idAreaResponsavel", area, "fk_numFuncionario", responsavel));
                c.add("managers", managers);
            }
            return obj("successUpdateClientsResponsables", 1, "title", "Responsável", "message", "Responsável atualizado.");
        });

        s.on("apiUsers.php", "getAutoCompleteUserData", r -> {
            JsonObject adv = r.object("searchAdvancedFilters"), me = CoreApi.employee(db, r);
            boolean severalGyms = CoreApi.gymsOf(db, me).size() > 1;
            String name = r.str("name"), phone = r.str("phoneFilter"), email = r.str("emailFilter");
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject c : clientsOf(db, me)) {
                if (r.str("numSocio") != null && !r.str("numSocio").equals(str(c, "numSocio"))) continue;
                if (name != null && !containsWords(plain(str(c, "nome")), plain(name))) continue;
                if (phone != null && !str(c, "numeroTelemovel").contains(phone.trim())) continue;
                if (email != null && !str(c, "email").toLowerCase().contains(email.trim().toLowerCase())) continue;
                if (adv.has("clientStatusFilter") && !ids(adv.get("clientStatusFilter")).contains(str(c, "idStatusClientes"))) continue;
                if (adv.has("ginasios") && !ids(adv.get("ginasios")).contains(str(c, "gym"))) continue;
                if (adv.has("clientsType") && !ids(adv.get("clientsType")).contains(str(c, "idTipoSocio"))) continue;
                hits.add(c);
            }
            JsonArray page = new JsonArray();
            int from = r.integer("pageOffset") == null ? 0 : r.integer("pageOffset"), size = r.integer("pageSize") == null ? 25 : r.integer("pageSize");
            for (int i = from; i < hits.size() && i < from + size; i++) {
                JsonObject c = hits.get(i);
                JsonObject row = obj("numSocio", num(c, "numSocio"), "nomeOriginal", str(c, "nome"),
                        "status", str(db.find("clientStatuses", "idStatusClientes", str(c, "idStatusClientes")), "descricao"),
                        "tipoSocio", str(db.find("clientTypes", "idTipoSocio", str(c, "idTipoSocio")), "descricao"));
                // The client's gym is told only to an employee of several gyms.
                if (severalGyms) row.addProperty("ginasioCliente", str(db.find("gyms", "idGinasio", str(c, "gym")), "descricao"));
                page.add(row);
            }
            return obj("successGetAutoComplete", 1, "getAutoComplete", page);
        });
    }

    /** The options of one filter table at the gym asked for, in the row shape each screen reads. Tables
     *  not known here are served as they stand in data.json under the same name. */
    static JsonArray options(Store db, String table, JsonObject me, String gym) {
        JsonArray a = new JsonArray();
        switch (table) {
            case "relacaoFiltrosGinasios":
                for (JsonObject g : CoreApi.gymsOf(db, me)) a.add(obj("id", num(g, "idGinasio"), "desc", str(g, "descricao")));
                break;
            case "relacaoFiltrosStatusClientes":
                for (JsonObject x : db.rows("clientStatuses")) a.add(obj("id", num(x, "idStatusClientes"), "desc", str(x, "descricao")));
                break;
            case "relacaoFiltrosTiposSocio":
                for (JsonObject x : db.rows("clientTypes")) a.add(obj("id", num(x, "idTipoSocio"), "desc", str(x, "descricao")));
                break;
            case "relacaoFiltrosFuncionarios":
                Set<String> gyms = new HashSet<>();
                for (JsonObject g : CoreApi.gymsOf(db, me)) gyms.add(str(g, "idGinasio"));
                for (JsonObject e : db.rows("employees"))
                    if (!Collections.disjoint(gyms, ids(e.get("gyms")))) a.add(pick(e, "numFuncionario", "nickname", "id_funcionario"));
                break;
            case "relacaoFiltrosCodCargo":
                for (JsonObject x : db.rows("roles")) a.add(pick(x, "cod_cargo", "descricao"));
                break;
            case "relacaoFiltrosTipoTarefa": return CoreApi.taskTypes(db, gym, str(me, "numFuncionario"));
            case "relacaoFiltrosStatusConfirmacao": return copy(db.rows("confirmationStatuses"));
            case "relacaoFiltrosTipoHorario": return copy(db.rows("scheduleTypes"));
            case "relacaoFiltrosStatusGlobalTarefas":
                for (JsonObject x : db.rows("taskGlobalStatuses")) a.add(obj("id", num(x, "idStatusGlobalTarefas"), "desc", str(x, "descricao")));
                break;
            case "relacaoFiltrosGabinetes":
                for (JsonObject x : db.rows("rooms")) a.add(obj("id", num(x, "idGabinetes"), "desc", str(x, "descricao")));
                break;
            default: return copy(db.rows(table));
        }
        return a;
    }

    static List<JsonObject> clientsOf(Store db, JsonObject me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : CoreApi.gymsOf(db, me)) list.addAll(db.where("clients", "gym", str(g, "idGinasio")));
        return list;
    }

    /** Whether a client passes the filter tables and the other filters (DinamicFilterDialog values). */
    static boolean matches(JsonObject c, JsonObject criteria) {
        for (String table : criteria.keySet()) {
            JsonElement v = criteria.get(table);
            switch (table) {
                case "relacaoFiltrosGinasios": if (!ids(v).contains(str(c, "gym"))) return false; break;
                case "relacaoFiltrosStatusClientes": if (!ids(v).contains(str(c, "idStatusClientes"))) return false; break;
                case "relacaoFiltrosTiposSocio": if (!ids(v).contains(str(c, "idTipoSocio"))) return false; break;
                case "relacaoFiltrosFuncionarios":
                    boolean any = false;
                    for (JsonElement m : c.getAsJsonArray("managers")) any |= ids(v).contains(str(m.getAsJsonObject(), "fk_numFuncionario"));
                    if (!any) return false;
                    break;
                case "otherFilter":
                    for (JsonElement f : v.getAsJsonArray()) if (!matchesOther(c, num(f.getAsJsonObject(), "fk_idTiposFiltro"), str(f.getAsJsonObject(), "valor"))) return false;
                    break;
                default:
            }
        }
        return true;
    }

    /** 20 sex "CHB?INDEX=M|F"; 15 age "CB?ID=op#TF_NUM?VALUE=n" (op 1 exactly n, 2 older than n,
     *  3 younger than n); 9 registration date "DATE?1$from$to". Other types do not narrow the list. */
    static boolean matchesOther(JsonObject c, int type, String valor) {
        if (valor == null || valor.isEmpty()) return true;
        if (type == 20) return valor.replace("CHB?INDEX=", "").equals(str(c, "sexo"));
        if (type == 15) {
            int op = Integer.parseInt(valor.split("#")[0].replace("CB?ID=", ""));
            int n = Integer.parseInt(valor.split("#")[1].replace("TF_NUM?VALUE=", ""));
            int age = Period.between(LocalDate.parse(str(c, "dataDeNascimento")), LocalDate.now()).getYears();
            return op == 1 ? age == n : op == 2 ? age > n : age < n;
        }
        if (type == 9) {
            String[] d = valor.replace("DATE?", "").split("\\$");
            String day = str(c, "dataInscricao");
            return day.compareTo(d[1]) >= 0 && day.compareTo(d[2]) <= 0;
        }
        return true;
    }

    /** The search box: numSocio exact, phone digits contained or a pattern, e-mail and name patterns
     *  (the app sends upper-case patterns without accents). */
    static boolean matchesSearch(JsonObject c, JsonObject search) {
        if (search.has("numSocio")) return str(search, "numSocio").equals(str(c, "numSocio"));
        if (search.has("phoneFilter")) {
            String p = str(search, "phoneFilter");
            return p.matches("\\d+") ? str(c, "numeroTelemovel").contains(p) : find(p, str(c, "numeroTelemovel"));
        }
        if (search.has("emailFilter")) return find(str(search, "emailFilter"), plain(str(c, "email")));
        if (search.has("nameFilter")) return find(str(search, "nameFilter"), plain(str(c, "nome")));
        return true;
    }

    static JsonObject customerRow(Store db, JsonObject c) {
        JsonObject plan = null;
        for (JsonObject p : db.where("trainingPlans", "fk_numSocio", str(c, "numSocio")))
            if (num(p, "archived") == 0 && (plan == null || num(p, "id_planoTreino") > num(plan, "id_planoTreino"))) plan = p;
        JsonArray managers = new JsonArray();
        for (JsonObject area : db.rows("managerAreas")) {
            int who = 0;
            for (JsonElement m : c.getAsJsonArray("managers"))
                if (num(m.getAsJsonObject(), "fk_idAreaResponsavel") == num(area, "fk_idAreaResponsavel")) who = num(m.getAsJsonObject(), "fk_numFuncionario");
            JsonObject e = db.find("employees", "numFuncionario", who);
            managers.add(obj("fk_idAreaResponsavel", num(area, "fk_idAreaResponsavel"), "areaResponsabilidade", str(area, "areaResponsabilidade"),
                    "fk_numFuncionario", who, "nickname", e == null ? "" : str(e, "nickname")));
        }
        JsonObject status = db.find("clientStatuses", "idStatusClientes", str(c, "idStatusClientes"));
        String lastEntry = str(c, "dataUltimaEntrada");
        JsonObject row = pick(c, "protegido", "numSocio", "email", "dataDeNascimento", "sexo", "ratio", "dataUltimaEntrada", "codRegisto",
                "idStatusClientes", "hasApp", "numeroTelemovel");
        row.addProperty("nome", num(c, "protegido") == 1 ? "Protegido" : str(c, "nome"));
        // Numbered as the plan history numbers them; the list opens the plan the member last opened, if any.
        List<JsonObject> plans = TrainPlanApi.clientPlans(db, str(c, "numSocio"));
        JsonObject open = TrainPlanApi.openPlan(db, str(c, "numSocio"));
        row.addProperty("numEsquema", plan == null ? 0 : plans.size() - plans.indexOf(plan));
        row.addProperty("id_planoTreino", plan == null ? 0 : num(plan, "id_planoTreino"));
        row.addProperty("numEsquemaToOpen", open == null ? "null" : String.valueOf(plans.size() - plans.indexOf(open)));
        row.addProperty("id_planoTreinoToOpen", open == null ? "null" : str(open, "id_planoTreino"));
        row.add("managers", managers);
        row.addProperty("dataIncricao", str(c, "dataInscricao"));
        row.addProperty("countDays", ChronoUnit.DAYS.between(LocalDate.parse(lastEntry.substring(0, 10)), LocalDate.now()));
        row.addProperty("statusCliente", str(status, "descricao"));
        row.addProperty("statusColor", str(status, "cor"));
        row.addProperty("tipoSocio", str(db.find("clientTypes", "idTipoSocio", str(c, "idTipoSocio")), "descricao"));
        return row;
    }

    static Set<String> ids(JsonElement v) {
        Set<String> set = new HashSet<>();
        if (v != null && v.isJsonArray()) for (JsonElement e : v.getAsJsonArray()) set.add(str(obj("v", e), "v"));
        else if (v != null && !v.isJsonNull()) set.add(str(obj("v", v), "v"));
        return set;
    }

    /** Upper case without accents, as the app builds its search patterns. */
    static String plain(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
    }

    static boolean containsWords(String text, String words) {
        for (String w : words.split(" ")) if (!text.contains(w)) return false;
        return true;
    }

    static boolean find(String pattern, String text) {
        try {
            return Pattern.compile(pattern).matcher(text == null ? "" : text).matches();
        } catch (RuntimeException e) {
            return false;
        }
    }

    static JsonArray copy(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject o : rows) a.add(o.deepCopy());
        return a;
    }
}
