/*
 * Holds wireless security constants and WFCPElements, which keeps an SSID, a security type and a
 * key in fixed-size arrays with separate lengths. setSSID must run before setPassword for non-WEP
 * types, because the key is derived from the current SSID. load and store copy the same fields
 * from and to a fixed layout starting at byte 41 of a caller's buffer.
 */
package autocenter.devices;

public class MRF24WG {
    public static final int WF_BSSID_LENGTH = 6;
    public static final int WF_SECURITY_OPEN = 0;
    public static final int WF_SECURITY_WEP_40 = 1;
    public static final int WF_SECURITY_WEP_104 = 2;
    public static final int WF_SECURITY_WPA_AUTO_WITH_KEY = 7;

    public static final byte WF_INFRASTRUCTURE         = 0x1;

    public static final int WF_MAX_SECURITY_KEY_LENGTH = 64;
    public static final int WF_MAX_SSID_LENGTH         = 32;


    public static final class WFCPElements
    {
        public byte securityType;

        public byte[] ssid;

        public byte[] securityKey;

        /**
         * The arrays keep their maximum size; these lengths mark how many leading bytes are in
         * use.
         */
        private int ssidLength;
        private int securityKeyLength;

        public WFCPElements()
        {
            securityType = WF_SECURITY_OPEN;
            ssid = new byte[WF_MAX_SSID_LENGTH];
            securityKey = new byte[WF_MAX_SECURITY_KEY_LENGTH];
        }

        public void setPassword(String pwd) throws Throwable {
            // An open network rejects any password. For other types, an empty password keeps an
            // existing key and throws only when no key length is set yet.
            if (securityType == WF_SECURITY_OPEN)
            {
                if (pwd.length() > 0) throw new Throwable("Password not allowed for Open security" );
            }
            else
            {
                if (pwd.length() == 0)
                {
                    if (securityKeyLength == 0)
                    {
                        throw new Throwable("Security type requires specifying a password" );
                    }
                }
                else if(securityType == WF_SECURITY_WEP_40 || securityType == WF_SECURITY_WEP_104) {
                    // The length alone picks the WEP type: 13 characters give WEP_104 and 5 give
                    // WEP_40, whichever WEP type was set before.
                    if(pwd.length() != 5 && pwd.length() != 13)
                        throw new Throwable("Password must be exactly 5 or 13 characters");

                    securityKeyLength = pwd.length();
                    if(securityKeyLength == 13)
                        securityType = WF_SECURITY_WEP_104;
                    else
                        securityType = WF_SECURITY_WEP_40;

                    byte[] b = pwd.getBytes();
                    System.arraycopy(b,0,securityKey,0,b.length);
                } else {
                    // Any other secured type passes the password, the current SSID, 4096 and 32 to
                    // pbkdf2.derive and keeps the returned bytes as the key.
                    byte[] b = pbkdf2.derive(pwd, this.getSSID(), 4096, 32);

                    System.arraycopy(b, 0, securityKey, 0, b.length);
                    securityKeyLength = b.length;
                }
            }
        }

        public String getSSID() {
            return new String(ssid,0,ssidLength);
        }

        public void setSSID(String ssid) throws Throwable {
                byte[] b = ssid.getBytes();
                // The limit applies to the encoded bytes, not to the characters.
                if (b.length > WF_MAX_SSID_LENGTH) {
                    throw new Throwable("SSID name exceeds maximum length" );
                }
                System.arraycopy(b, 0, this.ssid, 0, b.length);
                ssidLength = b.length;
        }

        public void load(byte[] buf)
        {
            // The SSID is at bytes 41-72, then a 6-byte gap, the SSID length at 79, the type at
            // 80, the key at 81-144 and the key length at 145, so the buffer needs at least 146
            // bytes.
            int pos = 41;

            //navigate to ssid_length line.
            System.arraycopy(buf, pos, this.ssid, 0, this.ssid.length);
            pos += this.ssid.length + WF_BSSID_LENGTH;

            ssidLength = buf[pos] & 0xFF;
            pos++;
            // An out-of-range length is reset to 0, so getSSID then returns an empty string.
            if(ssidLength > WF_MAX_SSID_LENGTH)
                ssidLength = 0;

            securityType = buf[pos];
            pos++;

            //navigate to the security key.
            System.arraycopy(buf,pos,this.securityKey,0,this.securityKey.length);
            pos += securityKey.length;

            //navigate to privateSecurityKeyLength.
            securityKeyLength = buf[pos] & 0xFF;
            pos++;
            if(securityKeyLength > WF_MAX_SECURITY_KEY_LENGTH)
                securityKeyLength = 0;

            // The error and channel-list bytes are passed over without being read.
            pos++;	// Error
            pos++;	// Channel List Length
        }

        public void store(byte[] buf)
        {
            // Uses the same layout as load, then writes 0 at byte 146, 1 at byte 147 and 1 at byte
            // 150, so the buffer needs at least 151 bytes.
            int pos = 41;

            //navigate to ssid_length line.
            System.arraycopy(this.ssid, 0, buf, pos, this.ssid.length);
            pos += this.ssid.length + WF_BSSID_LENGTH;

            buf[pos] = (byte) this.ssidLength;
            pos++;

            buf[pos] = this.securityType;
            pos++;

            //navigate to the security key.
            System.arraycopy(this.securityKey,0,buf,pos,this.securityKey.length);
            pos += this.securityKey.length;

            //navigate to privateSecurityKeyLength.
            buf[pos] = (byte)this.securityKeyLength;
            pos++;

            buf[pos] = 0;	// Error
            pos++;
            buf[pos] = 1;	//channelListLength
            pos++;

              // pos is 148 here, so the listen interval goes to byte 150, and bytes 148-149 are
              // left untouched.
              buf[pos+2] = 1;	//listenInterval
        }
    }
}
