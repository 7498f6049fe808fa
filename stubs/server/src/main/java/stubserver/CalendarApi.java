// Part of the stand-in for the gym's web service (stubs/server): the staff week calendar and PT availability:
// the week's tasks, task previsions (repetitions), availabilities, blocked slots and room use
// (getCalendarAndSchedules), adding / editing / deleting availabilities (saveHorarioFuncionario) and blocks
// (updateScheduleRestrictions), the free slots the task editor offers (getTaskTypeRelatedSchedulesAvailability,
// getTaskSpacesAvailability) and the members' PT session requests (apiTaskSugestions.php).
// Tables: "schedules" (availabilities: numFuncionario, fk_idTipoHorario, fk_idGinasio, start, end, titulo,
// observacoes), "scheduleBlocks" (start, end, titulo, observacoes, fk_idGinasio, employees / taskTypes /
// scheduleTypes as lists of id strings), "rooms" (gabinetes: opening hours and the task types they take),
// "ptTaskConfigs" (task types members may request, with the schedule types that offer them), "ptRequests"
// (state 1 accepted, 2 pending, 3 refused; fk_idTarefas once accepted), "ptRequestStates".
// Seed rows give their day as "dia" (days from this week's Monday) and are dated when the server starts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.pick;
import static stubserver.Store.is;
import static stubserver.Store.num;
import static stubserver.Store.str;
import static stubserver.TasksApi.fmt;
import static stubserver.TasksApi.ldt;
import static stubserver.TasksApi.of;
import static stubserver.TasksApi.rgb;

class CalendarApi {

    static final String BLOCK_COLOR = "rgb(97,97,97)";

    static void register(final StubServer s) {
        final Store db = s.data();
        for (String table : new String[]{"schedules", "scheduleBlocks"}) for (JsonObject h : db.rows(table)) if (h.has("dia")) {
            h.addProperty("start", TasksApi.day(h) + " " + str(h, "horaInicio"));
            h.addProperty("end", TasksApi.day(h) + " " + str(h, "horaFim"));
            h.remove("dia"); h.remove("horaInicio"); h.remove("horaFim");
        }
        for (JsonObject p : db.rows("ptRequests")) if (p.has("dia")) {
            p.addProperty("dataInicio", TasksApi.day(p) + " " + str(p, "hora"));
            p.addProperty("dataAtivacao", Store.now());
            p.remove("dia"); p.remove("hora");
        }
        final String A = "apiCalendarAndSchedule.php", S = "apiTaskSugestions.php";

        s.on(A, "getCalendarAndSchedules", r -> {
            JsonObject me = CoreApi.employee(db, r), criteria = TasksApi.criteria(db, r);
            LocalDate from = LocalDate.parse(r.str("dataInicio")), to = LocalDate.parse(r.str("dataFim"));
            Set<String> gyms = gyms(db, me, r.str("fk_idGinasio"));
            List<String> status = r.str("statusTarefas") == null || r.str("statusTarefas").isEmpty() ? null : Arrays.asList(r.str("statusTarefas").split(","));
            JsonArray tasks = new JsonArray(), previsions = new JsonArray(), schedules = new JsonArray(), spaces = new JsonArray();
            Set<String> staff = new LinkedHashSet<>();
            for (JsonObject t : db.rows("tasks")) {
                if (!gyms.contains(str(t, "fk_idGinasio")) || !TasksApi.matches(db, t, criteria) || str(t, "data_tarefa") == null) continue;
                LocalDate d = LocalDate.parse(str(t, "data_tarefa"));
                if (!d.isBefore(from) && !d.isAfter(to) && (status == null || status.contains(str(t, "fk_idStatusGlobalTarefas")))) {
                    JsonObject row = TasksApi.row(db, t, null, me);
                    tasks.add(row);
                    staff.add(str(t, "numFuncionarioResponsavel"));
                    JsonObject room = db.find("rooms", "idGabinetes", str(t, "fk_idGabinetes"));
                    if (room != null && TasksApi.start(t) != null && num(t, "fk_idStatusGlobalTarefas") == 1)
                        spaces.add(obj("idGabinetes", num(room, "idGabinetes"), "start", TasksApi.fmt(TasksApi.start(t)), "end", str(t, "dataFimTarefa"),
                                "title", str(room, "descricao"), "color", str(room, "cor"), "descricao", str(room, "descricao"),
                                "observacoes", of(db.find("taskTypes", "idTipoTarefa", str(t, "fk_idTipoTarefa")), "descricao") + " - " + str(row, "nome")));
                }
                if (!"0".equals(r.str("showTaskPrevision")) && t.has("taskRepeatOptions") && num(t, "fk_idStatusGlobalTarefas") == 1
                        && (status == null || status.contains("1")))
                    for (LocalDate x = from; !x.isAfter(to); x = x.plusDays(1))
                        if (TasksApi.occurs(t, x)) {
                            previsions.add(TasksApi.row(db, t, x.toString(), me));
                            staff.add(str(t, "numFuncionarioResponsavel"));
                        }
            }
            LocalDateTime a = from.atStartOfDay(), b = to.plusDays(1).atStartOfDay();
            for (JsonObject h : db.rows("schedules"))
                if (gyms.contains(str(h, "fk_idGinasio")) && TasksApi.overlaps(a, b, ldt(str(h, "start")), ldt(str(h, "end")))) {
                    schedules.add(scheduleRow(db, h));
                    staff.add(str(h, "numFuncionario"));
                }
            for (JsonObject k : db.rows("scheduleBlocks"))
                if (gyms.contains(str(k, "fk_idGinasio")) && TasksApi.overlaps(a, b, ldt(str(k, "start")), ldt(str(k, "end")))) {
                    JsonObject row = pick(k, "id", "start", "end", "titulo", "observacoes", "fk_idGinasio", "employees", "taskTypes", "scheduleTypes");
                    row.addProperty("title", str(k, "titulo"));
                    row.addProperty("color", BLOCK_COLOR);
                    row.addProperty("fk_idTipoHorario", "1000000");
                    schedules.add(row);
                }
            JsonArray employees = new JsonArray();
            for (String n : staff) {
                JsonObject e = db.find("employees", "numFuncionario", n);
                if (e != null) employees.add(pick(e, "numFuncionario", "nickname"));
            }
            JsonObject res = obj("successGetCalendarAndSchedules", 1, "getEmployeesWithTasks", employees, "getCalendarTasks", tasks,
                    "getCalendarTaskPrevision", previsions, "getHorarioFuncionarioByGinasio", schedules, "getTaskSpacesValues", spaces);
            if (r.str("idFiltros") != null) res.add("filterDetails", criteria);
            return res;
        });

        // Body: a JSON array of {status "added"|"updated"|"removed", id, numFuncionario, fk_idTipoHorario, TipoHorario,
        // fk_idGinasio, start, end ("yyyy-MM-dd HH:mm"), titulo, observacoes}; query fk_numFuncionarioAtribuidor, role.
        // The schedule type's podeCriar / podeEditar / podeRemover: 0 nobody, 1 own availabilities only, 2 anyone's.
        s.on(A, "saveHorarioFuncionario", r -> {
            String who = r.str("fk_numFuncionarioAtribuidor") != null ? r.str("fk_numFuncionarioAtribuidor") : str(r.employee, "numFuncionario");
            JsonArray list = r.json != null && r.json.isJsonArray() ? r.json.getAsJsonArray() : new JsonArray();
            String done = "Horário guardado.";
            for (JsonElement e : list) {
                JsonObject h = e.getAsJsonObject(), old = db.find("schedules", "id", str(h, "id"));
                String status = str(h, "status"), owner = old != null && "removed".equals(status) ? str(old, "numFuncionario") : str(h, "numFuncionario");
                if (!"added".equals(status) && old == null) return failed("successSaveHorarioFuncionario", "Horário", "Essa disponibilidade já não existe.");
                JsonObject type = db.find("scheduleTypes", "idREF_TipoHorario", str(h, "fk_idTipoHorario"));
                int level = type == null ? 0 : num(type, "added".equals(status) ? "podeCriar" : "updated".equals(status) ? "podeEditar" : "podeRemover");
                if (!(level == 2 || level == 1 && who.equals(owner))) return failed("successSaveHorarioFuncionario", "Horário", "Não tem permissão para alterar este horário.");
                if ("removed".equals(status)) {
                    db.delete("schedules", "id", str(old, "id"));
                    done = "Horário removido.";
                    continue;
                }
                LocalDateTime a = ldt(str(h, "start")), b = ldt(str(h, "end"));
                if (!a.isBefore(b)) return failed("successSaveHorarioFuncionario", "Horário", "A hora de fim tem de ser depois da hora de início.");
                for (JsonObject x : db.where("schedules", "numFuncionario", owner))
                    if (x != old && TasksApi.overlaps(a, b, ldt(str(x, "start")), ldt(str(x, "end"))))
                        return failed("successSaveHorarioFuncionario", "Horário", of(db.find("employees", "numFuncionario", owner), "nickname")
                                + " já tem um horário das " + ldt(str(x, "start")).format(TasksApi.HM) + " às " + ldt(str(x, "end")).format(TasksApi.HM) + " nesse dia.");
                JsonObject row = old != null ? old : db.insert("schedules", "id", new JsonObject());
                row.addProperty("numFuncionario", Integer.parseInt(owner));
                row.addProperty("fk_idTipoHorario", num(h, "fk_idTipoHorario"));
                row.addProperty("fk_idGinasio", num(h, "fk_idGinasio") != 0 ? num(h, "fk_idGinasio") : num(row, "fk_idGinasio"));
                row.addProperty("start", fmt(a));
                row.addProperty("end", fmt(b));
                row.addProperty("titulo", of(h, "titulo"));
                row.addProperty("observacoes", of(h, "observacoes"));
            }
            return obj("successSaveHorarioFuncionario", 1, "title", "Horário", "message", done);
        });

        // Body: {fk_idGinasio, fk_numFuncionarioAtribuidor, override, role, restrictions: [{status 1 add | 2 edit | 3 delete,
        // id, start, end, titulo, observacoes, fk_idGinasio, codigos (edit: "1" employees, "2" taskTypes, "3" scheduleTypes
        // changed), employees, taskTypes, scheduleTypes}]}.
        s.on(A, "updateScheduleRestrictions", r -> {
            String done = "Horário bloqueado guardado.";
            for (JsonElement e : r.array("restrictions")) {
                JsonObject k = e.getAsJsonObject(), old = db.find("scheduleBlocks", "id", str(k, "id"));
                int status = num(k, "status");
                if (status != 1 && old == null) return failed("successUpdateScheduleRestrictions", "Bloqueio", "Esse bloqueio já não existe.");
                if (status == 3) {
                    db.delete("scheduleBlocks", "id", str(old, "id"));
                    done = "Bloqueio removido.";
                    continue;
                }
                LocalDateTime a = ldt(str(k, "start")), b = ldt(str(k, "end"));
                if (!a.isBefore(b)) return failed("successUpdateScheduleRestrictions", "Bloqueio", "A hora de fim tem de ser depois da hora de início.");
                JsonObject row = old != null ? old : db.insert("scheduleBlocks", "id", new JsonObject());
                int gym = num(k, "fk_idGinasio") != 0 ? num(k, "fk_idGinasio") : r.integer("fk_idGinasio") != null ? r.integer("fk_idGinasio") : num(row, "fk_idGinasio");
                row.addProperty("fk_idGinasio", gym);
                row.addProperty("start", fmt(a));
                row.addProperty("end", fmt(b));
                row.addProperty("titulo", of(k, "titulo"));
                row.addProperty("observacoes", of(k, "observacoes"));
                Set<String> changed = ClientsApi.ids(k.get("codigos"));
                String[] lists = {"employees", "taskTypes", "scheduleTypes"};
                for (int i = 0; i < lists.length; i++)
                    if (status == 1 || changed.contains(String.valueOf(i + 1)) || !row.has(lists[i]))
                        row.add(lists[i], k.has(lists[i]) ? k.get(lists[i]).deepCopy() : new JsonArray());
            }
            return obj("successUpdateScheduleRestrictions", 1, "title", "Bloqueio", "message", done);
        });

        // The free time of the availabilities whose schedule type the task type allows (its allowedSchedules),
        // less the employee's open tasks and the blocks on that employee and that task or schedule type.
        s.on(A, "getTaskTypeRelatedSchedulesAvailability", r -> {
            JsonObject type = db.find("taskTypes", "idTipoTarefa", r.str("fk_idTipoTarefa"));
            Set<String> allowed = type == null ? new HashSet<>() : ClientsApi.ids(type.get("allowedSchedules"));
            JsonArray list = new JsonArray();
            for (JsonObject h : db.where("schedules", "fk_idGinasio", r.str("fk_idGinasio"))) {
                LocalDateTime a = ldt(str(h, "start")), b = ldt(str(h, "end"));
                if (!allowed.contains(str(h, "fk_idTipoHorario")) || !inRange(a, r)) continue;
                List<LocalDateTime[]> busy = busy(db, "numFuncionarioResponsavel", str(h, "numFuncionario"), a.toLocalDate());
                for (JsonObject k : db.rows("scheduleBlocks"))
                    if (ClientsApi.ids(k.get("employees")).contains(str(h, "numFuncionario")) && (ClientsApi.ids(k.get("taskTypes")).contains(r.str("fk_idTipoTarefa"))
                            || ClientsApi.ids(k.get("scheduleTypes")).contains(str(h, "fk_idTipoHorario"))))
                        busy.add(new LocalDateTime[]{ldt(str(k, "start")), ldt(str(k, "end"))});
                JsonObject st = db.find("scheduleTypes", "idREF_TipoHorario", str(h, "fk_idTipoHorario"));
                for (LocalDateTime[] f : free(a, b, busy))
                    list.add(obj("color", rgb(st == null ? null : str(st, "cor")), "dataHorario", f[0].toLocalDate().toString(), "horaInicio", f[0].format(TasksApi.HMS),
                            "horaFim", f[1].format(TasksApi.HMS), "descricao", of(db.find("employees", "numFuncionario", str(h, "numFuncionario")), "nickname"),
                            "fk_numFuncionario", num(h, "numFuncionario")));
            }
            return obj("successGetTaskTypeRelatedSchedulesAvailability", 1, "getTaskTypeRelatedSchedulesAvailability", list);
        });

        // Each day's opening hours of the gym's rooms that take the task type, less their open tasks.
        s.on(A, "getTaskSpacesAvailability", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject room : db.where("rooms", "fk_idGinasio", r.str("fk_idGinasio"))) {
                Set<String> types = ClientsApi.ids(room.get("tiposTarefa"));
                if (!types.isEmpty() && !types.contains(r.str("fk_idTipoTarefa"))) continue;
                for (LocalDate d = LocalDate.parse(r.str("dataInicio")); !d.isAfter(LocalDate.parse(r.str("dataFim"))); d = d.plusDays(1))
                    for (LocalDateTime[] f : free(ldt(d + " " + str(room, "horaAbertura")), ldt(d + " " + str(room, "horaFecho")), busy(db, "fk_idGabinetes", str(room, "idGabinetes"), d)))
                        list.add(obj("color", str(room, "cor"), "dataHorario", d.toString(), "horaInicio", f[0].format(TasksApi.HMS),
                                "horaFim", f[1].format(TasksApi.HMS), "descricao", str(room, "descricao"), "idGabinetes", num(room, "idGabinetes")));
            }
            return obj("successGetTaskSpacesAvailability", 1, "getTaskSpacesAvailability", list);
        });

        s.on(S, "getCalendarAvailabilityConfigurationsForEmployees", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject c : db.rows("ptTaskConfigs")) {
                JsonObject type = db.find("taskTypes", "idTipoTarefa", str(c, "fk_idTipoTarefa"));
                if (type != null && ClientsApi.ids(c.get("gyms")).contains(r.str("fk_idGinasio")) && ClientsApi.ids(c.get("employees")).contains(r.str("numFuncionario")))
                    list.add(obj("fk_idTipoTarefa", num(c, "fk_idTipoTarefa"), "descricao", str(type, "descricao"), "tiposHorario", str(c, "tiposHorario")));
            }
            if (list.size() == 0) return obj("successGetCalendarAvailabilityConfigurationsForEmployees", 0, "title", "Disponibilidade", "message", "Não há tarefas que os sócios possam pedir.");
            return obj("successGetCalendarAvailabilityConfigurationsForEmployees", 1, "availableTasks", list);
        });

        // Query: fk_idTipoTarefa (optional), fk_idGinasio, tiposHorario, numFuncionario, inicio, fim (yyyy-MM-dd), getFilters.
        s.on(S, "getEmployeeAvailabilityForTaskForEmployee", r -> {
            JsonObject me = CoreApi.employee(db, r);
            String n = str(me, "numFuncionario"), type = r.str("fk_idTipoTarefa");
            LocalDateTime a = LocalDate.parse(r.str("inicio")).atStartOfDay(), b = LocalDate.parse(r.str("fim")).plusDays(1).atStartOfDay();
            Set<Integer> minutes = new TreeSet<>();
            for (JsonObject c : db.rows("ptTaskConfigs"))
                if (type == null || is(c, "fk_idTipoTarefa", type)) {
                    JsonObject t = db.find("taskTypes", "idTipoTarefa", str(c, "fk_idTipoTarefa"));
                    if (t != null) for (JsonElement m : t.getAsJsonArray("duracoes")) minutes.add(m.getAsInt());
                }
            JsonArray durations = new JsonArray(), states = new JsonArray(), reservations = new JsonArray(), availability = new JsonArray();
            for (int m : minutes) durations.add(obj("duracao", m, "descricao", m + " minutos"));
            for (JsonObject st : db.rows("ptRequestStates")) states.add(pick(st, "idStatusSugestaoTarefa", "descricao", "color"));
            for (JsonObject p : db.where("ptRequests", "fk_numFuncionario", n)) {
                LocalDateTime start = ldt(str(p, "dataInicio"));
                if (start.isBefore(a) || !start.isBefore(b) || type != null && !is(p, "fk_idTipoTarefa", type)
                        || r.str("fk_idGinasio") != null && !r.str("fk_idGinasio").isEmpty() && !is(p, "fk_idGinasio", r.str("fk_idGinasio"))) continue;
                reservations.add(requestRow(db, p, me));
            }
            List<String> kinds = r.str("tiposHorario") == null ? new ArrayList<>() : Arrays.asList(r.str("tiposHorario").split(","));
            for (JsonObject h : db.where("schedules", "numFuncionario", n))
                if (kinds.contains(str(h, "fk_idTipoHorario")) && TasksApi.overlaps(a, b, ldt(str(h, "start")), ldt(str(h, "end")))
                        && (r.str("fk_idGinasio") == null || r.str("fk_idGinasio").isEmpty() || is(h, "fk_idGinasio", r.str("fk_idGinasio"))))
                    availability.add(obj("start", str(h, "start"), "end", str(h, "end"), "idHorarioFuncionarios", num(h, "id")));
            return obj("successGetEmployeeAvailabilityForTaskForEmployee", 1, "durations", durations, "allStates", states,
                    "reservations", reservations, "getAvailability", availability);
        });

        s.on(S, "confirmSugestion", r -> {
            JsonObject p = db.find("ptRequests", "id", r.str("idSugestaoTarefasClientes"));
            if (p == null || num(p, "state") != 2) return failed("successConfirmSugestion", "Sugestão", "Este pedido já foi respondido.");
            LocalDateTime start = ldt(str(p, "dataInicio"));
            String who = r.str("fk_numFuncionarioAtribuidor") != null ? r.str("fk_numFuncionarioAtribuidor") : str(r.employee, "numFuncionario");
            JsonObject t = obj("fk_idTipoTarefa", num(p, "fk_idTipoTarefa"), "fk_numSocio", num(p, "fk_numSocio"), "numFuncionarioResponsavel", num(p, "fk_numFuncionario"),
                    "numFuncionarioAtribuidor", Integer.parseInt(who), "fk_idGinasio", num(p, "fk_idGinasio"), "fk_idGabinetes", 0,
                    "fk_idStatusGlobalTarefas", 1, "fk_idStatusConfirmacao", 1, "archived", 0, "type", "0", "secondaryClients", new JsonArray(),
                    "data_tarefa", start.toLocalDate().toString(), "hora_tarefa", start.format(TasksApi.HMS),
                    "dataFimTarefa", fmt(start.plusMinutes(num(p, "duracao"))), "dataUltimaAlteracao", LocalDate.now().toString());
            String error = TasksApi.conflict(db, t, null);
            if (error != null) return failed("successConfirmSugestion", "Sugestão", error);
            db.insert("tasks", "idTarefas", t);
            TasksApi.logStatus(db, t, who);
            TasksApi.log(db, t, str(p, "observacoes"), who);
            p.addProperty("state", 1);
            p.addProperty("fk_idTarefas", num(t, "idTarefas"));
            return obj("successConfirmSugestion", 1, "title", "Sugestão", "message", "Sessão marcada para " + start.format(DateTimeFormatter.ofPattern("dd/MM")) + " às " + start.format(TasksApi.HM) + ".");
        });

        s.on(S, "cancelMultipleSugestions", r -> {
            int n = 0;
            for (JsonElement id : r.array("idSugestion")) {
                JsonObject p = db.find("ptRequests", "id", id.getAsString());
                if (p != null && num(p, "state") == 2) { p.addProperty("state", 3); n++; }
            }
            if (n == 0) return failed("successCancelMultipleSugestions", "Sugestões", "Não havia pedidos pendentes para recusar.");
            return obj("successCancelMultipleSugestions", 1, "title", "Sugestões", "message", n == 1 ? "Pedido recusado." : n + " pedidos recusados.");
        });

        // A session suggested for a member by the employee: a pending request, confirmed later in the list.
        s.on(S, "addClientTaskSugestion", r -> {
            if (db.find("clients", "numSocio", r.str("fk_numSocio")) == null) return failed("successAddClientTaskSugestion", "Sugestão", "Sócio não encontrado.");
            if (db.find("taskTypes", "idTipoTarefa", r.str("fk_idTipoTarefa")) == null) return failed("successAddClientTaskSugestion", "Sugestão", "Escolha o tipo de tarefa.");
            db.insert("ptRequests", "id", obj("fk_numSocio", r.integer("fk_numSocio"), "fk_numFuncionario", r.integer("fk_numFuncionario"),
                    "fk_idTipoTarefa", r.integer("fk_idTipoTarefa"), "fk_idGinasio", r.integer("fk_idGinasio"), "tiposHorario", r.str("tiposHorario"),
                    "dataInicio", r.str("data_tarefa") + " " + r.str("hora_tarefa"), "duracao", r.integer("duracao"), "state", 2,
                    "dataAtivacao", Store.now(), "observacoes", r.str("obs"), "fk_idTarefas", 0));
            return obj("successAddClientTaskSugestion", 1, "title", "Sugestão", "message", "");
        });
    }

    /** An availability as the calendar reads it; showCustomStatus 1 when members may request sessions in it. */
    static JsonObject scheduleRow(Store db, JsonObject h) {
        JsonObject e = db.find("employees", "numFuncionario", str(h, "numFuncionario")), type = db.find("scheduleTypes", "idREF_TipoHorario", str(h, "fk_idTipoHorario"));
        JsonObject role = e == null ? null : db.find("roles", "cod_cargo", str(e, "cod_cargo"));
        boolean pt = false;
        for (JsonObject c : db.rows("ptTaskConfigs")) pt |= Arrays.asList(str(c, "tiposHorario").split(",")).contains(str(h, "fk_idTipoHorario"));
        return obj("id", num(h, "id"), "start", str(h, "start"), "end", str(h, "end"), "title", of(type, "descricao") + " - " + of(e, "nickname"),
                "color", rgb(type == null ? null : str(type, "cor")), "fk_idTipoHorario", str(h, "fk_idTipoHorario"), "fk_idGinasio", str(h, "fk_idGinasio"),
                "TipoHorario", of(type, "descricao"), "nickname", of(e, "nickname"), "titulo", of(h, "titulo"), "cargoResponsavel", of(role, "descricao"),
                "numFuncionario", str(h, "numFuncionario"), "observacoes", of(h, "observacoes"), "showCustomStatus", pt ? 1 : 0, "numFuncionarioSecundario", "0");
    }

    /** A PT request as CPA and the reservations list read it; once accepted, with its task's date and state. */
    static JsonObject requestRow(Store db, JsonObject p, JsonObject me) {
        JsonObject c = db.find("clients", "numSocio", str(p, "fk_numSocio")), t = db.find("tasks", "idTarefas", str(p, "fk_idTarefas"));
        JsonObject state = db.find("ptRequestStates", "idStatusSugestaoTarefa", str(p, "state"));
        LocalDateTime start = ldt(str(p, "dataInicio"));
        JsonObject task = t == null ? null : TasksApi.row(db, t, null, me);
        boolean open = task == null || num(task, "fk_idStatusGlobalTarefas") == 1;
        return obj("id", num(p, "id"), "dataInicio", str(p, "dataInicio"), "dataAtivacao", str(p, "dataAtivacao"), "duracao", num(p, "duracao"),
                "idDuracao", num(p, "duracao"), "state", num(p, "state"), "fk_numSocio", num(p, "fk_numSocio"), "fk_numFuncionario", num(p, "fk_numFuncionario"),
                "hasApp", c == null ? "0" : str(c, "hasApp"), "email", c == null ? "" : str(c, "email"), "numeroTelemovel", c == null ? "" : str(c, "numeroTelemovel"),
                "nomeSocio", c == null ? " - " : str(c, "nome"), "observacoes", str(p, "observacoes"), "fk_idTarefas", String.valueOf(num(p, "fk_idTarefas")),
                "fk_idTipoTarefa", str(p, "fk_idTipoTarefa"), "tipoTarefa", of(db.find("taskTypes", "idTipoTarefa", str(p, "fk_idTipoTarefa")), "descricao"),
                "estadoTarefa", task == null ? of(state, "descricao") : str(task, open ? "statusTarefa" : "statusGlobalTarefa"),
                "corTarefa", task == null ? of(state, "color") : str(task, open ? "corStatusTarefa" : "corStatusGlobalTarefa"),
                "data_tarefa", task == null ? start.toLocalDate().toString() : str(task, "data_tarefa"),
                "hora_tarefa", task == null ? start.format(TasksApi.HMS) : str(task, "hora_tarefa"),
                "dataFimTarefa", task == null ? fmt(start.plusMinutes(num(p, "duracao"))) : str(task, "dataFimTarefa"),
                "fk_idStatusGlobalTarefas", task == null ? "1" : String.valueOf(num(task, "fk_idStatusGlobalTarefas")));
    }

    /** The gym ids asked for ("1,2"), or all the employee's gyms when none is given. */
    static Set<String> gyms(Store db, JsonObject me, String ids) {
        Set<String> set = new HashSet<>();
        if (ids != null && !ids.isEmpty()) set.addAll(Arrays.asList(ids.split(",")));
        else for (JsonObject g : CoreApi.gymsOf(db, me)) set.add(str(g, "idGinasio"));
        return set;
    }

    static boolean inRange(LocalDateTime a, StubServer.Request r) {
        String d = a.toLocalDate().toString();
        return d.compareTo(r.str("dataInicio")) >= 0 && d.compareTo(r.str("dataFim")) <= 0;
    }

    /** The times of the open tasks whose key (responsible or room) has the value, with their repetitions on day. */
    static List<LocalDateTime[]> busy(Store db, String key, String value, LocalDate day) {
        List<LocalDateTime[]> list = new ArrayList<>();
        for (JsonObject t : db.where("tasks", key, value)) {
            LocalDateTime a = TasksApi.start(t), b = TasksApi.end(t);
            if (num(t, "fk_idStatusGlobalTarefas") != 1 || a == null || b == null) continue;
            list.add(new LocalDateTime[]{a, b});
            long k = ChronoUnit.DAYS.between(a.toLocalDate(), day);
            if (t.has("taskRepeatOptions") && TasksApi.occurs(t, day)) list.add(new LocalDateTime[]{a.plusDays(k), b.plusDays(k)});
        }
        return list;
    }

    /** [a, b) less the busy intervals. */
    static List<LocalDateTime[]> free(LocalDateTime a, LocalDateTime b, List<LocalDateTime[]> busy) {
        busy.sort(Comparator.comparing((LocalDateTime[] x) -> x[0]));
        List<LocalDateTime[]> out = new ArrayList<>();
        for (LocalDateTime[] x : busy) {
            if (!x[1].isAfter(a) || !x[0].isBefore(b)) continue;
            if (x[0].isAfter(a)) out.add(new LocalDateTime[]{a, x[0]});
            a = x[1];
        }
        if (a.isBefore(b)) out.add(new LocalDateTime[]{a, b});
        return out;
    }

    static JsonObject failed(String key, String title, String message) { return obj(key, 0, "title", title, "message", message); }
}
