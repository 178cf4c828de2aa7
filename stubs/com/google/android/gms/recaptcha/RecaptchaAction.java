// Stand-in for reCAPTCHA (package com.google.android.gms.recaptcha), not the real library:
// the action execute is asked to verify.
package com.google.android.gms.recaptcha;

public class RecaptchaAction {
    final RecaptchaActionType m_ActionType;

    public RecaptchaAction(RecaptchaActionType actionType) {
        m_ActionType = actionType;
    }
}
