// Part of the stand-in for the gym's web service (stubs/server): training plans: the prescription
// configuration, a member's plans (list, create, edit, delete, archive, open), predefined plans, the exercise / set /
// group-class pickers, the plan as the exercise list reads it (getTrainingPlanOfClient), training sessions and their
// finish, and the values recorded for an exercise with their history.
// Tables: "trainingPlans" (members' plans) and "standardTrainingPlans" (predefined: personal with fk_numFuncionario,
// or for the gyms in ginasios); both share one id range. A plan keeps its "alternatives" (the types A, B, ...),
// "phases" and "elements" (exercises, sets with setElementsList, group classes; an alternative exercise names its
// parent in pais) as the editor sends them, with ids the server gives. Catalogue: "exerciseCategories" (pai),
// "exercises", "prescriptionParameters" (campo: the exercise-list field it fills), "setCategories", "trainingSets",
// "trainingObjectives", "trainingGlobalParameters", "trainingUnits", "answerUnits", "muscularGroups",
// "trainingMaterials", "defaultPlanAlternatives", "defaultPlanPhases", "exerciseEquivalents", "trainingEvolutions"
// (values recorded per kind of training; finalizacao 1 = asked when a session ends). Activity: "trainingSessions"
// (plano null: the plan the member has open; a letter: a session of that type, open while fim is null) and
// "trainingRecords". Seed rows give their day as "diaRelativo" (days from today), dated when the server starts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.pick;
import static stubserver.Store.is;
import static stubserver.Store.num;
import static stubserver.Store.str;
import static stubserver.TasksApi.of;

class TrainPlanApi {

    static final String[] FIELDS = {"series", "carga", "repeticoes", "intervalo", "tempo", "velocidade", "inclinacaoNivel", "fct"};
    static final String[][] RECORDS = {{"addBodyBuildingEvolutions", "MUSCULAÇÃO"}, {"addFunctionalTrainingEvolutions", "TREINO FUNCIONAL"},
            {"addCardioEvolutions", "CARDIO FITNESS"}};

    static void register(final StubServer s) {
        final Store db = s.data();
        for (JsonObject x : db.rows("trainingSessions")) if (x.has("diaRelativo")) {
            x.addProperty("inicio", ReservationsApi.day(x) + " " + str(x, "hora"));
            x.addProperty("fim", str(x, "horaFim") == null ? null : ReservationsApi.day(x) + " " + str(x, "horaFim"));
            x.remove("diaRelativo"); x.remove("hora"); x.remove("horaFim");
        }
        for (JsonObject x : db.rows("trainingRecords")) if (x.has("diaRelativo")) {
            x.addProperty("dataRegisto", ReservationsApi.day(x) + " " + str(x, "hora"));
            x.remove("diaRelativo"); x.remove("hora");
        }
        final String T = "apiTrainingPlan.php", P = "api.php";

        // ---- configuration and pickers ----

        s.on(T, "getTrainingPrescriptionConfigurations", r -> {
            JsonArray main = new JsonArray(), equivalents = new JsonArray();
            for (JsonObject c : db.rows("exerciseCategories")) if (str(c, "pai") == null) main.add(pick(c, "idCategoriasExercicios", "descricao"));
            for (JsonObject q : db.rows("exerciseEquivalents")) {
                JsonArray list = new JsonArray();
                for (JsonElement e : q.getAsJsonArray("exercises")) list.add(obj("fk_idExercicios", e));
                equivalents.add(obj("idListaEquivalentesExercicios", num(q, "idListaEquivalentesExercicios"), "descricao", str(q, "descricao"), "exercises", list));
            }
            return obj("successGetTrainingPrescriptionConfigurations", 1, "defaultValues", obj("prolongamentoPlanoTreino", num(db.settings(), "prolongamentoPlanoTreino")),
                    "getUnits", copy(db, "trainingUnits"), "getUnitsAnswersType", copy(db, "answerUnits"), "getMuscularGroups", copy(db, "muscularGroups"),
                    "getObjectives", copy(db, "trainingObjectives"), "getTrainingGlobalParameters", copy(db, "trainingGlobalParameters"),
                    "getTrainingMainCategories", main, "getTrainingMaterials", copy(db, "trainingMaterials"),
                    "getDefaultPlanAlternatives", copy(db, "defaultPlanAlternatives"), "getDefaultPlanPhases", copy(db, "defaultPlanPhases"),
                    "getExercisesEquivalentsList", equivalents);
        });

        s.on(T, "getTrainingMainCategoryHierarchy", r -> {
            String top = r.str("idCategoriasExerciciosTop");
            if (db.find("exerciseCategories", "idCategoriasExercicios", top) == null)
                return obj("successGetTrainingMainCategoryHierarchy", 0, "title", "Exercícios", "message", "Categoria desconhecida.");
            JsonArray hierarchy = hierarchy(db, "exerciseCategories", top), exercises = new JsonArray(), params = new JsonArray();
            Set<String> cats = new HashSet<>();
            cats.add(top);
            for (JsonElement c : hierarchy) cats.add(str(c.getAsJsonObject(), "idCategoriasExercicios"));
            for (JsonObject x : db.rows("exercises")) if (cats.contains(str(x, "fk_idCategoriasExercicios"))) {
                JsonObject row = obj("idExercicios", num(x, "idExercicios"), "descricao", str(x, "descricao"), "pais", parents(str(x, "fk_idCategoriasExercicios"), top));
                if (!of(x, "imagem").isEmpty()) row.add("media", media(x));
                exercises.add(row);
            }
            for (JsonObject p : db.rows("prescriptionParameters"))
                if (ClientsApi.ids(p.get("categorias")).contains(top)) params.add(pick(p, "idParametrosPrescricaoTreino", "descricao", "active", "campo"));
            return obj("successGetTrainingMainCategoryHierarchy", 1, "getCategoryHierarchy", hierarchy, "getExercisesList", exercises, "getCategoryPrescriptionParameters", params);
        });

        s.on(T, "getTrainingSets", r -> {
            JsonArray sets = new JsonArray();
            for (JsonObject t : db.rows("trainingSets")) {
                JsonArray elements = new JsonArray();
                for (JsonElement e : t.getAsJsonArray("elements")) {
                    JsonObject x = db.find("exercises", "idExercicios", str(e.getAsJsonObject(), "fk_idExercicios"));
                    elements.add(obj("elementTag", "exercise", "fk_idExercicios", num(x, "idExercicios"), "descricaoElemento", str(x, "descricao"),
                            "prescriptionValues", e.getAsJsonObject().get("prescriptionValues").deepCopy()));
                }
                sets.add(obj("idConjuntosTreino", num(t, "idConjuntosTreino"), "descricao", str(t, "descricao"), "pais", parents(str(t, "fk_idCategoria"), null),
                        "setElementsList", elements));
            }
            JsonArray hierarchy = hierarchy(db, "setCategories", null);
            for (JsonElement c : hierarchy) {
                JsonObject o = c.getAsJsonObject();
                if (o.getAsJsonArray("pais").size() == 0) o.add("pais", JsonNull.INSTANCE);
            }
            return obj("successGetTrainingSets", 1, "getSetCategoryHierarchy", hierarchy, "getTrainingSets", sets);
        });

        s.on(T, "getPrescriptionGroupClasses", r -> {
            JsonArray list = new JsonArray();
            List<JsonObject> classes = db.where("groupClasses", "fk_idGinasio", r.str("fk_idGinasio"));
            classes.sort((a, b) -> (num(a, "dia_semana") + str(a, "hora")).compareTo(num(b, "dia_semana") + str(b, "hora")));
            for (JsonObject c : classes) if (num(c, "ativo") == 1) {
                JsonObject e = db.find("employees", "numFuncionario", str(c, "numFuncionario")), l = db.find("studios", "idLocalAtividades", str(c, "fk_idLocal"));
                list.add(obj("fk_idAtividadeGrupo", num(c, "fk_idAtividadeGrupo"), "descricao", str(db.find("groupActivities", "id_AtividadesGrupo", str(c, "fk_idAtividadeGrupo")), "nomeAtividade"),
                        "dia_semana", num(c, "dia_semana"), "hora", str(c, "hora"), "nickname", e == null ? "" : str(e, "nickname"), "localAtividade", l == null ? "" : str(l, "descricao")));
            }
            return obj("successGetPrescriptionGroupClasses", 1, "getPrescriptionGroupClasses", list);
        });

        // ---- plans ----

        s.on(T, "getClientTrainingPlans", r -> {
            JsonObject c = db.find("clients", "numSocio", r.str("fk_numSocio"));
            if (c == null) return obj("successGetClientTrainingPlans", 0);
            List<JsonObject> plans = clientPlans(db, str(c, "numSocio"));
            JsonArray list = new JsonArray();
            for (JsonObject p : plans) {
                JsonObject e = db.find("employees", "numFuncionario", str(p, "fk_numFuncionario"));
                list.add(obj("idPlanoTreino", num(p, "id_planoTreino"), "nomeProfessor", e == null ? "" : str(e, "nickname"), "dataInicio", str(p, "dataInicio"),
                        "dataFim", str(p, "dataFim"), "observacoes", of(p, "observacoes"), "observacoesProfessor", of(p, "observacoesProfessor"),
                        "nomePlano", str(p, "descricao"), "fk_numFuncionarioAtribuidor", num(p, "fk_numFuncionario"), "planGlobalParameters", globals(p, "planGlobalParameters"),
                        "archived", num(p, "archived")));
            }
            JsonObject info = ClientRecordsApi.userInfo(db, c), open = openPlan(db, str(c, "numSocio"));
            info.addProperty("numEsquemaToOpen", open == null ? "null" : String.valueOf(plans.size() - plans.indexOf(open)));
            info.addProperty("id_planoTreinoToOpen", open == null ? "null" : str(open, "id_planoTreino"));
            JsonArray physical = new JsonArray();
            for (String k : new String[]{"peso", "altura"}) physical.add(obj("tag", k, "value", physical(db, str(c, "numSocio"), k)));
            return obj("successGetClientTrainingPlans", 1, "userInfo", info, "clientPhysicalValues", physical, "getClientTrainingPlans", list);
        });

        s.on(T, "getStandardTrainingPlans", r -> {
            JsonObject e = db.find("employees", "numFuncionario", r.str("fk_numFuncionario"));
            if (e == null) return obj("successGetStandardTrainingPlans", 0);
            JsonArray list = new JsonArray();
            for (JsonObject p : db.rows("standardTrainingPlans")) {
                boolean mine = is(p, "fk_numFuncionario", str(e, "numFuncionario")), club = false;
                if (p.get("ginasios").isJsonArray()) for (JsonElement g : p.getAsJsonArray("ginasios")) club |= e.getAsJsonArray("gyms").contains(g);
                if (mine || club) list.add(obj("idPlanoTreino", num(p, "id_planoTreino"), "nomePlano", str(p, "descricao"), "ginasios", p.get("ginasios").deepCopy(),
                        "fk_numFuncionario", str(p, "fk_numFuncionario"), "planGlobalParameters", globals(p, "planGlobalParameters")));
            }
            JsonObject role = db.find("roles", "cod_cargo", str(e, "cod_cargo"));
            return obj("successGetStandardTrainingPlans", 1, "getStandardTrainingPlans", list, "accessPermission", role != null && num(role, "canUpdateClubPreDefinedPlans") == 1);
        });

        s.on(T, "getTrainingPlan", r -> {
            JsonObject p = plan(db, r.str("fk_idPlanoTreino"));
            if (p == null) return obj("successGetTrainingPlan", 0, "title", "Plano de treino", "message", "O plano de treino já não existe.");
            JsonArray phases = new JsonArray(), elements = new JsonArray();
            for (JsonElement f : p.getAsJsonArray("phases")) phases.add(pick(f.getAsJsonObject(), "descricaoAlternativa", "idFasesPlanoTreino", "descricaoFase", "phaseGlobalParameters"));
            for (JsonElement e : p.getAsJsonArray("elements")) elements.add(elementOut(db, e.getAsJsonObject()));
            return obj("successGetTrainingPlan", 1, "getPlanAlternatives", p.get("alternatives").deepCopy(), "getPlanPhases", phases, "getPlanElements", elements);
        });

        s.on(T, "createTrainingPlan", r -> save(db, r, false));
        s.on(T, "updateTrainingPlan", r -> save(db, r, true));

        s.on(T, "updateCurrentPlanArchiveStatus", r -> {
            JsonObject p = db.find("trainingPlans", "id_planoTreino", r.str("idPlanoTreino"));
            if (p == null || !is(p, "fk_numSocio", r.str("fk_numSocio"))) return obj("successUpdateCurrentPlanArchiveStatus", 0, "message", "O plano de treino já não existe.");
            p.addProperty("archived", r.integer("archived"));
            return obj("successUpdateCurrentPlanArchiveStatus", 1);
        });

        s.on(P, "deleteTrainingPlan", r -> {
            JsonObject p = db.find("trainingPlans", "id_planoTreino", r.str("fk_idPlanoTreino"));
            if (p == null || !is(p, "fk_numSocio", r.str("numSocio"))) return obj("successDeleteTrainingPlan", 0);
            if (!db.where("trainingSessions", "id_planoTreino", str(p, "id_planoTreino")).isEmpty() || !db.where("trainingRecords", "id_planoTreino", str(p, "id_planoTreino")).isEmpty())
                return obj("successDeleteTrainingPlan", 2);
            db.delete("trainingPlans", "id_planoTreino", str(p, "id_planoTreino"));
            return obj("successDeleteTrainingPlan", 1);
        });

        // ---- training sessions ----

        s.on(P, "startTrainningPlan", r -> {
            JsonObject p = db.find("trainingPlans", "id_planoTreino", r.str("id_planoTreino"));
            String letter = r.str("plano");
            if (p == null || !is(p, "fk_numSocio", r.str("numSocio")) || letter != null && !letters(p).contains(letter)) return obj("successStartTrainningPlan", 0);
            if (letter == null || openSession(db, p, letter) == null)
                db.insert("trainingSessions", "idSessao", obj("fk_numSocio", num(p, "fk_numSocio"), "id_planoTreino", num(p, "id_planoTreino"), "plano", letter,
                        "inicio", Store.now(), "fim", null, "numFuncionario", r.str("numFuncionario")));
            return obj("successStartTrainningPlan", 1);
        });

        s.on(P, "getPlanFinalizationPreview", r -> {
            JsonObject p = db.find("trainingPlans", "id_planoTreino", r.str("id_planoTreino")), session = p == null ? null : openSession(db, p, r.str("plano"));
            if (session == null) return obj("successGetPlanFinalizationPreview", 0);
            JsonArray list = new JsonArray();
            for (JsonObject x : sessionRecords(db, session)) {
                JsonObject e = db.find("trainingEvolutions", "idEvolucoesTreino", str(x, "idEvolucoesTreino"));
                try {
                    list.add(obj("descricaoExercicio", str(db.find("exercises", "idExercicios", str(x, "fk_idExercicios")), "descricao"),
                            "descricaoEvolucao", str(e, "descricao"), "registo", number(str(x, "registo"))));
                } catch (NumberFormatException ignored) { }
            }
            return obj("successGetPlanFinalizationPreview", 1, "getPlanFinalizationPreview", list);
        });

        s.on(P, "finishTrainingPlanOfClient", r -> {
            JsonObject p = db.find("trainingPlans", "id_planoTreino", r.str("id_planoTreino"));
            JsonObject session = p == null || !is(p, "fk_numSocio", r.str("fk_numSocio")) ? null : openSession(db, p, r.str("plano"));
            if (session == null) return obj("successFinishTrainingPlanOfClient", 0);
            session.addProperty("fim", Store.now());
            session.add("finalizationParams", r.array("finalizationParams").deepCopy());
            return obj("successFinishTrainingPlanOfClient", 1);
        });

        s.on(P, "getTrainingPlanOfClient", r -> {
            JsonObject c = db.find("clients", "numSocio", r.str("numSocio"));
            JsonObject p = r.integer("id_planoTreino") == null || r.integer("id_planoTreino") == 0 ? (c == null ? null : openPlan(db, str(c, "numSocio")))
                    : db.find("trainingPlans", "id_planoTreino", r.str("id_planoTreino"));
            if (c == null || p == null || !is(p, "fk_numSocio", str(c, "numSocio"))) return obj("successGetTrainingPlanOfClient", 0);
            return planOfClient(db, p, c);
        });

        // ---- recorded values ----

        for (final String[] m : RECORDS) s.on(P, m[0], r -> {
            JsonObject p = db.find("trainingPlans", "id_planoTreino", r.str("id_planoTreino")), item = null;
            JsonObject ev = db.find("trainingEvolutions", "idEvolucoesTreino", r.str("idEvolucoesTreino"));
            if (p != null && is(p, "fk_numSocio", r.str("numSocio")))
                for (JsonObject x : walk(p)) if (is(x, "plano", r.str("plano")) && is(x, "sequencia", r.str("sequencia"))) item = x;
            String key = "success" + ReservationsApi.cap(m[0]), value = r.str("registo") == null ? "" : r.str("registo").trim();
            if (item == null) return obj(key, 0, "message", "O exercício já não faz parte do plano.");
            if (ev == null || !is(ev, "tipoPlanoTreino", m[1]) || value.isEmpty()) return obj(key, 0, "message", "Indique o valor.");
            JsonObject e = item.getAsJsonObject("element");
            db.insert("trainingRecords", "idRegisto", obj("fk_numSocio", num(p, "fk_numSocio"), "id_planoTreino", num(p, "id_planoTreino"), "plano", str(item, "plano"),
                    "fk_idExercicios", num(e, "fk_idExercicios"), "id_planoExercicio", elementId(e), "idEvolucoesTreino", num(ev, "idEvolucoesTreino"),
                    "registo", value, "dataRegisto", Store.now(), "numFuncionario", r.str("numFuncionario")));
            return obj(key, 1);
        });

        s.on(P, "getHistoricOfEvolutionsByParameter", r -> {
            JsonArray list = new JsonArray();
            List<JsonObject> rows = db.where("trainingRecords", "fk_numSocio", r.str("numSocio"));
            rows.sort((a, b) -> str(b, "dataRegisto").compareTo(str(a, "dataRegisto")));
            for (JsonObject e : db.where("trainingEvolutions", "tipoPlanoTreino", r.str("tipoPlanoTreino"))) {
                JsonArray values = new JsonArray();
                for (JsonObject x : rows) if (is(x, "fk_idExercicios", r.str("idExercicio")) && is(x, "idEvolucoesTreino", str(e, "idEvolucoesTreino")))
                    values.add(obj("idRegisto", num(x, "idRegisto"), "registo", str(x, "registo"), "dataRegisto", str(x, "dataRegisto").substring(0, 10)));
                list.add(obj("idEvolucoesTreino", num(e, "idEvolucoesTreino"), "descricaoEvolucao", str(e, "descricao"), "abreviatura", of(e, "abreviatura"), "registos", values));
            }
            return obj("successGetHistoricOfEvolutionsByParameter", 1, "getHistoricOfEvolutionsByParameter", list);
        });

        s.on(P, "updateRegistInHistoricOfEvolutions", r -> {
            JsonObject x = db.find("trainingRecords", "idRegisto", r.str("idRegisto"));
            if (x == null || CoreApi.blank(r.str("registo"))) return obj("successUpdateRegistInHistoricOfEvolutions", 0);
            x.addProperty("registo", r.str("registo").trim());
            return obj("successUpdateRegistInHistoricOfEvolutions", 1);
        });

        s.on(P, "deleteRegistInHistoricOfEvolutions", r ->
                obj("successDeleteRegistInHistoricOfEvolutions", db.delete("trainingRecords", "idRegisto", r.str("idRegisto")) > 0 ? 1 : 0));
    }

    // ---- saving a plan ----

    static JsonObject save(Store db, StubServer.Request r, boolean update) {
        String key = update ? "successUpdateTrainingPlan" : "successCreateTrainingPlan";
        boolean standard = "standard".equals(r.str("planType"));
        JsonObject info = r.object("planInfo"), access = info.has("trainingPlanAccess") ? info.getAsJsonObject("trainingPlanAccess") : new JsonObject();
        String title = standard ? "Plano predefinido" : "Plano de treino", name = of(info, "descricao").trim(), member = str(info, "fk_numSocio");
        JsonArray gyms = access.has("ginasios") ? ints(access.getAsJsonArray("ginasios")) : null;
        String owner = standard ? (gyms == null ? str(access, "fk_numFuncionario") : null) : str(info, "fk_numFuncionarioAtribuidor");
        JsonObject plan = update ? db.find("trainingPlans", "id_planoTreino", str(info, "idPlanoTreino")) : null;
        if (update && (plan == null || !is(plan, "fk_numSocio", member))) return obj(key, 0, "title", title, "message", "O plano de treino já não existe.");
        if (name.isEmpty()) return obj(key, 0, "title", title, "message", "Indique o nome do plano.");
        if (!standard && db.find("clients", "numSocio", member) == null) return obj(key, 0, "title", title, "message", "Sócio desconhecido.");
        for (JsonObject p : standard ? db.rows("standardTrainingPlans") : db.where("trainingPlans", "fk_numSocio", member))
            if (p != plan && name.equalsIgnoreCase(of(p, "descricao").trim()) && (!standard || Objects.equals(str(p, "fk_numFuncionario"), owner) && p.get("ginasios").isJsonArray() == (gyms != null)))
                return obj(key, 0, "title", title, "message", "Já existe um plano com o nome \"" + name + "\".");
        if (plan == null) {
            int id = 0;
            for (JsonObject p : allPlans(db)) id = Math.max(id, num(p, "id_planoTreino"));
            plan = obj("id_planoTreino", id + 1, "planType", standard ? "standard" : "client", "archived", 0, "dataRegisto", Store.now());
            if (standard) { plan.addProperty("fk_numFuncionario", owner); plan.add("ginasios", gyms); }
            else {
                plan.addProperty("fk_numSocio", num(info, "fk_numSocio"));
                plan.addProperty("fk_numFuncionario", num(info, "fk_numFuncionarioAtribuidor"));
            }
            db.insert(standard ? "standardTrainingPlans" : "trainingPlans", null, plan);
        }
        plan.addProperty("descricao", name);
        plan.addProperty("dataInicio", str(info, "dataInicio"));
        plan.addProperty("dataFim", str(info, "dataFim"));
        plan.addProperty("observacoes", of(info, "observacoes"));
        plan.addProperty("observacoesProfessor", of(info, "observacoesProfessor"));
        plan.add("planGlobalParameters", globals(info, "planGlobalParameters"));

        // Ids: those of this plan are kept on update, every other id (new, negative, or from a predefined plan) is given anew.
        Set<String> own = new HashSet<>();
        if (update) for (JsonElement e : all(plan)) own.add(str(e.getAsJsonObject(), "elementId") != null ? str(e.getAsJsonObject(), "elementId") : str(e.getAsJsonObject(), "setElementId"));
        int[] next = {0, 0, 0};
        for (JsonObject p : allPlans(db)) {
            for (JsonElement e : all(p)) next[0] = Math.max(next[0], elementId(e.getAsJsonObject()));
            if (p.has("phases")) for (JsonElement f : p.getAsJsonArray("phases")) next[1] = Math.max(next[1], num(f.getAsJsonObject(), "idFasesPlanoTreino"));
            if (p.has("alternatives")) for (JsonElement a : p.getAsJsonArray("alternatives")) next[2] = Math.max(next[2], num(a.getAsJsonObject(), "idAlternativasPlanoTreino"));
        }
        Set<String> ownPhases = new HashSet<>(), ownAlts = new HashSet<>();
        if (update) {
            for (JsonElement f : plan.getAsJsonArray("phases")) ownPhases.add(str(f.getAsJsonObject(), "idFasesPlanoTreino"));
            for (JsonElement a : plan.getAsJsonArray("alternatives")) ownAlts.add(str(a.getAsJsonObject(), "idAlternativasPlanoTreino"));
        }
        JsonArray alternatives = new JsonArray(), phases = new JsonArray(), elements = new JsonArray();
        for (JsonElement x : r.array("planAlternatives")) {
            JsonObject a = x.getAsJsonObject();
            String id = str(a, "idAlternativasPlanoTreino");
            alternatives.add(obj("idAlternativasPlanoTreino", ownAlts.contains(id) ? num(a, "idAlternativasPlanoTreino") : ++next[2],
                    "descricaoAlternativa", str(a, "descricaoAlternativa"), "alternativeGlobalParameters", globals(a, "alternativeGlobalParameters")));
        }
        for (JsonElement x : r.array("planPhases")) {
            JsonObject f = x.getAsJsonObject();
            String id = str(f, "idFasesPlanoTreino");
            phases.add(obj("idFasesPlanoTreino", ownPhases.contains(id) ? num(f, "idFasesPlanoTreino") : ++next[1], "descricaoAlternativa", str(f, "descricaoAlternativa"),
                    "descricaoFase", str(f, "descricaoFase"), "ordem", num(f, "ordem"), "phaseGlobalParameters", globals(f, "phaseGlobalParameters")));
        }
        Map<String, Integer> ids = new HashMap<>();
        List<JsonObject> sent = new ArrayList<>();
        for (JsonElement x : r.array("planElements")) {
            JsonObject e = x.getAsJsonObject().deepCopy();
            sent.add(e);
            List<JsonObject> parts = new ArrayList<>();
            parts.add(e);
            if (e.has("setElementsList")) for (JsonElement c : e.getAsJsonArray("setElementsList")) parts.add(c.getAsJsonObject());
            for (JsonObject o : parts) {
                String k = o == e ? "elementId" : "setElementId", old = str(o, k);
                int id = old != null && own.contains(old) && num(o, k) > 0 ? num(o, k) : ++next[0];
                if (old != null && o == e) ids.put(old, id);
                o.addProperty(k, id);
            }
        }
        for (JsonObject e : sent) {
            if (e.has("pais")) {
                JsonElement parent = e.getAsJsonArray("pais").size() > 0 ? e.getAsJsonArray("pais").get(0) : JsonNull.INSTANCE;
                if (parent.isJsonNull() || !ids.containsKey(parent.getAsString())) continue;
                e.add("pais", listOf(ids.get(parent.getAsString())));
            }
            elements.add(e);
        }
        plan.add("alternatives", alternatives);
        plan.add("phases", phases);
        plan.add("elements", elements);
        return obj(key, 1, "title", title, "message", standard ? "O plano predefinido \"" + name + "\" foi guardado." : "O plano de treino foi guardado.");
    }

    // ---- reading a plan ----

    static List<JsonObject> allPlans(Store db) {
        List<JsonObject> list = db.rows("trainingPlans");
        list.addAll(db.rows("standardTrainingPlans"));
        return list;
    }

    static JsonObject plan(Store db, String id) {
        for (JsonObject p : allPlans(db)) if (is(p, "id_planoTreino", id)) return p;
        return null;
    }

    /** Every element of a plan, the exercises inside sets included. */
    static List<JsonElement> all(JsonObject p) {
        List<JsonElement> list = new ArrayList<>();
        if (p.has("elements")) for (JsonElement e : p.getAsJsonArray("elements")) {
            list.add(e);
            if (e.getAsJsonObject().has("setElementsList")) for (JsonElement c : e.getAsJsonObject().getAsJsonArray("setElementsList")) list.add(c);
        }
        return list;
    }

    static int elementId(JsonObject e) { return e.has("elementId") ? num(e, "elementId") : num(e, "setElementId"); }

    /** An element as the plan editor loads it. */
    static JsonObject elementOut(Store db, JsonObject e) {
        JsonObject o = e.deepCopy();
        boolean top = of(e, "descricaoFase").isEmpty();
        o.addProperty("ordemFase", num(e, "ordem") + (top ? 0 : 1));
        if (top) o.add("descricaoFase", JsonNull.INSTANCE);
        if (is(e, "elementTag", "exercise")) exerciseOut(db, o);
        if (o.has("setElementsList")) for (JsonElement c : o.getAsJsonArray("setElementsList")) {
            JsonObject x = c.getAsJsonObject();
            x.addProperty("elementId", num(x, "setElementId"));
            if (is(x, "elementTag", "exercise")) exerciseOut(db, x);
        }
        for (String k : new String[]{"numRondas", "tempoRonda", "intervaloDescanso"}) if (o.has(k) && str(o, k) == null) o.addProperty(k, "null");
        if (str(o, "observacoes") == null) o.addProperty("observacoes", "");
        return o;
    }

    static void exerciseOut(Store db, JsonObject o) {
        JsonObject x = db.find("exercises", "idExercicios", str(o, "fk_idExercicios"));
        o.addProperty("exerciseMainCategory", mainCategory(db, x));
        if (x != null && !of(x, "imagem").isEmpty()) o.add("media", media(x));
        if (!o.has("prescriptionValues")) o.add("prescriptionValues", new JsonArray());
        if (!o.has("observacoes") || o.get("observacoes").isJsonNull()) o.addProperty("observacoes", "");
    }

    static int mainCategory(Store db, JsonObject exercise) {
        JsonObject c = exercise == null ? null : db.find("exerciseCategories", "idCategoriasExercicios", str(exercise, "fk_idCategoriasExercicios"));
        while (c != null && str(c, "pai") != null) c = db.find("exerciseCategories", "idCategoriasExercicios", str(c, "pai"));
        return c == null ? 0 : num(c, "idCategoriasExercicios");
    }

    static JsonArray media(JsonObject exercise) {
        JsonArray a = new JsonArray();
        a.add(obj("imageDetails", obj("s3Filepath", str(exercise, "imagem"))));
        return a;
    }

    /** The letters the exercise list gives the plan's types: A, B, ... in the plan's order. */
    static List<String> letters(JsonObject p) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < p.getAsJsonArray("alternatives").size(); i++) list.add(String.valueOf((char) ('A' + i)));
        return list;
    }

    /** The exercises of a plan in the order of the exercise list: {plano, sequencia, element} (sets give their exercises). */
    static List<JsonObject> walk(JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray alts = p.getAsJsonArray("alternatives");
        for (int i = 0; i < alts.size(); i++) {
            int seq = 0;
            for (JsonElement x : p.getAsJsonArray("elements")) {
                JsonObject e = x.getAsJsonObject();
                if (!is(e, "descricaoAlternativa", str(alts.get(i).getAsJsonObject(), "descricaoAlternativa")) || e.has("pais")) continue;
                List<JsonObject> parts = new ArrayList<>();
                if (e.has("setElementsList")) for (JsonElement c : e.getAsJsonArray("setElementsList")) parts.add(c.getAsJsonObject());
                else parts.add(e);
                for (JsonObject o : parts) if (is(o, "elementTag", "exercise")) out.add(obj("plano", String.valueOf((char) ('A' + i)), "sequencia", ++seq, "element", o));
            }
        }
        return out;
    }

    /** The answer of getTrainingPlanOfClient (read by library/TrainingPlanLoader). */
    static JsonObject planOfClient(Store db, JsonObject p, JsonObject c) {
        String n = str(c, "numSocio");
        JsonArray exercises = new JsonArray(), classes = new JsonArray(), evolutions = new JsonArray(), open = new JsonArray(), plans = new JsonArray();
        for (String l : letters(p)) {
            plans.add(l);
            if (openSession(db, p, l) != null) open.add(l);
        }
        for (JsonObject item : walk(p)) {
            JsonObject e = item.getAsJsonObject("element"), x = db.find("exercises", "idExercicios", str(e, "fk_idExercicios"));
            int main = mainCategory(db, x);
            JsonObject row = obj("plano", str(item, "plano"), "tipo", main == 2 ? "CardioFitness" : main == 3 ? "Musculacao" : main == 4 ? "Alongamentos" : "TreinoFuncional",
                    "nome", of(e, "descricaoElemento"), "sequencia", str(item, "sequencia"), "idExercicio", str(e, "fk_idExercicios"), "id_planoExercicio", elementId(e),
                    "exerciseMainCategory", main, "imagem", "", "video", x == null ? "" : of(x, "video"), "observacoes", of(e, "observacoes"),
                    "especificacao", x == null ? "" : of(x, "especificacao"), "figura", "", "musculoAgonista", x == null ? "" : of(x, "musculoAgonista"),
                    "numeroMaquina", x == null ? "0" : of(x, "numeroMaquina"), "idExercicioAlongamento", "");
            for (String f : FIELDS) row.addProperty(f, "");
            for (JsonElement v : e.has("prescriptionValues") ? e.getAsJsonArray("prescriptionValues") : new JsonArray()) {
                JsonObject pr = db.find("prescriptionParameters", "idParametrosPrescricaoTreino", str(v.getAsJsonObject(), "fk_idParametrosPrescricaoTreino"));
                if (pr != null) row.addProperty(str(pr, "campo"), of(v.getAsJsonObject(), "valorPrescrito"));
            }
            JsonObject session = openSession(db, p, str(item, "plano"));
            String done = "";
            if (session != null) for (JsonObject rec : sessionRecords(db, session)) if (is(rec, "id_planoExercicio", elementId(e))) done = str(rec, "dataRegisto");
            row.addProperty("finalizado", done.isEmpty() ? 0 : 1);
            row.addProperty("dataFinalizado", done);
            Map<String, JsonObject> last = new HashMap<>();
            for (JsonObject rec : db.where("trainingRecords", "fk_numSocio", n))
                if (is(rec, "fk_idExercicios", str(e, "fk_idExercicios")) && (!last.containsKey(str(rec, "idEvolucoesTreino"))
                        || str(rec, "dataRegisto").compareTo(str(last.get(str(rec, "idEvolucoesTreino")), "dataRegisto")) >= 0)) last.put(str(rec, "idEvolucoesTreino"), rec);
            JsonArray records = new JsonArray();
            for (JsonObject rec : last.values()) {
                JsonObject ev = db.find("trainingEvolutions", "idEvolucoesTreino", str(rec, "idEvolucoesTreino"));
                records.add(obj("id", num(rec, "idRegisto"), "idRelacaoEvolucaoGruposTreino", num(ev, "idRelacaoEvolucaoGruposTreino"), "registo", str(rec, "registo"),
                        "idEvolucoesTreino", num(ev, "idEvolucoesTreino"), "descricao", str(ev, "descricao"), "iconName", of(ev, "iconName"), "abreviatura", of(ev, "abreviatura")));
                if (!of(ev, "campoRegisto").isEmpty()) row.addProperty(str(ev, "campoRegisto"), str(rec, "registo"));
            }
            row.add("lastRecord", records);
            exercises.add(row);
        }
        for (JsonElement x : p.getAsJsonArray("elements")) {
            JsonObject e = x.getAsJsonObject();
            if (is(e, "elementTag", "groupClass")) for (JsonObject gc : classSlots(db, e, str(c, "gym"))) classes.add(gc);
        }
        if (classes.size() > 0) plans.add("Z");
        for (JsonObject e : db.where("trainingEvolutions", "finalizacao", 1))
            evolutions.add(obj("idEvolucoesTreino", num(e, "idEvolucoesTreino"), "descricaoEvolucao", str(e, "descricao"), "abreviatura", of(e, "abreviatura"),
                    "tipoResposta", of(e, "tipoResposta"), "regex", of(e, "regex")));
        Object fat = physical(db, n, "massa_gorda");
        LocalDate born = str(c, "dataDeNascimento") == null ? null : LocalDate.parse(str(c, "dataDeNascimento"));
        List<JsonObject> all = clientPlans(db, n);
        JsonObject info = obj("numEsquema", String.valueOf(all.size() - all.indexOf(p)), "inicioPlano", of(p, "dataInicio"), "fimPlano", of(p, "dataFim"),
                "massa_gorda", fat == null ? "---" : fat, "idade", born == null ? "" : String.valueOf(Period.between(born, LocalDate.now()).getYears()),
                "sexo", of(c, "sexo"), "dataDeNascimento", born == null ? "-" : born.format(ReservationsApi.DMY));
        return obj("successGetTrainingPlanOfClient", 1, "clientInfo", info, "plans", plans, "openPlans", open, "exercises", exercises,
                "groupClasses", classes, "finalizationEvolutions", evolutions);
    }

    /** The weekly slots of a plan's group class at the member's gym (the element's day and hour when it names them). */
    static List<JsonObject> classSlots(Store db, JsonObject e, String gym) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject a = db.find("groupActivities", "id_AtividadesGrupo", str(e, "fk_idAtividadesGrupo"));
        if (a == null) return list;
        for (JsonObject c : db.where("groupClasses", "fk_idAtividadeGrupo", str(a, "id_AtividadesGrupo"))) {
            if (num(c, "ativo") != 1 || !is(c, "fk_idGinasio", gym) || str(e, "diaSemana") != null && !is(c, "dia_semana", str(e, "diaSemana"))
                    || str(e, "horas") != null && !str(e, "horas").startsWith(str(c, "hora").substring(0, 5))) continue;
            JsonObject emp = db.find("employees", "numFuncionario", str(c, "numFuncionario")), l = db.find("studios", "idLocalAtividades", str(c, "fk_idLocal"));
            list.add(obj("nome", str(a, "nomeAtividade"), "diaSemana", str(c, "dia_semana"), "hora", str(c, "hora"), "duracao", str(c, "duracao"),
                    "gastoCalorico", of(a, "gasto_calorico"), "localAtividade", l == null ? "" : str(l, "descricao"), "nickname", emp == null ? "" : str(emp, "nickname"),
                    "numFuncionario", str(c, "numFuncionario"), "figura", of(a, "nome_imagem"), "descricaoBreve", of(a, "descricaoBreve"), "code", of(a, "code"),
                    "lotacaoTotal", str(c, "lotacaoTotal"), "idAtividadesGrupo", str(a, "id_AtividadesGrupo"), "observacoes", of(e, "observacoes")));
        }
        return list;
    }

    /** A member's plans, newest first (the history numbers them from the oldest). */
    static List<JsonObject> clientPlans(Store db, String numSocio) {
        List<JsonObject> list = db.where("trainingPlans", "fk_numSocio", numSocio);
        list.sort((a, b) -> (of(b, "dataInicio") + String.format("%09d", num(b, "id_planoTreino"))).compareTo(of(a, "dataInicio") + String.format("%09d", num(a, "id_planoTreino"))));
        return list;
    }

    /** The plan the member last opened, or null. */
    static JsonObject openPlan(Store db, String numSocio) {
        JsonObject last = null;
        for (JsonObject x : db.where("trainingSessions", "fk_numSocio", numSocio))
            if (str(x, "plano") == null && (last == null || str(x, "inicio").compareTo(str(last, "inicio")) >= 0)) last = x;
        return last == null ? null : db.find("trainingPlans", "id_planoTreino", str(last, "id_planoTreino"));
    }

    static JsonObject openSession(Store db, JsonObject p, String letter) {
        for (JsonObject x : db.where("trainingSessions", "id_planoTreino", str(p, "id_planoTreino")))
            if (letter != null && is(x, "plano", letter) && str(x, "fim") == null) return x;
        return null;
    }

    static List<JsonObject> sessionRecords(Store db, JsonObject session) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject x : db.where("trainingRecords", "id_planoTreino", str(session, "id_planoTreino")))
            if (is(x, "plano", str(session, "plano")) && str(x, "dataRegisto").compareTo(str(session, "inicio")) >= 0) list.add(x);
        return list;
    }

    /** The member's latest value of an evaluation field (peso, altura, massa_gorda), or null. */
    static Object physical(Store db, String numSocio, String key) {
        JsonObject last = null;
        for (JsonObject e : db.where("physicalEvaluations", "fk_numSocio", numSocio))
            if (e.has("valores") && e.getAsJsonObject("valores").has(key) && (last == null || str(e, "dataRegisto").compareTo(str(last, "dataRegisto")) > 0)) last = e;
        return last == null ? null : last.getAsJsonObject("valores").get(key);
    }

    // ---- small helpers ----

    static JsonArray copy(Store db, String table) { return ClientsApi.copy(db.rows(table)); }

    /** Categories below top (all when top is null), each with pais (its parent unless that is top) and filhos. */
    static JsonArray hierarchy(Store db, String table, String top) {
        JsonArray out = new JsonArray();
        List<String> todo = new ArrayList<>();
        todo.add(top);
        for (int i = 0; i < todo.size(); i++)
            for (JsonObject c : db.rows(table)) if (Objects.equals(str(c, "pai"), todo.get(i))) {
                JsonArray children = new JsonArray();
                for (JsonObject k : db.where(table, "pai", str(c, "idCategoriasExercicios"))) children.add(num(k, "idCategoriasExercicios"));
                out.add(obj("idCategoriasExercicios", num(c, "idCategoriasExercicios"), "descricao", str(c, "descricao"), "pais", parents(str(c, "pai"), top),
                        "filhos", children.size() == 0 ? null : children));
                todo.add(str(c, "idCategoriasExercicios"));
            }
        return out;
    }

    static JsonArray parents(String parent, String top) {
        JsonArray a = new JsonArray();
        if (parent != null && !parent.equals(top)) a.add(Integer.parseInt(parent));
        return a;
    }

    /** {objetives, globalParameters} of a row as numbers (empty lists when absent). */
    static JsonObject globals(JsonObject row, String key) {
        JsonObject g = row.has(key) && row.get(key).isJsonObject() ? row.getAsJsonObject(key) : new JsonObject();
        return obj("objetives", g.has("objetives") ? ints(g.getAsJsonArray("objetives")) : new JsonArray(),
                "globalParameters", g.has("globalParameters") ? ints(g.getAsJsonArray("globalParameters")) : new JsonArray());
    }

    static JsonArray ints(JsonArray a) {
        JsonArray out = new JsonArray();
        for (JsonElement e : a) if (!e.isJsonNull() && !e.getAsString().isEmpty()) out.add((int) Double.parseDouble(e.getAsString()));
        return out;
    }

    static Number number(String s) {
        double d = Double.parseDouble(s);
        return d == Math.rint(d) ? (Number) (long) d : (Number) d;
    }

    static JsonArray listOf(int i) {
        JsonArray a = new JsonArray();
        a.add(i);
        return a;
    }
}
