// Stand-in for reCAPTCHA (package com.google.android.gms.recaptcha), not the real library:
// the entry point RecaptchaMgr gets its client from.
package com.google.android.gms.recaptcha;

import android.content.Context;

public final class Recaptcha {
    private Recaptcha() {}

    public static RecaptchaClient getClient(Context context) { return new RecaptchaClient(); }
}
