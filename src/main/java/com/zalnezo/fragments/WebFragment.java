/*
 * Shows one app screen as a web page inside a WebView and bridges that page to native Android
 * features. onResume works out the address to load, and the WebViewClient catches links the page
 * opens. It turns mailto:, tel:, stripe_redirect and "j2n:" command links into intents, dialogs,
 * menu changes and task pops. Pops and root returns share state through the LocalSettings
 * singleton, such as popStopURL, which later fragments read in their own onResume. The host
 * activity is reached through IWebFragmentActivity for menu flags and picker arguments.
 */
package com.zalnezo.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.zalnezo.LoginThread;
import com.zalnezo.R;
import com.zalnezo.activity.IWebFragmentActivity;
import com.zalnezo.activity.MainActivity;
import com.zalnezo.activity.WebFragmentActivity;
import com.zalnezo.common.LocalSettings;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class WebFragment extends Fragment implements LoginThread.LoginListener {
    private View view;
    /**
     * Relative page name, full http(s) address or .pdf path that onResume turns into the address
     * to load.
     */
    private String page = null;
    private WebView web_view = null;
    private View progressBar;

    /**
     * Last address built by onResume for a non-http page, including the user, language and
     * location query parameters.
     */
    private String da_url = null;

    /**
     * Arguments from the latest selectImage command, also handed to the host so its picker-result
     * handling can use them.
     */
    private String[] args = null;

    /**
     * Host callbacks for menu flags, task marking and alerts; null when the no-arg or one-arg
     * constructor is used, so every use checks for null.
     */
    private IWebFragmentActivity webActivity;
    private int task = 0;

    /**
     * Android re-creates fragments through this empty constructor, so the page is taken from the
     * one LocalSettings stores as current.
     */
    public WebFragment() {
        this.page = LocalSettings.instance().getCurrentPage();
    }

    public WebFragment(String page) {
        this.page = page;
        this.webActivity = null;
    }

    public WebFragment(String page, IWebFragmentActivity webActivity) {
        this.page = page;
        this.webActivity = webActivity;

    }

    public void setPage(String page) {
        this.page = page;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and reused, so a fragment that returns from the back stack
        // keeps its WebView and loaded page instead of building new ones.
        if (view == null) {
            view = createView(inflater, container);
        }
        return view;
    }

    private View createView(LayoutInflater inflater,
                            ViewGroup container) {
        // With no parent container nothing is inflated, and web_view and progressBar stay unset.
        if (container == null)
            return null;
        view = inflater.inflate(R.layout.web_fragment, container, false);

        progressBar = view.findViewById(R.id.progressBar);
        web_view = view.findViewById(R.id.web_view);
        web_view.requestFocus(View.FOCUS_DOWN);

        // The clear-cache request is a one-shot flag: it is reset before the cache is cleared, so
        // only the first fragment to be created after the request wipes it.
        if (LocalSettings.instance().clearCache()) {
            LocalSettings.instance().setClearedCache(false);
            web_view.clearCache(true);
        }
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.getSettings().setGeolocationEnabled(true);
        web_view.getSettings().setDomStorageEnabled(true);

        web_view.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants location access to every origin that asks; the false third argument means
                // the grant is not remembered and the prompt callback runs again next time.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
            }

        });

        web_view.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the built-in error page with an empty view: clearView below API 18 and
                // a blank page load from then on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                    web_view.clearView();
                else
                    web_view.loadUrl("about:blank");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Calls the page's own refresh() function after every finished load so it can
                // update itself, then hides the spinner that onResume showed.
                web_view.loadUrl("javascript:refresh();");
                progressBar.setVisibility(View.GONE);
                // Records that the welcome page has been seen once any address containing the
                // welcome page constant finishes loading.
                if (url.contains(LocalSettings.WELCOME_PAGE_URL)) {
                    Context context = getContext();
                    if (context == null) context = getActivity();
                    LocalSettings.instance().setWelcomePageShown(context, true);
                }
                super.onPageFinished(view, url);

            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Context context = getContext();
                if (context == null) context = getActivity();
                // Without a context no intent can be built, so the navigation is swallowed rather
                // than loaded inside the WebView.
                if (context == null) return true;
                if (url.contains("stripe_redirect")) {
                    // Keeps everything after "code=", which the host sends on through
                    // sendStripeConnect.
                    url = url.substring(url.indexOf("code=") + 5);
                    sendStripeConnect(url);
                    showToast("You are now connected to stripe.");
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        MailTo mt = MailTo.parse(url);

                        // Builds a send-mail intent from the parsed To, Subject, Body and Cc
                        // fields instead of letting the WebView try to load the mailto link.
                        Intent i = newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                        activity.startActivity(i);
                    }
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    // After the dialer opens, the page is reloaded.
                    view.reload();
                    return true;
                } else if (url.startsWith("j2n:")) {
                    url = url.substring(4);
                    if (url.startsWith("popover:")) {
                        url = url.substring(8);
                        Intent intent = new Intent(context, WebFragmentActivity.class);
                        intent.putExtra("URL", url);
                        // Every page launch uses request code 1, while the image picker below uses
                        // 123.
                        getActivity().startActivityForResult(intent, 1);
                        return true;
                    } else if (url.startsWith("popovernoreload:")) {
                        url = url.substring(16);
                        Intent i = new Intent(getContext(), WebFragmentActivity.class);
                        i.putExtra("URL", url);
                        getActivity().startActivityForResult(i, 1);
                        return true;
                    } else if (url.contains("openExternally:")) {
                        url = url.substring(15);
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        return true;
                    } else if (url.contains("push:")) {
                        url = url.substring(5);
                        Intent i = new Intent(context, WebFragmentActivity.class);
                        i.putExtra("URL", url);
                        getActivity().startActivityForResult(i, 1);
                        return true;
                    } else if (url.contains("pushNoRefresh:")) {
                        url = url.substring(14);
                        Intent i = new Intent(context, WebFragmentActivity.class);
                        i.putExtra("URL", url);
                        getActivity().startActivityForResult(i, 1);
                        return true;
                    } else if (url.contains("pushClearStack:")) {
                        url = url.substring(15);
                        popToRoot(url);
                        return true;
                    } else if (url.contains("showPopover:")) {
                        url = url.substring(12);
                        Intent i = new Intent(context, WebFragmentActivity.class);
                        i.putExtra("URL", url);
                        getActivity().startActivityForResult(i, 1);
                        return true;
                    } else if (url.contains("showPopoverWithPush:")) {
                        url = url.substring(20);
                        Intent intent = new Intent(context, WebFragmentActivity.class);
                        // Unlike the other push commands, this one starts the page in a new task
                        // and marks the host with task 1 first.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("URL", url);
                        if (webActivity != null)
                            webActivity.setTask(1);
                        getActivity().startActivityForResult(intent, 1);
                        return true;
                    } else if (url.startsWith("setUser(")) {
                        // Takes the text between "setUser(" and the last ")" and splits it on
                        // commas: "setUser(42,true)" stores user id "42". Because the second part
                        // is "true", this fragment is passed as the login listener, so its done()
                        // pops the task.
                        url = url.substring(8, url.lastIndexOf(")"));
                        String args[] = url.split(",");

                        LocalSettings.setUserId(context, args[0]);

                        if (args[1].equalsIgnoreCase("true")) {
                            LoginThread t = new LoginThread(getActivity(), WebFragment.this);
                            t.start();
                        } else {
                            LoginThread t = new LoginThread(getActivity(), null);
                            t.start();
                        }
                        return true;
                    } else if (url.startsWith("back()")) {
                        popTask();
                        return true;
                    } else if (url.startsWith("close(")) {
                        popTask();
                        return true;
                    } else if (url.startsWith("showMap(")) {
                        // Parses "showMap(lat,lon,date,zoom)". For "showMap(10.5,20.25,x)" the
                        // date "x" fails to parse and is skipped silently, and args[3] does not
                        // exist, so the catch sets zoom to 15.
                        url = url.substring(url.indexOf("(") + 1, url.indexOf(")"));

                        String args[] = url.split(",");
                        Float lat = Float.parseFloat(args[0]);
                        Float lon = Float.parseFloat(args[1]);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date d = sdf.parse(args[2]);
                            LocalSettings.instance().saveCurrentSelectedDate(d);
                        } catch (Exception e) {
                        }
                        Float zoom;
                        try {
                            zoom = Float.parseFloat(args[3]);
                        } catch (Exception e) {
                            zoom = 15f;
                        }

                        popToRoot(lat, lon, zoom);
                        return true;
                    } else if (url.startsWith("hideBack()") || url.startsWith("showBack(")) {

                        return true;
                    } else if (url.startsWith("hideSave()") || url.startsWith("showBook(")) {
                        if (webActivity != null) {
                            webActivity.setShowSave(false);
                            webActivity.setShowBook(false);
                            getActivity().invalidateOptionsMenu();
                        }
                        return true;
                    } else if (url.startsWith("popToRoot()")) {
                        popToRoot();
                        return true;
                    } else if (url.startsWith("accountDeleted(")) {
                        LocalSettings.setAccessToken(context, null);
                        LocalSettings.setUserId(context, null);
                        popToRoot();
                        return true;
                    } else if (url.startsWith("selectImage(")) {
                        // No local args is in scope here, so this writes the fragment's args
                        // field; "selectImage(a,b)" stores ["a","b"] before the picker opens.
                        args = url.substring(url.indexOf("(") + 1, url.indexOf(")")).split(",");

                        if (webActivity != null)
                            webActivity.setArgs(args);
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), 123);

                        return true;
                    } else if (url.startsWith("setHeader(")) {
                        // The title arrives URL-encoded and is shown in upper case; if decoding
                        // fails, the title is left unchanged.
                        url = url.substring(10, url.lastIndexOf(")"));
                        try {
                            url = URLDecoder.decode(url, "UTF-8");
                            getActivity().setTitle(url.toUpperCase());
                        } catch (Exception e) {

                        }

                        return true;
                    } else if (url.startsWith("showSave()")) {
                        if (webActivity != null)
                            webActivity.setShowSave(true);
                        getActivity().invalidateOptionsMenu();
                        return true;
                    } else if (url.startsWith("showBookButton()")) {
                        if (webActivity != null)
                            webActivity.setShowBook(true);
                        getActivity().invalidateOptionsMenu();
                        return true;
                    } else if (url.startsWith("showAlert(")) {
                        // If decoding fails, the generic message is shown first and the raw text
                        // is still shown after it.
                        url = url.substring(10, url.lastIndexOf(")"));
                        try {
                            url = URLDecoder.decode(url, "UTF-8");
                        } catch (Exception e) {
                            showToast("Something went wrong.");
                        }
                        if (webActivity != null)
                            webActivity.notifyAlertShow();
                        showToast(url);
                    }
                    return true;
                }

                return false;
            }

            // Returns to the root screen without an address to open there.
            private void popToRoot() {
                popToRoot(null);
            }

            private void popToRoot(String url) {
                // A page whose URL contains the SMS inquiry constant pops back to the harbor page
                // instead of going to the main screen.
                if (web_view.getUrl().contains(LocalSettings.SMS_INQUERY_BOAT_URL)) {
                    popTask(LocalSettings.HARBOR_URL);
                    return;
                }

                Context context = getContext();
                if (context == null) context = getActivity();

                if (context == null)
                    return;

                Intent intent = new Intent(context, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity forward and removes
                // the activities above it. The address is saved so it can be opened when the main
                // screen resumes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (url != null)
                    LocalSettings.instance().setOpenOnResumeURL(url);
                startActivity(intent);
            }

            private void popToRoot(Float lat, Float lon, Float zoom) {

                // A latitude or longitude of exactly 0 means no position was given, so the saved
                // map center is only changed when both are non-zero.
                if (lat != 0 && lon != 0)
                    LocalSettings.instance().setCenterCoord(new LatLng(lat, lon), zoom);

                popToRoot();
            }

        });

        return view;
    }

    /**
     * Finishes the host with POP_TASK as its result code, so the activity that launched it with
     * request code 1 can react to the pop.
     */
    private void popTask() {
        Activity activity = getActivity();
        activity.setResult(WebFragmentActivity.POP_TASK);
        activity.finish();
    }

    private void popTask(String url) {
        Activity activity = getActivity();
        // Saves the stop address before finishing. Each WebFragment resumed after this one pops
        // itself until one whose URL contains the stop address is reached (see onResume).
        activity.setResult(WebFragmentActivity.POP_TASK);
        LocalSettings.instance().popStopURL = url;
        activity.finish();
    }

    /**
     * Despite its name, this shows a modal, non-cancelable dialog on the UI thread. Pressing Ok
     * calls the page's alertClosed(), so the page can wait for the user to close it.
     */
    public void showToast(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ZalnezoDialogStyle);
                builder.setTitle("Zalnezo")
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                web_view.loadUrl("javascript:alertClosed()");
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        // The message/rfc822 type narrows the chooser to email apps; Cc is passed as null when the
        // link had none.
        intent.setType("message/rfc822");
        return intent;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Continues a pop that popTask(url) started. A page that does not contain the stop address
        // pops itself too, while the page that does clears the stop address, scrolls to the top
        // and keeps its content without reloading.
        if (LocalSettings.instance().popStopURL != null) {
            if (web_view != null && web_view.getUrl() != null && !web_view.getUrl().contains(LocalSettings.instance().popStopURL))
                popTask();
            else if (web_view != null) {
                LocalSettings.instance().popStopURL = null;
                web_view.scrollTo(0, 0);
                return;
            }
        }
        progressBar.setVisibility(View.VISIBLE);
        // PDF paths are URL-encoded and shown through an external embedded viewer pointed at the
        // API server: "docs/a b.pdf" becomes "docs%2Fa+b.pdf". If encoding fails, the raw path is
        // used.
        if (page.contains(".pdf")) {
            String ip = getResources().getString(R.string.ip);
            String port = getResources().getString(R.string.port);
            String pdf = page;
            try {
                pdf = URLEncoder.encode(page, "UTF-8");
            } catch (Exception e) {
            }
            web_view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + ip + ":" + port + "/MooringoAPI/v1/" + pdf);
            return;
        } else if (page.startsWith("http:") || page.startsWith("https:")) {
            web_view.loadUrl(page);
            return;
        }

        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        String country = Locale.getDefault().getCountry();
        // A non-empty SIM country code replaces the country of the default locale.
        if (manager.getSimCountryIso() != null && manager.getSimCountryIso().length() > 0) {
            country = manager.getSimCountryIso();
        }
        String ip = getResources().getString(R.string.ip);
        String port = getResources().getString(R.string.port);

        String language = Locale.getDefault().getLanguage();

        String[] supported = this.getResources().getStringArray(R.array.supported_languages);

        if (language != null && Arrays.asList(supported).contains(language)) {
            // supported language, keep it

        } else {
            // Languages not listed in supported_languages fall back to English, so the URL path
            // always names a language folder the server offers.
            language = "en";
        }

        da_url = ip + ":" + port + "/ZalnezoPhone/" + language + "/";

        // The welcome page loads with no user or location parameters, so it works before anyone
        // signs in.
        if (page.contains(LocalSettings.WELCOME_PAGE_URL)) {
            da_url = da_url + page;
            web_view.loadUrl(da_url);
            return;
        }

        // With no stored user id, every page except sign-in and harbor pages is replaced by the
        // not-signed-in page, which carries the device uuid and the language-country pair.
        if (LocalSettings.getUserId(getActivity()) == null && (!page.contains("signin") && !page.contains("harbor"))) {
            da_url = da_url + "not_signed_in.html?type=2&uuid=" + LocalSettings.getUUID(getActivity()) + "&lang=" + language + "-" + country;
        } else {
            // A page that already has a query string is appended as is; otherwise "?id=" starts
            // one, so the "&" parameters that follow always have a query to join. For example,
            // "list.html" with user 7 becomes "list.html?id=7&userId=7&token=…&lang=en-us".
            if ((page.contains("?")))
                da_url = da_url + page;
            else
                da_url = da_url + page + "?id=" + LocalSettings.getUserId(getActivity());

            da_url = da_url + "&userId=" + LocalSettings.getUserId(getActivity()) + "&token=" + LocalSettings.getAccessToken(getActivity()) + "&lang=" + language + "-" + country;
            Uri uri = Uri.parse(da_url);
            // The uuid is added only when the page did not already carry one, so it is never sent
            // twice.
            if (uri.getQueryParameter("uuid") == null) {
                da_url = da_url + "&uuid=" + LocalSettings.getUUID(getActivity());
            }

        }

        String loc = LocalSettings.instance().getLocationParams();
        da_url += loc;

        // Harbor, events and booking-inquiry pages also get the selected date, and harbor and
        // booking-inquiry pages get the night count, so these pages open on the choice the user
        // made last.
        if (da_url.contains(LocalSettings.HARBOR_URL) || da_url.contains(LocalSettings.EVENTS_URL) || da_url.contains(LocalSettings.BOOKING_INQUIRY_URL))
            da_url = da_url + "&date=" + LocalSettings.instance().getCurrentSelectedDateArg();
        if (da_url.contains(LocalSettings.HARBOR_URL) || da_url.contains(LocalSettings.BOOKING_INQUIRY_URL))
            da_url = da_url + "&nights=" + LocalSettings.instance().getCurrentNights();

        web_view.loadUrl(da_url);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Lets the host run an address or javascript: call in this fragment's WebView.
     */
    public void loadUrl(String url) {
        web_view.loadUrl(url);
    }

    @Override
    public void done() {
        popTask();
    }

    private void sendStripeConnect(String code) {
        Activity activity = getActivity();
        // The authorization code is handed on only when the host is a WebFragmentActivity;
        // otherwise it is dropped.
        if (activity instanceof WebFragmentActivity)
            ((WebFragmentActivity) activity).sendStripeConnect(code);
    }
}
