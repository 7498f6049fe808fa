// Part of the stand-in for the gym's web service (stubs/server): reservations: the reservation
// types of a gym, room blocks of a day with their occupancy, live occupancy, the people of a block (reservations,
// pre-reservations, waiting list, entries) and what staff do with them; the group classes of a day, their
// reservations, pre-reservations and waiting list, presences and member blocks; editing, cloning and creating a
// weekly class; the attendance history of a class and its chart page.
// Tables: "reservationTypes" (a bookable room: its gyms, hours, block size and capacity, durations, labels),
// "roomReservations" (modoReserva 1 pre-reservation, 2 reservation), "roomWaitingList", "gymEntries" (members'
// entries at a gym), "memberBlocks" (members blocked from pre-reserving until a date), "groupActivities",
// "studios", "groupClasses" (weekly classes: dia_semana 0 = Monday, hora, ativo, from dataAplicacao on),
// "groupClassWeeks" (one date of a class changed, cancelled or given live streams), "groupClassReservations"
// (modoReserva "1" in person, "2" online), "groupClassPreReservations", "groupClassWaitingList",
// "profileAggregators", "gymProfiles", "streamingPlatforms". Gyms carry modoPreReserva,
// showOnlineReservationsButton and the live-occupancy maximum; roles carry canUpdateGroupClassesMap.
// Seed rows give their day as "diaRelativo" (days from today), group-class seed rows the activity and gym instead
// of the class; they are dated, and given the class that runs that day, when the server starts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.pick;
import static stubserver.Store.is;
import static stubserver.Store.num;
import static stubserver.Store.str;
import static stubserver.TasksApi.fmt;
import static stubserver.TasksApi.ldt;
import static stubserver.TasksApi.of;

class ReservationsApi {

    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final String ID = "id_funcionariosAtividadesGrupo", CLASS = "fk_id_funcionariosAtividadesGrupo", GUEST = "1000000";
    static final String[] CLASS_TABLES = {"groupClassReservations", "groupClassPreReservations", "groupClassWaitingList"};

    static void register(final StubServer s) {
        final Store db = s.data();
        for (String t : new String[]{"roomReservations", "roomWaitingList"}) for (JsonObject x : db.rows(t)) if (x.has("diaRelativo")) {
            LocalDateTime a = LocalDateTime.parse(day(x) + "T" + str(x, "hora"));
            x.addProperty("data_reserva", fmt(a));
            x.addProperty("dataFimReserva", fmt(a.plusMinutes(num(x, "duracao"))));
            x.addProperty("data_registo", fmt(a.minusDays(1)));
            x.remove("diaRelativo"); x.remove("hora"); x.remove("duracao");
        }
        for (JsonObject x : db.rows("gymEntries")) if (x.has("diaRelativo")) {
            x.addProperty("dataEntrada", day(x) + " " + str(x, "hora") + ":00");
            x.addProperty("dataSaida", str(x, "horaSaida") == null ? null : day(x) + " " + str(x, "horaSaida") + ":00");
            x.remove("diaRelativo"); x.remove("hora"); x.remove("horaSaida");
        }
        for (JsonObject x : db.rows("memberBlocks")) if (x.has("diaRelativo")) { x.addProperty("dataBloqueioPreReservasMobile", day(x)); x.remove("diaRelativo"); }
        for (String t : new String[]{"groupClassWeeks", "groupClassReservations", "groupClassPreReservations", "groupClassWaitingList"})
            for (JsonObject x : db.rows(t)) if (x.has("diaRelativo")) {
                LocalDate d = LocalDate.parse(day(x));
                for (JsonObject c : db.where("groupClasses", "fk_idGinasio", str(x, "fk_idGinasio")))
                    if (is(c, "fk_idAtividadeGrupo", str(x, "fk_idAtividadeGrupo")) && num(c, "dia_semana") == d.getDayOfWeek().getValue() - 1) {
                        x.addProperty(CLASS, num(c, ID));
                        LocalDateTime a = d.atTime(LocalTime.parse(str(c, "hora")));
                        if (t.equals("groupClassWeeks")) { x.addProperty("dataInicio", fmt(a)); x.addProperty("dataFim", fmt(a.plusMinutes(num(c, "duracao")))); }
                        else { x.addProperty("data_atividade", d.toString()); x.addProperty("data_registo", fmt(a.minusDays(2))); }
                    }
                x.remove("diaRelativo"); x.remove("fk_idAtividadeGrupo"); x.remove("fk_idGinasio");
            }
        final String A = "apiCalendarAndSchedule.php", G = "apiGroupClasses.php", W = "apiGroupClassesCalendar.php";

        // ---- reservation types and room blocks ----

        s.on(A, "getBlocksReservationTypes", r -> {
            JsonObject g = db.find("gyms", "idGinasio", r.str("fk_idGinasio"));
            if (g == null) return obj("successGetBlocksReservationTypes", 0, "title", "Reservas", "message", "Ginásio desconhecido.");
            JsonArray list = new JsonArray();
            for (JsonObject t : types(db, str(g, "idGinasio"))) list.add(pick(t, "idTiposReserva", "descricao", "percentagem", "esconderLotacaoCinza"));
            return obj("successGetBlocksReservationTypes", 1, "getBlocksReservationTypes", list,
                    "groupClassesMobileLabel", str(db.settings(), "groupClassesMobileLabel"), "showClassesMobileLabel", num(db.settings(), "showClassesMobileLabel"));
        });

        s.on(A, "getAllCalendarConfigurationsForClientApp", r -> {
            JsonObject t = db.find("reservationTypes", "idTiposReserva", r.str("idTiposReserva"));
            if (t == null) return obj("successGetAllCalendarConfigurationsForClientApp", 0, "title", "Reservas", "message", "Tipo de reserva desconhecido.");
            JsonArray gyms = new JsonArray();
            for (JsonObject g : CoreApi.gymsOf(db, r.employee)) if (t.getAsJsonArray("gyms").contains(g.get("idGinasio"))) gyms.add(pick(g, "idGinasio", "descricao"));
            JsonObject res = pick(t, "nDaysVisibleToClient", "nDaysVisibleToClientInPast", "myReservesLabel", "lowLabel", "mediumLabel", "highLabel", "calPercentage");
            res.addProperty("successGetAllCalendarConfigurationsForClientApp", 1);
            res.add("allGyms", gyms);
            return res;
        });

        s.on(A, "getLiveGymLotation", r -> {
            JsonObject g = db.find("gyms", "idGinasio", r.str("fk_idGinasio"));
            return g == null ? obj("successGetLiveGymLotation", 0) : obj("successGetLiveGymLotation", 1, "lotationMap", live(db, g));
        });

        s.on(A, "getRoomBlocks", r -> {
            JsonObject t = db.find("reservationTypes", "idTiposReserva", r.str("fk_idTiposReserva")), g = db.find("gyms", "idGinasio", r.str("fk_idGinasio"));
            if (t == null || g == null || !t.getAsJsonArray("gyms").contains(g.get("idGinasio")))
                return obj("successGetRoomBlocks", 0, "title", "Reservas", "message", "Este espaço não existe neste ginásio.");
            JsonArray blocks = new JsonArray();
            int size = num(t, "showTamanhoBloco");
            for (LocalDate d = LocalDate.parse(r.str("dataInicio")); !d.isAfter(LocalDate.parse(r.str("dataFim"))); d = d.plusDays(1))
                for (LocalDateTime a = d.atTime(num(t, "inicioReserva"), 0); a.isBefore(d.atTime(num(t, "fimReserva"), 0)); a = a.plusMinutes(size))
                    blocks.add(obj("start", fmt(a), "end", fmt(a.plusMinutes(size)), "totalReservations", roomRows(db, "roomReservations", t, str(g, "idGinasio"), a, a.plusMinutes(size)).size()));
            JsonObject configs = pick(t, "lotacaoTotalBloco", "inicioReserva", "fimReserva", "showTamanhoBloco", "limiteMinutosPreReservas", "limiteHorasPreReservas", "duracoes");
            return obj("successGetRoomBlocks", 1, "configs", configs, "lotationMap", live(db, g), "getRoomBlocks", blocks);
        });

        s.on(A, "getRoomBlockDetails", r -> {
            JsonObject t = db.find("reservationTypes", "idTiposReserva", r.str("fk_idTiposReserva"));
            JsonObject dates = r.array("roomDates").size() > 0 ? r.array("roomDates").get(0).getAsJsonObject() : null;
            if (t == null || dates == null) return obj("successGetRoomBlockDetails", 0, "title", "Reservas", "message", "Bloco desconhecido.");
            String gym = r.str("fk_idGinasio");
            LocalDateTime a = ldt(str(dates, "dataInicio")), b = ldt(str(dates, "dataFim"));
            JsonArray rows = new JsonArray(), starts = new JsonArray();
            List<String> booked = new ArrayList<>();
            for (JsonObject x : roomRows(db, "roomReservations", t, gym, a, b)) {
                JsonObject entry = entry(db, str(x, "fk_numSocio"), gym, str(x, "data_reserva").substring(0, 10));
                JsonObject row = roomRow(db, x, gym);
                row.addProperty("idPreReservasTipoHorario", num(x, "modoReserva") == 1 ? num(x, "id") : 0);
                row.addProperty("idReservasTipoHorario", num(x, "modoReserva") == 2 ? num(x, "id") : 0);
                row.addProperty("id_registoPresencas", entry == null ? 0 : num(entry, "id_registoPresencas"));
                row.addProperty("confirmadoPorProf", num(x, "confirmadoPorProf"));
                rows.add(row);
                booked.add(str(x, "fk_numSocio"));
            }
            for (JsonObject x : roomRows(db, "roomWaitingList", t, gym, a, b)) {
                JsonObject row = roomRow(db, x, gym);
                row.addProperty("idPreReservasTipoHorarioListaEspera", num(x, "idPreReservasTipoHorarioListaEspera"));
                rows.add(row);
            }
            for (JsonObject e : db.where("gymEntries", "fk_idGinasio", gym)) {
                LocalDateTime in = ldt(str(e, "dataEntrada"));
                if (in.isBefore(a) || !in.isBefore(b) || booked.contains(str(e, "fk_numSocio"))) continue;
                JsonObject x = obj("fk_numSocio", num(e, "fk_numSocio"), "data_registo", str(e, "dataEntrada"), "data_reserva", str(e, "dataEntrada"),
                        "dataFimReserva", str(e, "dataSaida") == null ? fmt(b) : str(e, "dataSaida"), "origem", "Entrada");
                JsonObject row = roomRow(db, x, gym);
                row.addProperty("id_registoPresencas", num(e, "id_registoPresencas"));
                rows.add(row);
            }
            for (LocalDateTime x = a; x.isBefore(b); x = x.plusMinutes(num(t, "intervaloInicios"))) starts.add(obj("start", fmt(x)));
            return obj("successGetRoomBlockDetails", 1, "getRoomBlockDetails", obj("modoPreReserva", num(t, "modoPreReserva"), "reservations", rows, "blockDetails", starts));
        });

        s.on(A, "addGenericReservation", r -> {
            String why = addRoomReservation(db, r.body, 1);
            return obj("successAddGenericReservation", why == null ? 1 : 0, "title", "Reserva", "message", why == null ? "Reserva registada." : why);
        });

        s.on(A, "addToGenericReservationWaitingList", r -> {
            JsonObject t = db.find("reservationTypes", "idTiposReserva", r.str("fk_idTiposReserva"));
            LocalDateTime a = ldt(r.str("data_reserva")), b = ldt(r.str("dataFimReserva"));
            String why = t == null || a == null || b == null ? "Pedido inválido." : db.find("clients", "numSocio", r.str("fk_numSocio")) == null ? "Sócio desconhecido." : null;
            if (why == null) for (String table : new String[]{"roomReservations", "roomWaitingList"})
                for (JsonObject x : roomRows(db, table, t, r.str("fk_idGinasio"), a, b))
                    if (is(x, "fk_numSocio", r.str("fk_numSocio"))) why = "O sócio já está inscrito neste horário.";
            if (why == null) db.insert("roomWaitingList", "idPreReservasTipoHorarioListaEspera", obj("fk_idTiposReserva", num(t, "idTiposReserva"),
                    "fk_idGinasio", r.integer("fk_idGinasio"), "fk_numSocio", r.integer("fk_numSocio"), "data_reserva", fmt(a), "dataFimReserva", fmt(b),
                    "data_registo", Store.now(), "origem", "Staff", "fk_numFuncionarioAtribuidor", r.str("fk_numFuncionarioAtribuidor")));
            return obj("successAddToGenericReservationWaitingList", why == null ? 1 : 0, "title", "Lista de espera", "message", why == null ? "Sócio adicionado à lista de espera." : why);
        });

        s.on("apiImportInfo.php", "addMultipleReservations", r -> {
            Integer n = r.integer("inputRepetitions");
            JsonObject in = r.object("inputValues");
            String why = n == null || n < 1 ? "Indique quantas reservas quer fazer." : "1".equals(r.str("inputType")) ? joinClass(db, in, "groupClassReservations", n)
                    : addRoomReservation(db, in, n);
            return obj("successAddMultipleReservations", why == null ? 1 : 0, "title", "Reservas", "message", why == null ? n + " reservas registadas." : why);
        });

        s.on(A, "deleteRoomReservation", r -> {
            JsonObject x = db.find("roomReservations", "id", str(r.object("reservationData"), "id"));
            if (x == null || !is(x, "modoReserva", r.str("modoReserva"))) return obj("successDeleteRoomReservation", 0, "title", "Reservas", "message", "A reserva já não existe.");
            db.delete("roomReservations", "id", str(x, "id"));
            return obj("successDeleteRoomReservation", 1);
        });

        s.on(A, "removeFromGenericReservationWaitingList", r ->
                db.delete("roomWaitingList", "idPreReservasTipoHorarioListaEspera", r.str("idPreReservasTipoHorarioListaEspera")) > 0
                        ? obj("successRemoveFromGenericReservationWaitingList", 1)
                        : obj("successRemoveFromGenericReservationWaitingList", 0, "title", "Lista de espera", "message", "O sócio já não está na lista de espera."));

        s.on(A, "updateConfirmationStatusOfReservation", r -> {
            JsonObject x = db.find("roomReservations", "id", r.str("idReservasTipoHorario"));
            if (x == null || num(x, "modoReserva") != 2) return obj("successUpdateConfirmationStatusOfReservation", 0, "message", "A reserva já não existe.");
            x.addProperty("confirmadoPorProf", r.integer("confirmadoPorProf"));
            return obj("successUpdateConfirmationStatusOfReservation", 1);
        });

        // ---- member blocks (rooms and classes) ----

        s.on(G, "blockClientMakePreReservationsToGroupClasses", r -> {
            Integer days = r.integer("periodInDays");
            if (db.find("clients", "numSocio", r.str("fk_numSocio")) == null || days == null)
                return obj("successBlockClientMakePreReservationsToGroupClasses", 0, "title", "Bloquear", "message", "Sócio desconhecido.");
            db.delete("memberBlocks", "fk_numSocio", r.str("fk_numSocio"));
            db.insert("memberBlocks", null, obj("fk_numSocio", r.integer("fk_numSocio"), "dataBloqueioPreReservasMobile", LocalDate.now().plusDays(days).toString()));
            return obj("successBlockClientMakePreReservationsToGroupClasses", 1);
        });

        s.on(G, "removeBlockClientMakePreReservationsToGroupClasses", r -> db.delete("memberBlocks", "fk_numSocio", r.str("fk_numSocio")) > 0
                ? obj("successRemoveBlockClientMakePreReservationsToGroupClasses", 1)
                : obj("successRemoveBlockClientMakePreReservationsToGroupClasses", 0, "title", "Desbloquear", "message", "O sócio não está bloqueado."));

        // ---- group classes of a day and their people ----

        s.on(G, "getAllGroupClassesMapByEmployee", r -> {
            JsonObject g = db.find("gyms", "descricao", r.str("gymName")), role = db.find("roles", "cod_cargo", r.str("role"));
            if (g == null || r.str("selectedDate") == null) return obj("successGetAllGroupClassesMapByEmployee", 0);
            JsonArray list = new JsonArray();
            for (JsonObject o : classesOn(db, str(g, "idGinasio"), LocalDate.parse(r.str("selectedDate")))) list.add(classRow(db, o));
            return obj("successGetAllGroupClassesMapByEmployee", 1, "canUpdateGroupClassesMap", role != null && is(role, "canUpdateGroupClassesMap", true),
                    "modoPreReserva", num(g, "modoPreReserva"), "getAllGroupClassesMapByEmployee", list,
                    "currDateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        });

        s.on(W, "getWeeklyGroupClassReservations", r -> {
            JsonObject c = db.find("groupClasses", ID, r.str("id_funcionariosAtividadesGrupo"));
            if (c == null || r.str("dataAula") == null) return obj("successGetWeeklyGroupClassReservations", 0);
            JsonObject g = db.find("gyms", "idGinasio", str(c, "fk_idGinasio"));
            JsonObject res = obj("successGetWeeklyGroupClassReservations", 1, "modoPreReserva", num(g, "modoPreReserva"),
                    "showOnlineReservationsButton", num(g, "showOnlineReservationsButton"));
            String[] keys = {"getGroupClassReservations", "getGroupClassPreReservations", "getGroupClassWaitingList"};
            for (int i = 0; i < 3; i++) {
                JsonArray list = new JsonArray();
                for (JsonObject x : ofClass(db, CLASS_TABLES[i], str(c, ID), r.str("dataAula"))) {
                    JsonObject row = person(db, x, str(c, "fk_idGinasio"), r.str("dataAula"));
                    row.addProperty("id", num(x, idOf(CLASS_TABLES[i])));
                    row.addProperty("numFuncionarioAtribuidor", str(x, "fk_numFuncionarioAtribuidor") == null ? "0" : str(x, "fk_numFuncionarioAtribuidor"));
                    row.addProperty("confirmadPorProf", num(x, "confirmadPorProf"));
                    if (i == 0) row.addProperty("modoReserva", str(x, "modoReserva"));
                    list.add(row);
                }
                res.add(keys[i], list);
            }
            return res;
        });

        s.on(G, "addReservationOfClientToActivityGroupClasses", r -> joined(joinClass(db, r.body, "groupClassReservations", 1),
                "successAddReservationOfClientToActivityGroupClasses", "messageAddReservationOfClientToActivityGroupClasses"));
        s.on(G, "addReservationOfClientToActivityGroupClassesGuestMember", r -> joined(joinClass(db, r.body, "groupClassReservations", 1),
                "successAddReservationOfClientToActivityGroupClasses", "messageAddReservationOfClientToActivityGroupClasses"));
        s.on(G, "addPreReservationOfClientToActivityGroupClasses", r -> joined(joinClass(db, r.body, "groupClassPreReservations", 1),
                "successAddPreReservationOfClientToActivityGroupClasses", "message"));
        s.on(G, "addClientToWaitingListOfGroupClass", r -> joined(joinClass(db, r.body, "groupClassWaitingList", 1),
                "successAddClientToWaitingListOfGroupClass", "message"));

        String[][] removals = {{"removeReservationOfClientToActivityGroupClasses", "groupClassReservations"},
                {"removePreReservationOfClientToActivityGroupClasses", "groupClassPreReservations"}, {"removeClientFromWaitingListOfGroupClass", "groupClassWaitingList"}};
        for (final String[] m : removals)
            s.on(G, m[0], r -> db.delete(m[1], idOf(m[1]), r.str(idOf(m[1]))) > 0 ? obj("success" + cap(m[0]), 1)
                    : obj("success" + cap(m[0]), 0, "message", "A inscrição já não existe."));

        s.on(G, "updateConfirmationStatusOfReserv", r -> {
            JsonObject x = db.find("groupClassReservations", "idReservasAtividadesGrupo", r.str("idReservasAtividadesGrupo"));
            if (x == null) return obj("successUpdateConfirmationStatusOfReserv", 0, "message", "A reserva já não existe.");
            x.addProperty("confirmadPorProf", r.integer("confirmadPorProf"));
            return obj("successUpdateConfirmationStatusOfReserv", 1);
        });

        // ---- editing the weekly classes ----

        s.on(W, "getGroupClassesWeeklyCalendar", r -> {
            String gym = r.str("fk_idGinasio");
            JsonObject c = db.find("groupClasses", ID, r.str("idFuncionariosAtividadesGrupo"));
            JsonArray one = new JsonArray(), activities = new JsonArray(), staff = new JsonArray(), studios = new JsonArray();
            if (c != null && r.str("dataInicio") != null) {
                JsonObject o = onDay(db, c, LocalDate.parse(r.str("dataInicio")).plusDays(num(c, "dia_semana")));
                JsonObject row = pick(o, "numFuncionario", "start", "end", "lotacaoPreReservas", "lotacaoTotal", "lotacaoTotalOnline", "lotacaoObjetivo",
                        "fk_idAtividadeGrupo", "idFuncionariosAtividadesGrupoSemana", "fk_idLocal", "secondaryEmployees", "liveStreams");
                List<String> perfis = new ArrayList<>();
                for (JsonElement p : c.getAsJsonArray("perfis")) perfis.add(p.getAsString());
                row.addProperty("perfis", String.join(",", perfis));
                one.add(row);
            }
            for (JsonObject a : db.rows("groupActivities")) activities.add(pick(a, "id_AtividadesGrupo", "nomeAtividade"));
            for (JsonObject e : db.rows("employees")) if (ClientsApi.ids(e.get("gyms")).contains(gym)) staff.add(pick(e, "numFuncionario", "nickname"));
            for (JsonObject l : db.where("studios", "fk_idGinasio", gym)) studios.add(pick(l, "idLocalAtividades", "descricao"));
            return obj("successGetGroupClassesWeeklyCalendar", 1, "getGroupClassesWeeklyCalendar", one, "getActivitiesList", activities,
                    "getWeekEmployeesList", staff, "estudios", studios, "getAggregators", ClientsApi.copy(db.rows("profileAggregators")),
                    "getStreamingPlatforms", ClientsApi.copy(db.rows("streamingPlatforms")), "getAllGymProfiles", ClientsApi.copy(db.rows("gymProfiles")));
        });

        s.on(W, "updateWeekGroupClass", r -> {
            JsonObject in = first(r), data = in.has("data") ? in.getAsJsonObject("data") : in, w;
            if ("1".equals(str(in, "type"))) {
                JsonObject c = db.find("groupClasses", ID, str(data, CLASS));
                if (c == null || ldt(str(data, "dataInicio")) == null) return obj("successUpdateWeekGroupClass", 0, "title", "Aulas de grupo", "message", "Aula desconhecida.");
                w = week(db, c, ldt(str(data, "dataInicio")).toLocalDate());
                if (w == null) w = db.insert("groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", obj(CLASS, num(c, ID), "liveStreams", new JsonArray()));
            } else {
                w = db.find("groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", str(data, "idFuncionariosAtividadesGrupoSemana"));
                if (w == null) return obj("successUpdateWeekGroupClass", 0, "title", "Aulas de grupo", "message", "Esta semana da aula já não existe.");
            }
            for (String k : new String[]{"dataInicio", "dataFim", "fk_idLocal", "fk_numFuncionario", "lotacaoObjetivo", "lotacaoPreReservas", "lotacaoTotal",
                    "lotacaoTotalOnline", "secondaryEmployees", "active"}) if (data.has(k)) w.add(k, data.get(k).deepCopy());
            return obj("successUpdateWeekGroupClass", 1);
        });

        s.on(W, "createWeeklyGroupClass", r -> {
            JsonObject def = r.object("default"), weekly = r.object("weekly");
            if (db.find("groupActivities", "id_AtividadesGrupo", str(def, "fk_idAtividadeGrupo")) == null || db.find("studios", "idLocalAtividades", str(def, "fk_idLocal")) == null)
                return obj("successCreateWeeklyGroupClass", 0, "title", "Aulas de grupo", "message", "Escolha a atividade e o estúdio.");
            JsonArray perfis = new JsonArray();
            for (JsonElement p : r.array("perfis")) perfis.add(p.getAsInt());
            JsonObject c = db.insert("groupClasses", ID, obj("fk_idAtividadeGrupo", num(def, "fk_idAtividadeGrupo"), "fk_idGinasio", num(def, "fk_idGinasio"),
                    "dia_semana", num(def, "dia_semana"), "hora", str(def, "hora"), "duracao", num(def, "duracao"), "fk_idLocal", num(def, "fk_idLocal"),
                    "numFuncionario", num(def, "numFuncionario"), "lotacaoTotal", num(def, "lotacaoTotal"), "lotacaoPreReservas", num(def, "lotacaoPreReservas"),
                    "lotacaoTotalOnline", num(def, "lotacaoTotalOnline"), "lotacaoObjetivo", num(def, "lotacaoObjetivo"), "ativo", num(def, "ativo"),
                    "dataAplicacao", str(def, "dataAplicacao"), "perfis", perfis, "secondaryEmployees", def.has("secondaryEmployees") ? def.get("secondaryEmployees").deepCopy() : new JsonArray()));
            JsonObject w = pick(weekly, "dataInicio", "dataFim", "fk_idLocal", "fk_numFuncionario", "lotacaoObjetivo", "lotacaoPreReservas", "lotacaoTotal",
                    "lotacaoTotalOnline", "secondaryEmployees", "active");
            w.addProperty(CLASS, num(c, ID));
            w.add("liveStreams", new JsonArray());
            db.insert("groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", w);
            return obj("successCreateWeeklyGroupClass", 1);
        });

        s.on(W, "manageGroupClassProfiles", r -> {
            JsonArray perfis = new JsonArray();
            for (JsonElement p : r.array("profilesToAdd")) perfis.add(p.getAsInt());
            int n = 0;
            for (JsonElement id : r.array("groupClasses")) {
                JsonObject c = db.find("groupClasses", ID, id.getAsString());
                if (c != null) { c.add("perfis", perfis.deepCopy()); n++; }
            }
            return n > 0 ? obj("successManageGroupClassProfiles", 1) : obj("successManageGroupClassProfiles", 0, "title", "Perfis", "message", "Aula desconhecida.");
        });

        s.on(W, "updateGroupClassLiveStreams", r -> {
            JsonObject in = first(r), w;
            if (in.has("fk_idFuncionariosAtividadesGrupoSemana")) w = db.find("groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", str(in, "fk_idFuncionariosAtividadesGrupoSemana"));
            else {
                JsonObject e = in.has("eventData") ? in.getAsJsonObject("eventData") : new JsonObject(), c = db.find("groupClasses", ID, str(e, CLASS));
                if (c == null || ldt(str(e, "dataInicio")) == null) w = null;
                else if ((w = week(db, c, ldt(str(e, "dataInicio")).toLocalDate())) == null) {
                    w = pick(e, "dataInicio", "dataFim", "fk_idLocal", "fk_numFuncionario", "lotacaoObjetivo", "lotacaoPreReservas", "lotacaoTotal", "lotacaoTotalOnline", "active");
                    w.addProperty(CLASS, num(c, ID));
                    db.insert("groupClassWeeks", "idFuncionariosAtividadesGrupoSemana", w);
                }
            }
            if (w == null) return obj("successUpdateGroupClassLiveStreams", 0, "title", "Diretos", "message", "Aula desconhecida.");
            int next = 0;
            for (JsonObject x : db.rows("groupClassWeeks")) if (x.has("liveStreams"))
                for (JsonElement l : x.getAsJsonArray("liveStreams")) next = Math.max(next, num(l.getAsJsonObject(), "idRelacaoFuncionariosAtividadesGrupoPlataformaStream"));
            JsonArray streams = new JsonArray();
            for (JsonElement e : in.has("liveStreams") ? in.getAsJsonArray("liveStreams") : new JsonArray()) {
                JsonObject l = e.getAsJsonObject(), p = db.find("streamingPlatforms", "idPlataformasStream", str(l, "fk_idPlataformasStream"));
                if (p == null) p = db.find("streamingPlatforms", "descricao", str(l, "nomePlataforma"));
                if (p == null) p = db.insert("streamingPlatforms", "idPlataformasStream", obj("descricao", str(l, "nomePlataforma")));
                streams.add(obj("idRelacaoFuncionariosAtividadesGrupoPlataformaStream", ++next, "fk_idPlataformasStream", num(p, "idPlataformasStream"), "link", str(l, "link")));
            }
            w.add("liveStreams", streams);
            return obj("successUpdateGroupClassLiveStreams", 1);
        });

        // ---- attendance history ----

        s.on(G, "getHistoricOfReservationsByGroupClass", r -> {
            if (db.find("groupClasses", ID, r.str("fk_idFuncionariosAtividadesGrupo")) == null) return obj("successGetHistoricOfReservationsByGroupClass", 0);
            TreeSet<String> dates = new TreeSet<>();
            for (String t : new String[]{"groupClassReservations", "groupClassPreReservations"})
                for (JsonObject x : db.where(t, CLASS, r.str("fk_idFuncionariosAtividadesGrupo")))
                    if (!LocalDate.parse(str(x, "data_atividade")).isAfter(LocalDate.now())) dates.add(str(x, "data_atividade"));
            JsonArray list = new JsonArray();
            for (String d : dates.descendingSet()) list.add(obj("data_atividade", LocalDate.parse(d).format(DMY)));
            return obj("successGetHistoricOfReservationsByGroupClass", 1, "getHistoricOfReservationsByGroupClass", list);
        });

        s.page("charts/groupClasses/historyAssiduityMobile.php", r -> {
            JsonObject c = db.find("groupClasses", ID, r.str("fk_idFuncionariosAtividadesGrupo"));
            LocalDate from = LocalDate.parse(r.str("data_inicio"), DMY), to = LocalDate.parse(r.str("data_fim"), DMY);
            StringBuilder rows = new StringBuilder();
            for (LocalDate d = from; c != null && !d.isAfter(to); d = d.plusDays(1)) {
                List<JsonObject> res = ofClass(db, "groupClassReservations", str(c, ID), d.toString());
                int present = 0;
                for (JsonObject x : res) present += num(x, "confirmadPorProf");
                if (!res.isEmpty()) rows.append("<tr><td>").append(d.format(DMY)).append("</td><td>").append(res.size()).append("</td><td>").append(present).append("</td></tr>");
            }
            String name = c == null ? "" : str(db.find("groupActivities", "id_AtividadesGrupo", str(c, "fk_idAtividadeGrupo")), "nomeAtividade");
            String style = "1".equals(r.str("blackBackground")) ? "background:#000;color:#fff;" : "";
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body style=\"font-family:sans-serif;" + style + "\"><h3>" + name
                    + "</h3><table><tr><th>Data</th><th>Reservas</th><th>Presenças</th></tr>" + rows + "</table></body></html>";
        });
    }

    // ---- rooms ----

    static List<JsonObject> types(Store db, String gym) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : db.rows("reservationTypes")) if (ClientsApi.ids(t.get("gyms")).contains(gym)) list.add(t);
        return list;
    }

    /** Rows of a room table (reservations or waiting list) of a gym and type that overlap [a, b). */
    static List<JsonObject> roomRows(Store db, String table, JsonObject type, String gym, LocalDateTime a, LocalDateTime b) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject x : db.where(table, "fk_idTiposReserva", str(type, "idTiposReserva")))
            if (is(x, "fk_idGinasio", gym) && ldt(str(x, "data_reserva")).isBefore(b) && ldt(str(x, "dataFimReserva")).isAfter(a)) list.add(x);
        return list;
    }

    static JsonObject roomRow(Store db, JsonObject x, String gym) {
        JsonObject row = person(db, x, gym, str(x, "data_reserva").substring(0, 10));
        for (String k : new String[]{"data_reserva", "dataFimReserva"}) row.addProperty(k, str(x, k));
        row.addProperty("idPreReservasTipoHorario", 0);
        row.addProperty("idReservasTipoHorario", 0);
        row.addProperty("id_registoPresencas", 0);
        row.addProperty("idPreReservasTipoHorarioListaEspera", "null");
        row.addProperty("confirmadoPorProf", 0);
        return row;
    }

    /** Books times places in a room block (a pre-reservation of the member becomes the reservation); null when done. */
    static String addRoomReservation(Store db, JsonObject in, int times) {
        JsonObject t = db.find("reservationTypes", "idTiposReserva", str(in, "fk_idTiposReserva"));
        LocalDateTime a = ldt(str(in, "data_reserva")), b = ldt(str(in, "dataFimReserva"));
        String n = str(in, "fk_numSocio"), gym = str(in, "fk_idGinasio");
        int modo = in.has("modoReserva") ? num(in, "modoReserva") : 2;
        if (t == null || a == null || b == null) return "Pedido de reserva inválido.";
        if (!GUEST.equals(n) && db.find("clients", "numSocio", n) == null) return "Sócio desconhecido.";
        List<JsonObject> taken = roomRows(db, "roomReservations", t, gym, a, b);
        JsonObject mine = null;
        for (JsonObject x : taken) if (!GUEST.equals(n) && is(x, "fk_numSocio", n)) mine = x;
        if (mine != null && !(modo == 2 && num(mine, "modoReserva") == 1)) return "O sócio já tem uma reserva neste horário.";
        if (mine == null && taken.size() + times > num(t, "lotacaoTotalBloco")) return "Não há lugares livres neste horário.";
        JsonObject row = obj("fk_idTiposReserva", num(t, "idTiposReserva"), "fk_idGinasio", num(in, "fk_idGinasio"), "fk_numSocio", num(in, "fk_numSocio"),
                "nomeSocioConvidado", str(in, "nomeSocioConvidado"), "data_reserva", fmt(a), "dataFimReserva", fmt(b), "data_registo", Store.now(),
                "modoReserva", modo, "fk_idOpcoesReserva", num(in, "fk_idOpcoesReserva"), "confirmadoPorProf", 0,
                "observacoes", str(in, "observacoes") == null ? "" : str(in, "observacoes"), "origem", "Staff", "fk_numFuncionarioAtribuidor", str(in, "fk_numFuncionarioAtribuidor"));
        if (mine != null) for (String k : new String[]{"data_reserva", "dataFimReserva", "modoReserva", "fk_idOpcoesReserva", "observacoes"}) mine.add(k, row.get(k));
        else for (int i = 0; i < times; i++) db.insert("roomReservations", "id", row.deepCopy());
        if (!GUEST.equals(n)) for (JsonObject x : roomRows(db, "roomWaitingList", t, gym, a, b))
            if (is(x, "fk_numSocio", n)) db.delete("roomWaitingList", "idPreReservasTipoHorarioListaEspera", str(x, "idPreReservasTipoHorarioListaEspera"));
        return null;
    }

    static JsonObject live(Store db, JsonObject g) {
        int n = 0;
        for (JsonObject e : db.where("gymEntries", "fk_idGinasio", str(g, "idGinasio")))
            if (str(e, "dataEntrada").startsWith(LocalDate.now().toString()) && str(e, "dataSaida") == null) n++;
        return obj("lotacaoTempoReal", n, "lotacaoMaximaTempoReal", num(g, "lotacaoMaximaTempoReal"), "asPercentage", num(g, "liveAsPercentage"),
                "hideTotal", num(g, "liveHideTotal"), "lastUpdateDate", Store.now());
    }

    // ---- people ----

    /** The member (or guest) fields every reservation row carries; x is the reservation, date its day. */
    static JsonObject person(Store db, JsonObject x, String gym, String date) {
        JsonObject c = db.find("clients", "numSocio", str(x, "fk_numSocio"));
        JsonObject st = c == null ? null : db.find("clientStatuses", "idStatusClientes", str(c, "idStatusClientes"));
        JsonObject type = c == null ? null : db.find("clientTypes", "idTipoSocio", str(c, "idTipoSocio"));
        JsonObject by = db.find("employees", "numFuncionario", str(x, "fk_numFuncionarioAtribuidor"));
        JsonObject block = db.find("memberBlocks", "fk_numSocio", str(x, "fk_numSocio")), entry = entry(db, str(x, "fk_numSocio"), gym, date);
        return obj("fk_numSocio", num(x, "fk_numSocio"), "nome", c == null ? of(x, "nomeSocioConvidado") : str(c, "nome"), "data_registo", str(x, "data_registo"),
                "dataBloqueioPreReservasMobile", block == null ? "null" : str(block, "dataBloqueioPreReservasMobile"),
                "descStatusCliente", st == null ? "Convidado" : str(st, "descricao"), "corStatusCliente", st == null ? "rgb(158,158,158)" : str(st, "cor"),
                "fk_idStatusClientes", c == null ? 0 : num(c, "idStatusClientes"), "tipoSocio", type == null ? "" : str(type, "descricao"),
                "hasApp", c == null ? "0" : of(c, "hasApp"), "email", c == null ? "" : of(c, "email"), "numeroTelemovel", c == null ? "" : of(c, "numeroTelemovel"),
                "hasEntry", entry == null ? 0 : 1, "entryDate", entry == null ? "null" : str(entry, "dataEntrada"), "origem", of(x, "origem"),
                "funcionarioAtribuidor", by == null ? "" : str(by, "nickname"), "observacoes", of(x, "observacoes"));
    }

    /** The member's first entry at the gym on that day, or null. */
    static JsonObject entry(Store db, String numSocio, String gym, String date) {
        JsonObject first = null;
        for (JsonObject e : db.where("gymEntries", "fk_numSocio", numSocio))
            if (is(e, "fk_idGinasio", gym) && str(e, "dataEntrada").startsWith(date) && (first == null || str(e, "dataEntrada").compareTo(str(first, "dataEntrada")) < 0)) first = e;
        return first;
    }

    // ---- group classes ----

    /** The class on that day: its weekly values with that date's changes, "active" 1 when it takes place. */
    static JsonObject onDay(Store db, JsonObject c, LocalDate d) {
        JsonObject w = week(db, c, d);
        JsonObject o = pick(c, ID, "fk_idAtividadeGrupo", "fk_idGinasio", "fk_idLocal", "numFuncionario", "lotacaoTotal", "lotacaoPreReservas",
                "lotacaoTotalOnline", "lotacaoObjetivo", "secondaryEmployees");
        LocalDateTime a = d.atTime(LocalTime.parse(str(c, "hora")));
        boolean weekly = num(c, "ativo") == 1 && num(c, "dia_semana") == d.getDayOfWeek().getValue() - 1 && !d.isBefore(LocalDate.parse(str(c, "dataAplicacao")));
        o.addProperty("start", fmt(a));
        o.addProperty("end", fmt(a.plusMinutes(num(c, "duracao"))));
        o.addProperty("idFuncionariosAtividadesGrupoSemana", w == null ? 0 : num(w, "idFuncionariosAtividadesGrupoSemana"));
        o.add("liveStreams", w != null && w.has("liveStreams") ? w.get("liveStreams").deepCopy() : new JsonArray());
        o.addProperty("active", w == null ? (weekly ? 1 : 0) : num(w, "active"));
        o.addProperty("dia", d.toString());
        if (w != null) {
            String[][] keys = {{"dataInicio", "start"}, {"dataFim", "end"}, {"fk_numFuncionario", "numFuncionario"}, {"fk_idLocal", "fk_idLocal"},
                    {"lotacaoTotal", "lotacaoTotal"}, {"lotacaoPreReservas", "lotacaoPreReservas"}, {"lotacaoTotalOnline", "lotacaoTotalOnline"},
                    {"lotacaoObjetivo", "lotacaoObjetivo"}, {"secondaryEmployees", "secondaryEmployees"}};
            for (String[] k : keys) if (w.has(k[0])) o.add(k[1], w.get(k[0]).deepCopy());
        }
        return o;
    }

    /** The record that changes this class on that date, or null. */
    static JsonObject week(Store db, JsonObject c, LocalDate d) {
        for (JsonObject w : db.where("groupClassWeeks", CLASS, str(c, ID))) if (str(w, "dataInicio") != null && str(w, "dataInicio").startsWith(d.toString())) return w;
        return null;
    }

    static List<JsonObject> classesOn(Store db, String gym, LocalDate d) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : db.where("groupClasses", "fk_idGinasio", gym)) {
            JsonObject o = onDay(db, c, d);
            if (num(o, "active") == 1) list.add(o);
        }
        list.sort((x, y) -> str(x, "start").compareTo(str(y, "start")));
        return list;
    }

    static JsonObject classRow(Store db, JsonObject o) {
        JsonObject a = db.find("groupActivities", "id_AtividadesGrupo", str(o, "fk_idAtividadeGrupo")), e = db.find("employees", "numFuncionario", str(o, "numFuncionario"));
        JsonObject local = db.find("studios", "idLocalAtividades", str(o, "fk_idLocal"));
        String id = str(o, ID), day = str(o, "dia");
        List<JsonObject> res = ofClass(db, "groupClassReservations", id, day), pre = ofClass(db, "groupClassPreReservations", id, day);
        int online = 0, picked = 0;
        for (JsonObject x : res) if (is(x, "modoReserva", 2)) online++;
        for (JsonObject p : pre) for (JsonObject x : res) if (is(x, "fk_numSocio", str(p, "fk_numSocio"))) { picked++; break; }
        LocalDateTime start = ldt(str(o, "start"));
        JsonObject row = obj("nomeAtividade", str(a, "nomeAtividade"), "id_AtividadesGrupo", num(a, "id_AtividadesGrupo"), "id_funcionariosAtividadesGrupo", id,
                "dia_semana", start.getDayOfWeek().getValue() - 1, "hora", start.toLocalTime().format(TasksApi.HMS),
                "localAtividade", local == null ? "-" : str(local, "descricao"), "professorResponsavel", (e == null ? "" : str(e, "nickname")) + " - " + str(o, "numFuncionario"),
                "numFuncionario", str(o, "numFuncionario"), "duracao", ChronoUnit.MINUTES.between(start, ldt(str(o, "end"))), "nome_imagem", str(a, "nome_imagem"),
                "gasto_calorico", str(a, "gasto_calorico"), "intensidadeAula", str(a, "intensidadeAula"), "code", str(a, "code"), "lotacaoTotal", num(o, "lotacaoTotal"),
                "totalPreReservasLevantadas", picked, "totalPreReservasEfetuadas", pre.size(), "totalReservas", res.size() - online, "dia", day,
                "lotacaoPreReservas", num(o, "lotacaoPreReservas"), "lotacaoTotalOnline", num(o, "lotacaoTotalOnline"), "totalPreReservas", pre.size(),
                "totalReservasOnline", online);
        for (JsonElement l : o.getAsJsonArray("liveStreams")) {
            JsonObject p = db.find("streamingPlatforms", "idPlataformasStream", str(l.getAsJsonObject(), "fk_idPlataformasStream"));
            if (p != null) row.addProperty("platform##" + str(p, "descricao"), str(l.getAsJsonObject(), "link"));
        }
        return row;
    }

    static List<JsonObject> ofClass(Store db, String table, String classId, String date) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject x : db.where(table, CLASS, classId)) if (is(x, "data_atividade", date)) list.add(x);
        return list;
    }

    static String idOf(String table) {
        return table.equals("groupClassReservations") ? "idReservasAtividadesGrupo" : table.equals("groupClassPreReservations") ? "idPreReservasAtividadesGrupo" : "idPreReservasListaEspera";
    }

    /** Puts a member (or times guests) in a class on its date: reservation, pre-reservation or waiting list; null when done. */
    static String joinClass(Store db, JsonObject in, String table, int times) {
        JsonObject c = db.find("groupClasses", ID, str(in, "idFuncionariosAtividadesGrupo"));
        String date = str(in, "data_atividade"), n = str(in, "fk_numSocio");
        JsonObject o = c == null || date == null ? null : onDay(db, c, LocalDate.parse(date));
        if (o == null || num(o, "active") != 1) return "Esta aula não se realiza nesse dia.";
        boolean guest = GUEST.equals(n);
        if (!guest && db.find("clients", "numSocio", n) == null) return "Sócio desconhecido.";
        List<JsonObject> rows = ofClass(db, table, str(c, ID), date);
        if (!guest) for (JsonObject x : rows) if (is(x, "fk_numSocio", n)) return "O sócio já está inscrito nesta aula.";
        int used = 0;
        for (JsonObject x : rows) if (!is(x, "modoReserva", 2)) used++;
        if (table.equals("groupClassReservations") && used + times > num(o, "lotacaoTotal")) return "A aula está lotada.";
        if (table.equals("groupClassPreReservations") && used + times > num(o, "lotacaoPreReservas")) return "Já não há pré-reservas disponíveis para esta aula.";
        for (int i = 0; i < times; i++) {
            JsonObject row = obj(CLASS, num(c, ID), "data_atividade", date, "fk_numSocio", num(in, "fk_numSocio"), "nomeSocioConvidado", str(in, "nomeSocioConvidado"),
                    "data_registo", Store.now(), "confirmadPorProf", 0, "origem", "Staff", "fk_numFuncionarioAtribuidor", str(in, "fk_numFuncionarioAtribuidor"),
                    "observacoes", of(in, "observacoes"));
            if (table.equals("groupClassReservations")) row.addProperty("modoReserva", "1");
            db.insert(table, idOf(table), row);
        }
        if (table.equals("groupClassReservations") && !guest)
            for (JsonObject x : ofClass(db, "groupClassWaitingList", str(c, ID), date))
                if (is(x, "fk_numSocio", n)) db.delete("groupClassWaitingList", "idPreReservasListaEspera", str(x, "idPreReservasListaEspera"));
        return null;
    }

    static JsonObject joined(String why, String successKey, String messageKey) {
        return why == null ? obj(successKey, 1) : obj(successKey, 0, messageKey, why);
    }

    // ---- small helpers ----

    static JsonObject first(StubServer.Request r) {
        return r.json != null && r.json.isJsonArray() && r.json.getAsJsonArray().size() > 0 ? r.json.getAsJsonArray().get(0).getAsJsonObject() : r.body;
    }

    static String cap(String s) { return Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    static String day(JsonObject row) { return LocalDate.now().plusDays(num(row, "diaRelativo")).toString(); }
}
