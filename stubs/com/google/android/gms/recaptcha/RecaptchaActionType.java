// Stand-in for reCAPTCHA (package com.google.android.gms.recaptcha), not the real library:
// the action's name.
package com.google.android.gms.recaptcha;

public class RecaptchaActionType {
    final String m_kName;

    public RecaptchaActionType(String name) {
        m_kName = name;
    }
}
