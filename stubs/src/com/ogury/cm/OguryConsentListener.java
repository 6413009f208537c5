// Stand-in for Ogury's consent listener (com.ogury.cm.OguryConsentListener, not served).
package com.ogury.cm;

import com.ogury.core.OguryError;

public interface OguryConsentListener {

    void onComplete(OguryChoiceManager.Answer answer);

    void onError(OguryError oguryError);
}
