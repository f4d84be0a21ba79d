package com.dorritro.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's GraphQL server: answers the app's three operations (currentUser,
 * unlockAccessPoint, renewSession) as Apollo 1.x posts them, on 127.0.0.1.
 *
 * <p>Seeded from a JsonObject: "users" (userId, augustUserId, accessToken, expiresAt, refreshToken,
 * augustAccessToken, roles, accessKeys, favorites [{accessPointId, position}]), "properties"
 * (propertyId, name, featureFlags) and "accessPoints" (the AccessPoint fields, propertyId, imageId,
 * cloudId, timetable). A request is checked against the Authorization header (an access token of a
 * user, before its expiresAt), else it gets an UNAUTHENTICATED error. The answer is resolved from
 * that state and then cut to the request's own selection set (aliases and fragments included).
 * Unlocks are recorded in {@link #unlocks}, each operation in {@link #operations}.
 */
public final class GraphQLServer implements AutoCloseable {
  /** The type of each object field of the schema, for __typename. */
  private static final Map<String, String> TYPES = Map.ofEntries(
      Map.entry("currentUser", "User"), Map.entry("chirpUser", "User"),
      Map.entry("userRoles", "UserRole"), Map.entry("assignedAccessKeys", "AccessKey"),
      Map.entry("property", "Property"), Map.entry("timetable", "TimetableRule"),
      Map.entry("accessPointEventsByAccessKeyId", "AccessPointEvent"),
      Map.entry("favoritesByUserId", "AccessPointSettings"), Map.entry("accessPoint", "AccessPoint"),
      Map.entry("image", "Image"), Map.entry("unlockAccessPoint", "AccessPoint"),
      Map.entry("renewSession", "Session"));

  private final HttpServer server;
  private final JsonObject state;
  /** Access token to [userId, expiresAt]. */
  private final Map<String, String[]> sessions = new HashMap<>();
  public final List<JsonObject> unlocks = new CopyOnWriteArrayList<>();
  /** "operationName token" for each request, in order. */
  public final List<String> operations = new CopyOnWriteArrayList<>();

  public GraphQLServer(JsonObject seed) throws IOException {
    state = seed.deepCopy();
    for (JsonElement u : state.getAsJsonArray("users")) {
      JsonObject user = u.getAsJsonObject();
      sessions.put(str(user, "accessToken"), new String[] {str(user, "userId"), str(user, "expiresAt")});
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/graphql";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    JsonObject body = JsonParser.parseString(
        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    String token = exchange.getRequestHeaders().getFirst("Authorization");
    JsonObject variables = body.has("variables") && body.get("variables").isJsonObject()
        ? body.getAsJsonObject("variables") : new JsonObject();
    JsonObject answer;
    synchronized (this) {
      operations.add(str(body, "operationName") + " " + token);
      answer = execute(new Document(str(body, "query")), variables, token);
    }
    byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JsonObject execute(Document document, JsonObject variables, String token) {
    JsonObject data = new JsonObject();
    try {
      for (Object root : document.operation) {
        Field field = (Field) root;
        JsonObject args = document.arguments(field, variables);
        JsonElement value;
        switch (field.name) {
          case "renewSession": value = renewSession(str(args, "chirpRefreshToken")); break;
          case "currentUser": value = currentUser(user(token)); break;
          case "unlockAccessPoint": value = unlock(user(token), args.getAsJsonObject("input")); break;
          default: throw new GraphQLError("Cannot query field \"" + field.name + "\"", "GRAPHQL_VALIDATION_FAILED");
        }
        data.add(field.key(), document.project(value, field));
      }
    } catch (GraphQLError e) {
      JsonObject error = new JsonObject();
      error.addProperty("message", e.getMessage());
      JsonObject extensions = new JsonObject();
      extensions.addProperty("code", e.code);
      error.add("extensions", extensions);
      JsonObject answer = new JsonObject();
      answer.add("data", JsonNull.INSTANCE);
      JsonArray errors = new JsonArray();
      errors.add(error);
      answer.add("errors", errors);
      return answer;
    }
    JsonObject answer = new JsonObject();
    answer.add("data", data);
    return answer;
  }

  private JsonObject user(String token) {
    String[] session = token == null ? null : sessions.get(token);
    if (session == null || (session[1] != null && Instant.parse(session[1]).isBefore(Instant.now()))) {
      throw new GraphQLError("You must be logged in", "UNAUTHENTICATED");
    }
    return find("users", "userId", session[0]);
  }

  private JsonObject currentUser(JsonObject user) {
    JsonObject view = user.deepCopy();
    JsonArray roles = new JsonArray();
    for (JsonElement r : user.getAsJsonArray("roles")) {
      JsonObject role = r.getAsJsonObject().deepCopy();
      role.add("userId", user.get("userId"));
      roles.add(role);
    }
    view.add("userRoles", roles);
    JsonArray keys = new JsonArray();
    for (JsonElement k : user.getAsJsonArray("accessKeys")) {
      JsonObject key = k.getAsJsonObject().deepCopy();
      key.add("property", find("properties", "propertyId", str(key, "propertyId")));
      key.add("accessPointEventsByAccessKeyId", key.has("reservations") ? key.get("reservations") : new JsonArray());
      keys.add(key);
    }
    view.add("assignedAccessKeys", keys);
    JsonArray favorites = new JsonArray();
    for (JsonElement f : user.getAsJsonArray("favorites")) {
      JsonObject favorite = f.getAsJsonObject().deepCopy();
      String accessPointId = str(favorite, "accessPointId");
      favorite.addProperty("accessPointSettingsId", str(user, "userId") + ":" + accessPointId);
      favorite.add("accessPoint", accessPoint(accessPointId));
      favorites.add(favorite);
    }
    view.add("favoritesByUserId", favorites);
    return view;
  }

  private JsonObject accessPoint(String accessPointId) {
    JsonObject accessPoint = find("accessPoints", "accessPointId", accessPointId).deepCopy();
    accessPoint.add("property", find("properties", "propertyId", str(accessPoint, "propertyId")));
    if (accessPoint.has("imageId")) {
      JsonObject image = new JsonObject();
      image.add("imageId", accessPoint.get("imageId"));
      image.add("cloudId", accessPoint.get("cloudId"));
      accessPoint.add("image", image);
    }
    return accessPoint;
  }

  /** Unlocks only with an activated key of the user on the access point's property. */
  private JsonObject unlock(JsonObject user, JsonObject input) {
    String accessPointId = str(input, "accessPointId");
    JsonObject accessPoint = find("accessPoints", "accessPointId", accessPointId);
    if (accessPoint == null) throw new GraphQLError("Access point not found", "NOT_FOUND");
    boolean allowed = false;
    for (JsonElement k : user.getAsJsonArray("accessKeys")) {
      JsonObject key = k.getAsJsonObject();
      allowed |= str(key, "propertyId").equals(str(accessPoint, "propertyId"))
          && "ACTIVATED".equals(str(key, "activationStatus"));
    }
    if (!allowed) throw new GraphQLError("You have no access to " + str(accessPoint, "friendlyName"), "FORBIDDEN");
    JsonObject unlock = new JsonObject();
    unlock.add("userId", user.get("userId"));
    unlock.addProperty("accessPointId", accessPointId);
    unlock.add("unlockMethod", input.get("unlockMethod"));
    unlocks.add(unlock);
    JsonObject result = new JsonObject();
    result.addProperty("accessPointId", accessPointId);
    return result;
  }

  /** A new access and refresh token for the refresh token's user; the old access token stays valid. */
  private JsonObject renewSession(String refreshToken) {
    JsonObject user = find("users", "refreshToken", refreshToken);
    if (refreshToken == null || user == null) throw new GraphQLError("Invalid refresh token", "UNAUTHENTICATED");
    String accessToken = UUID.randomUUID().toString();
    String expiresAt = Instant.now().plus(30, ChronoUnit.DAYS).toString();
    user.addProperty("refreshToken", UUID.randomUUID().toString());
    sessions.put(accessToken, new String[] {str(user, "userId"), expiresAt});
    JsonObject session = new JsonObject();
    session.add("augustAccessToken", user.get("augustAccessToken"));
    session.addProperty("chirpAccessToken", accessToken);
    session.add("chirpRefreshToken", user.get("refreshToken"));
    session.addProperty("expiresAt", expiresAt);
    JsonObject chirpUser = new JsonObject();
    chirpUser.add("userId", user.get("userId"));
    chirpUser.add("augustSubUserId", user.get("augustUserId"));
    session.add("chirpUser", chirpUser);
    return session;
  }

  private JsonObject find(String collection, String key, String value) {
    for (JsonElement e : state.getAsJsonArray(collection)) {
      if (value != null && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
    }
    return null;
  }

  private static String str(JsonObject object, String key) {
    JsonElement e = object == null ? null : object.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  private static final class GraphQLError extends RuntimeException {
    final String code;

    GraphQLError(String message, String code) {
      super(message);
      this.code = code;
    }
  }

  /** A field of a selection set: alias, name, arguments (raw tokens), sub-selections. */
  private static final class Field {
    String alias;
    String name;
    final Map<String, Object> args = new HashMap<>();
    /** Fields, or fragment names (String) for spreads. */
    List<Object> selections;

    String key() {
      return alias != null ? alias : name;
    }
  }

  /** The query text: the operation's root selections and the fragments. */
  private static final class Document {
    private static final Pattern TOKEN = Pattern.compile(
        "\\.\\.\\.|[{}():!$,@=\\[\\]]|\"(?:[^\"\\\\]|\\\\.)*\"|[A-Za-z_][A-Za-z0-9_]*|-?\\d+(?:\\.\\d+)?");
    private final List<String> tokens = new ArrayList<>();
    private int at;
    final Map<String, List<Object>> fragments = new HashMap<>();
    List<Object> operation;

    Document(String text) {
      Matcher m = TOKEN.matcher(text);
      while (m.find()) tokens.add(m.group());
      while (at < tokens.size()) {
        String word = tokens.get(at++);
        if (word.equals("fragment")) {
          String name = tokens.get(at++);
          at += 2; // on Type
          fragments.put(name, selectionSet());
        } else {
          while (!tokens.get(at).equals("{")) at++; // name and variable definitions
          operation = selectionSet();
        }
      }
    }

    private List<Object> selectionSet() {
      List<Object> selections = new ArrayList<>();
      at++; // {
      while (!tokens.get(at).equals("}")) {
        if (tokens.get(at).equals("...")) {
          selections.add(tokens.get(at + 1));
          at += 2;
          continue;
        }
        Field field = new Field();
        field.name = tokens.get(at++);
        if (tokens.get(at).equals(":")) {
          field.alias = field.name;
          field.name = tokens.get(at + 1);
          at += 2;
        }
        if (tokens.get(at).equals("(")) {
          at++;
          while (!tokens.get(at).equals(")")) {
            String name = tokens.get(at);
            at += 2; // name :
            field.args.put(name, value());
            if (tokens.get(at).equals(",")) at++;
          }
          at++;
        }
        if (tokens.get(at).equals("{")) field.selections = selectionSet();
        selections.add(field);
      }
      at++; // }
      return selections;
    }

    private Object value() {
      String token = tokens.get(at++);
      return token.equals("$") ? "$" + tokens.get(at++) : token;
    }

    JsonObject arguments(Field field, JsonObject variables) {
      JsonObject args = new JsonObject();
      field.args.forEach((name, raw) -> {
        String token = (String) raw;
        args.add(name, token.startsWith("$") ? variables.get(token.substring(1)) : JsonParser.parseString(token));
      });
      return args;
    }

    /** The resolved value cut to the field's selection set; each object gets its __typename. */
    JsonElement project(JsonElement value, Field field) {
      if (value == null || value.isJsonNull()) return JsonNull.INSTANCE;
      if (field.selections == null) return value;
      if (value.isJsonArray()) {
        JsonArray list = new JsonArray();
        for (JsonElement e : value.getAsJsonArray()) list.add(project(e, field));
        return list;
      }
      JsonObject object = value.getAsJsonObject();
      JsonObject out = new JsonObject();
      select(object, field.selections, TYPES.get(field.name), out);
      return out;
    }

    private void select(JsonObject object, List<Object> selections, String type, JsonObject out) {
      for (Object selection : selections) {
        if (selection instanceof String) {
          select(object, fragments.get(selection), type, out);
          continue;
        }
        Field field = (Field) selection;
        if (field.name.equals("__typename")) {
          out.addProperty(field.key(), type);
        } else {
          out.add(field.key(), project(object.get(field.name), field));
        }
      }
    }
  }
}
