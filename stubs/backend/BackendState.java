// Stands in for the app's backend server: its data (users, tokens, organizations, trade objects,
// nomenclature, sessions, receipts, pictures...) and the answer to each call the app makes.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Everything the server knows, kept as JSON objects in the app's own field names (camelCase),
 * and the routing of one call to the code that reads or changes it. Callers hold the lock on this
 * object while a call runs. Errors are answered {"message": "..."} (the OAuth call answers
 * {"error_description": "..."}), which the app shows as "CODE text"; a missing or unknown bearer
 * key is answered 401.
 */
final class BackendState {

    /**
     * A session (shift) on a trade object lasts this long from its opening.
     */
    static final long SHIFT_LENGTH_MS = 12L * 60 * 60 * 1000;

    private static final String API = "/transport-api/";
    private static final String PLUGINS_API = "/plugins-api/";
    private static final String[] USER_FIELDS = {"id", "login", "firstName", "lastName", "patronymic", "inn", "pictureId"};
    private static final String[] NOMENCLATURE_FIELDS = {"id", "name", "barcode", "parentId", "grouped", "custom",
            "visible", "paymentSubject", "picture", "sellingPrice", "template", "vatValue"};

    /**
     * One request as received: method, path, decoded query, the headers the app sets, body.
     */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final String authorization;
        final String deviceToken;
        final String contentType;
        final byte[] body;

        Call(String method, String path, Map<String, String> query, String authorization,
             String deviceToken, String contentType, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.deviceToken = deviceToken;
            this.contentType = contentType;
            this.body = body;
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Status, content type and body of an answer; a null body sends none.
     */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply empty() {
            return new Reply(200, null, null);
        }

        static Reply message(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Thrown by a route to answer an error status with {"message": text}.
     */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * An uploaded image (profile photo or route sheet).
     */
    private static final class Picture {
        final String contentType;
        final byte[] data;

        Picture(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private static final Gson GSON = new Gson();

    private final SecureRandom random = new SecureRandom();

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, String> deviceTokens = new LinkedHashMap<>();
    private final Map<String, JsonObject> organizations = new LinkedHashMap<>();
    private final List<JsonObject> memberLinks = new ArrayList<>();
    private final Map<String, JsonObject> tradeObjects = new LinkedHashMap<>();
    private final List<JsonObject> nomenclature = new ArrayList<>();
    private final List<JsonObject> sbpProviders = new ArrayList<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final List<JsonObject> pluginParams = new ArrayList<>();
    private final Map<String, Picture> pictures = new LinkedHashMap<>();
    /**
     * Pending sign-ups and password restores by session id: kind, login, code, confirmed, user.
     */
    private final Map<String, JsonObject> smsSessions = new LinkedHashMap<>();
    private final List<JsonObject> receipts = new ArrayList<>();
    final List<JsonObject> sessions = new ArrayList<>();
    final List<JsonObject> resends = new ArrayList<>();
    final List<JsonObject> cardTerminals = new ArrayList<>();
    final List<JsonObject> locations = new ArrayList<>();
    final Map<String, String> smsCodes = new LinkedHashMap<>();
    private long lastReceiptId;

    private BackendState() {
    }

    /**
     * Reads the seed: {"users": [...], "organizations": [...], "memberLinks": [...],
     * "tradeObjects": [...], "nomenclature": [...]} and optionally "sbpProviders",
     * "notifications" and "pluginParams". Each list may be left out.
     */
    static BackendState load(Reader seed) {
        JsonObject root = JsonParser.parseReader(seed).getAsJsonObject();
        BackendState state = new BackendState();
        long now = System.currentTimeMillis();
        for (JsonObject user : list(root, "users")) {
            state.users.put(user.get("id").getAsString(), user);
        }
        for (JsonObject organization : list(root, "organizations")) {
            state.organizations.put(organization.get("id").getAsString(), organization);
        }
        state.memberLinks.addAll(list(root, "memberLinks"));
        for (JsonObject tradeObject : list(root, "tradeObjects")) {
            state.tradeObjects.put(tradeObject.get("id").getAsString(), tradeObject);
        }
        for (JsonObject row : list(root, "nomenclature")) {
            // The change time is the version the app's incremental load compares with.
            if (!row.has("changed")) {
                row.addProperty("changed", now);
            }
            state.nomenclature.add(row);
        }
        state.sbpProviders.addAll(list(root, "sbpProviders"));
        state.notifications.addAll(list(root, "notifications"));
        state.pluginParams.addAll(list(root, "pluginParams"));
        return state;
    }

    Reply answer(Call call) {
        try {
            if (call.path.startsWith(PLUGINS_API)) {
                String userId = authenticate(call);
                if (userId == null) {
                    return unauthorized();
                }
                return plugins(call, userId, call.path.substring(PLUGINS_API.length()));
            }
            if (!call.path.startsWith(API)) {
                throw new Failure(404, "Не найдено: " + call.path);
            }
            String path = call.path.substring(API.length());
            if (path.startsWith("protected/")) {
                String userId = authenticate(call);
                if (userId == null) {
                    return unauthorized();
                }
                return protectedCall(call, userId, path.substring("protected/".length()));
            }
            return publicCall(call, path);
        } catch (Failure failure) {
            return Reply.message(failure.status, failure.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Calls without a bearer key: password grant, sign-up, password restore, receipt link
    // ---------------------------------------------------------------------------------------------

    private Reply publicCall(Call call, String path) {
        switch (path) {
            case "oauth/token":
                requireMethod(call, "POST");
                return token(call);
            case "registration":
                requireMethod(call, "POST");
                return registration(bodyJson(call));
            case "registration/confirm":
                requireMethod(call, "POST");
                return confirmRegistration(bodyJson(call));
            case "password/reset":
                requireMethod(call, "POST");
                return passwordReset(bodyJson(call));
            case "password/reset/confirm":
                requireMethod(call, "POST");
                confirmPasswordReset(bodyJson(call));
                return Reply.json(new JsonObject());
            case "password/reset/finish":
                requireMethod(call, "POST");
                finishPasswordReset(bodyJson(call));
                return Reply.json(new JsonObject());
            default:
                if (path.startsWith("receipts/")) {
                    requireMethod(call, "GET");
                    return publicReceipt(path.substring("receipts/".length()));
                }
                throw new Failure(404, "Не найдено: " + call.path);
        }
    }

    /**
     * OAuth password grant from a multipart form. A wrong login or password is answered 400 (a
     * 401 would send the app to its sign-in list instead of showing the message).
     */
    private Reply token(Call call) {
        MultipartForm form = MultipartForm.parse(call.contentType, call.body);
        if (!"password".equals(form.text("grant_type"))) {
            return oauthError("unsupported_grant_type", "Неподдерживаемый способ входа");
        }
        JsonObject user = findUserByLogin(form.text("username"));
        String password = form.text("password");
        if (user == null || password == null || !user.has("password")
                || !password.equals(user.get("password").getAsString())) {
            return oauthError("invalid_grant", "Неверный логин или пароль");
        }
        String accessToken = UUID.randomUUID().toString();
        tokens.put(accessToken, user.get("id").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "bearer");
        return Reply.json(answer);
    }

    private static Reply oauthError(String error, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        return new Reply(400, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts a sign-up with the new user's details and "texts" a code to the phone.
     */
    private Reply registration(JsonObject user) {
        String login = string(user, "login");
        if (isBlank(login) || isBlank(string(user, "password"))) {
            throw new Failure(400, "Не указан телефон или пароль");
        }
        if (findUserByLogin(login) != null) {
            throw new Failure(400, "Пользователь с таким телефоном уже зарегистрирован");
        }
        JsonObject session = smsSession("registration", login);
        session.add("user", user.deepCopy());
        return sessionIdAnswer(session);
    }

    /**
     * Completes a sign-up: the quoted code must be the one sent. Answers with the new user.
     */
    private Reply confirmRegistration(JsonObject info) {
        JsonObject session = findSmsSession(string(info, "sessionId"), "registration");
        checkCode(session, string(info, "confirmationCode"));
        JsonObject details = session.getAsJsonObject("user");
        if (findUserByLogin(string(details, "login")) != null) {
            throw new Failure(400, "Пользователь с таким телефоном уже зарегистрирован");
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(nextUserId()));
        for (String field : new String[]{"login", "password", "firstName", "lastName", "patronymic", "inn"}) {
            if (details.has(field) && !details.get(field).isJsonNull()) {
                user.add(field, details.get(field));
            }
        }
        users.put(user.get("id").getAsString(), user);
        smsSessions.remove(string(info, "sessionId"));
        return Reply.json(profile(user));
    }

    /**
     * Starts a password restore for a known login and "texts" a code to it.
     */
    private Reply passwordReset(JsonObject body) {
        String login = string(body, "login");
        if (findUserByLogin(login) == null) {
            throw new Failure(400, "Пользователь с таким телефоном не найден");
        }
        return sessionIdAnswer(smsSession("reset", login));
    }

    private void confirmPasswordReset(JsonObject body) {
        JsonObject session = findSmsSession(string(body, "sessionId"), "reset");
        checkLogin(session, string(body, "login"));
        checkCode(session, string(body, "confirmationCode"));
        session.addProperty("confirmed", true);
    }

    /**
     * Sets the new password once the code of the same restore session was confirmed.
     */
    private void finishPasswordReset(JsonObject body) {
        String sessionId = string(body, "sessionId");
        JsonObject session = findSmsSession(sessionId, "reset");
        checkLogin(session, string(body, "login"));
        checkCode(session, string(body, "confirmationCode"));
        if (!session.has("confirmed")) {
            throw new Failure(400, "Код подтверждения не был проверен");
        }
        String password = string(body, "password");
        if (isBlank(password)) {
            throw new Failure(400, "Не указан новый пароль");
        }
        findUserByLogin(string(session, "login")).addProperty("password", password);
        smsSessions.remove(sessionId);
    }

    private JsonObject smsSession(String kind, String login) {
        String code = String.format("%04d", random.nextInt(10000));
        JsonObject session = new JsonObject();
        session.addProperty("sessionId", UUID.randomUUID().toString());
        session.addProperty("kind", kind);
        session.addProperty("login", login);
        session.addProperty("code", code);
        smsSessions.put(session.get("sessionId").getAsString(), session);
        smsCodes.put(login, code);
        return session;
    }

    private static Reply sessionIdAnswer(JsonObject session) {
        JsonObject answer = new JsonObject();
        answer.addProperty("sessionId", session.get("sessionId").getAsString());
        return Reply.json(answer);
    }

    private JsonObject findSmsSession(String sessionId, String kind) {
        JsonObject session = sessionId != null ? smsSessions.get(sessionId) : null;
        if (session == null || !kind.equals(string(session, "kind"))) {
            throw new Failure(400, "Сессия подтверждения не найдена");
        }
        return session;
    }

    private static void checkLogin(JsonObject session, String login) {
        if (!Objects.equals(string(session, "login"), login)) {
            throw new Failure(400, "Телефон не совпадает с указанным ранее");
        }
    }

    private static void checkCode(JsonObject session, String code) {
        if (!Objects.equals(string(session, "code"), code)) {
            throw new Failure(400, "Неверный код подтверждения");
        }
    }

    /**
     * The receipt page behind the link printed on receipts: the stored receipt with its items.
     */
    private Reply publicReceipt(String externalId) {
        for (JsonObject record : receipts) {
            JsonObject body = record.getAsJsonObject("request");
            if (externalId.equals(string(body.getAsJsonObject("receipt"), "externalId"))) {
                return Reply.json(body);
            }
        }
        throw new Failure(404, "Чек не найден");
    }

    // ---------------------------------------------------------------------------------------------
    // protected/*: bearer key required
    // ---------------------------------------------------------------------------------------------

    private Reply protectedCall(Call call, String userId, String path) {
        switch (path) {
            case "users/current":
                requireMethod(call, "GET");
                return Reply.json(profile(users.get(userId)));
            case "devices":
                requireMethod(call, "POST");
                return registerDevice(userId);
            case "organizations":
                requireMethod(call, "GET");
                return organizationsOf(userId);
            case "properties":
                requireMethod(call, "GET");
                return properties(call, userId);
            case "trade_objects":
                requireMethod(call, "GET");
                return tradeObjectsOf(call, userId);
            case "sbp_providers":
                requireMethod(call, "GET");
                return Reply.json(toArray(sbpProviders));
            case "notifications":
                requireMethod(call, "GET");
                return notificationsOf(userId);
            case "nomenclature/count":
                requireMethod(call, "GET");
                return countNomenclature(call, userId);
            case "nomenclature":
                requireMethod(call, "GET");
                return nomenclatureRange(call, userId);
            case "sessions":
                requireMethod(call, "POST");
                return openSession(call, userId);
            case "location":
                requireMethod(call, "POST");
                return location(call, userId);
            case "receipts":
                requireMethod(call, "POST");
                return addReceipt(call, userId);
            case "receipts/resend":
                requireMethod(call, "POST");
                return resendReceipt(call, userId);
            case "card_terminals":
                requireMethod(call, "POST");
                return saveCardTerminal(call, userId);
            case "pictures":
                requireMethod(call, "POST");
                return uploadPicture(call, userId);
            default:
                if (path.startsWith("organizations/") && path.endsWith("/member")) {
                    requireMethod(call, "GET");
                    String organizationId = path.substring("organizations/".length(), path.length() - "/member".length());
                    return Reply.json(memberLink(userId, organizationId).deepCopy());
                }
                if (path.startsWith("pictures/")) {
                    requireMethod(call, "GET");
                    return downloadPicture(path.substring("pictures/".length()));
                }
                throw new Failure(404, "Не найдено: " + call.path);
        }
    }

    private Reply registerDevice(String userId) {
        String deviceToken = UUID.randomUUID().toString();
        deviceTokens.put(deviceToken, userId);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", deviceToken);
        return Reply.json(answer);
    }

    /**
     * The organizations the user has a member link to, without their properties (those come
     * from the properties call).
     */
    private Reply organizationsOf(String userId) {
        JsonArray answer = new JsonArray();
        for (JsonObject organization : organizations.values()) {
            if (findMemberLink(userId, organization.get("id").getAsString()) != null) {
                JsonObject item = organization.deepCopy();
                item.remove("properties");
                answer.add(item);
            }
        }
        return Reply.json(answer);
    }

    /**
     * The flat name-to-value properties of an organization or a trade object.
     */
    private Reply properties(Call call, String userId) {
        String entityId = requireParam(call, "entity_id");
        String entityType = requireParam(call, "entity_type");
        JsonObject entity;
        if (entityType.equals("ORGANIZATION")) {
            memberLink(userId, entityId);
            entity = organizations.get(entityId);
        } else if (entityType.equals("TRADE_OBJECT")) {
            entity = tradeObjects.get(entityId);
            if (entity != null) {
                memberLink(userId, string(entity, "organizationId"));
            }
        } else {
            throw new Failure(400, "Неизвестный тип сущности: " + entityType);
        }
        if (entity == null) {
            throw new Failure(404, "Объект не найден");
        }
        JsonObject properties = entity.getAsJsonObject("properties");
        return Reply.json(properties != null ? properties.deepCopy() : new JsonObject());
    }

    /**
     * The organization's trade objects; occupied and endTime tell whether a shift runs there.
     */
    private Reply tradeObjectsOf(Call call, String userId) {
        String organizationId = requireParam(call, "organization_id");
        memberLink(userId, organizationId);
        JsonArray answer = new JsonArray();
        for (JsonObject tradeObject : tradeObjects.values()) {
            if (organizationId.equals(string(tradeObject, "organizationId"))) {
                JsonObject item = new JsonObject();
                for (String field : new String[]{"id", "name", "organizationId", "address"}) {
                    if (tradeObject.has(field)) {
                        item.add(field, tradeObject.get(field));
                    }
                }
                JsonObject running = runningSession(tradeObject.get("id").getAsString());
                item.addProperty("occupied", running != null);
                item.add("endTime", running != null ? running.get("endTime") : JsonNull.INSTANCE);
                answer.add(item);
            }
        }
        return Reply.json(answer);
    }

    private Reply notificationsOf(String userId) {
        JsonArray answer = new JsonArray();
        for (JsonObject notification : notifications) {
            // A notification without userId is published to everyone.
            String addressee = string(notification, "userId");
            if (addressee == null || addressee.equals(userId)) {
                JsonObject item = new JsonObject();
                item.add("id", notification.get("id"));
                item.add("header", notification.get("header"));
                item.add("body", notification.get("body"));
                answer.add(item);
            }
        }
        return Reply.json(answer);
    }

    /**
     * How many nomenclature rows of the organization changed after the given version, and the
     * range of their change times.
     */
    private Reply countNomenclature(Call call, String userId) {
        String organizationId = requireParam(call, "organization_id");
        memberLink(userId, organizationId);
        long version = longParam(call, "version", 0L);
        int count = 0;
        Long begin = null;
        Long end = null;
        for (JsonObject row : nomenclature) {
            long changed = row.get("changed").getAsLong();
            if (organizationId.equals(string(row, "organizationId")) && changed > version) {
                count++;
                begin = begin == null ? changed : Math.min(begin, changed);
                end = end == null ? changed : Math.max(end, changed);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("refSize", count);
        answer.addProperty("beginDateRange", begin);
        answer.addProperty("endDateRange", end);
        return Reply.json(answer);
    }

    /**
     * The organization's nomenclature rows changed within [date_from, date_to], each with its
     * trade object prices.
     */
    private Reply nomenclatureRange(Call call, String userId) {
        String organizationId = requireParam(call, "organization_id");
        memberLink(userId, organizationId);
        long from = longParam(call, "date_from", Long.MIN_VALUE);
        long to = longParam(call, "date_to", Long.MAX_VALUE);
        JsonArray answer = new JsonArray();
        for (JsonObject row : nomenclature) {
            long changed = row.get("changed").getAsLong();
            if (!organizationId.equals(string(row, "organizationId")) || changed < from || changed > to) {
                continue;
            }
            JsonObject item = new JsonObject();
            for (String field : NOMENCLATURE_FIELDS) {
                if (row.has(field)) {
                    item.add(field, row.get(field));
                }
            }
            JsonArray relations = new JsonArray();
            if (row.has("tradeObjectRelations")) {
                for (JsonElement element : row.getAsJsonArray("tradeObjectRelations")) {
                    JsonObject relation = element.getAsJsonObject().deepCopy();
                    relation.addProperty("nomenclatureId", row.get("id").getAsLong());
                    relation.addProperty("organizationId", organizationId);
                    relations.add(relation);
                }
            }
            item.add("tradeObjectRelations", relations);
            answer.add(item);
        }
        return Reply.json(answer);
    }

    /**
     * Opens a shift on a trade object and answers its end time in epoch ms. A shift still
     * running there for the same user goes on with its end time; one of another user refuses.
     * A multipart "file" (route sheet photo) is kept as a picture.
     */
    private Reply openSession(Call call, String userId) {
        String deviceToken = requireDevice(call, userId);
        String organizationId = requireParam(call, "organization_id");
        String tradeObjectId = requireParam(call, "trade_object_id");
        memberLink(userId, organizationId);
        JsonObject tradeObject = tradeObjects.get(tradeObjectId);
        if (tradeObject == null || !organizationId.equals(string(tradeObject, "organizationId"))) {
            throw new Failure(404, "Объект не найден");
        }
        JsonObject running = runningSession(tradeObjectId);
        if (running != null && !userId.equals(string(running, "userId"))) {
            throw new Failure(409, "Объект занят другим пользователем");
        }
        long now = System.currentTimeMillis();
        long endTime = running != null ? running.get("endTime").getAsLong() : now + SHIFT_LENGTH_MS;

        JsonObject session = new JsonObject();
        session.addProperty("id", String.valueOf(sessions.size() + 1));
        session.addProperty("userId", userId);
        session.addProperty("organizationId", organizationId);
        session.addProperty("tradeObjectId", tradeObjectId);
        session.addProperty("nomenclatureId", call.query.get("nomenclature_id"));
        session.addProperty("time", longParam(call, "time", now));
        session.addProperty("startTime", running != null ? running.get("startTime").getAsLong() : now);
        session.addProperty("endTime", endTime);
        session.addProperty("deviceToken", deviceToken);
        MultipartForm.Part file = MultipartForm.parse(call.contentType, call.body).get("file");
        if (file != null) {
            session.addProperty("pictureId", storePicture(file));
        }
        sessions.add(session);
        return Reply.text(String.valueOf(endTime));
    }

    private Reply location(Call call, String userId) {
        requireDevice(call, userId);
        String organizationId = requireParam(call, "organization_id");
        memberLink(userId, organizationId);
        JsonObject location = new JsonObject();
        location.addProperty("userId", userId);
        location.addProperty("organizationId", organizationId);
        try {
            location.addProperty("latitude", Double.parseDouble(requireParam(call, "latitude")));
            location.addProperty("longitude", Double.parseDouble(requireParam(call, "longitude")));
        } catch (NumberFormatException e) {
            throw new Failure(400, "Неверные координаты");
        }
        location.addProperty("time", System.currentTimeMillis());
        locations.add(location);
        return Reply.empty();
    }

    /**
     * Stores {receipt, historyList, receiptItemList} and answers the receipt's server id as a
     * bare number. The same receipt sent again keeps its first id.
     */
    private Reply addReceipt(Call call, String userId) {
        String deviceToken = requireDevice(call, userId);
        JsonObject body = bodyJson(call);
        JsonElement receiptElement = body.get("receipt");
        if (receiptElement == null || !receiptElement.isJsonObject()) {
            throw new Failure(400, "В запросе нет чека");
        }
        JsonObject receipt = receiptElement.getAsJsonObject();
        String organizationId = null;
        String tradeObjectId = string(receipt, "tradeObjectId");
        if (tradeObjectId != null) {
            JsonObject tradeObject = tradeObjects.get(tradeObjectId);
            if (tradeObject == null) {
                throw new Failure(404, "Объект не найден");
            }
            organizationId = string(tradeObject, "organizationId");
            memberLink(userId, organizationId);
        }
        String localId = string(receipt, "id");
        for (JsonObject record : receipts) {
            if (localId != null && userId.equals(string(record, "userId"))
                    && localId.equals(string(record.getAsJsonObject("request").getAsJsonObject("receipt"), "id"))) {
                return Reply.text(String.valueOf(record.get("serverId").getAsLong()));
            }
        }
        long serverId = ++lastReceiptId;
        JsonObject record = new JsonObject();
        record.addProperty("serverId", serverId);
        record.addProperty("userId", userId);
        record.addProperty("organizationId", organizationId);
        record.addProperty("deviceToken", deviceToken);
        record.addProperty("received", System.currentTimeMillis());
        record.add("request", body);
        receipts.add(record);
        return Reply.text(String.valueOf(serverId));
    }

    /**
     * Sends a stored receipt again to a phone or an email; the request is kept as sent.
     */
    private Reply resendReceipt(Call call, String userId) {
        requireDevice(call, userId);
        JsonObject body = bodyJson(call);
        JsonObject record = null;
        for (JsonObject candidate : receipts) {
            if (candidate.get("serverId").getAsString().equals(string(body, "receiptId"))) {
                record = candidate;
            }
        }
        String organizationId = string(body, "organizationId");
        if (record == null || (organizationId != null && string(record, "organizationId") != null
                && !organizationId.equals(string(record, "organizationId")))) {
            throw new Failure(404, "Чек не найден");
        }
        if (isBlank(string(body, "phone")) && isBlank(string(body, "email"))) {
            throw new Failure(400, "Не указан телефон или email");
        }
        JsonObject resend = body.deepCopy();
        resend.addProperty("userId", userId);
        resend.addProperty("time", System.currentTimeMillis());
        resends.add(resend);
        return Reply.empty();
    }

    /**
     * Saves the card terminal of an organization's trade object; one per payment system type.
     */
    private Reply saveCardTerminal(Call call, String userId) {
        String deviceToken = requireDevice(call, userId);
        JsonObject terminal = bodyJson(call);
        memberLink(userId, string(terminal, "organizationId"));
        cardTerminals.removeIf(saved -> Objects.equals(string(saved, "organizationId"), string(terminal, "organizationId"))
                && Objects.equals(string(saved, "tradeObjectId"), string(terminal, "tradeObjectId"))
                && Objects.equals(string(saved, "cardPaySystemType"), string(terminal, "cardPaySystemType")));
        JsonObject saved = terminal.deepCopy();
        saved.addProperty("userId", userId);
        saved.addProperty("deviceToken", deviceToken);
        cardTerminals.add(saved);
        return Reply.empty();
    }

    /**
     * Keeps the "file" part and answers its picture id. Without an organization the picture is
     * the user's own photo and becomes the profile's pictureId.
     */
    private Reply uploadPicture(Call call, String userId) {
        requireDevice(call, userId);
        String organizationId = call.query.get("organization");
        if (organizationId != null) {
            memberLink(userId, organizationId);
        }
        MultipartForm.Part file = MultipartForm.parse(call.contentType, call.body).get("file");
        if (file == null) {
            throw new Failure(400, "В запросе нет файла");
        }
        String pictureId = storePicture(file);
        if (organizationId == null) {
            users.get(userId).addProperty("pictureId", pictureId);
        }
        return Reply.text(pictureId);
    }

    private Reply downloadPicture(String pictureId) {
        Picture picture = pictures.get(pictureId);
        if (picture == null) {
            throw new Failure(404, "Изображение не найдено");
        }
        return new Reply(200, picture.contentType, picture.data);
    }

    private String storePicture(MultipartForm.Part file) {
        String pictureId = UUID.randomUUID().toString().replace("-", "");
        pictures.put(pictureId, new Picture(file.contentType != null ? file.contentType : "application/octet-stream", file.data));
        return pictureId;
    }

    // ---------------------------------------------------------------------------------------------
    // plugins-api/*: bearer key required
    // ---------------------------------------------------------------------------------------------

    /**
     * params: the {key, value} list an organization set for a plugin; empty when none is set.
     */
    private Reply plugins(Call call, String userId, String path) {
        if (!path.equals("params")) {
            throw new Failure(404, "Не найдено: " + call.path);
        }
        requireMethod(call, "GET");
        String organizationId = requireParam(call, "organization_id");
        String pluginId = requireParam(call, "plugin_id");
        memberLink(userId, organizationId);
        for (JsonObject entry : pluginParams) {
            if (organizationId.equals(string(entry, "organizationId")) && pluginId.equals(string(entry, "pluginId"))) {
                return Reply.json(entry.getAsJsonArray("params").deepCopy());
            }
        }
        return Reply.json(new JsonArray());
    }

    // ---------------------------------------------------------------------------------------------
    // Shared checks and lookups
    // ---------------------------------------------------------------------------------------------

    /**
     * The user the "Bearer" key belongs to, or null.
     */
    private String authenticate(Call call) {
        if (call.authorization == null || !call.authorization.startsWith("Bearer ")) {
            return null;
        }
        return tokens.get(call.authorization.substring("Bearer ".length()).trim());
    }

    private static Reply unauthorized() {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", "invalid_token");
        answer.addProperty("error_description", "Требуется авторизация");
        return new Reply(401, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Device-Token header must name a device registered by the same user.
     */
    private String requireDevice(Call call, String userId) {
        if (call.deviceToken == null || !userId.equals(deviceTokens.get(call.deviceToken))) {
            throw new Failure(400, "Устройство не зарегистрировано");
        }
        return call.deviceToken;
    }

    /**
     * The user's member link to the organization; refuses with 403 when there is none.
     */
    private JsonObject memberLink(String userId, String organizationId) {
        JsonObject link = findMemberLink(userId, organizationId);
        if (link == null) {
            throw new Failure(403, "Нет доступа к организации");
        }
        return link;
    }

    private JsonObject findMemberLink(String userId, String organizationId) {
        for (JsonObject link : memberLinks) {
            if (userId.equals(string(link, "userId")) && Objects.equals(organizationId, string(link, "organizationId"))) {
                return link;
            }
        }
        return null;
    }

    /**
     * The latest shift on the trade object that has not ended yet, or null.
     */
    private JsonObject runningSession(String tradeObjectId) {
        long now = System.currentTimeMillis();
        JsonObject running = null;
        for (JsonObject session : sessions) {
            if (tradeObjectId.equals(string(session, "tradeObjectId")) && session.get("endTime").getAsLong() > now) {
                running = session;
            }
        }
        return running;
    }

    private JsonObject findUserByLogin(String login) {
        for (JsonObject user : users.values()) {
            if (login != null && login.equals(string(user, "login"))) {
                return user;
            }
        }
        return null;
    }

    private long nextUserId() {
        long max = 0;
        for (String id : users.keySet()) {
            max = Math.max(max, Long.parseLong(id));
        }
        return max + 1;
    }

    /**
     * The user as the profile call answers it: no password.
     */
    private static JsonObject profile(JsonObject user) {
        JsonObject answer = new JsonObject();
        for (String field : USER_FIELDS) {
            if (user.has(field)) {
                answer.add(field, field.equals("id") ? new JsonPrimitive(user.get("id").getAsString()) : user.get(field));
            }
        }
        return answer;
    }

    private static void requireMethod(Call call, String method) {
        if (!method.equals(call.method)) {
            throw new Failure(405, "Метод " + call.method + " не поддерживается");
        }
    }

    private static String requireParam(Call call, String name) {
        String value = call.query.get(name);
        if (value == null || value.isEmpty() || value.equals("null")) {
            throw new Failure(400, "Не указан параметр " + name);
        }
        return value;
    }

    private static long longParam(Call call, String name, long fallback) {
        String value = call.query.get(name);
        if (value == null || value.isEmpty() || value.equals("null")) {
            return fallback;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new Failure(400, "Неверное значение параметра " + name);
        }
    }

    private static JsonObject bodyJson(Call call) {
        try {
            JsonElement body = JsonParser.parseString(call.bodyText());
            if (body.isJsonObject()) {
                return body.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Failure(400, "Неверный формат запроса");
    }

    private static String string(JsonObject object, String field) {
        JsonElement value = object != null ? object.get(field) : null;
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static List<JsonObject> list(JsonObject root, String name) {
        List<JsonObject> result = new ArrayList<>();
        if (root.has(name)) {
            for (JsonElement element : root.getAsJsonArray(name)) {
                result.add(element.getAsJsonObject());
            }
        }
        return result;
    }

    private static JsonArray toArray(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) {
            array.add(object.deepCopy());
        }
        return array;
    }

    static List<JsonObject> copies(List<JsonObject> objects) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject object : objects) {
            result.add(object.deepCopy());
        }
        return result;
    }

    /**
     * Each stored receipt request as the app sent it, plus its "serverId".
     */
    List<JsonObject> receiptBodies() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject record : receipts) {
            JsonObject body = record.getAsJsonObject("request").deepCopy();
            body.add("serverId", record.get("serverId"));
            result.add(body);
        }
        return result;
    }
}
