// Stand-in for reCAPTCHA (package com.google.android.gms.recaptcha), not the real library:
// the handle init gives, valid until closed.
package com.google.android.gms.recaptcha;

public class RecaptchaHandle {
    final String m_kSiteKey;
    private boolean m_bOpen = true;
    private int m_nCount = 0;

    RecaptchaHandle(String siteKey) {
        m_kSiteKey = siteKey;
    }

    synchronized boolean isOpen() { return m_bOpen; }

    synchronized void close() { m_bOpen = false; }

    synchronized int nextCount() { return ++m_nCount; }
}
