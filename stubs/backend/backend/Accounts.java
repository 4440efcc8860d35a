/*
 * Stand-in backend (not part of the app), account side: app installs (userinfo, settings,
 * preferred branch, launch count, feedback, logs), e-mail validation, the e-commerce customer
 * API, the auth service that hands out the sign-in password (rsa_pk, v2_getdw2,
 * v2_verifyemailrequest, v2_confirmemail, v2_verifypasswordrequest: JWT with an RSA-wrapped AES
 * key, as utils/JwtSigner builds it), and a plain stand-in of the Cognito user pool and identity
 * pool (AWS JSON protocol, chosen by the X-Amz-Target header). It checks no SRP proof; users,
 * confirmation codes, reset codes and sessions are real state. Tokens are HS256 JWTs of this
 * stand-in; the Authorization header of other calls is read with them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static backend.Backend.*;

final class Accounts {
    /** An AWS JSON protocol answer (sent as application/x-amz-json-1.1). */
    static final class Aws {
        final JsonObject body;
        Aws(JsonObject body) { this.body = body; }
    }

    private static final int TOKEN_SECONDS = 3600;
    private final Backend b;
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];
    private final KeyPair rsa;

    Accounts(Backend b) {
        this.b = b;
        random.nextBytes(secret);
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            rsa = g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
        // Customers that already have a sign-in start as confirmed user-pool users.
        for (JsonObject c : b.all("customers"))
            if (c.has("password")) b.add("cognito_users", obj("username", s(c, "email"), "password", s(c, "password"), "confirmed", true,
                    "sub", UUID.randomUUID().toString(), "attributes", obj("email", s(c, "email"), "email_verified", "true")));

        String info = "/apps/contractor_assist/v1/userinfo";
        b.on("POST", info, this::createInstall);
        b.on("PUT", info, this::updateInstall);
        b.on("PUT", info + "/preferred_branch", this::preferredBranch);
        b.on("POST", info + "/feedback", r -> post("feedback", r.json(), "email_address"));
        b.on("GET", info + "/{id}/settings", r -> data(pick(install(r.var("id")), "app_market", "app_language")));
        b.on("PUT", info + "/{id}/settings", r -> {
            JsonObject u = install(r.var("id"));
            for (String k : new String[]{"app_language", "app_market"}) if (r.q(k) != null) u.addProperty(k, r.q(k));
            return data(pick(u, "app_market", "app_language"));
        });
        b.on("PUT", info + "/{id}/launch-count/increment", r -> {
            JsonObject u = install(r.var("id"));
            u.addProperty("launch_count", i(u, "launch_count") + 1);
            return data(pick(u, "user_id", "launch_count"));
        });
        b.on("GET", info + "/{id}", r -> data(Work.view(install(r.var("id")))));
        b.on("POST", "/apps/contractor_assist/v1/log", r -> {
            b.record("log", obj("level", r.q("level"), "area", r.q("area"), "message", r.q("message")));
            return data(obj("logged", true));
        });
        b.on("POST", "/api/v1/notification/validations/email", this::validateEmail);
        b.on("GET", "/api/v1/ecommerce/customer", r -> data(profile(customer(r, true))));
        b.on("GET", "/api/v1/ecommerce/customer/{email}/validate", r -> {
            JsonObject c = b.find("customers", "email", r.var("email"));
            return data(obj("has_ecommerce_account", c != null && b(c, "has_ecommerce_account"), "has_branch_email", c != null && b(c, "has_branch_email")));
        });
        b.on("POST", "/rsa_pk", r -> obj("pk", "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(rsa.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----"));
        b.on("POST", "/v2_getdw2", r -> secure(r, p -> obj("dw2", password(s(p, "user_email")))));
        b.on("POST", "/v2_verifyemailrequest", this::sendCode);
        b.on("POST", "/v2_confirmemail", r -> secure(r, this::confirmEmail));
        b.on("POST", "/v2_verifypasswordrequest", r -> secure(r, this::confirmEmail));
    }

    // ---- app installs --------------------------------------------------------------------------

    private static final String[] INSTALL = {"app_id", "app_language", "app_version", "device_type", "device_os", "gps_enabled", "push_enabled", "username"};

    JsonObject install(String userId) {
        JsonObject u = b.find("installs", "user_id", userId);
        if (u == null) throw fail(404, "No app user " + userId);
        return u;
    }

    private Object createInstall(Req r) {
        JsonObject u = r.q("app_id") == null ? null : b.find("installs", "app_id", r.q("app_id"));
        if (u == null) {
            u = obj("user_id", b.nextId("installs", "user_id"));
            b.add("installs", u);
        }
        setAll(u, r);
        return data(u);
    }

    /** Copies the install fields given as query parameters; true/false become booleans. */
    private static void setAll(JsonObject u, Req r) {
        for (String k : INSTALL)
            if (r.q(k) != null) u.add(k, r.q(k).matches("true|false") ? tree(Boolean.valueOf(r.q(k))) : tree(r.q(k)));
    }

    /** The install update (query parameters), or the giveaway profile (a JSON body) of the caller. */
    private Object updateInstall(Req r) {
        if (r.body != null && !r.body.trim().isEmpty()) return Work.saveProfile(b, r);
        JsonObject u = install(r.q("user_id"));
        setAll(u, r);
        return data(u);
    }

    private Object preferredBranch(Req r) {
        JsonObject br = b.need("branches", "branch_id", r.q("branch_id"));
        install(r.q("user_id")).addProperty("branch_id", r.q("branch_id"));
        return data(obj("branch_region_url", s(br, "region_url")));
    }

    /** Stores a posted object of a kind after checking that the named fields are filled in. */
    Object post(String kind, JsonObject o, String... required) {
        for (String f : required) if (s(o, f) == null || s(o, f).trim().isEmpty()) throw fail(422, f + " is required");
        b.record(kind, o);
        return data(obj("id", b.posted(kind).size()));
    }

    // ---- e-mail validation ---------------------------------------------------------------------

    /**
     * Checks the address form and its domain: a domain one or two letters away from a known
     * domain (data file "email_domains") is invalid and gets that domain as the suggestion
     * (local_part and domain then name the suggested address, email the address as checked).
     */
    private Object validateEmail(Req r) {
        JsonObject req = r.json();
        String email = s(req, "email") != null ? s(req, "email") : s(req, "email_address");
        if (email == null) throw fail(422, "email is required");
        email = email.trim().toLowerCase();
        int at = email.lastIndexOf('@');
        String local = at > 0 ? email.substring(0, at) : email, domain = at > 0 ? email.substring(at + 1) : "";
        String status = at > 0 && domain.contains(".") && !local.isEmpty() && !local.contains("..") ? "valid" : "invalid", suggestion = null;
        if (status.equals("valid")) for (String known : strings(b.db.getAsJsonArray("email_domains"))) {
            int dist = distance(domain, known);
            if (dist > 0 && dist <= 2) { status = "invalid"; domain = known; suggestion = local + "@" + known; break; }
        }
        return obj("result", obj("status", status, "email", email, "local_part", local, "domain", domain, "suggestion", suggestion));
    }

    private static int distance(String a, String c) {
        int[] prev = new int[c.length() + 1], cur = new int[c.length() + 1];
        for (int j = 0; j <= c.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= c.length(); j++)
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == c.charAt(j - 1) ? 0 : 1));
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[c.length()];
    }

    // ---- e-commerce customer -------------------------------------------------------------------

    /** The customer whose user-pool id token the Authorization header carries; 401 when required. */
    JsonObject customer(Req r, boolean required) {
        JsonObject claims = claims(r.header("Authorization"));
        String email = claims == null ? null : s(claims, "email");
        JsonObject c = email == null ? null : b.find("customers", "email", email);
        if (c == null && email != null) c = obj("email", email);
        if (c == null && required) throw fail(401, "Sign in first");
        return c;
    }

    private JsonObject profile(JsonObject c) {
        JsonObject p = drop(c, "password");
        for (String f : new String[]{"has_ecommerce_account", "has_branch_email", "has_password_changed", "can_view_price"})
            if (!p.has(f)) p.addProperty(f, false);
        if (!p.has("accounts")) p.add("accounts", new JsonArray());
        if (!p.has("account_regions")) p.add("account_regions", new JsonArray());
        if (!p.has("primary_account") && list(p, "accounts").size() > 0) p.add("primary_account", list(p, "accounts").get(0));
        return p;
    }

    // ---- auth service (server-issued password) -------------------------------------------------

    interface SecureHandler { JsonObject handle(JsonObject payload); }

    /**
     * Opens a {secure_jwt}: the AES key is RSA-OAEP wrapped in client_secret, the payload AES/CBC
     * encrypted in secure_payload, the JWT signed HS256 with key+key. The answer is encrypted with
     * the same AES key as {secure_response}.
     */
    private Object secure(Req r, SecureHandler h) throws Exception {
        String[] key = new String[1];
        JsonObject payload = open(s(r.json(), "secure_jwt"), key);
        JsonObject answer = h.handle(payload);
        return obj("secure_response", aes(Cipher.ENCRYPT_MODE, key[0], answer.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private JsonObject open(String jwt, String[] keyOut) throws Exception {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3) throw fail(400, "secure_jwt is not a JWT");
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        String key = new String(c.doFinal(Base64.getDecoder().decode(s(claims, "client_secret"))), StandardCharsets.UTF_8);
        if (!Arrays.equals(hmac((key + key).getBytes(StandardCharsets.UTF_8), parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2])))
            throw fail(401, "Bad signature");
        keyOut[0] = key;
        byte[] plain = Base64.getDecoder().decode(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(s(claims, "secure_payload"))));
        return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8).trim()).getAsJsonObject();
    }

    /** AES/CBC/PKCS5 with the key's first 16 bytes as key and IV (utils/AesCrypto); Base64 out. */
    private static String aes(int mode, String key, byte[] in) throws Exception {
        byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return Base64.getEncoder().encodeToString(c.doFinal(in));
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The password the service issues for an address: the user's, or a new one kept for it. */
    private String password(String email) {
        if (email == null) throw fail(422, "user_email is required");
        JsonObject u = user(email);
        if (u != null) return s(u, "password");
        JsonObject issued = b.find("issued_passwords", "email", email);
        if (issued == null) b.add("issued_passwords", issued = obj("email", email, "password", "Dw2-" + token(9)));
        return s(issued, "password");
    }

    private String token(int bytes) {
        byte[] x = new byte[bytes];
        random.nextBytes(x);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(x);
    }

    private String code() { return String.format("%06d", random.nextInt(1_000_000)); }

    /** Mails a verification code; disable_user also takes the user's confirmation away. */
    private Object sendCode(Req r) throws Exception {
        String[] key = new String[1];
        JsonObject p = open(s(r.json(), "secure_jwt"), key);
        String email = s(p, "user_email");
        if (email == null) throw fail(422, "user_email is required");
        JsonObject pending = b.find("email_codes", "email", email);
        if (pending != null) b.remove("email_codes", pending);
        String code = code();
        b.add("email_codes", obj("email", email, "code", code, "attempts", 0));
        JsonObject u = user(email);
        if (u != null && b(p, "disable_user")) u.addProperty("confirmed", false);
        b.send(email, "Your verification code", "Your verification code is " + code + ", or open LaunchBK://signin?conf_code=" + code, code);
        return data(obj("sent", true, "destination", email));
    }

    /**
     * Checks the mailed code (or, for the biometric flow, the biometric token): a wrong code is
     * 400 code_mismatch, the third wrong one allowed_attemps_exceeded, a used or missing code
     * expired_code. On success the user-pool user is confirmed (created with the issued password
     * when new) and {dw2, biometric_token} is returned.
     */
    private JsonObject confirmEmail(JsonObject p) {
        String email = s(p, "user_email");
        JsonObject u = email == null ? null : user(email);
        boolean byToken = u != null && s(p, "biometric_token") != null && s(p, "biometric_token").equals(s(u, "biometric_token"));
        if (!byToken) {
            JsonObject pending = email == null ? null : b.find("email_codes", "email", email);
            if (pending == null) throw fail(400, obj("error_type", "expired_code", "message", "The code has expired"));
            if (!String.valueOf(s(p, "validation_code")).equals(s(pending, "code"))) {
                pending.addProperty("attempts", i(pending, "attempts") + 1);
                if (i(pending, "attempts") >= 3) {
                    b.remove("email_codes", pending);
                    throw fail(400, obj("error_type", "allowed_attemps_exceeded", "message", "Too many attempts"));
                }
                throw fail(400, obj("error_type", "code_mismatch", "message", "The code does not match"));
            }
            b.remove("email_codes", pending);
        }
        if (u == null) {
            u = obj("username", email, "password", password(email), "sub", UUID.randomUUID().toString(), "attributes", obj("email", email));
            b.add("cognito_users", u);
        }
        u.addProperty("confirmed", true);
        u.getAsJsonObject("attributes").addProperty("email_verified", "true");
        u.addProperty("biometric_token", token(18));
        return obj("dw2", s(u, "password"), "biometric_token", s(u, "biometric_token"));
    }

    // ---- Cognito user pool and identity pool ---------------------------------------------------

    JsonObject user(String username) { return username == null ? null : b.find("cognito_users", "username", username); }

    private static Fail aws(String type, String message) { return new Fail(400, new Aws(obj("__type", type, "message", message))); }

    private JsonObject needUser(String username) {
        JsonObject u = user(username);
        if (u == null) throw aws("UserNotFoundException", "User does not exist.");
        return u;
    }

    private static JsonObject delivery(String email) {
        int at = email.indexOf('@');
        String masked = at > 0 ? email.charAt(0) + "***" + email.substring(at) : email;
        return obj("Destination", masked, "DeliveryMedium", "EMAIL", "AttributeName", "email");
    }

    /** Answers one AWS JSON call (user pool: AWSCognitoIdentityProviderService.*, identity pool: AWSCognitoIdentityService.*). */
    Object aws(String target, Req r) throws Exception {
        JsonObject in = r.json();
        String op = target.substring(target.indexOf('.') + 1);
        JsonObject auth = in.has("AuthParameters") ? in.getAsJsonObject("AuthParameters") : in.has("ChallengeResponses") ? in.getAsJsonObject("ChallengeResponses") : new JsonObject();
        switch (op) {
            case "InitiateAuth": {
                String flow = s(in, "AuthFlow");
                if ("REFRESH_TOKEN_AUTH".equals(flow) || "REFRESH_TOKEN".equals(flow)) {
                    JsonObject session = b.find("sessions", "refresh_token", s(auth, "REFRESH_TOKEN"));
                    if (session == null) throw aws("NotAuthorizedException", "Refresh Token has been revoked");
                    return new Aws(obj("AuthenticationResult", tokens(user(s(session, "username")), session, false), "ChallengeParameters", new JsonObject()));
                }
                // This stub answers only USER_SRP_AUTH and the refresh flows. Cognito also accepts
                // other flows, such as USER_PASSWORD_AUTH, when the app client enables them.
                if (!"USER_SRP_AUTH".equals(flow)) throw aws("InvalidParameterException", "Unsupported AuthFlow " + flow);
                JsonObject u = needUser(s(auth, "USERNAME"));
                if (!b(u, "confirmed")) throw aws("UserNotConfirmedException", "User is not confirmed.");
                // SRP_B and SALT are random here and take no account of the client's SRP_A. In
                // Cognito both are derived from the user's password verifier, so a client's proof
                // is tied to the real password.
                BigInteger srpB = new BigInteger(1024, random).setBit(1023);
                byte[] salt = new byte[16], block = new byte[64];
                random.nextBytes(salt); random.nextBytes(block);
                return new Aws(obj("ChallengeName", "PASSWORD_VERIFIER", "ChallengeParameters", obj("SALT", new BigInteger(1, salt).toString(16),
                        "SRP_B", srpB.toString(16), "SECRET_BLOCK", Base64.getEncoder().encodeToString(block),
                        "USER_ID_FOR_SRP", s(u, "username"), "USERNAME", s(u, "username"))));
            }
            case "RespondToAuthChallenge": {
                if (!"PASSWORD_VERIFIER".equals(s(in, "ChallengeName")) || s(auth, "PASSWORD_CLAIM_SIGNATURE") == null)
                    throw aws("InvalidParameterException", "A PASSWORD_VERIFIER answer is expected");
                JsonObject u = needUser(s(auth, "USERNAME"));
                JsonObject session = obj("username", s(u, "username"), "refresh_token", token(48));
                b.add("sessions", session);
                return new Aws(obj("AuthenticationResult", tokens(u, session, true), "ChallengeParameters", new JsonObject()));
            }
            case "SignUp": {
                String name = s(in, "Username");
                if (user(name) != null) throw aws("UsernameExistsException", "An account with the given email already exists.");
                JsonObject attrs = obj("email", name);
                for (JsonElement e : list(in, "UserAttributes")) attrs.add(s(e.getAsJsonObject(), "Name"), e.getAsJsonObject().get("Value"));
                String code = code();
                // The password is stored as given, with no policy check. Cognito rejects a sign-up
                // password that breaks the pool's password policy with InvalidPasswordException.
                JsonObject u = obj("username", name, "password", s(in, "Password"), "confirmed", false, "sub", UUID.randomUUID().toString(),
                        "attributes", attrs, "code", code);
                b.add("cognito_users", u);
                b.record("sign_up", drop(u, "password"));
                b.send(name, "Your verification code", "Your confirmation code is " + code, code);
                return new Aws(obj("UserConfirmed", false, "UserSub", s(u, "sub"), "CodeDeliveryDetails", delivery(name)));
            }
            case "ConfirmSignUp": {
                JsonObject u = needUser(s(in, "Username"));
                if (b(u, "confirmed")) throw aws("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED");
                if (!String.valueOf(s(in, "ConfirmationCode")).equals(s(u, "code")))
                    throw aws("CodeMismatchException", "Invalid verification code provided, please try again.");
                u.addProperty("confirmed", true);
                u.remove("code");
                return new Aws(new JsonObject());
            }
            case "ResendConfirmationCode": {
                JsonObject u = needUser(s(in, "Username"));
                if (b(u, "confirmed")) throw aws("InvalidParameterException", "User is already confirmed.");
                String code = code();
                u.addProperty("code", code);
                b.send(s(u, "username"), "Your verification code", "Your confirmation code is " + code, code);
                return new Aws(obj("CodeDeliveryDetails", delivery(s(u, "username"))));
            }
            case "ForgotPassword": {
                JsonObject u = needUser(s(in, "Username"));
                if (!b(u, "confirmed"))
                    throw aws("InvalidParameterException", "Cannot reset password for the user as there is no registered/verified email or phone_number");
                String code = code();
                // The reset code is kept until it is used or replaced and never expires in this
                // stub, unlike Cognito, whose confirmation and reset codes stop working after a
                // set time.
                u.addProperty("reset_code", code);
                b.send(s(u, "username"), "Your password reset code", "Your password reset code is " + code + ", or open LaunchBK://resetpw/" + code, code);
                return new Aws(obj("CodeDeliveryDetails", delivery(s(u, "username"))));
            }
            case "ConfirmForgotPassword": {
                JsonObject u = needUser(s(in, "Username"));
                if (s(u, "reset_code") == null) throw aws("ExpiredCodeException", "Invalid code provided, please request a code again.");
                if (!String.valueOf(s(in, "ConfirmationCode")).equals(s(u, "reset_code")))
                    throw aws("CodeMismatchException", "Invalid verification code provided, please try again.");
                // Only a minimum length of 8 is checked here, whereas Cognito applies whatever
                // password policy the pool is configured with.
                if (s(in, "Password") == null || s(in, "Password").length() < 8)
                    throw aws("InvalidPasswordException", "Password does not conform to policy: Password not long enough");
                u.addProperty("password", s(in, "Password"));
                u.remove("reset_code");
                return new Aws(new JsonObject());
            }
            case "GetUser": {
                JsonObject u = userOf(s(in, "AccessToken"));
                JsonArray attrs = new JsonArray();
                for (Map.Entry<String, JsonElement> e : u.getAsJsonObject("attributes").entrySet()) attrs.add(obj("Name", e.getKey(), "Value", e.getValue()));
                attrs.add(obj("Name", "sub", "Value", s(u, "sub")));
                return new Aws(obj("Username", s(u, "username"), "UserAttributes", attrs, "MFAOptions", new JsonArray()));
            }
            case "GlobalSignOut": {
                JsonObject u = userOf(s(in, "AccessToken"));
                for (JsonObject session : b.all("sessions")) if (s(u, "username").equals(s(session, "username"))) b.remove("sessions", session);
                b.record("sign_out", obj("username", s(u, "username")));
                return new Aws(new JsonObject());
            }
            case "GetId": {
                // The identity id always starts with "us-east-1:" in this stub, while Cognito
                // prefixes it with the region of the identity pool.
                JsonObject id = obj("IdentityId", "us-east-1:" + UUID.randomUUID(), "IdentityPoolId", s(in, "IdentityPoolId"));
                b.add("identities", id);
                return new Aws(pick(id, "IdentityId"));
            }
            case "GetOpenIdToken":
            case "GetCredentialsForIdentity": {
                String id = s(in, "IdentityId");
                if (b.find("identities", "IdentityId", id) == null) throw aws("ResourceNotFoundException", "Identity '" + id + "' not found.");
                long now = System.currentTimeMillis() / 1000;
                if (op.equals("GetOpenIdToken"))
                    return new Aws(obj("IdentityId", id, "Token", jwt(obj("sub", id, "token_use", "openid", "iat", now, "exp", now + TOKEN_SECONDS))));
                // The credentials are random strings, not keys issued by AWS STS as in Cognito, so
                // no AWS service would accept them.
                return new Aws(obj("IdentityId", id, "Credentials", obj("AccessKeyId", "ASIA" + token(12), "SecretKey", token(30),
                        "SessionToken", token(60), "Expiration", now + TOKEN_SECONDS)));
            }
            default:
                throw aws("InvalidActionException", "The stand-in does not answer " + op);
        }
    }

    /** New id and access tokens for a session (and its refresh token when asked). */
    private JsonObject tokens(JsonObject u, JsonObject session, boolean withRefresh) {
        long now = System.currentTimeMillis() / 1000;
        String jti = UUID.randomUUID().toString();
        session.addProperty("jti", jti);
        JsonObject id = obj("sub", s(u, "sub"), "email", s(u, "username"), "email_verified", true, "cognito:username", s(u, "username"),
                "token_use", "id", "auth_time", now, "iat", now, "exp", now + TOKEN_SECONDS, "jti", jti);
        JsonObject access = obj("sub", s(u, "sub"), "username", s(u, "username"), "token_use", "access", "scope", "aws.cognito.signin.user.admin",
                "auth_time", now, "iat", now, "exp", now + TOKEN_SECONDS, "jti", jti);
        JsonObject out = obj("IdToken", jwt(id), "AccessToken", jwt(access), "ExpiresIn", TOKEN_SECONDS, "TokenType", "Bearer");
        if (withRefresh) out.addProperty("RefreshToken", s(session, "refresh_token"));
        return out;
    }

    private String jwt(JsonObject claims) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String head = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + enc.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try { return head + "." + enc.encodeToString(hmac(secret, head)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * The claims of a live token of this stand-in ("Bearer " optional): signed here, not expired,
     * and, for user-pool tokens, of a session not signed out. Null otherwise.
     */
    JsonObject claims(String token) {
        if (token == null) return null;
        String t = token.startsWith("Bearer ") ? token.substring(7).trim() : token.trim();
        String[] parts = t.split("\\.");
        try {
            if (parts.length != 3 || !MessageDigest.isEqual(hmac(secret, parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) return null;
            JsonObject c = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (d(c, "exp") < System.currentTimeMillis() / 1000.0) return null;
            if (c.has("jti") && b.find("sessions", "jti", s(c, "jti")) == null) return null;
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    private JsonObject userOf(String accessToken) {
        JsonObject c = claims(accessToken);
        if (c == null || !"access".equals(s(c, "token_use"))) throw aws("NotAuthorizedException", "Access Token has been revoked");
        return needUser(s(c, "username"));
    }

    List<JsonObject> users() { return b.all("cognito_users"); }
}
