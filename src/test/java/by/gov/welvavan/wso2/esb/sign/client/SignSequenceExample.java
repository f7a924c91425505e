/*
 * Turns a sequence XML file into a Synapse mediator and runs one message through it, returning the
 * message context so callers read the signing properties. `mediate` is shared by the test and by
 * `main`. No deployment or Axis2 transport is started, only a bare configuration and environment.
 */
package by.gov.welvavan.wso2.esb.sign.client;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.MediatorFactoryFinder;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;

/**
 * Does the ESB's part, and no more: builds a Synapse sequence from an XML file with Synapse's own
 * factories, mediates a default SOAP 1.1 message through it and prints the signature properties.
 * Arguments: [sequence file], by default the shipped example sequence.
 */
public class SignSequenceExample {

    public static final String EXAMPLE_SEQUENCE = "src/test/resources/sign-sequence.xml";

    public static MessageContext mediate(String sequenceFile) throws Exception {
        OMElement element;
        try (InputStream in = new FileInputStream(sequenceFile)) {
            element = OMXMLBuilderFactory.createOMBuilder(in).getDocumentElement();
            // Forces Axiom to build the whole tree before try-with-resources closes the stream;
            // Axiom builds lazily, so without this the mediator factory could read from a closed
            // stream.
            element.build();
        }
        // The mediator factory gets empty properties, so the sequence XML must carry all its
        // settings.
        Mediator sequence = MediatorFactoryFinder.getInstance().getMediator(element, new Properties());
        SynapseConfiguration configuration = new SynapseConfiguration();
        // The environment and the message context share this one configuration.
        SynapseEnvironment environment = new Axis2SynapseEnvironment(
                new ConfigurationContext(new AxisConfiguration()), configuration);
        MessageContext mc = new Axis2MessageContext(
                new org.apache.axis2.context.MessageContext(), configuration, environment);
        // The default SOAP 1.1 envelope has an empty body, so anything that gets signed must be
        // produced by the sequence itself.
        mc.setEnvelope(OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope());
        // The boolean result of `mediate` is ignored; callers see only the properties left on
        // `mc`.
        sequence.mediate(mc);
        return mc;
    }

    public static void main(String[] args) throws Exception {
        // The first argument, if any, replaces the example sequence path.
        MessageContext mc = mediate(args.length > 0 ? args[0] : EXAMPLE_SEQUENCE);
        System.out.println(SignClientMediator.SIGN_PKCS7 + ": " + mc.getProperty(SignClientMediator.SIGN_PKCS7));
        System.out.println(SignClientMediator.SIGN_KEY_STRING + ": " + mc.getProperty(SignClientMediator.SIGN_KEY_STRING));
    }
}
