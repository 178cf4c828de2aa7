// Stand-in for reCAPTCHA (package com.google.android.gms.recaptcha), not the real library:
// the token execute answers.
package com.google.android.gms.recaptcha;

public class RecaptchaResultData {
    private final String m_kToken;

    RecaptchaResultData(String token) {
        m_kToken = token;
    }

    public String getTokenResult() { return m_kToken; }
}
