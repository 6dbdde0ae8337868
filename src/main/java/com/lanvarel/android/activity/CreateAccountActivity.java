/*
 * Creates an account that is checked with a server-issued captcha. onCreate shows a loading
 * spinner. If RuntimeCache.KEY is null, it runs mobileInitCall first and fetches the captcha when
 * that call finishes; otherwise it fetches the captcha at once. getCaptcha stores the reply's Hc
 * and Hcd in fields and builds an https image URL for setCaptcha. setCaptcha downloads the image
 * bytes, decodes them, shows the image and dismisses the spinner. The button checks the input and
 * sends it with the stored Hc and Hcd. A failed reply carries a new captcha, which replaces the
 * image and both fields, so each retry sends the pair that belongs to the image shown.
 */
package com.lanvarel.android.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanvarel.android.http.AsyncHttpConnectionHandler;
import com.lanvarel.android.http.ConnectionManager;
import com.lanvarel.android.http.MobileInitCallHandler;
import com.lanvarel.android.http.ServerCommunicationHandler;
import com.lanvarel.android.http.ServerCommunicationListener;
import com.lanvarel.android.model.ImageDownloadTask;
import com.lanvarel.android.utils.Configuration;
import com.lanvarel.android.utils.RBLogger;
import com.lanvarel.android.utils.RBTracker;
import com.lanvarel.android.utils.RuntimeCache;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends RBBaseActivity {

    EditText user_email;
    EditText user_pass;
    EditText user_pass_confirm;
    EditText captcha;
    ImageView captchaImg;
    FrameLayout createAccount;
    ImageDownloadTask task;
    int taskID = 5678;
    boolean validEmail;

    /** get Captcha Image and info from server */
    protected void getCaptcha() {
        // Each listener in this class keeps its own aborted flag, so aborting one request silences
        // only that listener's callbacks.
        ServerCommunicationHandler.getInstance().getcaptcha(
                new ServerCommunicationListener() {
                    private boolean aborted = false;

                    @Override
                    public void connectionAborted() {
                        aborted = true;
                    }

                    @Override
                    public void connectionError(int err) {
                        if (aborted) {
                            return;
                        }
                        showConnectionError(err);
                    }

                    @Override
                    public void dataReceived(byte[] data) {
                        if (aborted) {
                            return;
                        }
                        try {
                            String response = new String(data, "UTF-8");
                            JSONObject reader = new JSONObject(response);
                            JSONObject object = reader.getJSONObject("d");
                            // These two values are sent unchanged with createAccount. They must
                            // match the captcha image on screen, which setCaptcha loads from the
                            // same reply.
                            Hc = object.getString("Hc");
                            Hcd = object.getString("Hcd");
                            RBLogger.i(this, "captcha Hc : " + Hc);
                            RBLogger.i(this, "captcha Hcd : " + Hcd);
                            RBLogger.i(this, "captcha Img : " + object.getString("Img"));

                            StringBuilder builder = new StringBuilder("https://");
                            builder.append(Configuration.DOMAIN).append("/Account")
                                    .append("/").append(object.getString("Img"));
                            setCaptcha(builder.toString(), 1);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without d, Hc, Hcd or Img ends here. The loading spinner is
                            // replaced by the json_error alert, and no image is requested.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog(DIALOG_PROGRESS_SPINNER);
                                    alertBoxMsg = getString(R.string.json_error);
                                    showDialog(DIALOG_ALERT);
                                }
                            });
                        }

                    }

                    @Override
                    public void status(int event, int percent) {
                    }
                });

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration arg0) {
        InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        super.onConfigurationChanged(arg0);
    }

    String Hc;
    String Hcd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createaccount_layout);

        // The spinner covers the key and captcha requests. It is dismissed once the captcha image
        // is shown.
        showDialog(DIALOG_PROGRESS_SPINNER);
        progressDialog.setMessage(getString(R.string.loading));
        // Cancelling the loading spinner calls ConnectionManager.shutDown and then closes the
        // screen.
        progressDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                RBLogger.d(this, "Shutting down connections");
                ConnectionManager.getInstance().shutDown();
                finish();
            }
        });


        // captchaImg is looked up before any request starts, so the image callback in setCaptcha
        // has a view to draw into.
        captchaImg = (ImageView) findViewById(R.id.captchaimage);
        if (RuntimeCache.KEY == null) {
            RBLogger.d(this, "No Key. Get Key");

            // With no key yet, the captcha request waits for the init call. callFinished runs the
            // base handling first, then getCaptcha.
            ServerCommunicationHandler.getInstance().mobileInitCall(new MobileInitCallHandler() {
                @Override
                public void callFinished() {
                    super.callFinished();
                    getCaptcha();
                }
            });

        } else {
            RBLogger.d(this, "Key exists");
            getCaptcha();
        }

        user_email = (EditText) findViewById(R.id.txt_box_email_address);
        user_pass = (EditText) findViewById(R.id.txt_box_password);
        user_pass_confirm = (EditText) findViewById(R.id.txt_box_password2);
        captcha = (EditText) findViewById(R.id.txt_box_captcha);
        findViewById(R.id.create_account_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String email_address = user_email.getText().toString();
                String user_password = user_pass.getText().toString();
                String user_confirm_password = user_pass_confirm.getText().toString();
                String captchaCode = captcha.getText().toString();

                // Checks run in a fixed order: email present, email format, passwords match,
                // password rules, then captcha present. Each failure sets alertBoxMsg before
                // showDialog(DIALOG_ALERT) and returns, so nothing is sent.
                if (email_address.length() > 0) {
                    if (isEmailValid(email_address)) {
                        RBLogger.d(this, "Valid Email");

                        // compareTo() == 0 means exact, case-sensitive equality of the two
                        // password fields.
                        if (user_password.compareTo(user_confirm_password) == 0) {
                            // Passwords match

                            RBLogger.i(this, "Passwords match");
                            // A valid password falls through to the captcha check below.
                            if (isPasswordValid(user_password)) {

                                RBLogger.d(this, "Valid password");
                            } else {
                                RBLogger.d(this, "Invalid password");
                                alertBoxMsg = getString(R.string.invalidPassMessage);
                                showDialog(DIALOG_ALERT);
                                return;
                            }

                        } else {
                            RBLogger.i(this, "Passwords did not match");
                            alertBoxMsg = getString(R.string.diffPassMessage);
                            showDialog(DIALOG_ALERT);
                            return;
                        }
                    } else {
                        RBLogger.d(this, "Invalid Email");
                        alertBoxMsg = getString(R.string.invalidEmailMessage);
                        showDialog(DIALOG_ALERT);
                        return;
                    }
                } else {
                    RBLogger.d(this, "No Email");
                    alertBoxMsg = getString(R.string.noEmailMessage);
                    showDialog(DIALOG_ALERT);
                    return;
                }

                // Only an empty field is rejected. Text made only of spaces passes and is sent as
                // typed.
                if (captchaCode.equals("")) {
                    alertBoxMsg = getString(R.string.entercode);
                    showDialog(DIALOG_ALERT);
                    return;
                }

                showDialog(DIALOG_PROGRESS_SPINNER);
                progressDialog.setMessage("Creating Account");

                // Hc and Hcd are read from the fields when the button is pressed. They hold the
                // values from the latest captcha reply, whether from getCaptcha or from a failed
                // create.
                ServerCommunicationHandler.getInstance().createAccount(
                        new ServerCommunicationListener() {
                            private boolean aborted = false;

                            @Override
                            public void connectionAborted() {
                                aborted = true;
                            }

                            @Override
                            public void connectionError(int err) {
                                if (aborted) {
                                    return;
                                }
                                RBLogger.d(this, "connection error in create account call.");
                                showConnectionError(err);
                            }

                            @Override
                            public void dataReceived(byte[] data) {
                                if (aborted) {
                                    return;
                                }
                                try {
                                    final String response = new String(data, "UTF-8");
                                    RBLogger.i(this, "Sever response on create " + response);

                                    JSONObject reader = new JSONObject(response);
                                    final JSONObject result = reader.getJSONObject("d");
                                    RBLogger.i(this, "Sucess " + result.getBoolean("success"));

                                    if (result.getBoolean("success")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissDialog(DIALOG_PROGRESS_SPINNER);
                                                // The result code 11 is set before finish(), so it
                                                // is the code that reaches the calling screen.
                                                setResult(11);
                                                RuntimeCache.LOGGED_IN = true;
                                                // The tracker is given the application before the
                                                // create-account event is tracked.
                                                RBTracker.getInstance().setApplication(getApplication());
                                                RBTracker.getInstance().trackCreateAccount(getApplication());
                                                finish();

                                            }
                                        });
                                    } else {
                                        RBLogger.i(this, "Account not Created");
                                        dismissDialog(DIALOG_PROGRESS_SPINNER);
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    // message is read inside the runnable. If it is
                                                    // missing, the JSONException is caught here and no
                                                    // alert appears.
                                                    alertBoxMsg = result.getString("message");
                                                    showDialog(DIALOG_ALERT);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });

                                        // If captcha or any of its keys is missing, the outer
                                        // catch shows json_error. Hc and Hcd then keep their
                                        // earlier values.
                                        JSONObject captcha = result.getJSONObject("captcha");
                                        StringBuilder builder = new StringBuilder("https://");
                                        builder.append(Configuration.DOMAIN).append("/Account")
                                                .append("/").append(captcha.getString("Img"));

                                        // The new image request starts before Hc and Hcd are
                                        // replaced. Both updates happen in this same callback.
                                        setCaptcha(builder.toString(), 1);

                                        Hc = captcha.getString("Hc");
                                        Hcd = captcha.getString("Hcd");
                                        RBLogger.i(this, "captcha Hc : " + Hc);
                                        RBLogger.i(this, "captcha Hcd : " + Hcd);
                                        RBLogger.i(this,
                                                "captcha Img : " + captcha.getString("Img"));
                                    }

                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismissDialog(DIALOG_PROGRESS_SPINNER);
                                            alertBoxMsg = getString(R.string.json_error);
                                            showDialog(DIALOG_ALERT);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void status(int event, int percent) {

                            }
                        }, email_address, user_password, captchaCode, Hc, Hcd);

            }
        });

    }

    public void setCaptcha(String url, int view) {
        // ServerCommunicationHandler.getCaptcha, called with url, delivers raw image bytes to
        // dataReceived below. This differs from getcaptcha, whose reply is JSON.
        ServerCommunicationHandler.getInstance().getCaptcha(new ServerCommunicationListener() {

            private boolean aborted = false;

            @Override
            public void connectionAborted() {
                aborted = true;
            }

            @Override
            public void connectionError(final int err) {
                if (aborted) {
                    return;
                }
                showConnectionError(err);

                RBLogger.e(this, "error: "
                        + AsyncHttpConnectionHandler.getMessage(err));

            }

            @Override
            public void dataReceived(byte[] img) {
                if (aborted) {
                    return;
                }

                // Logs only the byte count, not the image data.
                RBLogger.d(this, "Data received :" + img.length);
                // BitmapFactory returns null for bytes it cannot decode. In that case nothing is
                // shown and the spinner stays up.
                final Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                if (bitmap != null) {
                    RBLogger.e(this, "" + bitmap.getHeight());
                    RBLogger.e(this, "" + bitmap.getWidth());

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            captchaImg.setImageBitmap(bitmap);
                            // progressDialog is checked before the spinner is dismissed.
                            if (progressDialog != null) {
                                dismissDialog(DIALOG_PROGRESS_SPINNER);
                            }

                        }
                    });

                }

            }

            // Download progress is ignored.
            @Override
            public void status(int event, int percent) {

            }
        }, url);
    }
}
