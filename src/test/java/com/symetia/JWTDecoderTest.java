/*
 * Tests a Synapse class mediator that reads a JWT-shaped token from the ConsumerHeader property
 * and copies claims under its introspection object into message properties. The helper builds a
 * bare message context, optionally sets the token, runs the mediator, and each test checks the
 * resulting properties.
 */
package com.symetia;

import static org.junit.Assert.*;

import java.util.Properties;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.codec.binary.Base64;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.MediatorFactoryFinder;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.Test;

public class JWTDecoderTest {

    // loads the mediator from a sequence's class element, as Synapse does, and runs it
    private static MessageContext mediate(String introspection) throws Exception {
        MessageContext context = new Axis2MessageContext(
                new org.apache.axis2.context.MessageContext(), new SynapseConfiguration(), null);
        // A null argument leaves the header unset, which covers the missing-token path.
        if (introspection != null) {
            String body = "{\"introspection\":" + introspection + "}";
            // The payload is unpadded URL-safe Base64 between a fixed header segment and a dummy
            // signature; the surrounding spaces check that whitespace is tolerated.
            context.setProperty("ConsumerHeader", " e30." + Base64.encodeBase64URLSafeString(body.getBytes("UTF-8")) + ".sig ");
        }
        assertTrue(MediatorFactoryFinder.getInstance().getMediator(AXIOMUtil.stringToOM(
                "<class xmlns=\"http://ws.apache.org/ns/synapse\" name=\"com.symetia.JWTDecoder\"/>"),
                new Properties()).mediate(context));
        return context;
    }

    @Test
    public void setsConsumerNameFromDisplayName() throws Exception {
        // The accented character checks that the payload is decoded as UTF-8.
        assertEquals("Caf\u00e9", mediate("{\"DisplayName\":\"Caf\u00e9\"}").getProperty("consumerName"));
    }

    @Test
    public void copiesPresentCustomAttributesAndSkipsAbsentOnes() throws Exception {
        MessageContext context = mediate("{\"DisplayName\":\"a\",\"tier\":\"Gold\"}");
        assertEquals("Gold", context.getProperty("tier"));
        // No "missing" claim exists in the payload, so no property is set.
        assertNull(context.getProperty("missing"));
    }

    @Test
    public void withoutHeaderSetsNothing() throws Exception {
        assertNull(mediate(null).getProperty("consumerName"));
    }
}
