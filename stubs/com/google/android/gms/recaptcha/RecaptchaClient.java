// Stand-in for reCAPTCHA (package com.google.android.gms.recaptcha), not the real library.
// init gives a handle for a non-empty site key; execute with an open handle gives a token made
// from the key, the action and the handle's counter; close closes the handle. Every call answers
// a completed Task; a failure is an ApiException with a CommonStatusCodes code.
package com.google.android.gms.recaptcha;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecaptchaClient {
    RecaptchaClient() {}

    private static <T> Task<T> fail(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }

    public Task<RecaptchaHandle> init(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) return fail(CommonStatusCodes.DEVELOPER_ERROR);
        return Tasks.forResult(new RecaptchaHandle(siteKey));
    }

    public Task<RecaptchaResultData> execute(RecaptchaHandle handle, RecaptchaAction action) {
        if (handle == null || !handle.isOpen()) return fail(CommonStatusCodes.DEVELOPER_ERROR);
        return Tasks.forResult(new RecaptchaResultData(
                handle.m_kSiteKey + "." + action.m_ActionType.m_kName + "." + handle.nextCount()));
    }

    public Task<Boolean> close(RecaptchaHandle handle) {
        if (handle == null || !handle.isOpen()) return fail(CommonStatusCodes.DEVELOPER_ERROR);
        handle.close();
        return Tasks.forResult(true);
    }
}
