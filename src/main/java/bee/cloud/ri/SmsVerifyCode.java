/*
 * Sends a verification code to a mobile phone number.
 */
package bee.cloud.ri;

public interface SmsVerifyCode {

    void send(String mobilePhone,String verifyCode);
}
