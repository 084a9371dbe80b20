/*
 * Interface for a callback that receives the rate-us dialog and the identifier of the tapped
 * button.
 */
package com.alsavio.fitnessfamily.Managers.RateUs;

import android.app.Dialog;

public interface RateUsCallback {
    void buttonWithIdentifierClicked(Dialog rateUsDialog, String buttonIdentifier);
}
