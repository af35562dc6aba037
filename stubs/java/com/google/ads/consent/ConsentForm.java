// Stand-in for the Consent SDK's ConsentForm: a plain dialog offering the enabled options; the choice is stored and reported.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final List<ConsentStatus> options = new ArrayList<>();
    private boolean loaded;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        if (builder.personalizedAdsOption)
            options.add(ConsentStatus.PERSONALIZED);
        if (builder.nonPersonalizedAdsOption)
            options.add(ConsentStatus.NON_PERSONALIZED);
    }

    /** Nothing to fetch: reports onConsentFormLoaded, posted on the main thread. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null)
                    listener.onConsentFormLoaded();
            }
        });
    }

    /** Shows the options; a pick stores the status in ConsentInformation and closes the form with it. */
    public void show() {
        if (!loaded) {
            if (listener != null)
                listener.onConsentFormError("Consent form is not ready to be displayed.");
            return;
        }
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = options.get(i) == ConsentStatus.PERSONALIZED ? "Personalized ads" : "Non-personalized ads";
        new AlertDialog.Builder(context)
                .setTitle("Ads consent")
                .setCancelable(false)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus status = options.get(which);
                        ConsentInformation.getInstance(context).setConsentStatus(status);
                        // userPrefersAdFree is always false here, since this form offers no
                        // ad-free choice.
                        if (listener != null)
                            listener.onConsentFormClosed(status, false);
                    }
                })
                .show();
        if (listener != null)
            listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        /**
         * Stored but never shown, whereas the real consent form links to this privacy policy.
         */
        private final URL privacyPolicyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
            this.privacyPolicyUrl = privacyPolicyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
