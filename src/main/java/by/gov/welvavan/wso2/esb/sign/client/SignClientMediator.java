/*
 * A Synapse mediator that asks an HTTP signing service to sign a fixed XML register request built
 * from message-context properties, then stores the returned signature and certificate back on the
 * context. mediate reads six context properties and the service base URL from conf.properties,
 * builds and escapes the XML, and posts it as a DigestModel through a JsonRestClient made by
 * createRestClient. It closes that client before it updates the context. A missing properties
 * file, an I/O error or a non-200 status each end mediation with an exception; otherwise mediate
 * returns true so the flow continues.
 */
package by.gov.welvavan.wso2.esb.sign.client;

import client.JsonRestClient;
import client.builder.RestClientBuilder;
import client.reader.ResponseReader;

import com.google.gson.GsonBuilder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class SignClientMediator extends AbstractMediator {

    private static final Log log = LogFactory.getLog(SignClientMediator.class);

    /**
     * Context property names; mediate sets SIGN_PKCS7 and SIGN_KEY_STRING after a successful
     * signing call.
     */
    public static final String SIGN_DATA = "custom.sign";
    public static final String SIGN_KEY_STRING = "custom.signKey";
    public static final String SIGN_TIME = "custom.signTime";
    public static final String SIGN_PKCS7 = "custom.pkcs7";

    public boolean mediate(MessageContext mc) {
        // Each property is cast to String, so a value of another type stored under these names
        // fails with ClassCastException. An absent one is null.
        String message_id = (String) mc.getProperty("message_id");
        String message_time = (String) mc.getProperty("message_time");
        String code = (String) mc.getProperty("code");
        String type = (String) mc.getProperty("type");
        String request_id = (String) mc.getProperty("request_id");
        String identif_number = (String) mc.getProperty("identif_number");
        Properties properties = new Properties();
        String propFileName =  "conf.properties";
        // Loaded from the classpath on every call; if missing or unreadable, mediation ends with an
        // exception.
        InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(propFileName);
        if (inputStream != null) {
            try {
                properties.load(inputStream);
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        } else {
            try {
                throw new FileNotFoundException("property file '" + propFileName + "' not found in classpath");
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        log.info("Variables get from context: message_id = " + message_id + " message_time = " + message_time + " request_id = " + request_id + " identif_number = " + identif_number);
        // Fixed type -2 and code 88 in the cover; context values are XML-escaped, and a null property
        // appears as the text "null".
        String sign_str = "<ws:register_request>" +
                "<ws:cover>" +
                "<typ:message_id>" + escape(message_id) + "</typ:message_id>" +
                "<typ:message_type>" +
                "<typ:type>-2</typ:type>" +
                "<typ:code>88</typ:code>" +
                "</typ:message_type>" +
                "<typ:message_time>" + escape(message_time) +"</typ:message_time>" +
                "<typ:message_source>" +
                "<typ:code>" + escape(code) + "</typ:code>" +
                "<typ:type>" + escape(type) + "</typ:type>" +
                "</typ:message_source>" +
                "</ws:cover>" +
                "<ws:request>" +
                "<ws:person_request>" +
                "<ws:request_id>" +  escape(request_id) + "</ws:request_id>" +
                "<ws:identif_number>" +  escape(identif_number) + "</ws:identif_number>" +
                "</ws:person_request>" +
                "</ws:request>" +
                "</ws:register_request>";
        log.info("signing string: " + sign_str);
        String content = null;
        try {
            content = Base64.getEncoder().encodeToString(sign_str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base URL of the signing service; the path /hsm/hsm-sign is appended when posting.
        String HsmUrl = properties.getProperty("HSM.url");
        DigestModel digestModel = new DigestModel();
        digestModel.setContent(sign_str);
        digestModel.setSignMethod("pkcs7Attached");
        JsonRestClient<DigestModel> restClient = createRestClient();
        DigestModel respDigestModel;
        try {
            log.info("execute Rest client to");
            // The null header map is skipped by setHeaders; the JSON content type comes from the
            // entity itself.
            HttpResponse httpResponse = restClient.post(digestModel, HsmUrl + "/hsm/hsm-sign", null);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            log.info("status code =: " + statusCode);
            // Any status other than 200, including other 2xx codes, aborts with an exception; the
            // finally block still closes the client.
            if (statusCode != HttpStatus.SC_OK) {
                throw new RuntimeException("Bad responce status " + statusCode);
            }
            HttpEntity entity = httpResponse.getEntity();
            // The body is read here, inside the try, because the finally block closes the client
            // and with it the connection the entity is streamed from.
            respDigestModel = ResponseReader.read(entity, DigestModel.class);
        } finally {
            restClient.close();
        }
        log.info("certificate: " + respDigestModel.getCertificate() + " \npkcs7base64sign: " + respDigestModel.getPkcs7Base64sign());
        log.info("set properties to MessageContext");


        // A field absent from the response is stored on the context as null.
        mc.setProperty(SIGN_PKCS7, respDigestModel.getPkcs7Base64sign());
        mc.setProperty(SIGN_KEY_STRING, respDigestModel.getCertificate());

        new GsonBuilder().disableHtmlEscaping().create();
        return true;
    }



    /**
     * Builds a fresh HTTP client per call; mediate closes it once the response is read.
     */
    private JsonRestClient<DigestModel> createRestClient() {
        // Each call builds a new client, so nothing pooled carries over between messages.
        CloseableHttpClient client = new RestClientBuilder().httpsWithAllValidCertificates().build();
        JsonRestClient<DigestModel> restClient = new JsonRestClient<>(client);
        return restClient;
    }

    /**
     * String.valueOf turns null into "null". & is replaced first so the & in entities added by the
     * later replacements is not escaped again: "a<b&c" becomes "a&lt;b&amp;c", not
     * "a&amp;lt;b&amp;c". Quotes are left as they are, which is enough for element text.
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
