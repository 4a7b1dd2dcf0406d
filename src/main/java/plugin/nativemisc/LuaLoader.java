/*
 * Exposes device queries and two actions to Lua as one module table. invoke builds the table and
 * wraps each helper in a JavaFunction that reads its arguments from the LuaState and returns how
 * many values it pushed. getDeviceMemoryTotal, getAdvertisingId and getDeviceId can push nothing
 * and return 0, so Lua gets no result rather than nil. Saving to the gallery may finish later: on
 * API 23+ without write permission it registers a permission listener and writes only from the
 * permission callback. Sharing copies the image into the cache directory before handing a content
 * URI to the chooser.
 */
package plugin.nativemisc;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNPermissionListener;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.iid.InstanceID;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.ModuleFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.fenvedor.android.GameActivity;
import org.fenvedor.android.LuaCallback;

/**
 * Implements the bridge between Java and Lua for the plugin.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {

  // Module method to return the deviceModel;
  private String getAndroidModel() {
    return Build.MODEL;
  }

  /**
   * Argument 1 is the image bytes and argument 2 an optional function. The Lua call itself returns
   * nothing, so the outcome reaches Lua only through that function. When permission must be asked
   * first, that can happen after this call has returned.
   */
  private int saveToGallery(LuaState L) {
    final byte[] bytes = L.checkBytes(1);
    LuaCallback callback = null;
    if (!L.isNoneOrNil(2)) {
      L.checkType(2, LuaType.FUNCTION);
      callback = LuaCallback.fromLua(L, 2);
    }
    // Runtime permissions exist from API 23; below it the write goes ahead directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      GameActivity activity = TPNEnvironment.getActivity();
      if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        commitSaveToGallery(bytes, callback);
      } else {
        // Keeps the bytes and callback until the permission result arrives. The request code is
        // set after construction because it only exists once registerPermissionListeners has
        // returned it.
        class WriteStorageListener implements TPNPermissionListener {
          private int writePermissionCode;
          private byte[] bytes;
          private LuaCallback callback;

          WriteStorageListener(byte[] bytes, LuaCallback callback) {
            this.bytes = bytes;
            this.callback = callback;
          }

          @Override
          public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Results for other request codes belong to other listeners and are ignored, and the
            // listener stays registered until its own code comes back.
            if (requestCode == writePermissionCode) {
              int index = 0;
              // permissions and grantResults are parallel arrays, so index tracks each name's
              // position to read the matching grant result.
              for (String string : permissions) {
                if (string.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                  if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    LuaLoader.this.commitSaveToGallery(bytes, callback);
                  } else if (callback != null) {
                    callback.invokeWith(false, "Permission denied.");
                  }
                }
                index++;
              }
              // Unregistering after handling makes the listener one-shot for its request code.
              TPNEnvironment.unregisterPermissionListeners(this);
            }
          }

          private void setWritePermissionCode(int writePermissionCode) {
            this.writePermissionCode = writePermissionCode;
          }

        }
        WriteStorageListener listener = new WriteStorageListener(bytes, callback);
        // Registering first yields the request code passed to requestPermissions, which the
        // listener then matches in its callback.
        int writePermissionCode = TPNEnvironment.registerPermissionListeners(listener);
        listener.setWritePermissionCode(writePermissionCode);
        activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, writePermissionCode);
      }
    } else commitSaveToGallery(bytes, callback);
    return 0;
  }

  /**
   * Inserts a new MediaStore image row stamped with the current time and PNG type, then streams
   * the bytes into it. The callback gets true on success, or false with a message naming the row
   * URI. FileNotFoundException is caught before IOException so that an open failure and a write
   * failure are reported apart.
   */
  private void commitSaveToGallery(byte[] bytes, LuaCallback callback) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
    contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
    ContentResolver resolver = TPNEnvironment.getActivity().getContentResolver();
    Uri url = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    try {
      // A failed insert gives no row to write to; it is reported as the file that cannot be opened.
      if (url == null)
        throw new FileNotFoundException("No media store row for the image");
      OutputStream outputStream = resolver.openOutputStream(url);
      assert outputStream != null;
      try {
        outputStream.write(bytes);
      } finally {
        // Closing in finally releases the stream even when write throws; that exception then
        // reaches the catch below.
        outputStream.close();
      }
      if (callback != null) {
        callback.invokeWith(true);
      }
    } catch (FileNotFoundException e) {
      if (callback != null) {
        callback.invokeWith(false, "Unable to open output file '" + url + "': " + e);
      }
    } catch (IOException e) {
      if (callback != null) {
        callback.invokeWith(false, "Unable to write output file '" + url + "': " + e);
      }
    }
  }

  /**
   * Returns null on any of the listed failures, which getAdvertisingId turns into no return value
   * for Lua.
   */
  private AdvertisingIdClient.Info getAdvertisingIdClientInfo() {
    AdvertisingIdClient.Info idInfo;
    try {
      idInfo = AdvertisingIdClient.getAdvertisingIdInfo(TPNEnvironment.getActivity().getApplicationContext());
    } catch (IllegalStateException | IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
      idInfo = null;
    }
    return idInfo;
  }

  // [Lua] getDeviceMemoryTotal()
  private int getDeviceMemoryTotal(LuaState L) {
    // Stays 0 below API 16, where the totalMem field is not available, so Lua gets no value
    // instead of a number.
    int retVal = 0;
    // Memory in bytes
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      ActivityManager actManager = (ActivityManager) TPNEnvironment.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
      actManager.getMemoryInfo(memInfo);
      long totalMemory = memInfo.totalMem;
      // pushNumber takes a double, so the byte count arrives in Lua as a plain number; 3 GiB, for
      // example, arrives as 3221225472.
      L.pushNumber(totalMemory);
      retVal = 1;
    }
    return retVal;
  }

  // [Lua] hasAppInstalled(String)
  private int hasAppInstalled(LuaState L) {
    final String appId = L.checkString(1);
    PackageManager packageManager = TPNEnvironment.getActivity().getPackageManager();
    try {
      // Only whether the lookup throws matters and the returned info is discarded, so an unknown
      // package name yields false.
      packageManager.getPackageInfo(appId, PackageManager.GET_ACTIVITIES);
      L.pushBoolean(true);
    } catch (PackageManager.NameNotFoundException e) {
      L.pushBoolean(false);
    }
    return 1;
  }

  //[Lua] getAdvertisingId()
  private int getAdvertisingId(LuaState L) {
    int retVal = 0;
    AdvertisingIdClient.Info adIdInfo = getAdvertisingIdClientInfo();
    if (adIdInfo != null) {
      // With limited ad tracking, nil is returned instead of the id
      final boolean isLAT = adIdInfo.isLimitAdTrackingEnabled();
      if (isLAT) {
        L.pushNil();
      } else {
        L.pushString(adIdInfo.getId());
      }
      // One value is returned whether it is the id or nil; only a null info returns none.
      retVal = 1;
    }
    return retVal;
  }

  //[Lua] getDeviceId()
  private int getDeviceId(LuaState L) {
    InstanceID instanceID = InstanceID.getInstance(TPNEnvironment.getActivity().getApplicationContext());
    String id;
    int retVal = 0;
    // Nothing is returned when no instance or no id is available.
    if (instanceID != null) {
      id = instanceID.getId();
      if (id != null) {
        L.pushString(id);
        retVal = 1;
      }
    }
    return retVal;
  }

  // [Lua] plugin.nativemisc.getAndroidApiLevel()
  private int getAndroidApiLevel() {
    return Build.VERSION.SDK_INT;
  }

  // Lua: [plugin.nativemisc.getDeviceLanguage()]
  public int getDeviceLanguage(LuaState L) {
    // Only the language part of the default locale is returned, so a Portuguese-Brazil locale
    // gives "pt".
    L.pushString(Locale.getDefault().getLanguage());
    return 1;
  }

  // Lua [plugin.nativemisc.showActivityPopup{message = "", imagePath = path, url = "url" }]
  public int showActivityPopup(LuaState L) {
    // parameters: table with message, url and imagePath
    Bundle bundle = L.checkBundle(1);
    // Define a new Intent
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    // Check for text message and add value
    String message = bundle.getString("message");
    // Each table field is optional: message goes to the subject extra and url to the text extra,
    // so a share with only a url carries it as the body.
    if (message != null) {
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, message);
    }
    // Check for url path
    String url = bundle.getString("url");
    if (url != null) {
      shareIntent.putExtra(Intent.EXTRA_TEXT, url);
    }
    // Check for image path
    String imagePath = bundle.getString("imagePath");
    if (imagePath != null) {
      try {
        // The image is copied to one fixed cache file, so each share overwrites the previous copy.
        // The FileProvider authority is the package name plus ".fileprovider" and must match a
        // provider declared by the app.
        File sharedImage = new File(TPNEnvironment.getActivity().getCacheDir(), "sharedImage.png");
        copyFile(new File(imagePath), sharedImage);
        Uri uri = FileProvider.getUriForFile(TPNEnvironment.getActivity(), TPNEnvironment.getActivity().getPackageName() + ".fileprovider", sharedImage);
        // Lets the receiving app read the content URI it is handed.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/png");
      } catch (IOException e) {
        // A failed copy surfaces as a Lua error rather than as a returned status.
        throw new LuaRuntimeException("Unable to execute copy file: " + e);
      }
    } else {
      shareIntent.setType("text/plain");
    }
    // Start Activity
    TPNEnvironment.getActivity().startActivity(Intent.createChooser(shareIntent, "Share"));
    // Nothing is pushed, so no value is returned to Lua.
    return 0;
  }

  /**
   * Copies in 1024-byte chunks until read returns -1; an empty source gives an empty destination.
   * Both streams are closed, also when a read or write throws.
   */
  private void copyFile(File src, File dst) throws IOException {
    InputStream in = new FileInputStream(src);
    try {
      OutputStream out = new FileOutputStream(dst);
      try {
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /**
   * Called when Lua loads the module. The names below are the Lua-visible names: getDeviceModel
   * and getAndroidApiLevel push their single value inline, while the other seven delegate to
   * helpers that push their own results and report the count.
   */
  @Override
  public int invoke(LuaState L) {
    // Register this plugin into Lua with the following functions.
    ModuleFunction[] moduleFunctions = new ModuleFunction[]{
        new ModuleFunction("getDeviceModel", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            L.pushString(getAndroidModel());
            return 1;
          }
        }),
        new ModuleFunction("getAndroidApiLevel", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            L.pushInteger(getAndroidApiLevel());
            return 1;
          }
        }),
        new ModuleFunction("saveToGallery", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            return saveToGallery(L);
          }
        }),
        new ModuleFunction("getDeviceLanguage", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            return getDeviceLanguage(L);
          }
        }),
        new ModuleFunction("getAdvertisingId", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            return getAdvertisingId(L);
          }
        }),
        new ModuleFunction("getDeviceId", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            return getDeviceId(L);
          }
        }),
        new ModuleFunction("showActivityPopup", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            return showActivityPopup(L);
          }
        }),
        new ModuleFunction("hasAppInstalled", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            return hasAppInstalled(L);
          }
        }),
        new ModuleFunction("getDeviceMemoryTotal", new JavaFunction() {
          @Override public int invoke(LuaState L) {
            return getDeviceMemoryTotal(L);
          }
        })
    };
    return L.pushModuleTable(moduleFunctions);
  }

}
