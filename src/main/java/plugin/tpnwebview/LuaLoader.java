package plugin.tpnwebview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.net.URISyntaxException;

import org.fenvedor.android.GameActivity;
import org.fenvedor.android.LuaCallback;

/**
 * plugin.tpnwebview Lua Module.
 *
 */
public class LuaLoader implements JavaFunction {

	/**
	 * Reports every page start to Lua and routes "intent:" links to other apps instead of the web
	 * view.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start, redirects included, reaches the Lua callback with its URL.
			callback.invokeWith(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// true means the link was handled here and the web view must not load it; false lets
			// the web view load it.
			boolean loaded = true;
			final boolean isIntent = url.startsWith("intent:");
			try{
				if(isIntent){
					final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Clearing component and selector leaves only the browsable data to match, so
					// the link cannot name a specific component.
					intent.setComponent(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						intent.setSelector(null);
					}
					final String fallbackUrl = intent.getStringExtra("browser_fallback_url");

					// try to find an activity to hand the intent to
					if (intent.resolveActivity(TPNEnvironment.getActivity().getPackageManager()) != null) {
						// hand the intent to the resolved activity; the close button is removed
						// because the user is leaving the web view.
						TPNEnvironment.getActivity().getContentView().removeView(imageButton);
						TPNEnvironment.getActivity().startActivity(intent);
						return loaded;
					} else if (fallbackUrl != null) {
						// load the fallback url in the web view
						webView.loadUrl(fallbackUrl);
						return loaded;
					}
					// try to find app page on Google Play
					else {
						final PackageManager packageManager = TPNEnvironment.getActivity().getPackageManager();
						final Intent playIntent = new Intent(Intent.ACTION_VIEW)
								.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						if (playIntent.resolveActivity(packageManager) != null) {

							// open Google Play app
							TPNEnvironment.getActivity().getContentView().removeView(imageButton);
							TPNEnvironment.getActivity().startActivity(playIntent);
							return loaded;
						}
					}
				}
				// let the web view load anything that was not handled above
				loaded = false;
			}
			catch(URISyntaxException use){
				// A malformed intent URI falls back to normal loading in the web view.
				loaded = false;
			}
			return loaded;
		}
	}

	/**
	 * A single web view, button and callback per module; a second newWebView replaces the
	 * references without removing the earlier views.
	 */
	private ImageButton imageButton = null;
	private WebView webView = null;
	private LuaCallback callback = null;

	/**
	 * Creates the module table for Lua when the module is first required.
	 *
	 * @param L the Lua state passed into the module.
	 *
	 * @return the number of values pushed onto the stack.
	 */
	public int invoke(LuaState L)
	{
		return L.pushModuleTable(new ModuleFunction[] {
				new ModuleFunction("newWebView", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return newWebView(L);
					}
				}),
				new ModuleFunction("webViewLoadRequest", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return webViewLoadRequest(L);
					}
				}),
				new ModuleFunction("webViewRemoveSelf", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return webViewRemoveSelf(L);
					}
				}),
				new ModuleFunction("webViewSetBoundingBox", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return webViewSetBoundingBox(L);
					}
				})
		});
	}

	/**
	 * Arguments: x, y, width, height, a Lua callback for page starts, and a table with button x
	 * and y. Views are built on the UI thread after this returns.
	 */
	private int newWebView(final LuaState L){
		final float x = (float)L.checkNumber(1);
		final float y = (float)L.checkNumber(2);
		final int width = L.checkInteger(3);
		final int height = L.checkInteger(4);

		// Taken on now, but set on the UI thread, so a close queued before this call clears the
		// earlier callback and not this one.
		final LuaCallback newCallback = LuaCallback.fromLua(L, 5);

		//optional button attributes
		final Bundle bundle = L.checkBundle(6);

		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final GameActivity activity = TPNEnvironment.getActivity();

				callback = newCallback;
				webView = new WebView(activity);

				final RelativeLayout.LayoutParams webViewLayout;
				// Only when both sizes are negative does the view fill the parent, and then x and
				// y are ignored.
				if (width < 0 && height < 0) {
					webViewLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				} else {
					webViewLayout = new RelativeLayout.LayoutParams(width, height);
					webView.setX(x);
					webView.setY(y);
				}
				webView.setLayoutParams(webViewLayout);
				webView.getSettings().setJavaScriptEnabled(true);

				activity.getContentView().addView(webView);


				// close button; a zero coordinate picks a default position
				int buttonX = (int)Math.round(bundle.getDouble("x"));
				int buttonY = (int)Math.round(bundle.getDouble("y"));

				if(buttonX >= 0 && buttonY >= 0) {
					imageButton = new ImageButton(activity);

					WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);

					// The button is 5% of screen height. For example, a 1920-pixel-tall screen
					// gives 96 pixels, and the default y is round(96 − 48) = 48.
					int btnHeight = Math.round(size.y * 0.05f);

					if(buttonY == 0)
						buttonY = Math.round(size.y * 0.05f - btnHeight * 0.5f);
					if(buttonX == 0)
						buttonX = Math.round(size.x * 0.02f);

					Bitmap sourceBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.btn_close);
					// The icon is scaled to a square no larger than 105 pixels.
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, Math.min(105, btnHeight), Math.min(105, btnHeight), false);

					imageButton.setImageBitmap(resizedBitmap);
					imageButton.setBackgroundColor(Color.TRANSPARENT);

					imageButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dispatchWebViewDestroy();
						}
					});

					RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					buttonParams.leftMargin = buttonX;
					buttonParams.topMargin = buttonY;
					imageButton.setLayoutParams(buttonParams);
					imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageButton.setAdjustViewBounds(true);

					activity.getContentView().addView(imageButton);
				}
				// Clients are set after the view is attached; requests made before the UI task
				// runs would find webView null and do nothing.
				webView.setWebChromeClient(new WebChromeClient());
				webView.setWebViewClient(new MyWebViewClient());
			}
		});
		return 1;
	}
	private int webViewLoadRequest(LuaState L){
		final String url = L.checkString(1);
		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread, after newWebView's posted task; once the web view is
				// closed there is nothing to load.
				if (webView == null)
					return;
				// Hardware layers on API 19 and above, software layers below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				} else {
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				webView.loadUrl(url);
			}
		});
		return 1;
	}
	private int webViewRemoveSelf(LuaState L){
		this.dispatchWebViewDestroy();
		return 1;
	}
	/**
	 * Safe to call twice: the null check makes the second call do nothing. It runs on the UI
	 * thread, so it is ordered after pending creation tasks.
	 */
	private void dispatchWebViewDestroy(){
		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(webView != null){
					TPNEnvironment.getActivity().getContentView().removeView(webView);
					// Removing a null or already removed button leaves the layout unchanged.
					TPNEnvironment.getActivity().getContentView().removeView(imageButton);
					webView.destroy();
					webView = null;
					callback = null;
				}
			}
		});
	}
	private int webViewSetBoundingBox(LuaState L){
		final float x = (float)L.checkNumber(1);
		final float y = (float)L.checkNumber(2);
		final int width = L.checkInteger(3);
		final int height = L.checkInteger(4);

		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A closed web view has nothing to move.
				if (webView == null)
					return;
				// Negative sizes here are passed to the layout as MATCH_PARENT or WRAP_CONTENT
				// values, not treated as full-screen as in newWebView.
				webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
				webView.setX(x);
				webView.setY(y);
			}
		});
		return 1;
	}
}
