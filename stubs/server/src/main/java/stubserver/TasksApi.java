// Part of the stand-in for the gym's web service (stubs/server): tasks: the task list
// (getTasksByPage), create / edit / cancel / reopen (tasksOperation, forceToCloseTask), archive, the editor's
// reload (reloadEventInformation), reminders, the observation log and the close-task form page, and the pages
// GenericWebView opens for a task: its log (logView/taskLog.php) and its questionnaire's answers (checkInquiryReponses/).
// Tables: "tasks" (a row may carry a repetition rule "taskRepeatOptions" and "excecoes", the dates of its
// repetitions that became tasks of their own, and, once answered, "fk_idTipoQuestionario" and "respostas"),
// "taskObservations", "taskLog" (each global status a task was given, by whom and when), "taskReminders" (per employee),
// "taskStatuses" (5 no date, 6 late, 7 scheduled: computed from the date while a task is open),
// "taskGlobalStatuses" (1 open, 2 answered, 3 done, 4 cancelled). Seed rows give their day as "dia"
// (days from this week's Monday) and are dated when the server starts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static stubserver.StubServer.json;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.pick;
import static stubserver.Store.is;
import static stubserver.Store.num;
import static stubserver.Store.str;

class TasksApi {

    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), HM = DateTimeFormatter.ofPattern("HH:mm"),
            HMS = DateTimeFormatter.ofPattern("HH:mm:ss");

    static void register(final StubServer s) {
        final Store db = s.data();
        for (JsonObject t : db.rows("tasks")) if (t.has("dia")) {
            String d = day(t), h = str(t, "hora");
            t.addProperty("data_tarefa", d);
            t.add("hora_tarefa", json(h));
            t.add("dataFimTarefa", json(h == null ? null : fmt(ldt(d + " " + h).plusMinutes(num(t, "duracao")))));
            t.addProperty("dataUltimaAlteracao", LocalDate.now().toString());
            t.remove("dia"); t.remove("hora"); t.remove("duracao");
        }
        for (String table : new String[]{"taskObservations", "taskLog"}) for (JsonObject o : db.rows(table)) if (o.has("dia")) { o.addProperty("dataRegisto", day(o) + " " + str(o, "hora")); o.remove("dia"); o.remove("hora"); }
        for (JsonObject l : db.rows("taskReminders")) if (l.has("dia")) { l.addProperty("dataLembrete", day(l)); l.remove("dia"); }

        s.on("apiTasks.php", "getTasksByPage", r -> {
            JsonObject me = CoreApi.employee(db, r);
            JsonObject criteria = criteria(db, r), search = r.object("clientFilters");
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject t : visible(db, me)) {
                JsonObject c = db.find("clients", "numSocio", str(t, "fk_numSocio"));
                if (matches(db, t, criteria) && (c == null ? search.size() == 0 : ClientsApi.matchesSearch(c, search))) hits.add(t);
            }
            JsonObject pageFilters = r.object("pageFilters");
            Comparator<JsonObject> cmp = Comparator.comparing(t -> 0);
            if (pageFilters.has("order")) for (JsonElement o : pageFilters.getAsJsonArray("order")) {
                String key = str(o.getAsJsonObject(), "key");
                Comparator<JsonObject> c = Comparator.comparing(t -> sortKey(t, key), Comparator.nullsLast(Comparator.<String>naturalOrder()));
                cmp = cmp.thenComparing("2".equals(str(o.getAsJsonObject(), "sortBy")) ? c.reversed() : c);
            }
            hits.sort(cmp);
            JsonArray page = new JsonArray();
            int from = num(pageFilters, "pageOffset"), size = pageFilters.has("pageSize") ? num(pageFilters, "pageSize") : 25;
            for (int i = from; i < hits.size() && i < from + size; i++) page.add(row(db, hits.get(i), null, me));
            return obj("getTasksByPageCounts", obj("totalTasks", hits.size()), "getTasksByPage", page, "filterDetails", criteria);
        });

        s.on("apiTasks.php", "tasksOperation", r -> {
            String who = r.str("numFuncionarioAtribuidor") != null ? r.str("numFuncionarioAtribuidor") : str(r.employee, "numFuncionario");
            int op = Integer.parseInt(str(r.object("operation"), "operationType"));
            boolean onlyThis = "1".equals(r.str("operationMode"));
            JsonArray ids = new JsonArray();
            for (JsonElement e : r.array("addTasksList")) {
                JsonObject a = e.getAsJsonObject(), type = db.find("taskTypes", "idTipoTarefa", str(a, "fk_idTipoTarefa"));
                if (type == null || num(type, "podeCriar") == 0) return failed("Escolha um tipo de tarefa que possa criar.");
                JsonObject t = obj("fk_idTipoTarefa", num(a, "fk_idTipoTarefa"), "fk_numSocio", num(a, "fk_numSocio"),
                        "numFuncionarioResponsavel", a.has("numFuncionarioResponsavel") ? num(a, "numFuncionarioResponsavel") : Integer.parseInt(who),
                        "numFuncionarioAtribuidor", Integer.parseInt(who), "fk_idGinasio", gym(db, a, r.employee), "fk_idGabinetes", num(a, "fk_idGabinetes"),
                        "fk_idStatusGlobalTarefas", 1, "fk_idStatusConfirmacao", 3, "archived", 0, "type", "0",
                        "secondaryClients", secondary(a), "data_tarefa", null, "hora_tarefa", null, "dataFimTarefa", null);
                String error = edit(db, t, null, a, num(type, "showDateTime") == 1);
                if (error != null) return failed(error);
                db.insert("tasks", "idTarefas", t);
                logStatus(db, t, who);
                if (r.body.has("taskRepeatOptions")) rule(db, t, r.object("taskRepeatOptions"));
                log(db, t, str(a, "observacoes"), who);
                if (str(a, "dataLembrete") != null && !str(a, "dataLembrete").isEmpty())
                    db.insert("taskReminders", "idLembretesTarefas", obj("fk_idTarefas", num(t, "idTarefas"), "fk_numFuncionario", Integer.parseInt(who), "dataLembrete", str(a, "dataLembrete")));
                ids.add(num(t, "idTarefas"));
            }
            for (JsonElement e : r.array("updateTasksList")) {
                JsonObject u = e.getAsJsonObject(), t = db.find("tasks", "idTarefas", str(u, "idTarefas"));
                if (t == null) return failed("A tarefa já não existe.");
                JsonObject type = db.find("taskTypes", "idTipoTarefa", str(t, "fk_idTipoTarefa"));
                String occurrence = r.str("dataTarefa") != null && t.has("taskRepeatOptions") && !r.str("dataTarefa").equals(str(t, "data_tarefa")) ? r.str("dataTarefa") : null;
                if (op == 2) {
                    boolean keepRule = onlyThis && (occurrence != null || t.has("taskRepeatOptions"));
                    JsonObject n = occurrence != null && onlyThis ? occurrence(t, occurrence) : t.deepCopy(), to = u.getAsJsonObject("toUpdate");
                    if (occurrence != null && !onlyThis && to != null) {
                        to = to.deepCopy();
                        to.remove("data_tarefa");
                        if (to.has("dataFimTarefa") && !to.get("dataFimTarefa").isJsonNull())
                            to.addProperty("dataFimTarefa", str(t, "data_tarefa") + str(to, "dataFimTarefa").substring(10));
                    }
                    u = u.deepCopy();
                    if (to != null) u.add("toUpdate", to);
                    for (String k : new String[]{"fk_idTipoTarefa", "fk_numSocio", "numFuncionarioResponsavel", "fk_idGabinetes"}) if (u.has(k)) n.addProperty(k, num(u, k));
                    if (u.has("fk_idGinasio")) n.addProperty("fk_idGinasio", gym(db, u, r.employee));
                    if (u.has("secondaryClients")) n.add("secondaryClients", secondary(u));
                    JsonObject newType = db.find("taskTypes", "idTipoTarefa", str(n, "fk_idTipoTarefa"));
                    String error = num(t, "fk_idStatusGlobalTarefas") != 1 ? "A tarefa já não está aberta." : newType == null ? "Escolha o tipo de tarefa."
                            : edit(db, n, occurrence != null && onlyThis ? null : t, u, newType != null && num(newType, "showDateTime") == 1);
                    if (error != null) return failed(error);
                    if (occurrence != null && onlyThis) t = insertOccurrence(db, t, occurrence, n);
                    else for (String k : n.keySet()) t.add(k, n.get(k));
                    if (!keepRule) {
                        if (r.body.has("taskRepeatOptions")) rule(db, t, r.object("taskRepeatOptions"));
                        else t.remove("taskRepeatOptions");
                    }
                    log(db, t, str(u, "observacoes"), who);
                } else if (op == 4) {
                    if (num(t, "fk_idStatusGlobalTarefas") != 1) return failed("A tarefa já não está aberta.");
                    if (!allowed(type, "podeCancelar", t, who)) return failed("Não pode cancelar esta tarefa.");
                    if (occurrence != null) t = insertOccurrence(db, t, occurrence, occurrence(t, occurrence));
                    t.addProperty("fk_idStatusGlobalTarefas", 4);
                    logStatus(db, t, who);
                } else if (op == 5) {
                    if (num(t, "fk_idStatusGlobalTarefas") != 3 && num(t, "fk_idStatusGlobalTarefas") != 4) return failed("A tarefa não está fechada.");
                    if (!allowed(type, "podeReabrir", t, who)) return failed("Não pode reabrir esta tarefa.");
                    t.addProperty("fk_idStatusGlobalTarefas", 1);
                    logStatus(db, t, who);
                }
                t.addProperty("dataUltimaAlteracao", LocalDate.now().toString());
                ids.add(num(t, "idTarefas"));
            }
            return obj("successTasksOperation", 1, "title", "Tarefas", "message", op == 4 ? "Tarefa cancelada." : op == 5 ? "Tarefa reaberta." : "Tarefa guardada.", "idTarefas", ids);
        });

        s.on("apiTasks.php", "forceToCloseTask", r -> {
            JsonObject t = db.find("tasks", "idTarefas", r.str("idTarefa"));
            String who = r.str("numFuncionarioAtribuidor") != null ? r.str("numFuncionarioAtribuidor") : str(r.employee, "numFuncionario");
            String error = t == null ? "A tarefa já não existe." : num(t, "fk_idStatusGlobalTarefas") != 1 ? "A tarefa já não está aberta."
                    : !allowed(db.find("taskTypes", "idTipoTarefa", str(t, "fk_idTipoTarefa")), "podeCancelar", t, who) ? "Não pode cancelar esta tarefa." : null;
            if (error != null) return obj("successForceToCloseTask", 0, "title", "Tarefas", "message", error);
            t.addProperty("fk_idStatusGlobalTarefas", 4);
            logStatus(db, t, who);
            if (r.str("fk_idStatusTask") != null) t.addProperty("fk_idStatusTarefa", r.integer("fk_idStatusTask"));
            t.addProperty("dataUltimaAlteracao", LocalDate.now().toString());
            return obj("successForceToCloseTask", 1, "title", "Tarefas", "message", "Tarefa cancelada.");
        });

        s.on("apiTasks.php", "updateTasksArchivedStatus", r -> {
            List<JsonObject> tasks = new ArrayList<>();
            for (JsonElement id : r.array("tarefas")) {
                JsonObject t = db.find("tasks", "idTarefas", id.getAsString());
                if (t == null) return obj("successUpdateTasksArchivedStatus", 0, "message", "A tarefa " + id.getAsString() + " já não existe.");
                tasks.add(t);
            }
            for (JsonObject t : tasks) t.addProperty("archived", r.integer("archived"));
            return obj("successUpdateTasksArchivedStatus", 1);
        });

        s.on("apiCalendarAndSchedule.php", "reloadEventInformation", r -> {
            String[] id = String.valueOf(r.str("id")).split(":");
            JsonObject t = db.find("tasks", "idTarefas", id[0]);
            if (t == null) return obj("successReloadEventInformation", 0, "message", "A tarefa já não existe.");
            JsonObject me = CoreApi.employee(db, r), room = db.find("rooms", "idGabinetes", str(t, "fk_idGabinetes"));
            JsonObject conf = db.find("confirmationStatuses", "idStatusConfirmacao", str(t, "fk_idStatusConfirmacao")), reminder = reminder(db, t, me);
            JsonArray obs = new JsonArray(), members = new JsonArray(), messages = new JsonArray();
            for (JsonObject o : db.where("taskObservations", "fk_idTarefas", str(t, "idTarefas"))) {
                JsonObject row = pick(o, "idLogTarefas", "dataRegisto", "observacoes", "fk_numFuncionario");
                row.addProperty("nickname", str(db.find("employees", "numFuncionario", str(o, "fk_numFuncionario")), "nickname"));
                obs.add(row);
            }
            for (JsonElement n : t.getAsJsonArray("secondaryClients")) members.add(member(db, n.getAsString(), 0));
            if (num(t, "fk_numSocio") != 0) members.add(member(db, str(t, "fk_numSocio"), 1));
            List<JsonObject> sent = new ArrayList<>();
            for (JsonObject m : db.where("notifications", "fk_idTarefas", str(t, "idTarefas"))) sent.add(m);
            sent.sort(NotificationsApi.OLDEST_FIRST);
            JsonObject info = obj("fk_idGabinetes", room == null ? 0 : num(room, "idGabinetes"), "descricaoGabinete", room == null ? "" : str(room, "descricao"),
                    "fk_idStatusGlobalTarefas", id.length > 1 ? 1 : num(t, "fk_idStatusGlobalTarefas"), "archived", num(t, "archived"),
                    "idLembretesTarefas", reminder == null ? 0 : num(reminder, "idLembretesTarefas"), "dataLembrete", reminder == null ? null : str(reminder, "dataLembrete"),
                    "descStatusConfirmacao", of(conf, "descricao"), "idStatusConfirmacao", num(t, "fk_idStatusConfirmacao"), "observations", obs,
                    "notificationOperations", num(t, "fk_numSocio") == 0 ? obj("showInfo", 0, "value", "Esta tarefa não tem sócio para notificar.")
                            : obj("showInfo", 1, "value", NotificationsApi.rows(db, sent, me)),
                    "secondaryClientsInformation", members);
            if (t.has("taskRepeatOptions")) info.add("taskRepeatOptions", t.get("taskRepeatOptions").deepCopy());
            return obj("successReloadEventInformation", 1, "eventExtraInfo", info);
        });

        s.on("apiCalendarAndSchedule.php", "manageTaskReminder", r -> {
            JsonObject data = r.object("reminderData"), t = db.find("tasks", "idTarefas", str(data, "fk_idTarefas"));
            JsonObject l = db.find("taskReminders", "idLembretesTarefas", str(data, "idLembretesTarefas"));
            int type = r.integer("type");
            if (t == null || type != 1 && l == null) return obj("successManageTaskReminder", 0, "message", "O lembrete já não existe.");
            if (type == 3) db.delete("taskReminders", "idLembretesTarefas", str(l, "idLembretesTarefas"));
            else if (type == 1) db.insert("taskReminders", "idLembretesTarefas", obj("fk_idTarefas", num(t, "idTarefas"), "fk_numFuncionario", r.integer("fk_numFuncionario"), "dataLembrete", str(data, "dataLembrete")));
            else l.addProperty("dataLembrete", str(data, "dataLembrete"));
            return obj("successManageTaskReminder", 1);
        });

        s.on("apiTasks.php", "addTaskObservation", r -> {
            JsonObject t = db.find("tasks", "idTarefas", r.str("idTarefas"));
            if (t == null || CoreApi.blank(r.str("observacoes"))) return obj("successAddTaskObservation", 0);
            return obj("successAddTaskObservation", 1, "idLogTarefas", num(log(db, t, r.str("observacoes"), r.str("fk_numFuncionario")), "idLogTarefas"));
        });

        s.on("apiTasks.php", "deleteTaskObservation", r -> {
            JsonObject o = db.find("taskObservations", "idLogTarefas", r.str("idLogTarefas"));
            if (o == null || !is(o, "fk_idTarefas", r.str("fk_idTarefas")))
                return obj("successDeleteTaskObservation", 0, "title", "Observações", "message", "A observação já não existe.");
            if (!is(o, "fk_numFuncionario", str(r.employee, "numFuncionario")))
                return obj("successDeleteTaskObservation", 0, "title", "Observações", "message", "Só pode apagar as observações que escreveu.");
            db.delete("taskObservations", "idLogTarefas", str(o, "idLogTarefas"));
            return obj("successDeleteTaskObservation", 1);
        });

        // VirtualGymWebCloseTask loads index.html?&idTarefa=..[&repeticao=..&dataTarefaRepeticao=..]&numFuncionario=..&typeOS=8&token=..
        // and reads console.log("id##text"): 1 done, -1 error (both close the screen with a reload), -2 nothing to do.
        s.page("closeTaskForm/index.html", r -> {
            JsonObject me = r.str("token") == null ? null : db.employeeByToken(r.str("token")), t = db.find("tasks", "idTarefas", r.str("idTarefa"));
            if (me == null) return page("0##A sessão expirou. Entre novamente na aplicação.", "");
            if (t == null || num(t, "fk_idStatusGlobalTarefas") != 1) return page("-2##A tarefa já não está aberta.", "");
            JsonObject row = row(db, t, r.str("dataTarefaRepeticao"), me);
            StringBuilder form = new StringBuilder("<h3>" + esc(str(row, "tipoTarefa")) + "</h3><p>" + esc(str(row, "nome")) + "<br>"
                    + esc(str(row, "data_tarefa")) + " " + esc(str(row, "hora_tarefa") == null ? "" : str(row, "hora_tarefa").substring(0, 5))
                    + "</p><form action=\"close.html\" method=\"get\">");
            for (String k : new String[]{"idTarefa", "repeticao", "dataTarefaRepeticao", "token"})
                if (r.str(k) != null) form.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.str(k))).append("\">");
            form.append("<p>Resultado</p><textarea name=\"observacoes\" rows=\"5\" style=\"width:100%\"></textarea>")
                    .append("<p><button type=\"submit\">Concluir tarefa</button></p></form>");
            return page(null, form.toString());
        });

        s.page("closeTaskForm/close.html", r -> {
            JsonObject me = r.str("token") == null ? null : db.employeeByToken(r.str("token")), t = db.find("tasks", "idTarefas", r.str("idTarefa"));
            if (me == null) return page("0##A sessão expirou. Entre novamente na aplicação.", "");
            if (t == null || num(t, "fk_idStatusGlobalTarefas") != 1) return page("-1##A tarefa já não está aberta.", "");
            if (!is(t, "numFuncionarioResponsavel", str(me, "numFuncionario"))) return page("0##Só o responsável pode concluir a tarefa.", "");
            String date = r.str("dataTarefaRepeticao");
            if (date != null && t.has("taskRepeatOptions") && !date.equals(str(t, "data_tarefa"))) t = insertOccurrence(db, t, date, occurrence(t, date));
            t.addProperty("fk_idStatusGlobalTarefas", 3);
            t.addProperty("dataUltimaAlteracao", LocalDate.now().toString());
            logStatus(db, t, str(me, "numFuncionario"));
            log(db, t, r.str("observacoes"), str(me, "numFuncionario"));
            return page("1##Tarefa concluída.", "<p>Tarefa concluída.</p>");
        });

        // A task's history: logView/taskLog.php?fk_idTarefas=..&operations=1;2;..;9, the entries of the operations asked:
        // 1-4 the task given that global status (taskLog), 5 an observation (taskObservations); newest first.
        s.page("logView/taskLog.php", r -> {
            JsonObject t = db.find("tasks", "idTarefas", r.str("fk_idTarefas"));
            if (t == null) return page(null, "A tarefa já não existe.");
            List<String> ops = Arrays.asList(String.valueOf(r.str("operations")).split(";"));
            List<JsonObject> entries = new ArrayList<>();
            for (JsonObject l : db.where("taskLog", "fk_idTarefas", str(t, "idTarefas")))
                if (ops.contains(str(l, "fk_idStatusGlobalTarefas")))
                    entries.add(entry(str(l, "dataRegisto"), str(db.find("taskGlobalStatuses", "idStatusGlobalTarefas", str(l, "fk_idStatusGlobalTarefas")), "descricao"), str(l, "fk_numFuncionario")));
            if (ops.contains("5")) for (JsonObject o : db.where("taskObservations", "fk_idTarefas", str(t, "idTarefas")))
                entries.add(entry(str(o, "dataRegisto"), str(o, "observacoes"), str(o, "fk_numFuncionario")));
            JsonObject row = row(db, t, null, null);
            return history(db, str(row, "tipoTarefa") + " - " + str(row, "nome"), entries);
        });

        // Ver respostas of an answered task: checkInquiryReponses/?idTarefas=..&transparent=0&typeOS=8&token=.., the task's
        // questionnaire (inquiryTypes) with the answers stored on the task.
        s.page("checkInquiryReponses/", r -> {
            JsonObject t = db.find("tasks", "idTarefas", r.str("idTarefas"));
            JsonObject type = t == null ? null : db.find("inquiryTypes", "idTipoQuestionario", str(t, "fk_idTipoQuestionario"));
            if (type == null) return page(null, "Esta tarefa não tem respostas.");
            StringBuilder body = new StringBuilder("<h3>" + esc(str(type, "descricao")) + " - " + esc(str(row(db, t, null, null), "nome")) + "</h3>");
            JsonArray perguntas = type.getAsJsonArray("perguntas"), respostas = t.getAsJsonArray("respostas");
            for (int i = 0; i < perguntas.size(); i++)
                body.append("<p><b>").append(esc(perguntas.get(i).getAsString())).append("</b><br>").append(esc(respostas.get(i).getAsString())).append("</p>");
            return page(null, body.toString());
        });
    }

    // ---- task rows ----

    /** A task as the list, the calendar and the PT screens read it. With a date, the row is the repetition
     *  of t on that date (a prevision: open, and dated there). */
    static JsonObject row(Store db, JsonObject t, String date, JsonObject me) {
        JsonObject type = db.find("taskTypes", "idTipoTarefa", str(t, "fk_idTipoTarefa")), c = db.find("clients", "numSocio", str(t, "fk_numSocio"));
        JsonObject resp = db.find("employees", "numFuncionario", str(t, "numFuncionarioResponsavel")), atrib = db.find("employees", "numFuncionario", str(t, "numFuncionarioAtribuidor"));
        JsonObject role = resp == null ? null : db.find("roles", "cod_cargo", str(resp, "cod_cargo"));
        JsonObject conf = db.find("confirmationStatuses", "idStatusConfirmacao", str(t, "fk_idStatusConfirmacao"));
        JsonObject cs = c == null ? null : db.find("clientStatuses", "idStatusClientes", str(c, "idStatusClientes")), reminder = reminder(db, t, me);
        String day = date == null ? str(t, "data_tarefa") : date, end = str(t, "dataFimTarefa");
        if (date != null && end != null) end = fmt(ldt(end).plusDays(ChronoUnit.DAYS.between(LocalDate.parse(str(t, "data_tarefa")), LocalDate.parse(date))));
        int global = date == null ? num(t, "fk_idStatusGlobalTarefas") : 1, shows = type == null ? 0 : num(type, "showDateTime");
        int status = global != 1 && t.has("fk_idStatusTarefa") ? num(t, "fk_idStatusTarefa") : day == null ? 5 : LocalDate.parse(day).isBefore(LocalDate.now()) ? 6 : 7;
        JsonObject ts = db.find("taskStatuses", "idStatusTarefa", status), gs = db.find("taskGlobalStatuses", "idStatusGlobalTarefas", global);
        String nome = c == null ? "" : num(c, "protegido") == 1 ? "Protegido" : str(c, "nome"), manager = "";
        int area = 0;
        if (c != null) for (JsonElement m : c.getAsJsonArray("managers")) {
            JsonObject e = db.find("employees", "numFuncionario", str(m.getAsJsonObject(), "fk_numFuncionario"));
            if (manager.isEmpty() && e != null) manager = str(e, "nickname");
            if (is(m.getAsJsonObject(), "fk_numFuncionario", str(t, "numFuncionarioResponsavel"))) area = num(m.getAsJsonObject(), "fk_idAreaResponsavel");
        }
        StringBuilder log = new StringBuilder();
        String last = "";
        for (JsonObject o : db.where("taskObservations", "fk_idTarefas", str(t, "idTarefas"))) {
            log.insert(0, str(o, "observacoes") + (log.length() > 0 ? "\n" : ""));
            last = str(o, "observacoes");
        }
        String pt = db.find("ptTaskConfigs", "fk_idTipoTarefa", str(t, "fk_idTipoTarefa")) == null ? "0" : "1";
        String idRep = t.has("taskRepeatOptions") ? str(t.getAsJsonObject("taskRepeatOptions"), "idOpcoesTarefaRepetitiva") : null;
        return obj("idTarefas", num(t, "idTarefas"), "type", t.has("type") ? str(t, "type") : "0", "data_tarefa", day, "hora_tarefa", str(t, "hora_tarefa"), "dataFimTarefa", end,
                "daysToTask", day == null ? 0 : ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(day)),
                "fk_idTipoTarefa", num(t, "fk_idTipoTarefa"), "idTipoTarefa", num(t, "fk_idTipoTarefa"), "descricaoTipoTarefa", of(type, "descricao"), "tipoTarefa", of(type, "descricao"),
                "color", rgb(type == null ? null : str(type, "color")), "showDateTime", shows, "temDataHora", String.valueOf(shows),
                "temPt", pt, "isPT", pt, "temCodigo", "0", "codigo", "", "finalizarMobile", "1",
                "fk_numSocio", num(t, "fk_numSocio"), "nome", nome, "nomeCompleto", nome, "tipoSocio", c == null ? "" : str(db.find("clientTypes", "idTipoSocio", str(c, "idTipoSocio")), "descricao"),
                "numeroTelemovel", c == null ? "" : str(c, "numeroTelemovel"), "email", c == null ? "" : str(c, "email"), "hasApp", c == null ? "0" : str(c, "hasApp"),
                "fk_idStatusClientes", c == null ? 1 : num(c, "idStatusClientes"), "idStatusClientes", c == null ? 1 : num(c, "idStatusClientes"),
                "descStatusCliente", cs == null ? "" : str(cs, "descricao"), "corStatusCliente", cs == null ? "" : str(cs, "cor"),
                "dataInscricao", c == null ? null : str(c, "dataInscricao"), "dataUltimaEntrada", c == null ? null : str(c, "dataUltimaEntrada"),
                "dataDeNascimento", c == null ? null : str(c, "dataDeNascimento"), "profiles", "", "gestorCliente", manager, "fk_idAreaResponsavel", area,
                "numFuncionarioResponsavel", num(t, "numFuncionarioResponsavel"), "NumFuncionario", num(t, "numFuncionarioResponsavel"), "numFuncionario", num(t, "numFuncionarioResponsavel"),
                "Responsavel", of(resp, "nickname"), "responsavel", of(resp, "nickname"), "Atribuidor", of(atrib, "nickname"),
                "fk_cod_cargo", resp == null ? 0 : num(resp, "cod_cargo"), "cargoResponsavel", role == null ? "" : str(role, "descricao"),
                "fk_idStatusTarefa", status, "statusTarefa", str(ts, "descricao"), "corStatusTarefa", str(ts, "cor"),
                "fk_idStatusGlobalTarefas", global, "statusGlobalTarefa", str(gs, "descricao"), "descStatusGlobalTarefas", str(gs, "descricao"),
                "corStatusGlobalTarefa", str(gs, "cor"), "corStatusGlobalTarefas", str(gs, "cor"),
                "fk_idStatusConfirmacao", num(t, "fk_idStatusConfirmacao"), "idStatusConfirmacao", num(t, "fk_idStatusConfirmacao"),
                "descStatusConfirmacao", of(conf, "descricao"), "corStatusConfirmacao", of(conf, "cor"),
                "podeConfirmarPresenca", c != null && shows == 1 ? 1 : 0,
                "idLembretesTarefas", reminder == null ? 0 : num(reminder, "idLembretesTarefas"), "dataLembrete", reminder == null ? "" : str(reminder, "dataLembrete"),
                "archived", num(t, "archived"), "fk_idGinasio", num(t, "fk_idGinasio"), "observacoes", last, "logObservacoes", log.toString(),
                "dataUltimaAlteracao", str(t, "dataUltimaAlteracao"), "idOpcoesTarefaRepetitiva", idRep);
    }

    /** A value of a row that may be missing ("" then). */
    static String of(JsonObject row, String key) { return row == null || str(row, key) == null ? "" : str(row, key); }

    static JsonObject member(Store db, String numSocio, int principal) {
        JsonObject c = db.find("clients", "numSocio", numSocio);
        return obj("principal", principal, "fk_numSocio", Integer.parseInt(numSocio), "nome", c == null ? "" : str(c, "nome"));
    }

    static JsonObject reminder(Store db, JsonObject t, JsonObject me) {
        for (JsonObject l : db.where("taskReminders", "fk_idTarefas", str(t, "idTarefas")))
            if (me != null && is(l, "fk_numFuncionario", str(me, "numFuncionario"))) return l;
        return null;
    }

    /** Tasks of the gyms the employee works at. */
    static List<JsonObject> visible(Store db, JsonObject me) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject g : CoreApi.gymsOf(db, me)) list.addAll(db.where("tasks", "fk_idGinasio", str(g, "idGinasio")));
        return list;
    }

    /** The criteria of the saved filter idFiltros, else the request's own "filters". */
    static JsonObject criteria(Store db, StubServer.Request r) {
        if (r.str("idFiltros") == null) return r.object("filters");
        JsonObject f = db.find("filters", "idFiltros", r.str("idFiltros"));
        return f == null ? new JsonObject() : f.getAsJsonObject("criteria").deepCopy();
    }

    /** Whether a task passes the filter tables and the date (DATE?1$from$to) and archived (type 14) filters. */
    static boolean matches(Store db, JsonObject t, JsonObject criteria) {
        JsonObject c = db.find("clients", "numSocio", str(t, "fk_numSocio")), resp = db.find("employees", "numFuncionario", str(t, "numFuncionarioResponsavel"));
        for (String table : criteria.keySet()) {
            String value;
            switch (table) {
                case "relacaoFiltrosGinasios": value = str(t, "fk_idGinasio"); break;
                case "relacaoFiltrosTipoTarefa": value = str(t, "fk_idTipoTarefa"); break;
                case "relacaoFiltrosFuncionarios": value = str(t, "numFuncionarioResponsavel"); break;
                case "relacaoFiltrosCodCargo": value = resp == null ? null : str(resp, "cod_cargo"); break;
                case "relacaoFiltrosStatusConfirmacao": value = str(t, "fk_idStatusConfirmacao"); break;
                case "relacaoFiltrosStatusGlobalTarefas": value = str(t, "fk_idStatusGlobalTarefas"); break;
                case "relacaoFiltrosStatusClientes": value = c == null ? null : str(c, "idStatusClientes"); break;
                case "otherFilter":
                    for (JsonElement f : criteria.getAsJsonArray(table)) {
                        String v = str(f.getAsJsonObject(), "valor");
                        if (v == null || v.isEmpty()) continue;
                        if (v.startsWith("DATE?")) {
                            String[] d = v.replace("DATE?", "").split("\\$");
                            String day = str(t, "data_tarefa");
                            if (day == null || day.compareTo(d[1]) < 0 || day.compareTo(d[2]) > 0) return false;
                        } else if (num(f.getAsJsonObject(), "fk_idTiposFiltro") == 14 && !v.equals("CHB?INDEX=" + num(t, "archived"))) return false;
                    }
                    continue;
                default: continue;
            }
            if (!ClientsApi.ids(criteria.get(table)).contains(value)) return false;
        }
        return true;
    }

    static String sortKey(JsonObject t, String key) {
        String v = str(t, key);
        return v != null && v.matches("\\d+") ? String.format("%012d", Long.parseLong(v)) : v;
    }

    // ---- writing tasks ----

    /** Applies the editor's toUpdate dates to n and checks it: a date and hour when the type shows them, and,
     *  when validateTaskOperation is 1, no other open task of the responsible and no block at that time. */
    static String edit(Store db, JsonObject n, JsonObject self, JsonObject entry, boolean needsTime) {
        JsonObject to = entry.has("toUpdate") ? entry.getAsJsonObject("toUpdate") : new JsonObject();
        for (String k : new String[]{"data_tarefa", "hora_tarefa", "dataFimTarefa"}) if (to.has(k)) n.add(k, to.get(k).deepCopy());
        if (needsTime && (start(n) == null || end(n) == null)) return "Indique a data e a hora da tarefa.";
        return num(entry, "validateTaskOperation") == 1 ? conflict(db, n, self) : null;
    }

    static String conflict(Store db, JsonObject n, JsonObject self) {
        LocalDateTime a = start(n), b = end(n);
        if (a == null || b == null) return null;
        for (JsonObject t : db.where("tasks", "numFuncionarioResponsavel", str(n, "numFuncionarioResponsavel")))
            if (t != self && num(t, "fk_idStatusGlobalTarefas") == 1 && overlaps(a, b, start(t), end(t)))
                return str(db.find("employees", "numFuncionario", str(n, "numFuncionarioResponsavel")), "nickname") + " já tem uma tarefa das "
                        + start(t).format(HM) + " às " + end(t).format(HM) + " nesse dia.";
        for (JsonObject k : db.rows("scheduleBlocks"))
            if (ClientsApi.ids(k.get("employees")).contains(str(n, "numFuncionarioResponsavel")) && ClientsApi.ids(k.get("taskTypes")).contains(str(n, "fk_idTipoTarefa"))
                    && overlaps(a, b, ldt(str(k, "start")), ldt(str(k, "end"))))
                return "Horário bloqueado: " + str(k, "titulo") + ".";
        return null;
    }

    /** Stores the editor's repetition rule on the task, keeping its id or giving a new one. */
    static void rule(Store db, JsonObject t, JsonObject options) {
        JsonObject rule = options.deepCopy();
        for (String k : new String[]{"fk_idTarefas", "operationType"}) rule.remove(k);
        if (str(rule, "idOpcoesTarefaRepetitiva") == null) {
            int max = 0;
            for (JsonObject x : db.rows("tasks")) if (x.has("taskRepeatOptions")) max = Math.max(max, num(x.getAsJsonObject("taskRepeatOptions"), "idOpcoesTarefaRepetitiva"));
            rule.addProperty("idOpcoesTarefaRepetitiva", max + 1);
        }
        t.add("taskRepeatOptions", rule);
    }

    /** A copy of a repeating task on one of its repetition dates (not stored). */
    static JsonObject occurrence(JsonObject main, String date) {
        JsonObject o = main.deepCopy();
        o.remove("taskRepeatOptions");
        o.remove("excecoes");
        if (str(main, "dataFimTarefa") != null)
            o.addProperty("dataFimTarefa", fmt(ldt(str(main, "dataFimTarefa")).plusDays(ChronoUnit.DAYS.between(LocalDate.parse(str(main, "data_tarefa")), LocalDate.parse(date)))));
        o.addProperty("data_tarefa", date);
        return o;
    }

    /** Stores a repetition as a task of its own; the series no longer forecasts that date. */
    static JsonObject insertOccurrence(Store db, JsonObject main, String date, JsonObject o) {
        if (!main.has("excecoes")) main.add("excecoes", new JsonArray());
        main.getAsJsonArray("excecoes").add(date);
        o.addProperty("idTarefaPrincipal", num(main, "idTarefas"));
        return db.insert("tasks", "idTarefas", o);
    }

    /** Whether a repetition rule (as the editor sends it) falls on day d, after the task's own day. */
    static boolean occurs(JsonObject t, LocalDate d) {
        JsonObject rule = t.getAsJsonObject("taskRepeatOptions");
        LocalDate first = LocalDate.parse(str(t, "data_tarefa"));
        if (!d.isAfter(first) || t.has("excecoes") && t.getAsJsonArray("excecoes").contains(new JsonPrimitive(d.toString()))) return false;
        String dow = String.valueOf(d.getDayOfWeek().getValue() - 1);
        int option = num(rule, "optionId");
        switch (String.valueOf(str(rule, "tag"))) {
            case "daily": return true;
            case "weekly": return ClientsApi.ids(rule.get("daysOfWeek")).contains(dow);
            case "monthly": return option == 1 ? dow.equals(str(rule, "daysOfWeek")) && nth(d, num(rule, "numberOfWeeks")) : dayOfMonth(d, num(rule, "daysOfMonth"));
            case "yearly": return d.getDayOfMonth() == first.getDayOfMonth() && d.getMonth() == first.getMonth();
            case "periodically": return ChronoUnit.DAYS.between(first, d) % Math.max(1, num(rule, "daysAfter")) == 0;
            case "custom":
                if (option == 1) return ChronoUnit.WEEKS.between(first.with(DayOfWeek.MONDAY), d.with(DayOfWeek.MONDAY)) % Math.max(1, num(rule, "numberOfWeeks")) == 0
                        && ClientsApi.ids(rule.get("daysOfWeek")).contains(dow);
                return ChronoUnit.MONTHS.between(first.withDayOfMonth(1), d.withDayOfMonth(1)) % Math.max(1, num(rule, "numberOfMonths")) == 0 && dayOfMonth(d, num(rule, "daysOfMonth"));
            default: return false;
        }
    }

    static boolean nth(LocalDate d, int n) { return n == -1 ? d.plusDays(7).getMonth() != d.getMonth() : (d.getDayOfMonth() - 1) / 7 + 1 == n; }

    static boolean dayOfMonth(LocalDate d, int n) { return n == -1 ? d.getDayOfMonth() == d.lengthOfMonth() : d.getDayOfMonth() == n; }

    static JsonObject log(Store db, JsonObject t, String text, String who) {
        if (CoreApi.blank(text)) return null;
        return db.insert("taskObservations", "idLogTarefas", obj("fk_idTarefas", num(t, "idTarefas"), "observacoes", text,
                "fk_numFuncionario", who == null ? 0 : Integer.parseInt(who), "dataRegisto", Store.now()));
    }

    /** Notes in the task's log the global status it was just given, and by whom. */
    static void logStatus(Store db, JsonObject t, String who) {
        db.insert("taskLog", "idLog", obj("fk_idTarefas", num(t, "idTarefas"), "fk_idStatusGlobalTarefas", num(t, "fk_idStatusGlobalTarefas"),
                "fk_numFuncionario", who == null ? 0 : Integer.parseInt(who), "dataRegisto", Store.now()));
    }

    static boolean allowed(JsonObject type, String key, JsonObject t, String who) {
        int level = type == null ? 0 : num(type, key);
        return level == 2 || level == 1 && is(t, "numFuncionarioResponsavel", who);
    }

    static JsonArray secondary(JsonObject entry) {
        JsonArray a = new JsonArray();
        if (entry.has("secondaryClients")) for (JsonElement m : entry.getAsJsonArray("secondaryClients")) a.add(num(m.getAsJsonObject(), "fk_numSocio"));
        return a;
    }

    /** The entry's gym (the app sends "0" when it has none), else the employee's first gym. */
    static int gym(Store db, JsonObject entry, JsonObject me) {
        if (num(entry, "fk_idGinasio") != 0) return num(entry, "fk_idGinasio");
        List<JsonObject> gyms = CoreApi.gymsOf(db, me);
        return gyms.isEmpty() ? 0 : num(gyms.get(0), "idGinasio");
    }

    static JsonObject failed(String message) { return obj("successTasksOperation", 0, "title", "Tarefas", "message", message); }

    // ---- dates, colours, pages ----

    /** The day of a seed row: "dia" days after this week's Monday. */
    static String day(JsonObject row) { return LocalDate.now().with(DayOfWeek.MONDAY).plusDays(num(row, "dia")).toString(); }

    static LocalDateTime ldt(String s) { return s == null ? null : LocalDateTime.parse(s.length() == 16 ? s + ":00" : s, DT); }

    static String fmt(LocalDateTime t) { return t == null ? null : t.format(DT); }

    static LocalDateTime start(JsonObject t) {
        return str(t, "data_tarefa") == null || str(t, "hora_tarefa") == null ? null : ldt(str(t, "data_tarefa") + " " + str(t, "hora_tarefa"));
    }

    static LocalDateTime end(JsonObject t) { return ldt(str(t, "dataFimTarefa")); }

    static boolean overlaps(LocalDateTime a, LocalDateTime b, LocalDateTime c, LocalDateTime d) {
        return c != null && d != null && a.isBefore(d) && c.isBefore(b);
    }

    /** "#4CAF50" or "rgb(76,175,80)" as "rgb(76,175,80)". */
    static String rgb(String color) {
        if (color == null || !color.startsWith("#")) return color == null ? "rgb(158,158,158)" : color;
        int v = Integer.parseInt(color.substring(1), 16);
        return "rgb(" + (v >> 16 & 255) + "," + (v >> 8 & 255) + "," + (v & 255) + ")";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** An entry of a history page: when, what, and the employee who did it. */
    static JsonObject entry(String when, String text, String numFuncionario) {
        return obj("dataRegisto", when, "texto", text, "fk_numFuncionario", numFuncionario);
    }

    /** A history page: the entries newest first, each with its employee's name. */
    static String history(Store db, String title, List<JsonObject> entries) {
        StringBuilder rows = new StringBuilder();
        for (JsonObject e : ClientRecordsApi.newestFirst(entries))
            rows.append("<tr><td>").append(esc(str(e, "dataRegisto"))).append("</td><td>").append(esc(str(e, "texto")))
                    .append("</td><td>").append(esc(of(db.find("employees", "numFuncionario", str(e, "fk_numFuncionario")), "nickname"))).append("</td></tr>");
        return page(null, "<h3>" + esc(title) + "</h3><table>" + rows + "</table>");
    }

    /** A small page; with a console message the page writes it for the app to read. */
    static String page(String console, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head>"
                + "<body style=\"font-family:sans-serif\">" + body + (console == null ? "" : "<script>console.log(" + new JsonPrimitive(console) + ");</script>")
                + "</body></html>";
    }
}
