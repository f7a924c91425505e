/*
 * Carries the JSON body exchanged with the signing service: the mediator fills content and
 * signMethod for the request, and reads the response back into the same type to get certificate
 * and pkcs7Base64sign. Gson maps each field to a JSON key of the same name.
 */
package by.gov.welvavan.wso2.esb.sign.client;

public class DigestModel {
    private String content;
    private String signMethod;
    private String certificate;
    private String pkcs7Base64sign;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSignMethod() {
        return signMethod;
    }

    public void setSignMethod(String signMethod) {
        this.signMethod = signMethod;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getPkcs7Base64sign() {
        return pkcs7Base64sign;
    }

    public void setPkcs7Base64sign(String pkcs7Base64sign) {
        this.pkcs7Base64sign = pkcs7Base64sign;
    }

}
