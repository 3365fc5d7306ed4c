/*
 * Decodes the payload of a JWT held in a message property and copies fields from its nested
 * "introspection" object into message properties. The consumer display name is copied first, then
 * any extra attribute names listed in a comma-separated environment variable. The mediator returns
 * true whenever it finishes, so mediation goes on whether or not a token was present.
 */
package com.symetia;

import java.nio.charset.StandardCharsets;
import org.apache.commons.codec.binary.Base64;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.json.JSONObject;

public class JWTDecoder  extends AbstractMediator {

    private static final String HEADER_NAME="ConsumerHeader";
    private static final String INTROSPECTION = "introspection";
    private static final String APP_NAME = "DisplayName";
    private static final String CONSUMER_NAME_PROPERTY = "consumerName";
    private static final String CUSTOM_ATTR_PROPERTY = "customAttributeArr";

    @Override
    public boolean mediate(MessageContext context) {

        log.info("starting the jwt decoding....");

        if(context.getProperty(HEADER_NAME)!=null) {
            log.info("JWT token received");
            String jwtToken = ((String) context.getProperty(HEADER_NAME)).trim();

            // the JWT payload is the second dot-separated segment
            String[] split_string = jwtToken.split("\\.");
            // Index 1 is the payload, so for "aaa.bbb.ccc" this yields "bbb".
            String base64EncodedBody = split_string[1];

            // URL-safe mode decodes the '-' and '_' characters JWTs use in place of '+' and '/'.
            Base64 base64Url = new Base64(true);
            String body = new String(base64Url.decode(base64EncodedBody), StandardCharsets.UTF_8);

            JSONObject jwtbody = new JSONObject(body);

            JSONObject introspectionObj = (JSONObject) jwtbody.get(INTROSPECTION);
            String consumerName = introspectionObj.get(APP_NAME).toString();
            log.info("Consumer Name : "+consumerName);
            // set consumer name property
            context.setProperty(CONSUMER_NAME_PROPERTY,consumerName);

            String attrArray = System.getenv(CUSTOM_ATTR_PROPERTY);
            log.info("Custom Attribute Array :"+attrArray);
            if (attrArray != null) {
                // Entries are not trimmed, so "a, b" looks up the key " b" with its leading space.
                String[] attrList = attrArray.split(",");

                for(String customAttr: attrList){
                    try{
                        // JSONObject.get throws when the key is absent, and the catch below skips
                        // that attribute and keeps the loop going.
                        Object customAttrObj = introspectionObj.get(customAttr);
                        log.info(customAttr + " : " + customAttrObj.toString());
                        // set custom attribute property
                        context.setProperty(customAttr,customAttrObj.toString());
                    }catch (Exception e) {
                        log.info(customAttr + " is not available ");
                        continue;
                    }
                }
            }

        }
        return true;
    }

}
