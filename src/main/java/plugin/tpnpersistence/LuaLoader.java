/*
 * Each call asks TPNEnvironment's current activity for its app-private preferences file named
 * tpnpersistence.
 */
package plugin.tpnpersistence;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.draderex.tpnlibrary.TPNEnvironment;

/**
 * Persisted plugin values.
 */
public class LuaLoader {
	public static SharedPreferences getPreferences() {
		return TPNEnvironment.getActivity().getSharedPreferences("tpnpersistence", Context.MODE_PRIVATE);
	}
}
