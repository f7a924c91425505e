/*
 * Runs the example sequence against a live HSM stub and checks the two properties the mediator
 * leaves on the message context. The stub is started first on the port from conf.properties, and
 * `SignSequenceExample.mediate` drives the sequence. The key property must equal Base64 of that
 * stub's certificate. The PKCS#7 property must decode to CMS SignedData with one signer that
 * verifies against that certificate and with the expected `register_request` XML attached. A
 * second run checks that an escaped ampersand in the sequence file stays escaped in the signed
 * content.
 */
package by.gov.welvavan.wso2.esb.sign.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hsm.HsmSignStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collection;

import org.apache.synapse.MessageContext;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

public class SignClientMediatorTest {

    @Test
    public void sequenceSignsRegisterRequestWithHsmCertificate() throws Exception {
        // The stub makes a new key and certificate each time it starts, so the expected
        // certificate must come from this instance; a match proves the mediator reached this stub.
        HsmSignStub hsm = new HsmSignStub(HsmSignStub.configuredPort());
        try {
            MessageContext mc = SignSequenceExample.mediate(SignSequenceExample.EXAMPLE_SEQUENCE);

            String signKey = (String) mc.getProperty(SignClientMediator.SIGN_KEY_STRING);
            assertEquals(Base64.getEncoder().encodeToString(hsm.getCertificate().getEncoded()), signKey);
            // The certificate is rebuilt from the mediator's own property, not taken from the
            // stub, so the verification below also checks that property.
            X509CertificateHolder certificate = new X509CertificateHolder(Base64.getDecoder().decode(signKey));
            CMSSignedData signed = new CMSSignedData(
                    Base64.getDecoder().decode((String) mc.getProperty(SignClientMediator.SIGN_PKCS7)));
            Collection<SignerInformation> signers = signed.getSignerInfos().getSigners();
            // One signer is expected because the stub's `sign` adds a single signer info
            // generator.
            assertEquals(1, signers.size());
            assertTrue(signers.iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
            // The comparison is exact: the serialized payload has no whitespace between elements
            // and no namespace declarations, so any change in how the payload is written breaks
            // it.
            assertEquals("<ws:register_request><ws:cover>"
                    + "<typ:message_id>9d3c1a52-6f1e-4b7a-a0d4-2f5e8c7b1e01</typ:message_id>"
                    + "<typ:message_type><typ:type>-2</typ:type><typ:code>88</typ:code></typ:message_type>"
                    + "<typ:message_time>2026-12-12T10:15:30</typ:message_time>"
                    + "<typ:message_source><typ:code>420</typ:code><typ:type>1</typ:type></typ:message_source>"
                    + "</ws:cover><ws:request><ws:person_request>"
                    + "<ws:request_id>REQ-0001</ws:request_id>"
                    + "<ws:identif_number>3140589A001PB7</ws:identif_number>"
                    + "</ws:person_request></ws:request></ws:register_request>",
                    new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8));

            // A temporary copy of the sequence is used so the shipped example file stays
            // unchanged.
            File sequence = File.createTempFile("sign-sequence", ".xml");
            sequence.deleteOnExit();
            // In the file, "Smith &amp; Sons" parses to the text "Smith & Sons", so the check
            // below proves the mediator writes it back escaped rather than signing a bare "&".
            Files.write(sequence.toPath(), new String(Files.readAllBytes(Paths.get(SignSequenceExample.EXAMPLE_SEQUENCE)),
                    StandardCharsets.UTF_8).replace("REQ-0001", "Smith &amp; Sons").getBytes(StandardCharsets.UTF_8));
            mc = SignSequenceExample.mediate(sequence.getPath());
            signed = new CMSSignedData(Base64.getDecoder().decode((String) mc.getProperty(SignClientMediator.SIGN_PKCS7)));
            assertTrue(new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8)
                    .contains("<ws:request_id>Smith &amp; Sons</ws:request_id>"));
        } finally {
            // Stopping in finally frees the configured port even when an assertion fails, so later
            // runs can bind it.
            hsm.stop();
        }
    }
}
