package tw.ixmelio.butler;

import android.content.Context;
import android.content.SharedPreferences;

final class SessionStore {
    private final SharedPreferences prefs;
    SessionStore(Context c){prefs=c.getSharedPreferences("session",Context.MODE_PRIVATE);}
    String get(String key){return prefs.getString(key,"");}
    void put(String key,String value){prefs.edit().putString(key,value).apply();}
    void clear(){prefs.edit().clear().apply();}
}
