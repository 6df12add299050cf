package autocenter.devices;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2-HMAC-SHA1: the WPA key from the passphrase with the SSID as salt.
 */
public class pbkdf2 {
    public static byte[] derive(String pwd, String ssid, int iterations, int length) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(), ssid.getBytes(), iterations, length * 8);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }
}
