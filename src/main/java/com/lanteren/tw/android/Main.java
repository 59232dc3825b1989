/*
 * Wraps a news site in a full-screen WebView activity with pull-to-refresh, a splash logo, push
 * messaging and analytics. onCreate subscribes to a push topic, asks once for notification
 * permission on API 33+, and takes the start URL from the intent (deep link data or a web "url"
 * extra) or else the main host root. getweb then checks connectivity and calls showWebView, which
 * configures the view and installs MyCustomWebViewClient and UriWebChromeClient. The client keeps
 * the two portal hosts inside the app and sends other links to external apps; article pages are
 * fetched by DownloadWebPageTask, rewritten and loaded back in. The chrome client hosts popup
 * windows in mContainer, drives the splash through NeedSplash, and reports page titles to
 * LogActivity.
 */
package com.lanteren.tw.android;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main extends AppCompatActivity {
	private FirebaseAnalytics mFirebaseAnalytics;
	private SwipeRefreshLayout swipeRefreshLayout;

	private static final String PREFS_NAME = "MyPrefs";
	private static final String KEY_PERMISSION_REQUESTED = "permission_requested";

	/**
	 * Registered in a field initializer so registration happens before the activity starts. The
	 * callback marks the permission as requested whatever the answer, so the prompt appears at
	 * most once per install unless the app data is cleared.
	 */
	private final ActivityResultLauncher<String> requestPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
				if (isGranted) {
					Toast.makeText(this, "允許推播", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "您將不會收到任何推播訊息", Toast.LENGTH_LONG).show();
				}
				// Mark permission as requested
				markPermissionRequested();
			});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Firebase
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Runs on every onCreate, so the topic subscription is renewed on each launch.
		FirebaseMessaging.getInstance().subscribeToTopic("news");

		setContentView( R.layout.main_actitivity);

		// Request notification permission for Android 13+ (API 33+)
		if (!isPermissionRequested() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			requestNotificationPermission();
		}

		// These views must be found before getweb, because showWebView uses myweb, popups are
		// added to mContainer, and onPageFinished stops swipeRefreshLayout.
		swipeRefreshLayout=findViewById(R.id.swiperefresh);
		mContainer = findViewById(R.id.webView_Container);
		myweb = findViewById(R.id.webView);
		if(myweb == null )
			Log.d("0","mWebView is null");

		// A URL taken from the intent wins; otherwise the https root of the main host is loaded.
		String res = processExtraData();
		if (!(res==null)) {
			url = res;
		} else {
			url = "https://" + target_url_prefix ;
		}

		Log.d("onCreate: ", url);

		getweb();

		// The spinner this starts is turned off in onPageFinished.
		swipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						myweb.reload();
					}
				}
		);
	}

	private void requestNotificationPermission() {
		requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
	}

	private boolean isPermissionRequested() {
		// Returns false until markPermissionRequested has run once.
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
				.getBoolean(KEY_PERMISSION_REQUESTED, false);
	}

	private void markPermissionRequested() {
		SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
		editor.putBoolean(KEY_PERMISSION_REQUESTED, true);
		editor.apply();
	}

	WebView myweb = null;
	boolean NeedSplash =true;
	String url=null;

	/**
	 * getActiveNetworkInfo returns null when there is no default network; a network that is still
	 * connecting also counts as online.
	 */
	public boolean isConnectInternet()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
			return true;
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * With no network the dialog's retry button calls getweb again, so it keeps reappearing until
	 * a network is found or the exit button finishes the activity.
	 */
	void getweb(){
		if(!isConnectInternet()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Base_ThemeOverlay_AppCompat_Dialog_Alert);
			dialog.setTitle(R.string.nonetwork);
			dialog.setMessage(R.string.retry_network);
			dialog.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					getweb();
				}
			});
			dialog.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() { //设置确定按钮
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			dialog.show();
		}
		else {
			showWebView();
		}
	}

	void showMessage()
	{
		new AlertDialog.Builder(Main.this)
				.setTitle("無法連線!")
				.setMessage("網路尚未連線")
				.setCancelable(true)
				.setIcon(R.drawable.no_wifi)
				.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton){
								dialog.dismiss();
								finish();
							}
						}
				).show();
	}

	public String processExtraData() {
		String rawURL = null;
		Intent intent = getIntent();

		if ( intent.getData() != null ) {
			Uri dataUri = intent.getData();
			rawURL = "https://"+dataUri.getEncodedSchemeSpecificPart();
		}

		// Get Intent Extra Str
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.getString("url")!= null) {
			String extraURL = extras.getString("url");
			if (isWebScheme(extraURL)) {
				rawURL = extraURL;
			}
		}
		return rawURL;
	}

	private boolean isWebScheme(String candidate) {
		String scheme = Uri.parse(candidate).getScheme();
		return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// processExtraData reads getIntent, so the new intent must be stored first. When it yields
		// no URL the current page is kept.
		setIntent( intent ) ;
		String res = processExtraData();
		if (res == null)
			return;
		url = res;
		Log.i("onNewIntent: ",url);
		getweb();
	}

	/**
	 * Runs on every showWebView, so settings are reapplied for each load. It also sets mContext,
	 * which onCreateWindow needs to build popups.
	 */
	public void initWebView(){
		WebSettings settings = myweb.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		myweb.setHorizontalScrollBarEnabled(false);
		myweb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Exposes WebAppInterface to page scripts as the global object MyClipboard.
		myweb.addJavascriptInterface(new WebAppInterface(), "MyClipboard");
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setDatabaseEnabled(true);
		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		settings.setUserAgentString("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Mobile Safari/537.36");

		CookieManager mCookieManager = CookieManager.getInstance();
		mCookieManager.setAcceptCookie(true);
		mCookieManager.setAcceptThirdPartyCookies(myweb, true);

		// get top level context
		mContext = getApplicationContext();
	}

	private Context mContext;

	private class MyCustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			Uri uri = Uri.parse(url);
			String host = uri.getHost();

			// 判斷是否為網頁 URL
			if (url.startsWith("http:") || url.startsWith("https:")) {
				// This account page path, on any http or https host, is replaced by opening the
				// main host root in an external handler.
				if(uri.getPath().equals("/connection-compte.html"))
				{
					// 可以增開欸外一個 Activity 做會員相關功能
					Intent mIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://" + target_url_prefix ));
					startActivity(mIntent);
					return true;
				}

				// Check domain match
				if(host.equals(target_url_prefix) || host.equals(target_url_prefix2)) {
					if (mWebviewPop != null) {
						mWebviewPop.setVisibility(View.GONE);
						mContainer.removeView(mWebviewPop);
						mWebviewPop = null;
					}
					return false;
				}

				// 處理 Facebook 連結
				if (host != null && host.contains("facebook.com")) {
					String path = uri.getPath();
					if (path != null && (path.contains("sharer") || path.contains("dialog"))) {
						Log.d("WebViewDebug", "Opening Facebook share in external browser: " + url);
						Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(mIntent);
						return true;
					}
					return false; // Keeps it inside WebView
				}


				// addthis 分享
				if (host != null && host.contains("addthis.com")) {
					return false; // Keeps it inside WebView
				}

				// 啟動外部瀏覽器
				Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(mIntent);

				return true;
			} else if (url.startsWith("tel:")) {
				//電話撥號
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
				return true;
			} else if (url.startsWith("mailto:")) {
				//郵件撰寫
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("application/octet-stream");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ url.replace("mailto:", "") });	// 電子郵件收件人
				intent.putExtra(Intent.EXTRA_SUBJECT, "");	// 郵件主旨
				intent.putExtra(Intent.EXTRA_TEXT, "");	// 郵件內容
				startActivity(intent);
			}

			// Mail links and any other scheme also end here, so unknown schemes are swallowed and
			// nothing is loaded.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url){
			Log.d("WebViewDebug", "Page finished: " + url);

			// After the login widget page finishes, the view goes back to the page getRedirectURL
			// picks from history. Any other page just ends the refresh spinner.
			if( url.startsWith("https://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php") ) {
				view.loadUrl(getRedirectURL()); // jumpback
			} else {
				if(swipeRefreshLayout.isRefreshing())
				{
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// 新聞頁特殊處理，可移除 Youtube 等在小平機上占用頻寬的內容

			if(    url.startsWith("http://" + target_url_prefix + "/n")
					|| url.startsWith("https://" + target_url_prefix + "/n") ) {
				new DownloadWebPageTask().execute(url);
				view.stopLoading();
			}
		}

		@Override
		public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
			// Certificate errors are only logged; the certificate is not accepted
			Log.d("onReceivedSslError", "onReceivedSslError");
		}
	}

	// Extract iFrame
	private class DownloadWebPageTask extends AsyncTask<String, Void, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(String... urls) {
			String rawHTML = GET(urls[0]);
			ArrayList<String> resultHTMLs = new ArrayList<String> ();
			resultHTMLs.add(urls[0]);

			// Matches only iframes with nothing between the tags and no '>' inside the opening
			// tag.
			Pattern p = Pattern.compile("<iframe[^\\>]+><\\/iframe>");
			Matcher m = p.matcher(rawHTML);
			String findText = null;

			// The matcher keeps walking the original string because strings are immutable, so
			// replacing in rawHTML does not disturb the search. replace swaps every identical copy
			// of the iframe.
			while (m.find()) {
				findText = m.group(0);
				// chk youtube
				if(findText.contains("youtube")) {
					//  replace with plain Text url
					Pattern ytp = Pattern.compile("src=\"([^\\\"]+)");
					Matcher m2 = ytp.matcher(findText);
					// An iframe with no double-quoted src is left as is.
					if(m2.find()){
						String ssrc = m2.group(1);
						rawHTML = rawHTML.replace(findText,
								"<a href='" + ssrc + "'>影片連結》" + ssrc + "</a>");
					}
				}
			}

			// fix medium to small, big is too large
			rawHTML =  rawHTML.replace("_medium.", "_small.");

			resultHTMLs.add(rawHTML);

			return resultHTMLs;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// The base URL is the host root with the scheme of the original URL, and the original
			// URL is the history URL so back navigation records the article. A null MIME type
			// means text/html.
			if( result.get(0).contains("https://")) {
				myweb.loadDataWithBaseURL("https://" + target_url_prefix, result.get(1), null, "utf-8",result.get(0));
			}
			else {
				myweb.loadDataWithBaseURL("http://" + target_url_prefix, result.get(1), null, "utf-8", result.get(0));
			}
		}
	}

	/**
	 * Bare host names: compared with Uri.getHost and joined to a scheme to build URLs.
	 */
	private String target_url_prefix = "mobile.newsportal.example";
	private String target_url_prefix2 = "web.newsportal.example";

	public void showWebView(){
		// Any exception during setup or load is only logged, leaving the view as it was.
		try{
			initWebView();
			myweb.setWebViewClient(new MyCustomWebViewClient());
			myweb.setWebChromeClient(new UriWebChromeClient());
			myweb.loadUrl(url);
		}catch(Exception e){
			Log.i("Exception", e.getMessage());
		}
	}

	/**
	 * Holds the latest popup; onCreateWindow sets it, and onCloseWindow or navigating to a portal
	 * host clears it.
	 */
	private WebView mWebviewPop;
	private RelativeLayout mContainer;

	// Popup Window
	private class UriWebChromeClient extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg){
			mWebviewPop = new WebView(mContext);
			mWebviewPop.setVerticalScrollBarEnabled(false);
			mWebviewPop.setHorizontalScrollBarEnabled(false);
			mWebviewPop.setWebViewClient( new MyCustomWebViewClient() );
			mWebviewPop.getSettings().setJavaScriptEnabled(true);
			mWebviewPop.getSettings().setSavePassword(false);

			mWebviewPop.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			mContainer.addView(mWebviewPop);
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(mWebviewPop);
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window){
			Log.d("onCloseWindow", "called");
			if (mWebviewPop != null) {
				mWebviewPop.setVisibility(View.GONE);
				mContainer.removeView(mWebviewPop);
				mWebviewPop = null;
			}
		}	

		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			if (progress < 100)
				visible();
			else
				unvisible();
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// Analytics are sent once the page title is known, keyed on the view's current URL.
			LogActivity(view.getUrl(), title);
		}
	}


	/**
	 * Looks one step back in history for a page from the second portal host over http; otherwise
	 * it takes the page two steps back. With current index 3 and item 2 not matching, item 1's URL
	 * is returned. Returns an empty string at index 0, or at index 1 when item 0 does not match.
	 */
	private String getRedirectURL(){
		String redirectURL = "";

		WebBackForwardList myWebBackForwardList = myweb.copyBackForwardList();

		if (myWebBackForwardList.getCurrentIndex() > 0) {
			if ( myWebBackForwardList.getItemAtIndex(myWebBackForwardList.getCurrentIndex()-1).getUrl().startsWith("http://" + target_url_prefix2)  ) {
				redirectURL = myWebBackForwardList.getItemAtIndex(myWebBackForwardList.getCurrentIndex()-1).getUrl();
			} else if (myWebBackForwardList.getCurrentIndex() > 1) {
				redirectURL = myWebBackForwardList.getItemAtIndex(myWebBackForwardList.getCurrentIndex()-2).getUrl();
			}
		}

		return redirectURL;
	}

	/**
	 * Only the first call hides the web view and shows the logo; clearing the flag makes later
	 * calls do nothing.
	 */
	public void visible(){
		WebView wb = findViewById(R.id.webView);
		ImageView im=findViewById(R.id.imgLogo);
		if( NeedSplash ) {
			wb.setVisibility(View.GONE);
			im.setVisibility(View.VISIBLE);
			NeedSplash=false;
		}
	}
	/**
	 * Always shows the web view, so the first load ending also ends the splash.
	 */
	public void unvisible(){
		WebView wb = findViewById(R.id.webView);
		ImageView im=findViewById(R.id.imgLogo);
		wb.setVisibility(View.VISIBLE);
		im.setVisibility(View.GONE);

		if( NeedSplash){
			NeedSplash=false;
		}
	}

	/**
	 * Three separate URL checks. The home root logs item id "0", category lists log the title's
	 * leading run of non-whitespace, and articles log an id and a cut title.
	 */
	public void LogActivity(String Url, String title){
		Bundle b;
		String REGEX;
		Pattern p;
		Matcher m;
		Log.d("Fire分析",Url);
		if(Url.equals("https://mobile.newsportal.example") || Url.equals("https://mobile.newsportal.example/") )
		{
			b = new Bundle();
			b.putString(FirebaseAnalytics.Param.ITEM_ID,"0");
			b.putString(FirebaseAnalytics.Param.ITEM_NAME, "首頁");
			Log.d("Fire分析","ITEM_NAME:首頁");
			mFirebaseAnalytics.logEvent("VIEW_ITEM", b);
		}
		if(Url.contains("mobile.newsportal.example/b5/category/id/"))
		{
			String category;
			// "Politics | Site" gives "Politics"; a title starting with whitespace gives an empty
			// category.
			REGEX = "([^\\s]*)";
			p = Pattern.compile(REGEX);
			m = p.matcher(title);
			if (m.find()){
				category = m.toMatchResult().group(1);
			}
			else
				category="";

			b = new Bundle();
			b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,category);
			Log.d("Fire分析","ITEM_CATEGORY:"+category);
			mFirebaseAnalytics.logEvent("VIEW_ITEM_LIST",b);
		}
		if(Url.contains("mobile.newsportal.example/n"))
		{
			String itemid="";
			// Takes the first "n" followed by digits anywhere in the URL, keeping at most six
			// digits: ".../n123456" gives "123456". With no match the id stays empty.
			REGEX = "n(\\d{1,6})";
			p = Pattern.compile(REGEX);
			m = p.matcher(Url);
			if (m.find()){
				itemid = m.toMatchResult().group(1);
			}
			// Cuts the title at the first '|': "Headline | Site" becomes "Headline " with the
			// trailing space kept.
			REGEX = "([^|]*)";
			p = Pattern.compile(REGEX);
			m = p.matcher(title);
			if (m.find()){
				title = m.toMatchResult().group(1);
			}
			b = new Bundle();
			b.putString(FirebaseAnalytics.Param.ITEM_ID,itemid);
			b.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
			Log.d("Fire分析","ID:"+itemid);
			Log.d("Fire分析","Title:"+title);
			mFirebaseAnalytics.logEvent("VIEW_ITEM",b);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				//Check Main Page
				if("https://mobile.newsportal.example/".equals(myweb.getUrl()) ||
						"https://mobile.newsportal.example".equals(myweb.getUrl())
				){
					AlertDialog.Builder dialog = new AlertDialog.Builder(Main.this,R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
					dialog.setTitle(R.string.quit);
					dialog.setMessage(R.string.really_quit);
					dialog.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() { //设置确定按钮
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishAffinity();
						}
					});

					dialog.setNegativeButton(R.string.not_exit, null);
					dialog.show();
				}
				else
					myweb.loadUrl("https://mobile.newsportal.example");
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Its methods are called from page scripts on a WebView background thread, not on the main
	 * thread.
	 */
	public class WebAppInterface {

		@JavascriptInterface
		public void copyToClipboard(String text) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// "demo" is only the clip's label; the clipboard holds the text exactly as passed.
			ClipData clip = ClipData.newPlainText("demo",text);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Blocking network read that must run off the main thread, as it does inside
	 * DownloadWebPageTask. getInputStream throws for HTTP error statuses, so those pages, like any
	 * other failure, return an empty string after logging.
	 */
	private String GET(String url) {
		InputStream inputStream = null;
		String result = "";
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url).openConnection());
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoInput(true);
			inputStream = urlConnection.getInputStream();
			int response = urlConnection.getResponseCode();

			Log.d("Open" + url, String.valueOf( response  ) );

			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String line = "";
				// Each line is decoded as UTF-8 whatever the server declares, and gets "\n"
				// appended, so original line endings are normalised.
				while ((line = reader.readLine()) != null)
					result += line+"\n";
			} else {
				result = "Did not work!";
			}

		} catch (Exception e) {
			Log.d("ATask InputStream", e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Steps back through WebView history while possible; otherwise the default behaviour
		// finishes the activity.
		WebView mWebView = findViewById(R.id.webView);

		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}

		else {
			super.onBackPressed();
		}
	}
}
