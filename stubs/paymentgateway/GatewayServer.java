// Stand-in for the payment gateway that the 3-D Secure module calls (a server, not part of this source
// tree): a small HTTP server for one merchant, on 127.0.0.1. It checks each request's hash with the merchant
// salt it is started with and answers from what it was sent:
//   POST /binInfo                   key, bin, hash            -> the card's row of the BIN table
//   POST /_payment                  payment post data         -> postToBank: frictionless ("Y") or challenge ("C")
//   GET  /decoupled/AuthData        key, hash, Date; header referenceId -> the payment's authentication data
//   POST /AuthorizeTransaction.php  key, txnid, amount, hash  -> the authorised payment
// Start: GatewayServer <port> <merchant key> <salt> (port 0 picks a free one).
package paymentgateway;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.payu.paymentparamhelper.HashCommand;
import com.payu.paymentparamhelper.HashStringHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * Answers the gateway's endpoints from in-memory state only. A fixed three-row BIN table decides
 * which cards are supported and, by its last column, whether a payment gets a challenge. Payments
 * live in a map that is lost when the server stops. A real gateway instead leaves the challenge
 * decision to the card's issuer and keeps its payments.
 */
public final class GatewayServer {
    /** The BIN table: bin, card_type, issuing_bank, category, is_domestic, is_atmpin_card,
     *  is_otp_on_the_fly, is_si_supported, messageVersion, challenge asked (Y/N). */
    private static final String[][] BINS = {
            {"401200", "VISA", "Example Bank", "creditcard", "1", "0", "0", "1", "2.2.0", "N"},
            {"512345", "MAST", "Sample Bank", "creditcard", "1", "0", "0", "1", "2.1.0", "Y"},
            {"607432", "RUPAY", "Demo Bank", "debitcard", "1", "1", "1", "0", "2.2.0", "Y"},
    };

    private final String merchantKey;
    private final String salt;
    private final HttpServer server;
    private final ECKey acsKey;
    /** The payments made, by reference id. */
    private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();

    public GatewayServer(int port, String merchantKey, String salt) throws IOException, JOSEException {
        this.merchantKey = merchantKey;
        this.salt = salt;
        acsKey = new ECKeyGenerator(Curve.P_256).generate();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/binInfo", this::binInfo);
        route("/_payment", this::payment);
        route("/decoupled/AuthData", this::authData);
        route("/AuthorizeTransaction.php", this::authorize);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        GatewayServer gateway = new GatewayServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Payment gateway stub on http://127.0.0.1:" + gateway.getPort()
                + " for merchant key " + args[1] + "; run the module with -Dpayu.gateway.url=http://127.0.0.1:"
                + gateway.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The hex SHA-512 digest of the text: the hash of a hash string with the salt appended. */
    public static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject binInfo(Map<String, String> form, HttpExchange exchange) {
        JsonObject answer = new JsonObject();
        String[] row = binRow(form.get("bin"));
        if (!hashValid(form, HashStringHelper.join(form.get("key"), HashCommand.BinInfoHash.getHashName()))) {
            answer.addProperty("status", 0);
            answer.addProperty("msg", "Invalid key or hash");
        } else if (row == null) {
            answer.addProperty("status", 0);
            answer.addProperty("msg", "Unknown card bin");
        } else {
            JsonObject bin = new JsonObject();
            String[] names = {"bin", "card_type", "issuing_bank", "category", "is_domestic", "is_atmpin_card",
                    "is_otp_on_the_fly", "is_si_supported", "messageVersion"};
            for (int i = 0; i < names.length; i++) bin.addProperty(names[i], row[i]);
            JsonObject data = new JsonObject();
            data.add("bins_data", bin);
            answer.addProperty("status", 1);
            answer.add("data", data);
        }
        return answer;
    }

    private JsonObject payment(Map<String, String> form, HttpExchange exchange) {
        JsonObject answer = new JsonObject();
        String[] row = binRow(form.get("ccnum"));
        if (!hashValid(form, HashStringHelper.join(form.get("key"), form.get("txnid"), form.get("amount"),
                form.get("productinfo"), form.get("firstname"), form.get("email")))) {
            answer.addProperty("error", "EX087");
            answer.addProperty("message", "Invalid hash");
            return answer;
        }
        String problem = row == null ? "Card not supported"
                : form.get("sdk_info") == null ? "3-D Secure device data missing" : null;
        if (problem != null) {
            JsonObject metaData = new JsonObject();
            metaData.addProperty("message", problem);
            answer.add("metaData", metaData);
            return answer;
        }
        JsonObject sdkInfo = JsonParser.parseString(form.get("sdk_info")).getAsJsonObject();
        String referenceId = UUID.randomUUID().toString().replace("-", "");
        JsonObject pArs = new JsonObject();
        pArs.addProperty("referenceId", referenceId);
        pArs.addProperty("threeDSServerTransID", UUID.randomUUID().toString());
        pArs.addProperty("threeDSVersion", row[8]);
        if ("Y".equals(row[9])) {
            String acsTransID = UUID.randomUUID().toString();
            pArs.addProperty("threeDSTransStatus", "C");
            pArs.addProperty("threeDSTransStatusReason", "Challenge requested by the issuer");
            pArs.addProperty("acsTransID", acsTransID);
            pArs.addProperty("acsReferenceNumber", "3DS_GATEWAY_STUB_ACS");
            pArs.addProperty("acsSignedContent", acsSignedContent(acsTransID, sdkInfo));
        } else {
            pArs.addProperty("threeDSTransStatus", "Y");
            pArs.addProperty("threeDSTransID", UUID.randomUUID().toString());
            pArs.addProperty("eci", "MAST".equals(row[1]) ? "02" : "05");
            // The CAVV is the gateway's own value: the first 20 hex characters of a SHA-512 over
            // reference id, amount and salt, Base64-encoded. A real CAVV is produced by the
            // issuer's access control server.
            pArs.addProperty("cavv", Base64.getEncoder().encodeToString(Arrays.copyOf(
                    sha512(referenceId + form.get("amount") + salt).getBytes(StandardCharsets.US_ASCII), 20)));
        }
        JsonObject record = pArs.deepCopy();
        record.addProperty("txnid", form.get("txnid"));
        record.addProperty("amount", form.get("amount"));
        payments.put(referenceId, record);
        JsonObject result = new JsonObject();
        result.add("postToBank", pArs);
        answer.add("result", result);
        return answer;
    }

    private JsonObject authData(Map<String, String> query, HttpExchange exchange) {
        String referenceId = exchange.getRequestHeaders().getFirst("referenceId");
        String utcDate = Instant.from(DateTimeFormatter.RFC_1123_DATE_TIME.parse(query.get("Date"))).toString();
        JsonObject payment = referenceId == null ? null : payments.get(referenceId);
        JsonObject answer = new JsonObject();
        if (!hashValid(query, HashStringHelper.join(query.get("key"),
                HashCommand.AuthenticatePaymentHash.getHashName(), referenceId, utcDate))) {
            answer.addProperty("status", "FAILURE");
            answer.addProperty("errorMessage", "Invalid key or hash");
        } else if (payment == null) {
            answer.addProperty("status", "FAILURE");
            answer.addProperty("errorMessage", "Unknown reference id");
        } else {
            answer.addProperty("status", "SUCCESS");
            for (String name : new String[]{"referenceId", "txnid", "amount", "threeDSTransStatus", "eci", "cavv"}) {
                if (payment.has(name)) answer.add(name, payment.get(name));
            }
        }
        return answer;
    }

    private JsonObject authorize(Map<String, String> form, HttpExchange exchange) {
        JsonObject payment = null;
        for (JsonObject candidate : payments.values()) {
            if (candidate.get("txnid").getAsString().equals(form.get("txnid"))) payment = candidate;
        }
        JsonObject answer = new JsonObject();
        String error = !hashValid(form, HashStringHelper.join(form.get("key"),
                HashCommand.AuthorizePaymentHash.getHashName(), form.get("txnid"), form.get("amount")))
                ? "Invalid key or hash"
                : payment == null ? "Unknown transaction"
                : !sameAmount(payment.get("amount").getAsString(), form.get("amount")) ? "Amount does not match the payment"
                : null;
        answer.addProperty("status", error == null ? "success" : "failure");
        if (error != null) {
            answer.addProperty("error", error);
        } else {
            answer.addProperty("txnid", form.get("txnid"));
            answer.addProperty("mihpayid", payment.get("referenceId").getAsString());
            answer.addProperty("amount", form.get("amount"));
            answer.addProperty("unmappedstatus", "captured");
        }
        return answer;
    }

    private boolean hashValid(Map<String, String> fields, String hashString) {
        return merchantKey.equals(fields.get("key")) && sha512(hashString + salt).equalsIgnoreCase(fields.get("hash"));
    }

    private static String[] binRow(String cardNumber) {
        for (String[] row : BINS) {
            if (cardNumber != null && cardNumber.startsWith(row[0])) return row;
        }
        return null;
    }

    private static boolean sameAmount(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The ACS's signed challenge data (a JWS), as a 3-D Secure SDK receives it. */
    private String acsSignedContent(String acsTransID, JsonObject sdkInfo) {
        Map<String, Object> content = new HashMap<>();
        content.put("acsTransID", acsTransID);
        content.put("sdkTransID", sdkInfo.has("sdkTransID") ? sdkInfo.get("sdkTransID").getAsString() : null);
        try {
            // The header names only the algorithm, and the key is a new pair made at each start. A
            // real ACS's signed content carries its certificate chain in the header, and a 3-D
            // Secure SDK checks that chain against the card network's root. So this signature
            // cannot be checked that way.
            JWSObject jws = new JWSObject(new JWSHeader(JWSAlgorithm.ES256), new Payload(content));
            jws.sign(new ECDSASigner(acsKey));
            return jws.serialize();
        } catch (JOSEException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves one path: the form body (POST) or query (GET) to the handler, its JSON answer back, 500 on a fault. */
    private void route(String path, BiFunction<Map<String, String>, HttpExchange, JsonObject> handler) {
        server.createContext(path, exchange -> {
            byte[] answer;
            int status = 200;
            try {
                String fields = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
                        : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = handler.apply(parseForm(fields), exchange).toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                answer = "{\"error\":\"internal error\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
