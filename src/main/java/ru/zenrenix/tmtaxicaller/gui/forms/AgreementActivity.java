/*
 * A screen that downloads the agreement text from the payment gateway and shows it in a web
 * fragment. onCreate shows a progress dialog and subscribes to the request. On success, the text
 * replaces the content container with a CommonWebFragment, and that fragment's load callbacks
 * either hide the progress dialog or report a network error. A stream error or an error result
 * also hides the progress and shows the network error message. The subscription is kept so
 * onDestroy can cancel it.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResult;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultError;
import ru.zenrenix.tmtaxicaller.api.payment.ApiResultSuccess;
import ru.zenrenix.tmtaxicaller.api.payment.PaymentGateServiceWrapper;
import ru.zenrenix.tmtaxicaller.wrap.MessageProvider;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class AgreementActivity extends TaxiCallerActivity implements CommonWebFragment.CommonWebFragmentListener {
    /**
     * Starts this screen from any caller that has a context; no intent extras are passed.
     */
    public static void showAgreement(Context context) {
        Intent intent = new Intent(context, AgreementActivity.class);
        context.startActivity(intent);
    }

    private String agreementText;
    private Subscription agreementRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        showProgressDialog(false);

        // Results are handled on the main thread because they touch the UI and fragments; the
        // request ends with the activity.
        agreementRequest = PaymentGateServiceWrapper.instance().getAgreementText().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult<String>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showNetworkError();
                    }

                    @Override
                    public void onNext(ApiResult<String> stringApiResult) {
                        // Any result that is not an ApiResultError is cast to ApiResultSuccess, so
                        // any other ApiResult subtype would throw ClassCastException here.
                        if (stringApiResult instanceof ApiResultError) {
                            showNetworkError();
                        } else {
                            agreementText = ((ApiResultSuccess<String>) stringApiResult).getResult();
                            addWebFragment(agreementText);
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // The null guard covers the case where the subscription was never assigned.
        if (agreementRequest != null)
            agreementRequest.unsubscribe();
        super.onDestroy();
    }

    private void addWebFragment(String agreementText) {
        // replace is used instead of add, so a repeated call leaves a single fragment in the
        // content container.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, CommonWebFragment.newInstanceFromString(agreementText))
                .commit();
    }

    /**
     * Shared by three failure paths: a stream error, an error result, and a page load error
     * reported by the fragment.
     */
    private void showNetworkError() {
        hideProgressDialog();
        MessageProvider.showMessage(this, R.string.errorNetwork);
    }

    @Override
    public void onLoadFinished() {
        hideProgressDialog();
    }

    @Override
    public void onLoadError() {
        showNetworkError();
    }

    @Override
    protected int getTitleId() {
        return R.string.title_activity_agreement;
    }
}
