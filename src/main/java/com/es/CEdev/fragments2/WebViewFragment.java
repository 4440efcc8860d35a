/*
 * Shows a web page in a WebView, choosing and decorating the URL before loading it. On a fresh
 * start, onCreateView sets up the WebView and takes the URL either from a deep link in the
 * activity's intent or from the fragment arguments. It sends e-commerce users to a login page on
 * the same origin with the target as referer when needed, then appends tracking parameters.
 * onResume loads non-e-commerce URLs directly; for e-commerce URLs it first builds an
 * Authorization header on an IO thread and sets a session cookie. While resumed, values from the
 * WebView client's pageUrlSubject are forwarded to sessionSubject, and source and url are kept
 * across recreation through saved state.
 */
package com.es.CEdev.fragments2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.SslWarningWebViewClient;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.Single;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

public class WebViewFragment extends BaseFragment {

	/**
	 * The address to load; the owner may preset it, onCreate may restore it from saved state, or
	 * onCreateView may rewrite it.
	 */
	public String url;
	/**
	 * Assigned by the owner; it receives each value from the WebView client's pageUrlSubject while
	 * the fragment is resumed.
	 */
	public BehaviorSubject<String> sessionSubject;
	public WebView webView;
	public ResponseListener host;
	private SslWarningWebViewClient webViewClient;
	private Context context;
	private Subscription sessionSubscription;
	private Subscription loadSubscription;
	private String source;
	private View rootView;
	/**
	 * The prefix and trailing separator of the cookie string that applySessionCookie writes.
	 */
	private final String cookieNamePrefix = "ASP.NET_SessionId=";
	private final String cookieSeparator = "; ";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values written in onSaveInstanceState, so the restore branch of
		// onCreateView keeps the earlier url and source.
		if (savedInstanceState != null) {
			source = savedInstanceState.getString("source");
			url = savedInstanceState.getString("urlString");
		}
	}

	@Override
	@SuppressLint("JavascriptInterface")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutId(), container, false);
		context = getActivity();
		webView = (WebView) rootView.findViewById(R.id.wv_webview_fragment);
		webViewClient = new SslWarningWebViewClient(getActivity());
		WebSettings webSettings = webView.getSettings();
		// JavaScript is needed for page scripts and for the "androidInterface" bridge added below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new WebChromeClient());
		webView.addJavascriptInterface(new JsLogoutBridge(), "androidInterface");
		// On recreation the WebView state is restored and url is not recomputed; onResume still
		// loads url again.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			UserController tokenService = AppServiceLocator.getInstance().getTokenService(context);

			Uri intentUrl = getActivity().getIntent().getData();
			String fallbackURL = null;

			// Deep-link branch, taken when the intent data contains "LaunchBK". Only links that
			// also contain "ECommerce" change url; others leave it as it was before tracking
			// parameters are added.
			if (intentUrl != null && intentUrl.toString().contains("LaunchBK")) {
				if (intentUrl.toString().contains("ECommerce")) {
					String urlString = url;
					String value[] = intentUrl.toString().split("value=");

					if (value.length > 1) {
						String linkedUrl = tokenService.buildUrl(value[1]).first;
						// The linked target replaces the current url only when its built form is
						// an e-commerce URL; otherwise the preset url is kept.
						if (AppUtils.isEcommerceUrl(context, linkedUrl)) {
							urlString = value[1];
						}
					}

					urlString = tokenService.buildUrl(urlString).first;

					// E-commerce users opening an e-commerce URL go to the origin's login path
					// with the encoded target as referer; fallbackURL keeps the direct target for
					// appendTrackingParams.
					if (tokenService.getUserType() == UserType.E_COMMERCE && AppUtils.isEcommerceUrl(context, urlString)) {
						fallbackURL = urlString;
						String redirectUrl = AppUtils.encodeBaseUrl(urlString);
						url = buildOrigin(urlString) + "/customer/account/login/?referer=" + redirectUrl;
					} else {
						url = urlString;
					}
				}

			} else {
				Bundle args = getArguments();
				if (args != null) {
					// A url set on the field before this point takes precedence over the
					// "urlString" argument.
					String urlString = url;
					if (urlString == null)
						urlString = args.getString("urlString", "");

					url = tokenService.buildUrl(urlString).first;
					source = args.getString("source", "");
					String redirectUrl = args.getString("urlRedirect", "");

					// For an e-commerce user with a non-empty "urlRedirect", the final url is the
					// origin, then the redirect path, then the encoded built url.
					if (tokenService.getUserType() == UserType.E_COMMERCE && redirectUrl != null && !redirectUrl.equals("")) {
						fallbackURL = url;
						url = buildOrigin(url) + redirectUrl + AppUtils.encodeBaseUrl(url);
					}
				}
			}
			// Runs after either branch once url is final, adding the tracking parameter and the
			// source.
			url = AppUtils2.appendTrackingParams(url, fallbackURL, AppServiceLocator.getInstance().getGiftService(context).getTrackingParam(), source);
			AppServiceLocator.getInstance().getAnalyticsService(context).log("WebViewFragment", 'd', "Loading webpage: " + url);
		}
		return rootView;
	}

	private String buildOrigin(String url) {
		try {
			URL baseUrl = new URL(url);
			String protocol = baseUrl.getProtocol();
			String host = baseUrl.getHost();
			return protocol + "://" + host;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return url;
		}
	}

	/**
	 * Wraps buildHeaders so that loadPage can run it through Single.fromCallable off the main
	 * thread.
	 */
	private Callable<Map<String, String>> createHeadersCallable() {
		return new Callable<Map<String, String>>() {
			@Override
			public Map<String, String> call() throws Exception {
				return this.fetchHeaders();
			}

			public Map<String, String> fetchHeaders() throws Exception {
				return buildHeaders();
			}
		};
	}

	/**
	 * Adds an Authorization header only for a logged-in user and passes the current connectivity
	 * state to the header builder; otherwise the map is empty.
	 */
	private Map<String, String> buildHeaders() {
		Map<String, String> headers = new ArrayMap<>();
		boolean connected = new ConnectivityChecker().isConnected(context);
		if (AppServiceLocator.getInstance().getTokenService(context).isLoggedIn()) {
			headers.put("Authorization", AppServiceLocator.getInstance().getGiftService(context).getAuthorizationHeader(connected));
		}
		return headers;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Turns the client's auto-loading back on and resumes forwarding page values; onPause
		// undoes both.
		webViewClient.autoLoadEnabled = true;
		sessionSubscription = webViewClient.pageUrlSubject.subscribe(sessionCallback);
		if (host != null) {
			host.resolveColor("");
		}


		// Runs on every resume, not only the first time the page is shown.
		trackWebViewOpened(source);

		// Non-e-commerce pages load at once with no extra headers or cookie; e-commerce pages go
		// through loadPage.
		boolean isECommerceUrl = AppUtils.isEcommerceUrl(getActivity(), url);

		if (!isECommerceUrl) {
			webView.loadUrl(url);
		}
		else {
			loadPage();
		}
	}

	/**
	 * Compares the source, ignoring case, with six labels and passes the matching label to
	 * AppUtils.parseApiDate; any other source, null included, uses "message webview".
	 */
	private void trackWebViewOpened(String sourceName) {
		if("banner webview".equalsIgnoreCase(sourceName)) {
			AppUtils.parseApiDate(getActivity(), "banner webview");
		}else if("card webview".equalsIgnoreCase(sourceName)) {
			AppUtils.parseApiDate(getActivity(), "card webview");
		}else if("cart webview".equalsIgnoreCase(sourceName)) {
			AppUtils.parseApiDate(getActivity(), "cart webview");
		}else if("shop webview".equalsIgnoreCase(sourceName)) {
			AppUtils.parseApiDate(getActivity(), "shop webview");
		}else if("privacy webview".equalsIgnoreCase(sourceName)) {
			AppUtils.parseApiDate(getActivity(), "privacy webview");
		}else if("terms webview".equalsIgnoreCase(sourceName)) {
			AppUtils.parseApiDate(getActivity(), "terms webview");
		}else {
			AppUtils.parseApiDate(getActivity(), "message webview");
		}
	}

	/**
	 * Headers are built on the IO scheduler and delivered on the main thread, where the WebView is
	 * used; loadSubscription lets onPause cancel a load that is still pending.
	 */
	private void loadPage() {
		Single<Map<String, String>> observable = Single.fromCallable(createHeadersCallable());
		loadSubscription =
				observable
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(createSuccessAction(), createErrorAction());
	}

	private Action1<Map<String, String>> createSuccessAction() {
		return new Action1<Map<String, String>>() {
			@Override
			public void call(Map<String, String> headers) {
				this.handleHeaders(headers);
			}
			public void handleHeaders(Map<String, String> headers) {
				// The result arrives asynchronously, so the page is loaded only while the activity
				// is still alive; the cookie is set first so the request carries it.
				if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
					applySessionCookie();
					webView.loadUrl(url, headers);
				}
			}
		};
	}

	/**
	 * Writes "ASP.NET_SessionId=<id>; " for the origin of url; an id of "abc" gives
	 * "ASP.NET_SessionId=abc; ". It does nothing without a stored session id; with one, a user who
	 * is not logged in has all cookies removed instead.
	 */
	private void applySessionCookie() {
		String sessionId = AppServiceLocator.getInstance().getSessionManager().getThirdPartyUserSession(context);
		String cookie = cookieNamePrefix + sessionId + cookieSeparator;
		if (sessionId != null && !sessionId.isEmpty()) {
			boolean isUserLoggedIn = AppServiceLocator.getInstance().getTokenService(context).isLoggedIn();
			// API 21 and later use CookieManager with flush; older releases create
			// CookieSyncManager before use and sync it afterwards.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				CookieManager manager = CookieManager.getInstance();

				if (!isUserLoggedIn) {
					manager.removeAllCookies(null);
				} else {
					manager.setAcceptCookie(true);
					manager.setCookie(buildOrigin(url), cookie);
					manager.flush();
				}
			} else {
				CookieSyncManager.createInstance(webView.getContext());
				CookieManager manager = CookieManager.getInstance();

				if (!isUserLoggedIn) {
					manager.removeAllCookie();
				} else {
					manager.removeSessionCookie();
					manager.setCookie(buildOrigin(url), cookie);
					CookieSyncManager.getInstance().sync();
				}
			}
		}
	}

	private Action1<Throwable> createErrorAction() {
		return new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				this.handleError(throwable);
			}
			// Failures while building headers are only logged, and the page is not loaded.
			public void handleError(Throwable throwable) {
				AppServiceLocator.getInstance().getAnalyticsService(context).log("WebViewFragment", 'e', "onUrlWithExtraHeadersNotLoaded: "+ throwable.getLocalizedMessage());
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
		// sessionSubscription is created in onResume, so this relies on resume having run before
		// pause.
		webViewClient.autoLoadEnabled = false;
		sessionSubscription.unsubscribe();
		if (loadSubscription != null) {
			loadSubscription.unsubscribe();
		}
		webViewClient.clearSession();
	}


	@Override
	protected int getLayoutId() {
		return R.layout.fragment_webview;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only source and url are written here; onCreate reads them back on recreation.
		outState.putString("source", source);
		outState.putString("urlString", url);
	}

	// Rx
	private Action1 sessionCallback = new Action1() {
		@Override
		public void call(Object whatever) {
			// Each page-URL emission is cast to String and forwarded unchanged through emitSession
			// to sessionSubject, which the owner must have assigned.
			String sessionId = (String) whatever;
			emitSession(sessionId);
		}
	};

	private void emitSession(String sessionId) {
		sessionSubject.onNext(sessionId);
	}

	/**
	 * Exposed to page JavaScript as "androidInterface"; a call to userLogout signs the user out
	 * through the token service.
	 */
	private class JsLogoutBridge { //called via JavaScriptInterface
		@JavascriptInterface
		public void userLogout(String session_id) {
			AppServiceLocator.getInstance().getTokenService(context).signOut("CALLED FROM JAVA SCRIPT INTERFACE");
		}
	}
}
