// Part of the stand-in middleware server (see StubServer.java). Stands in for the sign-in service pages
// (login, reauth, join-any, abdicate, logout follow-up: each answers 302 with an Android intent URI back into
// the app, carrying a one-time code) and for the middleware's authentication API: sessions (create from a code,
// status, heartbeat, lock, unlock, delete, single logout, access token) and the session user's PIN.
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.nio.charset.StandardCharsets.UTF_8;

final class SignOn {
    static final String DEFAULT_PACKAGE = "com.ixravio.cameracapture.production";
    static final String SESSION_COOKIE = "_ion_server_session";
    /** Cookie the sign-in pages give the browser: who is signed in there (used by join-any, ended by abdicate). */
    static final String BROWSER_COOKIE = "_ion_sso";

    /** A session of the middleware, found by its cookie id; sessionId is the sign-on session id of the reply. */
    static final class Session {
        String id, sessionId, csrf, secret, tenantId, username, idsp, kados;
        boolean provisioning;
        String state = "unlocked"; // unlocked, locked, logged_off, terminated_session
        long authTime, lastActivity, lockedAt;
    }

    /** A one-time code of the sign-in pages; reauth codes are bound to the session they re-authenticate. */
    record Code(String tenantId, String username, String idsp, boolean provisioning, Session reauth) {}

    record Pin(String value, int failures) {}

    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Code> codes = new HashMap<>();
    static final Map<String, String[]> browser = new HashMap<>(); // cookie -> tenantId, username, idsp
    static final Map<String, Pin> pins = new HashMap<>();         // tenantId/username -> PIN
    static final Set<String> pinLockedOut = new HashSet<>();
    /** The session the last successful guard(...) admitted (requests are handled one at a time). */
    static Session current;

    static void reset() {
        sessions.clear();
        codes.clear();
        browser.clear();
        pins.clear();
        pinLockedOut.clear();
        current = null;
    }

    static StubServer.Res route(StubServer.Req q) {
        String p = q.path;
        List<String> s = q.seg;
        if (p.startsWith("/api/v2/authn/login/") && s.size() == 5) return q.is("GET") ? loginPage(q, s.get(4), false) : StubServer.Res.method();
        if (p.startsWith("/api/v2/authn/reauth/") && s.size() == 5) return q.is("GET") ? loginPage(q, s.get(4), true) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/login")) return q.is("GET") ? joinAny(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/session/abdicate")) return q.is("GET") ? abdicate(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/logout/complete")) return q.is("GET") ? logoutPage(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/session/create")) return q.is("POST") ? create(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/session")) return q.is("GET") ? status(q) : q.is("DELETE") ? delete(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/session/heartbeat")) return q.is("POST") ? heartbeat(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/session/lock")) return q.is("POST") ? lock(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/session/unlock")) return q.is("POST") ? unlock(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/retrieve_cat")) return q.is("GET") ? accessToken(q) : StubServer.Res.method();
        if (p.equals("/session-api/v2/slo")) return q.is("POST") ? singleLogout(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/pin")) return q.is("POST") ? pinCreate(q) : q.is("DELETE") ? pinDelete(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/pin/validate")) return q.is("POST") ? pinValidate(q) : StubServer.Res.method();
        if (p.equals("/api/v2/authn/pin/unlock")) return q.is("POST") ? pinUnlock(q) : StubServer.Res.method();
        return null;
    }

    // ---- sign-in service pages ----

    static boolean isPage(String path) {
        return path.startsWith("/api/v2/authn/login") || path.startsWith("/api/v2/authn/reauth/")
                || path.equals("/api/v2/authn/session/abdicate") || path.equals("/api/v2/authn/logout/complete");
    }

    /** An Android intent URI (Intent.URI_INTENT_SCHEME) with string extras, or with a boolean success extra. */
    static String intent(String target, Map<String, Object> extras) {
        StringBuilder b = new StringBuilder("intent:#Intent;").append(target);
        for (Map.Entry<String, Object> e : extras.entrySet()) {
            b.append(e.getValue() instanceof Boolean ? ";B." : ";S.").append(e.getKey()).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), UTF_8).replace("+", "%20"));
        }
        return b.append(";end").toString();
    }

    static StubServer.Res redirect(String location) {
        return new StubServer.Res(302).header("Location", location).header("Cache-Control", "no-store");
    }

    static String appPackage(StubServer.Req q) {
        return q.q.getOrDefault("appId", DEFAULT_PACKAGE);
    }

    /** login/{tenant} and reauth/{tenant}: signs the user in (the username asked for, else the tenant's first user). */
    static StubServer.Res loginPage(StubServer.Req q, String tenantId, boolean reauth) {
        Map<String, Object> t = StubServer.tenant(tenantId);
        if (t == null) return StubServer.Res.html(404, "<p>Unknown tenant " + StubServer.esc(tenantId) + "</p>");
        String finish = "action=com.ixravio.ion.security.FINISH_ACTION;package=" + appPackage(q);
        boolean provisioning = "true".equals(q.q.get("provisioning"));
        Session bound = reauth ? bySessionId(q.q.get("assize")) : null;
        if (bound != null && (!bound.tenantId.equals(tenantId) || ended(bound))) bound = null;
        List<Object> users = StubServer.list(t, "users");
        String username = bound != null ? bound.username : q.q.getOrDefault("username", String.valueOf(users.get(0)));
        String idsp = q.q.getOrDefault("idsp", StubServer.str(t, provisioning ? "adminIdsp" : "idsp"));
        // A user outside the tenant or an unknown identity provider is not signed in: the app gets no code.
        if (!users.contains(username) || !(idsp.equals(StubServer.str(t, "idsp")) || idsp.equals(StubServer.str(t, "adminIdsp")))) {
            return redirect(intent(finish, StubServer.m()));
        }
        String code = StubServer.token(16);
        codes.put(code, new Code(tenantId, username, idsp, provisioning, bound));
        // The app only re-checks the session after a reauth page (it doesn't exchange the code): the page unlocks it.
        if (bound != null) { bound.state = "unlocked"; bound.authTime = bound.lastActivity = now(); bound.lockedAt = 0; }
        String signedIn = StubServer.token(16);
        browser.put(signedIn, new String[]{tenantId, username, idsp});
        return redirect(intent(finish, StubServer.m("code", code)))
                .header("Set-Cookie", BROWSER_COOKIE + "=" + signedIn + "; Path=/; HttpOnly");
    }

    /** login?regions=...: joins the sign-in the browser already holds, else returns without extras. */
    static StubServer.Res joinAny(StubServer.Req q) {
        String joined = "action=com.ixravio.ion.security.JOINED_ACTION;package=" + appPackage(q);
        String[] who = null;
        for (String c : q.cookies(BROWSER_COOKIE)) if (browser.containsKey(c)) who = browser.get(c);
        if (who == null) return redirect(intent(joined, StubServer.m()));
        String code = StubServer.token(16);
        codes.put(code, new Code(who[0], who[1], who[2], false, null));
        // The badge is named by the tenant's user identity provider, whichever one the browser signed in with.
        return redirect(intent(joined, StubServer.m("code", code, "tenantId", who[0], "idsp", StubServer.str(StubServer.tenant(who[0]), "idsp"),
                "principalUri", StubServer.str(StubServer.user(who[1]), "globalId"))));
    }

    /** session/abdicate: ends the browser's sign-in and returns to the app's force-logout screen. */
    static StubServer.Res abdicate(StubServer.Req q) {
        for (String c : q.cookies(BROWSER_COOKIE)) browser.remove(c);
        String target = "component=" + appPackage(q) + "/com.ixravio.ion.security.SSOForceLogoutActivity";
        return redirect(intent(target, StubServer.m("success", true)))
                .header("Set-Cookie", BROWSER_COOKIE + "=; Path=/; Max-Age=0");
    }

    /** The follow-up page after a logout: ends the browser's sign-in and says so. */
    static StubServer.Res logoutPage(StubServer.Req q) {
        for (String c : q.cookies(BROWSER_COOKIE)) browser.remove(c);
        Map<String, Object> t = StubServer.tenant(q.q.get("tenant"));
        return StubServer.Res.html(200, "<h1>Signed out</h1><p>You are signed out of "
                        + StubServer.esc(t == null ? "your organization" : StubServer.str(t, "tenantDisplay")) + ".</p>")
                .header("Set-Cookie", BROWSER_COOKIE + "=; Path=/; Max-Age=0");
    }

    // ---- sessions ----

    static long now() { return System.currentTimeMillis(); }

    /** The session named by the request's session cookie (the last one known, if sent more than once). */
    static Session byCookie(StubServer.Req q) {
        Session found = null;
        for (String c : q.cookies(SESSION_COOKIE)) if (sessions.containsKey(c)) found = sessions.get(c);
        return found;
    }

    static Session bySessionId(String sessionId) {
        for (Session s : sessions.values()) if (s.sessionId.equals(sessionId)) return s;
        return null;
    }

    /** The request's session when it is neither ended nor timed out. */
    static Session liveSession(StubServer.Req q) {
        Session s = byCookie(q);
        return s == null || ended(s) ? null : s;
    }

    static boolean ended(Session s) {
        return status(s).equals("logged_off") || status(s).equals("terminated_session");
    }

    /** The session status as the app's SessionCheckHandler.Status names it; an idle session times out. */
    static String status(Session s) {
        long idle = StubServer.num(StubServer.data, "sessionTimeoutMinutes") * 60_000L;
        if ((s.state.equals("unlocked") || s.state.equals("locked")) && now() - s.lastActivity > idle) s.state = "terminated_session";
        return s.state;
    }

    /**
     * Admits a request of the session: 419 for a device identifier whose provisions were removed, 401 without a
     * known session, 410 for an ended one, 423 for a locked one when the call needs it unlocked. Null when admitted.
     */
    static StubServer.Res guard(StubServer.Req q, boolean unlocked) {
        current = null;
        String device = q.header("IXRAVIO-DEVICE-ID");
        if (device != null && StubServer.revokedIds.contains(device)) return StubServer.Res.json(419, StubServer.m("error", "DEVICE_NOT_AUTHORIZED"));
        Session s = byCookie(q);
        if (s == null) return StubServer.Res.json(401, StubServer.m("error", "NO_SESSION"));
        if (ended(s)) return StubServer.Res.json(410, StubServer.m("error", "SESSION_ENDED", "status", s.state));
        if (unlocked && s.state.equals("locked")) return StubServer.Res.json(423, StubServer.m("error", "SESSION_LOCKED"));
        s.lastActivity = now();
        current = s;
        return null;
    }

    static String unlockMode(Session s) {
        String mode = StubServer.str(StubServer.tenant(s.tenantId), "unlockRestrictionMode");
        return mode == null ? "enabled" : mode;
    }

    static long unlockSeconds(Session s) {
        return StubServer.num(StubServer.tenant(s.tenantId), "unlockSeconds");
    }

    /** Whole minutes left to unlock with the unlock secret. */
    static long unlockMinutesLeft(Session s) {
        if (unlockMode(s).equals("disabled")) return 0;
        long window = unlockSeconds(s) * 1000L;
        long left = s.state.equals("locked") && unlockMode(s).equals("durationLimited") ? window - (now() - s.lockedAt) : window;
        return Math.max(0, left) / 60_000L;
    }

    static StubServer.Res create(StubServer.Req q) {
        Map<String, Object> body = q.json();
        Code code = codes.remove(String.valueOf(body.get("code")));
        if (code == null || !code.tenantId().equals(StubServer.str(body, "tenant_id"))) {
            return StubServer.Res.json(400, StubServer.m("error", "invalid_grant"));
        }
        Session s = code.reauth();
        if (s == null || ended(s)) {
            s = new Session();
            s.id = StubServer.token(20);
            s.sessionId = "sso-" + StubServer.token(8);
            s.csrf = StubServer.token(12);
            s.secret = StubServer.token(12);
            s.tenantId = code.tenantId();
            s.username = code.username();
            s.idsp = code.idsp();
            s.provisioning = code.provisioning() || "true".equals(StubServer.str(body, "provisioning"));
            sessions.put(s.id, s);
        }
        s.kados = q.q.get("kados_device_id");
        s.state = "unlocked";
        s.authTime = s.lastActivity = now();
        s.lockedAt = 0;
        Map<String, Object> t = StubServer.tenant(s.tenantId), u = StubServer.user(s.username);
        Map<String, Object> user = StubServer.m("username", s.username, "firstName", StubServer.str(u, "firstName"),
                "lastName", StubServer.str(u, "lastName"), "globalId", StubServer.str(u, "globalId"),
                "openId", StubServer.str(u, "globalId"), "idsp", s.idsp, "sharedProvision", s.provisioning);
        return StubServer.Res.json(200, StubServer.m("user", user, "tenant", s.tenantId,
                        "capabilities", t.getOrDefault("capabilities", new LinkedHashMap<>()),
                        "features", t.getOrDefault("features", new LinkedHashMap<>()),
                        "idspDescription", StubServer.str(t, "idspDescription"), "badgeColor", StubServer.str(t, "tenantColor"),
                        "unlockRestrictionMode", unlockMode(s), "sessionId", s.sessionId, "csrfToken", s.csrf,
                        "unlockSecret", s.secret, "authzURI", q.base, "status", status(s),
                        "migrateRealm", StubServer.bool(u, "migrateRealm")))
                .header("Set-Cookie", SESSION_COOKIE + "=" + s.id + "; Path=/; HttpOnly");
    }

    static StubServer.Res status(StubServer.Req q) {
        String device = q.header("IXRAVIO-DEVICE-ID");
        if (device != null && StubServer.revokedIds.contains(device)) return StubServer.Res.json(419, StubServer.m("error", "DEVICE_NOT_AUTHORIZED"));
        Session s = byCookie(q);
        if (s == null) return StubServer.Res.json(200, StubServer.m("status", "invalid_session"));
        return StubServer.Res.json(200, StubServer.m("status", status(s), "userHasPin", pins.containsKey(pinKey(s)),
                "unlockRestrictionMode", unlockMode(s), "timeRemainingForUnlock", unlockMinutesLeft(s)));
    }

    static StubServer.Res delete(StubServer.Req q) {
        Session s = byCookie(q);
        if (s == null) return StubServer.Res.json(401, StubServer.m("error", "NO_SESSION"));
        s.state = "logged_off";
        StubServer.Res r = StubServer.bool(StubServer.tenant(s.tenantId), "logoutPage")
                ? StubServer.Res.json(200, StubServer.m("follow_up_url", followUpUrl(q, s))) : new StubServer.Res(204);
        return r.header("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
    }

    static String followUpUrl(StubServer.Req q, Session s) {
        return q.base + "api/v2/authn/logout/complete?tenant=" + URLEncoder.encode(s.tenantId, UTF_8);
    }

    static StubServer.Res heartbeat(StubServer.Req q) {
        StubServer.Res denied = guard(q, true);
        if (denied != null) return denied;
        Session s = current;
        Map<String, Object> body = q.json();
        if (!s.sessionId.equals(StubServer.str(body, "session_id")) || !s.csrf.equals(StubServer.str(body, "csrf_token"))) {
            return StubServer.Res.json(403, StubServer.m("error", "CSRF_MISMATCH"));
        }
        s.lastActivity = now() - StubServer.num(body, "elapsed_time") * 1000L;
        return StubServer.Res.json(200, StubServer.m("status", status(s), "unlock_by_secret", unlockMode(s),
                "unlock_by_secret_allowed_duration_seconds", unlockSeconds(s)));
    }

    static StubServer.Res lock(StubServer.Req q) {
        StubServer.Res denied = guard(q, false);
        if (denied != null) return denied;
        if (!current.state.equals("locked")) {
            current.state = "locked";
            current.lockedAt = now();
        }
        return StubServer.Res.json(200, StubServer.m("status", "locked", "timeRemainingForUnlock", unlockMinutesLeft(current)));
    }

    /** Unlock with the session's unlock secret (body "secret=..."), as the tenant's unlock restriction allows. */
    static StubServer.Res unlock(StubServer.Req q) {
        StubServer.Res denied = guard(q, false);
        if (denied != null) return denied;
        Session s = current;
        String secret = null;
        for (String kv : new String(q.body, UTF_8).split("&")) {
            if (kv.startsWith("secret=")) secret = URLDecoder.decode(kv.substring(7), UTF_8);
        }
        if (s.state.equals("locked")) {
            if (unlockMode(s).equals("disabled")) return StubServer.Res.json(401, StubServer.m("error", "UNLOCK_BY_SECRET_DISABLED"));
            if (unlockMode(s).equals("durationLimited") && now() - s.lockedAt > unlockSeconds(s) * 1000L) {
                return StubServer.Res.json(401, StubServer.m("error", "UNLOCK_WINDOW_EXPIRED"));
            }
            if (!s.secret.equals(secret)) return StubServer.Res.json(401, StubServer.m("error", "BAD_UNLOCK_SECRET"));
            s.state = "unlocked";
            s.lockedAt = 0;
        }
        return StubServer.Res.json(200, StubServer.m("status", s.state));
    }

    /** retrieve_cat: a short-lived access token naming the session's user, tenant and session. */
    static StubServer.Res accessToken(StubServer.Req q) {
        StubServer.Res denied = guard(q, true);
        if (denied != null) return denied;
        String claims = Json.write(StubServer.m("sub", current.username + "@" + current.tenantId, "sid", current.sessionId,
                "iat", now() / 1000, "exp", now() / 1000 + 300));
        return StubServer.Res.json(200, StubServer.m("cat", java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(UTF_8)) + "." + StubServer.token(16)));
    }

    /** session-api/v2/slo: ends the sign-on session everywhere; tenants with a logout page need the browser. */
    static StubServer.Res singleLogout(StubServer.Req q) {
        Session s = bySessionId(StubServer.str(q.json(), "session_id"));
        if (s == null) return StubServer.Res.json(404, StubServer.m("result", "unknown_session"));
        s.state = "logged_off";
        browser.values().removeIf(w -> w[0].equals(s.tenantId) && w[1].equals(s.username));
        return StubServer.bool(StubServer.tenant(s.tenantId), "logoutPage")
                ? StubServer.Res.json(200, StubServer.m("result", "browser_required", "logout_url", followUpUrl(q, s)))
                : StubServer.Res.json(200, StubServer.m("result", "success"));
    }

    // ---- PIN ----

    static String pinKey(Session s) { return s.tenantId + "/" + s.username; }

    static StubServer.Res pinError(int status, String error) {
        return StubServer.Res.json(status, StubServer.m("error", error));
    }

    /** An obvious PIN: one digit repeated, a run up or down (1234, 9876), or one of the data file's blacklist. */
    static boolean obvious(String pin) {
        boolean same = true, up = true, down = true;
        for (int i = 1; i < pin.length(); i++) {
            int d = pin.charAt(i) - pin.charAt(i - 1);
            same &= d == 0;
            up &= d == 1;
            down &= d == -1;
        }
        List<Object> black = StubServer.list(StubServer.map(StubServer.data, "pin"), "blacklist");
        return same || up || down || (black != null && black.contains(pin));
    }

    static StubServer.Res pinCreate(StubServer.Req q) {
        StubServer.Res denied = guard(q, true);
        if (denied != null) return denied;
        String pin = StubServer.str(q.json(), "pin");
        if (pin == null || !pin.matches("\\d{4}")) return pinError(422, "PIN_INVALID_FORMAT");
        if (obvious(pin)) return pinError(422, "PIN_BLACKLISTED");
        pins.put(pinKey(current), new Pin(pin, 0));
        pinLockedOut.remove(pinKey(current));
        return new StubServer.Res(204);
    }

    /** Checks the PIN; null when right. Wrong tries count up to pin.maxAttempts, which deletes the PIN. */
    static StubServer.Res checkPin(Session s, String pin) {
        String key = pinKey(s);
        if (pinLockedOut.contains(key)) return pinError(404, "PIN_ATTEMPTS_EXCEEDED");
        Pin p = pins.get(key);
        if (p == null) return pinError(404, "PIN_NOT_FOUND");
        if (p.value().equals(pin)) {
            pins.put(key, new Pin(p.value(), 0));
            return null;
        }
        long max = StubServer.num(StubServer.map(StubServer.data, "pin"), "maxAttempts");
        if (p.failures() + 1 >= max) {
            pins.remove(key);
            pinLockedOut.add(key);
            return pinError(404, "PIN_ATTEMPTS_EXCEEDED");
        }
        pins.put(key, new Pin(p.value(), p.failures() + 1));
        return StubServer.Res.json(403, StubServer.m("error", "PIN_INCORRECT", "attemptsRemaining", max - p.failures() - 1));
    }

    static StubServer.Res pinValidate(StubServer.Req q) {
        StubServer.Res denied = guard(q, true);
        if (denied != null) return denied;
        StubServer.Res wrong = checkPin(current, StubServer.str(q.json(), "pin"));
        return wrong != null ? wrong : new StubServer.Res(204);
    }

    /** Unlocks with the PIN; 207 (still locked) once the sign-in is older than the PIN may extend it. */
    static StubServer.Res pinUnlock(StubServer.Req q) {
        StubServer.Res denied = guard(q, false);
        if (denied != null) return denied;
        Session s = current;
        StubServer.Res wrong = checkPin(s, StubServer.str(q.json(), "pin"));
        if (wrong != null) return wrong;
        Map<String, Object> u = StubServer.user(s.username);
        long allowed = u.containsKey("pinUnlockSeconds") ? StubServer.num(u, "pinUnlockSeconds")
                : StubServer.num(StubServer.map(StubServer.data, "pin"), "unlockSeconds");
        if (now() - s.authTime > allowed * 1000L) {
            return StubServer.Res.json(207, StubServer.m("status", s.state, "error", "PIN_DURATION_EXCEEDED"));
        }
        s.state = "unlocked";
        s.lockedAt = 0;
        return new StubServer.Res(204);
    }

    static StubServer.Res pinDelete(StubServer.Req q) {
        StubServer.Res denied = guard(q, true);
        if (denied != null) return denied;
        return pins.remove(pinKey(current)) != null ? new StubServer.Res(204) : pinError(404, "PIN_NOT_FOUND");
    }
}
