/*
 * Stand-in for the HSM signing service, an outside server with a signing device behind it.
 * It is not that service: it signs with an RSA key and a self-signed certificate made at its start.
 * POST /hsm/hsm-sign takes JSON {content, signMethod}; for signMethod "pkcs7Attached" it answers
 * {certificate, pkcs7Base64sign}: Base64 of the certificate's DER and of a CMS SignedData
 * (SHA256withRSA, content attached, certificate included). Anything else is answered 400.
 * Run by main, it serves on the port of HSM.url in conf.properties.
 */
package hsm;

import by.gov.welvavan.wso2.esb.sign.client.DigestModel;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.CollectionStore;

public class HsmSignStub {

    private final Gson gson = new Gson();
    private final KeyPair keyPair;
    private final X509CertificateHolder certificate;
    private final HttpServer server;

    public HsmSignStub(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=HSM signing stand-in");
        long now = System.currentTimeMillis();
        certificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
                new Date(now + 365L * 24 * 3600 * 1000), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/hsm/hsm-sign", this::handle);
        server.start();
    }

    public X509CertificateHolder getCertificate() {
        return certificate;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        String body = "";
        try {
            DigestModel request = gson.fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), DigestModel.class);
            if ("POST".equals(exchange.getRequestMethod()) && request != null && request.getContent() != null
                    && "pkcs7Attached".equals(request.getSignMethod())) {
                DigestModel reply = new DigestModel();
                reply.setCertificate(Base64.getEncoder().encodeToString(certificate.getEncoded()));
                reply.setPkcs7Base64sign(Base64.getEncoder().encodeToString(
                        sign(request.getContent().getBytes(StandardCharsets.UTF_8))));
                status = 200;
                body = gson.toJson(reply);
            }
        } catch (JsonParseException e) {
            // malformed JSON is a bad request too
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private byte[] sign(byte[] content) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()), certificate));
        generator.addCertificates(new CollectionStore<>(Collections.singletonList(certificate)));
        return generator.generate(new CMSProcessableByteArray(content), true).getEncoded(ASN1Encoding.DER);
    }

    /** The port of HSM.url in conf.properties on the classpath. */
    public static int configuredPort() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = HsmSignStub.class.getClassLoader().getResourceAsStream("conf.properties")) {
            properties.load(in);
        }
        return new URL(properties.getProperty("HSM.url")).getPort();
    }

    public static void main(String[] args) throws Exception {
        int port = configuredPort();
        new HsmSignStub(port);
        System.out.println("HSM signing stand-in listening on port " + port);
    }
}
